/*
 * Drives one new game through the emulator, pressing keys as a player would, and checks menu, town
 * and party state after each step. Tests run in name order (a_ to z_, so b_ runs second), and each
 * starts from what the test before it left: inventory counts, gold, pets and the open screen all
 * carry over. System.err is copied into a buffer so that, after every test, a stack trace naming
 * PetScreen that the game loop printed fails that test, even though the loop itself keeps running.
 * Helpers read private fields through reflection and wait on timers and flags, because frames run
 * on another thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import main.Emulator;
import main.MainCanvas;

/**
 * The in-game menu (PetScreen), played through keys on one new game; then the rules it rests on:
 * the 99 cap and sell limits of the NPC shop, fusion checks and cost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Set once in start() and shared by every test; game, menu and town are parts of that one
     * running game.
     */
    private static Emulator emulator;
    private static MainCanvas game;
    private static PetScreen menu;
    private static GameView town;

    /** What the game loop prints when a frame throws (it goes on with the next frame). */
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        // The previous stream is kept, so every byte still reaches the console as well as the
        // buffer.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                // Frames print from the game thread while the test thread reads and resets the
                // buffer, so both sides lock on it.
                synchronized (errors) {
                    errors.write(b);
                }
            }
        }, true));
        // The copy of stderr is in place before the game starts, so nothing printed at start-up is
        // missed.
        emulator = Emulator.newGame();
        game = emulator.game();
        menu = game.petScreen;
        town = game.townScreen;
    }

    @After
    public void noFrameOfTheMenuThrew() {
        String text;
        // Reading and resetting under one lock drains the buffer, so each test is judged only on
        // output printed since the previous check.
        synchronized (errors) {
            text = errors.toString();
            errors.reset();
        }
        // The captured text serves as the failure message, so the trace is shown when this check
        // fails.
        assertFalse(text, text.contains("unnamed.PetScreen"));
    }

    private static void press(int... keys) throws Exception {
        for (int key : keys) {
            emulator.press(key);
        }
    }

    /** Closes an open message box (a confirm key does), so the next confirm acts. */
    private static void dismiss() throws Exception {
        // Presses the confirm key only once the timer has fallen below 25; above that it sleeps 60
        // ms and checks again, and it returns when the timer reaches 0.
        while (game.messageTimer > 0) {
            if (game.messageTimer < 25) {
                emulator.press(-5);
            } else {
                Thread.sleep(60);
            }
        }
    }

    private static void confirm() throws Exception {
        // Used after any step that may have left a message box up, so the following -5 reaches the
        // screen underneath.
        dismiss();
        emulator.press(-5);
    }

    /** Closes dialogues and reveals until the town takes keys (20 idle frames in mode 0). */
    private static void settle() throws Exception {
        // idleTicks is read with getByte, which accepts only a byte field, so changing its type in
        // GameView breaks this helper.
        Field idle = GameView.class.getDeclaredField("idleTicks");
        idle.setAccessible(true);
        // At most 80 rounds: while a dialogue, a non-zero mode or the collection view is up, it
        // presses -5; it returns once the state is -10, 20 idle frames have passed and frameIndex
        // has reached frameCount; otherwise it waits 100 ms.
        for (int i = 0; i < 80; i++) {
            if (town.mode != 0 || game.messageTimer > 0 || town.showCollection) {
                emulator.press(-5);
            } else if (game.uiState == -10 && idle.getByte(town) >= 20 && town.frameIndex >= town.frameCount) {
                return;
            } else {
                Thread.sleep(100);
            }
        }
        // Reached when 80 rounds pass without that state, which is about 8 s if every round
        // sleeps.
        throw new AssertionError("the town does not settle");
    }

    /** From the town: opens the menu, waits until it has loaded and moves to a column and row. */
    private static void menuAt(int column, int row) throws Exception {
        // If the menu is already open (state 99), it is used as it stands, so the cursor starts
        // wherever the previous test left it.
        if (game.uiState != 99) {
            settle();
            press(-6);
        }
        Emulator.waitForLoaded(menu);
        assertEquals(99, game.uiState);
        // Each axis gets at most 5 presses, -4 for the column and -2 for the row; a cell those
        // presses cannot reach fails the asserts below.
        for (int i = 0; i < 5 && GameUtils.cursorX != column; i++) {
            press(-4);
        }
        for (int i = 0; i < 5 && GameUtils.cursorY != row; i++) {
            press(-2);
        }
        assertEquals(column, GameUtils.cursorX);
        assertEquals(row, GameUtils.cursorY);
    }

    /** A private number field of the menu screen (menuCursor, priceQty). */
    private static int field(String name) throws Exception {
        Field field = PetScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        // Going through Number lets the field be a byte, a short or an int.
        return ((Number) field.get(menu)).intValue();
    }

    /** In a hero or pet page: moves the left list to an entry. */
    private static void pageEntry(int entry) throws Exception {
        // menuCursor is the index in the left list, and up to 5 presses of -2 are tried to reach
        // the entry.
        for (int i = 0; i < 5 && field("menuCursor") != entry; i++) {
            press(-2);
        }
        assertEquals(entry, field("menuCursor"));
    }

    private static BattleUnit hero(int i) {
        return town.partyUnits[i];
    }

    private static String message() throws Exception {
        // messageText is private in MainCanvas, so the last message is read through reflection.
        Field field = MainCanvas.class.getDeclaredField("messageText");
        field.setAccessible(true);
        return (String) field.get(game);
    }

    @Test
    public void a_menuOpensItsPagesAndCloses() throws Exception {
        settle();
        // A screen snapshot taken before -6 lets the test prove that the menu was drawn, not only
        // that its state was set.
        int[] before = emulator.screen();
        press(-6);
        assertEquals(104, game.screenId);
        assertEquals(99, game.uiState);
        Emulator.waitForLoaded(menu);
        assertFalse("the menu is drawn", Arrays.equals(before, emulator.screen()));
        menuAt(1, 2);
        press(-5);
        assertEquals("area map", 109, game.screenId);
        Emulator.waitForLoaded(game.mapScreen);
        press(-7);
        assertEquals(99, game.uiState);
        menuAt(1, 3);
        press(-5);
        assertEquals("help", 98, game.uiState);
        press(-7);
        menuAt(4, 2);
        boolean sound = game.soundReady;
        press(-5);
        assertEquals("sound entry toggles", !sound, game.soundReady);
        // A second confirm sets sound back, so later tests keep the setting the game started with.
        press(-5);
        menuAt(4, 3);
        press(-5);
        assertEquals("return to title asks first", 97, game.uiState);
        press(-7);
        assertEquals(99, game.uiState);
        // The first back cancels the title question; this second one closes the menu into town
        // (screen 30, state -10).
        press(-7);
        assertEquals(30, game.screenId);
        assertEquals(-10, game.uiState);
        menuAt(4, 1);
        press(-5);
        assertEquals("the save prompt in town", 16, town.mode);
        press(-7);
        assertEquals("declined: back to the menu", 104, game.screenId);
        assertEquals(99, game.uiState);
        // Leaves the game in town with the menu closed for the next test.
        press(-7);
        assertEquals(-10, game.uiState);
    }

    @Test
    public void c_equipmentFromInventoryChangesStats() throws Exception {
        menuAt(0, 0);
        press(-5);
        assertEquals(2, game.uiState);
        assertEquals(hero(0), menu.selectedPet);
        pageEntry(2);
        int attack = hero(0).stats[31];
        assertEquals("the first weapon adds 10 attack", 10, attack);
        // Three confirms take the weapon off: stats[18] goes to -1 and stats[31] to 0;
        // re-equipping from the pick grid restores 0 and 10.
        press(-5, -5, -5);
        assertEquals("unequipped", -1, hero(0).stats[18]);
        assertEquals(0, hero(0).stats[31]);
        press(-5, -4);
        assertEquals("the pick grid moves to the weapon", 1, GameUtils.cursorX);
        press(-5);
        assertEquals(0, hero(0).stats[18]);
        assertEquals(attack, hero(0).stats[31]);
        // Two backs leave the hero page and return to the menu grid (state 99).
        press(-7, -7);
        assertEquals(99, game.uiState);
    }

    @Test
    public void d_castableSkillHealsATargetForMp() throws Exception {
        // HP is dropped to 20 so a heal has room; setting stats[10] to stats[11] below is what the
        // full-HP case uses.
        hero(0).stats[10] = 20;
        menuAt(0, 1);
        press(-5);
        assertEquals(hero(1), menu.selectedPet);
        pageEntry(1);
        press(-5);
        assertEquals(54, hero(1).getSkillId());
        int mp = hero(1).stats[8];
        press(-5);
        assertEquals("target choice", 46, game.uiState);
        press(-5);
        // The effect is applied on the game thread, and the 500 ms sleep gives it time before HP
        // and MP are read.
        Thread.sleep(500);
        assertTrue("healed", hero(0).stats[10] > 20);
        assertTrue("MP spent", hero(1).stats[8] < mp);
        mp = hero(1).stats[8];
        hero(0).stats[10] = hero(0).stats[11];
        // Casting again at full HP is refused with a message and costs no MP.
        confirm();
        assertEquals("a hero at full HP", "无法使用!", message());
        assertEquals(mp, hero(1).stats[8]);
        hero(0).stats[10] = 20;
        // With MP at 0 the cast is refused and MP stays 0.
        hero(1).stats[8] = 0;
        confirm();
        assertEquals("魔法值不够", message());
        assertEquals(0, hero(1).stats[8]);
        dismiss();
        press(-7, -7, -7);
        assertEquals(99, game.uiState);
    }

    @Test
    public void e_storeBuysAtFullPrice() throws Exception {
        menuAt(4, 0);
        press(-5);
        assertEquals(23, game.uiState);
        int gold = game.gold;
        press(-5, -5, -5, -4);
        confirm();
        assertEquals(gold - 2 * GameData.itemBasePrices[0], game.gold);
        // Each inventory slot holds {item id, count}: slot [0][0] now counts 2, and slot [0][1]
        // below receives item id 3.
        assertEquals(2, menu.inventory[0][0][1]);
        dismiss();
        press(-4);
        assertEquals("the category stays", 0, GameUtils.cursorX);
        assertEquals("next item", 1, GameUtils.cursorY);
        press(-5);
        confirm();
        assertEquals(3, menu.inventory[0][1][0]);
        assertEquals(gold - 2 * GameData.itemBasePrices[0] - GameData.itemBasePrices[3], game.gold);
        press(-7, -7, -7);
        assertEquals(99, game.uiState);
    }

    @Test
    public void f_itemFromTheInventoryHealsATarget() throws Exception {
        // Uses one of the two items bought in e_ on hero 0, so the count drops from 2 to 1; the
        // 1000 ms sleep lets the heal land before HP is read.
        hero(0).stats[10] = 20;
        menuAt(3, 0);
        press(-5, -5);
        assertEquals(36, game.uiState);
        press(-5);
        assertEquals("target choice", 46, game.uiState);
        press(-5);
        Thread.sleep(1000);
        assertTrue("healed", hero(0).stats[10] > 20);
        assertEquals(1, menu.inventory[0][0][1]);
        // Back returns from the target choice to the item list (36) first; three more backs reach
        // town.
        press(-7);
        assertEquals(36, game.uiState);
        press(-7, -7, -7);
        assertEquals(-10, game.uiState);
    }

    @Test
    public void g_questLogTabsAndScrolling() throws Exception {
        // Quest progress is set directly so both tabs have entries; number keys drive the log: 1
        // opens it on main quests, 2 and 8 scroll, 6 and 4 switch tabs, and 3 opens it on side
        // quests.
        GameData.mainQuestStage = 3;
        GameData.sideQuestStates[1] = 1;
        settle();
        press(49);
        assertEquals(101, game.uiState);
        assertEquals("main quests", 0, GameUtils.cursorX);
        int stage = GameUtils.cursorY;
        press(50);
        assertEquals("2 scrolls up", stage - 1, GameUtils.cursorY);
        press(56);
        assertEquals(stage, GameUtils.cursorY);
        press(54);
        assertEquals("side quests", 1, GameUtils.cursorX);
        // With only side quest 1 given a state, questLogStates holds one entry.
        assertEquals(1, GameData.questLogStates.length);
        press(52);
        assertEquals(0, GameUtils.cursorX);
        press(-7);
        assertEquals(-10, game.uiState);
        settle();
        press(51);
        assertEquals("3 opens the side quests", 1, GameUtils.cursorX);
        press(-7);
        menuAt(1, 1);
        press(-5);
        assertEquals(101, game.uiState);
        assertEquals(1, GameUtils.cursorX);
        // A log opened through the menu goes back to the menu (99), not to town.
        press(-7);
        assertEquals(99, game.uiState);
        press(-7);
    }

    /** The merchant at (17,17) runs the event that opens NPC shop 2 (ScriptRunner opcode 16). */
    private static void talkToMerchant() throws Exception {
        settle();
        // Only when not already on row 17: key -1 is held down (pressed, not released) until the
        // row becomes 17, then -4 is pressed, with the town settled before and after.
        if (town.getRow() != 17) {
            MIDletBridge.getMIDletAccess(emulator.midlet).getDisplayAccess().keyPressed(-1);
            try {
                Emulator.waitFor("a step up", new Emulator.Check() {
                    public boolean ok() {
                        return town.getRow() == 17;
                    }
                });
            } finally {
                // Released in finally, so a timeout does not leave the key held for the rest of
                // the run.
                MIDletBridge.getMIDletAccess(emulator.midlet).getDisplayAccess().keyReleased(-1);
            }
            settle();
            press(-4);
            settle();
        }
        press(-5);
        // Callers then choose from the greeting: -5 opens buying (state 18), and -2 then -5 opens
        // selling (state 19).
        Emulator.waitFor("the shop greeting", new Emulator.Check() {
            public boolean ok() {
                return town.selectedUnit == 2;
            }
        });
    }

    @Test
    public void h_npcShopBuysAndSells() throws Exception {
        talkToMerchant();
        press(-5);
        assertEquals(18, game.uiState);
        int gold = game.gold;
        press(-4);
        assertEquals("second cell", 1, GameUtils.cursorX);
        press(-5, -4, -4);
        confirm();
        assertEquals(gold - 3 * GameData.itemBasePrices[3], game.gold);
        assertEquals(4, menu.inventory[0][1][1]);
        press(-7);
        assertEquals(-10, game.uiState);
        talkToMerchant();
        press(-2, -5);
        assertEquals(19, game.uiState);
        gold = game.gold;
        press(-5, -4);
        assertEquals("the page stays", 0, GameUtils.cursorX);
        press(-5);
        confirm();
        assertEquals("sold at a tenth", gold + GameData.itemBasePrices[3] / 10, game.gold);
        assertEquals(3, menu.inventory[0][1][1]);
        press(-7, -7);
        assertEquals(-10, game.uiState);
    }

    @Test
    public void i_buyingStopsAt99Held() throws Exception {
        // addItem tops the first slot up to exactly 95, whatever e_ to h_ left there; -1 then asks
        // for 10 more, but priceQty stops at 99 - 95 = 4.
        menu.addItem(0, 95 - menu.inventory[0][0][1]);
        talkToMerchant();
        press(-5, -5, -1);
        assertEquals("+10 stops at 99 held", 4, field("priceQty"));
        int gold = game.gold;
        confirm();
        assertEquals(99, menu.inventory[0][0][1]);
        assertEquals(gold - 4 * GameData.itemBasePrices[0], game.gold);
        dismiss();
        // A second buy at 99 held is refused and charges nothing.
        press(-5);
        confirm();
        assertEquals("nothing bought past 99", 99, menu.inventory[0][0][1]);
        assertEquals(gold - 4 * GameData.itemBasePrices[0], game.gold);
        dismiss();
        press(-7);
    }

    /** Opens the sell page of the merchant on the armour tab. */
    private static void sellArmour() throws Exception {
        talkToMerchant();
        // From the greeting, -2 and -5 open selling, the two -4 presses move the tab cursor from 0
        // to 2, and -5 enters that tab.
        press(-2, -5, -4, -4, -5);
        assertEquals(19, game.uiState);
        assertEquals(2, GameUtils.cursorX);
    }

    @Test
    public void j_wornGearSellsOnlyAboveTheWornCount() throws Exception {
        assertEquals("both heroes wear it", 2, menu.inventory[2][0][1]);
        sellArmour();
        int gold = game.gold;
        confirm();
        assertEquals("refused", gold, game.gold);
        dismiss();
        press(-7, -7);
        menuAt(4, 0);
        // Buys one more of that armour through the menu store at cell (4,0).
        press(-5, -2, -2, -5, -5, -5);
        confirm();
        assertEquals("a third one from the store", 3, menu.inventory[2][0][1]);
        press(-7, -7, -7, -7);
        sellArmour();
        press(-5, -1);
        assertEquals("+10 stops at the one spare", 1, field("priceQty"));
        gold = game.gold;
        confirm();
        assertEquals("one spare sold", 2, menu.inventory[2][0][1]);
        // The refund is a tenth of base price 30 by integer division, the same rule as in h_.
        assertEquals(gold + GameData.itemBasePrices[30] / 10, game.gold);
        press(-7, -7);
    }

    @Test
    public void b_petDetailFightFeedRide() throws Exception {
        // Sets up the party and pets that later tests use: the second hero joins, and three
        // monster cards (1, 10 and 2) add pets, each followed by settle to close what it shows.
        settle();
        press(-4, -5); // the second hero, east of the start, joins (her event runs opcode 26)
        settle();
        assertEquals(1, hero(1).fighting);
        town.addMonsterCard(1, 5, 0, 0);
        settle();
        town.addMonsterCard(10, 5, 0, 0);
        settle();
        town.addMonsterCard(2, 5, 0, 0);
        settle();
        // pets[0] is toggled out of the fight and back in; pets[2] is then refused because two
        // already fight.
        BattleUnit pet = town.pets[0];
        BattleUnit third = town.pets[2];
        menuAt(0, 2);
        press(-5);
        assertEquals(45, game.uiState);
        assertEquals(pet, menu.selectedPet);
        pageEntry(2);
        confirm();
        assertEquals("leaves the fight", 0, pet.fighting);
        confirm();
        assertEquals("joins again", 1, pet.fighting);
        dismiss();
        press(-7);
        menuAt(2, 0);
        press(-5);
        for (int i = 0; i < 4 && menu.selectedPet != third; i++) {
            press(-4);
        }
        pageEntry(2);
        confirm();
        assertEquals("two fight at most", 0, third.fighting);
        dismiss();
        for (int i = 0; i < 4 && menu.selectedPet != pet; i++) {
            press(-4);
        }
        // Life (stats[24]) is lowered by 20 so feeding has room; the pet fed here is the third
        // one, so it leaves town.pets and unitCount drops to 2.
        pet.stats[24] -= 20;
        int life = pet.stats[24];
        pageEntry(3);
        press(-5);
        assertEquals("feed list", 103, game.uiState);
        press(-2, -2);
        press(-5, -5);
        assertEquals("fed", life + 5, pet.stats[24]);
        assertEquals(2, town.unitCount);
        assertFalse(Arrays.asList(town.pets).contains(third));
        dismiss();
        pageEntry(4);
        // Riding takes two confirms: the first only previews (stats[39] stays -1), and the second
        // links hero 1, setting stats[39] to the pet's group, riderSlot to 2 and raising
        // stats[11].
        press(-5, -4);
        assertEquals("second hero chosen", 1, GameUtils.cursorX);
        int hp = hero(1).stats[11];
        press(-5);
        assertEquals("preview only", -1, hero(1).stats[39]);
        press(-5);
        assertEquals("rides", pet.group, hero(1).stats[39]);
        assertEquals(2, pet.riderSlot);
        assertTrue(hero(1).stats[11] > hp);
        dismiss();
        press(-7);
        assertEquals(99, game.uiState);
    }

    @Test
    public void k_fusionChecksCostAndInheritance() throws Exception {
        // Adds pets from cards 3 and 9, makes hero 0 ride the base pets[1], then fuses pets[2]
        // into it; selectedTab marks each step: 1 base, 3 donor list, 4 preview, 5 skill choice, 7
        // inherited.
        settle();
        town.addMonsterCard(3, 5, 0, 0);
        settle();
        town.addMonsterCard(9, 5, 0, 0);
        settle();
        BattleUnit base = town.pets[1];
        BattleUnit donor = town.pets[2];
        hero(0).linkTo(base); // the first hero rides the base pet
        base.stats[24] = 70;
        menuAt(2, 1);
        press(-5);
        assertEquals(102, game.uiState);
        press(-5, -2, -5);
        // A base with life 70 stays on step 1; at 200 it is accepted.
        assertEquals("life 70 is refused", 1, game.selectedTab);
        dismiss();
        base.stats[24] = 200;
        press(-5, -5);
        assertEquals("donor list", 3, game.selectedTab);
        press(-2, -2, -2, -5);
        assertEquals("holy beast refused", 3, game.selectedTab);
        dismiss();
        press(-1, -5);
        assertEquals("preview", 4, game.selectedTab);
        // With 10 gold the fusion is not paid: the screen stays 104, and gold and the unit count
        // are unchanged.
        game.gold = 10;
        press(-5, -7, -5);
        assertEquals("too little gold: the SMS shop stays shut before activation", 104, game.screenId);
        assertEquals(10, game.gold);
        assertEquals(4, town.unitCount);
        game.gold = 5000;
        dismiss();
        press(-7, -5, -5);
        assertEquals("skill choice", 5, game.selectedTab);
        press(-5, -5);
        assertEquals("inherited", 7, game.selectedTab);
        BattleUnit result = game.battleScene.selectedUnit;
        // Integer division throughout; for example, stats[13] = 2 and stats[17] = 10 give 8 * 10 +
        // 3 * 160 = 560; these stats are read from the result before the final confirm.
        int cost = (6 + result.stats[13]) * result.stats[17] + (result.stats[17] / 5 + 1) * (20 * result.stats[13] + 120);
        // The base stats are copied before the last confirm, so the first four can be checked as
        // not lowered by the fusion.
        int[] stats = base.stats.clone();
        press(-5);
        assertEquals(99, game.uiState);
        assertEquals(5000 - cost, game.gold);
        assertEquals(result, town.pets[1]);
        assertNull("the rider is let down", hero(0).linkedUnit);
        assertEquals(0, result.riderSlot);
        assertEquals(3, town.unitCount);
        assertFalse(Arrays.asList(town.pets).contains(donor));
        assertEquals(130, result.stats[24]);
        for (int i = 0; i < 4; i++) {
            assertTrue(result.stats[i] >= stats[i]);
        }
        boolean learned = false;
        // The donor's first skill must appear somewhere in the result's first skill row.
        for (int i = 0; i < result.skillSlots[0].length; i++) {
            learned |= result.skillSlots[0][i] == donor.skillSlots[0][0];
        }
        assertTrue(learned);
        press(-5);
    }

    @Test
    public void z_returnToTitle() throws Exception {
        menuAt(4, 3);
        press(-5);
        assertEquals(97, game.uiState);
        press(-5);
        Emulator.waitFor("the title", new Emulator.Check() {
            public boolean ok() {
                return game.screenId == 60 && game.menuScreen.mode == 0 && Emulator.loaded(game.menuScreen);
            }
        });
    }
}
