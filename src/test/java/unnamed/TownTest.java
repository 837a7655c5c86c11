/*
 * Plays one new game with held and pressed keys across maps 74 and 73, checking both what is drawn
 * and the state behind it. The tests run in name order and hand state on. The gold from d and f
 * sets the inn sums in g, and the box pushed in b, the side quest from f and the gold left by g
 * are all checked after the save and continue in h. Every step goes through idle, which waits for
 * mode 0, the idle counter, a finished step, no message and the town UI state, so each key reaches
 * a town that is ready for it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import main.Emulator;
import main.MainCanvas;

/**
 * New game / continue, walking and warps, talking and chests, scripted events (choice, gold,
 * quest, inn, save point), save, area map, tutorials: one game on maps 74 and 73, played with keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {
    private static Emulator emulator;
    private static MainCanvas game;
    private static GameView town;

    @BeforeClass
    public static void boot() throws Exception {
        emulator = Emulator.newGame();
        game = emulator.game();
        town = game.townScreen;
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Press and release are sent directly, so the key stays held during the wait; finally releases
     * it even if the wait fails, so no later test starts with the key down.
     */
    private static void hold(int key, String what, Emulator.Check until) throws Exception {
        MIDletBridge.getMIDletAccess(emulator.midlet).getDisplayAccess().keyPressed(key);
        try {
            Emulator.waitFor(what, until);
        } finally {
            MIDletBridge.getMIDletAccess(emulator.midlet).getDisplayAccess().keyReleased(key);
        }
    }

    /** Waits until the town walks again: mode 0, the 20 idle frames past, the step and messages done. */
    private static void idle() throws Exception {
        Emulator.waitFor("the town to take keys", new Emulator.Check() {
            public boolean ok() {
                // idleTicks is a private byte reached by reflection, and its checked exception is
                // rethrown unchecked from ok. The game must also be back in its town UI state
                // (-10).
                try {
                    return town.mode == 0 && (Byte) field(town, GameView.class, "idleTicks") >= 20
                            && town.frameIndex >= town.frameCount && game.messageTimer == 0 && game.uiState == -10;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** Holds a direction until the party stands on (col, row). */
    private static void walk(int key, final int col, final int row) throws Exception {
        // Idle before holding, so the press is not spent while the town is busy, and idle after,
        // so the step has landed before the next action.
        idle();
        hold(key, "walking to " + col + "," + row, new Emulator.Check() {
            public boolean ok() {
                return town.getColumn() == col && town.getRow() == row;
            }
        });
        idle();
    }

    private static void waitMode(final int mode) throws Exception {
        Emulator.waitFor("town mode " + mode, new Emulator.Check() {
            public boolean ok() {
                return town.mode == mode;
            }
        });
    }

    /** Faces a blocker next to the party (a turn, no step) and presses fire. */
    private static void act(int direction, int mode) throws Exception {
        // Next to a blocker the direction only turns the party. The idle between the turn and fire
        // lets the turn finish, and waiting for the given mode shows what the fire started.
        idle();
        emulator.press(direction);
        idle();
        emulator.press(-5);
        waitMode(mode);
    }

    private static int pixelAt(int col, int row) {
        // Samples the centre of a 20 px tile on the 240-wide screen, offset by the camera, and
        // drops the alpha byte. With the camera at 0,0, tile (9,15) is pixel x 190, y 310, index
        // 310*240+190 = 74590.
        return emulator.screen()[(town.cameraY + row * 20 + 10) * 240 + town.cameraX + col * 20 + 10] & 0xffffff;
    }

    private static String dialogue() {
        StringBuffer text = new StringBuffer();
        // lineTexts null gives an empty string, so startsWith checks fail rather than throw.
        for (int i = 0; GameUtils.lineTexts != null && i < GameUtils.lineTexts.length; i++) {
            text.append(GameUtils.lineTexts[i]);
        }
        return text.toString();
    }

    @Test
    public void a_newGameShowsTheTownAndItsIntro() throws Exception {
        assertEquals(74, town.mapId);
        assertEquals(16, town.getColumn());
        assertEquals(18, town.getRow());
        assertEquals(1000, game.gold);
        // The intro opens as dialogue mode 1; fire closes it, and the quest message follows.
        waitMode(1);
        assertNull("the intro has no speaker", town.text);
        assertTrue(dialogue().startsWith("欢迎来到新手村"));
        emulator.press(-5);
        Emulator.waitFor("the quest message", new Emulator.Check() {
            public boolean ok() {
                return game.messageTimer > 0;
            }
        });
        assertEquals("the dialogue box is gone once closed", -1, GameUtils.pageStart);
        assertEquals("main quest stage 1", 1, GameData.mainQuestStage);
        emulator.press(-5);
        idle();
    }

    @Test
    public void b_directionsTurnAndMoveWhileHousesAndObjectsBlock() throws Exception {
        emulator.press(-1);
        assertEquals("up turns the party first", 1, town.actionType);
        walk(-1, 16, 6);
        // Holding up for 800 ms against the house must leave the row at 6.
        final long until = System.currentTimeMillis() + 800;
        hold(-1, "a blocked step", new Emulator.Check() {
            public boolean ok() {
                return System.currentTimeMillis() > until;
            }
        });
        assertEquals("the house at (16,5) blocks", 6, town.getRow());
        walk(-3, 8, 6);
        walk(-2, 8, 14);
        // The array is taken before the push so its row can be read afterwards. Grass is sampled
        // from (9,15), beside the path, to compare with the box's new tile.
        final byte[] box = town.objects[4];
        int grass = pixelAt(9, 15);
        // Stepping down from (8,14) into the box pushes it from row 15 to 16.
        walk(-2, 8, 15);
        assertEquals("the box is pushed one tile down", 16, box[1]);
        assertNotEquals("the pushed box is drawn", grass, pixelAt(8, 16));
    }

    @Test
    public void c_talkingShowsTheLineWithTheSpeakerName() throws Exception {
        walk(-4, 12, 15);
        // Down faces the villager at (12,16) without a step; key 5 (53) then talks, just as fire
        // does.
        emulator.press(-2);
        idle();
        assertEquals("the villager at (12,16) blocks", 15, town.getRow());
        emulator.press(53);
        waitMode(1);
        assertEquals("村民", town.text);
        assertTrue(dialogue().startsWith("你好"));
        emulator.press(53);
        idle();
        assertEquals(-1, GameUtils.pageStart);
        assertNull(town.text);
    }

    @Test
    public void d_aChestGivesItsGoldOnce() throws Exception {
        walk(-3, 5, 15);
        // Down faces the chest; mode 10 is its opening, after which 500 gold is added (1000 to
        // 1500).
        act(-2, 10);
        waitMode(0);
        assertEquals(1500, game.gold);
        emulator.press(-5);
        idle();
        // A second fire on the opened chest leaves mode 0 and the gold unchanged.
        emulator.press(-5);
        Thread.sleep(500);
        assertEquals(0, town.mode);
        assertEquals("an open chest gives nothing", 1500, game.gold);
    }

    private static void warpTo(int key, final int map) throws Exception {
        idle();
        // Holds the key until the map id changes, then waits for mode 0 with the banner counting,
        // which is when the city name is drawn.
        hold(key, "map " + map, new Emulator.Check() {
            public boolean ok() {
                return town.mapId == map;
            }
        });
        Emulator.waitFor("the city name", new Emulator.Check() {
            public boolean ok() {
                return town.mode == 0 && town.bannerTicks > 0;
            }
        });
    }

    @Test
    public void e_aWarpChangesTheMapWithItsNameAndLeadsBack() throws Exception {
        // Route to the tile below the warp: right, up, then left to (10,1), where up warps.
        walk(-4, 11, 15);
        walk(-1, 11, 1);
        walk(-3, 10, 1);
        warpTo(-1, 73);
        assertEquals("野外", game.cityNames[town.mapId]);
        idle();
        assertEquals(10, town.getColumn());
        assertEquals("one step in after arriving", 18, town.getRow());
        // The inventory is a nested array, so it is compared as a deepToString snapshot.
        String held = java.util.Arrays.deepToString(game.petScreen.inventory);
        walk(-4, 16, 18);
        walk(-1, 16, 17);
        act(-1, 10);
        waitMode(0);
        assertNotEquals("the chest on 73 gives item 10", held, java.util.Arrays.deepToString(game.petScreen.inventory));
        walk(-2, 16, 18);
        walk(-3, 10, 18);
        warpTo(-2, 74);
        assertEquals("新手村", game.cityNames[town.mapId]);
        idle();
        assertEquals(10, town.getColumn());
        assertEquals(1, town.getRow());
    }

    @Test
    public void f_theElderAsksAndBothAnswersLead() throws Exception {
        // The elder stands left of (11,12). Mode 11 is the yes/no choice, and menuItems then holds
        // its two answers.
        walk(-4, 11, 1);
        walk(-2, 11, 12);
        act(-3, 1);
        assertEquals("长老", town.text);
        emulator.press(-5);
        waitMode(11);
        assertEquals(2, MainCanvas.menuItems.length);
        // Down selects the second answer (selectedItem 1), the refusal. Talking again and
        // accepting the first gives 500 gold, 1500 to 2000, and side quest 1.
        emulator.press(-2);
        assertEquals(1, game.selectedItem);
        emulator.press(-5);
        waitMode(1);
        assertTrue("refused", dialogue().startsWith("那下次"));
        emulator.press(-5);
        idle();
        assertEquals(1500, game.gold);
        emulator.press(-5);
        waitMode(1);
        emulator.press(-5);
        waitMode(11);
        emulator.press(-5);
        waitMode(1);
        assertTrue("accepted", dialogue().startsWith("太好了"));
        emulator.press(-5);
        Emulator.waitFor("the reward", new Emulator.Check() {
            public boolean ok() {
                return game.gold == 2000;
            }
        });
        emulator.press(-5);
        Emulator.waitFor("the side quest", new Emulator.Check() {
            public boolean ok() {
                return GameData.sideQuestStates[1] == 1;
            }
        });
        emulator.press(-5);
        idle();
    }

    @Test
    public void g_theInnHealsForGoldAndNotWithoutIt() throws Exception {
        walk(-1, 11, 8);
        walk(-3, 4, 8);
        BattleUnit hero = town.partyUnits[0];
        // Setting stats[10] to 1 hurts the hero, so the inn offers healing.
        hero.stats[10] = 1;
        act(-1, 1);
        assertEquals("店小二", town.text);
        emulator.press(-5);
        waitMode(20);
        int level = hero.stats[17];
        // The cost grows with level: for level 10 it is 800 + 100 / 10 = 810. With 2000 gold, yes
        // heals (mode 17) and leaves 2000 minus the cost.
        assertEquals(800 + level * level / 10, town.healCost);
        emulator.press(-5);
        waitMode(17);
        assertEquals(2000 - town.healCost, game.gold);
        assertTrue(hero.isFullHp());
        emulator.press(-5);
        waitMode(16);
        emulator.press(-7);
        idle();
        // With 100 gold, below the 800 minimum, yes changes neither the gold nor the HP.
        int gold = game.gold = 100;
        hero.stats[10] = 1;
        act(-1, 1);
        emulator.press(-5);
        waitMode(20);
        emulator.press(-5);
        Thread.sleep(500);
        assertEquals(gold, game.gold);
        assertFalse(hero.isFullHp());
        // Gold and HP are restored before the message is closed; 1234 is the gold that h expects
        // the save to keep.
        game.gold = 1234;
        hero.stats[10] = hero.stats[11];
        emulator.press(-5);
        assertEquals("the message closes, the question stays", 20, town.mode);
        emulator.press(-7);
        waitMode(16);
        emulator.press(-7);
        idle();
    }

    @Test
    public void h_theSaveStoneSavesAndContinueRestores() throws Exception {
        walk(-4, 15, 8);
        // Up at (15,8) faces the save stone; mode 16 is the prompt it opens, and fire saves.
        act(-1, 16);
        emulator.press(-5);
        Emulator.waitFor("保存成功", new Emulator.Check() {
            public boolean ok() {
                return game.uiState == -10 && game.messageTimer > 0;
            }
        });
        String items = java.util.Arrays.deepToString(game.petScreen.inventory);
        int hp = town.partyUnits[0].stats[11];
        walk(-2, 15, 10);
        // Gold changed after saving must come back as the saved 1234, which shows that continue
        // reads the save.
        game.gold = 99;
        // menu, store column 4 row 3 "back to title", confirm, then continue on the title
        emulator.press(-6);
        Emulator.waitFor("the menu", new Emulator.Check() {
            public boolean ok() {
                return game.uiState == 99 && Emulator.loaded(game.petScreen);
            }
        });
        // Four rights and three downs move from where the menu opens to column 4, row 3; two fires
        // choose and confirm.
        for (int i = 0; i < 4; i++) {
            emulator.press(-4);
        }
        for (int i = 0; i < 3; i++) {
            emulator.press(-2);
        }
        emulator.press(-5);
        emulator.press(-5);
        Emulator.waitFor("the title", new Emulator.Check() {
            public boolean ok() {
                return game.screenId == 60 && game.menuScreen.mode == 0 && Emulator.loaded(game.menuScreen);
            }
        });
        assertEquals("continue is chosen", 0, GameUtils.cursorX);
        emulator.press(-5);
        emulator.waitForTown();
        // Continue may replace the town view, so the field is read again.
        town = game.townScreen;
        assertEquals(74, town.mapId);
        assertEquals(15, town.getColumn());
        assertEquals(8, town.getRow());
        assertEquals(1234, game.gold);
        assertEquals(hp, town.partyUnits[0].stats[11]);
        assertEquals(items, java.util.Arrays.deepToString(game.petScreen.inventory));
        assertEquals("the pushed box stays", 16, town.objects[4][1]);
        assertEquals(1, GameData.sideQuestStates[1]);
        Thread.sleep(1500);
        assertEquals("the intro does not run again", 0, town.mode);
    }

    @Test
    public void i_key0OpensTheAreaMapAndClosesIt() throws Exception {
        idle();
        // Key 0 (48) opens the area map (screen 109) with the current map's node selected; up then
        // moves along a link to 73.
        emulator.press(48);
        Emulator.waitFor("the area map", new Emulator.Check() {
            public boolean ok() {
                return game.screenId == 109 && game.uiState == -12 && Emulator.loaded(game.mapScreen);
            }
        });
        assertEquals((byte) 74, field(game.mapScreen, MapScreen.class, "selectedNode"));
        emulator.press(-1);
        assertEquals("up leads to the linked node", (byte) 73, field(game.mapScreen, MapScreen.class, "selectedNode"));
        emulator.press(-7);
        emulator.waitForTown();
        idle();
        // This time the map is closed with key 0 instead of -7.
        emulator.press(48);
        Emulator.waitFor("the area map", new Emulator.Check() {
            public boolean ok() {
                return game.uiState == -12 && Emulator.loaded(game.mapScreen);
            }
        });
        emulator.press(48);
        emulator.waitForTown();
    }

    @Test
    public void k_anEventRunsATutorialThatDrivesTheMenu() throws Exception {
        // The event stands left of (2,10): facing it and firing starts tutorial 0, which opens the
        // menu by itself.
        walk(-2, 15, 10);
        walk(-3, 2, 10);
        emulator.press(-3);
        idle();
        int gold = game.gold;
        emulator.press(-5);
        Emulator.waitFor("tutorial 0", new Emulator.Check() {
            public boolean ok() {
                return game.scriptState == 0;
            }
        });
        Emulator.waitFor("the tutorial opening the menu", new Emulator.Check() {
            public boolean ok() {
                return game.uiState == 99;
            }
        });
        Emulator.waitFor("a tutorial text", new Emulator.Check() {
            public boolean ok() {
                return game.messageTimer > 0;
            }
        });
        // Waits up to 40 s (400 × 100 ms) for the script to end (-1) and the town UI (-10) to
        // return; the asserts report which one did not.
        for (int i = 0; i < 400 && !(game.scriptState == -1 && game.uiState == -10); i++) {
            Thread.sleep(100);
        }
        assertEquals("the tutorial ended and the event went on", -1, game.scriptState);
        assertEquals(-10, game.uiState);
        idle();
        // The event charges 100 gold after the tutorial, and firing again starts the tutorial once
        // more.
        assertEquals("the teacher's fee (opcode 43)", gold - 100, game.gold);
        emulator.press(-5);
        Emulator.waitFor("the tutorial again", new Emulator.Check() {
            public boolean ok() {
                return game.scriptState == 0;
            }
        });
    }
}
