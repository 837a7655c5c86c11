/*
 * Drives one running game through the SMS shop with real key presses, reaching it from every
 * caller the tests cover: the fairy's activation event, the town soft key, flying, the inn without
 * gold, the gift list, a battle skill and the in-game menu. Unpaid buys must show the refusal and
 * change neither the live counts nor the stored record, while paid buys must grant and save. The
 * tests share one static game and run in name order because each begins where the last one left
 * it. The activation bought in b unlocks the rest, and the spend total of 6 that f expects comes
 * from the paid buys in b, d and e.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import main.Emulator;
import main.MainCanvas;

/** The SMS shop from each caller (unpaid refusal, paid grants, limits), then the title menu's remaining entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * Static because boot fills them once and every test continues the same game.
     */
    private static Emulator emulator;
    private static MainCanvas game;
    private static ShopScreen shop;

    @BeforeClass
    public static void boot() throws Exception {
        emulator = Emulator.newGame();
        game = emulator.game();
        shop = game.shopScreen;
        idle();
    }

    /**
     * Reads a private field by reflection. getDeclaredField searches only the class passed as
     * type, not its superclasses, so callers name the declaring class, as the exit test does with
     * MIDlet.class.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static int state() throws Exception {
        // The field is a byte; the cast to Byte and the widening to int let assertions compare it
        // with int literals such as 3, the refusal.
        return (Byte) field(shop, ShopScreen.class, "state");
    }

    private static int category() throws Exception {
        // Values the tests rely on: -1 the top level, 0 gifts, 1 gold, 2 flying, 3 the battle
        // skill, 5 activation.
        return (Byte) field(shop, ShopScreen.class, "openCategory");
    }

    /** The counts in record store sword3Sms105. */
    private static byte[] saved() {
        // Indices the tests read: 0 gold bought, 2 flying, 4 the battle skill, 8 activation, 12
        // gift 6, 25 the total spent.
        return GameUtils.saveSettings(null, 1);
    }

    /** Closes messages and dialogues (the intro too) until the town has been calm for two seconds. */
    private static void idle() throws Exception {
        // A busy round presses fire and resets calm, and a quiet one sleeps 100 ms, so 20 quiet
        // rounds in a row make the two seconds. After 300 rounds the loop simply stops without
        // failing, leaving the next assertion to catch a town that never calmed.
        for (int i = 0, calm = 0; i < 300 && calm < 20; i++) {
            if (game.messageTimer != 0 || game.townScreen.mode != 0) {
                emulator.press(-5);
                calm = 0;
            } else {
                Thread.sleep(100);
                calm++;
            }
        }
    }

    /** Opens the shop as a caller does (first paint lays out its text). */
    private static void open(int category) throws Exception {
        shop.open(category, true);
        Thread.sleep(300);
        assertEquals(105, game.screenId);
        assertEquals(category, category());
    }

    /** Holds a direction until the party stands on (col, row). */
    private static void walk(int key, final int col, final int row) throws Exception {
        // keyPressed and keyReleased go straight to the display, so the key stays held during the
        // wait; finally releases it even when waitFor fails, so no held key moves the party in
        // later tests.
        MIDletBridge.getMIDletAccess(emulator.midlet).getDisplayAccess().keyPressed(key);
        try {
            Emulator.waitFor("the party at " + col + "," + row, new Emulator.Check() {
                public boolean ok() {
                    return game.townScreen.getColumn() == col && game.townScreen.getRow() == row;
                }
            });
        } finally {
            MIDletBridge.getMIDletAccess(emulator.midlet).getDisplayAccess().keyReleased(key);
        }
        idle();
    }

    /** Talks to 仙童 east of (17,12), whose event runs opcode 42. */
    private static void talkToFairy() throws Exception {
        // Right faces the fairy, who blocks the step; the pause lets the turn settle before key 5
        // talks.
        emulator.press(-4);
        Thread.sleep(1500);
        emulator.press(53);
        Thread.sleep(300);
        assertEquals(105, game.screenId);
        assertEquals("opcode 42 opens the activation category", 5, category());
    }

    /** Buys the item under the cursor with the left soft key. */
    private static void buy(boolean paid) throws Exception {
        // Open messages are closed first so the soft key reaches the shop, and paid is set only
        // around this one press so no later buy is counted as paid.
        while (game.messageTimer != 0) {
            emulator.press(-5);
        }
        SmsSender.setPaidForTest(paid);
        emulator.press(-6);
        SmsSender.setPaidForTest(false);
    }

    /** Unpaid: the refusal shows, the counts and the saved record stay; -7 twice leaves the shop. */
    private static void refused(int returnsTo) throws Exception {
        // Cloned because counters2 is changed in place, and comparing with the same array would
        // always pass. The snapshot is checked against both the live counts and the stored ones.
        byte[] before = shop.counters2.clone();
        buy(false);
        assertEquals("购买失败！ is shown", 3, state());
        assertArrayEquals(before, shop.counters2);
        assertArrayEquals(before, saved());
        // The first -7 closes the refusal and the second leaves the shop for the caller's screen:
        // 30 for the town, 103 for battle.
        emulator.press(-7);
        emulator.press(-7);
        assertEquals(returnsTo, game.screenId);
    }

    private static void waitMode(final int mode) throws Exception {
        Emulator.waitFor("town mode " + mode, new Emulator.Check() {
            public boolean ok() {
                return game.townScreen.mode == mode;
            }
        });
    }

    /** Talks to 店小二 (4,7) from below, hurt (else he offers only the save), with no gold: yes to the inn. */
    private static void innWithoutGold() throws Exception {
        // The party is already on row 8 only when an earlier call left it there, as in the second
        // call of e. Otherwise it walks left to (11,12), up to (11,8) and left to (4,8), then
        // faces up.
        if (game.townScreen.getRow() != 8) {
            walk(-3, 11, 12);
            walk(-1, 11, 8);
            walk(-3, 4, 8);
            emulator.press(-1);
        }
        idle();
        // Gold 0 is what makes saying yes open the gold category instead of healing.
        game.townScreen.partyUnits[0].stats[10] = 1;
        game.gold = 0;
        // Fire talks (mode 1), fire again reaches the inn question (mode 20), and the last fire
        // says yes.
        emulator.press(-5);
        waitMode(1);
        emulator.press(-5);
        waitMode(20);
        emulator.press(-5);
    }

    @Test
    public void a_beforeActivationOnlyItsCategoryOpens() throws Exception {
        // Before activation, -7 and key 9 must do nothing; then the party walks from the start to
        // (17,12) beside the fairy.
        emulator.press(-7);
        emulator.press(57);
        assertEquals("town -7 does nothing", 30, game.screenId);
        assertEquals("key 9 does not ask to fly", 0, game.townScreen.mode);
        idle();
        walk(-1, 16, 12);
        walk(-4, 17, 12);
        talkToFairy();
        refused(30);
        assertArrayEquals(new byte[26], saved());
    }

    @Test
    public void b_paidActivationUnlocksAndSaves() throws Exception {
        idle();
        talkToFairy();
        // Continues from a, with the party still beside the fairy. A paid activation sets index 8
        // and raises the total spent to 2, then the shop closes back to town by itself.
        buy(true);
        assertEquals(1, shop.counters2[8]);
        assertEquals(1, saved()[8]);
        assertEquals("spent 2", 2, saved()[25]);
        assertEquals(30, game.screenId);
    }

    @Test
    public void c_townSoftKeyOpensTheTopLevel() throws Exception {
        idle();
        emulator.press(-7);
        assertEquals(105, game.screenId);
        assertEquals(-1, category());
        emulator.press(-7);
        assertEquals(30, game.screenId);
    }

    @Test
    public void d_flyingAsksOpensItsCategoryAndPaidAllowsFlying() throws Exception {
        idle();
        // Key 9 asks first (mode 99); fire answers yes and opens the flying category.
        emulator.press(57);
        assertEquals(99, game.townScreen.mode);
        emulator.press(-5);
        assertEquals(2, category());
        refused(30);
        assertEquals(0, game.townScreen.mode);
        // Key 9 asks only after the town has idled a while, as fly notes.
        Thread.sleep(1500);
        emulator.press(57);
        emulator.press(-5);
        buy(true);
        assertEquals(1, saved()[2]);
        assertEquals(30, game.screenId);
        assertEquals(0, game.townScreen.mode);
        idle();
        // Takes off, then lands again, so later tests walk on the ground.
        fly(5);
        fly(0);
    }

    /** Key 9, once the town has been idle a while, takes off (move mode 11, then 5) or lands (12, then 0). */
    private static void fly(final int moveMode) throws Exception {
        Thread.sleep(1500);
        emulator.press(57);
        Emulator.waitFor("move mode " + moveMode, new Emulator.Check() {
            public boolean ok() {
                return game.townScreen.moveMode == moveMode && game.townScreen.mode == 0;
            }
        });
    }

    @Test
    public void e_innWithoutGoldOpensGoldAndComesBack() throws Exception {
        idle();
        innWithoutGold();
        assertEquals(1, category());
        refused(30);
        // pageStart -1 shows that the dialogue text was cleared when the shop closed.
        assertEquals("no stale shop text in town", -1, GameUtils.pageStart);
        emulator.press(-7);
        assertEquals("the town takes keys again: the inn prompt closes", 16, game.townScreen.mode);
        emulator.press(-7);
        // The party is still on row 8, so this call skips the walk; buying gold from 0 leaves
        // 15000.
        innWithoutGold();
        buy(true);
        assertEquals(15000, game.gold);
        assertEquals(1, saved()[0]);
        assertEquals(30, game.screenId);
    }

    @Test
    public void f_giftsFollowTheTotalSpendAndTheirLimit() throws Exception {
        game.townScreen.mode = 0;
        idle();
        assertEquals(6, shop.counters2[25]);
        emulator.press(-7);
        // -7 opens the top level and fire enters its first entry, the gifts.
        emulator.press(-5);
        assertEquals("gifts", 0, category());
        emulator.press(-5);
        assertEquals("item 5 needs 10", 0, shop.counters2[10]);
        // Down moves to item 6, and two fires claim it.
        emulator.press(-2);
        emulator.press(-5);
        emulator.press(-5);
        assertEquals("item 6 needs 6", 1, saved()[12]);
        // Fire closes whatever the claim left open until the shop is back in state 0.
        for (int i = 0; i < 10 && (state() != 0 || game.messageTimer != 0); i++) {
            emulator.press(-5);
        }
        // A second claim of item 6 shows the limit message and leaves its count at 1.
        emulator.press(-5);
        assertTrue("limit message", game.messageTimer > 0);
        assertEquals(1, shop.counters2[12]);
        emulator.press(-5);
        emulator.press(-7);
        emulator.press(-7);
        assertEquals(30, game.screenId);
    }

    @Test
    public void g_mieInBattleOpensItsCategoryAndPaidAddsStock() throws Exception {
        idle();
        game.battleScene.tutorialStep = game.battleScene.tutorialSteps; // the battle tutorial was seen (saved flag)
        game.battleScene.frames = new byte[][]{{0, 1}, {0, 1}};
        game.townScreen.enterBattle();
        game.battleScene.actionMode = 1;
        // up picks 灭 and fire uses it
        for (int i = 0; i < 100 && game.screenId != 105; i++) {
            if (game.messageTimer != 0) {
                emulator.press(-5);
            } else if (game.uiState == -70 && game.selectedTab == 0) {
                emulator.press(-1);
                if (game.battleScene.player.chosenAction == 6) {
                    emulator.press(-5);
                }
            } else {
                Thread.sleep(100);
            }
        }
        // The loop stops once the shop (105) opens; if it never does, this category check fails.
        assertEquals(3, category());
        // The refusal returns to the battle screen (103) with the command choice still open, so
        // fire uses the skill again for the paid buy.
        refused(103);
        assertEquals(-70, game.uiState);
        emulator.press(-5);
        buy(true);
        assertEquals(1, saved()[4]);
        assertEquals(103, game.screenId);
        assertEquals(-70, game.uiState);
        while (game.messageTimer != 0) {
            emulator.press(-5);
        }
        emulator.press(-2);
        // Down, then right, steps the choice until action 4. Fire uses it, and the test then waits
        // for the town so that h starts there.
        for (int k = 0; k < 6 && game.battleScene.player.chosenAction != 4; k++) {
            emulator.press(-3);
        }
        emulator.press(-5);
        emulator.waitForTown();
    }

    @Test
    public void h_fusionGoldComesBackToTheMenuThenTitle() throws Exception {
        idle();
        // The left soft key in town opens the in-game menu (104); a shop opened from it returns
        // there with uiState 99.
        emulator.press(-6);
        assertEquals(104, game.screenId);
        open(1);
        emulator.press(-7);
        assertEquals(104, game.screenId);
        assertEquals(99, game.uiState);
        toTitle();
        // isNight reads false once a save exists, where TitleTest reads it true before any save.
        assertFalse("a save exists", game.isNight);
    }

    /** The in-game menu's "return to title" (column 4, row 3), confirmed, once the menu has loaded. */
    private static void toTitle() throws Exception {
        Emulator.waitForLoaded(game.petScreen);
        // Both loops are capped, so a cursor that never arrives fails at the assertion instead of
        // hanging.
        for (int i = 0; i < 5 && GameUtils.cursorX != 4; i++) {
            emulator.press(-4);
        }
        for (int i = 0; i < 4 && GameUtils.cursorY != 3; i++) {
            emulator.press(-2);
        }
        emulator.press(-5);
        assertEquals(97, game.uiState);
        emulator.press(-5);
        Emulator.waitFor("the title", new Emulator.Check() {
            public boolean ok() {
                return game.screenId == 60 && Emulator.loaded(game.menuScreen) && game.menuScreen.mode == 0;
            }
        });
    }

    private static void choose(int item) throws Exception {
        // Seven presses reach every entry of the seven-item title menu, which wraps.
        for (int i = 0; i < 7 && GameUtils.cursorX != item; i++) {
            emulator.press(-4);
        }
        emulator.press(-5);
    }

    @Test
    public void i_titleNewGameAsksAboutPagesAndConfirmWipes() throws Exception {
        choose(1);
        assertEquals(20, game.screenId);
        assertEquals("存储将消除，确定吗?", game.statusText);
        emulator.press(-7);
        assertEquals(60, game.screenId);
        choose(5);
        assertEquals("about", 4, game.menuScreen.mode);
        emulator.press(-4);
        assertEquals(4, game.menuScreen.mode);
        emulator.press(-7);
        assertEquals(0, game.menuScreen.mode);
        choose(1);
        emulator.press(-5);
        assertEquals("save wiped", -1, GameUtils.recordStoreAccess(2, null, 1)[0]);
        assertEquals("activation kept", 1, saved()[8]);
        assertEquals("gift 6 claimable again", 0, saved()[12]);
        emulator.waitForTown();
    }

    @Test
    public void j_exitEndsTheMidlet() throws Exception {
        idle();
        emulator.press(-6);
        toTitle();
        choose(6);
        // Exit ends the MIDlet; the flag is declared on MIDlet itself, hence MIDlet.class.
        assertTrue((Boolean) field(emulator.midlet, MIDlet.class, "destroyed"));
    }
}
