package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.util.ContextHolder;

import main.MainCanvas;

/**
 * Fixed to a 240×320 canvas: the constructor passes those sizes to BaseScreen whatever width and
 * height it receives, and paint, drawLayer, clampCamera and the camera helpers all use the same
 * constants.
 */
public final class GameView extends BaseScreen {
    /**
     * Set at the start of every paint call. drawAnimFrame, drawPortrait, drawShadow and the other
     * draw helpers read it instead of taking a Graphics argument, so they only draw correctly from
     * inside paint.
     */
    public static Graphics screenGraphics;
    public static GraphicsHelper graphicsHelper;
    /**
     * Warp row index to arrive at when a warp whose entry column is -1 sends the player back. The
     * map change in isModal swaps it with targetIndex, together with returnMapId, so the return
     * trip lands on the warp that was used to leave.
     */
    private byte returnEntry;
    /**
     * Pixel movement for each tick of the current step; isModal adds stepX/stepY to posX/posY
     * while frameIndex < frameCount. A zero pair means the step is a turn or a wait in place.
     */
    private byte stepX;
    private byte stepY;
    /**
     * Map id before the last change. loadMap compares its areaData group with the new map's group
     * to decide whether the tile modules must be reloaded; the -1 set at first load finds no
     * group, which forces that reload.
     */
    private byte prevMapId;
    private byte healRate;
    /**
     * Scratch value: the sprite group picked by the current draw call, overwritten on every entity
     * and player draw.
     */
    private byte spriteGroup;
    /**
     * Frame position in the chest-opening animation. drawChest advances it every second animTick
     * and resets it to 0 when it reaches 10.
     */
    private byte chestFrame;
    /**
     * Index of the areaData group that contains the current map; it selects both
     * /data/module/<areaIndex>.data and the row of moduleFiles.
     */
    private byte areaIndex;
    /**
     * Direction of the pending input, 1..4, or 5 to interact; handleKey sets it by negating the
     * key code. It also indexes moveTable, routeTable and pushOffsets in setState and moveBy.
     */
    byte pendingAction;
    /**
     * Pixel offset added to map coordinates to get screen coordinates. It goes negative as the
     * camera scrolls right, and it is positive when the map is narrower than 12 tiles
     * (centerOffset centers the map).
     */
    int cameraX;
    public String text;
    Image shadowImage;
    private ScriptRunner scriptRunner;
    short mapCols;
    byte[] rowIndexes;
    /**
     * Speaker name for each object row, indexed with the same targetIndex as objects; loadTextData
     * reloads it for each map.
     */
    String[] dialogNames;
    /**
     * The two hero units. Index 0 is the lead, whose stats[17] picks the monster tier in
     * loadMapData and the enemy count in isModal.
     */
    public BattleUnit[] partyUnits;
    /**
     * Two shorts per map. Element mapId*2 above 0 marks the map as having saved row state, so
     * readRows and readFlagRows read the changed rows from mapBlobs.
     */
    short[] dataFlags;
    /**
     * Object rows, one byte array per object: 0/1 tile column and row, 2 sprite kind (80 added
     * when column 3 is 2), 3 type, 4 visibility (1 and 2 drawn, 1 and 3 solid, 4 hidden), 5
     * message number, 6 marker frame, 7 facing or animation (negative means flipped), 8 behaviour
     * (1 pushable, 2 walker, 4 rideable), 9 changed flag.
     */
    byte[][] objects;
    /**
     * Indexed [moveMode][direction] to give a {dx, dy} pixel step per tick. Row 2 is also used by
     * spriteOffsetX/Y as the per-step offset for drawing walking objects.
     */
    private byte[][][] moveTable;
    /**
     * Facing and step direction 1..4 that indexes moveTable and routeTable. Direction 4 is drawn
     * with the direction-3 animation, flipped.
     */
    byte actionType;
    int cameraY;
    short mapRows;
    /**
     * Dialog texts for the current map. An object's column 5 value n > 0 shows messages[n - 1].
     */
    private String[] messages;
    /**
     * Captured monster units: 20 slots, of which the first unitCount are filled, in the order
     * written by saveUnits.
     */
    public BattleUnit[] pets;
    /**
     * Per object: [0] current walking direction, [1] animation frame counter, [2] step progress
     * 0..4. The value 100 in [1] or [2] means idle, and spriteOffsetX/Y then return 0.
     */
    byte[][] unitState;
    /**
     * Screen state machine. Values seen here: 0 free roam, 1 dialog page waiting, 2 start talk, 5
     * warp pending, 6 map change, 10 busy, 11 message, 14 next dialog page, 15 battle, 16 save
     * prompt, 19 key-image text, 20 heal prompt, 99 prompt for key 9.
     */
    public byte mode;
    /**
     * Player's top-left corner in map pixels. The collision box is 20×20, so the right and bottom
     * edges are posX+19 and posY+19.
     */
    int posX;
    private byte[] directionDx;
    /**
     * Four battle slots: slots 0 and 3 take fighting pets (fillPartyList), slots 1 and 2 take
     * fighting heroes (refreshParty). After loadUnits, empty slots hold a fresh BattleUnit rather
     * than null.
     */
    public BattleUnit[] party;
    /**
     * Per object, a path of (direction, repeat) byte pairs consumed by advanceWalker; null means
     * the object is not walking.
     */
    byte[][] walkPaths;
    int posY;
    private byte[] directionDy;
    /**
     * Five shorts per monster: [0] state (0 wander, above 0 chase, below 0 hidden), [1]/[2] pixel
     * position, [3]/[4] wander target, with a target x below 0 meaning stand still.
     */
    private short[] monsterPos;
    /**
     * Per object: the facing used while walking and the facing after arrival, applied only when
     * scriptRunner.waitFlag is set.
     */
    byte[][] pathFacings;
    /**
     * Mode to restore after a chest opens or a dialog ends. The value 5 tells isModal to start a
     * warp once the current step finishes.
     */
    byte nextMode;
    private short tileStartX;
    /**
     * One byte per map; 1 means mapBlobs holds state that saveProgress has not yet written to
     * record 10+mapId.
     */
    private byte[] mapDirty;
    /**
     * Per moveMode, the frame offsets of one step. Its length becomes frameCount, so a step lasts
     * that many ticks.
     */
    private byte[][] moveSeqs;
    /**
     * Row index of the object, chest or warp last talked to, opened or stepped on; which table it
     * indexes depends on mode.
     */
    byte targetIndex;
    private short tileStartY;
    /**
     * Per direction, four probe offset pairs (columns 0..7) and two fallback directions (columns 8
     * and 9), used by moveBy to slide around corners.
     */
    private byte[][] routeTable;
    private Image keyImage;
    private short pixelWidth;
    /**
     * Per direction, the pixel offset of a pushed object's move. Doubled, it probes the tile
     * behind the object; divided by 20, it gives the tile shift.
     */
    private byte[][] pushOffsets;
    private Image loadingImage;
    private short pixelHeight;
    /**
     * Monster home tiles for this map as (x, y) byte pairs. loadMapData multiplies them by 20 for
     * the start position, while the wander and chase code shifts them left by 4.
     */
    private byte[] monsterRows;
    /**
     * Warp rows: 0/1 tile, 2 required direction, 3 entry row on the target map (-1 returns to the
     * previous map), 4 target map, 5 kind (0 step, 1 auto-step after arrival, 2 always).
     */
    private byte[][] warpRows;
    private short scrollMinX;
    /**
     * Monster bounds for this map: [0] minimum and [1] maximum enemy level, then from [2] on the
     * enemy types chosen at random.
     */
    private byte[] monsterBounds;
    /**
     * Chest rows: 0/1 tile, 2 state (1 closed, 2 opening, -1 opened), 3 item id, 4 count.
     */
    private byte[][] chestRows;
    private short scrollMaxX;
    /**
     * Item rows, drawn in layer 1 after objects and effects; same column layout as objects.
     */
    private byte[][] itemRows;
    private short scrollMinY;
    /**
     * Trigger rows, drawn before objects; a column 4 value of 1 or 3 makes the tile solid for
     * checkPassable and moveBy.
     */
    private byte[][] triggerRows;
    private short scrollMaxY;
    /**
     * Groups of map ids that share one tile module set; loadMap and findGroupOf use it to detect a
     * change of area.
     */
    private byte[][] areaData;
    /**
     * Number of filled entries in pets. addMonsterCard keeps it below maxUnits before spawnUnit
     * appends.
     */
    public byte unitCount;
    /**
     * Vertical position of the two curtain bars in paint, set by updateTransition.
     */
    private short curtainHeight;
    private byte[][] moduleFiles;
    /**
     * Ticks of the map-name banner: set to 1 after a map change, increased by paint, and cleared
     * at 25.
     */
    public byte bannerTicks;
    /**
     * Scratch screen position written by isOnScreen and overwritten on every call.
     */
    private int screenX;
    private int screenY;
    /**
     * Tile probed by the last checkPassable, moveBy or handleAction. findRowAt matches rows
     * against tileX/tileY, so these must be set just before it is called.
     */
    private byte tileX;
    private byte tileY;
    /**
     * Sprite frame for the current facing, from updateDirection. isModal adds the moveSeqs offset
     * to it on every tick of a step to get currentFrame.
     */
    private byte baseFrame;
    private byte currentFrame;
    private int subOffsetX = 0;
    private int subOffsetY = 0;
    /**
     * When not -1, paint draws an indicator sprite above the player's head.
     */
    byte animIndex = -1;
    /**
     * Counts paint calls spent in mode 0, up to 20. handleKey ignores input in mode 0 until it
     * reaches 20, and the monster chase needs it too.
     */
    private byte idleTicks = 0;
    /**
     * Three bytes round-tripped unchanged through the save record by processAction and
     * saveProgress.
     */
    private byte[] savedBytes = new byte[3];
    public byte selectedUnit = -1;
    private byte returnMapId = -1;
    private byte frameDelay = 0;
    byte frameCount = 4;
    /**
     * Tick within the current step, counting up to frameCount. The value 100 is the idle sentinel
     * set when no step is running.
     */
    byte frameIndex = 100;
    /**
     * Facing frame for the standing pose; negative means flipped. updateDirection keeps values
     * above 4, so a special pose survives direction changes.
     */
    byte lookDir = 0;
    /**
     * Player movement state: 0 and 1 walk, 3 and 4 draw sprite group 13, 5 draws group 74 above
     * objects, 10 plays group 11 once, 11 and 12 play the enter and leave animations. It is also
     * the first index of moveTable and moveSeqs.
     */
    byte moveMode = 0;
    /**
     * When false, paint does not draw the player at all.
     */
    boolean autoMove = true;
    byte mapId = 0;
    byte cameraTarget = -1;
    /**
     * Saved row state per map id (80 slots), built by saveMapState, read by readRows/readFlagRows,
     * loaded from record 10+mapId, and dropped after saveProgress flushes it.
     */
    private byte[][] mapBlobs = new byte[80][];
    private Image[] arrowImages = new Image[2];
    public byte maxUnits = 10;
    Image headImage = null;
    Image frameImage = null;
    Image panelImage = null;
    private byte statF = 0;
    private byte statG = 30;
    private byte targetMapId = 0;
    /**
     * How the next map change finds its destination: -2 uses warpRows[targetIndex], -1 uses
     * targetMapId with the position already set by setCharacterPos, and -3 places the player on
     * warp row 0.
     */
    private byte warpType = -2;
    byte markerIndex = -1;
    private int keyImageX = 1;
    short animTick = 0;
    private int frameTotal = 0;
    /**
     * Per object: [0] position in the animation's (frame, duration) array, stepping by 2, and [1]
     * ticks left on that frame. Only walkers (behaviour 2) advance it in drawEntity.
     */
    short[][] animations = null;
    /**
     * Decremented on every shaking paint. Its parity moves the view 0 or 2 pixels down, which
     * makes the shake.
     */
    byte shakeCounter = 0;
    boolean shaking = false;
    /**
     * Current position of the collection icon that flies toward (120,130) in drawCollectionPanel.
     */
    private int openX = 0;
    private int openY = 0;
    /**
     * Frames to hold the icon at its destination before the reveal is marked done; reset to 25.
     */
    private int openTimer = 25;
    /**
     * True while the collection panel is open. It blocks normal input in handleKey and pauses the
     * script runner in isModal.
     */
    boolean showCollection = false;
    /**
     * X position of the scrolling tip text, moved 2 pixels left per paint. Below 0 the tip is
     * hidden.
     */
    private short popupX = -1;
    private String tipText = null;
    short healCost = 500;
    /**
     * Object indices sorted by tile row, rebuilt in every paint, so that lower rows are drawn
     * later and overlap higher ones.
     */
    private byte[] drawOrder = null;
    /**
     * Running Animation effects added by addEffect. paint draws and advances each one, then
     * removes it when it ends.
     */
    private Vector effects;
    /**
     * Flips at the end of each walking cycle, so alternate cycles add double the moveSeqs offset
     * and use the second set of walk frames.
     */
    byte walkToggle;
    /**
     * Tile code of the previous step. moveBy uses it so that stepping off a code-3 or code-4 tile
     * still goes through that tile's state once before walking resumes.
     */
    private byte lastAction;
    /**
     * Move state to switch to once the current step ends; isModal applies it when frameIndex
     * reaches frameCount. -1 means none.
     */
    private byte deferredMode;
    /**
     * Blocked attempts so far. The corner slide in moveBy moves only on the third consecutive try
     * with exactly one side free.
     */
    private byte retryCount;
    private byte currentAction;
    /**
     * Module table from the area data: per module [0] image index, [1]/[2] source x/y, [3] width,
     * [4] height.
     */
    short[][] tileSheet;
    /**
     * Tile cells as (x, y, value) triples: value >> 3 is the module, and the low three bits are
     * the transform. The lower layer is drawn under sprites, the upper one over them.
     */
    private short[] lowerLayer;
    private short[] upperLayer;
    /**
     * Collision grid indexed [column][row]: -1 is walkable, any other value is a tile code that
     * moveBy treats as blocking or, for 3 and 4, as a movement-state change.
     */
    private short[][] tiles;
    /**
     * Images of the area's modules, indexed by tileSheet column 0; drawLayer skips modules whose
     * image index is past the end.
     */
    Image[] tileImages;
    private byte[] blueBackgroundMaps;
    /**
     * Object index the player is riding, or -1. advanceWalker clears it and sets mode 0 when that
     * object's path ends.
     */
    private byte ridingSlot;
    private byte savedIndex;
    /**
     * Counts down the closing wipe in paint; when it reaches -1, mode returns to 0.
     */
    private byte closeCounter;
    private short curtainOffset;
    public boolean curtainActive;
    /**
     * Remaining flash ticks; paint fills white on every even value.
     */
    private byte flashTicks;
    /**
     * Transition kind running in paint, or -1. fadeDone reports its end back to updateTransition.
     */
    private byte pendingFade;
    private boolean fadeDone;
    private boolean unusedFlag;
    /**
     * Input gate: handleKey runs the normal key handling only while this is negative.
     */
    private byte waitingEvent;
    Image smallShadow;
    Image largeShadow;
    /**
     * Per level tier: wander range, detect range, chase range, chase speed. Row 0 applies when the
     * lead hero is well above the map's range, row 2 when below it.
     */
    private byte[][] tierSettings;
    /**
     * At 1, monsters are neither updated nor drawn.
     */
    byte monstersDisabled;
    private byte randomRange;
    private byte detectRange;
    private byte chaseRange;
    private byte chaseSpeed;
    private byte monsterIndex;
    private byte levelTier;
    /**
     * Ticks before monsters start moving, counted down in isModal and starting at 50.
     */
    byte spawnCooldown;
    private MainCanvas mainCanvas;

    public GameView(MainCanvas mainCanvas, int width, int height) {
        // The width and height arguments are not used; the screen size is fixed at 240×320.
        super(240, 320);
        effects = new Vector<>();
        walkToggle = 0;
        lastAction = 0;
        deferredMode = -1;
        retryCount = 0;
        currentAction = 0;
        tileSheet = null;
        lowerLayer = null;
        upperLayer = null;
        tiles = null;
        tileImages = null;
        // Map ids whose background drawLayer fills with a colour instead of black before drawing
        // the lower layer.
        blueBackgroundMaps = new byte[]{23, 24, 25, 26, 27, 72, 73, 74};
        ridingSlot = -1;
        savedIndex = 0;
        closeCounter = -1;
        curtainOffset = 0;
        curtainActive = false;
        flashTicks = 0;
        pendingFade = -1;
        fadeDone = false;
        unusedFlag = false;
        waitingEvent = -1;
        smallShadow = null;
        largeShadow = null;
        tierSettings = new byte[][]{
            {30, 33, 70, 1},
            {33, 35, 70, 3},
            {25, 50, 70, 4}
        };
        // Monster defaults match row 1 of tierSettings until loadMapData picks a row for a map
        // that has monsters.
        monstersDisabled = 0;
        randomRange = 24;
        detectRange = 33;
        chaseRange = 70;
        chaseSpeed = 3;
        monsterIndex = -1;
        levelTier = 1;
        spawnCooldown = 50;
        this.mainCanvas = mainCanvas;
    }

    /**
     * Sets every collision cell to -1 (walkable). loadMapFile calls this before filling in the
     * cells listed in the file's layer 2.
     */
    private void clearTileGrid() {
        if (tiles != null) {
            for (int i = 0; i < tiles.length; i++) {
                for (int j = 0; j < tiles[i].length; j++) {
                    tiles[i][j] = -1;
                }
            }
        }
    }

    /**
     * Reads the map's monster data from /data/mapmon.dat: the first table gives home tiles, the
     * second gives level bounds and enemy types. Both are indexed by mapId, and readPosition is
     * reset so that the reads start from the first table.
     */
    private void loadMapData() {
        byte[] data = ResourceReader.getInstance().loadResource("/data/mapmon.dat", -1);
        ResourceReader.readPosition = 0;
        monsterRows = null;
        monsterBounds = null;
        monsterPos = null;
        // A map with no home tiles leaves monsterBounds and monsterPos null, and the monster
        // update in isModal checks monsterRows.length before touching them.
        monsterRows = ResourceReader.getInstance().readByteTable(data, 0)[mapId];
        if (monsterRows.length > 0) {
            // The same call reads the next table in the resource, which gives the level bounds
            // and candidate enemy types.
            monsterBounds = ResourceReader.getInstance().readByteTable(data, 0)[mapId];
            // One five-short record per (x, y) pair. A fresh array leaves state 0 (wander) and a
            // wander target of (0,0). Home pair (3,4) gives the record {0, 60, 80, 0, 0}.
            monsterPos = new short[monsterRows.length / 2 * 5];
            int i = 0;
            int j = 0;
            while (i < monsterPos.length) {
                monsterPos[i + 1] = (short) (monsterRows[j] * 20);
                monsterPos[i + 2] = (short) (monsterRows[j + 1] * 20);
                i += 5;
                j += 2;
            }
            // Picks the tier row from the lead hero's stats[17] against the map's bounds [min,
            // max]: more than max+2 gives row 0, below min gives row 2, else row 1.
            if (partyUnits[0].stats[17] > monsterBounds[1] + 2) {
                // Example: bounds [5, 8] and a lead stats[17] of 11 gives 11 > 10, so tier 0 and
                // settings {30, 33, 70, 1}; a value of 4 gives tier 2.
                levelTier = 0;
            } else if (partyUnits[0].stats[17] < monsterBounds[0]) {
                levelTier = 2;
            } else {
                levelTier = 1;
            }
            // Copies the chosen tierSettings row into wander range, detect range, chase range and
            // chase speed, in that column order.
            randomRange = tierSettings[levelTier][0];
            detectRange = tierSettings[levelTier][1];
            chaseRange = tierSettings[levelTier][2];
            chaseSpeed = tierSettings[levelTier][3];
        }
    }

    // Returns the index of the group that contains the value, or -1.
    private static byte findGroupOf(int value, byte[][] groups) {
        byte found = -1;
        for (byte group = 0; group < groups.length && found == -1; group++) {
            for (byte k = 0; k < groups[group].length && found == -1; k++) {
                if (groups[group][k] == value) {
                    found = group;
                }
            }
        }
        return found;
    }

    // Returns the last row whose tile coordinates match the current tileX/tileY, or -1.
    private byte findRowAt(byte[][] rows) {
        byte row;
        for (row = (byte) (rows.length - 1); row >= 0; row--) {
            if (rows[row][0] == tileX && rows[row][1] == tileY) {
                return row;
            }
        }
        row = -1;
        return row;
    }

    /**
     * Returns the x offset of an object that is between tiles. advanceWalker moves the object's
     * tile at step 0, so step 0..3 gives 3..0 per-step widths behind the new tile. With a
     * direction entry of 5 and step 1, the offset is 5 × -2 = -10. Step 100 (idle) gives 0.
     */
    private int spriteOffsetX(int unused, int direction, int step) {
        return step == 100 ? 0 : moveTable[2][direction + 1][0] * (step - 3);
    }

    /**
     * Camera offset for a tile position. A map that fits in visibleTiles is centred; near either
     * edge the camera sticks to that edge; otherwise the tile is centred. With 30 columns, tile
     * 15, 12 visible, 6 half and 240 px, the result is 120 - 300 - 10 = -190, and tile 15's centre
     * lands at x 120.
     */
    static int centerOffset(int tile, int tileCount, int visibleTiles, int halfTiles, int screenSize, int unused) {
        return tileCount <= visibleTiles ? screenSize - tileCount * 20 >> 1
                : tile + 1 <= halfTiles ? 0
                : tile >= tileCount - halfTiles ? screenSize - tileCount * 20
                : screenSize / 2 - tile * 20 - 10;
    }

    /**
     * Returns null instead of throwing when the image cannot be created, so callers must handle a
     * missing image.
     */
    private static Image loadImageQuietly(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {}
        return image;
    }

    /**
     * Places the player on a row's tile. A non-zero column 2 sets the facing, swapping 1↔2 and
     * 3↔4: value 3 gives (1 << 1) + 1 + 1 = 4, and value 2 gives 0 + 1 + 0 = 1. A value of 0 keeps
     * the current facing.
     */
    private void setPositionFromRow(byte row, byte[][] rows) {
        if (rows != null && rows.length != 0) {
            if (rows[row][2] != 0) {
                actionType = (byte) (((rows[row][2] - 1) / 2 << 1) + 1 + rows[row][2] % 2);
            }
            posX = rows[row][0] * 20;
            posY = rows[row][1] * 20;
        }
    }

    /**
     * Draws one frame of a loaded sprite group, using the image, clip and frame tables in GameData
     * for that group.
     */
    static void drawAnimFrame(int group, int frame, int x, int y, int flip) {
        GameUtils.drawSprite(screenGraphics, GameData.spriteImages[group], GameData.spriteClips[group],
                GameData.spriteFrames[group], frame, x, y, flip);
    }

    /**
     * Same as drawAnimFrame but uses the resource image set tables instead of the sprite tables.
     */
    static void drawPortrait(int set, int frame, int x, int y, int flip) {
        GameUtils.drawSprite(screenGraphics, GameData.resourceImages[set], GameData.resourceClips[set],
                GameData.resourceFrames[set], frame, x, y, flip);
    }

    /**
     * Loads both shadow images on first use and keeps them. The player's shadow is centred at the
     * bottom middle of its tile (anchor 3, centre on both axes).
     */
    private void drawShadow(int index, boolean player) {
        if (this.smallShadow == null || largeShadow == null) {
            this.smallShadow = this.smallShadow == null ? GameUtils.loadImage("/data/ui/Shadow0.png") : this.smallShadow;
            largeShadow = largeShadow == null ? GameUtils.loadImage("/data/ui/Shadow1.png") : largeShadow;
        }
        if (player) {
            screenGraphics.drawImage(this.smallShadow, cameraX + posX + 10, cameraY + posY + 20, 3);
        } else {
            // Only rows whose column 4 is 1 or 2 (visible) get a shadow, and only types 0 and 2;
            // other types draw none.
            byte kind = objects[index][2];
            if (objects[index][4] == 1 || objects[index][4] == 2) {
                switch (objects[index][3]) {
                    case 0:
                        {
                            // These kinds get no shadow at all.
                            if (kind >= 25 && kind <= 46 || kind == 51 || kind >= 62 && kind <= 70) {
                                break;
                            }
                            int x;
                            int y;
                            byte flip;
                            // Idle objects sit exactly on their tile. Moving ones add the same
                            // between-tile offset used for their sprite, so the shadow moves with
                            // them.
                            if (unitState[index][1] == 100) {
                                x = screenXOf(objects[index][0]);
                                y = screenYOf(objects[index][1]);
                                flip = (byte) (objects[index][7] != 0 && objects[index][7] != 1 ? 0 : 1);
                            } else {
                                x = screenXOf(objects[index][0]) + spriteOffsetX(2, unitState[index][0], unitState[index][2]);
                                y = screenYOf(objects[index][1]) + spriteOffsetY(2, unitState[index][0], unitState[index][2]);
                                flip = (byte) (unitState[index][0] < 2 ? 1 : 0);
                            }
                            // All kinds but these five use the small shadow; those five use the
                            // large one, lifted 20 pixels when flipped.
                            if (kind != 12 && kind != 13 && kind != 49 && kind != 52 && kind != 53) {
                                GameUtils.drawSpriteFrame(this.smallShadow, 0, 0, this.smallShadow.getWidth(),
                                        this.smallShadow.getHeight(), x, y, 3, 0, screenGraphics);
                                break;
                            }
                            int shadowY = flip == 1 ? y - 20 : y;
                            GameUtils.drawSpriteFrame(largeShadow, 0, 0, largeShadow.getWidth(), largeShadow.getHeight(),
                                    x, shadowY, 3, flip, screenGraphics);
                            break;
                        }
                    case 2:
                        {
                            // Type-2 rows had 80 added to their kind in readRows; subtracting it
                            // here gives back the file's value before the large-shadow ranges are
                            // tested.
                            byte tileKind = (byte) (kind - 80);
                            int x = screenXOf(objects[index][0]);
                            int y = screenYOf(objects[index][1]);
                            if (tileKind >= 0 && tileKind <= 2 || tileKind >= 9 && tileKind <= 11 || tileKind >= 18 && tileKind <= 20
                                    || tileKind >= 27 && tileKind <= 29 || tileKind >= 36 && tileKind <= 38) {
                                GameUtils.drawSpriteFrame(largeShadow, 0, 0, largeShadow.getWidth(), largeShadow.getHeight(),
                                        x, y, 3, 0, screenGraphics);
                                break;
                            }
                            GameUtils.drawSpriteFrame(this.smallShadow, 0, 0, this.smallShadow.getWidth(),
                                    this.smallShadow.getHeight(), x, y, 3, 0, screenGraphics);
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws a chest by its column 2 state: -1 shows the opened frame, 1 the closed frame, and 2
     * plays the opening animation. Any other state draws nothing.
     */
    private void drawChest(int index, byte[][] rows) {
        switch (rows[index][2]) {
            case -1:
                drawAnimFrame(75, GameData.spriteAnims[75][2][0], screenXOf(rows[index][0]), screenYOf(rows[index][1]), 0);
                break;
            case 1:
                drawAnimFrame(75, 0, screenXOf(rows[index][0]), screenYOf(rows[index][1]), 0);
                break;
            case 2:
                // While opening, the frame advances on every even animTick, so ten frames take
                // about twenty paints.
                drawAnimFrame(75, GameData.spriteAnims[75][1][chestFrame], screenXOf(rows[index][0]), screenYOf(rows[index][1]), 0);
                if (animTick % 2 == 0) {
                    chestFrame++;
                }
                if (chestFrame >= 10) {
                    chestFrame = 0;
                    // The item comes from chestRows[targetIndex], set by handleAction. If addItem
                    // fails, the chest closes again (state 1) so it can be opened later; mode then
                    // returns to the value saved in nextMode.
                    if (addItem(chestRows[targetIndex][3], chestRows[targetIndex][4]) == 1) {
                        rows[index][2] = -1;
                    } else {
                        rows[index][2] = 1;
                    }
                    mode = nextMode;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws an object-like row if it is near the screen and visible (column 4 is 1 or 2); column 8
     * picks how. The layer argument selects the animStates table: 0 objects, 1 items, 2 triggers.
     */
    private void drawEntity(int index, byte[][] rows, int layer) {
        if (isOnScreen(rows[index]) && (rows[index][4] == 1 || rows[index][4] == 2)) {
            drawShadow(index, false);
            switch (rows[index][8]) {
                case 1:
                case 0:
                    drawFixedEntity(index, rows, layer);
                    break;
                case 2:
                    {
                        // Walker animation: animations[index][0] steps through (frame, duration)
                        // pairs by 2. The countdown in [1] is decremented, and at 0 the next pair
                        // is loaded, wrapping to 0 at the end of the array.
                        spriteGroup = rows[index][2];
                        int length = GameData.spriteAnims[spriteGroup][Math.abs(rows[index][7])].length;
                        if (animations[index][0] < length) {
                            if (animations[index][1]-- < 0) {
                                animations[index][1] = (byte) GameData.spriteAnims[spriteGroup][Math.abs(rows[index][7])][animations[index][0] + 1];
                            } else if (animations[index][1] == 0) {
                                animations[index][0] += 2;
                                if (animations[index][0] >= length) {
                                    animations[index][0] = 0;
                                }
                                animations[index][1] = (byte) GameData.spriteAnims[spriteGroup][Math.abs(rows[index][7])][animations[index][0] + 1];
                            }
                        } else if (animations[index][0] >= length) {
                            animations[index][0] = 0;
                        }
                        // Idle walkers draw at their tile; moving ones add the between-tile offset
                        // from spriteOffsetX/Y.
                        if (unitState[index][1] == 100) {
                            drawAnimFrame(spriteGroup, GameData.spriteAnims[spriteGroup][Math.abs(rows[index][7])][animations[index][0]],
                                    screenXOf(rows[index][0]), screenYOf(rows[index][1]), rows[index][7] < 0 ? 1 : 0);
                            break;
                        }
                        drawAnimFrame(spriteGroup, GameData.spriteAnims[rows[index][2]][Math.abs(rows[index][7])][animations[index][0]],
                                screenXOf(rows[index][0]) + spriteOffsetX(2, unitState[index][0], unitState[index][2]),
                                screenYOf(rows[index][1]) + spriteOffsetY(2, unitState[index][0], unitState[index][2]),
                                rows[index][7] < 0 ? 1 : 0);
                        break;
                    }
                case 3:
                    drawFixedEntity(index, rows, layer);
                    break;
                case 4:
                    spriteGroup = rows[index][2];
                    drawAnimFrame(spriteGroup, GameData.spriteAnims[rows[index][2]][Math.abs(rows[index][7])][animations[index][0]],
                            screenXOf(rows[index][0]) + spriteOffsetX(2, unitState[index][0], unitState[index][2]),
                            screenYOf(rows[index][1]) + spriteOffsetY(2, unitState[index][0], unitState[index][2]),
                            rows[index][7] < 0 ? 1 : 0);
                    break;
                default:
                    break;
            }
        }
        // Advances the shared animation state on every call, even when the row was not drawn, so
        // off-screen objects keep time.
        GameData.advanceAnim(GameData.animStates[layer][index], GameData.spriteAnims[rows[index][2]][Math.abs(rows[index][7])], rows[index]);
    }

    /**
     * Fills a unit from a stream written by writeUnit. Any exception leaves the unit partly filled
     * without a report. Units with group % 9 below 3 are placed on the left side.
     */
    public static void readUnit(ByteArrayInputStream stream, BattleUnit unit) {
        try {
            // The field order here must match writeUnit byte for byte: three skill rows, actions,
            // five single bytes, then 49 stats as 196 bytes.
            for (int i = 0; i < 3; i++) {
                stream.read(unit.skillSlots[i]);
            }
            stream.read(unit.actions);
            unit.unitKind = (byte) stream.read();
            unit.fighting = (byte) stream.read();
            unit.group = (byte) stream.read();
            unit.state = (byte) stream.read();
            unit.riderSlot = (byte) stream.read();
            // 196 bytes unpacked into 49 ints; stats[27] doubles as the unit's maxRank.
            byte[] statBytes = new byte[196];
            stream.read(statBytes);
            unit.stats = GameUtils.unpackInts(statBytes);
            unit.maxRank = unit.stats[27];
            unit.loadTitle();
            if (unit.group % 9 < 3) {
                unit.leftSide = true;
            } else {
                unit.leftSide = false;
            }
        } catch (Exception e) {}
    }

    /**
     * Writes the layout readUnit expects. Single-byte fields keep only their low 8 bits, because
     * ByteArrayOutputStream.write(int) writes one byte.
     */
    public static void writeUnit(ByteArrayOutputStream stream, BattleUnit unit) {
        try {
            for (int i = 0; i < 3; i++) {
                stream.write(unit.skillSlots[i]);
            }
            stream.write(unit.actions);
            stream.write(unit.unitKind);
            stream.write(unit.fighting);
            stream.write(unit.group);
            stream.write(unit.state);
            stream.write(unit.riderSlot);
            stream.write(GameUtils.packInts(unit.stats));
        } catch (Exception e) {}
    }

    // Writes only the rows flagged as changed (column 9 == 1).
    private static void writeRows(ByteArrayOutputStream stream, byte[][] rows) {
        try {
            for (int i = 0; i < rows.length; i++) {
                if (rows[i][9] == 1) {
                    stream.write(rows[i]);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Lays out a message for paged display, starting from the first line with textMode 0.
     */
    static void showPagedText(String message) {
        GameUtils.layoutText(message, GameUtils.lineWidthPx, 1);
        GameUtils.textMode = 0;
        GameUtils.currentLine = 0;
    }

    // Stores the skill in the first free slot of the unit.
    public static void learnSkill(BattleUnit unit, int skill, int level) {
        for (byte i = 0; i < unit.skillSlots[0].length; i++) {
            if (unit.skillSlots[0][i] == -1) {
                unit.skillSlots[0][i] = (byte) skill;
                unit.skillSlots[1][i] = (byte) level;
                break;
            }
        }
    }

    /**
     * Draws a tile layer of (x, y, value) triples, or clears to black when there are none. Cells
     * with a negative value are skipped. The transform is value & 7, and an odd value & 3 means a
     * rotation, so width and height are swapped for culling.
     */
    private void drawLayer(short[] cells, Image[] images, int offsetX, int offsetY, short[][] sheet, Graphics graphics, int unusedX,
            int unusedY, int width, int height, boolean clearBackground) {
        if (cells == null) {
            graphics.setClip(0, 0, width, height);
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
        } else {
            // Subtracting offsetY - 20 puts each cell's y at the bottom of its tile, matching
            // anchor 36 (BOTTOM | LEFT) used for drawing. Cell row 3 with offsetY 0 gives y = 60 +
            // 20 = 80.
            int top = offsetY - 20;
            if (clearBackground) {
                graphics.setClip(0, 0, width, height);
                // Maps listed in blueBackgroundMaps get a blue background instead of black.
                for (int i = 0; i < blueBackgroundMaps.length; i++) {
                    if (mapId == blueBackgroundMaps[i]) {
                        graphics.setColor(7973119);
                        break;
                    }
                    graphics.setColor(0);
                }
                graphics.fillRect(0, 0, width, height);
            }
            for (int i = 0; i < cells.length; i += 3) {
                if (cells[i + 2] >= 0) {
                    int module = cells[i + 2] >> 3;
                    int transform = cells[i + 2] & 3;
                    int x = cells[i] * 20 - offsetX;
                    int y = cells[i + 1] * 20 - top;
                    short moduleWidth;
                    short moduleHeight;
                    if (transform % 2 == 1) {
                        moduleWidth = sheet[module][4];
                        moduleHeight = sheet[module][3];
                    } else {
                        moduleWidth = sheet[module][3];
                        moduleHeight = sheet[module][4];
                    }
                    // Cells fully off the clip area, or whose image index is past the end of
                    // images, are not drawn.
                    if (x + moduleWidth >= 0 && x <= width && y >= 0 && y - moduleHeight <= height && sheet[module][0] < images.length) {
                        GameUtils.drawSpriteFrame(images[sheet[module][0]], sheet[module][1], sheet[module][2], sheet[module][3],
                                sheet[module][4], x, y, 36, cells[i + 2] & 7, graphics);
                    }
                }
            }
        }
    }

    /**
     * Loads the sprites for every row of a table and resets its animation state. The result is
     * stored in GameData.animStates[layer] with three shorts per row; a negative column 7 starts
     * the animation flipped.
     */
    private static void initEffectTable(byte[][] rows, int layer) {
        GameData.animStates[layer] = new short[rows.length][3];
        if (rows != null) {
            for (int i = rows.length - 1; i >= 0; i--) {
                if (rows[i][3] == 2) {
                    GameUtils.loadSpriteSet(rows[i][2]);
                } else {
                    GameUtils.loadSprite(rows[i][2]);
                }
                int flip = rows[i][7] >= 0 ? 0 : 1;
                GameData.resetAnim(GameData.animStates[layer][i], GameData.spriteAnims[rows[i][2]][Math.abs(rows[i][7])], flip);
            }
        }
    }

    /**
     * True when both axis distances are within range, so the test area is a square rather than a
     * circle.
     */
    private static boolean isNear(int x1, int y1, int x2, int y2, int range) {
        return Math.abs(x1 - x2) <= range && Math.abs(y1 - y2) <= range;
    }

    /**
     * Also sets screenX/screenY. The test allows 120 pixels beyond every edge of the 240×320
     * screen, so large sprites near the edge are still drawn.
     */
    private boolean isOnScreen(byte[] row) {
        screenX = cameraX + row[0] * 20;
        screenY = cameraY + row[1] * 20;
        return screenX >= -120 && screenX < 360 && screenY >= -120 && screenY < 440;
    }

    /**
     * Format read back in processAction: a count byte, then for each row a length byte (0 for
     * null) and that many little-endian shorts. A row of length 0 comes back as null.
     */
    private static byte[] serializeShortTable(short[][] table) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(table.length);
        for (int i = 0; i < table.length; i++) {
            if (table[i] == null) {
                stream.write(0);
            } else {
                stream.write(table[i].length);
                for (int j = 0; j < table[i].length; j++) {
                    stream.write(table[i][j] & 0xff);
                    stream.write(table[i][j] >> 8 & 0xff);
                }
            }
        }
        return stream.toByteArray();
    }

    /**
     * Reads a count-prefixed table of length-prefixed rows at GameUtils.readOffset. Callers must
     * read the tables in file order: objects, items, triggers, then chests and warps through
     * readFlagRows.
     */
    private byte[][] readRows(byte[] data) {
        byte[][] rows = new byte[data[GameUtils.readOffset++]][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new byte[data[GameUtils.readOffset++]];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = data[GameUtils.readOffset++];
            }
            // Type-2 rows have their kind moved up by 80, which drawShadow undoes when choosing a
            // shadow.
            if (rows[i][3] == 2) {
                rows[i][2] += 80;
            }
        }
        // Rows changed earlier are restored from the saved map blob.
        if (dataFlags[mapId << 1] > 0) {
            for (int i = 0; i < rows.length; i++) {
                if (rows[i][9] == 1) {
                    for (int j = 0; j < rows[i].length; j++) {
                        rows[i][j] = mapBlobs[mapId][GameUtils.blobOffset++];
                    }
                }
            }
        }
        return rows;
    }

    /**
     * Returns -1 if the probed tile is free, 1 if it is blocked or off the map, or the collision
     * tile code. The probe is the leading edge of the 20-pixel box: posX 40 with dx 2 tests column
     * (40 + 19 + 2) / 20 = 3. tileX/tileY are left set for the caller.
     */
    private byte checkPassable(int dx, int dy) {
        tileX = (byte) (dx >= 0 ? (posX + 19 + dx) / 20 : (posX + dx) / 20);
        tileY = (byte) (dy >= 0 ? (posY + 19 + dy) / 20 : (posY + dy) / 20);
        byte result;
        if (tileX >= 0 && tileX < mapCols && tileY >= 0 && tileY < mapRows) {
            byte row = findRowAt(objects);
            if (row != -1) {
                // An object on the tile blocks only if its column 4 is 1 or 3; other objects count
                // as free. Any chest blocks.
                result = objects[row][4] != 1 && objects[row][4] != 3 ? (byte) -1 : (byte) 1;
            } else {
                byte trigger = findRowAt(triggerRows);
                result = trigger != -1 && (triggerRows[trigger][4] == 1 || triggerRows[trigger][4] == 3) ? (byte) 1
                        : findRowAt(chestRows) != -1 ? (byte) 1 : tiles[tileX][tileY] != -1 ? (byte) tiles[tileX][tileY] : (byte) -1;
            }
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Same as spriteOffsetX for the y axis, using column 1 of moveTable[2].
     */
    private int spriteOffsetY(int unused, int direction, int step) {
        return step == 100 ? 0 : moveTable[2][direction + 1][1] * (step - 3);
    }

    /**
     * Same layout as centerOffset but works on a pixel position, so the camera follows a ridden
     * object smoothly between tiles. The edge test uses pixel + 20 < halfTiles * 20.
     */
    private static int pixelCenterOffset(int pixel, int tileCount, int visibleTiles, int halfTiles, int screenSize, int unused) {
        return tileCount <= visibleTiles ? screenSize - tileCount * 20 >> 1
                : pixel + 20 < halfTiles * 20 ? 0
                : pixel >= (tileCount - halfTiles) * 20 ? screenSize - tileCount * 20
                : screenSize / 2 - pixel - 10;
    }

    /**
     * Attempts one step in pendingAction's direction and sets currentAction to -1 (walk), 6 (stop)
     * or a tile code (blocked). Any warp, push or move-state change it causes is recorded in mode,
     * objects and moveMode for isModal to carry out.
     */
    private void moveBy(int dx, int dy) {
        stepX = (byte) dx;
        stepY = (byte) dy;
        // The whole 20×20 box must stay inside the map's pixel size; otherwise the else branch
        // stops the step.
        if (posX + stepX >= 0 && posX + stepX + 19 < pixelWidth && posY + stepY >= 0 && posY + stepY + 19 < pixelHeight) {
            tileX = (byte) (stepX >= 0 ? (posX + 19 + stepX) / 20 : (posX + stepX) / 20);
            tileY = (byte) (stepY >= 0 ? (posY + 19 + stepY) / 20 : (posY + stepY) / 20);
            byte action;
            resolved: {
                // In mode 10 with moveMode 5, collisions are ignored entirely and the step always
                // goes ahead.
                if (mode == 10 && moveMode == 5) {
                    action = -1;
                } else {
                    byte row = findRowAt(objects);
                    if (row != -1) {
                        if (objects[row][8] == 1) {
                            // Pushable object: move it if the tile behind is free.
                            if (checkPassable(pushOffsets[pendingAction][0] << 1, pushOffsets[pendingAction][1] << 1) == -1) {
                                objects[row][0] += pushOffsets[pendingAction][0] / 20;
                                objects[row][1] += pushOffsets[pendingAction][1] / 20;
                                objects[row][6] = 1;
                                setState(1);
                                action = -1;
                                break resolved;
                            }
                            mainCanvas.clearKey();
                            action = 6;
                            break resolved;
                        }
                        if (objects[row][4] == 1 || objects[row][4] == 3) {
                            // A solid object with a message stops the player without a slide (6);
                            // one without a message counts as a wall (1), so the corner slide can
                            // take over.
                            action = objects[row][5] > 0 ? (byte) 6 : (byte) 1;
                            break resolved;
                        }
                    }
                    byte trigger = findRowAt(triggerRows);
                    if (trigger != -1 && (triggerRows[trigger][4] == 1 || triggerRows[trigger][4] == 3)) {
                        action = 1;
                    } else {
                        byte warp = findRowAt(warpRows);
                        // A warp fires when the player faces the direction in its column 2 (kinds
                        // 0 and 1), or always for kind 2 with column 2 equal to 0. Mode 5 waits
                        // for the step to finish before isModal switches to mode 6.
                        if (warp != -1 && (pendingAction == warpRows[warp][2] && warpRows[warp][5] != 2
                                || warpRows[warp][5] == 2 && warpRows[warp][2] == 0)) {
                            mainCanvas.clearKey();
                            mode = 5;
                            nextMode = mode;
                            targetIndex = warp;
                            action = -1;
                        } else if (findRowAt(chestRows) != -1) {
                            action = 6;
                        } else {
                            // A walkable tile (-1) restores walking once the step ends. Codes 3
                            // and 4 queue the matching move state through deferredMode, unless the
                            // player is already in state 5.
                            action = (byte) tiles[tileX][tileY];
                            switch (action) {
                                case -1:
                                    if (moveMode != 5) {
                                        deferredMode = 0;
                                    }
                                    break;
                                case 3:
                                    deferredMode = 3;
                                    break;
                                case 4:
                                    deferredMode = 4;
                                    break;
                                default:
                                    break;
                            }
                            // Entering or leaving a code-3 or code-4 tile starts a step in that
                            // state at once. lastAction keeps the previous code, so the first step
                            // off such a tile still uses its state.
                            if (lastAction != 3 && action != 3) {
                                if (lastAction != 4 && action != 4) {
                                    if (action == -1) {
                                        if (moveMode != 5) {
                                            setState(0);
                                        }
                                        lastAction = action;
                                        action = -1;
                                    }
                                } else {
                                    setState(4);
                                    lastAction = action;
                                    action = -1;
                                }
                            } else {
                                setState(3);
                                lastAction = action;
                                action = -1;
                            }
                        }
                    }
                }
            }
            currentAction = action;
            // A free step resets frameIndex to 0, which makes isModal run frameCount ticks of
            // movement.
            if (-1 == currentAction) {
                frameIndex = 0;
            } else if (6 == currentAction) {
                stepX = 0;
                stepY = 0;
            } else {
                // Slide around corners when only one side of the step is blocked.
                int firstFree = checkPassable(routeTable[pendingAction][4], routeTable[pendingAction][5]) == -1
                        && checkPassable(routeTable[pendingAction][0], routeTable[pendingAction][1]) == -1 ? 1 : 0;
                if (firstFree != (checkPassable(routeTable[pendingAction][6], routeTable[pendingAction][7]) == -1
                        && checkPassable(routeTable[pendingAction][2], routeTable[pendingAction][3]) == -1 ? 1 : 0)) {
                    if (retryCount < 2) {
                        retryCount++;
                    } else {
                        retryCount = 0;
                        if (moveMode != 5) {
                            moveMode = 0;
                        }
                        frameIndex = 0;
                        byte direction;
                        if (firstFree != 0) {
                            direction = routeTable[pendingAction][8];
                        } else {
                            direction = routeTable[pendingAction][9];
                        }
                        // The slide takes a full step in the fallback direction using the current
                        // moveMode's speed and sequence, and turns the player to face it.
                        stepX = moveTable[moveMode][direction][0];
                        stepY = moveTable[moveMode][direction][1];
                        frameCount = (byte) moveSeqs[moveMode].length;
                        actionType = direction;
                        updateDirection();
                    }
                } else {
                    stepX = 0;
                    stepY = 0;
                }
            }
        } else {
            // At the map edge the player stops. A kind-0 warp under the player that matches the
            // facing still fires, which is how edge exits work.
            stepX = 0;
            stepY = 0;
            tileX = getColumn();
            tileY = getRow();
            byte warp = findRowAt(warpRows);
            if (warp != -1 && warpRows[warp][5] == 0 && pendingAction == warpRows[warp][2]) {
                mode = 5;
                nextMode = mode;
                targetIndex = warp;
            }
        }
    }

    /**
     * Appends a new pet and tries to add it to the fighting party. For groups below 45 in
     * collection mode 0, it marks the group as unlocked. When the field or uiState 120 is active
     * and the group was new, it also queues a reveal in the first free revealSlots pair (group, -1
     * free) and opens the collection panel.
     */
    private void spawnUnit(int type, int level, int grade, int variant) {
        BattleUnit unit = new BattleUnit();
        unit.place(type, level, grade, variant, 1);
        pets[unitCount] = unit;
        unitCount++;
        toggleFighting(unit, false);
        if ((mainCanvas.screenId == 30 || mainCanvas.uiState == 120) && mainCanvas.petScreen.collectionMode == 0
                && unit.group < 45 && mainCanvas.petScreen.unlockFlags[unit.group] == 0) {
            for (int i = 0; i < mainCanvas.petScreen.revealSlots.length / 2; i++) {
                if (mainCanvas.petScreen.revealSlots[(i << 1) + 1] == -1) {
                    mainCanvas.petScreen.revealSlots[i << 1] = (byte) unit.group;
                    mainCanvas.petScreen.revealSlots[(i << 1) + 1] = 0;
                    // Setting i to the array length ends the loop after the first free pair, so
                    // only one reveal is queued per pet.
                    i = mainCanvas.petScreen.revealSlots.length;
                    GameUtils.scrollTicks = 1;
                    showCollection = true;
                }
            }
            mainCanvas.petScreen.unlockFlags[unit.group] = 1;
        }
        // Covers the other screens, so the unlock flag is set whichever screen is showing, but
        // without the reveal animation.
        if (mainCanvas.screenId != 30 && mainCanvas.petScreen.collectionMode == 0 && unit.group < 45
                && mainCanvas.petScreen.unlockFlags[unit.group] == 0) {
            mainCanvas.petScreen.unlockFlags[unit.group] = 1;
        }
        unit.recalcDerived();
    }

    /**
     * Draws fixed and pushable objects from their GameData.animStates entry; index [0] is a frame
     * pair index and [2] the flip. Column 4 value 4 (hidden) draws nothing.
     */
    private void drawFixedEntity(int index, byte[][] rows, int layer) {
        if (rows[index][4] != 4) {
            spriteGroup = rows[index][2];
            drawAnimFrame(spriteGroup, GameData.spriteAnims[spriteGroup][Math.abs(rows[index][7])][GameData.animStates[layer][index][0] << 1],
                    screenXOf(rows[index][0]), screenYOf(rows[index][1]), GameData.animStates[layer][index][2]);
        }
    }

    /**
     * Writes a full table with its count and row lengths, the format readFlagRows reads back from
     * a saved blob.
     */
    private static void writeRowTable(ByteArrayOutputStream stream, byte[][] rows) {
        try {
            stream.write(rows.length);
            for (int i = 0; i < rows.length; i++) {
                stream.write(rows[i].length);
                stream.write(rows[i]);
            }
        } catch (Exception e) {}
    }

    /**
     * True when the player's y is more than one tile above the row's y, for example row 5
     * (threshold 80) with posY 90. paint draws such rows before the player, so the player covers
     * them.
     */
    private boolean isAboveRow(byte[] row) {
        return posY > row[1] * 20 - 20;
    }

    /**
     * Advances a walking object by one tick and returns its path, or null when it is not walking.
     * Every 4 ticks it completes a tile step. Then it either repeats the current pair's direction,
     * moves on to the next (direction, repeat) pair, or ends the path. The object's tile is
     * updated at the start of each step, which is why the draw offsets count back toward zero.
     */
    private byte[] advanceWalker(int index) {
        byte kind = objects[index][2];
        if (walkPaths[index] != null) {
            if (unitState[index][1] != 100) {
                unitState[index][1]++;
            }
            if (unitState[index][2] != 100) {
                unitState[index][2]++;
            }
            byte remaining = 0;
            byte[] path = null;
            // Frames per walk cycle: half the length of the facing's (frame, duration) array.
            // Facings above 5 are clamped to animation 5.
            frameTotal = GameData.spriteAnims[kind][unitState[index][0] + 3 > 5 ? 5 : unitState[index][0] + 3].length / 2;
            if (unitState[index][2] >= 4) {
                unitState[index][2] = 100;
                walkPaths[index][1]--;
                remaining = walkPaths[index][1];
                path = walkPaths[index];
                // The repeat count went below zero: the head pair is dropped. A path of at least
                // two pairs carries on in the next direction; a path of one pair ends, and the
                // object goes idle facing its last direction.
                if (walkPaths[index][1] < 0) {
                    if (walkPaths[index].length >= 4) {
                        byte[] rest = new byte[walkPaths[index].length - 2];
                        System.arraycopy(walkPaths[index], 2, rest, 0, rest.length);
                        walkPaths[index] = rest;
                        walkPaths[index][1]--;
                        if (walkPaths[index][1] >= 0) {
                            unitState[index][2] = 0;
                            unitState[index][0] = walkPaths[index][0];
                            if (scriptRunner.waitFlag != 0) {
                                objects[index][7] = pathFacings[index][0];
                            } else {
                                objects[index][7] = (byte) (unitState[index][0] + 3 > 5 ? -5 : unitState[index][0] + 3);
                            }
                            objects[index][0] += directionDx[walkPaths[index][0]];
                            objects[index][1] += directionDy[walkPaths[index][0]];
                        }
                    } else {
                        walkPaths[index] = null;
                        unitState[index][1] = 100;
                        unitState[index][2] = 100;
                        if (scriptRunner.waitFlag != 0) {
                            objects[index][7] = pathFacings[index][1];
                        } else {
                            // At the end of a path, direction 3 maps to facing -2 (direction 2
                            // flipped); other directions are used as they are.
                            objects[index][7] = unitState[index][0] == 3 ? (byte) -2 : unitState[index][0];
                            animations[index][0] = 0;
                        }
                        // If the player was riding this object, reaching the end releases the
                        // player and returns to free mode.
                        if (ridingSlot != -1) {
                            ridingSlot = -1;
                            mode = 0;
                        }
                    }
                } else {
                    unitState[index][2] = 0;
                    unitState[index][0] = walkPaths[index][0];
                    if (scriptRunner.waitFlag != 0) {
                        objects[index][7] = pathFacings[index][0];
                    } else {
                        objects[index][7] = (byte) (unitState[index][0] + 3 > 5 ? -5 : unitState[index][0] + 3);
                    }
                    objects[index][0] += directionDx[walkPaths[index][0]];
                    objects[index][1] += directionDy[walkPaths[index][0]];
                }
            }
            // The frame counter wraps back to 0 while the path continues, so the walk cycle loops.
            // It stops at 100 only when the final pair has run out.
            if (unitState[index][1] >= frameTotal) {
                unitState[index][1] = 100;
                if (remaining < 0 && path.length < 4) {
                    walkPaths[index] = null;
                    unitState[index][1] = 100;
                } else {
                    unitState[index][1] = 0;
                }
            }
        } else {
            // Idle objects run out their remaining frames. Short animations of 4 or fewer frames
            // are stopped at once.
            if (unitState[index][1] != 100 && unitState[index][1] < frameTotal) {
                if (frameTotal > 4) {
                    unitState[index][1]++;
                }
                if (unitState[index][2] < 4) {
                    unitState[index][2]++;
                }
            }
            if (frameTotal <= 4) {
                unitState[index][1] = 100;
                unitState[index][2] = 100;
            } else if (unitState[index][1] >= frameTotal) {
                unitState[index][1] = 100;
                unitState[index][2] = 100;
            }
        }
        return walkPaths[index];
    }

    /**
     * Chest and warp tables: when the map has saved state, the whole table comes from the blob
     * written by writeRowTable; otherwise it comes from the map data at readOffset.
     */
    private byte[][] readFlagRows(byte[] data) {
        byte[][] rows;
        if (dataFlags[mapId << 1] > 0) {
            byte[] blob = mapBlobs[mapId];
            rows = new byte[blob[GameUtils.blobOffset++]][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new byte[blob[GameUtils.blobOffset++]];
                for (int j = 0; j < rows[i].length; j++) {
                    rows[i][j] = blob[GameUtils.blobOffset++];
                }
            }
        } else {
            rows = new byte[data[GameUtils.readOffset++]][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new byte[data[GameUtils.readOffset++]];
                for (int j = 0; j < rows[i].length; j++) {
                    rows[i][j] = data[GameUtils.readOffset++];
                }
            }
        }
        return rows;
    }

    /**
     * Picks a random wander target within randomRange of the home tile, which is shifted left by 4
     * (×16). Home x 3 with range 24 gives 48 + nextRandom(48) - 24.
     */
    private void resetMonsterTarget(int pos, int row) {
        int targetX = (monsterRows[row] << 4) + GameUtils.nextRandom(randomRange << 1) - randomRange;
        int targetY = (monsterRows[row + 1] << 4) + GameUtils.nextRandom(randomRange << 1) - randomRange;
        monsterPos[pos + 3] = (short) targetX;
        monsterPos[pos + 4] = (short) targetY;
    }

    /**
     * Moves a monster toward a point by speed on each axis. When both axes differ, speed drops by
     * one so diagonal moves are not faster. An axis closer than speed does not move, so the
     * monster stops within speed pixels. Example: speed 3 from (100,50) to (90,60) moves to
     * (98,52).
     */
    private void stepMonster(int pos, int targetX, int targetY, int speed) {
        if (speed > 1 && monsterPos[pos + 1] != targetX && monsterPos[pos + 2] != targetY) {
            speed--;
        }
        if (monsterPos[pos + 1] - targetX >= speed) {
            monsterPos[pos + 1] -= speed;
        } else if (monsterPos[pos + 1] - targetX <= -speed) {
            monsterPos[pos + 1] += speed;
        }
        if (monsterPos[pos + 2] - targetY >= speed) {
            monsterPos[pos + 2] -= speed;
        } else if (monsterPos[pos + 2] - targetY <= -speed) {
            monsterPos[pos + 2] += speed;
        }
    }

    private boolean isBelowRow(byte[] row) {
        return posY <= row[1] * 20 - 20;
    }

    /**
     * Sets the loading progress 0..8 and repaints. paint in mode 6 turns it into curtain bars of
     * progress × 20 pixels, so 8 closes the screen down to the middle.
     */
    private void setProgressAndRefresh(int progress) {
        mainCanvas.progressValue = (byte) progress;
        mainCanvas.requestRepaint();
    }

    /**
     * Draws the collection panel for one revealSlots pair; slot is the even index. Unlocked icons
     * are drawn, but the icon being revealed waits until its pair state becomes 1. While the state
     * is 0, a copy flies toward (120,130), halving the distance each frame.
     */
    private void drawCollectionPanel(int slot) {
        GameUtils.loadSpriteSet(102);
        for (int i = 0; i < 6; i++) {
            MainCanvas.drawSprite(screenGraphics, 102, 0, 120, 130, i);
        }
        GameUtils.drawRoundedPanel(2, 230, 236, 88);
        for (int i = 0; i < 27; i++) {
            if (mainCanvas.petScreen.unlockFlags[i] == 1 && i == mainCanvas.petScreen.revealSlots[slot]
                    && mainCanvas.petScreen.revealSlots[slot + 1] == 1) {
                MainCanvas.drawSprite(screenGraphics, 102, 0, 120, 130, i + 6);
            } else if (mainCanvas.petScreen.unlockFlags[i] == 1 && i != mainCanvas.petScreen.revealSlots[slot]) {
                MainCanvas.drawSprite(screenGraphics, 102, 0, 120, 130, i + 6);
            }
        }
        // scrollTicks is set to 1 whenever a new reveal starts, so the name text is laid out once
        // per reveal rather than on every frame.
        if (GameUtils.scrollTicks == 1) {
            short petId = mainCanvas.petScreen.revealSlots[slot];
            GameUtils.layoutText(new StringBuffer().append(MainCanvas.monsterNames[petId]).append("\uff1a#\u56de")
                    .append(PetScreen.stageNames[petId]).toString(), 223, 0);
        }
        GameUtils.drawScrollingText(60, 8, 237, 3);
        mainCanvas.drawLeftButton(screenGraphics);
        mainCanvas.drawRightButton(screenGraphics);
        if (mainCanvas.petScreen.revealSlots[slot + 1] == 0) {
            MainCanvas.drawSprite(screenGraphics, 102, 0, openX, openY, 6 + mainCanvas.petScreen.revealSlots[slot]);
            openX += (120 - openX) / 2;
            openY += (130 - openY) / 2;
            // From 0, openX goes 60, 90, 105, 112, 116, 118, 119 and then stays at 119, because
            // (120 - 119) / 2 is 0. The parity term treats 119 + 1 as arrived. The icon then holds
            // for openTimer frames before the reveal is marked done.
            if (openX + (120 - openX) % 2 == 120 && openY + (130 - openY) % 2 == 130) {
                if (openTimer-- == 0) {
                    mainCanvas.petScreen.revealSlots[slot + 1] = 1;
                    openY = 0;
                    openX = 0;
                    openTimer = 25;
                    GameUtils.scrollTicks = 1;
                }
            }
        }
    }

    /**
     * Starts a step in a move state: resets frameIndex and takes frameCount and the per-tick step
     * from that state's tables for pendingAction.
     */
    private void setState(int state) {
        frameIndex = 0;
        moveMode = (byte) state;
        frameCount = (byte) moveSeqs[state].length;
        stepX = moveTable[moveMode][pendingAction][0];
        stepY = moveTable[moveMode][pendingAction][1];
        updateDirection();
    }

    /**
     * Reads /data/map/<mapNumber>.mid. It skips 6 bytes, reads a size byte n, then n-byte
     * little-endian fields: one discarded value, columns and rows. Three layers follow with type
     * bytes 1, 2 and 3. A type out of order ends the load early and leaves later layers null; any
     * exception is swallowed and leaves the map partly loaded.
     */
    private void loadMapFile(int mapNumber) {
        byte[] shortBuf = new byte[2];
        byte[] intBuf = new byte[4];
        this.lowerLayer = null;
        this.upperLayer = null;
        try {
            String path = new StringBuffer().append("/data/map/").append(mapNumber).append(".mid").toString();
            DataInputStream stream = new DataInputStream(ContextHolder.getResourceAsStream(getClass(), path));
            stream.skip(6L);
            byte[] valueBuf = new byte[stream.readByte()];
            stream.read(valueBuf);
            stream.read(valueBuf);
            mapCols = (short) GameUtils.readLittleEndian(valueBuf);
            stream.read(valueBuf);
            mapRows = (short) GameUtils.readLittleEndian(valueBuf);
            pixelWidth = (short) (mapCols * 20);
            pixelHeight = (short) (mapRows * 20);
            tiles = new short[mapCols][mapRows];
            clearTileGrid();
            // Each entry is x, y and a 2-byte value. The file's y counts from the bottom, so rows
            // - 1 - y turns it top-down. Layer 2 is not kept as cells: it fills the collision grid
            // with value >> 3.
            for (int layer = 0; layer < 3; layer++) {
                byte type = stream.readByte();
                if (type != layer + 1) {
                    stream.close();
                    return;
                }
                stream.read(intBuf);
                int count = (int) GameUtils.readLittleEndian(intBuf);
                switch (type) {
                    case 1:
                        this.lowerLayer = new short[count * 3];
                        break;
                    case 2:
                        break;
                    case 3:
                        this.upperLayer = new short[count * 3];
                        break;
                    default:
                        return;
                }
                int total = count * 3;
                short pos = 0;
                while (pos < total) {
                    stream.read(valueBuf);
                    short x = (short) GameUtils.readLittleEndian(valueBuf);
                    stream.read(valueBuf);
                    short y = (short) (mapRows - 1 - GameUtils.readLittleEndian(valueBuf));
                    stream.read(shortBuf);
                    short value = (short) GameUtils.readLittleEndian(shortBuf);
                    switch (type) {
                        case 1:
                            this.lowerLayer[pos++] = x;
                            this.lowerLayer[pos++] = y;
                            this.lowerLayer[pos++] = value;
                            continue;
                        case 2:
                            pos += 3;
                            tiles[x][y] = (short) (value >> 3);
                            continue;
                        case 3:
                            this.upperLayer[pos++] = x;
                            this.upperLayer[pos++] = y;
                            this.upperLayer[pos++] = value;
                            continue;
                        default:
                            continue;
                    }
                }
            }
            stream.close();
            return;
        } catch (Exception e) {}
    }

    /**
     * Plays the enter (event 11, animation 6) or leave (event 12, animation 7) animation of sprite
     * 74. Mode 10 blocks input until drawPlayer finishes it and switches to state 5 or 0.
     */
    private void startEvent(int eventMode) {
        GameUtils.loadSprite(74);
        int animation = eventMode == 11 ? 6 : 7;
        GameData.resetAnim(GameData.playerAnim, GameData.spriteAnims[74][animation], 0);
        moveMode = (byte) eventMode;
        deferredMode = -1;
        frameIndex = 100;
        mode = 10;
    }

    /**
     * Draws the script runner's current sprite on one layer: flag / 2 picks the layer, with 0 over
     * everything and 1 just above the lower tiles. An odd flag flips the sprite. When the
     * animation ends, its slot and the magic images are freed and the sprite is dropped.
     */
    private void drawAreaEffect(int layer) {
        if (null != scriptRunner.sprite) {
            int flip = scriptRunner.sprite.flag != 1 && scriptRunner.sprite.flag != 3 ? 0 : 1;
            if (scriptRunner.sprite.flag / 2 == layer && null != GameData.spriteAnims[106 + scriptRunner.lastSpriteId]) {
                if (scriptRunner.sprite.endsWithin(0)) {
                    MainCanvas.clearSlot(106 + scriptRunner.lastSpriteId);
                    for (int i = 0; i < GameData.magicImages.length; i++) {
                        GameData.magicImages[i] = null;
                    }
                    scriptRunner.sprite = null;
                } else {
                    MainCanvas.drawSprite(screenGraphics, 106 + scriptRunner.lastSpriteId, flip, scriptRunner.sprite.offsetX,
                            scriptRunner.sprite.offsetY,
                            GameData.spriteAnims[106 + scriptRunner.lastSpriteId][scriptRunner.sprite.actionIndex][scriptRunner.sprite.frameIndex << 1]);
                    scriptRunner.sprite.advance();
                }
            }
        }
    }

    /**
     * Builds animation state for the three row tables at layers 0, 1 and 2, matching the layer
     * arguments drawEntity and refreshRecord use. It also loads the player, chest, marker and
     * monster sprites.
     */
    private void loadTables() {
        initEffectTable(objects, 0);
        initEffectTable(itemRows, 1);
        initEffectTable(triggerRows, 2);
        GameUtils.loadSprite(0);
        GameUtils.loadSprite(75);
        GameUtils.loadSpriteSet(94);
        GameUtils.loadSpriteSet(96);
        GameUtils.loadSpriteSet(126);
    }

    /**
     * Reads this map's entry from data file 0: a count-prefixed rowIndexes list, then the five row
     * tables in fixed order. Both read cursors are reset first, and a saved blob is fetched from
     * record 10+mapId if none is cached yet.
     */
    private void loadMapTables() {
        GameUtils.readOffset = 0;
        GameUtils.blobOffset = 0;
        byte[] data = GameUtils.extractEntry(MainCanvas.loadData(0), mapId);
        byte[] indexes = new byte[data[GameUtils.readOffset++]];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = data[GameUtils.readOffset++];
        }
        rowIndexes = indexes;
        if (null == mapBlobs[mapId]) {
            mapBlobs[mapId] = GameUtils.recordStoreAccess(10 + mapId, null, 1);
        }
        objects = readRows(data);
        // Each object starts facing direction 1 with its frame and step counters idle (100).
        // walkPaths, pathFacings and animations are rebuilt to the new object count.
        unitState = new byte[objects.length][4];
        for (int i = unitState.length - 1; i >= 0; i--) {
            unitState[i][0] = 1;
            unitState[i][1] = 100;
            unitState[i][2] = 100;
        }
        itemRows = readRows(data);
        triggerRows = readRows(data);
        chestRows = readFlagRows(data);
        warpRows = readFlagRows(data);
        walkPaths = new byte[objects.length][];
        pathFacings = new byte[objects.length][2];
        animations = new short[objects.length][2];
    }

    /**
     * Packs this map's changed rows into its blob: three flagged-row sections, then the chest and
     * warp tables in full. This is the order readRows and readFlagRows read back.
     */
    private void saveMapState() {
        this.mapBlobs[this.mapId] = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeRows(stream, objects);
        writeRows(stream, itemRows);
        writeRows(stream, triggerRows);
        writeRowTable(stream, chestRows);
        writeRowTable(stream, warpRows);
        mapBlobs[mapId] = stream.toByteArray();
        // Flag in dataFlags marks the map as having saved state; mapDirty marks the blob as
        // needing a write at the next save.
        dataFlags[this.mapId << 1] = 1;
        mapDirty[this.mapId] = 1;
    }

    /**
     * Sets up the loaded map: module images only when the area changes, then the tile file, then
     * the camera centred on the player's current tile (so the position must already be set). It
     * also sets the scroll window and builds the minimap buffer and markers for mapScreen.
     */
    private void loadMap() {
        byte prevArea = findGroupOf(prevMapId, areaData);
        byte area = findGroupOf(this.mapId, areaData);
        areaIndex = area;
        if (prevArea != area) {
            this.mainCanvas.clearSlots();
            loadModuleData();
        }
        loadMapFile(mapId);
        cameraX = centerOffset(getColumn(), mapCols, 12, 6, 240, 20);
        cameraY = centerOffset(getRow(), mapRows, 16, 8, 320, 20);
        pixelWidth = (short) (mapCols * 20);
        pixelHeight = (short) (mapRows * 20);
        // The camera scrolls only while the player is inside [110, width - 130] horizontally and
        // [150, height - 170] vertically. A 30-column (600 px) map gives an x window of 110..470.
        scrollMinX = 110;
        scrollMaxX = (short) (pixelWidth - 120 - 10);
        scrollMinY = 150;
        scrollMaxY = (short) (pixelHeight - 160 - 10);
        MapScreen mapScreen = this.mainCanvas.mapScreen;
        // Builds the minimap back buffer at two pixels per tile in each direction, with one value
        // for walkable tiles (-1) and another for the rest.
        if (tiles != null) {
            mapScreen.bufferHeight = tiles[0].length << 1;
            mapScreen.bufferWidth = tiles.length << 1;
            int[] pixels = new int[mapScreen.bufferHeight * mapScreen.bufferWidth];
            for (int i = 0; i < mapScreen.markers.length; i++) {
                mapScreen.markers[i][0] = -1;
            }
            for (int i = 0; i < pixels.length - mapScreen.bufferHeight; i += 2) {
                if (tiles[i % mapScreen.bufferWidth / 2][i / mapScreen.bufferWidth / 2] == -1) {
                    pixels[i] = -2131755009;
                    pixels[i + 1] = -2131755009;
                    pixels[i + mapScreen.bufferHeight] = -2131755009;
                    pixels[i + mapScreen.bufferHeight + 1] = -2131755009;
                } else {
                    pixels[i] = Integer.MIN_VALUE;
                    pixels[i + 1] = Integer.MIN_VALUE;
                    pixels[i + mapScreen.bufferHeight] = Integer.MIN_VALUE;
                    pixels[i + mapScreen.bufferHeight + 1] = Integer.MIN_VALUE;
                }
                if ((i + 1) % mapScreen.bufferHeight == 0) {
                    i += mapScreen.bufferHeight;
                }
            }
            mapScreen.backBuffer = pixels;
            byte marker = 0;
            // Markers come from mapScreen.game.townScreen.objects: kind 25 gives marker type 0,
            // and kinds 7 to 10 give type 1. Facings 0..3 map to 0, 2, 3, 1, and a negative facing
            // is treated as 3.
            byte[][] mapObjects = mapScreen.game.townScreen.objects;
            for (int i = 0; i < mapObjects.length; i++) {
                byte[] directions = {0, 2, 3, 1};
                if (mapObjects[i][2] == 25) {
                    mapScreen.markers[marker][0] = 0;
                    mapScreen.markers[marker][1] = mapObjects[i][0];
                    mapScreen.markers[marker][2] = mapObjects[i][1];
                    mapScreen.markers[marker][3] = directions[mapObjects[i][7] < 0 ? (byte) 3 : mapObjects[i][7]];
                    marker++;
                } else if (mapObjects[i][2] == 7 || mapObjects[i][2] == 8 || mapObjects[i][2] == 9 || mapObjects[i][2] == 10) {
                    mapScreen.markers[marker][0] = 1;
                    mapScreen.markers[marker][1] = mapObjects[i][0];
                    mapScreen.markers[marker][2] = mapObjects[i][1];
                    mapScreen.markers[marker][3] = directions[mapObjects[i][7] < 0 ? (byte) 3 : mapObjects[i][7]];
                    marker++;
                }
            }
        }
    }

    /**
     * Picks the music track from the group that lists mapId. A map in no group keeps track 0, and
     * a map in several groups takes the last one.
     */
    private void updateAreaMusic() {
        byte[][] areas = new byte[4][];
        areas[0] = new byte[]{1, 2, 4, 5, 6, 9, 13, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 66, 67, 68, 75, 76, 77, 78, 79, 80};
        areas[1] = new byte[]{14, 15, 16, 17, 18, 19, 20, 21, 22, 41, 42, 43, 44, 45, 46, 47, 48, 49, 69, 70, 71};
        areas[2] = new byte[]{0, 3, 7, 8, 10, 11, 12, 28, 29, 30, 31, 32, 33, 60, 61, 62};
        areas[3] = new byte[]{23, 24, 25, 26, 27, 34, 35, 36, 37, 38, 39, 40, 63, 64, 65, 72, 73, 74};
        byte index = 0;
        for (int i = 0; i < areas.length; i++) {
            for (int j = 0; j < areas[i].length; j++) {
                if (mapId == areas[i][j]) {
                    index = (byte) i;
                }
            }
        }
        mainCanvas.playTrack(index);
        mainCanvas.soundManager.currentTrack = index;
    }

    /**
     * Keeps a map larger than the screen from showing space past its edges. Only the first
     * matching case is fixed on each call, because the checks form an else-if chain.
     */
    private void clampCamera() {
        if (cameraY + pixelHeight < 320 && mapRows > 16) {
            cameraY = 320 - mapRows * 20;
        } else if (cameraY > 0 && mapRows > 16) {
            cameraY = 0;
        } else if (cameraX > 0 && mapCols > 12) {
            cameraX = 0;
        } else if (cameraX + pixelWidth < 240 && mapCols > 12) {
            cameraX = 240 - mapCols * 20;
        }
    }

    /**
     * Draws the player according to moveMode. States 0 and 1 walk with group 0, 3 and 4 use group
     * 13, 10 plays group 11 once at the saved position, 5 uses group 74, and 11 and 12 play the
     * enter and leave animations, after which control returns to free movement.
     */
    private void drawPlayer() {
        drawShadow(-1, true);
        if (moveMode != 1 && moveMode != 0) {
            if (moveMode != 3 && moveMode != 4) {
                if (moveMode == 10) {
                    spriteGroup = 11;
                    GameUtils.loadSprite(11);
                    drawAnimFrame(spriteGroup, GameData.spriteAnims[spriteGroup][0][GameData.playerAnim[0] << 1],
                            screenXOf(GameData.playerAnim[3]), screenYOf(GameData.playerAnim[4]), GameData.playerAnim[2] ^ 1);
                    short[] anim = GameData.playerAnim;
                    short[] frames = GameData.spriteAnims[spriteGroup][0];
                    // One-shot animation: when the frame's countdown runs out, the next frame is
                    // taken; past the last frame the player returns to moveMode 0.
                    if (anim[1] <= 0) {
                        anim[0]++;
                        if (anim[0] >= frames.length / 2) {
                            moveMode = 0;
                            anim[0] = 0;
                        }
                        anim[1] = frames[(anim[0] << 1) + 1];
                    }
                    anim[1]--;
                } else if (moveMode == 5) {
                    spriteGroup = 74;
                    GameUtils.loadSprite(74);
                    if (frameIndex != 100) {
                        short frame = GameData.spriteAnims[spriteGroup][Math.abs(lookDir)][actionType == 2 ? animTick % 4 / 2 << 1 : 0];
                        drawAnimFrame(spriteGroup, frame, cameraX + posX + 10, cameraY + posY + 20, actionType == 4 ? 1 : 0);
                    } else {
                        int animation = (actionType == 4 ? 3 : actionType) + 2;
                        short frame = GameData.spriteAnims[spriteGroup][animation][animTick % 4 / 2 << 1];
                        drawAnimFrame(spriteGroup, frame, cameraX + posX + 10, cameraY + posY + 20, actionType == 4 ? 1 : 0);
                    }
                } else if (moveMode == 11 || moveMode == 12) {
                    spriteGroup = 74;
                    GameUtils.loadSprite(74);
                    int animation = moveMode == 11 ? 6 : 7;
                    short frame = GameData.spriteAnims[spriteGroup][animation][GameData.playerAnim[0] << 1];
                    drawAnimFrame(spriteGroup, frame, cameraX + posX + 10, cameraY + posY + 20, 0);
                    short[] anim = GameData.playerAnim;
                    short[] frames = GameData.spriteAnims[spriteGroup][animation];
                    if (anim[1] <= 0) {
                        anim[0]++;
                        // After the enter or leave animation the player faces direction 3,
                        // switches to state 5 (after entering) or 0 (after leaving), and gets back
                        // free mode and an idle frame.
                        if (anim[0] >= frames.length / 2) {
                            pendingAction = 3;
                            actionType = 3;
                            deferredMode = -1;
                            if (moveMode == 11) {
                                setState(5);
                            } else if (moveMode == 12) {
                                setState(0);
                            }
                            mode = 0;
                            frameIndex = 100;
                            anim[0] = 0;
                        }
                        anim[1] = frames[(anim[0] << 1) + 1];
                    }
                    anim[1]--;
                }
            } else {
                spriteGroup = 13;
                GameUtils.loadSprite(13);
                if (frameIndex == 100) {
                    drawAnimFrame(spriteGroup, 0, cameraX + posX + 10, cameraY + posY + 20, actionType == 3 ? 1 : 0);
                } else {
                    drawAnimFrame(spriteGroup, currentFrame, cameraX + posX + 10, cameraY + posY + 20, actionType == 3 ? 1 : 0);
                }
            }
        } else {
            spriteGroup = 0;
            // While stepping, the walk frames cycle with animTick % 6. Standing uses lookDir's
            // animation and animates only when the facing is 2.
            if (frameIndex != 100) {
                if (moveMode == 0) {
                    spriteGroup = 0;
                }
                int animation = (actionType == 4 ? 3 : actionType) + 2;
                short frame = GameData.spriteAnims[spriteGroup][animation][animTick % 6 << 1];
                drawAnimFrame(spriteGroup, frame, cameraX + posX + 10, cameraY + posY + 20, actionType == 4 ? 1 : 0);
            } else {
                int length = GameData.spriteAnims[spriteGroup][Math.abs(lookDir)].length;
                short frame = GameData.spriteAnims[spriteGroup][Math.abs(lookDir)][actionType == 2 ? animTick % length / 2 << 1 : 0];
                drawAnimFrame(spriteGroup, frame, cameraX + posX + 10, cameraY + posY + 20, lookDir < 0 ? 1 : 0);
            }
        }
    }

    /**
     * Turns actionType into a frame: 4 becomes -2 (direction 2 flipped), others become actionType
     * - 1, so 3 gives 2. lookDir keeps values above 4.
     */
    void updateDirection() {
        byte frame = (byte) (actionType == 4 ? -2 : actionType - 1);
        baseFrame = frame;
        currentFrame = frame;
        lookDir = lookDir > 4 ? lookDir : currentFrame;
    }

    /**
     * Loads this map's dialog texts and speaker names from data files 1 and 2, indexed by mapId.
     */
    private void loadTextData() {
        messages = GameUtils.decodeLines(GameUtils.extractEntry(MainCanvas.loadData(1), mapId));
        dialogNames = GameUtils.decodeLines(GameUtils.extractEntry(MainCanvas.loadData(2), mapId));
    }

    /**
     * Loads the area's module table and its images; the file names come from
     * moduleFiles[areaIndex].
     */
    private void loadModuleData() {
        byte[] data = GameUtils.readResource(new StringBuffer().append("/data/module/").append(areaIndex).append(".data").toString());
        GameUtils.readOffset = 0;
        tileSheet = GameUtils.readShortTable(data);
        tileImages = new Image[moduleFiles[areaIndex].length];
        for (int i = 0; i < moduleFiles[areaIndex].length; i++) {
            tileImages[i] = GameUtils.loadImage(new StringBuffer().append("/data/module/").append(moduleFiles[areaIndex][i])
                    .append(".png").toString());
        }
    }

    /**
     * Column of the player's top-left corner: posX 59 gives 2.
     */
    final byte getColumn() {
        return (byte) (posX / 20);
    }

    public final byte slotFor(int index) {
        // The low six bits hold the row number; the top two bits pick the table, see
        // getRecord.
        return (byte) (rowIndexes[index] & 0x3f);
    }

    /**
     * Passes a negative amount to addGold.
     */
    final void spendGold(int amount) {
        this.mainCanvas.addGold(-amount);
    }

    /**
     * Item 64 is paid out as count × 10 gold. Other items go to the pet screen's inventory.
     * Returns 1 on success or -1 when the inventory refuses the item, which drawChest uses to keep
     * the chest closed.
     */
    public final byte addItem(int item, int count) {
        int result;
        if (item == 64) {
            this.mainCanvas.showMessage(new StringBuffer().append("\u5f97\u5230\u91d1\u94b1").append(count * 10).toString(), 2);
            this.mainCanvas.gold += count * 10;
            result = 1;
        } else if (this.mainCanvas.petScreen.addItem(item, count) == 1) {
            this.mainCanvas.showMessage(new StringBuffer().append("\u83b7\u5f97").append(PetScreen.itemName((byte) item)).append(count)
                    .append("\u4e2a").toString(), 2);
            result = 1;
        } else {
            this.mainCanvas.showMessage("\u9053\u5177\u6570\u91cf\u5df2\u6ee1", 2);
            result = -1;
        }
        return (byte) result;
    }

    /**
     * Refuses a new monster with -1 when unitCount has reached maxUnits; otherwise shows a
     * message, adds the pet through spawnUnit and returns 1.
     */
    public final byte addMonsterCard(int type, int level, int grade, int variant) {
        int result;
        if (unitCount >= maxUnits) {
            mainCanvas.showMessage("\u70bc\u5996\u58f6\u5df2\u6ee1\uff0c\u4e0d\u80fd\u518d\u589e\u52a0\u5996\u517d", 0);
            result = -1;
        } else {
            mainCanvas.showMessage(new StringBuffer().append("\u83b7\u5f97\u5996\u517d").append(MainCanvas.monsterNames[(byte) type]).toString(), 0);
            spawnUnit(type, level, grade, variant);
            result = 1;
        }
        return (byte) result;
    }

    /**
     * Loading step handler while uiState is -10. A full load runs 3 steps, and on the last one
     * reads movement tables, the save record and the first map; a return from battle
     * (previousState -15) runs 2 steps. Returns -2 when loading is done, otherwise the runner's
     * result or this.result.
     */
    @Override
    public final int processAction(int step) {
        int result;
        if (mainCanvas.uiState == -10) {
            if (mainCanvas.previousState != -15) {
                animSteps = 3;
                result = mainCanvas.runLoadStep(step);
                if (step == animSteps) {
                    this.scriptRunner = new ScriptRunner(mainCanvas);
                    byte[] tables = MainCanvas.loadData(12);
                    ResourceReader.getInstance();
                    // Reading starts at byte 2 of data file 12. The second table read is
                    // discarded, so the following tables line up.
                    ResourceReader.readPosition = 2;
                    moveSeqs = ResourceReader.getInstance().readByteTable(tables, 0);
                    ResourceReader.getInstance().readByteTable(tables, 0);
                    moveTable = ResourceReader.getInstance().readByteTables(tables, 0);
                    directionDx = ResourceReader.getInstance().readByteArray(tables, 0);
                    directionDy = ResourceReader.getInstance().readByteArray(tables, 0);
                    routeTable = ResourceReader.getInstance().readByteTable(tables, 0);
                    pushOffsets = ResourceReader.getInstance().readByteTable(tables, 0);
                    prevMapId = -1;
                    GameUtils.recordStoreAccess(2, null, 0);
                    byte[] save = GameUtils.recordStoreAccess(2, null, 1);
                    // A first byte of -1 in record 2 means no save exists. A default record is
                    // written with the same field order saveProgress uses: the player starts on
                    // map 74 at tile (16,18) with 1000 gold.
                    if (save[0] == -1) {
                        save = new byte[30];
                        GameUtils.readOffset = 0;
                        GameUtils.writeByte(save, 74);
                        GameUtils.writeByte(save, 16);
                        GameUtils.writeByte(save, 18);
                        GameUtils.writeByte(save, 2);
                        GameUtils.writeByte(save, 6);
                        GameUtils.writeByte(save, 1);
                        GameUtils.writeByte(save, 0);
                        GameUtils.writeInt(save, 1000);
                        GameUtils.writeByte(save, 30);
                        GameUtils.writeByte(save, -1);
                        GameUtils.writeByte(save, -1);
                        GameUtils.writeByte(save, -1);
                        GameUtils.writeByte(save, 0);
                        GameUtils.writeByte(save, 0);
                        GameUtils.writeByte(save, -1);
                        GameUtils.writeByte(save, 0);
                        GameUtils.writeByte(save, -1);
                        GameUtils.writeByte(save, -1);
                        GameUtils.writeInt(save, 200);
                        GameUtils.writeByte(save, 10);
                        GameUtils.recordStoreAccess(2, save, 2);
                        this.scriptRunner.savedPositions = new short[82][];
                        GameUtils.recordStoreAccess(3, serializeShortTable(this.scriptRunner.savedPositions), 2);
                    } else {
                        // Reads back the table written by serializeShortTable: a count, then per
                        // row a length and little-endian shorts, where a length of 0 leaves the
                        // row null.
                        ByteArrayInputStream stream = new ByteArrayInputStream(GameUtils.recordStoreAccess(3, null, 1));
                        short[][] table = new short[stream.read()][];
                        for (int i = 0; i < table.length; i++) {
                            int length = stream.read();
                            if (length != 0) {
                                table[i] = new short[length];
                                for (int j = 0; j < table[i].length; j++) {
                                    table[i][j] = (short) (stream.read() | stream.read() << 8);
                                }
                            }
                        }
                        this.scriptRunner.savedPositions = table;
                    }
                    // Reads the save fields in the same order saveProgress writes them, so adding
                    // a field means changing both methods and the default record.
                    GameUtils.readOffset = 0;
                    mapId = GameUtils.readByte(save);
                    posX = GameUtils.readByte(save) * 20;
                    posY = GameUtils.readByte(save) * 20;
                    actionType = GameUtils.readByte(save);
                    baseFrame = GameUtils.readByte(save);
                    returnMapId = GameUtils.readByte(save);
                    returnEntry = GameUtils.readByte(save);
                    updateDirection();
                    mainCanvas.gold = GameUtils.readInt(save);
                    statG = GameUtils.readByte(save);
                    savedBytes[0] = GameUtils.readByte(save);
                    savedBytes[1] = GameUtils.readByte(save);
                    savedBytes[2] = GameUtils.readByte(save);
                    healRate = GameUtils.readByte(save);
                    statF = GameUtils.readByte(save);
                    mainCanvas.petScreen.collectionMode = GameUtils.readByte(save);
                    mainCanvas.petScreen.sellFlag = GameUtils.readByte(save);
                    mainCanvas.battleScene.tutorialStep = GameUtils.readByte(save);
                    mainCanvas.battleScene.captureStep = GameUtils.readByte(save);
                    mainCanvas.maxGold = GameUtils.readInt(save);
                    maxUnits = GameUtils.readByte(save);
                    byte[] flags = GameUtils.recordStoreAccess(8, null, 1);
                    dataFlags = ResourceReader.getInstance().readShorts(flags);
                    this.scriptRunner.loadEvents();
                    mapDirty = GameUtils.recordStoreAccess(1, null, 1);
                    // Maps marked dirty but not saved yet have their blobs loaded now so readRows
                    // can use them.
                    for (int i = 0; i < mapDirty.length; i++) {
                        if (mapDirty[i] == 1 && null == mapBlobs[i]) {
                            mapBlobs[i] = GameUtils.recordStoreAccess(i + 10, null, 1);
                        }
                    }
                    // The map tables must be read before loadMap, which centres the camera on the
                    // position read above. Area data is read in between because loadMap needs
                    // areaData and moduleFiles.
                    loadMapTables();
                    byte[] areaBytes = GameUtils.readResource("/data/module/area.data");
                    ResourceReader.readPosition = 0;
                    areaData = ResourceReader.getInstance().readByteTable(areaBytes, 0);
                    moduleFiles = ResourceReader.getInstance().readByteTable(areaBytes, 0);
                    loadMap();
                    loadTables();
                    loadMapData();
                    loadTextData();
                    arrowImages[0] = GameUtils.loadImage("/data/ui/left.png");
                    arrowImages[1] = GameUtils.loadImage("/data/ui/right.png");
                    updateAreaMusic();
                    result = -2;
                }
                return result;
            }
            // Returning from a battle needs only the tile modules and animation tables reloaded;
            // returnToMap then switches back to the map screen.
            animSteps = 2;
            if (step == 0) {
                loadModuleData();
            } else if (step == 1) {
                loadTables();
                returnToMap();
                return -2;
            }
        }
        result = this.result;
        return result;
    }

    /**
     * Fills party slots 0 and 3 with the first two fighting pets in pets order. Slots are not
     * cleared first, so callers such as closeMenu or toggleFighting handle units that have left.
     */
    public final void fillPartyList() {
        byte[] slots = {0, 3};
        byte filled = 0;
        // Fills party slots 0 and 3 with the first two units marked fighting.
        for (byte i = 0; i < unitCount && filled < 2; i++) {
            if (pets[i].fighting == 1) {
                party[slots[filled]] = pets[i];
                filled++;
            }
        }
    }

    /**
     * Input is taken only outside mode 0 or after 20 idle paints. The collection panel and the
     * shop menu (selectedUnit ≥ 0) take priority. In free mode, keys 57, 49 and 51 ('9', '1', '3')
     * do special actions, and the rest go through handleAction as directions.
     */
    @Override
    public final void handleKey(int key) {
        if (mode != 0 || idleTicks >= 20) {
            this.keyCode = key;
            handled: {
                if (showCollection) {
                    if (this.mainCanvas.isConfirmKey() || key == -7) {
                        showCollection = false;
                        // Closing the panel resets every reveal pair to -1 (free) and the flying
                        // icon, and frees the panel's sprite set.
                        for (int i = 0; i < this.mainCanvas.petScreen.revealSlots.length / 2; i++) {
                            this.mainCanvas.petScreen.revealSlots[(i << 1) + 1] = -1;
                        }
                        openY = 0;
                        openX = 0;
                        openTimer = 25;
                        GameUtils.pageStart = -1;
                        MainCanvas.clearSlot(102);
                    }
                    this.mainCanvas.handleKey(-128);
                } else if (waitingEvent < 0) {
                    if (selectedUnit >= 0) {
                        if (this.mainCanvas.isConfirmKey()) {
                            if (this.mainCanvas.selectedItem == 0) {
                                this.mainCanvas.petScreen.openBuyScreen();
                            } else if (this.mainCanvas.selectedItem == 1) {
                                this.mainCanvas.petScreen.openSellScreen();
                            } else if (this.mainCanvas.selectedItem == 2) {
                                selectedUnit = -1;
                                this.mainCanvas.selectedItem = -1;
                            }
                        } else {
                            this.mainCanvas.handleMenuNav();
                            pendingAction = (byte) key;
                        }
                        this.mainCanvas.clearKey();
                    } else {
                        if (mode == 0 && idleTicks >= 20) {
                            if (moveMode >= 10) {
                                this.mainCanvas.clearKey();
                                break handled;
                            }
                            if (key == 57) {
                                // Key '9' starts the enter or leave event once any step has
                                // finished, but only if counters2[2] is positive. Otherwise a
                                // non-zero counters2[8] opens the mode-99 prompt.
                                if (this.mainCanvas.shopScreen.counters2[2] > 0) {
                                    if (frameIndex >= frameCount) {
                                        if (moveMode != 0 && moveMode != 1) {
                                            if (moveMode == 5) {
                                                startEvent(12);
                                            }
                                        } else {
                                            startEvent(11);
                                        }
                                    }
                                } else if (this.mainCanvas.shopScreen.counters2[8] != 0) {
                                    mode = 99;
                                }
                                this.mainCanvas.clearKey();
                                break handled;
                            }
                            if (key == 49) {
                                this.mainCanvas.petScreen.openQuestLog(0);
                                this.mainCanvas.clearKey();
                            } else if (key == 51) {
                                this.mainCanvas.petScreen.openQuestLog(1);
                                this.mainCanvas.clearKey();
                            }
                        } else if (mode == 10) {
                            this.mainCanvas.clearKey();
                            break handled;
                        }
                        // In key-image mode, '0' closes the text once all lines have been shown,
                        // and sets waitFlag to 10 for the script runner.
                        if (mode == 19 && key == 48 && GameUtils.currentLine >= GameUtils.pageTokens.length) {
                            keyImageX = 1;
                            keyImage = null;
                            GameUtils.textMode = -1;
                            GameUtils.resetText();
                            mode = 0;
                            scriptRunner.waitFlag = 10;
                            this.mainCanvas.clearKey();
                        } else if (this.mainCanvas.selectedItem != -1) {
                            if (this.mainCanvas.isConfirmKey()) {
                                this.mainCanvas.slotIndex = 12;
                            } else {
                                this.mainCanvas.handleMenuNav();
                                pendingAction = (byte) key;
                            }
                            this.mainCanvas.clearKey();
                        } else if (mode == 11) {
                            // Mode 11 ends as soon as the message timer reaches 0; a confirm key
                            // forces it to 0.
                            if (this.mainCanvas.isConfirmKey()) {
                                this.mainCanvas.messageTimer = 0;
                            }
                            if (this.mainCanvas.messageTimer == 0) {
                                mode = 0;
                            }
                        } else if (mode == 1) {
                            // Confirm advances the dialog through mode 14, which paint turns into
                            // the next page or the end. A negative-7 key during a talk (nextMode
                            // 2) closes it early.
                            if (this.mainCanvas.isConfirmKey()) {
                                mode = 14;
                            }
                            if (key == -7 && nextMode == 2) {
                                mode = 0;
                                GameUtils.pageStart = -1;
                                nextMode = 0;
                            }
                            this.mainCanvas.clearKey();
                        } else if (mode == 16) {
                            if (this.mainCanvas.isConfirmKey()) {
                                mode = 0;
                                this.mainCanvas.requestRepaint();
                                this.mainCanvas.cursorX = 0;
                                this.mainCanvas.uiState = 100;
                            } else if (key == -7) {
                                if (this.mainCanvas.previousState == 99) {
                                    this.mainCanvas.uiState = 99;
                                    this.mainCanvas.switchScreen(104, false, false);
                                }
                                mode = 0;
                            }
                            this.mainCanvas.clearKey();
                        } else if (mode == 20) {
                            // Healing costs healCost gold and restores every unit. With too little
                            // gold, a message is shown and the shop opens.
                            if (this.mainCanvas.isConfirmKey()) {
                                if (this.mainCanvas.gold >= healCost) {
                                    this.mainCanvas.gold -= healCost;
                                    restoreUnits();
                                    this.mainCanvas.cursorX = 0;
                                    this.mainCanvas.showMessage("\u6062\u590d\u5b8c\u6bd5\uff01", 0);
                                    mode = 17;
                                } else {
                                    this.mainCanvas.showMessage("\u60a8\u7684\u94b1\u4e0d\u591f\uff01", 0);
                                    this.mainCanvas.shopScreen.open(1, true);
                                }
                            } else if (key == -7) {
                                mode = 16;
                            }
                            this.mainCanvas.clearKey();
                        } else if (mode == 99) {
                            if (this.mainCanvas.isConfirmKey()) {
                                this.mainCanvas.shopScreen.open(2, true);
                            } else if (key == -7) {
                                mode = 0;
                                this.mainCanvas.uiState = -10;
                            }
                            this.mainCanvas.clearKey();
                        } else if (frameIndex >= frameCount && mode == 0) {
                            if (mode == 0 && (this.mainCanvas.messageTimer == 0 || this.mainCanvas.messageTimer == -1)) {
                                if (key == -6) {
                                    this.mainCanvas.switchScreen(104, true, true);
                                    GameUtils.loadSpriteSet(128);
                                    this.mainCanvas.townScreen.loadingImage = null;
                                    this.mainCanvas.messageTimer = 0;
                                    this.mainCanvas.resetGame();
                                    this.mainCanvas.slotIndex = 0;
                                    this.mainCanvas.selectedTab = 0;
                                    this.mainCanvas.uiState = 99;
                                    GameUtils.scrollX = 0;
                                    GameUtils.scrollY = 0;
                                    MainCanvas.resetView();
                                    this.mainCanvas.menuScreen.updateSoundLabel();
                                    this.mainCanvas.selectedItem = -1;
                                } else if (key == -7 && this.mainCanvas.shopScreen.counters2[8] != 0) {
                                    this.mainCanvas.shopScreen.enter();
                                    this.mainCanvas.shopScreen.savedUiState = -1;
                                }
                            }
                            // Game keys are negative, so negating gives directions 1..4 and 5 for
                            // fire.
                            pendingAction = (byte) -key;
                            handleAction();
                        }
                    }
                }
            }
            if (this.mainCanvas.uiState != -10 || this.mainCanvas.uiState == -10 && this.mainCanvas.isConfirmKey()) {
                this.mainCanvas.clearKey();
            }
        }
    }

    /**
     * Adds an effect on the player (target 0) or on object rowIndexes[target - 1], at the bottom
     * middle of its tile in map pixels; paint adds the camera offset.
     */
    final void addEffect(int target, int effect) {
        Animation animation = new Animation();
        int x;
        int y;
        if (target == 0) {
            x = this.posX;
            y = this.posY;
        } else {
            byte row = slotFor(target - 1);
            x = objects[row][0] * 20;
            y = objects[row][1] * 20;
        }
        x += 10;
        y += 20;
        animation.init(94, effect, 0, x, y);
        effects.addElement(animation);
    }

    /**
     * Queues a jump to another map: the position and facing are set now, and mode 6 makes the next
     * isModal load targetMapId without moving the player onto a warp row (warpType -1).
     */
    public final void setCharacterPos(int map, int column, int row, int direction) {
        posX = column * 20;
        posY = row * 20;
        actionType = (byte) (direction + 1);
        mode = 6;
        targetMapId = (byte) map;
        warpType = -1;
        frameIndex = 100;
    }

    /**
     * Draws the field in depth order: lower tiles, chests and objects behind the player, monsters,
     * the player, chests and objects in front, upper tiles, effects, markers, items, the riding
     * player, and then overlays, prompts and transitions. In mode 6 only the loading curtain is
     * drawn.
     */
    @Override
    public final void paint(Graphics g) {
        screenGraphics = g;
        graphicsHelper = BaseScreen.wrap(g);
        if (this.mainCanvas.uiState != 100) {
            GameUtils.shakeVertical();
            if (mode == 6) {
                if (loadingImage == null) {
                    loadingImage = GameUtils.loadImage("/data/ui/loading.png");
                }
                screenGraphics.setColor(10135458);
                // progressValue × 20 pixels: at 0 the bars sit off screen, at 8 both reach the
                // middle at y 160.
                int offset = this.mainCanvas.progressValue * 320 / 2 / 8;
                screenGraphics.fillRect(0, offset - 160, 240, 160);
                screenGraphics.fillRect(0, 320 - offset, 240, 320);
                int[] colors = {8293511, 14083294, 15332848, 14083294, 11386294, 10135458, 8293511, 7039836};
                for (int i = 0; i < 8; i++) {
                    screenGraphics.setColor(colors[i]);
                    screenGraphics.drawLine(0, offset - 8 + i, 240, offset - 8 + i);
                    screenGraphics.drawLine(0, 320 - offset + i, 240, 320 - offset + i);
                }
                screenGraphics.drawImage(loadingImage, 0, offset, 36);
                screenGraphics.drawImage(loadingImage, 0, 320 - offset, 20);
                graphicsHelper.drawImage(loadingImage, 240, offset, 40, 4);
                graphicsHelper.drawImage(loadingImage, 240, 320 - offset, 24, 4);
                return;
            }
            if (shaking) {
                shakeCounter--;
                // Alternates a 0 or 2 pixel vertical offset each frame while the shake counter
                // runs.
                g.translate(0, shakeCounter % 2 << 1);
            }
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (cameraX >= 0) {
                tileStartX = 0;
                subOffsetX = cameraX;
            } else {
                tileStartX = (short) (-cameraX / 20);
                subOffsetX = cameraX % 20;
            }
            if (cameraY >= 0) {
                tileStartY = 0;
                subOffsetY = cameraY;
            } else {
                tileStartY = (short) (-cameraY / 20);
                subOffsetY = cameraY % 20;
            }
            drawLayer(lowerLayer, tileImages, -cameraX + (cameraX > 0 ? subOffsetX : 0), -cameraY + (cameraY > 0 ? subOffsetY : 0),
                    tileSheet, g, 0, 0, 260, 340, true);
            drawAreaEffect(1);
            if (chestRows != null) {
                for (byte i = (byte) (chestRows.length - 1); i >= 0; i--) {
                    if (isAboveRow(chestRows[i]) && isOnScreen(chestRows[i])) {
                        drawChest(i, chestRows);
                    }
                }
            }
            if (triggerRows != null) {
                for (int i = 0; i < triggerRows.length; i++) {
                    drawEntity(i, triggerRows, 2);
                }
            }
            // Sort objects by row so nearer ones are drawn later.
            drawOrder = new byte[objects.length];
            // The sort swaps rows in a copy, so objects keeps its order while drawOrder records
            // it. Equal rows are swapped too, so the order among them is not stable.
            byte[][] sorted = new byte[objects.length][objects[0].length];
            System.arraycopy(objects, 0, sorted, 0, objects.length);
            for (int i = 0; i < objects.length; i++) {
                drawOrder[i] = (byte) i;
            }
            for (int i = 0; i < sorted.length; i++) {
                for (int j = i + 1; j < sorted.length; j++) {
                    if (sorted[i][1] >= sorted[j][1]) {
                        byte[] row = sorted[j];
                        sorted[j] = sorted[i];
                        sorted[i] = row;
                        byte order = drawOrder[j];
                        drawOrder[j] = drawOrder[i];
                        drawOrder[i] = order;
                    }
                }
            }
            if (this.objects != null) {
                for (int i = 0; i < this.objects.length; i++) {
                    // Rideable objects (behaviour 4) are drawn first, under everything else in the
                    // object pass.
                    if (this.objects[drawOrder[i]][8] == 4) {
                        drawEntity(drawOrder[i], this.objects, 0);
                    }
                }
            }
            if (this.objects != null) {
                for (int i = 0; i < this.objects.length; i++) {
                    if (isAboveRow(this.objects[drawOrder[i]]) && this.objects[drawOrder[i]][8] != 4) {
                        drawEntity(drawOrder[i], this.objects, 0);
                    }
                }
            }
            if (monstersDisabled != 1 && monsterPos != null) {
                for (byte i = 0; i < monsterPos.length; i += 5) {
                    // Monsters with a negative state, such as one hidden by clearPendingTarget,
                    // are not drawn.
                    if (monsterPos[i] >= 0) {
                        MainCanvas.drawSprite(screenGraphics, 96, 0, cameraX + monsterPos[i + 1] + 10, cameraY + monsterPos[i + 2] + 20,
                                animTick % 4);
                    }
                }
            }
            if (autoMove && moveMode != 5) {
                drawPlayer();
            }
            if (chestRows != null) {
                for (byte i = (byte) (chestRows.length - 1); i >= 0; i--) {
                    if (isBelowRow(chestRows[i]) && isOnScreen(chestRows[i])) {
                        drawChest(i, chestRows);
                    }
                }
            }
            if (this.objects != null) {
                for (int i = 0; i < this.objects.length; i++) {
                    if (isBelowRow(this.objects[drawOrder[i]]) && this.objects[drawOrder[i]][8] != 4) {
                        drawEntity(drawOrder[i], this.objects, 0);
                    }
                }
            }
            if (upperLayer != null) {
                drawLayer(upperLayer, tileImages, -cameraX, -cameraY, tileSheet, g, 0, 0, 240, 320, false);
            }
            for (int i = effects.size() - 1; i >= 0; i--) {
                Animation animation = (Animation) effects.elementAt(i);
                MainCanvas.drawSprite(screenGraphics, animation.group, animation.flag, cameraX + animation.offsetX, cameraY + animation.offsetY,
                        GameData.spriteAnims[animation.group][animation.actionIndex][animation.frameIndex << 1]);
                animation.advance();
                if (animation.endsWithin(0)) {
                    effects.removeElementAt(i);
                }
            }
            if (this.objects != null) {
                for (int i = this.objects.length - 1; i >= 0; i--) {
                    if (this.objects[i][6] > 0 && this.objects[i][8] != 1 && isOnScreen(this.objects[i])) {
                        MainCanvas.drawSprite(screenGraphics, 94, 0, cameraX + this.objects[i][0] * 20 + 10,
                                cameraY + this.objects[i][1] * 20 + 20, GameData.frameAt(animTick, 94, this.objects[i][6]));
                    }
                }
            }
            if (itemRows != null) {
                for (int i = 0; i < itemRows.length; i++) {
                    drawEntity(i, itemRows, 1);
                }
            }
            // In state 5 the player is drawn after items and effects, above everything on the map.
            if (autoMove && moveMode == 5) {
                drawPlayer();
            }
            drawAreaEffect(0);
            if (animIndex != -1) {
                MainCanvas.drawSprite(screenGraphics, 97, 0, cameraX + posX + 10, cameraY + posY - 20 - 10,
                        61 + (GameUtils.tick % 8 < 6 ? 0 : 1));
            }
            if (this.mainCanvas.selectedItem != -1 && MainCanvas.menuItems != null) {
                this.mainCanvas.drawMenuList(120, 320 - MainCanvas.menuItems.length * 28 >> 1, 28);
            } else if (this.mainCanvas.uiState == -10) {
                if (statF == 1) {
                    GameUtils.drawPaletteText(1, "9\u952e\u5fa1\u5251", 120, 318, 33);
                }
                if (mode != 99) {
                    screenGraphics.drawImage(arrowImages[0], 3, 317, 36);
                }
                if (mode != 99 && this.mainCanvas.shopScreen.counters2[8] != 0) {
                    screenGraphics.drawImage(arrowImages[1], 237, 317, 40);
                }
            }
            if (pendingFade == -1 && mode != 19 && !curtainActive && flashTicks == 0) {
                // The banner's clip grows 4 pixels per tick around y 160 and shows the city name
                // from mainCanvas.townScreen.mapId until the counter reaches 25.
                if (bannerTicks > 0 && this.mainCanvas.uiState == -10 && this.mainCanvas.cityNames != null) {
                    screenGraphics.setClip(0, 160 - (bannerTicks << 1), 240, bannerTicks << 2);
                    this.mainCanvas.drawFrame(0, 142, 240, 36);
                    GameUtils.drawBorderedText(screenGraphics, this.mainCanvas.cityNames[this.mainCanvas.townScreen.mapId], 120, 153, 17, 0);
                    GameUtils.resetClip();
                    bannerTicks++;
                }
                if (bannerTicks >= 25) {
                    bannerTicks = 0;
                }
            }
            // The tip starts just past the right edge (set after a map change) and scrolls left 2
            // pixels per frame inside a clip 2 pixels in from each side.
            if (statF == 1 && popupX >= 0 && this.mainCanvas.uiState == -10) {
                screenGraphics.setClip(2, 0, 236, 320);
                GameUtils.drawPaletteText(1, tipText, popupX, 7, 24);
                popupX -= 2;
                screenGraphics.setClip(0, 0, 240, 320);
            }
            if (mode == 16) {
                GameUtils.showMessage("\u662f\u5426\u4fdd\u5b58\u5f53\u524d\u8fdb\u5ea6\uff1f", 8, -15);
                this.mainCanvas.drawLeftButton(screenGraphics);
                this.mainCanvas.drawRightButton(screenGraphics);
            } else if (mode == 20) {
                MainCanvas.resetView();
                GameUtils.showMessage(new StringBuffer().append("\u662f\u5426\u82b1\u8d39").append(healCost)
                        .append("\u8fdb\u884c\u6062\u590d\uff1f").toString(), 8, -15);
                this.mainCanvas.drawLeftButton(screenGraphics);
                this.mainCanvas.drawRightButton(screenGraphics);
            }
            // Closing wipe: two black bars 20 × closeCounter pixels from each end. When the count
            // reaches -1, free mode returns.
            if (closeCounter >= 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, -320 + 20 * closeCounter, 240, 320);
                screenGraphics.fillRect(0, 320 - 20 * closeCounter, 240, 320);
                closeCounter--;
                if (closeCounter == -1) {
                    mode = 0;
                }
            }
            if (mode == 99) {
                GameUtils.showMessage("\u5fa1\u5251\u662f\u6bcf\u4e2a\u4fee\u4ed9\u4e4b\u4eba\u7684\u68a6\u60f3\uff0c\u60a8\u786e\u5b9a\u5f00\u59cb\u5fa1\u5251\u98de\u884c\u4e48\uff1f",
                        8, -142);
                this.mainCanvas.drawLeftButton(g);
                this.mainCanvas.drawRightButton(g);
            }
            if (flashTicks > 0) {
                if (flashTicks-- % 2 == 0) {
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 240, 320);
                }
            }
            if (curtainActive) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, curtainHeight - 176 - curtainOffset, 240, 176);
                screenGraphics.fillRect(0, 320 - curtainHeight + curtainOffset, 240, 176);
            }
            if (mode == 19) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                // keyImageX of 1 means no image; loadKeyImage sets it to 0. An image wider than
                // 240 scrolls left one pixel per frame until its right edge meets the screen's
                // edge, while a narrower one stays at 0.
                if (keyImageX != 1) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.drawImage(keyImage, keyImageX, 40, 20);
                    if (keyImageX > 240 - keyImage.getWidth()) {
                        keyImageX = Math.min(0, keyImageX - 1);
                    }
                    GameUtils.drawTextLines(GameUtils.marginX, 205);
                } else {
                    GameUtils.drawTextLines(GameUtils.marginX, 120 - GameUtils.pageTokens.length / 2 * 18);
                }
            }
            if (pendingFade >= 0 && this.mainCanvas.transition.drawTransition(screenGraphics, pendingFade, 240, 320, 0, 0)) {
                fadeDone = true;
            }
            if (this.mainCanvas.screenId == 30 && GameUtils.pageStart >= 0) {
                screenGraphics.setClip(0, 0, 240, 320);
                this.mainCanvas.drawFrame(0, 275, 240, 45);
                GameUtils.drawScrollingLines(GameUtils.marginX, 277, GameUtils.spacing);
                if (text != null) {
                    GameUtils.resetClip();
                    this.mainCanvas.drawFrame(0, 247, 18 * text.length() + 8, 28);
                    GameUtils.drawBorderedText(screenGraphics, text, 6, 252, 20, 0);
                }
                // Mode 14 shows the next page of spacing lines, or ends the dialog and returns to
                // mode 0 after the last page.
                if (mode == 14) {
                    if (GameUtils.pageStart + GameUtils.spacing >= GameUtils.lineTokens.length) {
                        text = null;
                        mode = 0;
                        MainCanvas.resetView();
                        MainCanvas.resetTextState();
                    } else {
                        GameUtils.pageStart += GameUtils.spacing;
                        mode = 1;
                    }
                }
            }
            // animTick wraps after 10000, which keeps the short from overflowing.
            animTick++;
            if (animTick > 10000) {
                animTick = 0;
            }
            GameUtils.updateFlash();
            this.mainCanvas.cursorX++;
            GameUtils.flashBlink();
        } else if (this.mainCanvas.uiState == 100) {
            this.mainCanvas.cursorX = 1;
            GameUtils.showMessage("\u5b58\u50a8\u4e2d,\u8bf7\u7a0d\u5019", 8, -142);
        }
        // idleTicks counts paints in mode 0 up to 20 and resets in any other mode; handleKey and
        // the monster chase wait for it. The map overlay is drawn once the count is reached.
        if (mode == 0 && statF != 1) {
            if (idleTicks < 20) {
                idleTicks++;
            } else {
                this.mainCanvas.mapScreen.drawOverlay();
            }
        } else {
            idleTicks = 0;
        }
        // Shows the first queued reveal. While that reveal is still animating (state 0), later
        // ones wait, so reveals play one at a time.
        if (showCollection) {
            for (int i = 0; i < this.mainCanvas.petScreen.revealSlots.length / 2; i++) {
                if (this.mainCanvas.petScreen.revealSlots[(i << 1) + 1] != -1) {
                    drawCollectionPanel(i << 1);
                    if (this.mainCanvas.petScreen.revealSlots[(i << 1) + 1] == 0) {
                        return;
                    }
                }
            }
        }
    }

    // Adds the unit to or removes it from the fighting party.
    public final void toggleFighting(BattleUnit unit, boolean fromMenu) {
        // fighting 0 joins the unit, 1 takes it out.
        if (unit.fighting == 0) {
            if (unit.stats[24] <= 0) {
                mainCanvas.showMessage("\u5bff\u547d\u4e3a0\uff0c\u4e0d\u53ef\u53c2\u6218\uff0c\u8bf7\u5582\u98df", 0);
                return;
            }
            byte fighting = 0;
            for (int i = 0; i < party.length; i++) {
                if (party[i] != null && party[i].unitKind == 1 && party[i].fighting == 1) {
                    fighting++;
                }
            }
            if (fighting >= 2) {
                if (fromMenu) {
                    mainCanvas.showMessage("\u6700\u591a\u53ea\u80fd\u6709\u4e24\u53ea\u5996\u517d\u51fa\u6218", 0);
                }
                return;
            }
            unit.fighting = 1;
            fillPartyList();
            if (fromMenu) {
                mainCanvas.showMessage(new StringBuffer().append(unit.title).append("\u52a0\u5165\u6218\u6597").toString(), 0);
            } else {
                mainCanvas.showMessage(new StringBuffer().append("\u83b7\u5f97\u5996\u517d").append(unit.title)
                        .append(",\u81ea\u52a8\u52a0\u5165\u6218\u6597").toString(), 0);
            }
        } else {
            // fighting is set to 0 before the scan, so the leaving pet's slot is among those
            // replaced with an empty BattleUnit.
            unit.fighting = 0;
            for (int i = 0; i < party.length; i++) {
                if (party[i] != null && party[i].fighting == 0) {
                    party[i] = new BattleUnit();
                }
            }
            unit.fighting = 0;
            if (unit.stats[39] != -2) {
                mainCanvas.showMessage(new StringBuffer().append(unit.title).append("\u8131\u79bb\u6218\u6597\u5e8f\u5217").toString(), 0);
            }
        }
        if (fromMenu) {
            if (mainCanvas.uiState == 2) {
                mainCanvas.petScreen.stepMenu(0, party);
            } else {
                mainCanvas.petScreen.refreshMenuItems();
            }
        }
    }

    /**
     * Per-tick field update despite its name. It moves the player and camera, runs scripts,
     * performs map changes, talks, walkers and monsters, and always returns true. With uiState 100
     * it performs the save once paint has shown the saving message.
     */
    @Override
    public final boolean isModal() {
        if (mainCanvas.uiState != 100) {
            if (frameIndex < frameCount) {
                // The camera moves opposite to the player only while the player is inside the
                // scroll window, so the player stays fixed on screen until the map edge shows. The
                // position is then clamped to the map, with a 10-pixel margin for the far-edge
                // test.
                if (stepX > 0 && this.posX >= scrollMinX && this.posX < scrollMaxX
                        || stepX < 0 && this.posX > scrollMinX && this.posX <= scrollMaxX) {
                    cameraX -= stepX;
                }
                if (stepY > 0 && this.posY >= scrollMinY && this.posY < scrollMaxY
                        || stepY < 0 && this.posY > scrollMinY && this.posY <= scrollMaxY) {
                    cameraY -= stepY;
                }
                clampCamera();
                this.posX += stepX;
                this.posY += stepY;
                if (this.posY < 0) {
                    this.posY = 0;
                } else if (this.posY >= pixelHeight - 10) {
                    this.posY = pixelHeight - 20;
                }
                if (this.posX < 0) {
                    this.posX = 0;
                } else if (this.posX >= pixelWidth - 10) {
                    this.posX = pixelWidth - 20;
                }
                // frameDelay is reset to 0 after each use, so the frame advances every tick.
                // Walking (state 0) alternates single and doubled sequence offsets on each cycle
                // through walkToggle.
                if (frameDelay == 0) {
                    currentFrame = baseFrame;
                    if (moveMode == 0) {
                        if (walkToggle == 0) {
                            currentFrame += moveSeqs[moveMode][frameIndex];
                        } else {
                            currentFrame += moveSeqs[moveMode][frameIndex] << 1;
                        }
                        if (frameIndex + 1 == frameCount) {
                            walkToggle ^= 1;
                        }
                    } else {
                        currentFrame += moveSeqs[moveMode][frameIndex];
                    }
                    frameDelay = 0;
                } else {
                    frameDelay--;
                }
                frameIndex++;
            } else {
                // Step finished: the idle sentinel is set, and a move state queued by moveBy takes
                // effect.
                frameIndex = 100;
                if (deferredMode != -1 && deferredMode != moveMode) {
                    frameCount = (byte) moveSeqs[deferredMode].length;
                    moveMode = deferredMode;
                }
            }
            if (!showCollection) {
                scriptRunner.runScript();
            }
            // A warp queued during a step waits for the step to end, then mode 5 becomes mode 6
            // and the map change runs in the same call.
            if (nextMode == 5 && frameIndex >= frameCount) {
                nextMode = 0;
                mode = 5;
                mainCanvas.clearKey();
            }
            if (mode == 5 && frameIndex >= frameCount) {
                mode = 6;
            }
            if (mode == 6) {
                // Map change.
                releaseImages();
                setProgressAndRefresh(0);
                // The old map's rows must be saved while mapId still names it; loading the new
                // tables resets the shared read cursors.
                saveMapState();
                prevMapId = this.mapId;
                byte entry = 0;
                if (warpType == -2) {
                    // An entry of -1 sends the player back: mapId and returnMapId swap, and the
                    // player arrives at returnEntry while the used warp becomes the new return
                    // point. Any other entry records the current map as the return and goes to map
                    // column 4, entry column 3.
                    if (warpRows[targetIndex][3] == -1) {
                        byte mapId = this.mapId;
                        this.mapId = returnMapId;
                        returnMapId = mapId;
                        entry = returnEntry;
                        returnEntry = targetIndex;
                    } else {
                        returnMapId = this.mapId;
                        returnEntry = targetIndex;
                        this.mapId = warpRows[targetIndex][4];
                        entry = warpRows[targetIndex][3];
                    }
                } else {
                    this.mapId = targetMapId;
                }
                setProgressAndRefresh(1);
                loadMapTables();
                if (warpType == -2) {
                    setPositionFromRow(entry, this.warpRows);
                } else if (warpType == -3) {
                    setPositionFromRow((byte) 0, this.warpRows);
                }
                updateDirection();
                setProgressAndRefresh(2);
                loadMap();
                setProgressAndRefresh(3);
                loadTables();
                loadMapData();
                setProgressAndRefresh(4);
                scriptRunner.loadEvents();
                setProgressAndRefresh(5);
                // Arriving on a kind-1 warp takes one automatic step in the current facing,
                // carrying the player off the warp tile.
                if ((warpType == -2 || warpType == -3) && this.warpRows.length != 0 && this.warpRows[entry][5] == 1) {
                    pendingAction = actionType;
                    handleAction();
                }
                warpType = -2;
                bannerTicks = 1;
                mainCanvas.cursorX = 0;
                scriptRunner.waitFlag = 0;
                mainCanvas.clearKey();
                GameUtils.recordStoreAccess(0, null, 4);
                setProgressAndRefresh(6);
                loadTextData();
                setProgressAndRefresh(7);
                updateAreaMusic();
                // Prepares a new scrolling tip that starts just off the right edge, and the
                // map-name banner, for the new map.
                tipText = mainCanvas.battleScene.nextTip("tips");
                popupX = (short) (240 + GameUtils.stringPixelWidth(tipText) - 5);
                setProgressAndRefresh(8);
                mode = 0;
                mainCanvas.transition.clearBuffers();
            } else {
                if (mode == 2) {
                    nextMode = 2;
                    // Talk needs a visible object with a message number. The speaker name is
                    // hidden when it equals the one string tested here; messages are numbered from
                    // 1.
                    if (this.objects[targetIndex][4] != 0 && this.objects[targetIndex][5] > 0) {
                        text = dialogNames[targetIndex];
                        if (text.equals("\u8def\u4eba")) {
                            text = null;
                        }
                        showDialog(messages[this.objects[targetIndex][5] - 1]);
                    } else {
                        mode = 0;
                    }
                }
                if (this.objects != null) {
                    for (int i = this.objects.length - 1; i >= 0; i--) {
                        // Walkers and riders are advanced only while near the screen, so paths of
                        // distant objects pause.
                        if (isOnScreen(objects[i]) && (objects[i][4] == 1 || objects[i][4] == 2)) {
                            switch (objects[i][8]) {
                                case 2:
                                    {
                                        advanceWalker(i);
                                        break;
                                    }
                                case 4:
                                    {
                                        advanceWalker(i);
                                        if (ridingSlot != -1 && i == ridingSlot) {
                                            // The player rides along with this object.
                                            this.posX = this.objects[ridingSlot][0] * 20
                                                    + spriteOffsetX(2, unitState[ridingSlot][0], unitState[ridingSlot][2]);
                                            this.posY = this.objects[ridingSlot][1] * 20
                                                    + spriteOffsetY(2, unitState[ridingSlot][0], unitState[ridingSlot][2]);
                                            if (i == cameraTarget) {
                                                cameraX = pixelCenterOffset(this.posX, mapCols, 12, 6, 240, 20);
                                                cameraY = pixelCenterOffset(this.posY, mapRows, 16, 8, 320, 20);
                                                clampCamera();
                                            }
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    }
                    if (scriptRunner.stepState == 1 || scriptRunner.stepState == 2) {
                        scriptRunner.walkToPosition(cameraTarget);
                    }
                }
                // Monsters wait out spawnCooldown, then each one wanders or chases depending on
                // state. A wandering monster that sees a walking player within detectRange starts
                // chasing, with its state set to the tier's chase speed.
                if (monstersDisabled != 1) {
                    if (spawnCooldown > 0) {
                        spawnCooldown--;
                    } else if (monsterRows.length > 0) {
                        byte pos = 0;
                        byte row = 0;
                        while (pos < monsterPos.length) {
                            if (monsterPos[pos] == 0) {
                                if (moveMode == 0 && isNear(monsterPos[pos + 1], monsterPos[pos + 2], this.posX, this.posY, detectRange)) {
                                    monsterPos[pos] = (short) tierSettings[levelTier][3];
                                } else {
                                    if (monsterPos[pos + 3] >= 0) {
                                        stepMonster(pos, monsterPos[pos + 3], monsterPos[pos + 4], 1);
                                    }
                                    // Every 24 ticks a wandering monster has a 70 percent chance
                                    // of picking a new target; otherwise it stands still.
                                    if (animTick % 24 == 0) {
                                        if (GameUtils.chance(70)) {
                                            resetMonsterTarget(pos, row);
                                        } else {
                                            monsterPos[pos + 3] = -1;
                                        }
                                    }
                                }
                            } else if (monsterPos[pos] > 0 && mode == 0 && moveMode <= 1 && idleTicks >= 20) {
                                // The chase continues only while the player stays within
                                // chaseRange of the monster's home tile, not of the monster
                                // itself. Outside it, the monster goes back to wandering with a
                                // new target.
                                if (isNear(monsterRows[row] << 4, monsterRows[row + 1] << 4, this.posX, this.posY, chaseRange)) {
                                    if (moveMode > 1) {
                                        return true;
                                    }
                                    monsterIndex = (byte) (row / 2);
                                    if (frameIndex >= frameCount && isNear(monsterPos[pos + 1], monsterPos[pos + 2], this.posX, this.posY, 10)) {
                                        // Encounter: pick enemies and start the battle.
                                        byte enemyCount;
                                        // Two to four enemies when the lead hero's stats[17] is
                                        // above 7, otherwise two or three. Types come from
                                        // monsterBounds[2..] and levels from the bounds [0]..[1].
                                        if (partyUnits[0].stats[17] > 7) {
                                            enemyCount = (byte) (GameUtils.nextRandom(3) + 2);
                                        } else {
                                            enemyCount = (byte) (GameUtils.nextRandom(2) + 2);
                                        }
                                        mainCanvas.battleScene.frames = new byte[enemyCount][2];
                                        for (int i = 0; i < mainCanvas.battleScene.frames.length; i++) {
                                            mainCanvas.battleScene.frames[i][0] = monsterBounds[GameUtils.randomBetween(2, monsterBounds.length)];
                                            mainCanvas.battleScene.frames[i][1] = (byte) GameUtils.randomBetween(monsterBounds[0], monsterBounds[1] + 1);
                                        }
                                        // With four enemies, one of the first two copies the type
                                        // of one of the last two, so at least two enemies share a
                                        // type.
                                        if (enemyCount == 4) {
                                            mainCanvas.battleScene.frames[GameUtils.randomBetween(0, 2)][0] =
                                                    mainCanvas.battleScene.frames[GameUtils.randomBetween(2, 4)][0];
                                        }
                                        enterBattle();
                                        mainCanvas.battleScene.actionMode = 1;
                                        return true;
                                    }
                                    stepMonster(pos, this.posX, this.posY, chaseSpeed);
                                } else {
                                    monsterPos[pos] = 0;
                                    resetMonsterTarget(pos, row);
                                }
                            }
                            pos += 5;
                            row += 2;
                        }
                    }
                }
            }
        } else if (mainCanvas.uiState == 100 && mainCanvas.cursorX == 1) {
            mainCanvas.saveGame();
            mainCanvas.cursorX = 0;
            returnToMap();
        }
        return true;
    }

    /**
     * Advances transition step 0..9 by one frame and returns true when it is done, so callers
     * repeat it until then. Steps 0–2 set the curtain at once, 3–6 slide it 12 pixels per call,
     * and 7–9 run a fade that paint completes.
     */
    public final boolean updateTransition(int step) {
        mode = 10;
        switch (step) {
            case 0:
            case 1:
            case 2:
                curtainOffset = 0;
                curtainHeight = (short) (step == 1 ? 176 : 0);
                curtainActive = step == 1;
                return true;
            case 3:
            case 4:
            case 5:
            case 6:
                curtainActive = true;
                if (curtainOffset == 0) {
                    // Steps 3 and 4 slide the bars in from 40 or 176 pixels; steps 5 and 6 slide
                    // them from -40. Step 6 removes the curtain once it arrives.
                    if (step != 6 && step != 5) {
                        short offset = (short) (step == 4 ? 176 : 40);
                        curtainOffset = offset;
                        curtainHeight = offset;
                    } else {
                        curtainOffset = -40;
                        curtainHeight = (short) (step == 5 ? 40 : 0);
                    }
                }
                curtainOffset = GameUtils.shiftTowardZero(curtainOffset, 0, 12, false);
                if (curtainOffset == 0) {
                    curtainActive = step != 6;
                    return true;
                }
                break;
            case 7:
            case 8:
            case 9:
                if (pendingFade == -1) {
                    if (step == 7) {
                        pendingFade = 3;
                    } else if (step == 8) {
                        pendingFade = 2;
                    } else if (step == 9) {
                        pendingFade = 1;
                        curtainOffset = 0;
                        curtainHeight = 0;
                        curtainActive = false;
                    }
                    mainCanvas.transition.resetState(0, pendingFade);
                }
                // paint sets fadeDone when the transition finishes. Fades 7 and 8 end with the
                // screen fully covered by the curtain.
                if (fadeDone) {
                    pendingFade = -1;
                    fadeDone = false;
                    if (step == 7 || step == 8) {
                        curtainOffset = 0;
                        curtainHeight = 176;
                        curtainActive = true;
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    // The top two bits select the table, the low six bits the row.
    public final byte[] getRecord(int index) {
        // Example: a value of 0x45 gives table 1 (itemRows) and row 5. Table 3 returns null.
        int table = (rowIndexes[index] & 0xff) >> 6;
        int row = rowIndexes[index] & 0x3f;
        return table == 0 ? objects[row] : table == 1 ? itemRows[row] : table == 2 ? triggerRows[row] : null;
    }

    final byte getRow() {
        return (byte) (posY / 20);
    }

    /**
     * Screen x of a tile's centre, the anchor used for sprites.
     */
    final int screenXOf(int column) {
        return cameraX + column * 20 + 10;
    }

    @Override
    public final void load() {}

    /**
     * Starts a scripted battle: the battle id is passed as experienceGain with no background rows,
     * the current party is handed over, and the battle screen opens.
     */
    public final void startBattle(int battleId) {
        mainCanvas.messageTimer = 0;
        mainCanvas.battleScene.battleMode = 1;
        mainCanvas.battleScene.experienceGain = battleId;
        mainCanvas.battleScene.battleBackground = new byte[0][];
        mainCanvas.battleScene.actionMode = -1;
        mainCanvas.battleScene.selectedIndex = -1;
        mainCanvas.battleScene.playerUnits = party;
        mainCanvas.changeState(-15);
        mainCanvas.cursorX = 1;
        mainCanvas.switchScreen(103, false, false);
        mainCanvas.messageTimer = 0;
        mainCanvas.selectedTab = 1;
    }

    /**
     * Lays out a dialog from its first page. Mode 1 then waits for confirm, and paint turns each
     * confirm into the next page.
     */
    final void showDialog(String message) {
        GameUtils.layoutText(message, GameUtils.lineWidthPx, 0);
        GameUtils.pageStart = 0;
        mode = 1;
    }

    /**
     * Screen y of a tile's bottom edge, matching the foot anchor of sprites and the layer drawing.
     */
    final int screenYOf(int row) {
        return cameraY + row * 20 + 20;
    }

    /**
     * Frees the field's images only when leaving for battle (uiState -30, set by enterBattle) or
     * state 61. Otherwise they stay loaded for the return.
     */
    @Override
    public final void unload() {
        if (mainCanvas.uiState == -30 || mainCanvas.uiState == 61) {
            mainCanvas.clearSlots();
            loadingImage = null;
            tileSheet = null;
            tileImages = null;
            GameUtils.clearEffects();
            releaseImages();
        }
    }

    /**
     * Option 0 puts the second hero into party slot 2 as a fighter. Option 1 removes the hero,
     * clears its five equipment slots and leaves an empty unit. Afterwards, any party unit in
     * state 12 is set back to state 0 with stats[10] at half of stats[11].
     */
    public final void setPartySlot(int option) {
        if (option == 0) {
            party[2] = null;
            party[2] = partyUnits[1];
            partyUnits[1].fighting = 1;
        } else if (option == 1) {
            partyUnits[1].fighting = 0;
            for (int i = 0; i < 5; i++) {
                mainCanvas.petScreen.equipItem(partyUnits[1], i, (short) -1);
            }
            party[2] = null;
            party[2] = new BattleUnit();
        }
        for (int i = 0; i < party.length; i++) {
            if (party[i].state == 12) {
                party[i].state = 0;
                party[i].stats[10] = (short) (party[i].stats[11] / 2);
            }
        }
    }

    /**
     * Switches to the battle screen: resets list scrolling, sets mode 15 and uiState -30 (which
     * lets unload free images), and drops magic images and loaded sprite slots first.
     */
    public final void enterBattle() {
        GameUtils.scrollY = 0;
        GameUtils.scrollX = 0;
        GameUtils.scrollOffset = 0;
        mainCanvas.selectedTab = 0;
        mainCanvas.slotIndex = 0;
        mode = 15;
        mainCanvas.uiState = -30;
        mainCanvas.cursorX = 0;
        for (int i = 0; i < GameData.magicImages.length; i++) {
            GameData.magicImages[i] = null;
        }
        releaseImages();
        shadowImage = null;
        mainCanvas.switchScreen(103, true, true);
    }

    /**
     * kind 0 loads pets from record 5 and rebuilds the four party slots; kind 1 loads the two
     * heroes from record 6. A first byte of -1 means no record. Pets then start empty, while
     * heroes are created as types 67 and 68 at level 1 with starting items and equipment.
     */
    public final void loadUnits(int kind) {
        if (kind == 0) {
            party = new BattleUnit[4];
            for (int i = 0; i < 4; i++) {
                party[i] = new BattleUnit();
            }
        }
        byte[] record = GameUtils.recordStoreAccess(kind + 5, null, 1);
        if (kind == 0) {
            pets = new BattleUnit[20];
            if (record[0] == -1) {
                unitCount = 0;
            } else {
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                unitCount = (byte) stream.read();
                for (int i = 0; i < unitCount; i++) {
                    pets[i] = new BattleUnit();
                    readUnit(stream, pets[i]);
                }
            }
            fillPartyList();
        } else {
            partyUnits = new BattleUnit[2];
            if (record[0] == -1) {
                // New game: create the two heroes with starting items and equipment.
                byte[] fighting = {1, 0, 0};
                byte[] levels = {1, 1, 15};
                for (byte i = 0; i < 2; i++) {
                    partyUnits[i] = new BattleUnit();
                    partyUnits[i].place(i + 67, levels[i], 0, 0, 1);
                    partyUnits[i].unitKind = 0;
                    partyUnits[i].fighting = fighting[i];
                }
                byte[] items = {10, 30, 40, 20, 30, 40};
                for (byte i = 0; i < items.length; i++) {
                    mainCanvas.petScreen.addItem(items[i], 1);
                }
                mainCanvas.petScreen.equipItem(partyUnits[0], 0, (short) 0);
                mainCanvas.petScreen.equipItem(partyUnits[0], 1, (short) 0);
                mainCanvas.petScreen.equipItem(partyUnits[0], 2, (short) 1);
                partyUnits[0].refreshMaxes();
                mainCanvas.petScreen.equipItem(partyUnits[1], 0, (short) 1);
                mainCanvas.petScreen.equipItem(partyUnits[1], 1, (short) 0);
                mainCanvas.petScreen.equipItem(partyUnits[1], 2, (short) 1);
                partyUnits[1].refreshMaxes();
            } else {
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                // The hero record's count byte is skipped; exactly two units are always read.
                stream.read();
                for (int i = 0; i < 2; i++) {
                    partyUnits[i] = new BattleUnit();
                    readUnit(stream, partyUnits[i]);
                }
            }
            refreshParty();
        }
    }

    /**
     * Replaces every party slot whose unit is not fighting with an empty unit, so only fighters
     * stay in the party.
     */
    public final void closeMenu() {
        for (int i = 0; i < party.length; i++) {
            if (party[i] != null && party[i].fighting == 0) {
                party[i] = new BattleUnit();
            }
        }
    }

    /**
     * Writes a count byte and the units: pets go to record 5, the two heroes to record 6, the
     * layout loadUnits reads.
     */
    public final void saveUnits(int kind) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            if (kind == 0) {
                stream.write(unitCount);
                for (int i = 0; i < unitCount; i++) {
                    writeUnit(stream, pets[i]);
                }
                GameUtils.recordStoreAccess(5, stream.toByteArray(), 2);
            } else {
                stream.write(2);
                for (int i = 0; i < 2; i++) {
                    writeUnit(stream, partyUnits[i]);
                }
                GameUtils.recordStoreAccess(6, stream.toByteArray(), 2);
            }
        } catch (Exception e) {}
    }

    /**
     * Calls refreshMaxes on every pet and hero; this is the heal used by the mode-20 prompt.
     */
    public final void restoreUnits() {
        for (int i = 0; i < pets.length; i++) {
            if (pets[i] != null) {
                pets[i].refreshMaxes();
            }
        }
        partyUnits[0].refreshMaxes();
        if (partyUnits[1] != null) {
            partyUnits[1].refreshMaxes();
        }
    }

    /**
     * Loads the key image for mode 19; a missing file leaves keyImage null. Setting keyImageX to 0
     * tells paint an image is present.
     */
    public final void loadKeyImage(int index) {
        keyImage = loadImageQuietly(new StringBuffer().append("/k").append(index).append(".png").toString());
        keyImageX = 0;
    }

    /**
     * The target is party[GameUtils.scrollX] and the skill id is
     * battleScene.arrowImage[selectedItem]; learnSkill stores it at level 0.
     */
    public final void learnSelectedSkill() {
        learnSkill(party[GameUtils.scrollX], mainCanvas.battleScene.arrowImage[mainCanvas.selectedItem], 0);
        mainCanvas.showMessage(new StringBuffer().append(party[GameUtils.scrollX].title).append("\u5b66\u4f1a\u4e86 ")
                .append(MainCanvas.getSkillName(mainCanvas.battleScene.arrowImage[mainCanvas.selectedItem])).append("").toString(), 0);
        mainCanvas.selectedItem = -1;
    }

    /**
     * The table bits of the row index double as the animStates layer (0 objects, 1 items, 2
     * triggers), so the row's animation restarts from its current facing.
     */
    public final void refreshRecord(int index) {
        byte table = (byte) ((rowIndexes[index] & 0xff) >> 6);
        byte row = slotFor(index);
        byte[] data = getRecord(index);
        int flip = data[7] >= 0 ? 0 : 1;
        GameData.resetAnim(GameData.animStates[table][row], GameData.spriteAnims[data[2]][Math.abs(data[7])], flip);
    }

    /**
     * Puts fighting heroes into party slots 1 and 2 in hero order. Slots of heroes that do not
     * fight are left as they are.
     */
    public final void refreshParty() {
        byte slot = 1;
        for (byte i = 0; slot <= 2 && i < 2; i++) {
            if (partyUnits[i].fighting == 1) {
                party[slot] = partyUnits[i];
                slot++;
            }
        }
    }

    /**
     * Turns in place: a two-tick step with no movement, so the facing changes before the next key
     * moves the player.
     */
    final void setActionMode(int direction) {
        actionType = (byte) direction;
        updateDirection();
        frameCount = 2;
        frameIndex = 0;
        stepX = 0;
        stepY = 0;
    }

    /**
     * Frees the sprite slots 129 to 136 through MainCanvas.clearSlot.
     */
    public final void releaseImages() {
        for (int i = 129; i < 137; i++) {
            MainCanvas.clearSlot(i);
        }
    }

    /**
     * Leaves for the field screen (102) without resetting the game; a mode-99 prompt is closed
     * first.
     */
    final void returnToTown() {
        mainCanvas.mapScreen.neighborTable = null;
        mainCanvas.mapScreen.nodePositions = null;
        GameData.activeView = null;
        MainCanvas.resetView();
        MainCanvas.resetTextState();
        mainCanvas.screenId = 30;
        mainCanvas.uiState = -10;
        if (mode == 99) {
            mode = 0;
        }
        mainCanvas.switchScreen(102, false, false);
    }

    /**
     * Unlike returnToTown, resets the game and restarts the town music before switching screens.
     */
    public final void returnToMap() {
        mainCanvas.mapScreen.neighborTable = null;
        mainCanvas.mapScreen.nodePositions = null;
        GameData.activeView = null;
        mainCanvas.resetGame();
        mainCanvas.townScreen.updateAreaMusic();
        mainCanvas.screenId = 30;
        mainCanvas.uiState = -10;
        mainCanvas.switchScreen(102, false, false);
    }

    /**
     * Writes quest progress to record 9, then the 30-byte save record in the order processAction
     * reads it. It then saves the current map's rows and flushes every dirty blob to record
     * 10+map. The flags, saved positions and dirty list follow, and dropping all blobs makes later
     * map loads read from the store.
     */
    public final void saveProgress() {
        byte[] progress = new byte[GameData.sideQuestStates.length + 1];
        progress[0] = GameData.mainQuestStage;
        System.arraycopy(GameData.sideQuestStates, 0, progress, 1, progress.length - 1);
        GameUtils.recordStoreAccess(9, progress, 2);
        byte[] save = new byte[30];
        GameUtils.readOffset = 0;
        GameUtils.writeByte(save, mapId);
        GameUtils.writeByte(save, getColumn());
        GameUtils.writeByte(save, getRow());
        GameUtils.writeByte(save, actionType);
        GameUtils.writeByte(save, baseFrame);
        GameUtils.writeByte(save, returnMapId);
        GameUtils.writeByte(save, returnEntry);
        GameUtils.writeInt(save, mainCanvas.gold);
        GameUtils.writeByte(save, statG);
        GameUtils.writeByte(save, savedBytes[0]);
        GameUtils.writeByte(save, savedBytes[1]);
        GameUtils.writeByte(save, savedBytes[2]);
        GameUtils.writeByte(save, healRate);
        GameUtils.writeByte(save, statF);
        GameUtils.writeByte(save, mainCanvas.petScreen.collectionMode);
        GameUtils.writeByte(save, mainCanvas.petScreen.sellFlag);
        GameUtils.writeByte(save, mainCanvas.battleScene.tutorialStep);
        GameUtils.writeByte(save, mainCanvas.battleScene.captureStep);
        GameUtils.writeInt(save, mainCanvas.maxGold);
        GameUtils.writeByte(save, maxUnits);
        GameUtils.recordStoreAccess(2, save, 2);
        saveMapState();
        // Every blob still marked dirty is written and marked clean; then all blobs are dropped,
        // so later reads come from the store.
        for (int i = 0; i < dataFlags.length / 2; i++) {
            if (mapDirty[i] == 1) {
                mapDirty[i] = 0;
                GameUtils.recordStoreAccess(i + 10, mapBlobs[i], 2);
            }
        }
        mapBlobs = null;
        mapBlobs = new byte[80][];
        GameUtils.recordStoreAccess(8, GameUtils.packShorts(dataFlags), 2);
        GameUtils.recordStoreAccess(3, serializeShortTable(scriptRunner.savedPositions), 2);
        GameUtils.recordStoreAccess(1, mapDirty, 2);
    }

    final void redraw() {
        mainCanvas.clearKey();
    }

    /**
     * Carries out pendingAction: 5 or -53 (key '5') interacts, -48 (key '0') opens the map, and
     * 1..4 move or turn. The action is ignored when moveMode has no row in moveTable.
     */
    final void handleAction() {
        if (moveTable.length > moveMode) {
            switch (pendingAction) {
                case -53:
                case 5:
                    {
                        // Interact with whatever is in front of the player.
                        int dx = moveTable[moveMode][actionType][0] * moveSeqs[moveMode].length;
                        int dy = moveTable[moveMode][actionType][1] * moveSeqs[moveMode].length;
                        tileX = (byte) ((posX + dx) / 20);
                        tileY = (byte) ((posY + dy) / 20);
                        if (tileX >= 0 && tileX < mapCols && tileY >= 0 && tileY < mapRows) {
                            byte row = findRowAt(objects);
                            // Talking takes priority but only happens in free mode. A closed chest
                            // (state 1) starts opening, with mode 10 until drawChest ends it and
                            // restores the mode saved in nextMode.
                            if (mode == 0 && row != -1) {
                                mode = 2;
                                targetIndex = row;
                                break;
                            }
                            byte chest = findRowAt(chestRows);
                            if (chest != -1 && chestRows[chest][2] == 1) {
                                targetIndex = chest;
                                chestRows[targetIndex][2] = 2;
                                nextMode = mode;
                                mode = 10;
                                chestFrame = 0;
                            }
                        }
                        break;
                    }
                case -48:
                    mainCanvas.mapScreen.enterMap(false);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    // Pressing a new direction first turns the player with setActionMode. In
                    // states 3 and 4 only directions 1 and 2 are accepted; they turn and move in
                    // one go, and other directions do nothing.
                    if (actionType != pendingAction) {
                        if (moveMode != 3 && moveMode != 4) {
                            setActionMode(pendingAction);
                            break;
                        }
                        if (pendingAction != 1 && pendingAction != 2) {
                            break;
                        }
                        moveBy(moveTable[moveMode][pendingAction][0], moveTable[moveMode][pendingAction][1]);
                        actionType = pendingAction;
                        updateDirection();
                        break;
                    }
                    moveBy(moveTable[moveMode][pendingAction][0], moveTable[moveMode][pendingAction][1]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hides the monster that triggered the last battle by setting its state to -1, which paint
     * skips and the monster update ignores, since it is neither 0 nor above 0.
     */
    public final void clearPendingTarget() {
        if (monsterIndex >= 0 && monsterIndex * 5 < monsterPos.length) {
            monsterPos[monsterIndex * 5] = -1;
        }
    }
}
