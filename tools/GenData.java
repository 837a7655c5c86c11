import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.imageio.ImageIO;

/**
 * Writes the game's class-path resources into src/main/resources.
 * Run from the project folder: java tools/GenData.java
 *
 * All data are plain placeholders: short names, small tables sized to what the code indexes, blank
 * PNGs of the sizes the code cuts from. Formats follow the readers (see each helper).
 */
public class GenData {
    /**
     * The path is relative to the working directory, hence the rule to run this from the project
     * folder.
     */
    static final Path OUT = Paths.get("src/main/resources");

    /** Map ids 0..MAPS-1 get a slot in every by-map table (cityname has MAPS lines). */
    static final int MAPS = 80;
    /** The new game starts on map 74 (新手村); its warp leads to map 73 (野外). */
    static final int TOWN = 74, FIELD = 73;

    // Id ranges the code reaches: monster types 0..44 (boss groups 45..50), skills 0..61 (58..61 are the attack,
    // item and SMS effects), items 0..64, buff kinds 0..27, grades 0..4, variants 0..2.
    static final int TYPES = 45, SKILLS = 62, ITEMS = 65, BUFFS = 28;
    /** Boss groups 45..50 (never remapped, never caught); per-type battle tables get rows up to 50. */
    static final int BATTLE_TYPES = 51, BOSS = 48;

    /**
     * boot() writes "/2", which also carries the town's entries 0-3 and 12.
     */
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

        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so negative values land as two's
         * complement: b(-1) gives FF.
         */
        W b(int v) { out.write(v); return this; }
        /**
         * The high byte goes first: s(-5) gives FF FB and s(300) gives 01 2C.
         */
        W s(int v) { out.write(v >> 8); out.write(v); return this; }
        W raw(byte[] d) { out.write(d, 0, d.length); return this; }

        W count(int n) {
            // Counts go out as unsigned 16-bit values, so only 0..65535 fit.
            if (n < 0 || n > 0xffff) throw new IllegalArgumentException("count " + n);
            return s(n);
        }

        /** readByteArray: count, signed bytes. */
        W bytes(int... v) { count(v.length); for (int x : v) b(checkByte(x)); return this; }
        /** readByteArray2 / readByteTable: row count, rows as bytes(). */
        W byteTable(int[][] rows) { count(rows.length); for (int[] r : rows) bytes(r); return this; }
        /** readShortArray(data, m): count, signed 2-byte values. */
        W shorts(int... v) { count(v.length); for (int x : v) s(checkShort(x)); return this; }
        /** readShortTable: row count, rows as shorts(). */
        W shortTable(int[][] rows) { count(rows.length); for (int[] r : rows) shorts(r); return this; }
        /** readShortCube: count, shortTable()s. */
        W shortCube(int[][][] t) { count(t.length); for (int[][] x : t) shortTable(x); return this; }
        /** readByteTables: count, byteTable()s. */
        W byteTables(int[][][] t) { count(t.length); for (int[][] x : t) byteTable(x); return this; }
        /** readStrings(data): count, per string a char count and UTF-16BE chars. */
        W strings(String... v) {
            // Each char is one UTF-16 unit, so count() limits a string to 65535 units.
            count(v.length);
            for (String x : v) { count(x.length()); for (char c : x.toCharArray()) s(c); }
            return this;
        }
        /** readStringMatrix: row count, rows as strings(). */
        W stringMatrix(String[][] rows) { count(rows.length); for (String[] r : rows) strings(r); return this; }

        byte[] done() { return out.toByteArray(); }
    }

    static int checkByte(int v) {
        // Both readings of a byte are accepted, signed (-128..-1) and unsigned (128..255), since
        // both write the same 8 bits.
        if (v < -128 || v > 255) throw new IllegalArgumentException("byte " + v);
        return v;
    }

    static int checkShort(int v) {
        // As with checkByte, -32768..-1 and 32768..65535 write the same 16 bits.
        if (v < -32768 || v > 65535) throw new IllegalArgumentException("short " + v);
        return v;
    }

    /**
     * An entry of "/2": the tables start at position 2 (MainCanvas sets ResourceReader.readPosition to
     * 2), so two unread bytes come first.
     */
    static W entry2() { return new W().s(0); }

    /**
     * Pack (GameUtils.readResourceEntry / extractEntry, ResourceReader.loadResource(path, i)):
     * 1 header byte, then per entry a 2-byte big-endian length and the bytes. GameUtils reads the
     * length with readShort, so an entry holds at most 32767 bytes.
     */
    static byte[] pack(byte[]... entries) {
        // The header byte is the entry count, written as its low 8 bits.
        W w = new W().b(entries.length);
        for (byte[] e : entries) {
            // 32767 is the limit because the length is read as a signed short; 32768 would come
            // back negative.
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
        // Both counts are stored minus 100: 2 rows go out as -98 (9E) and 5 columns as -95.
        // checkByte caps rows and columns at 355.
        W w = new W().b(checkByte(rows.length - 100));
        for (int[] r : rows) {
            w.b(checkByte(r.length - 100));
            // The low byte goes first here, unlike W.s.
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
        // The file starts with FF FE, then each char follows low byte first.
        W w = new W().b(0xff).b(0xfe);
        for (String line : lines) {
            for (char c : (line + "\r\n").toCharArray()) w.b(c).b(c >> 8);
        }
        return w.done();
    }

    /**
     * Per-map text of "/2" entries 1 and 2 (GameUtils.decodeLines): 2-byte mark, UTF-16LE, lines
     * split on LF with the char before it kept, so lines end in LF only (also the last one).
     */
    static byte[] lfText(String... lines) {
        W w = new W().b(0xff).b(0xfe);
        for (String line : lines) for (char c : (line + "\n").toCharArray()) w.b(c).b(c >> 8);
        return w.done();
    }

    /**
     * Event script (ScriptRunner.runScript): opcode bytes, arguments after them; member ids are
     * 1-based rows of the map's rowIndexes; texts are a char count and UTF-16BE chars.
     */
    static final class Script {
        final W w = new W();

        /** 1: wait until the player talks to member m. */
        Script talk(int m) { w.b(1).b(2).b(m).b(0); return this; }
        /** 28: dialogue box; speaker = member whose entry-2 name is shown (0 none); waits until closed. */
        Script say(int speaker, String text) {
            // The byte after most opcodes is the argument byte count: speaker, char count and two
            // bytes per char, so an 8-char line gives 18. Both counts are single bytes, so lines
            // must stay under 127 chars.
            w.b(28).b(2 * text.length() + 2).b(speaker).b(text.length());
            for (char c : text.toCharArray()) w.s(c);
            return this;
        }
        /**
         * 12: choice menu. Option i runs branches[i]. The branches are laid out last option first,
         * so option 0's branch comes last and runs on into what follows; every other branch must
         * end by rewinding (rewind()) or looping.
         */
        Script choice(String[] options, Script... branches) {
            // No argument count is written here: the option count follows the opcode, then each
            // option as a one-byte char count and UTF-16BE chars.
            w.b(12).b(options.length);
            for (String o : options) { w.b(o.length()); for (char c : o.toCharArray()) w.s(c); }
            int[] jump = new int[options.length];
            int at = 0;
            // The offsets follow the layout, last option first. For the elder's two options,
            // jump[1] = 0 (the refusal comes first) and jump[0] = the size of the refusal branch.
            // Acceptance therefore starts right after the refusal and falls through into the rest
            // of the event.
            for (int i = options.length - 1; i >= 0; i--) { jump[i] = at; at += branches[i].w.out.size(); }
            for (int j : jump) w.s(j);              // relative to the end of this jump table
            for (int i = options.length - 1; i >= 0; i--) w.raw(branches[i].done());
            return this;
        }
        /** 5: back to the start of the event and yield. */
        Script rewind() { w.b(5).b(0); return this; }
        /** 15: back to the start; returns from the run while a prompt mode (16/17/20) is up. */
        Script rewindPrompt() { w.b(15).b(0); return this; }
        /** 16: NPC shop bi (1-based row of entry 11's shop goods). */
        Script shop(int bi) { w.b(16).b(1).b(bi); return this; }
        /** 19: scripted battle with one enemy [type, level, cell] and boss aura values a0..a5. */
        Script boss(int type, int lvl, int cell, int... aura) {
            // The 9 argument bytes are type, level, cell and six aura values, so exactly six aura
            // values must be passed.
            w.b(19).b(9).b(type).b(lvl).b(cell);
            for (int a : aura) w.b(a);
            return this;
        }
        /** 13: the party gets a pet of type at lvl. */
        Script pet(int type, int lvl, int x) { w.b(13).b(3).b(type).b(lvl).b(x); return this; }
        /** 21: gold += k * 100. */
        Script gold(int k) { w.b(21).b(1).b(k); return this; }
        /** 43: gold -= k * 100. */
        Script pay(int k) { w.b(43).b(1).b(k); return this; }
        /** 26: the second hero joins the party (option 0) or leaves it (1). */
        Script party(int option) { w.b(26).b(3).b(0).b(option).b(0); return this; }
        /** 35: member m's state := v (0 hidden, 1 shown). */
        Script state(int m, int v) { w.b(35).b(2).b(m).b(v); return this; }
        /** 50: 1 inn (heal prompt or save prompt), 0 save prompt. */
        Script service(int op) { w.b(50).b(1).b(op); return this; }
        /** 56: runs MainCanvas tutorial n and waits until it ends. */
        Script tutorial(int n) { w.b(56).b(1).b(n); return this; }
        /** 42: SMS shop on its activation category 5 (ShopScreen.open(5)) until item 4 is bought (counters2[8]); after that marks this event done. */
        Script smsShop() { w.b(42).b(1).b(0); return this; }
        /** 60: the collection mode value v (0: catches and gift pets reveal their collection entry). */
        Script collection(int v) { w.b(60).b(1).b(v); return this; }
        /** 57: main quest counter + 1. */
        Script mainQuest() { w.b(57).b(1).b(0); return this; }
        /** 58: side quest slot (1-based) := state (1 active, 2 done). */
        Script sideQuest(int slot, int st) { w.b(58).b(2).b(slot).b(st); return this; }

        byte[] done() { return w.done(); }
    }

    /** A map's event entry (ScriptRunner.loadEvents): count, then per event a 2-byte length and its bytes. */
    static byte[] events(Script... events) {
        // This is a single count byte of 0, so maps without events still get a well-formed entry.
        if (events.length == 0) return new byte[] {0};  // one byte: no events
        W w = new W().b(events.length);
        // Each event length is a 2-byte big-endian value, followed by its bytes.
        for (Script e : events) { byte[] d = e.done(); w.s(d.length).raw(d); }
        return w.done();
    }

    /**
     * A map's entry-0 tables (GameView.loadMapTables), all single signed bytes: member list
     * (rowIndexes, table << 6 | row), then objects, items, triggers, chests, warps as
     * count, per row a length and the bytes.
     */
    static byte[] mapTables(int[] members, int[][] objects, int[][] items, int[][] triggers, int[][] chests,
            int[][] warps) {
        W w = new W().b(members.length);
        // Member values are written unchecked; table << 6 | row leaves rows 0..63 per table.
        for (int m : members) w.b(m);
        // The five tables always go in this order, each led by its row count byte, even when
        // empty.
        for (int[][] t : new int[][][] {objects, items, triggers, chests, warps}) {
            w.b(t.length);
            for (int[] r : t) { w.b(r.length); for (int v : r) w.b(checkByte(v)); }
        }
        return w.done();
    }

    /** A by-map sub-pack (entries 0-2 of "/2", "/event"): maps without data get an empty entry. */
    static byte[] byMap(java.util.Map<Integer, byte[]> perMap, byte[] empty) {
        byte[][] e = new byte[MAPS][];
        // Every map id 0..MAPS-1 gets an entry, so index m of the pack is map m.
        for (int m = 0; m < MAPS; m++) e[m] = perMap.getOrDefault(m, empty);
        return pack(e);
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
        // Portrait clips are read as unsigned bytes, so only 0..255 fit; a 256-px clip does not.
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
        // Transform 0 means the clip is drawn unmirrored.
        for (int f = 0; f < nFrames; f++) frames[f] = new int[] {0, dx, dy, 0};
        int[][] anims = new int[nAnims][];
        // Animations past the last frame repeat it. With nFrames 4 and nAnims 4, animation a shows
        // frame a; with nFrames 1, every animation shows frame 0.
        for (int a = 0; a < nAnims; a++) anims[a] = new int[] {Math.min(a, nFrames - 1), 4};
        // The set has one clip [image 0, x 0, y 0, w, h]; t[0][0] is that quintet.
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
        // The map size goes out as 2-byte little-endian cols, then rows.
        w.b(cols).b(cols >> 8).b(rows).b(rows >> 8);
        int[][][] layers = {layer1, layer2, layer3};
        for (int t = 0; t < 3; t++) {
            // Each layer gets a tag 1..3, then its cell count as a 4-byte little-endian value.
            w.b(t + 1);
            int n = layers[t].length;
            w.b(n).b(n >> 8).b(n >> 16).b(n >> 24);
            for (int[] c : layers[t]) {
                // With 20 rows, top row 0 is stored as 19 and row 19 as 0.
                int y = rows - 1 - c[1];          // rows are stored bottom-up
                w.b(c[0]).b(c[0] >> 8).b(y).b(y >> 8).b(c[2]).b(c[2] >> 8);
            }
        }
        return w.done();
    }

    static void write(String path, byte[] data) throws IOException {
        // Class-path names start with '/'; the slash is dropped so the file lands under OUT.
        Path p = OUT.resolve(path.startsWith("/") ? path.substring(1) : path);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    /**
     * Blank PNG placeholder; argb 0 is transparent. With several colours the image is split into
     * equal vertical stripes (cells of a sheet), one colour each.
     */
    static void png(String path, int w, int h, int... argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // cell is the stripe width, and the last colour also takes the leftover columns: 3 colours
        // on 100 px give stripes of 33, 33 and 34.
        int cell = w / argb.length;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb[Math.min(x / cell, argb.length - 1)]);
        Path p = OUT.resolve(path.startsWith("/") ? path.substring(1) : path);
        Files.createDirectories(p.getParent());
        ImageIO.write(img, "png", p.toFile());
    }

    static String[] names(String prefix, int n) {
        String[] r = new String[n];
        // names() counts from 1, names0() from 0: names("a", 2) gives a1, a2.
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
        // Each row is its own copy, so changing one row's values leaves the others alone.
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
        write("/data/doc/battletips", textDoc("战斗提示1", "战斗提示2"));
        // There is one line per map id; TownTest checks the names of maps 73 and 74.
        String[] cities = names0("城市", MAPS);
        cities[FIELD] = "野外";
        cities[TOWN] = "新手村";
        write("/data/doc/cityname", textDoc(cities));
        write("/data/doc/monname", textDoc(names0("妖兽", 60)));

        // Title images.
        png("/tuijian/3.png", 240, 320, 0xff203040);          // loaded, never drawn
        // TitleTest reads this width: half of 76 is 38 px.
        png("/data/ui/fengmianbar.png", 76, 24, 0xff806040);  // menu bar under the item name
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

    /** New game and town: spec-town.md. */
    static void town() throws IOException {
        // Maps: 20 x 20, layer 1 ground modules (0 floor, 1 wall), layer 2 blocked cells, layer 3 empty.
        write("/data/map/" + TOWN + ".mid", squareMap(20, new int[][] {{3, 3, 5, 5}, {14, 3, 16, 5}}));
        write("/data/map/" + FIELD + ".mid", squareMap(20, new int[][] {{6, 10, 8, 10}}));

        // Modules: one area (maps 73, 74) using sheet 0.png; modules [image, srcX, srcY, w, h].
        write("/data/module/area.data", sized(new W().byteTable(new int[][] {{FIELD, TOWN}})
                .byteTable(new int[][] {{0}}).done()));
        // Module 0 (floor) cuts x 0..19 and module 1 (wall) cuts x 20..39 of 0.png, matching its
        // two 20-px stripes.
        write("/data/module/0.data", sized(leShortTable(new int[][] {{0, 0, 0, 20, 20}, {0, 20, 0, 20, 20}})));
        png("/data/module/0.png", 40, 20, 0xff60a040, 0xff806050);

        // Wandering monsters per map: home tiles (col, row pairs); [min lvl, max lvl, types...].
        int[][] homes = new int[MAPS][0], kinds = new int[MAPS][0];
        // Map 73 has two home tiles, (3, 3) and (4, 12).
        homes[FIELD] = new int[] {3, 3, 4, 12};
        // Levels run 1 to 3 and types are 1 and 3; entry 7 gives drops for exactly these types.
        kinds[FIELD] = new int[] {1, 3, 1, 3};
        write("/data/mapmon.dat", new W().byteTable(homes).byteTable(kinds).done());

        // Events per map.
        java.util.Map<Integer, byte[]> ev = new java.util.HashMap<>();
        // Member ids are 1-based rows of entry 0's map-74 list: talk(2) is 长老 at (10, 12) and
        // talk(3) is 店小二 at (4, 7).
        ev.put(TOWN, events(
                new Script().collection(0).say(0, "欢迎来到新手村。").mainQuest(), // intro, once
                new Script().talk(2).say(2, "有件事想拜托你，愿意帮忙吗？")     // elder's quest
                        .choice(new String[] {"接受", "拒绝"},
                                new Script().say(2, "太好了，这些钱拿去吧。").gold(5).sideQuest(2, 1),
                                new Script().say(2, "那下次再说吧。").rewind()),
                new Script().talk(3).say(3, "客官要住店吗？").service(1),      // inn, loops
                new Script().talk(4).service(0).rewindPrompt(),                 // save point, loops
                new Script().talk(6).shop(3).rewind(),                          // merchant: shop 2 {0,3,7}
                new Script().talk(7).tutorial(0).pay(1).rewind(),               // teacher: tutorial 0, fee 100
                new Script().talk(8).smsShop().rewind(),                        // 仙童: SMS shop (category 5)
                new Script().talk(9).say(9, "我也和你一起去。").party(0).state(9, 0))); // hero 2 joins, once
        // Boss group 48 lies past the wandering types 0..44.
        ev.put(FIELD, events(
                new Script().talk(1).say(1, "竟敢闯入我的地盘！")
                        .boss(BOSS, 5, 7, 1, 10, 10, 10, 10, 10)         // boss group: capture refused
                        .say(1, "我输了，愿意追随你。").pet(5, 5, 0).state(1, 0)));
        // Maps without events get events(), the one-byte 0.
        write("/event", byMap(ev, events()));

        // Town images.
        png("/data/ui/left.png", 16, 16, 0xffe0c060);      // soft-key arrows
        png("/data/ui/right.png", 16, 16, 0xffe0c060);
        png("/data/ui/head.png", 6, 6, 0xffff4040);        // minimap: player
        png("/data/ui/buy.png", 6, 6, 0xff40ff40);         // minimap: shop marker
        png("/data/ui/door.png", 6, 6, 0xff4040ff);        // minimap: door marker
        png("/data/ui/Shadow0.png", 20, 8, 0x60000000);    // unit shadows (drawn centred)
        png("/data/ui/Shadow1.png", 32, 12, 0x60000000);
        png("/data/ui/loading.png", 120, 160, 0xff000000); // warp curtain
        png("/data/ui/map.png", 52, 20, 0xffe0c060);       // area map marker

        // Unit sets (GameUtils.loadSprite, "/data/battle/<i>.a"): player (0), NPCs (1), monster
        // types 0..44 (also move modes 11, 13), the map-73 boss group 48, flying (74), chests (75), heroes 67/68 and their
        // mount parts 69..72, hero effects 104/105. Each its own 24x24 image /data/battle/<i>.png.
        int[] units = new int[TYPES + 11];
        for (int k = 0; k < TYPES; k++) units[k] = k;
        int[] more = {BOSS, 67, 68, 69, 70, 71, 72, 74, 75, 104, 105};
        // units was sized TYPES + 11 for these 11 ids, so arraycopy throws if more grows without
        // it.
        System.arraycopy(more, 0, units, TYPES, more.length);
        for (int u : units) {
            write("/data/battle/" + u + ".a", unitSet(u));
            // White marks the player (0), brown the chests (75), and blue everything from 67 up;
            // the monster types and BOSS are red.
            png("/data/battle/" + u + ".png", 24, 24, u == 0 ? 0xffffffff : u == 75 ? 0xffa07030 : u >= 67 ? 0xff4080ff : 0xffc04040);
        }

        // Town sprite sets ("/data/sprite/<n>_.a", images <n>_0.png): 94 object effects, 96
        // wandering monster icon (frames 0..3), 126 (PetScreen), 128 (menu), 102 collection
        // reveal (frames 0..5 and 6 + type).
        write("/data/sprite/94_.a", plainSet(0, 16, 16, -8, -16, 1, 1));
        write("/data/sprite/96_.a", plainSet(0, 16, 16, -8, -16, 4, 4));
        write("/data/sprite/126_.a", plainSet(0, 16, 16, 0, 0, 1, 1));
        write("/data/sprite/128_.a", plainSet(0, 16, 16, 0, 0, 8, 1));
        // 6 + TYPES frames cover frames 0..5, then 6 + type for each of the 45 types.
        write("/data/sprite/102_.a", plainSet(0, 32, 32, -16, -16, 6 + TYPES, 1));
        // Set 102 uses a 32-px image and the others 16 px, matching their clip sizes.
        for (int n : new int[] {94, 96, 126, 128, 102}) png("/data/sprite/" + n + "_0.png", n == 102 ? 32 : 16, n == 102 ? 32 : 16, 0xffffc040);
    }

    /** A size x size map of floor, with walls over the blocked rectangles {x1, y1, x2, y2}. */
    static byte[] squareMap(int size, int[][] walls) {
        java.util.List<int[]> ground = new java.util.ArrayList<>(), grid = new java.util.ArrayList<>();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean wall = false;
                // The bounds are inclusive: {3, 3, 5, 5} walls a 3 x 3 block.
                for (int[] r : walls) wall |= x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
                // The module number is shifted left by 3 (1 << 3 = 8), leaving the transform bits
                // at 0.
                ground.add(new int[] {x, y, wall ? 1 << 3 : 0});   // module << 3 | transform
                if (wall) grid.add(new int[] {x, y, 1 << 3});      // tile 1: blocked
            }
        }
        return map(size, size, ground.toArray(new int[0][]), grid.toArray(new int[0][]), new int[0][]);
    }

    /**
     * Unit set: one 24x24 image (code = set id), 8 frames each drawing it bottom-centred, 10
     * animations of 6 (frame 0, 2 ticks) pairs (town walks index 6 pairs; chests use animation 1
     * entries as frame ids, so every value stays < 8).
     */
    static byte[] unitSet(int code) {
        int[][] anims = rows(10, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2);
        return spriteSet(new int[] {code}, new int[] {0, 0, 0, 24, 24}, rows(8, 0, -12, -24, 0), anims);
    }

    /** Battle, in-game menu, SMS shop: spec-battle.md. */
    static void battle() throws IOException {
        // Skill and item effect sets, 10 animations of 3 frames. 80, 98..101, 138 are read by
        // loadBattleSprite (images /data/battle/magic/<code>.png), 84 (fallen marker) and 127
        // (item use) by loadSpriteSet (images /data/sprite/<n>_<code>.png).
        for (int n : new int[] {80, 98, 99, 100, 101, 138, 84, 127}) {
            // Every animation plays frames 0, 1 and 2 for 2 ticks each.
            write("/data/sprite/" + n + "_.a", spriteSet(new int[] {0}, new int[] {0, 0, 0, 32, 32},
                    rows(3, 0, -16, -32, 0), rows(10, 0, 2, 1, 2, 2, 2)));
        }
        png("/data/battle/magic/0.png", 32, 32, 0x80ffff80);
        png("/data/sprite/84_0.png", 32, 32, 0x80808080);
        png("/data/sprite/127_0.png", 32, 32, 0x8080ff80);

        // Hero portraits 0..2 (loadResourceSprite): 4 frames of one 32x48 image; animation 1 of
        // portrait 0 (4 pairs) drives all of them.
        for (int i = 0; i < 3; i++) {
            write("/data/portrait/" + i + "/" + i + ".a", portraitSet(new int[] {0}, new int[] {0, 0, 0, 32, 48},
                    rows(4, 0, -16, -48, 0), new int[][] {{0, 3}, {0, 2, 1, 2, 2, 2, 3, 2}}));
            png("/data/portrait/" + i + "/0.png", 32, 48, 0xff80a0ff);
        }

        // Battle screen images.
        png("/data/battle/bg.png", 240, 320, 0xff305030);      // background
        png("/data/battle/bgstar.png", 8, 8, 0xffffffa0);      // twinkling stars
        png("/data/ui/miescr.png", 60, 40, 0xa0ff4000);        // SMS 灭 effect (drawn twice, mirrored)
        png("/data/ui/up.png", 8, 10, 0xff40ff40);             // stat-up arrow
        png("/data/head/00.png", 57, 57, 0xff4080ff);          // hero avatars
        png("/data/head/11.png", 57, 57, 0xff40c0ff);
        // 26 px across two colours gives 13-px cells, cell 0 and cell 1, the cells entry 7 uses.
        png("/data/ui/icon/buff.png", 13 * 2, 10, 0xff40ff40, 0xffff4040); // buff cells: up, down

        // Icon strips of 20x20 cells (loadNumberedIcon): skills 0..49 (sheet id/10, cell id%10),
        // 50..57 (5.png), talents (tianfu.png); items 0..9, weapons and armour (one cell per id
        // pair), 60..64 (za.png).
        for (int k = 0; k < 5; k++) png("/data/ui/icon/" + k + ".png", 200, 20, 0xff6060c0);
        // This sheet holds 8 cells, for skills 50..57.
        png("/data/ui/icon/5.png", 160, 20, 0xff6060c0);
        png("/data/ui/icon/tianfu.png", 400, 20, 0xffc060c0); // 20 talents
        png("/data/ui/icon/item.png", 200, 20, 0xff60c060);
        // Weapons 10..29 are 20 ids at one cell per pair, giving 10 cells and 200 px.
        png("/data/ui/icon/weapon.png", 200, 20, 0xffc0c0c0);
        png("/data/ui/icon/equitpment.png", 300, 20, 0xffc0a060);
        // There are five cells, for ids 60..64.
        png("/data/ui/icon/za.png", 100, 20, 0xffc06060);
    }

    // ---------------------------------------------------------------- "/2" entries
    // Entries 0-2 are by-map sub-packs (GameUtils.extractEntry). The others start with 2 unread
    // bytes (entry2()), then their tables in the order the code reads them (MainCanvas.loadAllData;
    // entry 3 MapScreen.enterMap, entry 12 GameView.processAction).

    /**
     * Entry 0: per map, members and object rows. Object row: [x, y, sprite, class, state, msg,
     * effect, facing, behaviour, changed] (sprite 1 class 0 = battle set 1; set 0 is the player's;
     * state 1 drawn and blocking; msg = 1-based line of entry 1; behaviour 0 static, 1 pushable).
     * Chest: [x, y, state 1 closed, item (64 gold), count]. Warp: [x, y, dir (1 up, 2 down), entry,
     * map, type 1: one step in after arriving].
     */
    static byte[] e0() {
        java.util.Map<Integer, byte[]> m = new java.util.HashMap<>();
        // Members 0..8 are table 0, rows 0..8, so member ids 1..9 are the object rows below in
        // order.
        m.put(TOWN, mapTables(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8},
                new int[][] {
                    {12, 16, 1, 0, 1, 1, 0, 1, 0, 0},   // member 1 村民: talk shows line 1
                    {10, 12, 1, 0, 1, 2, 0, 1, 0, 0},   // member 2 长老: quest event, then line 2
                    {4, 7, 1, 0, 1, 0, 0, 1, 0, 0},     // member 3 店小二: inn event
                    {15, 7, 1, 0, 1, 0, 0, 1, 0, 0},    // member 4 存档石: save event
                    {8, 15, 1, 0, 1, 0, 0, 1, 1, 1},    // member 5 木箱: pushable, saved
                    {17, 17, 1, 0, 1, 0, 0, 1, 0, 0},   // member 6 商人: shop event
                    {1, 10, 0, 0, 1, 0, 0, 1, 0, 0},    // member 7 先生: tutorial event
                    {18, 12, 1, 0, 1, 0, 0, 1, 0, 0},   // member 8 仙童: SMS shop event
                    {17, 18, 1, 0, 1, 0, 0, 1, 0, 1}},  // member 9 英雄乙: joins the party, saved (hidden after)
                new int[0][], new int[0][],
                new int[][] {{5, 16, 1, 64, 50}},        // 500 gold
                new int[][] {{10, 0, 1, 0, FIELD, 1}})); // north edge -> field
        // Member value 0 is table 0, row 0: the boss row.
        m.put(FIELD, mapTables(new int[] {0},
                new int[][] {{10, 6, 1, 0, 1, 0, 0, 1, 0, 1}}, // member 1 妖王: boss event, saved (hidden after)
                new int[0][], new int[0][],
                new int[][] {{16, 16, 1, 10, 1}},        // one item 10
                new int[][] {{10, 19, 2, 0, TOWN, 1}})); // south edge -> town
        // Maps without data get an empty entry here, unlike the one-byte 0 that events() gives.
        return byMap(m, new byte[0]);
    }

    /** Entry 1: per map, the talk lines (object msg k = line k-1). */
    static byte[] e1() {
        java.util.Map<Integer, byte[]> m = new java.util.HashMap<>();
        m.put(TOWN, lfText("你好，欢迎来到新手村。", "多谢你了。"));
        m.put(FIELD, lfText("这里很危险。"));
        return byMap(m, new byte[0]);
    }

    /** Entry 2: per map, the speaker name of each object row ("路人" shows none). */
    static byte[] e2() {
        java.util.Map<Integer, byte[]> m = new java.util.HashMap<>();
        // There is one name per object row, in row order.
        m.put(TOWN, lfText("村民", "长老", "店小二", "存档石", "木箱", "商人", "先生", "仙童", "英雄乙"));
        m.put(FIELD, lfText("妖王"));
        return byMap(m, new byte[0]);
    }

    /** Entry 3: area map: nodes (map ids) per area; per node [x, y, up, down, left, right]. */
    static byte[] e3() {
        int[][] nodes = new int[MAPS][0];
        // -1 means no link: up from 74 leads to 73, and down from 73 leads back to 74.
        nodes[FIELD] = new int[] {10, 4, -1, TOWN, -1, -1};
        nodes[TOWN] = new int[] {10, 14, FIELD, -1, -1, -1};
        // The node table is indexed by map id, so it has MAPS rows, nearly all empty.
        return entry2().byteTable(new int[][] {{FIELD, TOWN}}).byteTable(nodes).done();
    }

    /** Entry 4: unit stats (PetScreen statics). */
    static byte[] e4() {
        int[][][] ranges = new int[5][][];                       // [grade][variant] = min/max of stats 0..3
        // Each grade has three variants, each with min/max pairs of 8..12 for stats 0..3.
        for (int g = 0; g < 5; g++) ranges[g] = rows(3, 8, 12, 8, 12, 8, 12, 8, 12);
        return entry2()
                .bytes(2, 2, 2, 2, 2)                            // sellIndexes: level growth per grade
                .byteTable(rows(BATTLE_TYPES, 5, 5, 5, 5))       // growthTable: per type (rows 32, 33 also heroes)
                .byteTable(new int[0][])                         // (skipped)
                .bytes(2, 2)                                     // sharedFlags: hero growth per level
                .shortCube(ranges)                               // sharedTable
                .strings(names0("妖兽说明", TYPES))               // stageNames: shown on first capture
                .byteTable(new int[][] {{12, 10, 12, 10}, {10, 12, 10, 12}}) // sharedRows: hero base stats
                .done();
    }

    /** Entry 5: skills, one row per skill id. */
    static byte[] e5() {
        // Each skill has 7 values; skill 51 (capture) gets MP row 1 instead of 0.
        int[][] ranges = rows(SKILLS, -1, -1, -1, 1, 1, 1, 0);   // target range per level, buff turns, MP row
        ranges[51] = new int[] {-1, -1, -1, 1, 1, 1, 1};         // capture: free (MP row 1)
        int[][] values = rows(SKILLS, 100, 100, 100, 0, 0, 0);   // value X per level, value Y per level
        values[51] = new int[] {0, 0, 0, 0, 0, 0};               // capture does no damage
        String[] names = names0("技能", SKILLS);
        names[51] = "捕获";
        String[] texts = new String[SKILLS];
        java.util.Arrays.fill(texts, "伤害a%");
        return entry2()
                .byteTable(ranges)                               // skillData
                .shortTable(values)                              // skillValues
                .strings(names)                                  // skillNames: skill names
                .bytes(new int[SKILLS])                          // skillElements: skill element
                .strings(texts)                                  // skillTexts: description templates
                .shortTable(new int[][] {{-5, -6, -7}, {0, 0, 0}}) // skillMpCosts: -MP cost per level
                .byteTable(new int[][] {{50, 51}, {54, 55}})     // heroSkillIds: hero skill ids by row
                .byteTable(new int[][] {{1, 5, 10}, {1, 5, 10}}) // skillLevelThresholds: level thresholds
                .done();
    }

    /**
     * Item kind by id band (the code's icon sheets and equip groups follow the same bands): 0
     * usable (0..8 battle items, 9 life), 1 weapon (10..29), 11 / 12 armour for equip slot 1 / 2
     * (30..39 / 40..49), 3 accessory (50..64; 64 is gold in chests).
     */
    static int itemType(int id) {
        // For example, 9 gives 0, 25 gives 1, 35 gives 11, 45 gives 12 and 64 gives 3.
        return id < 10 ? 0 : id < 30 ? 1 : id < 40 ? 11 : id < 50 ? 12 : 3;
    }

    /** Equipment template of an item (row id - 10): weapon {a, b, atkHi, atkLo, magHi, magLo}; armour {pdef, mdef, hp, mp}. */
    static int[] equipTemplate(int id) {
        int t = itemType(id);
        return t == 1 ? new int[] {0, 0, 0, 10, 0, 5} : t == 11 ? new int[] {5, 3, 20, 0, 0, 0}
                : t == 12 ? new int[] {2, 4, 0, 10, 0, 0} : new int[] {0, 0, 0, 0, 0, 0};
    }

    /** Entry 6: items, one row per item id. */
    static byte[] e6() {
        int[] types = new int[ITEMS], prices = new int[ITEMS];
        // There are rows for ids 10..64 only, 55 templates, at row id - 10.
        int[][] templates = new int[ITEMS - 10][];
        String[] names = names0("物品", ITEMS);
        for (int k = 0; k < ITEMS; k++) {
            types[k] = itemType(k);
            prices[k] = 10;                                      // menu use needs a price >= 10
            if (k >= 10) templates[k - 10] = equipTemplate(k);
        }
        // Each entry is {id, name, price} as strings, parsed below.
        String[][] named = {{"0", "药草", "20"}, {"3", "灵药", "30"}, {"7", "还魂丹", "50"}, {"9", "寿桃", "100"},
                {"10", "铁剑", "100"}, {"30", "布衣", "80"}, {"40", "头巾", "60"}, {"50", "护符", "150"}};
        for (String[] n : named) { int k = Integer.parseInt(n[0]); names[k] = n[1]; prices[k] = Integer.parseInt(n[2]); }
        return entry2()
                .bytes()                                         // (skipped)
                .bytes(types)                                    // itemKinds: item kind
                .bytes()                                         // (skipped)
                .shorts(prices)                                  // itemBasePrices: prices (sell = 1/10)
                .shortTable(templates)                           // equipTemplates: equipment templates
                .strings(names)                                  // itemNames: item names
                .strings(names0("物品说明", ITEMS))               // itemDescriptions: item descriptions
                .strings(names0("提示", 8))                       // PetScreen.hints: fusion help by tab
                .strings("提示甲", "提示乙", "提示丙", "提示丁")  // PetScreen.ctaLabels
                .done();
    }

    /** Entry 7: drops per monster type, buff icon cells. */
    static byte[] e7() {
        int[][] drops = new int[BATTLE_TYPES][0];
        drops[1] = new int[] {-1, 3};                            // always one item 3
        drops[3] = new int[] {50, 0, 1};                         // 50 % one item 0
        drops[BOSS] = new int[] {-1, 7};                         // map-73 boss: one item 7
        return entry2()
                .byteTable(drops)                                // monsterDrops
                .shorts()                                        // (skipped)
                .bytes()                                         // effectData (unused)
                .byteTable(rows(BUFFS, 0, 1))                    // buffIconCells: icon cell (+ / -)
                .done();
    }

    /** Entry 8: in-game menu titles and entries (row 2 replaced; [4][2] is the sound line), talents. */
    static byte[] e8() {
        // In column 4, row 2 (声音) is the line TitleTest sees as 声音：开, and row 3 (回标题) is where
        // TownTest goes back to the title.
        return entry2()
                .strings("队伍", "任务", "妖兽", "物品", "系统")  // menuTitles: column titles
                .stringMatrix(new String[][] {{"英雄1", "英雄2", "妖兽A", "妖兽B"},
                        {"主线任务", "支线任务", "地图", "帮助"}, {"x"}, {"道具", "武器", "防具", "饰品"},
                        {"商城", "保存", "声音", "回标题"}})      // menuEntries: entries per column
                .strings(names0("天赋", 20))                      // talentNames: talent names
                .strings(names0("天赋说明", 20))                  // talentTexts: talent texts
                .done();
    }

    /** Entry 9: (skipped), hero and speaker names, avatar offsets per unit type. */
    static byte[] e9() {
        // heroNames[2] is 路人, the speaker name that entry 2 shows as none.
        return entry2()
                .strings()
                .strings("英雄甲", "英雄乙", "路人")              // heroNames: [0] hero 67, [1] hero 68
                .byteTable(rows(69, 0, 0, 0, 0))                 // avatarOffsets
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
        // Indexed by enemy count: row 1 has one position and row 4 has four; row 0 is empty.
        int[][][] formations = {{}, {{60, 180}}, {{60, 150}, {60, 210}}, {{60, 130}, {40, 180}, {60, 230}},
                {{60, 120}, {40, 160}, {60, 200}, {40, 240}}};  // [enemy count][enemy] = x, y
        // shop(bi) picks shopGoods 1-based, so shop(3) is row index 2, {0, 3, 7}.
        return entry2()
                .shortCube(formations)                           // BattleScene.animFrames
                .shortTable(new int[][] {{180, 120}, {200, 160}, {180, 200}, {200, 240}}) // party slots
                .byteTable(new int[0][])                         // mapData: element bonus pairs
                .byteTable(new int[][] {{10}, {30, 40}, {0, 3, 7}, {9, 50}}) // shopGoods: goods of NPC shop i
                .strings(names0("商店", 4))                       // shopNames: shop names
                .byteTable(new int[][] {{0, 3, 7, 9}, {10}, {30, 40}, {50}}) // itemIds: menu store by category
                .done();
    }

    /**
     * Entry 12: town movement. Per move mode (0 walk, 1 push, 2 walker NPC, 3, 4, 5 fly) the step
     * sequence (4 steps per tile) and per direction (0..5; 1 up, 2 down, 3 left, 4 right) the
     * [dx, dy] of one step (4 x 5 px = one 20-px tile); walker spawn offsets; corner-slide probes
     * (all 0: no slide); push offsets per direction.
     */
    static byte[] e12() {
        int[][][] steps = new int[6][][];
        // Directions 0 and 5 do not move; directions 1..4 move 5 px, four steps to a 20-px tile.
        for (int k = 0; k < 6; k++) steps[k] = new int[][] {{0, 0}, {0, -5}, {0, 5}, {-5, 0}, {5, 0}, {0, 0}};
        int[][] route = new int[5][];
        // Row d holds eight 0s, then d twice.
        for (int d = 0; d < 5; d++) route[d] = new int[] {0, 0, 0, 0, 0, 0, 0, 0, d, d};
        return entry2()
                .byteTable(rows(6, 0, 0, 0, 0))               // moveSeqs
                .byteTable(new int[0][])                      // (skipped)
                .byteTables(steps)                            // moveTable
                .bytes(0, 0, -1, 1)                           // directionDx
                .bytes(-1, 1, 0, 0)                           // directionDy
                .byteTable(route)                             // routeTable
                .byteTable(new int[][] {{0, 0}, {0, -20}, {0, 20}, {-20, 0}, {20, 0}}) // pushOffsets
                .done();
    }

    /** Entry 13: store categories, quest log tabs, wild monster grade tables. */
    static byte[] e13() {
        return entry2()
                .strings("药品", "武器", "防具", "饰品")          // categoryNames (= inventory pages)
                .strings("主线", "支线")                          // questLogTabs
                .bytes(10, 30, 60)                               // levelBrackets: level brackets
                .bytes(30, 30, 30)                               // attackChances: plain attack % per variant
                .byteTable(rows(3, 60, 90, 100))                 // gradeChances: grade % per bracket
                .done();
    }

    /** Entry 14: SMS shop: list rows, (replaced table), paid items 0..8, messages, limits. */
    static byte[] e14() {
        String[][] rowsText = new String[6][];
        for (int k = 0; k < 6; k++) rowsText[k] = new String[] {"名称" + k, "说明" + k};
        String[][] paid = new String[9][];
        for (int k = 0; k < 9; k++) paid[k] = new String[] {"道具" + k, "说明" + k, "已达上限"};
        return entry2()
                .stringMatrix(rowsText)                          // ShopScreen.categoryTexts
                .byteTable(new int[0][])                         // (read, replaced)
                .stringMatrix(paid)                              // itemTexts
                .bytes(1, 1, 1, 1, 1, 1, 1, 1, 1)                // menuTree: messages per item
                .bytes(0, 0, 0, 0, 1, 1, 1, 1, 1)                // purchaseLimits: 0 = none
                .done();
    }
}
