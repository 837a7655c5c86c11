package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import main.Emulator;
import main.MainCanvas;

/** Encounters, battle, capture and defeat, played on map 73 of one new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * The tests share one game and run in name order, a_ to e_. Each goes on from where the last
     * left the party, so renaming one changes what the next finds.
     */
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
        // Test a_ checks the battle track, which needs sound on.
        emu.press(-6); // sound on
        emu.press(-5); // new game
        emu.waitForTown();
        battle = game.battleScene;
        hero = game.townScreen.partyUnits[0];
        game.townScreen.addItem(3, 2); // two 灵药 (MP) for the item command
        game.townScreen.addItem(0, 9); // and 药草 (HP) to stay alive in long fights
        toField();
    }

    /** Waits for a condition for up to the given seconds, closing the tutorial's messages. */
    private static void until(String what, int seconds, Emulator.Check check) throws Exception {
        // Polls every 100 ms, so the wait is seconds * 10 tries.
        for (int i = 0; i < seconds * 10; i++) {
            if (check.ok()) {
                return;
            }
            // Closes tutorial messages in battle (screen 103) only, so a wait is not stuck behind
            // one.
            if (game.screenId == 103 && game.messageTimer > 0 && battle.tutorialStep < battle.tutorialSteps) {
                emu.press(-5);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what + ": screen " + game.screenId + " state " + game.uiState
                + " tab " + game.selectedTab + " map " + game.townScreen.mapId + " at " + game.townScreen.posX + "," + game.townScreen.posY);
    }

    private static Emulator.Check state(final int uiState) {
        return new Emulator.Check() {
            public boolean ok() {
                // -70 counts as ready only after all tutorial steps, so no command is sent while
                // the tutorial still runs.
                return game.uiState == uiState && (uiState != -70 || battle.tutorialStep >= battle.tutorialSteps);
            }
        };
    }

    private static final Emulator.Check TOWN = new Emulator.Check() {
        public boolean ok() {
            // Stricter than MAP: the town must also be in mode 0.
            return game.screenId == 30 && game.uiState == -10 && Emulator.loaded(game.townScreen) && game.townScreen.mode == 0;
        }
    };

    /** Holds a direction until the player has gone the given tiles (or a battle starts). */
    private static void walk(int key, int tiles) throws Exception {
        GameView town = game.townScreen;
        if (game.screenId != 30) {
            return;
        }
        // A tile is 20 pixels. -3/-4 move left/right and -1/-2 up/down. For example, -3 for 5
        // tiles from x 320 targets x 220.
        int x = town.posX + tiles * (key == -3 ? -20 : key == -4 ? 20 : 0);
        int y = town.posY + tiles * (key == -1 ? -20 : key == -2 ? 20 : 0);
        DisplayAccess keys = MIDletBridge.getMIDletAccess(emu.midlet).getDisplayAccess();
        keys.keyPressed(key);
        // Gives up after 2000 x 5 ms = 10 s, and stops early when a battle takes the screen off
        // 30.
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
        // Presses until the intro is closed and no message is left.
        while (game.townScreen.mode != 0 || game.messageTimer > 0) {
            emu.press(-5);
        }
        // From tile (16,18): left to (11,18), up to (11,1), left to (10,1), then one step up into
        // the warp.
        walk(-3, 5);
        walk(-1, 17);
        walk(-3, 1);
        walk(-1, 1);
        until("map 73", 10, TOWN);
        assertEquals(73, game.townScreen.mapId);
    }

    /** Leaves map 73 for the town and comes back, which puts its monsters back. */
    private static void reenterField() throws Exception {
        // Allows up to three tries, since a battle on the way breaks off a walk.
        for (int i = 0; i < 3 && game.townScreen.mapId == 73; i++) {
            int row = game.townScreen.posY / 20;
            // Back to row 12, right to column 10, then 7 rows down off the map to 74.
            walk(row < 12 ? -2 : -1, Math.abs(row - 12));
            walk(-4, 10 - game.townScreen.posX / 20);
            walk(-2, 7);
            if (game.screenId == 103) {
                winBattle(); // a monster caught up on the way
            }
        }
        until("map 74", 10, TOWN);
        // One step up from the map-74 arrival point leads back to map 73.
        walk(-1, 1);
        until("map 73", 10, TOWN);
        assertEquals(73, game.townScreen.mapId);
    }

    /** Waits near a wandering monster's home until it reaches the party. */
    private static void meetMonster() throws Exception {
        hero.refreshMaxes(); // the inn's work between the fights
        // monsterPos is private, hence the reflection.
        java.lang.reflect.Field monsters = GameView.class.getDeclaredField("monsterPos");
        monsters.setAccessible(true);
        if (((short[]) monsters.get(game.townScreen))[5] == -1) {
            reenterField(); // the monster near (4,12) was beaten
        }
        int row = game.townScreen.posY / 20; // row 12 passes under the wall at (6..8, 10)
        walk(row < 12 ? -2 : -1, Math.abs(row - 12));
        // Goes to column 3 (for example, 7 tiles left from x 200), then two rows up to row 10.
        walk(-3, game.townScreen.posX / 20 - 3);
        walk(-1, 2);
        // Waits up to a minute, since the monster wanders rather than coming straight.
        until("a monster to reach the party", 60, new Emulator.Check() {
            public boolean ok() {
                return game.screenId == 103;
            }
        });
    }

    /** Turns the command ring to an action and confirms it. */
    private static void command(int action) throws Exception {
        // A confirm key would only close an open message, so the ring is turned after the message
        // has gone.
        until("the message to close", 10, new Emulator.Check() {
            public boolean ok() {
                return game.messageTimer == 0;
            }
        });
        // The ring has six actions, so six turns reach any of them. The assert catches an action
        // that is not offered.
        for (int i = 0; i < 6 && battle.player.chosenAction != action; i++) {
            emu.press(-4);
        }
        assertEquals(action, battle.player.chosenAction);
        emu.press(-5);
    }

    private static final Emulator.Check MAP = new Emulator.Check() {
        public boolean ok() {
            return game.screenId == 30 && game.uiState == -10 && Emulator.loaded(game.townScreen);
        }
    };

    /** Lets other party members defend until the hero chooses. */
    private static void heroTurn() throws Exception {
        // Other members defend (action 3) until the hero's turn, for at most four members.
        for (int i = 0; i < 4 && battle.player != hero; i++) {
            command(3);
            until("the next command", 30, state(-70));
        }
        assertSame(hero, battle.player);
    }

    /** Uses an item (the ring's item page) on the hero. */
    private static void useItem(int item) throws Exception {
        command(2);
        for (int i = 0; i < 8 && game.petScreen.currentEntry()[0] != item; i++) {
            emu.press(-4);
        }
        assertEquals(item, game.petScreen.currentEntry()[0]);
        emu.press(-5);
        // Items open target choice (state 104) on the own side, side 1.
        assertEquals(104, game.uiState);
        assertEquals("own side", 1, battle.player.targetSide);
        for (int i = 0; i < 4 && battle.playerUnits[battle.player.targetUnitIndex] != hero; i++) {
            emu.press(-2); // a pet at full HP would refuse it
        }
        emu.press(-5);
    }

    /** Attacks until the battle is won and the results are confirmed, back on the map. */
    private static void winBattle() throws Exception {
        // Runs at most 600 rounds of 100 ms, plus the presses.
        for (int i = 0; i < 600 && !MAP.ok(); i++) {
            if (game.messageTimer > 0 && battle.tutorialStep < battle.tutorialSteps) {
                emu.press(-5); // the first battle's tutorial
            } else if (state(-70).ok() && game.selectedTab == 0) {
                // Heals with item 0 below 60% HP, that is stats[10] * 5 < stats[11] * 3. For
                // example, under 30 of 50.
                if (hero.stats[10] * 5 < hero.stats[11] * 3 && count(0) > 0) {
                    useItem(0);
                } else {
                    command(0);
                }
            } else if (game.uiState == 104 || game.uiState == -15) {
                emu.press(-5);
            }
            Thread.sleep(100);
        }
        until("the map", 10, MAP);
    }

    @Test
    public void a_aWanderingMonsterStartsABattle() throws Exception {
        meetMonster();
        assertEquals(103, game.screenId);
        assertTrue("2-3 enemies for a level-1 party", battle.frames.length >= 2 && battle.frames.length <= 3);
        for (byte[] enemy : battle.frames) {
            assertTrue("map 73 types", enemy[0] == 1 || enemy[0] == 3);
            assertTrue("map 73 levels", enemy[1] >= 1 && enemy[1] <= 3);
        }
        until("the command state", 30, new Emulator.Check() {
            public boolean ok() {
                return game.uiState == -70;
            }
        });
        assertEquals("battle music", 4, game.soundManager.track);
        assertEquals("one enemy per party member below level 15", 1, aliveEnemies());
        winBattle();
    }

    @Test
    public void b_commandsPassTheTurnAndVictoryPays() throws Exception {
        meetMonster();
        until("the command state", 40, state(-70));
        final BattleUnit enemy = enemies()[0];
        int type = enemy.group;
        int level = enemy.stats[17];
        int at = battle.player.chosenAction;
        emu.press(-4);
        // The ring wraps: from action 5, -4 gives 0. -3 turns it back.
        assertEquals("the ring turns", (at + 1) % 6, battle.player.chosenAction);
        emu.press(-3);
        assertEquals(at, battle.player.chosenAction);
        // attack: the target is chosen in state 104, and -7 takes the choice back
        command(0);
        assertEquals(104, game.uiState);
        // Attacks aim at side -1, the enemies, starting with the first.
        assertEquals(1, battle.player.targetSide * -1);
        assertEquals(0, battle.player.targetUnitIndex);
        emu.press(-7);
        assertEquals(-70, game.uiState);
        // skill 50 costs 5 MP and hits (a number is shown), and the enemy gets its turn
        int mp = hero.stats[8];
        command(1);
        assertEquals(1, game.selectedTab);
        // This press picks the skill under the cursor; the next one confirms its target.
        emu.press(-5);
        assertEquals(104, game.uiState);
        emu.press(-5);
        until("a damage number", 10, new Emulator.Check() {
            public boolean ok() {
                return GameUtils.activeEffectCount > 0;
            }
        });
        until("the enemy's turn", 20, new Emulator.Check() {
            public boolean ok() {
                return battle.player == enemy;
            }
        });
        until("the next command", 30, state(-70));
        // Checked after the enemy's turn, once the command state is back.
        assertEquals(mp - 5, hero.stats[8]);
        // item 3 (灵药) on the hero: one is used and the MP is back
        int potions = count(3);
        useItem(3);
        until("the next command", 30, state(-70));
        assertEquals(potions - 1, count(3));
        // stats[8] is back at its maximum, stats[9].
        assertEquals(hero.stats[9], hero.stats[8]);
        // defend passes the turn
        command(3);
        assertTrue(game.uiState != -70);
        until("the next command", 30, state(-70));
        // the sixth ring action opens the medicine shop (shop 2); -7 comes back to the same turn
        command(5);
        until("the shop", 10, new Emulator.Check() {
            public boolean ok() {
                return game.screenId == 104 && game.uiState == 18;
            }
        });
        assertEquals(2, game.townScreen.selectedUnit);
        emu.press(-7);
        until("the battle again", 10, new Emulator.Check() {
            public boolean ok() {
                return game.screenId == 103 && state(-70).ok();
            }
        });
        // victory: gold 3 * level + 5, experience 15 * level + 25, type 1 drops item 3; back to the town
        int gold = game.gold;
        int exp = totalExp();
        potions = count(3);
        hero.refreshMaxes();
        winBattle();
        // For example, a level-2 enemy gives gold + 3 * 2 + 5 = 11 and experience + 15 * 2 + 25 =
        // 55.
        assertEquals(gold + 3 * level + 5, game.gold);
        assertEquals(exp + 15 * level + 25, totalExp());
        assertEquals(potions + (type == 1 ? 1 : 0), count(3));
        assertEquals(73, game.townScreen.mapId);
    }

    @Test
    public void c_captureWithAFullJarAndTheCollection() throws Exception {
        meetMonster();
        until("the command state", 40, state(-70));
        final BattleUnit enemy = enemies()[0];
        command(0); // weaken it first
        emu.press(-5);
        until("the next command", 30, state(-70));
        // the jar is full (set up): capturing offers 5 more places for 7500 gold
        game.townScreen.maxUnits = game.townScreen.unitCount;
        command(1);
        for (int i = 0; i < 4 && battle.player.getSkillId() != 51; i++) {
            emu.press(-4);
        }
        assertEquals(51, battle.player.getSkillId());
        emu.press(-5);
        // One press picks skill 51, and one confirms the target, which brings up the offer.
        emu.press(-5);
        assertTrue("the offer", awaitingConfirm());
        emu.press(-5);
        // With too little gold, the offer closes and the jar size stays unchanged.
        assertTrue("not enough gold", !awaitingConfirm() && game.gold < 7500 && game.townScreen.maxUnits == 0);
        game.gold = 8000;
        // The first confirm brings the offer back and the second accepts it. 8000 - 7500 leaves
        // 500.
        confirm();
        confirm();
        assertEquals(500, game.gold);
        assertEquals(5, game.townScreen.maxUnits);
        // the catch: 100 - level - HP% / 2 per try
        for (int i = 0; i < 600 && enemy.state != -1 && enemy.state != 12; i++) {
            // Uses the same 60% HP rule as winBattle.
            if (state(-70).ok() && hero.stats[10] * 5 < hero.stats[11] * 3) {
                useItem(0);
            } else if (state(-70).ok()) {
                command(1); // the cursor stays on skill 51
            } else if (game.uiState == 104) {
                emu.press(-5);
            }
            Thread.sleep(100);
        }
        assertTrue("caught", enemy.moved);
        winBattle();
        // The jar was empty before, so the catch is the first pet.
        assertEquals(1, game.townScreen.unitCount);
        assertEquals(enemy.group, game.townScreen.pets[0].group);
        assertEquals("the first of its kind is recorded", 1, game.petScreen.unlockFlags[enemy.group]);
        assertTrue("and its collection entry shown", game.townScreen.showCollection);
        for (int i = 0; i < 20 && game.townScreen.showCollection; i++) {
            emu.press(-5); // keys count once the town has run 20 frames
        }
        assertTrue("closed", !game.townScreen.showCollection);
    }

    @Test
    public void d_theBossBattleRunsTheSameWayAndOnlyWildOnesCanBeFled() throws Exception {
        reenterField();
        hero.refreshMaxes();
        // Up to three tries to reach row 7, winning any battle that interrupts.
        for (int i = 0; i < 3 && game.townScreen.posY / 20 > 7; i++) {
            walk(-1, game.townScreen.posY / 20 - 7);
            if (game.screenId == 103) {
                winBattle(); // a monster caught up on the way
            }
        }
        assertEquals("below the boss", 7, game.townScreen.posY / 20);
        emu.press(-1); // faces the boss at (10,6)
        emu.press(-5);
        until("the boss's words", 10, new Emulator.Check() {
            public boolean ok() {
                return game.townScreen.mode == 1;
            }
        });
        emu.press(-5);
        until("the boss battle", 40, state(-70));
        heroTurn(); // the caught pet fights too now, and may choose first
        assertEquals("scripted", -1, battle.actionMode);
        BattleUnit boss = enemies()[0];
        assertEquals("a boss group", 48, boss.group);
        assertEquals(5, boss.stats[17]);
        command(4);
        // Fleeing is refused at once, and the ring stays in the command state.
        assertEquals("no escape from the boss", -70, game.uiState);
        // a boss group cannot be caught (这个敌人不能捕获); the turn is not spent
        command(1);
        for (int i = 0; i < 4 && battle.player.getSkillId() != 51; i++) {
            emu.press(-4);
        }
        confirm();
        // Both confirms leave target choice open; a message is shown instead of a capture.
        assertEquals(104, game.uiState);
        confirm();
        assertEquals(104, game.uiState);
        assertTrue(game.messageTimer > 0 && !awaitingConfirm() && boss.state != -1);
        emu.press(-7); // back to the ring
        assertEquals(-70, game.uiState);
        int gold = game.gold;
        int exp = totalExp();
        int pets = game.townScreen.unitCount;
        int revives = count(7);
        winBattle();
        assertEquals("boss gold (5 * 5 + 10) * 100%", gold + 35, game.gold);
        assertEquals("boss experience (15 * 5 + 25) * 100%", exp + 100, totalExp());
        // Level 1 to 2 costs 106 + 40 + 4 = 150 (see totalExp), so the hero has risen only if the
        // gain reached that.
        assertTrue("levels up where due", hero.stats[22] < hero.getExpNeeded() && (hero.stats[17] > 1) == (exp + 100 >= 150));
        assertEquals("the boss drops item 7", revives + 1, count(7));
        // Up to 60 presses through the event. The loop ends once the pet has joined and the town
        // is idle.
        for (int i = 0; i < 60 && !(game.townScreen.unitCount > pets && TOWN.ok() && !game.townScreen.showCollection); i++) {
            emu.press(-5); // the event goes on: the boss joins (a first type 5: its collection entry)
        }
        assertTrue("the event's end: mode " + game.townScreen.mode, TOWN.ok() && !game.townScreen.showCollection);
        assertEquals(pets + 1, game.townScreen.unitCount);
        assertEquals(5, game.townScreen.pets[pets].group);
        // with pets in the party more monsters come: -1/-2 move the target, -7 takes back a member's choice
        meetMonster();
        until("the command state", 40, state(-70));
        assertTrue(aliveEnemies() >= 2);
        BattleUnit first = battle.player;
        command(0);
        assertEquals(104, game.uiState);
        // -2 moves the target down to index 1; -1 moves it back to 0.
        emu.press(-2);
        assertEquals(1, first.targetUnitIndex);
        emu.press(-1);
        assertEquals(0, first.targetUnitIndex);
        // This -7 drops the target choice. After defend passes to the next member, the second -7
        // takes that choice back.
        emu.press(-7);
        command(3);
        assertTrue("the next member chooses", battle.player != first && state(-70).ok());
        emu.press(-7);
        assertSame(first, battle.player);
        // a wild monster can be fled from: no reward, and it stays on the map
        gold = game.gold;
        exp = totalExp();
        command(4);
        until("the map", 20, MAP);
        assertEquals(gold, game.gold);
        assertEquals(exp, totalExp());
        java.lang.reflect.Field monsters = GameView.class.getDeclaredField("monsterPos");
        monsters.setAccessible(true);
        // Entry 5 is still set, so fleeing did not remove the monster.
        assertTrue(((short[]) monsters.get(game.townScreen))[5] != -1);
    }

    @Test
    public void e_defeatAsksToGoOn() throws Exception {
        loseBattle();
        assertEquals("否", MainCanvas.menuItems[0]);
        assertEquals("是", MainCanvas.menuItems[1]);
        assertEquals("yes is chosen", 1, game.selectedItem);
        emu.press(-5);
        emu.waitForTown();
        // The saved start: map 74, x 16 tiles (320), 1000 gold.
        assertEquals("the save is loaded again", 74, game.townScreen.mapId);
        assertEquals(16 * 20, game.townScreen.posX);
        assertEquals(1000, game.gold);
        // Read again, so later steps act on the reloaded game's objects.
        battle = game.battleScene;
        hero = game.townScreen.partyUnits[0];
        toField();
        loseBattle();
        // Moves up from 是 to 否 (index 0), which leads to the title.
        emu.press(-1);
        assertEquals(0, game.selectedItem);
        emu.press(-5);
        until("the title", 20, new Emulator.Check() {
            public boolean ok() {
                return game.screenId == 60 && Emulator.loaded(game.menuScreen);
            }
        });
    }

    /**
     * Meets a monster and lets the battle tutorial end (a reload plays it again; the enemies are
     * given 999 HP so that its attacks cannot win), then defends at 1 HP (set up) until the party
     * falls.
     */
    private static void loseBattle() throws Exception {
        meetMonster();
        until("the command state", 40, new Emulator.Check() {
            public boolean ok() {
                return game.uiState == -70;
            }
        });
        for (BattleUnit enemy : enemies()) {
            // Set before the tutorial runs its attacks.
            enemy.stats[10] = enemy.stats[11] = 999;
        }
        until("the command state after the tutorial", 60, state(-70));
        for (BattleUnit unit : battle.playerUnits) {
            // The min keeps a member already at 0 HP down.
            unit.stats[10] = Math.min(unit.stats[10], 1);
        }
        // Waits at most 300 x 100 ms = 30 s for state 41.
        for (int i = 0; i < 300 && game.uiState != 41; i++) {
            if (state(-70).ok() && game.selectedTab == 0) {
                command(3);
            }
            Thread.sleep(100);
        }
        assertEquals("你要继续游戏么？", 41, game.uiState);
    }

    /** Confirms once the last message has gone (a confirm key would close it instead). */
    private static void confirm() throws Exception {
        until("the message to close", 10, new Emulator.Check() {
            public boolean ok() {
                return game.messageTimer == 0;
            }
        });
        emu.press(-5);
    }

    private static boolean awaitingConfirm() throws Exception {
        // A private field, read by reflection.
        java.lang.reflect.Field field = BattleScene.class.getDeclaredField("awaitingConfirm");
        field.setAccessible(true);
        return field.getBoolean(battle);
    }

    private static int totalExp() {
        int exp = hero.stats[22];
        // Experience to go from level L to L + 1 is 106 + 40L + 4L²: 150 from level 1, 202 from
        // level 2. So a level-3 hero with 10 points has 362 in total.
        for (int level = 1; level < hero.stats[17]; level++) {
            exp += 106 + 40 * level + 4 * level * level;
        }
        return exp;
    }

    private static int count(int item) {
        int n = 0;
        for (short[] cell : game.petScreen.inventory[0]) {
            // Adds every cell holding the item, so split stacks count together.
            n += cell[0] == item ? cell[1] : 0;
        }
        return n;
    }

    private static int aliveEnemies() throws Exception {
        int n = 0;
        for (BattleUnit enemy : enemies()) {
            n += enemy.isActive() ? 1 : 0;
        }
        return n;
    }

    private static BattleUnit[] enemies() throws Exception {
        // A private field, read by reflection.
        java.lang.reflect.Field field = BattleScene.class.getDeclaredField("enemyUnits");
        field.setAccessible(true);
        return (BattleUnit[]) field.get(battle);
    }
}
