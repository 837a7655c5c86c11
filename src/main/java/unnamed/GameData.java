package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Shared static tables, resource paths and quest state. The sprite tables are filled on demand by
 * the GameUtils loaders, the other tables once by MainCanvas.loadAllData from the entries of "/2".
 *
 * Paths (settings; the data files follow them):
 * - spriteSetPaths[n - 80] = "/data/sprite/" + n + "_": set n is "/data/sprite/n_.a", its images
 *   "/data/sprite/n_" + code + ".png" (GameUtils.loadSpriteSet, loadBattleSprite).
 * - battleSpritePath = "/data/battle/": unit set i is "/data/battle/i.a", its images
 *   "/data/battle/" + code + ".png" (loadSprite); set n >= 80 of loadSpriteWithFallback
 *   reads "/data/battle/" + (n - 80) + ".a".
 * - portraitPath = "/data/portrait/": set i is "/data/portrait/i/i.a", its images
 *   "/data/portrait/i/" + code + ".png", code 127 "/data/portrait/127.png" (loadResourceSprite).
 */
public class GameData {
    /** Number of sprite set slots (sets 0..159). */
    public static final int SLOTS = 160;

    // Sprite sets read by loadSpriteSet, loadBattleSprite, loadSprite: images, image codes,
    // clips [img, x, y, w, h], frames [clip, dx, dy, transform per part], animations (frame, ticks pairs).
    public static Image[][] spriteImages = new Image[SLOTS][];
    public static byte[][] spriteImageCodes = new byte[SLOTS][];
    public static short[][] spriteClips = new short[SLOTS][];
    public static short[][][] spriteFrames = new short[SLOTS][][];
    public static short[][][] spriteAnims = new short[SLOTS][][];
    /** Battle magic images by image code, shared by the sets loadBattleSprite reads. */
    public static Image[] magicImages = new Image[128];

    // Sets read by loadResourceSprite and loadSpriteWithFallback: images, image codes, clips, frames,
    // animations.
    public static Image[][] resourceImages = new Image[SLOTS][];
    public static byte[][] resourceImageCodes = new byte[SLOTS][];
    public static short[][] resourceClips = new short[SLOTS][];
    public static short[][][] resourceFrames = new short[SLOTS][][];
    public static short[][][] resourceAnims = new short[SLOTS][][];

    public static String[] spriteSetPaths;
    public static String battleSpritePath = "/data/battle/";
    public static String portraitPath = "/data/portrait/";

    static {
        // One path per set 80..159, indexed by set - 80; spriteSetPaths[5] is "/data/sprite/85_".
        spriteSetPaths = new String[SLOTS - 80];
        for (int i = 0; i < spriteSetPaths.length; i++) {
            spriteSetPaths[i] = "/data/sprite/" + (80 + i) + "_";
        }
    }

    // Town animation state: playerAnim and each animStates row is [frame, ticks left, flip, x, y].
    public static short[] playerAnim = new short[5];
    public static short[][][] animStates = new short[3][][];
    public static Object activeView;

    // "/2" entry 5: skills.
    public static byte[][] skillData;
    public static short[][] skillValues;
    public static String[] skillNames;
    public static byte[] skillElements;
    public static String[] skillTexts;
    public static short[][] skillMpCosts;
    public static byte[][] heroSkillIds;
    public static byte[][] skillLevelThresholds;
    // Entry 6: items.
    public static byte[] itemKinds;
    public static short[] itemBasePrices;
    public static short[][] equipTemplates;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    // Entry 7: monsters.
    public static byte[][] monsterDrops;
    public static byte[] effectData;
    public static byte[][] buffIconCells;
    // Entry 8: menus.
    public static String[] menuTitles;
    public static String[][] menuEntries;
    public static String[] talentNames;
    public static String[] talentTexts;
    // Entry 9: names, battle head offsets.
    public static String[] heroNames;
    public static byte[][] avatarOffsets;
    // Entry 10: main quest stages, side quests [name, description].
    public static String[][] mainQuests;
    public static String[][] sideQuests;
    // Entry 13; levelBrackets and gradeChances are the wild monster spawn tables (BattleUnit.spawn).
    public static String[] categoryNames;
    public static String[] questLogTabs;
    public static byte[] levelBrackets;
    // Plain attack chance per variant stats[14]; BattleUnit.getPlainAttackChance subtracts the level.
    public static byte[] attackChances;
    public static byte[][] gradeChances;

    // Record 9: main quest counter and side quest states (0 open, 1 active, 2 finished).
    public static byte mainQuestStage;
    public static byte[] sideQuestStates;

    // Quest log list built by PetScreen: rows and their states.
    public static String[][] questLogRows;
    public static byte[] questLogStates;

    /**
     * Starts an animation: frame 0, its ticks, and the flip.
     */
    public static void resetAnim(short[] state, short[] frames, int flip) {
        state[0] = 0;
        // Ticks of pair 0; state[0] is a pair index into frames.
        state[1] = frames[1];
        state[2] = (short) flip;
    }

    /**
     * Moves an animation on by one tick, looping at the end; the flip follows the sign of row[7].
     */
    public static void advanceAnim(short[] state, short[] frames, byte[] row) {
        if (state[1] <= 0) {
            state[0]++;
            // An odd trailing element is never reached as a frame.
            if (state[0] >= frames.length / 2) {
                state[0] = 0;
            }
            // state[0] counts pairs, not array slots, so the ticks sit at 2 * state[0] + 1. The
            // decrement below runs on this same call, so a frame with n ticks holds for n calls
            // after this one.
            state[1] = frames[(state[0] << 1) + 1];
        }
        state[1]--;
        // The flip is set again on every tick from row[7], so the flip given to resetAnim holds
        // only until the first advance.
        state[2] = (short) (row[7] < 0 ? 1 : 0);
    }

    /**
     * The frame that animation anim of set group shows at the given tick, looping.
     */
    public static short frameAt(int tick, int group, int anim) {
        short[] frames = spriteAnims[group][anim];
        int total = 0;
        for (int i = 1; i < frames.length; i += 2) {
            total += frames[i];
        }
        // Guards the modulo below: an empty total (all tick counts zero or negative) would divide
        // by zero, so the first frame is shown for good.
        if (total <= 0) {
            return frames[0];
        }
        // A negative tick leaves t negative, so the first pair's frame is returned. Example:
        // frames {3,2,5,4} total 6; tick 7 gives t = 1, and 1 - 2 < 0 gives frame 3; tick 10 gives
        // t = 4, and 4 - 2 - 4 < 0 gives frame 5.
        int t = tick % total;
        for (int i = 0; i < frames.length; i += 2) {
            t -= frames[i + 1];
            if (t < 0) {
                return frames[i];
            }
        }
        return frames[0];
    }
}
