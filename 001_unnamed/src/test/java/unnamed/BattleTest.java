package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import main.Emulator;
import main.MainCanvas;

/** J8 encounters, J9 battle, J10 capture and J11 defeat, played on map 73 of one new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    private static Emulator emu;
    private static MainCanvas game;
    private static BattleScene battle;
    private static BattleUnit hero;

    @BeforeClass
    public static void newGameInTheField() throws Exception {
        emu = Emulator.start();
        game = emu.game();
        until("the sound prompt", 10, new Emulator.Check() {
            public boolean ok() {
                return game.screenId == 60 && game.menuScreen.mode == 1 && Emulator.loaded(game.menuScreen);
            }
        });
        emu.press(-6); // sound on
        emu.press(-5); // new game
        emu.waitForTown();
        battle = game.mapScreen;
        hero = game.townScreen.partyUnits[0];
        toField();
    }

    /** Waits for a condition for up to the given seconds, closing the tutorial's messages. */
    private static void until(String what, int seconds, Emulator.Check check) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            if (check.ok()) {
                return;
            }
            if (game.screenId == 103 && game.messageTimer > 0 && battle.highlightX < battle.idleTime) {
                emu.press(-5);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static Emulator.Check state(final int uiState) {
        return new Emulator.Check() {
            public boolean ok() {
                return game.uiState == uiState && (uiState != -70 || battle.highlightX >= battle.idleTime);
            }
        };
    }

    private static final Emulator.Check TOWN = new Emulator.Check() {
        public boolean ok() {
            return game.screenId == 30 && game.uiState == -10 && Emulator.loaded(game.townScreen) && game.townScreen.mode == 0;
        }
    };

    /** Holds a direction until the player has gone the given tiles (or a battle starts). */
    private static void walk(int key, int tiles) throws Exception {
        GameView town = game.townScreen;
        int x = town.posX + tiles * (key == -3 ? -20 : key == -4 ? 20 : 0);
        int y = town.posY + tiles * (key == -1 ? -20 : key == -2 ? 20 : 0);
        DisplayAccess keys = MIDletBridge.getMIDletAccess(emu.midlet).getDisplayAccess();
        keys.keyPressed(key);
        for (int i = 0; i < 2000 && (town.posX != x || town.posY != y) && game.screenId == 30; i++) {
            Thread.sleep(5);
        }
        keys.keyReleased(key);
        Thread.sleep(300);
    }

    /** From the start of a new game (map 74, tile 16,18): the intro, then north through the warp to map 73. */
    private static void toField() throws Exception {
        until("the intro", 5, new Emulator.Check() {
            public boolean ok() {
                return game.townScreen.mode == 1;
            }
        });
        while (game.townScreen.mode != 0 || game.messageTimer > 0) {
            emu.press(-5);
        }
        walk(-3, 5);
        walk(-1, 17);
        walk(-3, 1);
        walk(-1, 1);
        until("map 73", 10, TOWN);
        assertEquals(73, game.townScreen.mapId);
    }

    /** Waits near a wandering monster's home until it reaches the party. */
    private static void meetMonster() throws Exception {
        hero.refreshMaxes(); // the inn's work between the jobs
        int row = game.townScreen.posY / 20;
        walk(row < 10 ? -2 : -1, Math.abs(row - 10));
        walk(-3, game.townScreen.posX / 20 - 3);
        until("a monster to reach the party", 60, state(-30));
    }

    /** Turns the command ring to an action and confirms it. */
    private static void command(int action) throws Exception {
        for (int i = 0; i < 6 && battle.player.waitTurns != action; i++) {
            emu.press(-4);
        }
        assertEquals(action, battle.player.waitTurns);
        emu.press(-5);
    }

    /** Attacks until the battle is won and the results are confirmed, back in the town. */
    private static void winBattle() throws Exception {
        for (int i = 0; i < 600 && !TOWN.ok(); i++) {
            if (state(-70).ok() && game.selectedTab == 0) {
                command(0);
            } else if (game.uiState == 104 || game.uiState == -15) {
                emu.press(-5);
            }
            Thread.sleep(100);
        }
        until("the town", 10, TOWN);
    }

    @Test
    public void a_J8_aWanderingMonsterStartsABattle() throws Exception {
        meetMonster();
        assertEquals(103, game.screenId);
        assertTrue("2-3 enemies for a level-1 party", battle.frames.length >= 2 && battle.frames.length <= 3);
        for (byte[] enemy : battle.frames) {
            assertTrue("map 73 types", enemy[0] == 1 || enemy[0] == 3);
            assertTrue("map 73 levels", enemy[1] >= 1 && enemy[1] <= 3);
        }
        until("the command state", 30, state(-70));
        assertEquals("battle music", 4, game.soundManager.track);
        assertEquals("one enemy per party member below level 15", 1, aliveEnemies());
        winBattle();
    }

    private static int aliveEnemies() throws Exception {
        int n = 0;
        for (BattleUnit enemy : enemies()) {
            n += enemy.isActive() ? 1 : 0;
        }
        return n;
    }

    private static BattleUnit[] enemies() throws Exception {
        java.lang.reflect.Field field = BattleScene.class.getDeclaredField("enemyUnits");
        field.setAccessible(true);
        return (BattleUnit[]) field.get(battle);
    }
}
