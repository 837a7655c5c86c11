/*
 * Hosts the whole game on one 240x320 full-screen canvas with its own thread. The constructor
 * builds every sub-screen, shows the loading screen and starts run(), which updates the active
 * screen, repaints and sleeps so each frame takes about 60 ms. Key presses, and touches that
 * hitTestLayout turns into key codes, reach the sub-screens through handleKey, unless a message,
 * hint or scripted sequence holds input. paint draws the active screen, then cursor sparks, timed
 * messages and hints on top. The class also loads the data tables, saves and restores the
 * inventory through the record store, and steps through the scripted key/text sequences in run().
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseScreen;
import unnamed.BattleScene;
import unnamed.GameData;
import unnamed.GameEventSink;
import unnamed.GameUtils;
import unnamed.GameView;
import unnamed.MainMenuScreen;
import unnamed.MapScreen;
import unnamed.PetScreen;
import unnamed.Profiler;
import unnamed.ResourceReader;
import unnamed.ScreenTransition;
import unnamed.ShopScreen;
import unnamed.SparkEffect;
import unnamed.SplashScreen;
import unnamed.BattleUnit;

public final class MainCanvas extends Canvas implements Runnable, GameEventSink {
    /**
     * Duration of the last loop pass in milliseconds, measured in run() and used to sleep out the
     * rest of the 60 ms frame; setFrameTime can overwrite it.
     */
    private static long frameTime;
    /**
     * Labels drawn by drawMenuList and cycled by handleMenuNav; refreshMenu replaces the array
     * with seven entries.
     */
    public static String[] menuItems;
    /**
     * Wrapped lines of one randomly chosen tip, set by startGame and drawn by drawTips; while
     * null, drawTips draws nothing.
     */
    public static StringBuffer[] tipLines;
    /**
     * Scratch pixel buffer for drawFrame's translucent fill, replaced on every call with one sized
     * to the current inner area.
     */
    private static int[] shadeBuffer;
    public static String[] monsterNames;
    /**
     * Border colours for drawFrame, outermost ring first; this set paints the top and bottom edges
     * and the vertical set paints the sides.
     */
    private static int[] horizontalEdgeColors = {10445893, 16771684, 10507273};
    private static int[] verticalEdgeColors = {10445893, 16771684, 10507273};
    // scripted sequences as opcode/argument pairs: 0 = key, 1 = text, 2 = wait
    private static byte[][] scriptCommands;
    /**
     * Texts shown by script opcode 1, whose argument indexes this array; the '#' markers are
     * passed unchanged to GameUtils.layoutText.
     */
    private static String[] scriptTexts;
    /**
     * Current sub-state; -10 marks the town view (set by switchScreen for 102) and selects touch
     * layout 0. changeState writes it and resets the tick.
     */
    public byte uiState;
    /**
     * Screen id: 100-105 and 109 pick the active screen in switchScreen, but 102 is stored as 30.
     * 103 also gates key delivery during the battle intro and blocks saving, 105 stops hideNotify
     * from pausing, and 60 selects touch layout 3.
     */
    public int screenId;
    public MainMenuScreen menuScreen;
    private BaseScreen activeScreen;
    public String statusText;
    private Graphics canvasGraphics;
    private SplashScreen loadingScreen;
    public short cursorX;
    public boolean isNight;
    public Image[] buttonImages;
    public byte[][] mapData;
    private long frameEnd;
    private String bannerText;
    public short offsetX;
    public boolean soundReady;
    public String[] menuLabels;
    public byte previousState;
    private long loopStartTime;
    private String messageText;
    public short offsetY;
    private boolean paused;
    public String[] cityNames;
    public int tickCounter;
    private String popupText;
    public short cellWidth;
    private boolean playRequested;
    /**
     * Frames of the current timed message; 0 means none. paint counts it up from 3 each frame
     * until it reaches textDelay (19 for popups) and then clears it.
     */
    public byte messageTimer;
    public int tipWidth;
    public short cellHeight;
    private boolean repaintPending;
    /**
     * Key being handled, kept by handleKey so isConfirmKey and handleMenuNav can read it; -128
     * means no key.
     */
    private int currentKey;
    public short pageIndex;
    public byte stage;
    private int textX;
    /**
     * Non-zero while a paged hint from showHint is shown; handleKey then swallows every key.
     */
    private byte hintOpen;
    /**
     * Frame counter within the current script command; for opcode 1 it only records that the text
     * has already been shown.
     */
    private short scriptWait;
    /**
     * Size stage of the centred message box, from 3 up to 5; below 5 the box is drawn smaller and
     * without text.
     */
    private byte messageGrowStep;
    private byte scriptIndex;
    public byte selectedTab = 0;
    public byte slotIndex = 0;
    /**
     * Time of the last pause or resume, or -1. run() replays the music once this is more than 5
     * seconds old while unpaused.
     */
    private long lastPauseTime = -1L;
    /**
     * Frames a centred or banner message stays open; a script text command doubles it while its
     * message is shown and then sets it to 25.
     */
    private byte textDelay = 36;
    /**
     * Cached pixel width of the scrolling status text; -1 forces a new measurement, and handleKey
     * resets it on every key event.
     */
    private short textWidth = -1;
    public short progressValue = 9;
    public int gold = 0;
    public int maxGold = 10000;
    public byte selectedItem = -1;
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Eased cursor position drawn by drawSmoothCursor; -1 means no position yet, so the next call
     * jumps straight to its target.
     */
    private int smoothX = -1;
    private int smoothY = -1;
    /**
     * Non-zero keeps a style-3 message open: paint puts messageTimer back to 3 each frame until a
     * confirm key clears this in handleKey.
     */
    private byte messageStyle = 0;
    // touch regions per layout: left, top, right, bottom, key code
    private short[][][] screenLayouts;
    /**
     * Last touch point, set in pointerPressed and put back to -1 once a region matches.
     */
    private int pointerX;
    private int pointerY;
    /**
     * Key code sent by the last matched touch region.
     */
    private int lastKeyCode;
    private Image cornerImage;
    /**
     * Index of the running script in scriptCommands, or negative when none runs: -1 before any, -2
     * after one ends. keyPressed and pointerPressed ignore input while it is 0 or more.
     */
    public byte scriptState;
    /**
     * Loop passes run() waits before executing the first command of a script; advanceScript sets
     * it back to 15 when a script ends.
     */
    private byte scriptDelay;
    public int bgImageHeight;
    public int fusionPoints;
    public byte mode;
    public GameView townScreen;
    public BattleScene battleScene;
    public ShopScreen shopScreen;
    public PetScreen petScreen;
    public MapScreen mapScreen;
    public MusicPlayer soundManager;
    private SparkEffect particles;
    public ScreenTransition transition;
    public MIDlet midlet;

    static {
        // Each script is read two bytes at a time by run(). For example, the leading 0, -6, 2, 2
        // sends key -6 to handleKey, then waits 2 * 10 loop passes, about 1.2 seconds at the 60 ms
        // frame; 1, 0 shows scriptTexts[0] and waits for it to close.
        scriptCommands = new byte[3][];
        scriptCommands[0] = new byte[]{0, -6, 2, 2, 0, -4, 2, 2, 0, -4, 2, 2, 0, -2, 2, 2, 0, -2, 2, 2, 0, -6, 2,
                2, 1, 0, 0, -2, 2, 2, 0, -2, 2, 2, 1, 1, 0, -6, 2, 2, 1, 2, 2, 2, 0, -7, 2, 2, 0, -7, 2, 2, 0, -7};
        scriptCommands[1] = new byte[]{0, -6, 2, 2, 0, -4, 2, 2, 0, -4, 2, 2, 0, -2, 2, 2, 0, -2, 2, 2, 0, -6, 2, 2, 1, 0,
                0, -2, 2, 2, 0, -2, 2, 2, 0, -4, 2, 2, 0, -1, 2, 2, 1, 1, 0, -6, 2, 2, 0, -4, 2, 2, 0, -4, 2, 2, 0, -4,
                1, 2, 2, 2, 0, -7, 2, 2, 0, -7, 2, 2, 0, -7};
        scriptCommands[2] = new byte[]{0, -6, 2, 2, 0, -4, 2, 2, 0, -4, 2, 2, 0, -2, 2, 2, 0, -2, 2, 2, 0, -2, 2, 2, 0, -6,
                1, 3, 0, -6, 2, 2, 1, 4, 0, -2, 2, 2, 1, 5, 0, -6, 2, 2, 0, -6, 2, 2, 0, -7, 2, 2, 0, -7, 2, 2, 0, -7,
                2, 2};
        scriptTexts = new String[7];
        scriptTexts[0] = "#2河图#0包含了全部四十五种妖兽的信息。";
        scriptTexts[1] = "妖兽分为金、#3木#0、#4水#0、#1火#0、#2土#0五系。";
        scriptTexts[2] = "已经#1捕获到的妖兽高亮显示#0，其他妖兽还没有捕获。";
        scriptTexts[3] = "#2洛书#0有非常强大的功能，能够使用灵力锻造装备、#3学习技能#0、#1炼成丹药#0、#2制成饰品#0、#4更改天赋#0。";
        scriptTexts[4] = "铁匠铺可以用来生产主角使用的武器和防具，生产会消耗金钱和灵气。";
        scriptTexts[5] = "#1升级#0可以让铁匠铺制作更高品质的武器装备。";
        scriptTexts[6] = "现在可以生产更好的武器装备了。";
    }

    /**
     * Every sub-screen must exist before switchScreen(100) and before the thread starts, because
     * run() and paint call activeScreen and the sub-screens on the first frame.
     */
    public MainCanvas(MIDlet midlet) {
        // Layout 0 serves the town view, 1 the pause page and town mode 19 (any touch sends 48), 2
        // the other screens, and 3 screen 60 with the menu in mode 0; pointerPressed makes the
        // choice.
        this.screenLayouts = new short[4][][];
        this.screenLayouts[0] = new short[][]{
                {41, 285, 82, 320, 48},
                {82, 285, 123, 320, 49},
                {123, 285, 164, 320, 51},
                {164, 285, 205, 320, 57},
                {193, 240, 240, 281, 53},
                {0, 286, 41, 320, -6},
                {206, 286, 240, 320, -7}};
        this.screenLayouts[1] = new short[][]{
                {0, 0, 240, 320, 48}};
        this.screenLayouts[2] = new short[][]{
                {0, 286, 41, 320, -6},
                {206, 286, 240, 320, -7},
                {28, 263, 68, 283, -6},
                {171, 262, 212, 283, -7},
                {40, 241, 80, 261, -6},
                {160, 241, 200, 261, -7}};
        this.screenLayouts[3] = new short[][]{
                {38, 281, 81, 308, -3},
                {158, 281, 198, 308, -4},
                {81, 281, 158, 308, -5},
                {0, 286, 41, 320, -6},
                {206, 286, 240, 320, -7},
                {0, 0, 240, 320, 48}};
        this.pointerX = -1;
        this.pointerY = -1;
        this.lastKeyCode = 0;
        this.cornerImage = null;
        this.scriptState = -1;
        this.scriptDelay = 15;
        this.setFullScreenMode(true);
        this.townScreen = new GameView(this, 240, 320);
        this.battleScene = new BattleScene(this, 240, 320);
        this.shopScreen = new ShopScreen(this);
        this.petScreen = new PetScreen(this, 240, 320);
        this.mapScreen = new MapScreen(this, 240, 320);
        this.soundManager = new MusicPlayer();
        new Profiler();
        this.particles = new SparkEffect();
        this.transition = new ScreenTransition();
        this.midlet = midlet;
        // Runs before the thread is started so run() finds an activeScreen on its first update.
        this.switchScreen(100, false, false);
        (new Thread(this)).start();
    }

    /**
     * Scans the regions in order and fires the first whose half-open box [left,right) x
     * [top,bottom) holds the point. It sends the region's key through keyPressed, so the 2/4/6/8
     * remapping and the pause and script rules still apply. Returns the 1-based region index, or
     * -1 when none match, so overlaps go to the earlier region. Example: in layout 3, a touch at
     * (100, 290) misses the first two boxes, hits {81,281,158,308,-5}, sends -5 and returns 3.
     */
    private int hitTestLayout(int layout, int x, int y) {
        int index = 0;
        while (index < this.screenLayouts[layout].length) {
            if (x < this.screenLayouts[layout][index][0] || x >= this.screenLayouts[layout][index][2]
                    || y < this.screenLayouts[layout][index][1] || y >= this.screenLayouts[layout][index][3]) {
                index++;
                continue;
            }
            this.lastKeyCode = this.screenLayouts[layout][index][4];
            this.keyPressed(this.screenLayouts[layout][index][4]);
            this.pointerY = -1;
            this.pointerX = -1;
            return index + 1;
        }
        return -1;
    }

    public static String getSkillName(int index) {
        return GameData.skillNames[index];
    }

    /**
     * Fills the effect template: the first 'a' becomes |skillValues[index][column]| and the
     * first 'b' becomes the value three columns later. A template without 'a' is returned
     * unchanged, even if it contains 'b'.
     */
    public static String buildSkillText(int index, int column) {
        // Example: the template "a damage for b turns", with skillValues[index] starting {-30, x,
        // y, 2} and column 0, gives "30 damage for 2 turns". With a 'b', the row must have at
        // least column + 4 entries.
        int first = GameData.skillTexts[index].indexOf('a');
        int second = GameData.skillTexts[index].indexOf('b');
        StringBuffer buffer = new StringBuffer();
        String result;
        if (first != -1) {
            buffer.append(GameData.skillTexts[index].substring(0, first));
            buffer.append(Math.abs(GameData.skillValues[index][column]));
            if (second != -1) {
                buffer.append(GameData.skillTexts[index].substring(first + 1, second));
                buffer.append(Math.abs(GameData.skillValues[index][column + 3]));
                buffer.append(GameData.skillTexts[index].substring(second + 1, GameData.skillTexts[index].length()));
            } else {
                buffer.append(GameData.skillTexts[index].substring(first + 1, GameData.skillTexts[index].length()));
            }
            result = buffer.toString();
        } else {
            result = GameData.skillTexts[index];
        }
        return result;
    }

    /**
     * Covers the whole 240x320 screen; the colour stays set on the Graphics afterwards.
     */
    public static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Looks up image, clip and frame tables of sprite set spriteId in GameData and passes them,
     * with the frame, position and transform, to GameUtils.drawSprite.
     */
    public static void drawSprite(Graphics graphics, int spriteId, int transform, int x, int y, int frame) {
        GameUtils.drawSprite(graphics, GameData.spriteImages[spriteId], GameData.spriteClips[spriteId], GameData.spriteFrames[spriteId], frame, x, y, transform);
    }

    /**
     * Reads entry index of the "/2" resource pack through the shared ResourceReader; loadAllData
     * uses entries 4 to 11, 13 and 14.
     */
    public static byte[] loadData(int index) {
        return ResourceReader.getInstance().loadResource("/2", index);
    }

    public static void resetView() {
        GameUtils.drawRoundedPanel(0, 0, 240, 320);
        GameUtils.drawBar(false, -13, 313);
    }

    /**
     * Drops all four sprite tables of one slot so their data can be collected; a slot without an
     * image is left as it is.
     */
    public static void clearSlot(int index) {
        if (GameData.spriteImages[index] != null) {
            GameData.spriteImages[index] = null;
            GameData.spriteClips[index] = null;
            GameData.spriteFrames[index] = null;
            GameData.spriteAnims[index] = null;
        }
    }

    /**
     * Lines go 20 px apart from y 54 at x = (240 - panelHeight) / 2, since the shift applies after
     * the subtraction; anchor 20 is TOP|LEFT.
     */
    public static void drawTips() {
        if (tipLines != null) {
            for (int i = 0; i < tipLines.length; i++) {
                GameUtils.drawPaletteText(3, tipLines[i].toString(), 240 - GameUtils.panelHeight >> 1, 54 + i * 20, 20);
            }
        }
    }

    public static void setFrameTime(int time) {
        frameTime = time;
    }

    /**
     * Counterpart of clearSlot for the resource tables, used by clearSlots.
     */
    private static void clearSlotData(int index) {
        if (GameData.resourceImages[index] != null) {
            GameData.resourceClips[index] = null;
            GameData.resourceFrames[index] = null;
            GameData.resourceAnims[index] = null;
            GameData.resourceImages[index] = null;
        }
    }

    /**
     * Only raises progressValue, never lowers it, and repaints synchronously so the loading bar
     * moves during one long load step.
     */
    private void advanceProgress(int value) {
        if (this.progressValue < value) {
            this.progressValue = (short) value;
        }
        this.requestRepaint();
    }

    public static void resetTextState() {
        GameUtils.lineTexts = null;
        GameUtils.lineTokens = null;
        GameUtils.pageStart = -1;
    }

    /**
     * Skips past one opcode/argument pair and resets the per-command counter. Past the end,
     * scriptState -2 lets input through again, and scriptDelay 15 sets the wait before any later
     * script.
     */
    private void advanceScript() {
        this.scriptIndex += 2;
        this.scriptWait = 0;
        if (this.scriptIndex >= scriptCommands[this.scriptState].length) {
            this.scriptState = -2;
            this.scriptDelay = 15;
            // The next tutorial started (ScriptRunner opcode 56 sets scriptState) begins at its start.
            this.scriptIndex = 0;
        }
    }

    /**
     * The amount is added as given for either sign; the sign only chooses the gain or loss
     * message, which shows the absolute value. Always returns 1.
     */
    public final byte addGold(int amount) {
        if (amount >= 0) {
            this.gold += amount;
            this.showMessage(new StringBuffer().append("得到金钱").append(amount).toString(), 0);
        } else {
            this.gold += amount;
            this.showMessage(new StringBuffer().append("失去金钱").append(-amount).toString(), 0);
        }
        return 1;
    }

    /**
     * Runs one loading stage: 0 loads sprites, data tables and saved state, 1 resets UI state, 2
     * starts the town banner and 3 finishes records and clears the key. Returns step unchanged, or
     * -3 after an exception; other values do nothing.
     */
    public final int runLoadStep(int step) {
        try {
            if (step == 0) {
                System.gc();
                this.advanceProgress(10);
                GameUtils.loadSpriteSet(97);
                GameUtils.reloadNumberImages();
                this.advanceProgress(20);
                this.loadAllData();
                this.advanceProgress(30);
                this.shopScreen.counters2 = GameUtils.saveSettings(this.shopScreen.counters2, 1);
                GameUtils.saveSettings(this.shopScreen.counters2, 4);
                // Record 4 holds the inventory packed by saveGame; a first byte of -1 is taken as
                // no saved data.
                byte[] inventoryRecord = GameUtils.recordStoreAccess(4, null, 1);
                if (inventoryRecord[0] == -1) {
                    // New inventory: four pages of 2 * cellCount cells, each cell two shorts (item
                    // id, count) starting at zero, which drawItemGrid reads as empty.
                    this.petScreen.pageCounts = new short[]{2, 2, 2, 2};
                    this.petScreen.inventory = new short[4][][];
                    for (int page = 0; page < this.petScreen.inventory.length; page++) {
                        int cells = this.petScreen.pageCounts[page] * GameUtils.cellCount;
                        this.petScreen.inventory[page] = new short[cells][];
                        for (byte cell = 0; cell < cells; cell++) {
                            this.petScreen.inventory[page][cell] = new short[2];
                        }
                    }
                } else {
                    // Each page is stored as its page count, then, for each of its pageCount *
                    // cellCount cells, a length followed by that many shorts. Example: values
                    // starting 1, 2, 7, 3 give page 0 cellCount cells, the first holding item 7
                    // with count 3.
                    short[] values = GameUtils.unpackShorts(inventoryRecord);
                    this.petScreen.pageCounts = new short[4];
                    this.petScreen.inventory = new short[4][][];
                    int pos = 0;
                    for (int page = 0; page < 4; page++) {
                        this.petScreen.pageCounts[page] = values[pos++];
                        int cells = this.petScreen.pageCounts[page] * GameUtils.cellCount;
                        this.petScreen.inventory[page] = new short[cells][];
                        for (int cell = 0; cell < cells; cell++) {
                            short length = values[pos++];
                            this.petScreen.inventory[page][cell] = new short[length];
                            for (byte k = 0; k < length; k++) {
                                this.petScreen.inventory[page][cell][k] = values[pos++];
                            }
                        }
                    }
                }
                // Record 7 holds the unlock flags; without saved data they become 27 zeros with
                // unlockCursor -1, the 27 entries hasUnlockedAtLeast counts.
                this.petScreen.unlockFlags = GameUtils.recordStoreAccess(7, null, 1);
                if (this.petScreen.unlockFlags[0] == -1) {
                    this.petScreen.unlockFlags = new byte[27];
                    this.petScreen.unlockCursor = -1;
                }
                // Without saved data, the returned array keeps its length and every entry is set
                // to -1.
                this.petScreen.revealSlots = GameUtils.recordStoreAccess(10, null, 1);
                if (this.petScreen.revealSlots[0] == -1) {
                    for (int i = 0; i < this.petScreen.revealSlots.length; i++) {
                        this.petScreen.revealSlots[i] = -1;
                    }
                }
                // After both unit lists load, each pet with riderSlot 1 or 2 is linked to
                // partyUnits[0] or [1]; when two pets share a slot, the later one is kept.
                this.townScreen.loadUnits(0);
                this.townScreen.loadUnits(1);
                for (int i = 0; i < this.townScreen.pets.length; i++) {
                    if (this.townScreen.pets != null && this.townScreen.pets[i] != null) {
                        if (this.townScreen.pets[i].riderSlot == 1) {
                            this.townScreen.partyUnits[0].linkedUnit = this.townScreen.pets[i];
                        } else if (this.townScreen.pets[i].riderSlot == 2) {
                            this.townScreen.partyUnits[1].linkedUnit = this.townScreen.pets[i];
                        }
                    }
                }
                // Record 9 stores the main quest stage in byte 0 and one side-quest state per
                // remaining byte; without saved data all are 0, sized to the quest table.
                byte[] magicRecord = GameUtils.recordStoreAccess(9, null, 1);
                if (magicRecord[0] == -1) {
                    GameData.sideQuestStates = new byte[GameData.sideQuests.length];
                    GameData.mainQuestStage = 0;
                } else {
                    GameData.sideQuestStates = new byte[magicRecord.length - 1];
                    System.arraycopy(magicRecord, 1, GameData.sideQuestStates, 0, magicRecord.length - 1);
                    GameData.mainQuestStage = magicRecord[0];
                }
                GameUtils.recordStoreAccess(0, null, 4);
                this.advanceProgress(40);
                if (this.townScreen == null) {
                    this.townScreen = new GameView(this, 240, 320);
                }
                this.advanceProgress(80);
            } else if (step == 1) {
                System.gc();
                this.resetGame();
            } else if (step == 2) {
                this.townScreen.bannerTicks = 1;
                this.advanceProgress(90);
            } else if (step == 3) {
                GameUtils.recordStoreAccess(0, null, 4);
                // keyReleased(0) passes -128 through handleKey, so no key pressed during loading
                // carries over.
                this.keyReleased(0);
                this.advanceProgress(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
            step = -3;
        }
        return step;
    }

    /**
     * Deep copy by writing the unit to a byte stream and reading it back into a new BattleUnit, so
     * the copy shares no arrays with the source.
     */
    public final BattleUnit cloneUnit(BattleUnit source) {
        BattleUnit copy = new BattleUnit();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        GameView.writeUnit(stream, source);
        byte[] bytes = stream.toByteArray();
        GameView.readUnit(new ByteArrayInputStream(bytes), copy);
        return copy;
    }

    /**
     * Loads every table once; it runs again only if sellIndexes or skillData is still null. Each
     * resource is read in a fixed order, including reads whose result is dropped, so the reads
     * must stay in this order to keep later fields aligned.
     */
    public final void loadAllData() {
        if (PetScreen.sellIndexes == null || GameData.skillData == null) {
            // Each block loads one pack entry, sets the shared reader position back to 2 and reads
            // fields in sequence; the bare getInstance() calls before each reset have their
            // results unused.
            byte[] data = loadData(4);
            ResourceReader.getInstance();
            ResourceReader.readPosition = 2;
            PetScreen.sellIndexes = ResourceReader.getInstance().readByteArray(data, 0);
            PetScreen.growthTable = ResourceReader.getInstance().readByteArray2(data, 0);
            // Read only to move the reader past this table; the result is dropped.
            ResourceReader.getInstance().readByteArray2(data, 0);
            PetScreen.sharedFlags = ResourceReader.getInstance().readByteArray(data, 0);
            PetScreen.sharedTable = ResourceReader.getInstance().readShortCube(data, 0);
            PetScreen.stageNames = ResourceReader.getInstance().readStrings(data);
            PetScreen.sharedRows = ResourceReader.getInstance().readByteArray2(data, 0);
            data = loadData(5);
            ResourceReader.getInstance();
            ResourceReader.readPosition = 2;
            GameData.skillData = ResourceReader.getInstance().readByteArray2(data, 0);
            GameData.skillValues = ResourceReader.getInstance().readShortTable(data, 0);
            GameData.skillNames = ResourceReader.getInstance().readStrings(data);
            GameData.skillElements = ResourceReader.getInstance().readByteArray(data, 0);
            GameData.skillTexts = ResourceReader.getInstance().readStrings(data);
            GameData.skillMpCosts = ResourceReader.getInstance().readShortTable(data, 0);
            GameData.heroSkillIds = ResourceReader.getInstance().readByteArray2(data, 0);
            GameData.skillLevelThresholds = ResourceReader.getInstance().readByteArray2(data, 0);
            data = loadData(6);
            ResourceReader.getInstance();
            ResourceReader.readPosition = 2;
            ResourceReader.getInstance().readByteArray(data, 0);
            GameData.itemKinds = ResourceReader.getInstance().readByteArray(data, 0);
            ResourceReader.getInstance().readByteArray(data, 0);
            GameData.itemBasePrices = ResourceReader.getInstance().readShortArray(data, 0);
            GameData.equipTemplates = ResourceReader.getInstance().readShortTable(data, 0);
            GameData.itemNames = ResourceReader.getInstance().readStrings(data);
            GameData.itemDescriptions = ResourceReader.getInstance().readStrings(data);
            this.petScreen.hints = ResourceReader.getInstance().readStrings(data);
            this.petScreen.ctaLabels = ResourceReader.getInstance().readStrings(data);
            data = loadData(7);
            ResourceReader.getInstance();
            ResourceReader.readPosition = 2;
            GameData.monsterDrops = ResourceReader.getInstance().readByteArray2(data, 0);
            ResourceReader.getInstance().readShortArray(data, 0);
            GameData.effectData = ResourceReader.getInstance().readByteArray(data, 0);
            GameData.buffIconCells = ResourceReader.getInstance().readByteArray2(data, 0);
            data = loadData(8);
            ResourceReader.getInstance();
            ResourceReader.readPosition = 2;
            GameData.menuTitles = ResourceReader.getInstance().readStrings(data);
            GameData.menuEntries = ResourceReader.getInstance().readStringMatrix(data);
            // The third menu-entry row read from entry 8 is replaced with two fixed labels, for
            // monster attributes and monster fusion.
            String[] row = new String[2];
            row[0] = "妖兽属性";
            row[1] = "妖兽融合";
            GameData.menuEntries[2] = row;
            GameData.talentNames = ResourceReader.getInstance().readStrings(data);
            GameData.talentTexts = ResourceReader.getInstance().readStrings(data);
            data = loadData(9);
            ResourceReader.getInstance();
            ResourceReader.readPosition = 2;
            ResourceReader.getInstance().readStrings(data);
            GameData.heroNames = ResourceReader.getInstance().readStrings(data);
            GameData.avatarOffsets = ResourceReader.getInstance().readByteArray2(data, 0);
            data = loadData(10);
            ResourceReader.getInstance();
            ResourceReader.readPosition = 2;
            GameData.mainQuests = ResourceReader.getInstance().readStringMatrix(data);
            GameData.sideQuests = ResourceReader.getInstance().readStringMatrix(data);
            data = loadData(11);
            ResourceReader.getInstance();
            ResourceReader.readPosition = 2;
            this.battleScene.animFrames = ResourceReader.getInstance().readShortCube(data, 0);
            this.battleScene.offsets = ResourceReader.getInstance().readShortTable(data, 0);
            this.mapData = ResourceReader.getInstance().readByteArray2(data, 0);
            this.petScreen.shopGoods = ResourceReader.getInstance().readByteArray2(data, 0);
            this.petScreen.shopNames = ResourceReader.getInstance().readStrings(data);
            this.petScreen.itemIds = ResourceReader.getInstance().readByteArray2(data, 0);
            data = loadData(13);
            ResourceReader.getInstance();
            ResourceReader.readPosition = 2;
            GameData.categoryNames = ResourceReader.getInstance().readStrings(data);
            GameData.questLogTabs = ResourceReader.getInstance().readStrings(data);
            GameData.levelBrackets = ResourceReader.getInstance().readByteArray(data, 0);
            GameData.attackChances = ResourceReader.getInstance().readByteArray(data, 0);
            GameData.gradeChances = ResourceReader.getInstance().readByteArray2(data, 0);
            data = loadData(14);
            ResourceReader.getInstance();
            ResourceReader.readPosition = 2;
            this.shopScreen.categoryTexts = ResourceReader.getInstance().readStringMatrix(data);
            // Overwritten below by the fixed table, but the read still moves the reader so
            // itemTexts and the following fields line up. In the fixed table, entry 0 groups items
            // 5 to 8 and the rest hold one item each.
            this.shopScreen.menuItems = ResourceReader.getInstance().readByteArray2(data, 0);
            byte[][] items = new byte[6][];
            items[0] = new byte[]{5, 6, 7, 8};
            items[1] = new byte[]{0};
            items[2] = new byte[]{1};
            items[3] = new byte[]{2};
            items[4] = new byte[]{3};
            items[5] = new byte[]{4};
            this.shopScreen.menuItems = items;
            this.shopScreen.itemTexts = ResourceReader.getInstance().readStringMatrix(data);
            this.shopScreen.menuTree = ResourceReader.getInstance().readByteArray(data, 0);
            this.shopScreen.purchaseLimits = ResourceReader.getInstance().readByteArray(data, 0);
            // These two lists come from named text resources via GameUtils.readTextLines, not from
            // the packed data.
            this.cityNames = GameUtils.readTextLines("cityname");
            monsterNames = GameUtils.readTextLines("monname");
        }
    }

    /**
     * Ignores nextScreen and always returns to the main menu with a transition, unloading the
     * current screen.
     */
    @Override
    public final void onScreenDone(int nextScreen) {
        this.switchScreen(101, true, true);
    }

    /**
     * Box width comes from the longest label: halfWidth = longest * charWidthUnit / 2 + 10.
     * Example: labels up to 4 characters with charWidthUnit 12 give halfWidth 34, so every box
     * spans x 86 to 154, 24 px high, one per spacing step below top. The first parameter is not
     * read.
     */
    public final void drawMenuList(int unused, int top, int spacing) {
        int maxLength = 0;
        for (int i = 0; i < menuItems.length; i++) {
            maxLength = Math.max(maxLength, menuItems[i].length());
        }
        int halfWidth = (maxLength * GameUtils.charWidthUnit >> 1) + 10;
        for (int i = 0; i < menuItems.length; i++) {
            GameUtils.drawBox(i == this.selectedItem, 120 - halfWidth, top + spacing * i, halfWidth << 1, 24);
            if (i == this.selectedItem) {
                this.canvasGraphics.setColor(15466544);
            } else {
                this.canvasGraphics.setColor(8419444);
            }
            GameUtils.drawText(this.canvasGraphics, menuItems[i], 120, top + 4 + spacing * i, 17);
        }
        this.drawLeftButton(this.canvasGraphics);
    }

    /**
     * Draws a three-pixel border in two passes, leaving out the 8-pixel corners: first clipped so
     * only the top and bottom edges show, then the sides. Then it fills the inside with a
     * translucent colour and puts 8x8 corner pieces on top.
     */
    public final void drawFrame(int x, int y, int width, int height) {
        // Each pass is clipped to leave 8 px at both ends, so together the passes draw all three
        // rings except the corners, which the corner pieces cover.
        this.canvasGraphics.setClip(x + 8, y, width - 16, height);
        for (int i = 0; i < 3; i++) {
            this.canvasGraphics.setColor(horizontalEdgeColors[i]);
            this.canvasGraphics.drawRect(x + i, y + i, width - (i << 1) - 1, height - (i << 1) - 1);
        }
        this.canvasGraphics.setClip(x, y + 8, width, height - 16);
        for (int i = 0; i < 3; i++) {
            this.canvasGraphics.setColor(verticalEdgeColors[i]);
            this.canvasGraphics.drawRect(x + i, y + i, width - (i << 1) - 1, height - (i << 1) - 1);
        }
        GameUtils.resetClip();
        int innerHeight = height - 6;
        int innerWidth = width - 6;
        int innerY = y + 3;
        int innerX = x + 3;
        // Example: a 240x26 frame has a 234x20 inner area, 4680 pixels; drawRGB with processAlpha
        // true blends the fill over what is already drawn.
        int size = innerWidth * innerHeight;
        if (size > 0) {
            // translucent dark fill inside the border
            shadeBuffer = new int[size];
            for (int i = 0; i < size; i++) {
                shadeBuffer[i] = -973087353;
            }
            this.canvasGraphics.drawRGB(shadeBuffer, 0, innerWidth, innerX, innerY, innerWidth, innerHeight, true);
        }
        // Corner art is loaded on first use and kept.
        if (this.cornerImage == null) {
            this.cornerImage = GameUtils.loadImage("/data/ui/bianjiao.png");
        }
        // One 8x8 corner image serves all four corners through Sprite transform codes: 0 (none)
        // top-left, 2 (mirror) top-right, 1 (mirror, rotate 180) bottom-left, 3 (rotate 180)
        // bottom-right.
        this.canvasGraphics.drawRegion(this.cornerImage, 0, 0, 8, 8, 0, x, y, 0);
        this.canvasGraphics.drawRegion(this.cornerImage, 0, 0, 8, 8, 2, x + width - 8, y, 0);
        this.canvasGraphics.drawRegion(this.cornerImage, 0, 0, 8, 8, 1, x, y + height - 8, 0);
        this.canvasGraphics.drawRegion(this.cornerImage, 0, 0, 8, 8, 3, x + width - 8, y + height - 8, 0);
    }

    /**
     * Draws count cells of the page chosen by GameUtils.cursorX, starting at slot page * count.
     * Cell i sits at column i % GameUtils.rows and row i / GameUtils.rows, cellWidth by cellHeight
     * apart from offsetX/offsetY. Example: with GameUtils.rows 4, cell 5 is column 1, row 1.
     */
    public final void drawItemGrid(int cursor, int page, int count, boolean showCursor) {
        this.canvasGraphics.setColor(16777215);
        byte cell = 0;
        byte slot = (byte) (page * count);
        while (cell < count) {
            int cellX = cell % GameUtils.rows * this.cellWidth + this.offsetX;
            int cellY = this.offsetY + cell / GameUtils.rows * this.cellHeight;
            // State 22 shows catalogue item ids from petScreen.itemIds and skips slots past the
            // end of that row. Otherwise only inventory cells with a positive count are drawn,
            // with the count right-aligned.
            if (this.uiState == 22) {
                if (slot < this.petScreen.itemIds[GameUtils.cursorX].length) {
                    this.battleScene.drawItemIcon(this.petScreen.itemIds[GameUtils.cursorX][slot], cellX + 2, cellY + 3);
                }
            } else if (this.petScreen.inventory[GameUtils.cursorX][slot][1] > 0) {
                this.battleScene.drawItemIcon(this.petScreen.inventory[GameUtils.cursorX][slot][0], cellX + 2, cellY + 2);
                GameUtils.drawNumberAligned(this.petScreen.inventory[GameUtils.cursorX][slot][1], cellX + 26, cellY + 15, 1, 2);
                // On pages other than 0, a third entry other than -1 adds a 13x13 mark cut from
                // map.png at offset 26. The clip is saved to GameUtils.clipSave and restored so
                // later cells draw unclipped.
                if (GameUtils.cursorX != 0 && this.petScreen.inventory[GameUtils.cursorX][slot][2] != -1) {
                    int markY = cellY + 13;
                    if (this.battleScene.mapImage == null) {
                        this.battleScene.mapImage = GameUtils.loadImage("/data/ui/map.png");
                    }
                    GameUtils.clipSave[0] = this.canvasGraphics.getClipX();
                    GameUtils.clipSave[1] = this.canvasGraphics.getClipY();
                    GameUtils.clipSave[2] = this.canvasGraphics.getClipWidth();
                    GameUtils.clipSave[3] = this.canvasGraphics.getClipHeight();
                    this.canvasGraphics.clipRect(cellX, markY, 13, 13);
                    this.canvasGraphics.drawImage(this.battleScene.mapImage, cellX - 26, markY, 20);
                    this.canvasGraphics.setClip(GameUtils.clipSave[0], GameUtils.clipSave[1], GameUtils.clipSave[2], GameUtils.clipSave[3]);
                }
            }
            cell++;
            slot++;
        }
        // The cursor goes to the bottom-right corner of the selected cell, using cursor's position
        // within the page.
        if (this.petScreen.sellMode && showCursor) {
            int pageCursor = cursor % count;
            this.drawSmoothCursor(this.canvasGraphics, pageCursor % GameUtils.rows * this.cellWidth + this.offsetX + this.cellWidth,
                    this.offsetY + pageCursor / GameUtils.rows * this.cellHeight + this.cellHeight);
        }
    }

    /**
     * Picks the active screen: 100 loading splash, 101 main menu, 102 town, 103 battle, 104 pets,
     * 105 shop, 109 map; other ids keep the current screen. The old screen is unloaded only when
     * both flags are set, and the new one's transition starts when transition is set. Every switch
     * ends with handleKey(-128), so no key carries over.
     */
    public final void switchScreen(int screenId, boolean transition, boolean animate) {
        this.screenId = screenId;
        if (this.activeScreen != null && transition && animate) {
            this.activeScreen.unload();
        }
        switch (screenId) {
            case 100:
                if (this.loadingScreen == null) {
                    this.loadingScreen = new SplashScreen(this, new int[]{16748544, 0}, 240, 320);
                }
                this.loadingScreen.setManager(this);
                this.activeScreen = this.loadingScreen;
                break;
            case 101:
                if (this.menuScreen == null) {
                    this.menuScreen = new MainMenuScreen(this, 240, 320);
                }
                this.activeScreen = this.menuScreen;
                if (transition) {
                    this.menuScreen.startTransition(this.uiState, animate);
                }
                break;
            case 102:
                if (this.townScreen == null) {
                    this.townScreen = new GameView(this, 240, 320);
                }
                // The town is stored as screen 30 with uiState -10; saveGame's confirmation and
                // pointerPressed's layout choice depend on these values.
                this.screenId = 30;
                this.uiState = -10;
                if (transition) {
                    this.townScreen.startTransition(this.uiState, animate);
                }
                this.activeScreen = this.townScreen;
                break;
            case 103:
                this.activeScreen = this.battleScene;
                if (transition) {
                    this.battleScene.startTransition(this.uiState, animate);
                }
                break;
            case 104:
                this.activeScreen = this.petScreen;
                if (transition) {
                    this.petScreen.startTransition(this.uiState, animate);
                }
                break;
            case 105:
                this.activeScreen = this.shopScreen;
                if (transition) {
                    this.shopScreen.startTransition(this.uiState, animate);
                }
                break;
            case 109:
                this.activeScreen = this.mapScreen;
                if (transition) {
                    this.mapScreen.startTransition(this.uiState, animate);
                }
                break;
            default:
                break;
        }
        // A fresh screen gets -128, the no-key value, so it does not act on a stale key.
        if (this.activeScreen != null) {
            this.activeScreen.setManager(this);
            this.activeScreen.keyCode = -128;
        }
        this.handleKey(-128);
    }

    public final void drawTitle(String title) {
        GameUtils.drawPaletteText(3, title, 120, 5, 17);
    }

    /**
     * Style 0 is a centred box, 1 a popup strip at the bottom, 2 a centred banner, and 3 a centred
     * box that stays until confirmed. Styles 1 and 2 wrap the text in "#中"/"#回" markers. The text
     * is laid out once into GameUtils' line state, which paint draws. All three texts are cleared
     * first, so only the newest message shows.
     */
    public final void showMessage(String text, int style) {
        String shown = text;
        this.messageTimer = 3;
        this.messageText = null;
        this.popupText = null;
        this.bannerText = null;
        if (style == 0) {
            this.messageText = text;
        } else if (style == 1) {
            shown = new StringBuffer().append("#中").append(text).append("#回").toString();
            this.popupText = shown;
        } else if (style == 2) {
            shown = new StringBuffer().append("#中").append(text).append("#回").toString();
            this.bannerText = shown;
        } else if (style == 3) {
            this.messageTimer = 3;
            this.messageStyle = 1;
            this.messageText = text;
        }
        GameUtils.layoutText(shown, GameUtils.lineWidthPx, 1);
        GameUtils.scrollX = 0;
        GameUtils.currentLine = 0;
        this.messageGrowStep = 3;
    }

    /**
     * Text that fits is drawn centred at y 297. Longer text scrolls left 3 px per call inside a
     * clip of the given width centred on screen, and restarts at x 140 once its right end passes
     * left + 20. Example: width 140 gives left 50, so a 300 px text restarts when textX drops
     * below -230.
     */
    public final void drawScrollText(String text, int unused, int width) {
        if (this.textWidth == -1) {
            this.textWidth = (short) GameUtils.stringPixelWidth(text);
        }
        this.canvasGraphics.setColor(16777157);
        if (this.textWidth <= width) {
            GameUtils.drawBorderedText(this.canvasGraphics, text, 120, 297, 17, 0);
        } else {
            byte left = (byte) (240 - width >> 1);
            this.textX -= 3;
            if (this.textX + this.textWidth < left + 20) {
                this.textX = 140;
            }
            this.canvasGraphics.setClip(left, 297, width, 18);
            GameUtils.drawBorderedText(this.canvasGraphics, text, this.textX, 297, 20, 0);
            GameUtils.resetClip();
        }
    }

    public final void drawLeftButton(Graphics graphics) {
        graphics.drawImage(this.buttonImages[0], 0, 320, 36);
    }

    /**
     * The gauge is 220 px wide at (10, 287). The marker sits at x = 10 + progress * 220 / 20,
     * reaching the end at progress 20. Its frame alternates between 2 and 3 every three ticks, and
     * it is drawn only while resource slot 14 is loaded.
     */
    public final void drawLoadingGauge(Graphics graphics, int progress, int unused) {
        graphics.setColor(16711935);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(" ", 10, 10, 20);
        this.battleScene.drawGauge(10, 287, 220, 20, progress, 3);
        if (GameData.resourceImages[14] != null) {
            GameUtils.drawSprite(graphics, GameData.resourceImages[14], GameData.resourceClips[14], GameData.resourceFrames[14], 2 + GameUtils.tick % 6 / 3, 10 + progress * 220 / 20, 335, 0);
        }
        GameUtils.tick++;
    }

    /**
     * Keys -6, -5 and 53 all count as confirm.
     */
    public final boolean isConfirmKey() {
        return this.currentKey == -6 || this.currentKey == 53 || this.currentKey == -5;
    }

    public final boolean hasGold(int amount) {
        return this.gold >= amount;
    }

    /**
     * Clears resource slots 0-9, 15-74 and 76-126; slots 10-14 and 75 stay, so slot 14, used by
     * the loading gauge, keeps its sprite.
     */
    public final void clearSlots() {
        for (byte i = 0; i < 10; i++) {
            clearSlotData(i);
        }
        for (byte i = 15; i < 75; i++) {
            clearSlotData(i);
        }
        for (byte i = 76; i < 127; i++) {
            clearSlotData(i);
        }
    }

    /**
     * Central key dispatch. A confirm key closes an open timed message, and an open paged hint
     * takes every key; either way the key is replaced with -128, the "no key" value. Otherwise the
     * key is given to the active screen and to every sub-screen, except on screen 103 until the
     * battle's opening steps (and, when sideQuestStates[0] is 1, its capture steps) have run.
     */
    public final void handleKey(int key) {
        // Any key event, including -128, makes the status text width be measured again.
        this.textWidth = -1;
        this.currentKey = key;
        // A confirm key (see isConfirmKey) closes a timed message and moves the town sub-state 11
        // to 0, or 17 to 16.
        if (this.messageTimer > 0 && this.isConfirmKey()) {
            this.messageTimer = 0;
            this.messageStyle = 0;
            if (this.townScreen != null) {
                if (this.townScreen.mode == 11) {
                    this.townScreen.mode = 0;
                } else if (this.townScreen.mode == 17) {
                    this.townScreen.mode = 16;
                }
            }
            this.currentKey = -128;
        } else if (this.hintOpen > 0) {
            if (this.isConfirmKey() || key == -7) {
                // Hints page two lines at a time: with 5 lines, currentLine goes 0, 2, 4, and the
                // next key closes the hint because 4 + 2 >= 5.
                if (GameUtils.currentLine + 2 >= GameUtils.pageTokens.length) {
                    this.hintOpen = 0;
                    GameUtils.resetText();
                    GameUtils.scrollTicks = 1;
                } else {
                    GameUtils.currentLine += 2;
                }
            }
            this.currentKey = -128;
        } else if (this.screenId != 103 || this.battleScene.tutorialStep >= this.battleScene.tutorialSteps
                && (GameData.sideQuestStates[0] != 1 || this.battleScene.captureStep >= this.battleScene.captureSteps)) {
            // The same code goes to every existing sub-screen, not just the active one.
            GameUtils.moveDirection = key;
            if (this.activeScreen != null) {
                this.activeScreen.keyCode = key;
            }
            if (this.shopScreen != null) {
                this.shopScreen.pressedKey = key;
            }
            if (this.petScreen != null) {
                this.petScreen.keyCode = key;
            }
            if (this.battleScene != null) {
                this.battleScene.keyCode = key;
            }
        }
    }

    public final void drawStatusText(String text) {
        // Status line: scrolls within 140 px centred on screen at y 297.
        this.drawScrollText(text, 297, 140);
    }

    public final void drawRightButton(Graphics graphics) {
        graphics.drawImage(this.buttonImages[1], 240, 320, 40);
    }

    public final void renderCursor(Graphics graphics, int x, int y) {
        this.drawSmoothCursor(graphics, x, y);
    }

    /**
     * Counts flags equal to 1 among the first 27 unlock entries, so unlockFlags must hold at least
     * 27.
     */
    public final boolean hasUnlockedAtLeast(int required) {
        byte count = 0;
        for (int i = 0; i < 27; i++) {
            if (this.petScreen.unlockFlags[i] == 1) {
                count++;
            }
        }
        return count >= required;
    }

    /**
     * Lays the text out 240 - charWidthUnit wide; paint draws it while hintOpen is set, and
     * handleKey pages through it.
     */
    public final void showHint(String text) {
        this.hintOpen = 1;
        GameUtils.layoutText(text, 240 - GameUtils.charWidthUnit, 1);
    }

    /**
     * When the target moves, sparks are spawned there. The drawn position then moves half the
     * remaining distance per call: from 100 towards 140 it goes 120, 130, 135. Before the first
     * call both smoothed values are -1, so that call jumps directly.
     */
    public final void drawSmoothCursor(Graphics graphics, int x, int y) {
        if (this.lastX != x || this.lastY != y) {
            this.lastX = x;
            this.lastY = y;
            this.particles.spawn(this.lastX, this.lastY, 5, 2);
        }
        this.lastX = x;
        this.lastY = y;
        if (this.smoothX != -1 && this.smoothY != -1) {
            if (this.smoothX != x || this.smoothY != y) {
                this.smoothX += (x - this.smoothX) / 2;
                this.smoothY += (y - this.smoothY) / 2;
            }
        } else {
            this.smoothX = x;
            this.smoothY = y;
        }
        drawSprite(graphics, 97, 0, this.smoothX, this.smoothY, 49);
    }

    /**
     * Mode 1 erases the saved records and settings first. The town view is dropped so
     * switchScreen(102) builds a new one. It picks one tip at random, loads the gauge sprite into
     * slot 14, resets progress to 0 and switches to the town.
     */
    public final void startGame(int mode) {
        if (mode == 1) {
            GameUtils.recordStoreAccess(0, null, 3);
            GameUtils.saveSettings(null, 0);
            GameUtils.saveSettings(null, 4);
        }
        this.townScreen = null;
        this.stopMusic();
        this.isNight = false;
        String[] tips = GameUtils.readTextLines("tips");
        tipLines = GameUtils.wrapText(tips[(byte) GameUtils.nextRandom(tips.length)], GameUtils.panelHeight);
        this.selectedItem = -1;
        GameUtils.loadResourceSprite(14);
        this.progressValue = 0;
        this.requestRepaint();
        this.stage = 2;
        this.switchScreen(102, true, true);
        System.out.println("主线程loading over");
    }

    public final void loadButtons() {
        if (this.buttonImages == null) {
            this.buttonImages = new Image[2];
            this.buttonImages[0] = GameUtils.loadImage("/data/ui/yes.png");
            this.buttonImages[1] = GameUtils.loadImage("/data/ui/no.png");
        }
    }

    /**
     * Needs soundReady and a player; -1 means no track. The result is kept in playRequested and
     * applied by run() through setPlaying each unpaused frame.
     */
    public final void playTrack(int track) {
        if (this.soundReady && this.soundManager != null && track != -1) {
            this.playRequested = this.soundManager.selectTrack(track);
        }
    }

    /**
     * Key -2 moves the selection down and -1 up, both wrapping: with 7 items, down from 6 goes to
     * 0 and up from 0 goes to 6. The key is consumed at the end.
     */
    public final void handleMenuNav() {
        if (this.currentKey == -2) {
            GameUtils.scrollTicks = 1;
            this.selectedItem++;
            if (this.selectedItem >= menuItems.length) {
                this.selectedItem = 0;
            }
        } else if (this.currentKey == -1) {
            GameUtils.scrollTicks = 1;
            this.selectedItem--;
            if (this.selectedItem < 0) {
                this.selectedItem = (byte) (menuItems.length - 1);
            }
        }
        this.keyReleased(0);
    }

    /**
     * Some states do work before being stored: -15 ends the battle and resizes both party units'
     * skills, 108 becomes 110 when the player's state is 7, 110 applies the battle gold change,
     * and 111 turns sprites of kind 0 into kind 1. The loop only lets 108 reuse the 110 case;
     * every path stores the final state and resets the tick.
     */
    public final void changeState(int state) {
        while (true) {
            switch (state) {
                case -15:
                    this.selectedTab = 0;
                    GameUtils.cursorX = 0;
                    this.battleScene.attackPower = 0;
                    this.battleScene.endBattle();
                    this.townScreen.partyUnits[0].resizeSkills(false);
                    this.townScreen.partyUnits[1].resizeSkills(false);
                    break;
                case 108:
                    if (this.battleScene.player.state == 7) {
                        state = 110;
                        continue;
                    }
                    break;
                case 110:
                    this.battleScene.applyGoldChange();
                    break;
                case 111:
                    for (int i = 0; i < this.battleScene.sprites.length; i++) {
                        if (this.battleScene.sprites[i].kind == 0) {
                            this.battleScene.sprites[i].kind = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
            this.uiState = (byte) state;
            GameUtils.tick = 0;
            return;
        }
    }

    /**
     * Four strips through the transition: top 240x20 at y 0, bottom 240x20 at y 280, and 20x220
     * sides at x 0 and x 220 from y 40.
     */
    public final void drawScreenBorder() {
        this.transition.drawTransition(this.canvasGraphics, (byte) 0, 240, 20, 0, 0);
        this.transition.drawTransition(this.canvasGraphics, (byte) 0, 240, 20, 0, 280);
        this.transition.drawTransition(this.canvasGraphics, (byte) 0, 20, 220, 0, 40);
        this.transition.drawTransition(this.canvasGraphics, (byte) 0, 20, 220, 220, 40);
    }

    /**
     * Public form of advanceProgress: only raises the value and repaints at once.
     */
    public final void setProgress(int value) {
        if (this.progressValue < value) {
            this.progressValue = (short) value;
        }
        this.requestRepaint();
    }

    public final void stopMusic() {
        if (this.soundManager != null) {
            this.playRequested = this.soundManager.stopPlayback();
        }
    }

    /**
     * The platform calls this when the canvas is hidden. On any screen but the shop (105) it
     * pauses, clears the key, notes the time and stops music; paint then shows the pause page
     * until key 0.
     */
    public final void hideNotify() {
        if (this.screenId != 105) {
            this.paused = true;
            this.keyReleased(0);
            this.lastPauseTime = System.currentTimeMillis();
            this.stopMusic();
        }
    }

    /**
     * Seven entries: menuLabels[0..5] with the MIDlet's "GameCenterName" property, read through
     * Sword.midlet, at index 2. The cursor row resets to 0 and the column is 1 at night, else 0;
     * then track 3 plays and the menu opens.
     */
    public final void refreshMenu() {
        String[] items = new String[7];
        items[0] = this.menuLabels[0];
        items[1] = this.menuLabels[1];
        items[2] = Sword.midlet.getAppProperty("GameCenterName");
        items[3] = this.menuLabels[2];
        items[4] = this.menuLabels[3];
        items[5] = this.menuLabels[4];
        items[6] = this.menuLabels[5];
        menuItems = items;
        GameUtils.cursorY = 0;
        GameUtils.cursorX = this.isNight ? (byte) 1 : (byte) 0;
        this.playTrack(3);
        this.menuScreen.open();
    }

    /**
     * Repaints and waits for paint to finish through serviceRepaints. The flag stops a nested call
     * during that wait from repainting again, and it is cleared afterwards.
     */
    public final void requestRepaint() {
        if (!this.repaintPending) {
            this.repaintPending = true;
            this.repaint();
            this.serviceRepaints();
        }
        this.repaintPending = false;
    }

    /**
     * Saves only outside battle (screen 103): town progress and both unit lists, then the
     * inventory packed in the format runLoadStep reads, and the unlock flags and reveal slots into
     * records 4, 7 and 10. Shop counters follow. The packed data must fit the fixed 1000-short
     * buffer, and page counts and cell lengths pass through a byte cast.
     */
    public final void saveGame() {
        if (this.townScreen.partyUnits != null && (this.townScreen.partyUnits[0].skillSlots[0].length > 8 || this.townScreen.partyUnits[1].skillSlots[0].length > 8)) {
            Sword.log("magic[0].length > 8 fuck U,不能存档，请联系技术。", null);
        }
        if (this.screenId != 103) {
            this.townScreen.saveProgress();
            this.townScreen.saveUnits(0);
            this.townScreen.saveUnits(1);
            PetScreen pets = this.petScreen;
            short[] packed = new short[1000];
            int pos = 0;
            for (int page = 0; page < pets.inventory.length; page++) {
                packed[pos++] = (byte) pets.pageCounts[page];
                int cells = pets.pageCounts[page] * GameUtils.cellCount;
                for (int cell = 0; cell < cells; cell++) {
                    byte length = (byte) pets.inventory[page][cell].length;
                    packed[pos++] = length;
                    for (byte k = 0; k < length; k++) {
                        packed[pos++] = pets.inventory[page][cell][k];
                    }
                }
            }
            GameUtils.recordStoreAccess(4, GameUtils.packShorts(packed), 2);
            GameUtils.recordStoreAccess(7, pets.unlockFlags, 2);
            GameUtils.recordStoreAccess(10, pets.revealSlots, 2);
            GameUtils.recordStoreAccess(0, null, 4);
            GameUtils.saveSettings(this.shopScreen.counters2, 2);
            GameUtils.saveSettings(this.shopScreen.counters2, 4);
            if (this.screenId == 30) {
                this.showMessage("保存成功", 0);
            }
        }
    }

    /**
     * Number keys 2, 4, 6 and 8 become the direction codes. While paused, only key 0 (48) resumes,
     * and it records the time for the music restart; while a script runs, keys are ignored.
     */
    protected final void keyPressed(int key) {
        // map number keys 2/4/6/8 to directions
        if (key == 50) {
            key = -1;
        } else if (key == 52) {
            key = -3;
        } else if (key == 54) {
            key = -4;
        } else if (key == 56) {
            key = -2;
        }
        if (this.paused) {
            if (key == 48) {
                this.paused = false;
                this.lastPauseTime = System.currentTimeMillis();
            }
        } else if (this.scriptState < 0) {
            this.handleKey(key);
        }
    }

    /**
     * Any release clears the current key; the key argument is not read.
     */
    protected final void keyReleased(int key) {
        this.handleKey(-128);
    }

    /**
     * Puts cursors, selections and text layout back to their start values; runLoadStep step 1
     * calls it.
     */
    public final void resetGame() {
        this.petScreen.sellMode = false;
        this.petScreen.actionState = 0;
        this.townScreen.selectedUnit = -1;
        this.townScreen.mode = 0;
        GameUtils.cursorY = 0;
        GameUtils.cursorX = 0;
        GameUtils.scrollOffset = 0;
        this.selectedTab = 0;
        this.slotIndex = 0;
        resetTextState();
    }

    public final void clearKey() {
        this.handleKey(-128);
    }

    /**
     * Each helper and sub-screen keeps the first Graphics it receives; its field is set only while
     * null. Then either the pause page or the active screen is drawn.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(GameUtils.smallFont);
        if (GameUtils.canvasGraphics == null) {
            GameUtils.canvasGraphics = graphics;
        }
        if (GameUtils.graphicsHelper == null) {
            GameUtils.graphicsHelper = BaseScreen.wrap(graphics);
        }
        if (GameView.screenGraphics == null) {
            GameView.screenGraphics = graphics;
        }
        if (GameView.graphicsHelper == null) {
            GameView.graphicsHelper = GameUtils.graphicsHelper;
        }
        if (this.canvasGraphics == null) {
            this.canvasGraphics = graphics;
        }
        if (this.battleScene != null && this.battleScene.graphics == null) {
            this.battleScene.graphics = graphics;
        }
        if (this.mapScreen != null && this.mapScreen.screenGraphics == null) {
            this.mapScreen.screenGraphics = graphics;
        }
        if (this.shopScreen != null && this.shopScreen.screenGraphics == null) {
            this.shopScreen.screenGraphics = graphics;
        }
        if (this.petScreen != null && (this.petScreen.gfx == null || this.petScreen.menu == null)) {
            this.petScreen.gfx = graphics;
            this.petScreen.menu = GameView.graphicsHelper;
        }
        if (this.paused) {
            graphics.setColor(16768391);
            graphics.fillRect(0, 0, 240, 320);
            GameUtils.drawBorderedText(graphics, "游戏暂停", 120, 160, 33, 2298115);
            GameUtils.drawBorderedText(graphics, "按0键继续", 120, 165, 17, 2298115);
        } else {
            // Drawing order: screen, sparks, then one message (popup before centred box before
            // banner), then the hint on top.
            this.activeScreen.draw(graphics);
            this.particles.render(graphics);
            if (this.messageTimer != 0) {
                if (this.messageTimer != 0) {
                    if (this.popupText != null) {
                        if (this.messageTimer > 0) {
                            // The popup strip is 26 px high at the bottom and stays while the
                            // timer counts from 3 to 19, which is 16 frames.
                            GameUtils.resetTranslate();
                            this.drawFrame(0, 294, 240, 26);
                            GameUtils.drawLinesFrom(GameUtils.marginX, 299, 10);
                            this.messageTimer++;
                            if (this.messageTimer >= 19) {
                                this.messageTimer = 0;
                            }
                        }
                    } else if (this.messageText != null) {
                        if (this.messageTimer > 0) {
                            // Height is 18 px per line, at least 2 lines, plus 4. Example: 3 lines
                            // give 58; growth step 3 draws 120x29, step 4 draws 180x42, and then
                            // the full 240x58 box with text, centred near y 146.
                            int height = Math.max(2, GameUtils.pageTokens.length) * 18 + 4;
                            int width = 240;
                            // the box grows over the first frames
                            if (this.messageGrowStep < 4) {
                                width = 120;
                                height /= 2;
                            } else if (this.messageGrowStep < 5) {
                                width = 180;
                                height = height / 4 * 3;
                            }
                            // Example: height 58 gives top 146 - 58 + 29 = 117, so the box spans y
                            // 117 to 175.
                            int top = 146 - height + (height >> 1);
                            this.drawFrame(120 - width / 2, top, width, height);
                            if (this.messageGrowStep >= 5) {
                                GameUtils.drawLinesFrom(10 - GameUtils.charWidthUnit / 3, 146 - height / 2 + 3, 10);
                            } else {
                                this.messageGrowStep++;
                            }
                            this.messageTimer++;
                            if (this.messageTimer >= this.textDelay) {
                                this.messageTimer = 0;
                                if (this.townScreen.mode == 17) {
                                    this.townScreen.mode = 16;
                                }
                            }
                        }
                    } else if (this.bannerText != null && this.messageTimer > 0) {
                        int height = 30;
                        // The banner grows with messageTimer itself: half width and 15 px at 3,
                        // three quarters and 21 px at 4, then 30 px with text from 5. Width is the
                        // text width plus 20, at least eight character units.
                        int width = Math.max(GameUtils.textWidthAccum + 20, GameUtils.charWidthUnit << 3);
                        if (this.messageTimer < 4) {
                            width /= 2;
                            height = 15;
                        } else if (this.messageTimer < 5) {
                            width = width / 4 * 3;
                            height = 21;
                        }
                        int top = 160 - (height >> 1);
                        this.drawFrame(120 - width / 2, top, width, height);
                        if (this.messageTimer >= 5) {
                            GameUtils.drawLinesFrom(GameUtils.marginX, top + 6, 10);
                        }
                        this.messageTimer++;
                        if (this.messageTimer >= this.textDelay) {
                            this.messageTimer = 0;
                        }
                    }
                }
                // A style-3 message keeps its timer at 3, so it stays until a confirm key clears
                // messageStyle.
                if (this.messageStyle != 0) {
                    this.messageTimer = 3;
                }
            }
            // The hint sits in a 236x45 box from y 97, above everything else.
            if (this.hintOpen > 0) {
                GameUtils.drawBox(false, 2, 97, 236, 45);
                GameUtils.drawLinesFrom(GameUtils.marginX, 100, GameUtils.spacing);
            }
        }
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Touches are ignored while a script runs. Paused uses layout 1, so any touch sends key 0 and
     * resumes. Screen 60 with the menu in mode 0 uses layout 3. The town (uiState -10) uses layout
     * 0, falling back to the full-screen layout 1 in town mode 19. Everything else uses layout 2.
     */
    public final void pointerPressed(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
        if (this.paused) {
            this.hitTestLayout(1, x, y);
        } else if (this.scriptState < 0) {
            if (this.screenId == 60 && this.menuScreen.mode == 0) {
                this.hitTestLayout(3, x, y);
            } else if (this.uiState == -10) {
                if (this.hitTestLayout(0, x, y) != -1) {
                    if (this.townScreen.mode == 0) {
                    }
                } else if (this.townScreen.mode == 19) {
                    this.hitTestLayout(1, x, y);
                }
            } else {
                this.hitTestLayout(2, x, y);
            }
        }
    }

    /**
     * Lifting the finger clears the current key, just like a key release.
     */
    public final void pointerReleased(int x, int y) {
        this.handleKey(-128);
    }

    /**
     * Frame loop: update sparks, update the active screen unless paused, advance the tick, repaint
     * synchronously and sleep out the rest of the 60 ms frame. An exception is printed and the
     * loop carries on.
     */
    @Override
    public final void run() {
        while (true) {
            try {
                while (true) {
                    this.particles.update();
                    this.loopStartTime = System.currentTimeMillis();
                    if (!this.paused) {
                        this.activeScreen.update();
                        // Five seconds after resuming, the current track is replayed.
                        if (this.lastPauseTime != -1L && System.currentTimeMillis() - this.lastPauseTime > 5000L) {
                            this.lastPauseTime = -1L;
                            this.playTrack(this.soundManager.currentTrack);
                        }
                        if (this.soundReady && this.soundManager != null) {
                            this.soundManager.setPlaying(this.playRequested);
                        }
                    }
                    short tick;
                    // The tick goes back to 0 after passing 10000, which keeps it within short
                    // range.
                    if (GameUtils.tick > 10000) {
                        tick = 0;
                    } else {
                        tick = (short) (GameUtils.tick + 1);
                    }
                    GameUtils.tick = tick;
                    this.repaint();
                    this.serviceRepaints();
                    this.frameEnd = System.currentTimeMillis();
                    frameTime = this.frameEnd - this.loopStartTime;
                    // Example: a frame that took 45 ms sleeps 15 ms; one that took 60 ms or more
                    // does not sleep.
                    if (frameTime < 60L) {
                        Thread.sleep(60L - frameTime);
                    }
                    // At most one script command runs per frame, after scriptDelay reaches 0.
                    // Opcode 0 sends its key straight to handleKey, bypassing keyPressed's script
                    // block and its number-key remapping.
                    if (this.scriptState >= 0) {
                        if (this.scriptDelay > 0) {
                            this.scriptDelay--;
                            continue;
                        }
                        switch (scriptCommands[this.scriptState][this.scriptIndex]) {
                            case 0:
                                this.handleKey(scriptCommands[this.scriptState][this.scriptIndex + 1]);
                                this.advanceScript();
                                continue;
                            // Opcode 1 first shows its text with textDelay doubled (36 to 72 the
                            // first time), then waits until paint closes the message; textDelay is
                            // then set to 25.
                            case 1:
                                if (this.scriptWait == 0) {
                                    this.scriptWait = 1;
                                    this.textDelay <<= 1;
                                    this.showMessage(scriptTexts[scriptCommands[this.scriptState][this.scriptIndex + 1]], 0);
                                    continue;
                                }
                                if (this.messageTimer == 0) {
                                    this.advanceScript();
                                    this.textDelay = 25;
                                }
                                continue;
                            // Opcode 2 counts frames until argument * 10: an argument of 2 waits
                            // 20 frames.
                            case 2:
                                this.scriptWait++;
                                if (this.scriptWait >= scriptCommands[this.scriptState][this.scriptIndex + 1] * 10) {
                                    this.advanceScript();
                                }
                                continue;
                            default:
                                continue;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
