import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the game's jobs rest on, checked on the levels the game itself loads. Calls into the
 * game run while its loop is held (Emu.still), so no frame races them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    static final int SOLDIER = 0x70002, BOSS = 0x230019, TRIGGER = 0x10000E;

    @AfterClass
    public static void backToMenu() throws Exception {
        Emu.toMenu();
    }

    private static String line(String text, int index) {
        return (String) Emu.call("getLine", text, index);
    }

    private static int tile(int x, int y) {
        return GameCanvas.getTileAt(x, y);
    }

    @Test
    public void a_textResourcesSplitEntriesWithTypesVersionAndColours() throws Exception {
        Emu.start();
        Emu.still(() -> {
            String path = GameCanvas.resourcePath;
            String[] lines = GameCanvas.textLines;
            int[] types = GameCanvas.textTypes;
            int color = GameCanvas.textColor;
            try {
                GameCanvas.loadResourceTable("/d");
                Emu.call("loadTextResource", 3);
                assertEquals("the about text is one entry", 1, GameCanvas.textLines.length);
                assertEquals("~ inserts MIDlet-Version", "版本 1.0.1", line(GameCanvas.textLines[0], 0));
                assertTrue(GameCanvas.textLines[0].endsWith("\n星河软件"));
                Emu.call("loadTextResource", 1);
                assertEquals("an empty resource has no entry", 0, GameCanvas.textLines.length);

                GameCanvas.loadResourceTable("/l");
                Emu.call("loadTextResource", 21);
                // chapter 1: the story and five dialogs, each closed by a blank line; #N types them
                assertArrayEquals(new int[] {0, 1, 7, 0, 2, 6}, GameCanvas.textTypes);
                assertEquals("这是哪里?\n我什么都不记得了。", GameCanvas.textLines[1]);

                String coloured = "\u0001白\n\u0002黄\u0003x\n";
                assertEquals("白", line(coloured, 0));
                assertEquals("byte 1: white", -1, GameCanvas.textColor);
                assertEquals("黄x", line(coloured, 1));
                assertEquals("bytes 2 then 3: the last wins", -256, GameCanvas.textColor);
                assertNull("an empty last line ends the text", line(coloured, 2));
                assertEquals("an empty line inside stays", "", line("a\n\nb", 1));
            } finally {
                GameCanvas.loadResourceTable(path == null ? "/d" : path);
                GameCanvas.textLines = lines;
                GameCanvas.textTypes = types;
                GameCanvas.textColor = color;
            }
        });
    }

    @Test
    public void b_tileLookupInChapterOne() throws Exception {
        Emu.play(1, false);
        Emu.still(() -> {
            int w = GameCanvas.mapWidth * 2, h = GameCanvas.mapHeight * 2;
            assertEquals("left of the map", -1, tile(-1, 20));
            assertEquals("right of the map", -1, tile(w, 20));
            assertEquals("above the map", -1, tile(4, -1));
            assertEquals("below the map", -1, tile(4, h));
            assertEquals("sky", 0, tile(4, 4));
            assertEquals("floor", 8, tile(4, 22));
            assertEquals("ladder at x 320", 1, tile(40, 16));
            assertEquals("overlay barrier at x 960, y 96", 0xF8, tile(120, 12));
            // a sky cell (column 2, row 2) given tile numbers past the loaded sheets
            int cell = 2 + 2 * GameCanvas.mapWidth;
            byte base = GameCanvas.mapData[cell], over = GameCanvas.overlayData[cell];
            try {
                GameCanvas.mapData[cell] = (byte) (GameCanvas.tileCounts[0]);
                assertEquals("a base tile past the sheet", 8, tile(4, 4));
                GameCanvas.overlayData[cell] = (byte) (GameCanvas.tileCounts[1]);
                assertEquals("an overlay tile past the sheet", 248, tile(4, 4));
            } finally {
                GameCanvas.mapData[cell] = base;
                GameCanvas.overlayData[cell] = over;
            }
        });
    }

    @Test
    public void c_spawnerAndGroupEventsInChapterOne() throws Exception {
        Emu.play(1, false);
        Sprite supply = Emu.actor(5, 464), trap = Emu.actor(TRIGGER, 912), arming = Emu.actor(TRIGGER, 848);
        assertNotNull("the supply point", supply);
        assertNotNull("the trap trigger", trap);
        Emu.still(() -> {
            int[][] spawns = {{602, 2, 2}, {606, 3, 3}, {604, 1, 3}, {600, 0, 2}};
            for (int[] s : spawns) {
                GameCanvas.handleEvent(s[0]);
                assertEquals("spawnSide of " + s[0], s[1], GameCanvas.spawnSide);
                assertEquals("spawnRate of " + s[0], s[2], GameCanvas.spawnRate);
            }
            GameCanvas.handleEvent(1002);
            GameCanvas.handleEvent(2002);
            assertFalse("2002 turns group 2 off", supply.active);
            assertEquals("and empties its supply", 0x100005, supply.type);
            assertEquals(0, supply.mode);
            GameCanvas.handleEvent(1002);
            assertTrue("1002 turns it on", supply.active);
            assertEquals("and fills it", 0x120005, supply.type);
            assertEquals(1, supply.mode);

            assertFalse("group 50 starts off", trap.active);
            GameCanvas.handleEvent(1050);
            assertTrue("1050 arms it", trap.active);
            assertTrue("other groups are left alone", arming.active);
            GameCanvas.handleEvent(2050);
            assertFalse(trap.active);
        });
    }

    @Test
    public void d_trapRewritesTheOverlayOnce() throws Exception {
        Emu.play(1, true);
        Emu.still(() -> {
            assertFalse(GameCanvas.trapTriggered);
            assertEquals("the barrier stands", 0xF8, tile(120, 12));
            assertEquals("over an open pit", 0, tile(121, 18));
            GameCanvas.handleEvent(3000);
            assertEquals("3000 clears the barrier", 0, tile(120, 12));
            for (int x = 120; x < 126; x++) assertEquals("and bridges the pit", 0xF8, tile(x, 18));

            int cell = 26 + 8 * GameCanvas.mapWidth;
            byte before = GameCanvas.overlayData[cell];
            GameCanvas.handleEvent(3001);
            assertEquals("the traps share one go per chapter load", before, GameCanvas.overlayData[cell]);

            // a retry rebuilds the level without the trigger that re-arms the trap (event 1050)
            Emu.call("resetLevel", false);
            GameCanvas.buildLevelObjects(true);
            assertNull(Emu.actor(TRIGGER, 848));
            assertNotNull(Emu.actor(TRIGGER, 912));
        });
    }

    @Test
    public void e_bossOfChapterTwoFollowsItsEvents() throws Exception {
        Emu.play(2, false);
        Sprite boss = Emu.actor(BOSS, -1);
        assertNotNull("the boss", boss);
        int x = boss.posX;
        Emu.still(() -> GameCanvas.handleEvent(3504));
        assertEquals("3504 charges (state 4)", 4, boss.state);
        Emu.until("the charge ends in a rest (state 35)", 25, () -> boss.state == 35);
        assertEquals("it ran left, 6 units a frame for 20 frames", 120, (x - boss.posX) >> 8, 8);
        Emu.until("the rest ends in patrol (state 2)", 25, () -> boss.state == 2);

        Emu.still(() -> GameCanvas.handleEvent(3503));
        int start = GameCanvas.frameCounter;
        assertEquals("3503 rests", 35, boss.state);
        Emu.until("then patrols again", 30, () -> boss.state == 2);
        assertEquals("after about 20 frames", 20, GameCanvas.frameCounter - start, 3);
    }

    @Test
    public void f_soldiersUseTheirChapterPalette() throws Exception {
        Emu.play(2, false);
        assertEquals("chapter 2, variant 1", 3, Emu.actor(SOLDIER, 495).palette);
        assertEquals("chapter 2, variant 0", 2, Emu.actor(SOLDIER, 960).palette);
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Sprite a = GameCanvas.actors[i];
            if (a != null && a.spriteSet == SpriteSet.getInstance(21)) {
                assertNotNull("the palette of the actor at " + (a.posX >> 8) + " is built",
                        SpriteSet.imageCache[21][a.palette]);
            }
        }
        assertEquals("a colour whose low byte is 0x80 or above", (short) 0xFF80, SpriteSet.getInstance(21).palettes[2][4]);

        // 130 frames (the last 26 x 1, the others 1 x 1) and 130 animations, animation i showing frame i
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {(byte) 142, 0, 0, 0, 1, 2, 0, 0, 0x22, (byte) 0xF2});
        b.write(new byte[142], 0, 142);
        b.write(new byte[] {(byte) 130, 0});
        for (int i = 0; i < 130; i++) b.write(new byte[] {(byte) (i == 129 ? 26 : 1), 1, 0, 0}, 0, 4);
        b.write(new byte[] {(byte) 130, 0, (byte) 130, 0});
        for (int i = 0; i < 130; i++) b.write(new byte[] {1, (byte) i, 6, 0, 0}, 0, 5);
        SpriteSet set = new SpriteSet(2);
        Emu.still(() -> {
            Image[][] kept = SpriteSet.imageCache[2];
            set.load(new ByteArrayInputStream(b.toByteArray()));
            SpriteSet.imageCache[2] = kept;
        });
        assertEquals("frame count 130", 130, set.frameOffsets.length);
        assertEquals(129, set.frameOffsets[129]);
        assertEquals("animation count 130", 260, set.sequences.length);
        assertEquals(129, set.sequences[259]);
        Sprite s = new Sprite();
        s.spriteSet = set;
        s.anim = 129;
        assertEquals("animation 129 shows frame 129 (26 pixels, 16 units)", 16, s.frameBound(0));
    }

    @Test
    public void g_heroSwitchNeedsTwoHeroes() throws Exception {
        Emu.play(1, false);
        Emu.still(() -> GameCanvas.handleEvent(750));
        assertTrue("one hero: 750 does nothing", GameCanvas.currentHero == GameCanvas.player1);

        Emu.play(3, false);
        Sprite p1 = GameCanvas.player1, p2 = GameCanvas.player2;
        Emu.still(() -> GameCanvas.handleEvent(750));
        assertTrue("750 hands the keys to player 2", GameCanvas.currentHero == p2);
        assertEquals("player 1 waits", 2049, p1.vars[5]);
        int x1 = p1.posX, x2 = p2.posX;
        Emu.hold(Emu.RIGHT, 3);
        assertTrue("player 2 walks", p2.posX > x2);
        assertEquals("player 1 stays", x1, p1.posX);
        Emu.still(() -> GameCanvas.handleEvent(700));
        assertTrue("700 hands them back", GameCanvas.currentHero == p1);
        assertEquals(2049, p2.vars[5]);
    }

    private static void checkSlots() {
        int holes = 0;
        for (int i = 0; i < GameCanvas.actorCount; i++) if (GameCanvas.actors[i] == null) holes++;
        assertEquals("freeSlots counts the holes below actorCount", holes, GameCanvas.freeSlots);
    }

    @Test
    public void h_actorSlotsReuseHolesAndRemoveChildren() throws Exception {
        Emu.play(GameCanvas.chapter, false);
        Emu.still(() -> {
            Sprite a = new Sprite(), b = new Sprite(), child = new Sprite(), grandchild = new Sprite();
            child.parent = a;
            grandchild.parent = child;
            checkSlots();
            for (Sprite s : new Sprite[] {a, child, grandchild, b}) assertTrue(GameCanvas.addActor(s));
            checkSlots();
            int count = GameCanvas.actorCount, free = GameCanvas.freeSlots;
            GameCanvas.removeActor(a);
            assertFalse(Emu.present(a) || Emu.present(child) || Emu.present(grandchild));
            assertTrue(Emu.present(b));
            assertEquals("actorCount never shrinks", count, GameCanvas.actorCount);
            assertEquals("three holes more", free + 3, GameCanvas.freeSlots);
            checkSlots();
            int hole = 0;
            while (GameCanvas.actors[hole] != null) hole++;
            Sprite e = new Sprite();
            GameCanvas.addActor(e);
            assertTrue("the first hole is reused", GameCanvas.actors[hole] == e);
            assertEquals(hole, GameCanvas.lastAddedSlot);
            assertEquals(count, GameCanvas.actorCount);
            checkSlots();
            GameCanvas.removeActor(e);
            GameCanvas.removeActor(b);
            checkSlots();
        });
    }
}
