import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.imageio.ImageIO;

/**
 * Writes the game's class-path resources into 001_unnamed/src/main/resources.
 * Run from /work/main: java tools/GenData.java
 *
 * All data are plain placeholders: short names, small tables sized to what the code indexes, blank
 * PNGs of the sizes the code cuts from. Formats follow the readers (see each helper).
 */
public class GenData {
    static final Path OUT = Paths.get("001_unnamed/src/main/resources");

    public static void main(String[] args) throws IOException {
        boot();
        town();
        battle();
        System.out.println("resources written to " + OUT);
    }

    // ---------------------------------------------------------------- writers

    /**
     * Big-endian table writer, the mirror of ResourceReader's readers (counts are unsigned 2-byte
     * values). The method names say which reader takes the table back.
     */
    static final class W {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        W b(int v) { out.write(v); return this; }
        W s(int v) { out.write(v >> 8); out.write(v); return this; }
        W i(int v) { s(v >> 16); s(v); return this; }
        W raw(byte[] d) { out.write(d, 0, d.length); return this; }

        W count(int n) {
            if (n < 0 || n > 0xffff) throw new IllegalArgumentException("count " + n);
            return s(n);
        }

        /** readByteArray: count, signed bytes. */
        W bytes(int... v) { count(v.length); for (int x : v) b(checkByte(x)); return this; }
        /** readByteArray2 / readByteTable: row count, rows as bytes(). */
        W byteTable(int[][] rows) { count(rows.length); for (int[] r : rows) bytes(r); return this; }
        /** readShortArray(data, m): count, signed 2-byte values. */
        W shorts(int... v) { count(v.length); for (int x : v) s(checkShort(x)); return this; }
        /** readByteCube: row count, rows as shorts(). */
        W shortTable(int[][] rows) { count(rows.length); for (int[] r : rows) shorts(r); return this; }
        /** readShortCube: count, shortTable()s. */
        W shortCube(int[][][] t) { count(t.length); for (int[][] x : t) shortTable(x); return this; }
        /** readByteTables: count, byteTable()s. */
        W byteTables(int[][][] t) { count(t.length); for (int[][] x : t) byteTable(x); return this; }
        /** readShortArray(data): count, per string a char count and UTF-16BE chars. */
        W strings(String... v) {
            count(v.length);
            for (String x : v) { count(x.length()); for (char c : x.toCharArray()) s(c); }
            return this;
        }
        /** readStringMatrix: row count, rows as strings(). */
        W stringMatrix(String[][] rows) { count(rows.length); for (String[] r : rows) strings(r); return this; }

        byte[] done() { return out.toByteArray(); }
    }

    static int checkByte(int v) {
        if (v < -128 || v > 255) throw new IllegalArgumentException("byte " + v);
        return v;
    }

    static int checkShort(int v) {
        if (v < -32768 || v > 65535) throw new IllegalArgumentException("short " + v);
        return v;
    }

    /**
     * An entry of "/2": the tables start at position 2 (MainCanvas sets ResourceReader.instance to
     * 2), so two unread bytes come first.
     */
    static W entry2() { return new W().s(0); }

    /**
     * Pack (GameUtils.readResourceEntry / extractEntry, ResourceReader.loadResource(path, i)):
     * 1 header byte, then per entry a 2-byte big-endian length and the bytes. GameUtils reads the
     * length with readShort, so an entry holds at most 32767 bytes.
     */
    static byte[] pack(byte[]... entries) {
        W w = new W().b(entries.length);
        for (byte[] e : entries) {
            if (e.length > 32767) throw new IllegalArgumentException("pack entry of " + e.length + " bytes");
            w.s(e.length).raw(e);
        }
        return w.done();
    }

    /** GameUtils.readResource: 2-byte big-endian length (read signed), then the data. */
    static byte[] sized(byte[] data) {
        if (data.length > 32767) throw new IllegalArgumentException("resource of " + data.length + " bytes");
        return new W().s(data.length).raw(data).done();
    }

    /**
     * GameUtils.readShortTable (module sheets): row count byte - 100, per row a column count byte -
     * 100, then little-endian 2-byte values.
     */
    static byte[] leShortTable(int[][] rows) {
        W w = new W().b(checkByte(rows.length - 100));
        for (int[] r : rows) {
            w.b(checkByte(r.length - 100));
            for (int v : r) { checkShort(v); w.b(v).b(v >> 8); }
        }
        return w.done();
    }

    /**
     * Text document for GameUtils.readTextLines and the "/2" text entries (GameUtils.decodeLines):
     * 2-byte mark FF FE, then UTF-16LE. Each line ends in CR LF: the reader drops the char before
     * each LF and loses any text after the last LF, so every line, the last one included, gets CR LF.
     */
    static byte[] textDoc(String... lines) {
        W w = new W().b(0xff).b(0xfe);
        for (String line : lines) {
            for (char c : (line + "\r\n").toCharArray()) w.b(c).b(c >> 8);
        }
        return w.done();
    }

    /**
     * Sprite set ".a" (GameUtils.loadSpriteSet, loadBattleSprite, loadSprite,
     * loadSpriteWithFallback), read from position 0: image codes (bytes); clips as one short array
     * of [image, srcX, srcY, w, h] quintets; frames (shortTable, per part [clip, dx, dy, transform]);
     * animations (shortTable, [frame, ticks] pairs). Image i is prefix + codes[i] + ".png".
     */
    static byte[] spriteSet(int[] codes, int[] clips, int[][] frames, int[][] anims) {
        return new W().bytes(codes).shorts(clips).shortTable(frames).shortTable(anims).done();
    }

    /**
     * Portrait set (GameUtils.loadResourceSprite, "/data/portrait/i/i.a"): the same four tables as
     * bytes: codes, clips (read as unsigned bytes), frames and animations (byte tables).
     */
    static byte[] portraitSet(int[] codes, int[] clips, int[][] frames, int[][] anims) {
        for (int c : clips) if (c < 0 || c > 255) throw new IllegalArgumentException("clip value " + c);
        return new W().bytes(codes).bytes(clips).byteTable(frames).byteTable(anims).done();
    }

    /**
     * The plainest set: one image (code) of w x h, one clip covering it, nFrames frames each drawing
     * that clip at (dx, dy) untransformed, nAnims animations each showing frame min(a, nFrames-1)
     * for 4 ticks.
     */
    static int[][][] plainSetTables(int w, int h, int dx, int dy, int nFrames, int nAnims) {
        int[][] frames = new int[nFrames][];
        for (int f = 0; f < nFrames; f++) frames[f] = new int[] {0, dx, dy, 0};
        int[][] anims = new int[nAnims][];
        for (int a = 0; a < nAnims; a++) anims[a] = new int[] {Math.min(a, nFrames - 1), 4};
        return new int[][][] {{{0, 0, 0, w, h}}, frames, anims};
    }

    static byte[] plainSet(int code, int w, int h, int dx, int dy, int nFrames, int nAnims) {
        int[][][] t = plainSetTables(w, h, dx, dy, nFrames, nAnims);
        return spriteSet(new int[] {code}, t[0][0], t[1], t[2]);
    }

    static byte[] plainPortrait(int code, int w, int h, int dx, int dy, int nFrames, int nAnims) {
        int[][][] t = plainSetTables(w, h, dx, dy, nFrames, nAnims);
        return portraitSet(new int[] {code}, t[0][0], t[1], t[2]);
    }

    /** ".mid" map (GameView.loadMapFile): layer rows are {x, y from the top, value}. */
    static byte[] map(int cols, int rows, int[][] layer1, int[][] layer2, int[][] layer3) {
        W w = new W();
        for (int k = 0; k < 6; k++) w.b(0);   // skipped header
        w.b(2);                               // value field size: 2-byte little-endian fields
        w.b(0).b(0);                          // unused field
        w.b(cols).b(cols >> 8).b(rows).b(rows >> 8);
        int[][][] layers = {layer1, layer2, layer3};
        for (int t = 0; t < 3; t++) {
            w.b(t + 1);
            int n = layers[t].length;
            w.b(n).b(n >> 8).b(n >> 16).b(n >> 24);
            for (int[] c : layers[t]) {
                int y = rows - 1 - c[1];          // rows are stored bottom-up
                w.b(c[0]).b(c[0] >> 8).b(y).b(y >> 8).b(c[2]).b(c[2] >> 8);
            }
        }
        return w.done();
    }

    static void write(String path, byte[] data) throws IOException {
        Path p = OUT.resolve(path.startsWith("/") ? path.substring(1) : path);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    /** Blank PNG placeholder; argb 0 is transparent. */
    static void png(String path, int w, int h, int argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        Path p = OUT.resolve(path.startsWith("/") ? path.substring(1) : path);
        Files.createDirectories(p.getParent());
        ImageIO.write(img, "png", p.toFile());
    }

    static String[] names(String prefix, int n) {
        String[] r = new String[n];
        for (int k = 0; k < n; k++) r[k] = prefix + (k + 1);
        return r;
    }

    static String[] names0(String prefix, int n) {
        String[] r = new String[n];
        for (int k = 0; k < n; k++) r[k] = prefix + k;
        return r;
    }

    static int[][] rows(int n, int... row) {
        int[][] r = new int[n][];
        for (int k = 0; k < n; k++) r[k] = row.clone();
        return r;
    }

    // ---------------------------------------------------------------- resource families

    /** Boot and title: spec-boot.md. */
    static void boot() throws IOException {
        // Text documents (GameUtils.readTextLines).
        write("/data/doc/text", textDoc("继续游戏", "新的游戏", "声音", "游戏帮助", "关于", "退出"));
        write("/data/doc/help", textDoc("方向键选择，5键确认，右软键返回。"));
        write("/data/doc/about", textDoc("剑 测试版本"));
        write("/data/doc/tips", textDoc("提示1", "提示2", "提示3"));
        write("/data/doc/cityname", textDoc(names0("地图", 80)));
        write("/data/doc/monname", textDoc(names0("妖兽", 60)));

        // Title images.
        png("/tuijian/3.png", 240, 320, 0xff203040);          // loaded, never drawn
        png("/data/ui/fengmianbar.png", 160, 24, 0xff806040); // menu bar under the item name
        png("/data/ui/fengmianarrow.png", 10, 16, 0xffe0c060);// left arrow, mirrored right
        png("/data/ui/yes.png", 40, 20, 0xff40a040);          // soft key buttons
        png("/data/ui/no.png", 40, 20, 0xffa04040);
        png("/data/ui/bianjiao.png", 8, 8, 0xffe0c060);       // frame corner (8x8 cut)
        // Digit strips (reloadNumberImages): 12 cells of 7 px (0-9, separator, sign).
        png("/data/ui/num0.png", 84, 23, 0xffffffff);
        for (int k = 1; k <= 5; k++) png("/data/ui/num" + k + ".png", 84, 7, 0xffffffff);
        png("/data/ui/num6.png", 84, 23, 0xffffffff);

        // Set 95: title cover, frame 0 drawn at (120,160) covering the screen.
        write("/data/sprite/95_.a", spriteSet(new int[] {0}, new int[] {0, 0, 0, 240, 320},
                new int[][] {{0, -120, -160, 0}}, new int[0][]));
        png("/data/sprite/95_0.png", 240, 320, 0xff102040);
        // Set 97: UI marks, frames 0..81 indexed by the menus and the battle; one 8x8 dot each.
        write("/data/sprite/97_.a", spriteSet(new int[] {0}, new int[] {0, 0, 0, 8, 8},
                rows(82, 0, 0, 0, 0), new int[0][]));
        png("/data/sprite/97_0.png", 8, 8, 0xffffe080);
        // Portrait set 14: loading marker, frames 2 and 3 drawn by the loading gauge.
        write("/data/portrait/14/14.a", plainPortrait(0, 8, 8, 0, -8, 4, 0));
        png("/data/portrait/14/0.png", 8, 8, 0xffffe080);

        // "/2": entries 0-3 and 12 are the town's (spec-town), the rest read by loadAllData.
        write("/2", pack(e0(), e1(), e2(), e3(), e4(), e5(), e6(), e7(), e8(), e9(), e10(), e11(),
                e12(), e13(), e14()));
    }

    // ---------------------------------------------------------------- "/2" entries
    // Each starts with 2 unread bytes (entry2()); tables in MainCanvas.loadAllData's read order.

    static byte[] e0() { return entry2().done(); }
    static byte[] e1() { return entry2().done(); }
    static byte[] e2() { return entry2().done(); }
    static byte[] e3() { return entry2().done(); }

    // Id ranges the code reaches: monster types 0..44, skills 0..61 (58..61 are the attack,
    // item and SMS effects), items 0..64, buff kinds 0..27, grades 0..4, variants 0..2.
    static final int TYPES = 45, SKILLS = 62, ITEMS = 65, BUFFS = 28;

    /** Entry 4: unit stats (PetScreen statics). */
    static byte[] e4() {
        int[][][] ranges = new int[5][][];                       // [grade][variant] = min/max of stats 0..3
        for (int g = 0; g < 5; g++) ranges[g] = rows(3, 8, 12, 8, 12, 8, 12, 8, 12);
        return entry2()
                .bytes(2, 2, 2, 2, 2)                            // sellIndexes: level growth per grade
                .byteTable(rows(TYPES, 5, 5, 5, 5))              // growthTable: per type (rows 32, 33 also heroes)
                .byteTable(new int[0][])                         // (skipped)
                .bytes(2, 2)                                     // sharedFlags: hero growth per level
                .shortCube(ranges)                               // sharedTable
                .strings(names0("妖兽说明", TYPES))               // stageNames: shown on first capture
                .byteTable(new int[][] {{12, 10, 12, 10}, {10, 12, 10, 12}}) // sharedRows: hero base stats
                .done();
    }

    /** Entry 5: skills, one row per skill id. */
    static byte[] e5() {
        int[][] ranges = rows(SKILLS, -1, -1, -1, 1, 1, 1, 0);   // target range per level, buff turns, MP row
        ranges[51] = new int[] {-1, -1, -1, 1, 1, 1, 1};         // capture: free (MP row 1)
        int[][] values = rows(SKILLS, 100, 100, 100, 0, 0, 0);   // value X per level, value Y per level
        values[51] = new int[] {0, 0, 0, 0, 0, 0};               // capture does no damage
        String[] names = names0("技能", SKILLS);
        names[51] = "捕获";
        String[] texts = new String[SKILLS];
        java.util.Arrays.fill(texts, "伤害a%");
        return entry2()
                .byteTable(ranges)                               // deadFrames
                .shortTable(values)                              // headPositions
                .strings(names)                                  // npcNames: skill names
                .bytes(new int[SKILLS])                          // deadData: skill element
                .strings(texts)                                  // effectNames: description templates
                .shortTable(new int[][] {{-5, -6, -7}, {0, 0, 0}}) // layoutBytes: -MP cost per level
                .byteTable(new int[][] {{50, 51}, {54, 55}})     // headFrameData: hero skill ids by row
                .byteTable(new int[][] {{1, 5, 10}, {1, 5, 10}}) // npcFrames: level thresholds
                .done();
    }

    /** Item type (PetScreen.typeOf / rarityOf): 0 usable, 1 weapon, 11/12 armour groups 1/2, 3 accessory. */
    static int itemType(int id) {
        return id < 10 ? 0 : id < 30 ? 1 : id < 40 ? 11 : id < 50 ? 12 : 3;
    }

    /** Entry 6: items, one row per item id (64 = gold in chests). */
    static byte[] e6() {
        int[] types = new int[ITEMS], prices = new int[ITEMS];
        for (int k = 0; k < ITEMS; k++) { types[k] = itemType(k); prices[k] = 10; }
        return entry2()
                .bytes()                                         // (skipped)
                .bytes(types)                                    // attackData: item type
                .bytes()                                         // (skipped)
                .shorts(prices)                                  // arrowOffsets: prices
                .shortTable(rows(ITEMS - 10, 0, 0, 0, 0))        // npcPositions: equipment templates, items 10..64
                .strings(names0("物品", ITEMS))                   // mapNames: item names
                .strings(names0("物品说明", ITEMS))               // cursorNames: item descriptions
                .strings(names0("提示", 8))                       // PetScreen.hints by tab
                .strings("提示甲", "提示乙", "提示丙", "提示丁")  // PetScreen.ctaLabels
                .done();
    }

    /** Entry 7: drops per monster type, buff icon cells. */
    static byte[] e7() {
        int[][] drops = new int[TYPES][0];
        drops[0] = new int[] {50, 0, 1};                         // 50 % one item 0
        drops[1] = new int[] {-1, 3};                            // always item 3
        return entry2()
                .byteTable(drops)                                // cursorFrames
                .shorts()                                        // (skipped)
                .bytes()                                         // effectData (unused)
                .byteTable(rows(BUFFS, 0, 1))                    // actionBytes: icon cell (+ / -)
                .done();
    }

    /** Entry 8: in-game menu titles and entries (row 2 replaced; [4][2] is the sound line), talents. */
    static byte[] e8() {
        return entry2()
                .strings("妖兽", "物品", "洛书", "任务", "系统")  // byteData
                .stringMatrix(new String[][] {{"属性", "技能"}, {"物品", "装备"}, {"x"}, {"任务", "地图"},
                        {"存档", "读档", "声音", "帮助"}})        // magicNameRows
                .strings(names0("天赋", 20))                      // deadNames: talent names
                .strings(names0("天赋说明", 20))                  // headNames: talent texts
                .done();
    }

    /** Entry 9: (skipped), hero and speaker names, avatar offsets per unit type. */
    static byte[] e9() {
        return entry2()
                .strings()
                .strings("英雄甲", "英雄乙", "路人")              // animNames: [0] hero 67, [1] hero 68
                .byteTable(rows(69, 0, 0, 0, 0))                 // headerFrames
                .done();
    }

    /** Entry 10: main quest stages, side quests [name, description]. */
    static byte[] e10() {
        return entry2()
                .stringMatrix(new String[][] {{"主线1", "描述1"}, {"主线2", "描述2"}, {"主线3", "描述3"}})
                .stringMatrix(new String[][] {{"支线1", "描述1"}, {"支线2", "描述2"}, {"支线3", "描述3"}})
                .done();
    }

    /** Entry 11: enemy formations, party positions, element pairs, NPC shops, store categories. */
    static byte[] e11() {
        int[][][] formations = {{}, {{60, 180}}, {{60, 150}, {60, 210}}, {{60, 130}, {40, 180}, {60, 230}},
                {{60, 120}, {40, 160}, {60, 200}, {40, 240}}};  // [enemy count][enemy] = x, y
        return entry2()
                .shortCube(formations)                           // BattleScene.animFrames
                .shortTable(new int[][] {{180, 120}, {200, 160}, {180, 200}, {200, 240}}) // party slots
                .byteTable(new int[0][])                         // mapData: element bonus pairs
                .byteTable(rows(4, 0, 1, 2))                     // itemTypes: goods of NPC shop i
                .strings(names0("商店", 4))                       // petNames: shop names
                .byteTable(rows(4, 0, 1))                        // itemIds: menu store goods by category
                .done();
    }

    static byte[] e12() { return entry2().done(); }

    /** Entry 13: store category names, quest log tabs. */
    static byte[] e13() {
        return entry2()
                .strings("药品", "武器", "防具", "饰品")          // categoryNames
                .strings("主线", "支线")                          // hudNames
                .bytes()                                         // (skipped)
                .bytes()                                         // effectData2 (unused)
                .byteTable(new int[0][])                         // (skipped)
                .done();
    }

    /** Entry 14: SMS shop: list rows, (replaced table), paid items 0..8, messages, limits. */
    static byte[] e14() {
        String[][] rowsText = new String[6][];
        for (int k = 0; k < 6; k++) rowsText[k] = new String[] {"名称" + k, "说明" + k};
        String[][] paid = new String[9][];
        for (int k = 0; k < 9; k++) paid[k] = new String[] {"道具" + k, "说明" + k, "已达上限"};
        return entry2()
                .stringMatrix(rowsText)                          // ShopScreen.counters
                .byteTable(new int[0][])                         // (read, replaced)
                .stringMatrix(paid)                              // graphics2
                .bytes(1, 1, 1, 1, 1, 1, 1, 1, 1)                // menuTree: messages per item
                .bytes(0, 0, 0, 0, 0, 0, 0, 0, 0)                // purchaseLimits: 0 = none
                .done();
    }

    /** New game and town: spec-town.md. */
    static void town() throws IOException {
    }

    /** Battle, in-game menu, SMS shop: spec-battle.md. */
    static void battle() throws IOException {
    }
}
