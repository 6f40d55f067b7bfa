import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes every data file the game loads into src/main/resources (see DATA.md for the formats).
 * Run from the repository root: java tools/MakeData.java
 * Art is placeholder boxes of one palette colour each, music a few notes.
 */
public class MakeData {
    static final Path OUT = Path.of("src/main/resources");

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        texts();
        tiles();
        sprites();
        levels();
        images();
        put("0.mid", midi(0, 60, 64, 67, 72));
        put("1.mid", midi(48, 57, 60, 64, 60));
        put("2.mid", midi(0, 67, 63, 60, 55));
    }

    // ---------------------------------------------------------------- bytes

    static void put(String name, byte[] data) throws Exception {
        Files.write(OUT.resolve(name), data);
    }

    static void le16(ByteArrayOutputStream b, int v) {
        b.write(v & 255);
        b.write(v >> 8 & 255);
    }

    static void le32(ByteArrayOutputStream b, int v) {
        le16(b, v);
        le16(b, v >> 16);
    }

    /** Packed table: LE16 count, LE32 offsets from the header's end, data; one empty entry last. */
    static byte[] table(List<byte[]> entries) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le16(b, entries.size() + 1);
        int off = 0;
        for (byte[] e : entries) {
            le32(b, off);
            off += e.length;
        }
        le32(b, off);
        for (byte[] e : entries) b.writeBytes(e);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- texts

    /** Text resource: each entry's lines end in \r, an empty line closes the entry. */
    static byte[] txt(String... entries) {
        StringBuilder s = new StringBuilder();
        for (String e : entries) s.append(e.replace("\n", "\r")).append("\r\r");
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void texts() throws Exception {
        List<byte[]> d = new ArrayList<>();
        d.add(txt("版本 ~\n正在载入"));
        d.add(new byte[0]);
        d.add(txt("操作方法\n4 6 左右移动\n2 跳跃 8 下蹲\n5 射击 0 换武器"));
        d.add(txt("版本 ~\n星河软件"));
        d.add(txt("任务完成\n \n敌人的基地被摧毁了。\n真相终于大白。\n感谢游玩!"));
        put("d", table(d));
    }

    // ---------------------------------------------------------------- tiles

    // Base sheet tiles: 0 backdrop, 1 ground, 2 platform, 3 ladder, 4 wall, 5 deco, 6 crate, 7 dark.
    static final int BK = 0, GR = 1, PL = 2, LD = 3, WL = 4, DC = 5, CR = 6, DK = 7;
    static final int[] BASE_MASK = {0, 8, 8, 1, 8, 0, 8, 0};
    // Overlay sheet tiles: 0 deco, 1 bridge, 2 barrier, 3 deco.
    static final int O_DECO = 0, O_BRIDGE = 1, O_BAR = 2;
    static final int[] OVER_MASK = {0, 8, 8, 0};

    /** A sheet of cols x rows tiles, tile t painted in palette index t + 1, run-length coded. */
    static byte[] sheet(int cols, int rows, int... pal) {
        ByteArrayOutputStream rle = new ByteArrayOutputStream();
        for (int t = 0; t < cols * rows; t++) {
            for (int left = 676; left > 0; left -= 127) {
                rle.write(128 + Math.min(127, left));
                rle.write(t + 1);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le16(b, rle.size());
        le16(b, cols * 26);
        le16(b, rows * 26);
        le16(b, pal.length);
        for (int c : pal) le16(b, c);
        b.writeBytes(rle.toByteArray());
        return b.toByteArray();
    }

    /** Collision mask: 2 x 2 cells per tile, laid out like the sheet. */
    static byte[] mask(int cols, int rows, int[] m) {
        byte[] r = new byte[cols * 2 * rows * 2];
        for (int y = 0; y < rows * 2; y++)
            for (int x = 0; x < cols * 2; x++) r[x + y * cols * 2] = (byte) m[x / 2 + y / 2 * cols];
        return r;
    }

    /** Palette override: byte 1 is count + 1, then the colours that replace the first entries. */
    static byte[] over(int... c) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(c.length + 1);
        for (int v : c) le16(b, v);
        return b.toByteArray();
    }

    static void tiles() throws Exception {
        List<byte[]> t = new ArrayList<>();
        // entry 0 of a base palette is the colour of empty (-1) cells
        t.add(sheet(4, 2, 0xF8CF, 0xFAB9, 0xF864, 0xFA75, 0xFDB3, 0xF777, 0xF9C8, 0xFB84, 0xF565));
        t.add(sheet(4, 1, 0x0000, 0xF4A4, 0xFC93, 0xFB33, 0xF575));
        t.add(sheet(4, 2, 0xF236, 0xF558, 0xF655, 0xF886, 0xFCA3, 0xF666, 0xF79A, 0xF974, 0xF334));
        t.add(sheet(4, 2, 0xF324, 0xF546, 0xF754, 0xF976, 0xFBA4, 0xF766, 0xF869, 0xFA64, 0xF423));
        t.add(sheet(4, 1, 0x0000, 0xF686, 0xFB94, 0xFC33, 0xF565));
        t.add(mask(4, 2, BASE_MASK));
        t.add(mask(4, 1, OVER_MASK));
        t.add(mask(4, 2, BASE_MASK));
        t.add(mask(4, 2, BASE_MASK));
        t.add(mask(4, 1, OVER_MASK));
        byte[] none = new byte[0];
        t.add(over(0xF334, 0xF557, 0xF653));              // 10: chapter 4 base
        t.add(over(0xF311, 0xF533, 0xF742));              // 11: chapter 7 base
        t.add(over(0xFE96, 0xFB87, 0xF754));              // 12: chapter 2 base
        t.add(none);
        t.add(over(0x0000, 0xF765, 0xFDA5, 0xFD22));      // 14: chapter 7 overlay
        t.add(none);
        t.add(none);
        t.add(over(0xF8CF, 0xFAB9, 0xF864));              // 17: chapter 1 base
        t.add(over(0xF236, 0xF558, 0xF655));              // 18: chapter 3 base
        t.add(none);
        t.add(over(0xF324, 0xF546, 0xF754));              // 20: chapters 5-6 base
        t.add(over(0x0000, 0xF686, 0xFB94, 0xFC33));      // 21: chapters 5-6 overlay
        put("t", table(t));
    }

    // ---------------------------------------------------------------- sprite sets

    /** A frame {w, h, x offset, y offset, palette index} anchored at its foot point. */
    static int[] a(int w, int h, int ci) {
        return new int[] {w, h, w / 2, h, ci};
    }

    static int[] f(int w, int h, int xo, int yo, int ci) {
        return new int[] {w, h, xo, yo, ci};
    }

    /** An animation: pairs of frame index and frames shown (stored as 6 * n). */
    static int[] an(int... pairs) {
        return pairs;
    }

    /** A sprite set exactly as SpriteSet.load reads it. */
    static byte[] set(int[][] pals, int[][] frames, int[]... anims) {
        ByteArrayOutputStream px = new ByteArrayOutputStream();
        for (int[] fr : frames)
            for (int i = (fr[0] * fr[1] + 1) / 2; i > 0; i--) px.write(fr[4] * 17);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le32(b, px.size());
        b.write(pals.length);
        b.write(pals[0].length);
        for (int[] p : pals) for (int c : p) le16(b, c);
        b.writeBytes(px.toByteArray());
        le16(b, frames.length);
        for (int[] fr : frames) for (int i = 0; i < 4; i++) b.write(fr[i] & 255);
        le16(b, anims.length);
        int pieces = 0;
        for (int[] an : anims) pieces += an.length / 2;
        le16(b, pieces);
        for (int[] an : anims) {
            b.write(an.length / 2);
            for (int i = 0; i < an.length; i += 2) {
                b.write(an[i]);
                b.write(an[i + 1] * 6);
                b.write(0);
                b.write(0);
            }
        }
        return b.toByteArray();
    }

    static int[][] pal(int... c) {
        return new int[][] {c};
    }

    /** One animation per frame, animation n showing frame n. */
    static int[][] each(int n) {
        int[][] r = new int[n][];
        for (int i = 0; i < n; i++) r[i] = an(i, 4);
        return r;
    }

    /** A hero: 0 stand, 1 walk, 2 jump, 3 crouch, 4 slide, 5 climb, 6 hurt, 7 dying; frame 8 for the lives screen. */
    static byte[] hero(int... c) {
        return set(pal(c), new int[][] {a(16, 39, 1), a(16, 39, 1), a(16, 38, 2), a(16, 33, 1), a(16, 23, 1),
                a(26, 13, 2), a(16, 39, 2), a(16, 39, 3), f(30, 40, 0, 0, 1), a(26, 13, 4), a(16, 39, 1)},
                an(0, 4), an(1, 3, 2, 3), an(3, 4), an(4, 4), an(5, 4), an(6, 3, 10, 3), an(7, 4), an(9, 4));
    }

    /** Soldiers and flames: 0 stand, 1 walk, 2 dying, 3 flame; nine palettes. */
    static byte[] soldiers(int[] body) {
        int[][] p = new int[9][];
        for (int i = 0; i < 9; i++) p[i] = new int[] {0, body[i], body[i] | 0x0222, 0xF311, 0xFF80, 0xFFD2};
        return set(p, new int[][] {a(16, 39, 1), a(16, 39, 1), a(16, 38, 2), a(26, 13, 3), a(16, 32, 4), a(16, 30, 5)},
                an(0, 4), an(1, 3, 2, 3), an(3, 4), an(4, 2, 5, 2));
    }

    static byte[] pickups(int... c) {
        return set(pal(c), new int[][] {a(13, 13, 1), a(13, 13, 2), a(13, 13, 3), a(13, 13, 4)}, each(4));
    }

    static void sprites() throws Exception {
        List<byte[]> s = new ArrayList<>();
        s.add(set(pal(0, 0xFFF4, 0xFF72), new int[][] {a(6, 3, 1), a(6, 3, 2)}, an(0, 4), an(1, 4)));     // 0 bullets
        s.add(set(pal(0, 0xF3A3), new int[][] {a(26, 26, 1)}, an(0, 4)));                                // 1 front scenery
        s.add(set(pal(0, 0xFCCC), new int[][] {a(8, 8, 1)}, an(0, 4)));                                  // 2
        s.add(set(pal(0, 0xF888, 0xF2C2), new int[][] {a(20, 26, 1), a(20, 26, 2)}, an(0, 4), an(1, 4))); // 3 supply
        s.add(set(pal(0, 0xF963), new int[][] {a(26, 39, 1)}, an(0, 4)));                                // 4 group scenery
        s.add(pickups(0, 0xFF59, 0xFFA2, 0xF5DF, 0xFD5F));                                              // 5 pickups
        s.add(set(pal(0, 0xFCCC), new int[][] {a(8, 8, 1)}, an(0, 4)));                                  // 6
        s.add(set(pal(0, 0xF777), new int[][] {a(20, 26, 1)}, an(0, 4)));                                // 7 scenery
        int[][] p8 = new int[8][];                                                                      // 8 pictures
        for (int i = 0; i < 7; i++) p8[i] = f(8, 8, 4, 8, 1);
        p8[7] = f(30, 36, 20, 36, 2);
        s.add(set(pal(0, 0xFCCC, 0xFEC9), p8, each(8)));
        s.add(set(pal(0, 0xF840, 0xF630, 0xFDDD, 0xFFD0, 0xF8F8, 0xFF88, 0xF420),                       // 9 HUD panel
                new int[][] {f(20, 4, 0, 4, 1), f(30, 4, 0, 4, 2), f(12, 4, 0, 8, 3), f(12, 4, 0, 8, 4),
                        f(12, 4, 0, 8, 5), f(12, 4, 0, 8, 6), f(4, 20, 4, 20, 7)}));
        s.add(set(pal(0, 0xFDDD, 0xFFD0, 0xF8F8, 0xFF88),                                               // 10 weapon icons
                new int[][] {f(16, 8, 0, 12, 1), f(16, 8, 0, 12, 2), f(16, 8, 0, 12, 3), f(16, 8, 0, 12, 4)}));
        s.add(set(pal(0, 0xF26C, 0xFDD4, 0xFEEE),                                                       // 11 icons
                new int[][] {f(10, 10, 10, 10, 1), f(24, 24, 0, 24, 2), f(8, 8, 0, 0, 3)}));
        s.add(set(pal(0, 0xFC22, 0xF2A4, 0xF96C),                                                       // 12 faces
                new int[][] {f(24, 24, 0, 24, 1), f(24, 24, 0, 24, 2), f(24, 24, 0, 24, 3)}));
        s.add(set(new int[][] {{0, 0xF555, 0xF666}, {0, 0xF363, 0xF474}},                               // 13 background boss
                new int[][] {a(60, 40, 1), a(60, 40, 2)}, an(0, 2, 1, 2)));
        s.add(set(pal(0, 0xF4F4, 0xFFF4, 0xFF44),                                                       // 14 power level
                new int[][] {f(6, 5, 0, 5, 1), f(12, 5, 0, 5, 2), f(18, 5, 0, 5, 3)}));
        s.add(set(pal(0, 0xF737, 0xF959),                                                               // 15 boss
                new int[][] {a(32, 58, 1), a(32, 58, 1), a(32, 56, 2), a(32, 50, 1)},
                an(0, 4), an(1, 3, 2, 3), an(3, 4)));
        s.add(set(pal(0, 0xF8A8), new int[][] {a(26, 39, 1)}, an(0, 4)));                                // 16 group scenery
        s.add(pickups(0, 0xFF6A, 0xFFB3, 0xF6EF, 0xFE6F));                                              // 17 pickups
        int[][] hearts = new int[5][];                                                                  // 18 hearts
        for (int i = 0; i < 5; i++) hearts[i] = f(7, 6, -9 * i, 6, 1);
        s.add(set(new int[][] {{0, 0xFE22}, {0, 0xF555}}, hearts));
        put("s", table(s));
        List<byte[]> sa = new ArrayList<>();
        put("sa", table(sa));
        put("xiii", hero(0, 0xF26C, 0xF39E, 0xFEEF, 0xF128));
        put("jones", hero(0, 0xF2A4, 0xF4C6, 0xFEFE, 0xF162));
        put("spad", soldiers(new int[] {0xFC22, 0xFA11, 0xFD52, 0xFB24, 0xF922, 0xFE44, 0xFC14, 0xF833, 0xFD33}));
        put("killer", soldiers(new int[] {0xFA2A, 0xF818, 0xFB3C, 0xF92B, 0xFC2C, 0xFA1C, 0xFD3A, 0xF838, 0xFB4B}));
    }

    // ---------------------------------------------------------------- levels

    static int width, height;
    static byte[] base, ovl;
    static ByteArrayOutputStream obj;

    static void map(int w, int h) {
        width = w;
        height = h;
        base = new byte[w * h];
        ovl = new byte[w * h];
        java.util.Arrays.fill(base, (byte) -1);
        java.util.Arrays.fill(ovl, (byte) -1);
        obj = new ByteArrayOutputStream();
        fill(base, 0, 11, w - 1, h - 1, GR);
    }

    /** Fills columns c0..c1, rows r0..r1 with tile t (-1 clears). */
    static void fill(byte[] m, int c0, int r0, int c1, int r1, int t) {
        for (int r = r0; r <= r1; r++) for (int c = c0; c <= c1; c++) m[c + r * width] = (byte) t;
    }

    /** A ladder in column c from the floor (row 10) up to row top, and a platform right of it. */
    static void ladder(int c, int top, int len) {
        fill(base, c, top, c, 10, LD);
        fill(base, c + 1, top, c + len, top, PL);
    }

    /** Crates: columns c0 + 1..c1 - 1 two tiles high (top 144), a one-tile step at each end. */
    static void crates(int c0, int c1) {
        fill(base, c0, 10, c1, 10, CR);
        fill(base, c0 + 1, 9, c1 - 1, 9, CR);
    }

    static byte[] mapBytes(byte[] m) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(width);
        b.write(height);
        b.writeBytes(m);
        return b.toByteArray();
    }

    /** One object record: count byte, then big-endian values: command, x, y, spawnParams. */
    static void o(int... v) {
        obj.write(v.length);
        for (int x : v) {
            obj.write(x >> 8 & 255);
            obj.write(x & 255);
        }
    }

    static final int FREE = 99; // group of triggers no event addresses

    static void player(int x, int y) { o(0, x, y, 0, 0); }

    static void mate(int x, int y) { o(2, x, y, 0, 2); }

    /** Soldier: death event, wake distance, health, walks, faces left, variant; it shoots. */
    static void soldier(int x, int y, int death, int wake, int hp, int walks, int left, int variant) {
        o(1, x, y, death, wake, hp, hp, walks, left, variant, 1, 0);
    }

    /** Trigger zone x..x+w, y-h..y: event, group, starts inactive, dialog entry. */
    static void trig(int x, int y, int w, int h, int ev, int grp, int off, int dlg) {
        o(10, x, y, w, h, ev, grp, off, dlg);
    }

    /** A trigger across the floor at x. */
    static void at(int x, int ev, int dlg) { trig(x, 176, 16, 64, ev, FREE, 0, dlg); }

    static void checkpoint(int x, int y, int mate, int ev, int grp, int off) { o(11, x, y, 0, mate, ev, grp, off); }

    static void exit(int grp, int off) { trig(1392, 176, 40, 64, 500, grp, off, 0); }

    static void chapter(List<byte[]> maps, List<byte[]> ovls, List<byte[]> objs, List<byte[]> txts,
            boolean overlay, byte[] text) {
        maps.add(mapBytes(base));
        ovls.add(overlay ? mapBytes(ovl) : new byte[0]);
        objs.add(obj.toByteArray());
        txts.add(text);
    }

    static void levels() throws Exception {
        List<byte[]> maps = new ArrayList<>(), ovls = new ArrayList<>(), objs = new ArrayList<>(), txts = new ArrayList<>();

        // Chapter 1: floor at y 176 (all chapters); crates x 160-224 (top 144 at x 176-208);
        // ladder x 320 to a platform x 336-432 (top 96); raised ground x 800-1168 (top 144)
        // with a pit x 960-1008 behind an overlay barrier; event 3000 bridges it.
        map(90, 12);
        fill(base, 28, 6, 36, 10, BK);
        crates(10, 13);
        ladder(20, 6, 6);
        fill(base, 50, 10, 51, 10, GR);
        fill(base, 52, 9, 70, 10, GR);
        fill(base, 71, 10, 72, 10, GR);
        fill(base, 60, 9, 62, 11, -1);
        fill(base, 87, 8, 88, 10, DC);
        fill(ovl, 60, 6, 60, 8, O_BAR);
        fill(ovl, 4, 10, 5, 10, O_DECO);
        fill(ovl, 40, 10, 42, 10, O_DECO);
        player(40, 176);
        o(100, 1, 0);
        trig(72, 176, 40, 48, 0, FREE, 0, 1);
        o(22, 184, 144, 1);
        soldier(228, 176, 0, 120, 10, 0, 1, 0);
        o(22, 400, 96, 0);
        o(20, 464, 176, 2, 2);
        checkpoint(520, 176, 0, 0, 3, 0);
        o(40, 560, 176);
        soldier(640, 176, 0, 100, 10, 1, 1, 0);
        trig(680, 176, 24, 64, 602, FREE, 0, 2);
        soldier(740, 176, 0, 100, 10, 0, 1, 0);
        o(7, 790, 176, 0);
        at(784, 600, 0);
        trig(848, 144, 32, 48, 1050, 4, 0, 3);
        o(13, 912, 144, 32, 48, 3000, 50, 1, 4);
        soldier(1100, 144, 0, 100, 10, 0, 1, 0);
        soldier(1200, 176, 0, 100, 10, 1, 1, 0);
        o(13, 1240, 176, 24, 64, 650, FREE, 0, 5);
        at(1330, 651, 0);
        exit(FREE, 0);
        chapter(maps, ovls, objs, txts, true, txt(
                "第一章 醒来\n \n一个人在海边醒来,\n什么都不记得了。\n找到出口,离开这里。",
                "#1这是哪里?\n我什么都不记得了。",
                "#7敌人的增援来了!",
                "#0桥被收起来了,\n得想办法过去。",
                "#2机关启动了,\n桥放下来了!",
                "#6出口就在前面,\n快走!"));

        // Chapter 2: an ambush near the start (open sky up to x 288); ground rising in steps
        // from x 288 to top 128 at x 352-544, under a ceiling x 384-464, with a pit x 416-464
        // behind an overlay barrier that event 3001 bridges; crates x 656-736; ladder x 800 to a
        // platform x 816-912; boss arena from x 1024.
        map(90, 12);
        fill(base, 18, 10, 37, 10, GR);
        fill(base, 20, 9, 35, 9, GR);
        fill(base, 22, 8, 33, 8, GR);
        fill(base, 26, 8, 28, 11, -1);
        fill(base, 24, 5, 28, 5, WL);
        crates(41, 45);
        ladder(50, 6, 6);
        fill(base, 64, 3, 84, 10, DK);
        fill(ovl, 26, 6, 26, 7, O_BAR);
        fill(ovl, 10, 10, 11, 10, O_DECO);
        player(40, 176);
        o(6, 136, 176);
        trig(64, 176, 32, 48, 620, FREE, 0, 1);
        at(120, 3022, 0);
        at(200, 3021, 2);
        at(248, 3020, 0);
        checkpoint(280, 176, 0, 0, 96, 0);
        trig(352, 128, 24, 48, 1001, 98, 0, 4);
        trig(384, 128, 24, 48, 3001, 1, 1, 5);
        trig(480, 128, 16, 48, 3551, FREE, 0, 3);
        soldier(495, 128, 0, 120, 10, 0, 1, 1);
        at(608, 3503, 0);
        o(20, 620, 176, 2, 5);
        at(640, 2005, 6);
        soldier(696, 144, 0, 150, 10, 0, 1, 1);
        checkpoint(760, 176, 0, 1005, 97, 0);
        o(22, 880, 96, 3);
        at(900, 601, 7);
        soldier(960, 176, 0, 100, 10, 1, 1, 0);
        at(1000, 600, 0);
        at(1040, 1003, 0);
        o(12, 1120, 176, 0, 0, 0, 3, 1);
        at(1056, 3550, 8);
        trig(1076, 176, 12, 64, 3501, FREE, 0, 0);
        trig(1096, 176, 12, 64, 3500, FREE, 0, 0);
        trig(1116, 176, 12, 64, 3502, FREE, 0, 0);
        o(3, 1200, 176, 2, 60, 2003);
        o(40, 1300, 176);
        soldier(1340, 176, 0, 100, 10, 0, 1, 1);
        exit(FREE, 0);
        chapter(maps, ovls, objs, txts, true, txt(
                "第二章 追击\n \n敌人发现了你的行踪。\n一个大块头在追你,\n冲出他们的包围。",
                "#2总部呼叫:\n注意前面的埋伏!",
                "#3上面有人!",
                "#4大块头在后面!",
                "#0门挡住了去路,\n找找机关。",
                "#1桥放下来了!",
                "#5补给被切断了!",
                "#7后面有追兵!",
                "#6又是你!"));

        // Chapter 3: two heroes, a helicopter (set 13) over the street; crates x 176-256; ladder
        // x 640 to a platform x 656-752 (top 96); crates x 944-1008; open sky above x 480-512.
        map(90, 12);
        fill(base, 70, 4, 80, 10, BK);
        crates(11, 15);
        ladder(40, 6, 6);
        crates(59, 62);
        player(40, 176);
        mate(24, 176);
        o(5, 160, 112, 0, 0, 1006, 9);
        trig(72, 176, 32, 48, 0, FREE, 0, 1);
        at(120, 750, 2);
        at(260, 700, 0);
        o(6, 300, 176);
        at(300, 751, 0);
        soldier(360, 176, 0, 120, 10, 0, 1, 0);
        at(420, 3015, 0);
        at(440, 701, 0);
        at(470, 3010, 3);
        at(520, 4009, 4);
        o(1000, 600, 176, 0, 0, 0, 6, 1);
        o(23, 620, 176);
        soldier(700, 96, 0, 120, 10, 0, 1, 1);
        o(20, 736, 96, 1, 8);
        checkpoint(800, 176, 1, 0, 96, 0);
        at(840, 2006, 0);
        at(880, 704, 0);
        at(920, 705, 0);
        at(1016, 2007, 5);
        o(50, 1040, 176, 0, 0, 0, 7, 0);
        soldier(1070, 176, 0, 100, 10, 1, 1, 1);
        soldier(1100, 176, 1007, 120, 10, 1, 1, 2);
        at(1150, 3023, 6);
        o(40, 1200, 176);
        o(7, 1250, 176, 0);
        soldier(1300, 176, 0, 100, 10, 0, 1, 2);
        exit(FREE, 0);
        chapter(maps, ovls, objs, txts, false, txt(
                "第三章 城市\n \n你和同伴逃进了城里。\n直升机一直跟着你们,\n小心头顶的火力。",
                "#1直升机在追我们!",
                "#6换我来!",
                "#0我从上面绕过去。",
                "#7直升机飞走了!",
                "#3门关上了!",
                "#2找到了能量装置!"));

        // Chapter 4: a warehouse, 13 rows with the floor two rows thick; crates x 176-256; ladder
        // x 432 to a high platform x 448-528 (top 64); crates x 960-1056 (top 144 at x 976-1040);
        // a dip x 1104-1168 one tile deep.
        map(90, 13);
        fill(base, 69, 11, 72, 11, -1);
        fill(base, 40, 5, 50, 10, BK);
        crates(11, 15);
        ladder(27, 4, 5);
        crates(60, 65);
        player(40, 176);
        mate(24, 176);
        trig(72, 176, 32, 48, 0, FREE, 0, 1);
        o(6, 150, 176);
        at(160, 603, 2);
        at(256, 752, 0);
        o(23, 280, 176);
        at(300, 702, 0);
        at(330, 600, 0);
        at(380, 3014, 3);
        trig(496, 64, 24, 48, 0, 14, 0, 6);
        at(560, 1011, 0);
        checkpoint(600, 176, 1, 0, 11, 1);
        at(630, 3012, 4);
        o(7, 660, 176, 0);
        o(7, 680, 176, 0);
        at(700, 753, 0);
        at(720, 703, 0);
        soldier(740, 176, 1013, 120, 10, 0, 1, 0);
        trig(780, 176, 16, 64, 0, 13, 1, 5);
        at(840, 2014, 0);
        at(900, 2012, 7);
        checkpoint(928, 176, 1, 0, 12, 0);
        at(944, 3017, 8);
        soldier(1076, 176, 1012, 150, 15, 0, 1, 1);
        at(1088, 3016, 0);
        at(1200, 708, 0);
        at(1250, 711, 0);
        o(50, 1300, 176, 0, 0, 0, 15, 0);
        o(1000, 1340, 176, 0, 0, 0, 16, 0);
        soldier(1360, 176, 0, 100, 10, 1, 1, 1);
        exit(FREE, 0);
        chapter(maps, ovls, objs, txts, false, txt(
                "第四章 仓库\n \n你们躲进了码头的仓库,\n这里到处是敌人。\n找到补给,穿过仓库。",
                "#4这里是敌人的仓库。",
                "#7四面都是敌人!",
                "#2补给投放在高台上。",
                "#5关掉阀门,\n火会小一些。",
                "#6他身上有情报。",
                "#1上面视野很好。",
                "#0这里不安全,\n继续走!",
                "#3补给落在箱子上了。"));

        // Chapter 5: the base; crates x 208-288; ladder x 384 to a platform x 400-496; an overlay
        // barrier at x 576 over a gap x 576-624 in the floor that event 3002 fills; boss from x 620.
        map(90, 12);
        crates(13, 17);
        ladder(24, 6, 6);
        fill(base, 36, 11, 38, 11, -1);
        fill(base, 50, 5, 60, 10, BK);
        crates(77, 80);
        fill(ovl, 36, 8, 36, 10, O_BAR);
        fill(ovl, 8, 10, 9, 10, O_DECO);
        player(40, 176);
        trig(72, 176, 32, 48, 0, FREE, 0, 1);
        o(6, 120, 176);
        at(180, 3011, 2);
        at(300, 604, 3);
        soldier(350, 176, 0, 120, 15, 0, 1, 0);
        at(420, 600, 0);
        o(20, 470, 96, 3, 17);
        at(540, 3002, 4);
        at(620, 1020, 0);
        at(640, 3552, 5);
        o(12, 700, 176, 0, 0, 0, 20, 1);
        at(720, 3504, 0);
        at(760, 3505, 0);
        at(800, 3506, 0);
        o(3, 870, 176, 2, 60, 2020);
        checkpoint(880, 176, 0, 0, 18, 0);
        o(23, 920, 176);
        at(960, 605, 6);
        soldier(1000, 176, 0, 100, 15, 1, 1, 1);
        at(1080, 600, 0);
        o(40, 1100, 176);
        o(7, 1130, 176, 0);
        o(1000, 1200, 176, 0, 0, 0, 19, 0);
        soldier(1260, 144, 0, 120, 15, 0, 1, 2);
        soldier(1320, 176, 0, 100, 15, 1, 1, 2);
        exit(FREE, 0);
        chapter(maps, ovls, objs, txts, true, txt(
                "第五章 基地\n \n你潜入了敌人的基地。\n大块头就在里面,\n这次要和他做个了断。",
                "#1终于到基地了。",
                "#0冲过去!",
                "#7敌人从后面来了!",
                "#2炸开了一条路!",
                "#4头顶上!",
                "#7又来了!"));

        // Chapter 6: night; two heroes, the helicopter again; crates x 176-256; ladder x 704 to a
        // platform x 720-816; boss near the end.
        map(90, 12);
        crates(11, 15);
        ladder(44, 6, 6);
        fill(base, 24, 4, 34, 10, DK);
        crates(63, 66);
        fill(ovl, 20, 10, 21, 10, O_DECO);
        player(40, 176);
        mate(24, 176);
        o(5, 200, 112, 0, 0, 3019, 21);
        trig(72, 176, 32, 48, 0, FREE, 0, 1);
        at(140, 754, 0);
        at(264, 706, 0);
        o(6, 280, 176);
        soldier(320, 176, 0, 120, 15, 0, 1, 0);
        trig(400, 176, 24, 64, 3018, FREE, 0, 2);
        trig(400, 176, 24, 64, 4021, FREE, 0, 0);
        at(500, 755, 0);
        at(560, 707, 0);
        o(20, 640, 176, 1, 22);
        o(23, 780, 96);
        checkpoint(860, 176, 1, 0, 23, 0);
        at(900, 756, 0);
        at(960, 709, 0);
        soldier(1040, 144, 0, 120, 15, 0, 1, 1);
        o(7, 1120, 176, 0);
        o(50, 1080, 176, 0, 0, 0, 24, 0);
        at(1100, 650, 3);
        o(3, 1200, 176, 2, 60, 651);
        o(40, 1300, 176);
        at(1340, 651, 0);
        exit(FREE, 0);
        chapter(maps, ovls, objs, txts, true, txt(
                "第六章 夜袭\n \n夜里,你们再次出发。\n直升机在空中巡逻,\n不要被它发现。",
                "#1天黑了,小心。",
                "#6别动!直升机!",
                "#5决战的时候到了!"));

        // Chapter 7: the last base; two heroes; crates x 176-256; ladder x 512 to a platform
        // x 528-624; the boss waits at the exit, which opens when he falls.
        map(90, 12);
        crates(11, 15);
        ladder(32, 6, 6);
        crates(65, 68);
        fill(base, 80, 3, 89, 10, DK);
        fill(ovl, 16, 10, 17, 10, O_DECO);
        player(40, 176);
        mate(24, 176);
        trig(72, 176, 32, 48, 0, FREE, 0, 1);
        at(140, 757, 0);
        at(264, 710, 0);
        o(6, 280, 176);
        at(300, 606, 2);
        soldier(360, 176, 0, 120, 15, 1, 1, 0);
        at(440, 600, 0);
        checkpoint(480, 176, 1, 0, 33, 0);
        at(520, 758, 0);
        at(560, 759, 0);
        at(600, 760, 0);
        o(23, 600, 96);
        at(640, 761, 0);
        at(700, 700, 0);
        at(740, 3553, 3);
        o(3, 870, 176, 2, 80, 1030);
        o(20, 1000, 176, 3, 31);
        checkpoint(1120, 176, 1, 0, 32, 0);
        o(7, 1175, 176, 0);
        o(40, 1240, 176);
        at(1300, 3554, 4);
        exit(30, 1);
        chapter(maps, ovls, objs, txts, true, txt(
                "第七章 决战\n \n最后的基地就在眼前。\n打倒大块头,\n出口就会打开。",
                "#1最后一战了。",
                "#7敌人从两边来了!",
                "#4他跳过来了!",
                "#6出口被他挡住了!"));

        List<byte[]> l = new ArrayList<>(maps);
        l.addAll(ovls);
        l.addAll(objs);
        l.addAll(txts);
        put("l", table(l));
    }

    // ---------------------------------------------------------------- images and music

    static void png(String name, int w, int h, int argb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        ImageIO.write(img, "png", OUT.resolve(name).toFile());
    }

    static void images() throws Exception {
        png("monternet.png", 80, 40, 0xFF2A8A3A);
        png("bbox50.png", 50, 50, 0xFF3050C0);
        // b.png: a left arrow in columns 0-4, a right arrow in columns 5-9
        BufferedImage img = new BufferedImage(10, 9, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 9; y++)
            for (int x = 0; x < 5; x++)
                if (x >= Math.abs(y - 4)) {
                    img.setRGB(x, y, 0xFFFFCC00);
                    img.setRGB(9 - x, y, 0xFFFFCC00);
                }
        ImageIO.write(img, "png", OUT.resolve("b.png").toFile());
    }

    /** A Standard MIDI File (format 0) playing the notes one after another. */
    static byte[] midi(int program, int... notes) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.writeBytes(new byte[] {0, (byte) 0xC0, (byte) program});
        for (int n : notes) t.writeBytes(new byte[] {0, (byte) 0x90, (byte) n, 100, 96, (byte) 0x80, (byte) n, 0});
        t.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        b.writeBytes(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        b.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        int n = t.size();
        b.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        b.writeBytes(t.toByteArray());
        return b.toByteArray();
    }
}
