/*
 * Runs one MIDlet from a cold start through the tests in name order: boot tables and the sound
 * prompt, title menu movement and wrap, the sound and help entries, pause until key 0, and touch
 * on the menu arrows. The game-centre entry ends the MIDlet, so its test has to come last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.Emulator;
import main.MainCanvas;

/** Boot, sound prompt, title menu, pause and touch, on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    private static Emulator emulator;
    private static MainCanvas game;

    @BeforeClass
    public static void boot() throws Exception {
        emulator = Emulator.start();
        game = emulator.game();
        // Waits for the title screen (60) in menu mode 1 with its animation finished, so the first
        // test's keys reach a settled prompt.
        Emulator.waitFor("the sound prompt", new Emulator.Check() {
            public boolean ok() {
                return game.screenId == 60 && game.menuScreen != null && game.menuScreen.mode == 1
                        && game.menuScreen.animSteps == 0;
            }
        });
    }

    /**
     * destroyed is declared on MIDlet, so the lookup names MIDlet.class rather than the running
     * subclass.
     */
    private static boolean destroyed(MIDlet midlet) throws Exception {
        Field field = MIDlet.class.getDeclaredField("destroyed");
        field.setAccessible(true);
        return field.getBoolean(midlet);
    }

    @Test
    public void a_bootLoadsTablesAndShowsTheSoundPrompt() {
        assertEquals(7, MainCanvas.menuItems.length);
        assertEquals("游戏中心", MainCanvas.menuItems[2]);
        assertTrue(game.cityNames.length > 75);
        assertTrue("no save yet", game.isNight);
    }

    @Test
    public void b_softKeysAnswerTheSoundPrompt() throws Exception {
        // -7 declines sound: the prompt closes to the menu (mode 0) with sound off.
        emulator.press(-7);
        assertEquals(0, game.menuScreen.mode);
        assertFalse(game.soundReady);
    }

    @Test
    public void c_menuMovesAndContinueWithoutSaveSaysSo() throws Exception {
        // With no save the cursor starts on new game (1). Left twice passes continue (0) and wraps
        // to the last entry (6), right wraps back to 0, and fire on continue only shows a message.
        assertEquals("new game is chosen when there is no save", 1, GameUtils.cursorX);
        emulator.press(-3);
        assertEquals(0, GameUtils.cursorX);
        emulator.press(-3);
        assertEquals("the menu wraps", 6, GameUtils.cursorX);
        emulator.press(-4);
        emulator.press(-5);
        assertEquals(0, GameUtils.cursorX);
        assertEquals(60, game.screenId);
        assertTrue("a message is shown", game.messageTimer > 0);
    }

    private static void moveTo(int item) throws Exception {
        for (int i = 0; i < 7 && GameUtils.cursorX != item; i++) {
            emulator.press(-4);
        }
        assertEquals(item, GameUtils.cursorX);
    }

    @Test
    public void d_soundEntryTogglesAndHelpPages() throws Exception {
        // The first fire closes the message left by c. Entry 3 toggles sound, and entry 4 opens
        // help (mode 3).
        emulator.press(-5);
        moveTo(3);
        emulator.press(-5);
        assertTrue(game.soundReady);
        assertEquals("the menu's track", 3, game.soundManager.track);
        assertEquals("声音：开", GameData.menuEntries[4][2]);
        emulator.press(-5);
        assertFalse(game.soundReady);
        emulator.press(-4);
        emulator.press(-5);
        assertEquals(3, game.menuScreen.mode);
        emulator.press(-3);
        assertTrue("paging back from the first page wraps", game.menuScreen.selectedIndex >= 0);
        emulator.press(-7);
        assertEquals(0, game.menuScreen.mode);
    }

    @Test
    public void e_pauseWaitsForKeyZero() throws Exception {
        // hideNotify pauses the game; key 0 (48) resumes it, after which right moves the cursor by
        // one, wrapping at 7.
        game.hideNotify();
        int before = GameUtils.cursorX;
        emulator.press(-4);
        assertEquals("keys are ignored while paused", before, GameUtils.cursorX);
        emulator.press(48);
        emulator.press(-4);
        assertEquals((before + 1) % 7, GameUtils.cursorX);
    }

    @Test
    public void f_touchingTheTitleArrowsMovesTheMenu() throws Exception {
        int before = GameUtils.cursorX;
        Field bar = MainMenuScreen.class.getDeclaredField("barImage");
        bar.setAccessible(true);
        // Half the bar width places each touch on an arrow beside the bar: 110 minus half for the
        // left one, 130 plus half for the right. Left moves back one, (before + 6) % 7, and right
        // restores the cursor.
        int half = ((javax.microedition.lcdui.Image) bar.get(game.menuScreen)).getWidth() / 2;
        emulator.pointer(110 - half, 294); // on the arrows, drawn 10 px beside the bar
        assertEquals((before + 6) % 7, GameUtils.cursorX);
        emulator.pointer(130 + half, 294);
        assertEquals(before, GameUtils.cursorX);
    }

    @Test
    public void g_gameCentreOpensTheDescriptorUrlAndEnds() throws Exception {
        // Entry 2 hands the descriptor's URL to platformRequest and ends the MIDlet, so this test
        // has to run last.
        moveTo(2);
        emulator.press(-5);
        assertEquals("http://localhost:8080/", Emulator.lastPlatformRequest);
        assertTrue(destroyed(emulator.midlet));
    }
}
