package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.Emulator;
import main.MainCanvas;

/**
 * The rules the battle rests on, checked on a live random battle (type 1, level 1) that is paused
 * (hideNotify) so the tests call the scene's own methods with chosen dice.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {
    private static Emulator emu;
    private static MainCanvas game;
    private static BattleScene battle;
    private static BattleUnit hero;
    private static BattleUnit enemy;

    @BeforeClass
    public static void pausedRandomBattle() throws Exception {
        emu = Emulator.newGame();
        game = emu.game();
        battle = game.mapScreen;
        hero = game.townScreen.partyUnits[0];
        game.hideNotify();
        Thread.sleep(200);
        battle.frames = new byte[][] {{1, 1}, {1, 1}}; // what a map-73 monster sets up
        game.townScreen.enterBattle();
        battle.actionMode = 1;
        battle.highlightX = battle.idleTime; // no tutorial
        emu.press(48);
        Emulator.waitFor("the command state", new Emulator.Check() {
            public boolean ok() {
                return game.uiState == -70;
            }
        });
        game.hideNotify();
        Thread.sleep(200);
        enemy = ((BattleUnit[]) get("enemyUnits"))[0];
    }

    /** Dice: each GameUtils.nextRandom(bound) returns the next value (below every bound used), then 50s. */
    private static void dice(final int... values) throws Exception {
        final Field last = GameUtils.class.getDeclaredField("lastRandom");
        last.setAccessible(true);
        Field random = GameUtils.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random() {
            private int next;

            public int nextInt() {
                try {
                    last.setInt(null, -1); // no repeat guard: the value is used as it is
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return next < values.length ? values[next++] : 50;
            }
        });
    }

    private static Object get(String name) throws Exception {
        Field field = BattleScene.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(battle);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = BattleScene.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(battle, value);
    }

    private static Object call(String name, Object... args) throws Exception {
        for (Method method : BattleScene.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(battle, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static BattleUnit unit(int level, int speed) {
        BattleUnit unit = new BattleUnit();
        unit.state = 0;
        unit.group = 1;
        unit.stats[17] = level;
        unit.stats[3] = speed;
        return unit;
    }

    /** hero attacks the enemy (state 9 = targeted) with the given dice: hit, damage, critical, jitter. */
    private static int attack(int enemyState, int... rolls) throws Exception {
        hero.stats[4] = 40; // attack 40 (no buff, no weapon) against defence 10 + 5 + 5
        hero.buffs[0] = 0;
        hero.stats[31] = 0;
        hero.stats[12] = 10; // 10 % critical, no other critical or resist terms
        hero.stats[44] = 0;
        hero.stats[26] = 0;
        hero.buffs[4] = 0;
        enemy.stats[41] = 0;
        enemy.buffs[7] = 0;
        enemy.stats[5] = 10;
        enemy.stats[32] = 5;
        enemy.buffs[1] = 5;
        enemy.stats[11] = 200;
        enemy.stats[10] = 200;
        enemy.state = (byte) enemyState;
        enemy.turnCount = 0;
        hero.waitTurns = 0;
        battle.player = hero;
        set("enemies", new BattleUnit[] {enemy});
        dice(rolls);
        call("performAttack");
        return 200 - enemy.stats[10];
    }

    @Test
    public void a_damageIsAttackSquaredOverTwiceTheDefencesAndCriticalsAddAHalf() throws Exception {
        assertEquals("40 * 40 / ((10 + 5 + 5) * 2) + 7", 47, attack(9, 0, 7, 10, 0));
        assertEquals("critical: roll 9 < 10 %", 70, attack(9, 0, 7, 9, 0));
        assertEquals("a defending target (state 7) takes half", 23, attack(7, 0, 7, 10, 0));
    }

    @Test
    public void b_hitChanceIsLevelGapPlusAccuracyMinusEvasion() throws Exception {
        Method misses = BattleScene.class.getDeclaredMethod("canTargetUnit", BattleUnit.class, BattleUnit.class);
        misses.setAccessible(true);
        BattleUnit attacker = unit(5, 0);
        BattleUnit target = unit(5, 0);
        target.stats[45] = 30; // evasion: 100 + 0 - 30 = 70 % to hit
        dice(69, 70);
        assertFalse((Boolean) misses.invoke(null, attacker, target));
        assertTrue((Boolean) misses.invoke(null, attacker, target));
        target.stats[17] = 8; // three levels above: 67 %
        dice(66, 67);
        assertFalse((Boolean) misses.invoke(null, attacker, target));
        assertTrue((Boolean) misses.invoke(null, attacker, target));
    }

    @Test
    public void c_fasterUnitsGoFirstAndPriorityGoesBeforeSpeed() throws Exception {
        BattleUnit[] party = battle.playerUnits;
        BattleUnit[] foes = (BattleUnit[]) get("enemyUnits");
        BattleUnit slow = unit(1, 10);
        BattleUnit fast = unit(1, 30);
        battle.playerUnits = new BattleUnit[] {slow, fast};
        set("enemyUnits", new BattleUnit[] {unit(1, 20)});
        try {
            call("advanceTurn", 0);
            int[][] order = (int[][]) get("entries");
            assertEquals("fast ally (side 1, slot 1)", 1, order[0][1]);
            assertEquals("then the enemy (20)", -1, order[1][0]);
            assertEquals("then the slow ally", 0, order[2][1]);
            assertSame("the fastest ally chooses first", fast, battle.player);
            slow.addEffect(23, 2, 0, 1); // effect 23: acts first
            call("advanceTurn", 0);
            order = (int[][]) get("entries");
            assertEquals(1, order[0][0]);
            assertEquals(0, order[0][1]);
            assertSame(slow, battle.player);
        } finally {
            battle.playerUnits = party;
            set("enemyUnits", foes);
        }
    }

    @Test
    public void d_captureChanceIs100MinusLevelMinusHalfTheHpPercent() throws Exception {
        assertEquals(78, captureWith(77) ? 78 : -1); // 100 - 10 - (30 * 100 / 120) / 2 = 78
        assertFalse("roll 78 is not below 78", captureWith(78));
    }

    /** Runs the hit frame (state 111) of skill 51 on a level-10 enemy at 30 of 120 HP. */
    private static boolean captureWith(int roll) throws Exception {
        BattleUnit target = unit(10, 0);
        target.stats[11] = 120;
        target.stats[10] = 30;
        target.stats[7] = 10; // magic defence, for the skill's (zero) damage
        target.state = 9;
        target.stats[23] = -1;
        target.flag = 1;
        target.offsetX = 60;
        target.offsetY = 180;
        target.loadTitle();
        set("enemies", new BattleUnit[] {target});
        battle.player = hero;
        hero.waitTurns = 1;
        hero.row = 1; // skill slot 1 of hero 67: 51
        hero.column = 0;
        assertEquals(51, hero.getSkillId());
        battle.sprites[0].remaining = 0;
        int pets = game.townScreen.unitCount;
        game.uiState = 111;
        dice(roll);
        battle.paint(battle.graphics);
        assertEquals("caught ones join the pets", target.state == -1 ? pets + 1 : pets, game.townScreen.unitCount);
        return target.state == -1;
    }

    @Test
    public void e_experienceShrinksWithTheLevelGapAndCaughtOnesGiveAThird() throws Exception {
        BattleUnit[] foes = (BattleUnit[]) get("enemyUnits");
        BattleUnit beaten = unit(4, 0);
        beaten.state = 12;
        BattleUnit caught = unit(2, 0);
        caught.state = -1;
        caught.moved = true;
        set("enemyUnits", new BattleUnit[] {beaten, caught});
        set("auraStats", null);
        try {
            // level 5: 85 (15 * 4 + 25) at 90 % for a gap of 1, caught 16 (55 * 30 %) at 50 % for a gap of 3
            assertEquals(76 + 8, call("computeExpShare", unit(5, 0), 0));
            // above level 10 a gap over 4 gives 1 each
            assertEquals(2, call("computeExpShare", unit(12, 0), 0));
            assertEquals("none at level 60", 0, call("computeExpShare", unit(60, 0), 0));
        } finally {
            set("enemyUnits", foes);
        }
    }

    @Test
    public void f_onlyWildBattlesCanBeFled() throws Exception {
        int gold = game.gold;
        battle.player = hero;
        hero.waitTurns = 4;
        battle.actionMode = -1; // scripted
        call("initMenu");
        game.uiState = -70;
        game.selectedTab = 0;
        battle.keyCode = -5;
        call("handleKeys");
        assertEquals("不能逃跑 keeps the battle", -70, game.uiState);
        battle.actionMode = 1; // a wandering monster
        call("initMenu");
        battle.keyCode = -5;
        call("handleKeys");
        emu.press(48);
        Emulator.waitFor("the map", new Emulator.Check() {
            public boolean ok() {
                return game.screenId == 30 && game.uiState == -10 && Emulator.loaded(game.townScreen);
            }
        });
        assertEquals("no reward", gold, game.gold);
    }
}
