/*
 * Runs the whole game on one canvas. The constructor starts a thread that calls repaint about
 * every 90 ms, or every 10 ms on the main menu, and paint turns the held keys into per-frame press
 * and release bits before renderState dispatches on gameState to the splash, menu, loading,
 * gameplay, dialog, pause or report screen. Level assets come from packed resource files:
 * loadResourceTable reads a file's offset table into shared static fields, and readResource and
 * every stream skip rely on whichever table was loaded last. During play, actors live in the
 * shared actors array, a fixed-point camera follows the current hero, the tile map is redrawn
 * through an 8 by 8 grid of dirty cells, and numbered events from level data are applied by
 * handleEvent. Loading is spread over successive frames by counting stateTimer, so most steps must
 * run in the order their frame numbers give.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    static String killModeLabel = "屠杀模式";
    /**
     * Holds the stats[4] value from the previous updateDeathTimer call, stored as a short.
     */
    static short lastKillTick = 0;
    /**
     * Frames left of the full-screen warning overlay drawn at the end of renderState. -1 means no
     * overlay, and the overlay counts down by one per frame while the value is 0 or more.
     */
    static short gameOverTimer = -1;
    static Random random = new Random();
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static Font headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Counts passes of the main loop in run.
     */
    static int frameCounter;
    static Image networkLogo;
    static Image publisherLogo;
    static int stateTimer = 0;
    static int creditsPage;
    static int helpPage;
    /**
     * Selects the screen renderState runs. The values used are 0 gameplay, 1 startup loading, 2
     * quit confirmation, 3 chapter loading, 4 main menu, 5 pause menu, 6 about pages, 8 logo
     * splash, 9 story screen, 10 mission report, 11 unloading back to the menu, 13 help pages, 17
     * ending, 18 and 20 text dialogs, 19 password entry and 21 the hop to the pause menu. -1 ends
     * the loop in run.
     */
    static int gameState = 8;
    /**
     * Sub-screen of the main menu: 0 the item list, 1 options, 2 chapter choice.
     */
    static int menuMode = 0;
    static boolean paused = false;
    static boolean popupShown = false;
    /**
     * Camera position in 8.8 fixed point, stored negated: a camera 100 world units to the right
     * holds -25600. cameraOffsetY is subtracted from the hero's y to get the camera target.
     */
    static int cameraX, cameraY, cameraOffsetY;
    static Image arrowsImage;
    static Sprite world;
    static Sprite currentHero;
    static Sprite player1, player2;
    static boolean twoPlayers;
    static int chapter = 1;
    static int unlockedChapter = 1;
    static int[] stats;
    static int menuIndex, subChoice, chosenItem;
    /**
     * spawnCount counts enemies spawned since the last pause, spawnTimer is the countdown between
     * spawns, spawnRate is how much it falls per frame, and spawnSide picks where spawns come from
     * (0 none, 1 left, 2 right, 3 either).
     */
    static int spawnCount = 0;
    static int spawnTimer = 70;
    static int spawnRate = 2;
    static int spawnSide = 0;
    /**
     * Four weapon slots. Slot 0 is reset to ammo -1, which the HUD shows as unlimited.
     */
    static int[] ammo;
    static boolean[] weaponOwned;
    static int weaponIndex;
    /**
     * One-element arrays so the flag can be passed and changed by reference. passwordEntered is
     * set while the entered code is shown and cleared again unless the code matched;
     * savedPasswordFlag keeps its value from before the password screen opened.
     */
    static boolean[] passwordEntered = {false};
    static boolean[] savedPasswordFlag = {false};
    /**
     * Camera target in 8.8 fixed point, copied from the current hero each frame unless
     * cameraLocked holds it in place.
     */
    static int[] cameraTarget = {0, 0};
    static boolean cameraLocked = false;
    /**
     * Copy of the hero's flags that updateCamera reads. During the logo splash it also serves as
     * the index of the text resource to load.
     */
    static int targetFlags = 0;
    /**
     * Half the height in pixels of the dialog box, set by showTextDialog from the number of lines.
     */
    static int popupHalfHeight = 50;
    /**
     * Height of the black bars at the top and bottom of the play area and how many pixels they
     * change per frame; events 650 and 651 set the speed to 2 or -2.
     */
    static int letterboxHeight = 0;
    static int letterboxSpeed = 0;
    static int lives = 5;
    static int tickCounter = 0;
    static boolean restartMenuMusic = false;
    static boolean showIntro = true;
    static boolean menuShown = true;
    static String[] soundLabels = new String[2];
    static String[] mainMenuItems = new String[7];
    static String[] optionItems = new String[2];
    static String[] pauseItems = new String[4];
    static String resourcePath;
    static int resourceCount;
    static int[] resourceOffsets;
    static int resourceHeaderSize;
    static int[] resourceSizes;
    /**
     * Checkpoint position in 8.8 fixed point and facing. -1 in both coordinates means no
     * checkpoint, and buildLevelObjects then uses the position from the level data.
     */
    static int savedX = -1, savedY = -1;
    static boolean savedFacing = false;
    /**
     * When set, player 2 also respawns at the checkpoint instead of at its level position.
     */
    static boolean companionSpawns = false;
    static InputStream currentStream;
    static long elapsedTime = 0L;
    static final int TILE_SIZE = 26;
    /**
     * Both tables have one entry per chapter, indexed by chapter - 1, and decide whether
     * loadStageFile loads the sprite set 13 and the second player's set.
     */
    static boolean[] levelHasBackgroundBoss = {false, false, true, false, false, true, false};
    static boolean[] levelHasJones = {false, false, true, true, false, true, true};
    static boolean trapTriggered;
    static int dialogIndex = -1;
    static int dialogTimer;
    /**
     * One entry per dialog index, 24 in all: 0 not yet shown, 1 shown during this attempt, 2 kept
     * by a checkpoint. buildLevelObjects turns 1 back into 0, so dialogs after the last checkpoint
     * show again on a retry.
     */
    static int[] triggers;
    static int currentStory = 0;
    static boolean cameraSaved = false;
    static int savedCameraX;
    /**
     * The four characters shown on the password screen, '_' until a digit is entered at that
     * position.
     */
    static String enteredCode = "____";
    static int codeIndex;
    static String correctCode = "1984";
    static boolean killTimerActive = false;
    /**
     * The loading bar fills barFrame / barMax of barWidth; each screen that shows a bar sets these
     * fields first.
     */
    private int barFrame;
    int barX, barY, barWidth, barHeight, barBorder, barMax;
    /**
     * Every live actor by slot. actorCount is the highest slot count in use and is the loop bound
     * everywhere, freeSlots counts null holes below it that addActor can fill, and heroSlot is the
     * slot of player 1 that drawWorld paints on layer 2.
     */
    static Sprite[] actors = null;
    static int actorCount = 0;
    static int freeSlots = 0;
    static int heroSlot = -1;
    static int lastAddedSlot = -1;
    static final int MAX_ACTORS = 512;
    /**
     * Cleared by any scroll or full-screen overlay to force drawMap to flag all 64 cells;
     * markAllTiles sets it again.
     */
    static boolean mapDrawn = false;
    static int lastMapX, lastMapY;
    /**
     * Two tile layers: slot 0 is the base map and slot 1 the overlay drawn over it. The counts,
     * sheet sizes, collision masks, 8-bit pixel indices and 12-bit palettes are kept per slot; the
     * pixel indices are dropped once loadTileImages has built the images.
     */
    static int[] tileCounts = {0, 0};
    static int[] tileWidths = {0, 0};
    static int[] tileHeights = {0, 0};
    static byte[][] tileMasks = {null, null};
    static byte[][] tileIndices = {null, null};
    static int[] pixelBuffer;
    static short[][] tilePalettes = {null, null};
    /**
     * Four entries per chapter starting at (chapter - 1) * 4: base tile set, overlay tile set,
     * base palette and overlay palette, with -1 meaning none. For chapter 2 the entries 0, 1, 2,
     * -1 give base set 0, overlay set 1 and a base palette from resource 12.
     */
    static int[] levelResourceIndex = {0, 1, 7, -1, 0, 1, 2, -1, 2, -1, 8, -1, 2, -1, 0, -1, 3, 4, 10, 11, 3, 4, 10, 11, 3, 4, 1, 4};
    static Image[][] tileImages = new Image[2][];
    static Graphics currentGraphics = null;
    static int mapWidth = 0;
    static int mapHeight = 0;
    static byte[] mapData = null;
    static byte[] overlayData = null;
    static String[] textLines = null;
    static int[] textTypes = null;
    /**
     * Star effect state for chapters 5 and up: for each of the 64 screen cells, the first particle
     * and how many belong to it, in a pool of 256 particles of x, y, colour and kind.
     */
    static int[] effectStart = null;
    static int[] effectCounts = null;
    static int[][] particles = null;
    static int particleCount = 0;
    static int drawCount = 0;
    static Image hudImage = null;
    /**
     * 0 means the static HUD strip must be rebuilt and redrawn on the next drawHud; many screens
     * reset it to force that.
     */
    static byte hudDrawn = 0;
    /**
     * HUD gauge frame; -1 hides it. resetLevel sets it from the chapter and event 3023 sets it to
     * 4.
     */
    static int powerLevel = 0;
    /**
     * Action bits: keys is what is held, prevKeys what was held last frame, pressedKeys and
     * releasedKeys the edges worked out in paint, and pendingKeys holds releases that came before
     * a frame could see the press.
     */
    static int prevKeys = 0, pressedKeys = 0, releasedKeys = 0, keys = 0, pendingKeys = 0;
    /**
     * While above zero, key presses and repeats are ignored; run lowers it by one per pass.
     */
    static int transitionDelay = 0;
    static boolean hidden = false;
    /**
     * Time the current pass of the main loop began, used by waitFrame to pace frames.
     */
    static long frameTime;
    static boolean timerRunning;
    static boolean spareFlag = false;
    /**
     * Colour for drawMultilineText, also changed by colour codes inside text read by getLine.
     */
    static int textColor = -9371904;
    static boolean soundOn = true;
    /**
     * Index of the playing track, or -1 when none plays.
     */
    static int currentTrack = -1;
    static final int TRACK_COUNT = 3;
    private static Player[] players = null;
    static InputStream[] musicStreams = null;
    static VolumeControl[] volumes = null;
    static long musicTick = 0L;
    static long musicStartedAt = 0L;
    static long musicDuration = 0L;
    /**
     * 8 by 8 flags for the screen cells drawMap must repaint, created on the first markAllTiles
     * call.
     */
    static boolean[][] dirtyTiles = null;

    static {
        // Entry 1 of pauseItems and entry 0 of optionItems show the sound state;
        // refreshSoundLabels swaps in soundLabels[0] or [1].
        soundLabels[0] = "声音： 开";
        soundLabels[1] = "声音： 关";
        mainMenuItems[0] = "继续";
        mainMenuItems[1] = "开始";
        mainMenuItems[2] = "密码";
        mainMenuItems[3] = "选项";
        mainMenuItems[4] = "关于";
        mainMenuItems[5] = "帮助";
        mainMenuItems[6] = "退出";
        optionItems[1] = "返回";
        pauseItems[2] = "主菜单";
        pauseItems[0] = "继续";
        optionItems[0] = soundLabels[0];
        pauseItems[1] = soundLabels[0];
        pauseItems[3] = mainMenuItems[6];
    }

    /**
     * Makes this canvas current and starts the game thread in run; cMIDlet.instance must already
     * be set when this runs.
     */
    GameCanvas() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Header layout: a 2-byte little-endian count, then one 4-byte little-endian offset per entry,
     * counted from the end of the header. Sizes come from the gaps between offsets: for 3 entries
     * at 0, 100 and 250 the header is 14 bytes and the sizes are 100, 150 and 0, since the last
     * entry gets no size from this loop. Returns false on any exception, including a missing file,
     * whose null stream fails on the first read.
     */
    static boolean loadResourceTable(String path) {
        resourcePath = path;
        try {
            // random.getClass() only supplies a Class to look the path up from; the path starts
            // with '/' so it is resolved from the root.
            InputStream input = random.getClass().getResourceAsStream(path);
            resourceCount = input.read() & 255;
            resourceCount += (input.read() & 255) << 8;
            resourceHeaderSize = 2 + 4 * resourceCount;
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = input.read() & 255;
                resourceOffsets[i] += (input.read() & 255) << 8;
                resourceOffsets[i] += (input.read() & 255) << 16;
                resourceOffsets[i] += (input.read() & 255) << 24;
                if (i != 0) resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
            }
            input.close();
            input = null;
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens a fresh stream each call, skips the header plus the entry's offset and reads
     * resourceSizes[index] bytes. Returns null for an index outside the table; when the read
     * fails, it returns whatever was allocated before the failure. The table from the last
     * loadResourceTable call is used, so callers must load the right file first.
     */
    static byte[] readResource(int index) {
        if (index < 0 || index >= resourceCount) return null;
        byte[] data = null;
        try {
            InputStream input = random.getClass().getResourceAsStream(resourcePath);
            input.skip(resourceOffsets[index] + resourceHeaderSize);
            data = new byte[resourceSizes[index]];
            input.read(data);
            input.close();
            input = null;
        } catch (Exception e) {
        }
        System.gc();
        return data;
    }

    /**
     * Saves a checkpoint from world units, shifting them into 8.8 fixed point, and marks the
     * dialogs already shown (trigger 1) as kept (2), so a retry through buildLevelObjects does not
     * show them again.
     */
    static void setSpawnPoint(int x, int y, boolean facing, boolean companion) {
        savedX = x << 8;
        savedY = y << 8;
        savedFacing = facing;
        companionSpawns = companion;
        for (int i = 0; i < 24; i++) if (triggers[i] == 1) triggers[i] = 2;
    }

    // Follows the target, or holds the camera on a fixed point while it is locked.
    static void updateCamera(int targetX, int targetY) {
        if (cameraLocked) {
            if (!cameraSaved) {
                savedCameraX = cameraX;
                cameraSaved = true;
            }
            // While locked, the camera is pinned relative to cameraTarget with no paging. Bit
            // 0x1000000 of targetFlags picks a horizontal offset of 8192 or 26112 (32 or 102 world
            // units); the vertical offset is 20480 (80 units).
            cameraX = -cameraTarget[0] + ((targetFlags & 0x1000000) == 0 ? 8192 : 26112);
            cameraY = -cameraTarget[1] + 20480;
            if ((targetFlags & 0x10000000) == 0) {
                world.posX = cameraX;
                world.posY = cameraY;
            }
        } else {
            if (cameraSaved) {
                cameraX = savedCameraX;
                cameraSaved = false;
            }
            // The target is shifted by fixed offsets and the camera is moved in whole pages: it
            // stays put until the shifted target leaves the current page, then jumps by one page.
            int offsetX = targetX + 2520;
            int offsetY = targetY - 4726;
            int wrapWidth = 32768;
            // Page height in fixed point: 142 * 16 << 8 = 581632, divided by 26 gives 22370;
            // chapters 3 and 4 use 156 and get 24576.
            int wrapHeight = ((chapter != 3 && chapter != 4 ? 142 : 156) * 16 << 8) / TILE_SIZE;
            // Java's % keeps the sign of the dividend, so a negative remainder is moved up by one
            // page. Example: offsetX 40000 with cameraX 0 gives 40000 % 32768 = 7232 and cameraX =
            // 7232 - 40000 = -32768, one page over.
            int wrappedX = (offsetX + cameraX) % wrapWidth;
            cameraX = (wrappedX < 0 ? wrapWidth + wrappedX : wrappedX) - offsetX;
            int wrappedY = (offsetY + cameraY) % wrapHeight;
            cameraY = (wrappedY < 0 ? wrapHeight + wrappedY : wrappedY) - offsetY;
            world.posX = cameraX;
            world.posY = cameraY;
        }
    }

    /**
     * Two passes: every actor updates first, then actors with flag 0x20000000 or status 1 run
     * lateUpdate, so late updates see the positions of all actors after this frame's update. Null
     * holes in the array are skipped.
     */
    private static void updateActors() {
        int i;
        for (i = 0; i < actorCount; i++) if (actors[i] != null) actors[i].update();
        for (i = 0; i < actorCount; i++) {
            if (actors[i] != null && ((actors[i].flags & 0x20000000) != 0 || actors[i].hasStatus(1))) actors[i].lateUpdate();
        }
    }

    private static void drawWorld(Graphics g) {
        int i;
        // Lowest allowed camera value so the view never passes the map's right or bottom edge.
        // Example: a map 40 tiles wide is 1040 pixels; 1040 - 182 = 858, shifted by 8 and scaled
        // by 16 / 26 gives a limit of -135168.
        int minX = -((mapWidth * TILE_SIZE - 182 << 8) * 16 / TILE_SIZE);
        int minY = -((mapHeight * TILE_SIZE - 182 << 8) * 16 / TILE_SIZE);
        if (cameraX > 0) cameraX = 0;
        if (cameraX < minX) cameraX = minX;
        if (cameraY > 0) cameraY = 0;
        if (cameraY < minY) cameraY = minY;
        // The drawn view eases two thirds of the remaining distance toward the camera each frame,
        // then is clamped to the same limits.
        world.posX = (2 * world.posX + cameraX) / 3;
        world.posY = (2 * world.posY + cameraY) / 3;
        // Clearing the low 9 bits snaps the vertical view to multiples of 512, which is 2 world
        // units.
        world.posY &= -512;
        if (world.posX > 0) world.posX = 0;
        if (world.posX < minX) world.posX = minX;
        if (world.posY > 0) world.posY = 0;
        if (world.posY < minY) world.posY = minY;
        drawMap(g);
        g.setClip(0, 0, 176, 172);
        drawCount = 0;
        // Actors are drawn by layer from 0 to 3. The layer 2 pass draws only the actor in
        // heroSlot, so it lands over layers 0 and 1 and under layer 3.
        for (int layer = 0; layer < 4; layer++) {
            if (layer != 2) {
                for (i = 0; i < actorCount; i++) {
                    if (actors[i] != null && actors[i].layer == layer && actors[i].hasStatus(0)) actors[i].draw(g);
                }
            } else if (actors[heroSlot] != null && actors[heroSlot].hasStatus(0)) actors[heroSlot].draw(g);
        }
        drawCount = 0;
        // A hero in mode 16 and state 11 blacks out the play area; the fill is 204 high but the
        // clip stops it at 172.
        if (currentHero.mode == 16 && currentHero.state == 11) {
            g.setColor(0);
            g.setClip(0, 0, 176, 172);
            g.fillRect(0, 0, 176, 204);
        }
        // The bars grow by letterboxSpeed each frame while the sum stays under 16 pixels and shrink
        // with a negative speed. Their areas are passed to SpriteSet.markTiles, as is done for
        // every overlay drawn over the map.
        if (letterboxHeight + letterboxSpeed > 0) {
            if (letterboxHeight + letterboxSpeed < 16) letterboxHeight += letterboxSpeed;
            g.setClip(0, 0, 176, 204);
            g.setColor(0);
            g.fillRect(0, 0, 176, letterboxHeight);
            SpriteSet.markTiles(0, 0, 176, letterboxHeight);
            g.fillRect(0, 172 - letterboxHeight, 176, letterboxHeight);
            SpriteSet.markTiles(0, 172 - letterboxHeight, 176, letterboxHeight);
        }
        // The HUD is drawn last, below the 172-pixel play area.
        drawHud(g);
    }

    /**
     * Empties the particle pool and marks every cell as not yet generated with -1. The arrays are
     * only allocated for chapters 5 and up, so it returns early when they are null.
     */
    static void resetParticles() {
        int i;
        particleCount = 0;
        if (effectStart == null || effectCounts == null) return;
        for (i = 0; i < 64; i++) {
            effectStart[i] = -1;
            effectCounts[i] = 0;
        }
    }

    /**
     * Draws map cell index at screen position x, y with the 172-pixel play area as clip; cell is
     * the dirty grid index from 0 to 63 used for the particle cache. A base value of -1 or less
     * means no base tile, and the cell is filled with palette entry 0 instead.
     */
    static void drawTile(int index, int x, int y, int cell) {
        int i;
        if (mapData == null || index >= mapData.length) return;
        if (mapData[index] > -1) {
            currentGraphics.setClip(x, y, TILE_SIZE, TILE_SIZE);
            currentGraphics.clipRect(0, 0, 176, 172);
            currentGraphics.drawImage(tileImages[0][mapData[index]], x, y, 20);
        } else {
            currentGraphics.setClip(x, y, TILE_SIZE, TILE_SIZE);
            currentGraphics.clipRect(0, 0, 176, 172);
            // Expands a 12-bit 0x0RGB palette value into 24-bit colour by moving each nibble into
            // the high half of its byte, with alpha set. Example: 0x0F80 becomes 0xF0 red, 0x80
            // green, 0x00 blue.
            currentGraphics.setColor((tilePalettes[0][0] & 3840) << 12 | (tilePalettes[0][0] & 240) << 8 | (tilePalettes[0][0] & 15) << 4 | -16777216);
            currentGraphics.fillRect(x, y, TILE_SIZE, TILE_SIZE);
            if (chapter >= 5) {
                // Particles for an empty cell are generated once and then redrawn from the cache
                // until resetParticles runs on the next full redraw, so the pattern stays still
                // while the view does not scroll.
                if (effectStart[cell] == -1) {
                    effectStart[cell] = particleCount;
                    // In 2 of 8 cases one bright star is placed 1 to 24 pixels inside the cell, if
                    // the 256-entry pool has room.
                    if ((random.nextInt() & 7) <= 1) {
                        if (particleCount < 256) {
                            particles[particleCount][3] = 0;
                            particles[particleCount][0] = x + 1 + Math.abs(random.nextInt() % 24);
                            particles[particleCount][1] = y + 1 + Math.abs(random.nextInt() % 24);
                            particles[particleCount][2] = 822083583;
                            effectCounts[cell] = 1;
                            ++particleCount;
                        } else {
                            effectCounts[cell] = 0;
                        }
                    } else {
                        int j = 0;
                        // Otherwise -1 to 2 grey specks; a value of -1 or 0 adds none. Masking
                        // with 25 keeps only bits 0, 3 and 4, so the offsets are 0, 1, 8, 9, 16,
                        // 17, 24 or 25.
                        int n2 = (random.nextInt() & 3) - 1;
                        for (int i2 = 0; i2 < n2 && particleCount < 256; ++i2) {
                            particles[particleCount][3] = 1;
                            particles[particleCount][0] = x + (random.nextInt() & 25);
                            particles[particleCount][1] = y + (random.nextInt() & 25);
                            particles[particleCount][2] = (random.nextInt() & 63) + 180;
                            ++particleCount;
                            ++j;
                        }
                        effectCounts[cell] = j;
                    }
                }
                i = effectStart[cell];
                while (i < effectStart[cell] + effectCounts[cell]) {
                    int x2 = particles[i][0];
                    int y2 = particles[i][1];
                    // Kind 0 draws a white pixel with four grey diagonal neighbours; kind 1 draws
                    // one pixel in the stored shade from 180 to 243.
                    if (particles[i][3] == 0) {
                        currentGraphics.setColor(16777215);
                        currentGraphics.fillRect(x2, y2, 1, 1);
                        currentGraphics.setColor(11184810);
                        currentGraphics.fillRect(x2 - 1, y2 - 1, 1, 1);
                        currentGraphics.fillRect(x2 + 1, y2 - 1, 1, 1);
                        currentGraphics.fillRect(x2 - 1, y2 + 1, 1, 1);
                        currentGraphics.fillRect(x2 + 1, y2 + 1, 1, 1);
                    } else {
                        currentGraphics.setColor(particles[i][2], particles[i][2], particles[i][2]);
                        currentGraphics.fillRect(x2, y2, 1, 1);
                    }
                    currentGraphics.setColor(16777215);
                    ++i;
                }
            }
        }
        // The overlay tile is drawn over the base, with transparency from the alpha that
        // loadTileImages keeps for slot 1.
        if (overlayData != null && overlayData[index] > -1) {
            currentGraphics.setClip(x, y, TILE_SIZE, TILE_SIZE);
            currentGraphics.clipRect(0, 0, 176, 172);
            currentGraphics.drawImage(tileImages[1][overlayData[index]], x, y, 20);
        }
    }

    private static void drawMap(Graphics g) {
        currentGraphics = g;
        // Converts the view from 8.8 fixed point world units, 16 per tile, into screen pixels, 26
        // per tile. Example: posX -25600 is 100 units, giving 100 * 26 / 16 = 162 pixels.
        int mapStartX = -(world.posX >> 8) * TILE_SIZE / 16;
        int mapStartY = -(world.posY >> 8) * TILE_SIZE / 16;
        // Any scroll, even by one pixel, clears mapDrawn, so the whole visible map is redrawn.
        // Only while the view is still are single cells redrawn from dirtyTiles.
        if (lastMapX != mapStartX) mapDrawn = false;
        if (lastMapY != mapStartY) mapDrawn = false;

        if (!mapDrawn) {
            markAllTiles();
            if (chapter >= 5) resetParticles();
        }

        // The first tile starts partly off screen. For 162 pixels, mapCol is 6 and screenX is -6,
        // because 6 * 26 = 156.
        int screenY = -(mapStartY % TILE_SIZE);
        int mapRow = mapStartY / TILE_SIZE;
        int dirtyRow = 0;
        // Tiles that start at up to 182 pixels are drawn. That gives at most 8 rows and 8 columns,
        // which matches the size of dirtyTiles and the 64 particle cells.
        while (mapRow < mapHeight && screenY <= 172 + 10) {
            int screenX = -(mapStartX % TILE_SIZE);
            int mapRowOffset = mapRow * mapWidth;
            int mapCol = mapStartX / TILE_SIZE;
            int dirtyCol = 0;
            while (mapCol < mapWidth && screenX <= 172 + 10) {
                // The dirty grid is indexed by position on screen, not by map cell, so dirtyRow
                // and dirtyCol start at 0 for the first visible tile.
                if (dirtyTiles[dirtyRow][dirtyCol]) {
                    drawTile(mapCol + mapRowOffset, mapCol * TILE_SIZE - mapStartX,
                            mapRow * TILE_SIZE - mapStartY, dirtyRow * 8 + dirtyCol);
                    dirtyTiles[dirtyRow][dirtyCol] = false;
                }
                ++mapCol;
                ++dirtyCol;
                screenX += TILE_SIZE;
            }
            ++mapRow;
            ++dirtyRow;
            screenY += TILE_SIZE;
        }
        lastMapX = mapStartX;
        lastMapY = mapStartY;
    }

    /**
     * The static part is drawn into hudImage only when hudDrawn is 0; the ammo counter is
     * repainted every frame. Ammo -1 shows the unlimited symbol, and other values are capped at 99
     * and padded to two digits.
     */
    private static void drawHud(Graphics g) {
        int i;
        int y = 5;
        if (hudDrawn == 0) {
            hudDrawn = 1;
            SpriteSet hud = SpriteSet.getInstance(9);
            hud.currentPalette = 0;
            Graphics hg = hudImage.getGraphics();
            hg.setColor(-5500132);
            hg.fillRect(0, 0, 176, 32);
            // The static strip is drawn into hudImage off screen, then copied once below the play
            // area at y 172.
            hud.draw(hg, 0, 25, 24 + y - 4, 16384);
            hud.draw(hg, 0, 71, 20 + y - 4, 16384);
            hud.draw(hg, 4, 132, 29 + y - 4, 16384);
            hud.draw(hg, 24, 172, 24, 16384);
            SpriteSet.getInstance(11).draw(hg, 0, 23, 25 + y, 16384);
            // Weapon frames are 4 apart. The next line's 2 + weaponIndex << 2 shifts the sum, so
            // weapon 1 uses frame 12.
            SpriteSet.getInstance(10).draw(hg, weaponIndex << 2, 64, 16 + y, 16384);
            hud.draw(hg, 2 + weaponIndex << 2, 74, 29 + y, 16384);
            if (powerLevel >= 0) SpriteSet.getInstance(14).draw(hg, powerLevel, 133, 11 + y, 16384);
            SpriteSet.getInstance(11).draw(hg, 8, 147, 10 + y - 8, 16384);
            SpriteSet hearts = SpriteSet.getInstance(18);
            hearts.currentPalette = 0;
            for (i = 0; i < 5; ++i) {
                // Five hearts are drawn; those at or above player1.health use the empty palette 1.
                if (i >= player1.health) hearts.currentPalette = 1;
                hearts.draw(hg, i << 2, 37, 22 + y, 16384);
            }
            hg.setColor(16777215);
            hg.setFont(smallFont);
            drawText(hg, new StringBuffer().append("x ").append(lives).toString(), 156, 1 + y);
            hg.setColor(-9830393);
            g.setClip(0, 0, 176, 204);
            g.drawImage(hudImage, 0, 172, 20);
        }
        // The ammo box is cleared and redrawn every frame at x 90 to 113 over the copied strip.
        int shownAmmo = ammo[weaponIndex] > 99 ? 99 : ammo[weaponIndex];
        g.setClip(0, 0, 176, 204);
        g.setColor(-1062464740);
        g.fillRect(90, 176 + y, 24, 20);
        g.setColor(16777215);
        g.setFont(smallFont);
        if (ammo[weaponIndex] == -1) {
            drawText(g, "xo", 90, 176 + y);
            drawText(g, "o", 102, 176 + y);
        } else {
            drawText(g, new StringBuffer().append("x ").append(shownAmmo < 10 ? "0" : "").append(
                    shownAmmo).toString(), 90, 176 + y);
        }
        textColor = -16384;
    }

    /**
     * A press replaces keys with this key's single action bit, so only the latest key is held.
     */
    protected void keyPressed(int keyCode) {
        if (transitionDelay > 0) return;
        keys = keyToAction(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        if (transitionDelay > 0) return;
        keys = keyToAction(keyCode);
    }

    /**
     * If a frame has already seen the key (it is in prevKeys), the bit is cleared now. Otherwise
     * press and release both happened before the next paint, so the release goes to pendingKeys
     * and paint clears keys after the frame has handled the press, so a quick tap still counts for
     * one frame.
     */
    protected void keyReleased(int keyCode) {
        if ((prevKeys & keyToAction(keyCode)) != 0) keys &= ~keyToAction(keyCode);
        else pendingKeys |= keyToAction(keyCode);
    }

    private static int keyToAction(int keyCode) {
        // Digit keys '0' to '9' (codes 48 to 57) map to bits 9 to 18. Example: '5' gives 1 << 14 =
        // 16384, which is the 0x4000 in the confirm masks used by the menus.
        if (keyCode >= 48 && keyCode <= 57) return 1 << keyCode - 48 + 9;
        switch (keyCode) {
            case -1:
                return 2;
            case -2:
                return 8;
            case -5:
                return 16;
            case -6:
                return 4;
            case 35:
                return 1048576;
            case 42:
                return 524288;
            case 48:
                return 512;
            case -20:
                return 1;
            case -21:
                return 32;
            case -22:
                return 64;
            case -23:
                return 4194304;
            // Codes not listed give 0, which adds no bit.
            default:
                return 0;
        }
    }

    /**
     * Shows the canvas again only if pause was called, then asks for a repaint.
     */
    public void resume() {
        if (paused) {
            paused = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    public void pause() {
        paused = true;
        stopMusic();
    }

    /**
     * Called after the main loop ends: stops music, drops the audio objects, resets the player and
     * level state and clears the cached sprite images.
     */
    public void releaseResources() {
        stopMusic();
        players = null;
        musicStreams = null;
        volumes = null;
        resetPlayerState();
        resetLevel(true);
        clearLevelCache();
        System.gc();
    }

    /**
     * Called when the canvas leaves the screen. During play, the pause or quit menu or a dialog,
     * it switches to state 21, which paint skips until showNotify; the first painted frame after
     * that goes to the pause menu. The loading, report, ending and menu states restart their
     * screen by resetting stateTimer.
     */
    protected void hideNotify() {
        if (gameState == 0 || gameState == 18 || gameState == 20 ||
                gameState == 5 || gameState == 2) {
            hidden = true;
            popupShown = false;
            menuIndex = 0;
            stateTimer = 0;
            gameState = 21;
            hudDrawn = 0;
            markAllTiles();
            pause();
        } else if (gameState == 3 || gameState == 10 || gameState == 17 ||
                gameState == 4) {
            stateTimer = 0;
            hudDrawn = 0;
            restartMenuMusic = false;
        } else if (gameState == 6) {
            // Clears the low 6 bits of stateTimer on the about pages.
            stateTimer &= -64;
        } else if (gameState == 11) stateTimer = 15;
    }

    protected void showNotify() {
        hidden = false;
        resume();
    }

    /**
     * Yields until duration milliseconds have passed since frameTime, the start of the current
     * pass, so a frame lasts at least that long however quick painting was.
     */
    static void waitFrame(long duration) {
        while (System.currentTimeMillis() - frameTime < duration) Thread.yield();
    }

    public void run() {
        setFullScreenMode(true);
        gameState = 8;
        barX = 38;
        barY = 166;
        barWidth = 100;
        barHeight = 6;
        barBorder = 4;
        barMax = 12;
        barFrame = 0;
        frameCounter = 0;
        // Runs until some screen sets gameState to -1; then the record is saved, resources are
        // freed and the MIDlet is destroyed.
        while (gameState != -1) {
            Thread.yield();
            if (transitionDelay > 0) transitionDelay--;
            long now = System.currentTimeMillis();
            // Time between timerRunning being set and the next pass is added to stats[5], the
            // milliseconds shown on the mission report.
            if (timerRunning) {
                int elapsed = (int) (now - frameTime);
                stats[5] += elapsed;
                timerRunning = false;
            }
            frameTime = now;
            if (!paused) {
                // serviceRepaints waits for paint to finish, so each pass updates and draws
                // exactly one frame before waiting.
                repaint();
                serviceRepaints();
            }
            // The main menu runs at about 10 ms per frame and every other screen at about 90 ms.
            if (gameState == 4) waitFrame(10);
            else waitFrame(90);
            frameCounter++;
        }
        saveOrLoadRecord(true);
        releaseResources();
        cMIDlet.instance.destroyApp(true);
    }

    protected void paint(Graphics g) {
        // Edge detection: a bit in keys but not in prevKeys is a new press. Example: prevKeys 0
        // and keys 16 give pressedKeys 16; on the next frame both are 16 and pressedKeys is 0.
        pressedKeys = ~prevKeys & keys;
        releasedKeys = prevKeys & ~keys;
        prevKeys = keys;
        // The edges are still updated while hidden or paused, so a key held across a pause does
        // not count as a new press afterwards.
        if (hidden) return;
        if (paused) return;
        renderState(g);
        // Clears keys whose release came before any frame saw the press; see keyReleased.
        if (pendingKeys != 0) keys = 0;
        pendingKeys = 0;
    }

    private void renderState(Graphics g) {
        switch (gameState) {
            case 0:
                updateGame(g);
                break;
            case 1:
                // Runs one startup step per frame, then draws the splash unless that step already
                // switched to the main menu.
                loadGameStep(stateTimer);
                if (gameState == 1) drawSplash(g, stateTimer);
                stateTimer++;
                break;
            case 2: {
                stateTimer++;
                int popupX = 28;
                int popupY = 25;
                int popupWidth = 176 - 2 * popupX;
                int popupHeight = 75;
                // Only the first frame redraws the world under the popup; later frames paint just
                // the box and labels over it. popupShown is true only while that draw runs.
                if (stateTimer == 1) {
                    popupShown = true;
                    drawWorld(g);
                    popupShown = false;
                }
                g.setClip(0, 0, 176, 204);
                g.setColor(-1062464740);
                g.fillRect(popupX + 1, popupY + 1, popupWidth, popupHeight);
                g.fillRect(3, 147, 30, 20);
                g.fillRect(143, 147, 30, 20);
                g.setColor(-1057963520);
                g.drawRect(popupX, popupY, popupWidth, popupHeight);
                g.drawRect(2, 146, 31, 21);
                g.drawRect(142, 146, 31, 21);
                g.setFont(smallFont);
                drawOutlinedText(g, "这将退出游戏", 88, popupY + 8 + 0, -214524, 6946823, 17);
                drawOutlinedText(g, "你确定吗?", 88, popupY + 8 + 40, -214524, 6946823, 17);
                drawOutlinedText(g, "否", 18, 148, -214524, 6946823, 17);
                drawOutlinedText(g, "是", 159, 148, -214524, 6946823, 17);
                // Action bit 0x20 picks the left label and returns to the pause menu, marking the
                // popup areas as dirty so the map repaints over them; 0x40 picks the right label
                // and starts unloading to the main menu.
                if ((pressedKeys & 0x20) != 0) {
                    stateTimer = 0;
                    menuIndex = 0;
                    gameState = 5;
                    SpriteSet.markTiles(popupX - 1, popupY - 1, popupWidth + 2, popupHeight + 2);
                    SpriteSet.markTiles(1, 145, 33, 23);
                    SpriteSet.markTiles(141, 145, 33, 23);
                }
                if ((pressedKeys & 0x40) != 0) {
                    gameState = 11;
                    stateTimer = 15;
                }
                break;
            }
            case 3:
                stateTimer++;
                // Chapter loading takes one step per frame: frame 1 draws the screen and clears
                // the dialog triggers, 2 resets the level, 3 to 24 run loadStageFile steps 0 to
                // 21, 25 loads tiles and map, 26 loads the chapter text and objects, and 27 moves
                // to the story screen.
                if (stateTimer == 1) {
                    barFrame = 0;
                    barX = 29;
                    barY = 71;
                    barWidth = 117;
                    barHeight = 6;
                    barBorder = 4;
                    // barMax 26 matches the number of loading frames, so the bar is full when
                    // loading ends.
                    barMax = 26;
                    drawLivesScreen(g);
                    g.setFont(headerFont);
                    g.setColor(-214524);
                    g.drawString(new StringBuffer().append("第 ").append(chapter).append(" 章").toString(), 88, 18, 17);
                    g.setFont(smallFont);
                    drawTextStyled(g, "正在装载...", 88, 37, 17, 0);
                    for (int i = 0; i < 24; ++i) triggers[i] = 0;
                    trapTriggered = false;
                }
                drawLoadingBar(g);
                if (stateTimer == 2) {
                    frameTime = System.currentTimeMillis();
                    // Clears the report statistics, including the play time in stats[5].
                    for (int i = 0; i < 6; ++i) stats[i] = 0;
                    resetPlayerState();
                    resetLevel(true);
                    System.gc();
                    hudDrawn = 0;
                } else if (stateTimer >= 3 && stateTimer <= 24) {
                    loadStageFile(stateTimer - 3);
                } else if (stateTimer == 25) {
                    loadStageData();
                } else if (stateTimer == 26) {
                    // Text and object resources come from the level table that loadStageData
                    // loaded last; the chapter's text entry is at 21 + chapter - 1.
                    loadTextResource(21 + chapter - 1);
                    buildLevelObjects(false);
                } else if (stateTimer == 27) {
                    transitionDelay = 6;
                    stateTimer = 0;
                    gameState = 9;
                }
                System.gc();
                Thread.yield();
                break;
            case 4:
                drawMainMenu(g);
                break;
            case 5: {
                stateTimer++;
                int popupX = 44;
                int popupY = 25;
                int popupWidth = 176 - 2 * popupX;
                int popupHeight = 92;
                // Each mask joins an action bit with a digit bit: 0x802 is 2 plus the '2' key (bit
                // 11) for up, 0x20004 is 4 plus '8' (bit 17) for down, and 0x4041 includes '5'
                // (bit 14) to select. The four items wrap around.
                if ((pressedKeys & 0x802) != 0) {
                    menuIndex--;
                    if (menuIndex < 0) menuIndex = 3;
                } else if ((pressedKeys & 0x20004) != 0) {
                    menuIndex++;
                    if (menuIndex > 3) menuIndex = 0;
                } else if ((pressedKeys & 0x4041) != 0) {
                    // Resume saves the record and marks the popup area dirty so the map covers it
                    // again.
                    if (menuIndex == 0) {
                        transitionDelay = 2;
                        keys = 0;
                        prevKeys = 0;
                        pressedKeys = 0;
                        gameState = 0;
                        hudDrawn = 0;
                        saveOrLoadRecord(true);
                        SpriteSet.markTiles(popupX - 1, popupY - 1, popupWidth + 2, popupHeight + 2);
                        break;
                    }
                    if (menuIndex == 1) {
                        soundOn = !soundOn;
                        refreshSoundLabels();
                        break;
                    }
                    // This entry goes to the quit confirmation rather than leaving directly.
                    if (menuIndex == 2) {
                        gameState = 2;
                        stateTimer = 0;
                        SpriteSet.markTiles(popupX - 1, popupY - 1, popupWidth + 2, popupHeight + 2);
                        break;
                    }
                    // The last item ends the main loop.
                    if (menuIndex == 3) gameState = -1;
                    break;
                }
                if (stateTimer == 1) {
                    popupShown = true;
                    drawWorld(g);
                    popupShown = false;
                }
                g.setClip(0, 0, 176, 204);
                g.setColor(-1062464740);
                g.fillRect(popupX + 1, popupY + 1, popupWidth, popupHeight);
                g.setColor(-1057963520);
                g.drawRect(popupX, popupY, popupWidth, popupHeight);
                g.setFont(smallFont);
                for (int i = 0; i < 4; ++i) {
                    if (i != menuIndex) {
                        drawOutlinedText(g, pauseItems[i], popupX + 22, popupY + 8 + i * 20,
                                -214524, 6946823, 20);
                        g.fillRect(popupX + 7, popupY + 16 + i * 20, 4, 4);
                        continue;
                    }
                    g.setColor(-1);
                    g.fillRect(popupX + 7, popupY + 16 + menuIndex * 20, 4, 4);
                    g.setFont(smallFont);
                    g.setColor(-1);
                    g.drawString(pauseItems[menuIndex], popupX + 22, popupY + 8 + menuIndex * 20, 20);
                }
                break;
            }
            case 6:
                // On the about pages, 0x20 returns to the main menu and 0x40 moves to the next of
                // four pages, wrapping back to the first.
                if ((pressedKeys & 0x20) != 0) {
                    gameState = 4;
                    menuMode = 0;
                    restartMenuMusic = false;
                    stateTimer = 0;
                }
                if ((pressedKeys & 0x40) != 0) {
                    ++creditsPage;
                    if (creditsPage > 3) creditsPage = 0;
                }
                switch (creditsPage) {
                    case 0:
                        g.setColor(-5500388);
                        g.fillRect(0, 0, 176, 204);
                        g.setColor(37, 61, 241);
                        g.drawString("13号特工", 88, 20, 1 | 16);
                        g.drawString("版本：1.01", 88, 40, 1 | 16);
                        g.drawString("信息与支持：", 88, 60, 1 | 16);
                        g.drawString("www.starsoft.example", 88, 80, 1 | 16);
                        g.drawString("support@starsoft.example", 88, 100, 1 | 16);
                        g.drawString("项目经理：", 88, 130, 1 | 16);
                        g.drawString("Marc Durand", 88, 150, 1 | 16);
                        g.drawString("退出", 2, 184, 4 | 16);
                        g.drawString("下一页", 128, 184, 4 | 16);
                        break;
                    case 1:
                        g.setColor(-5500388);
                        g.fillRect(0, 0, 176, 204);
                        g.setColor(37, 61, 241);
                        g.drawString("艺术指导及", 88, 40, 1 | 16);
                        g.drawString("图像设计：", 88, 60, 1 | 16);
                        g.drawString("Paul Girard", 88, 80, 1 | 16);
                        g.drawString("游戏设计：", 88, 110, 1 | 16);
                        g.drawString("Luc Moreau", 88, 130, 1 | 16);
                        g.drawString("Eric Fontaine", 88, 150, 1 | 16);
                        g.drawString("退出", 2, 184, 4 | 16);
                        g.drawString("下一页", 128, 184, 4 | 16);
                        break;
                    case 2:
                        g.setColor(-5500388);
                        g.fillRect(0, 0, 176, 204);
                        g.setColor(37, 61, 241);
                        g.drawString("主程序：", 88, 40, 1 | 16);
                        g.drawString("Simon Lefort", 88, 60, 1 | 16);
                        g.drawString("特别感谢：", 88, 100, 1 | 16);
                        g.drawString("Andrei Popescu", 88, 120, 1 | 16);
                        g.drawString("Mihai Stan", 88, 140, 1 | 16);
                        g.drawString("退出", 2, 184, 4 | 16);
                        g.drawString("下一页", 128, 184, 4 | 16);
                        break;
                    case 3:
                        g.setColor(-5500388);
                        g.fillRect(0, 0, 176, 204);
                        g.setColor(37, 61, 241);
                        g.drawString("汉化：", 88, 40, 1 | 16);
                        g.drawString("李明", 88, 60, 1 | 16);
                        g.drawString("中国测试：", 88, 90, 1 | 16);
                        g.drawString("张华", 88, 110, 1 | 16);
                        g.drawString("音效设计：", 88, 140, 1 | 16);
                        g.drawString("Hugo Roussel", 88, 160, 1 | 16);
                        g.drawString("退出", 2, 184, 4 | 16);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                // Frames 0 to 5 reveal the first logo left to right with a widening clip: width =
                // stateTimer * 260 / 7, so frame 3 shows 111 pixels.
                if (stateTimer < 6) {
                    targetFlags = -1;
                    if (networkLogo == null) {
                        try {
                            networkLogo = Image.createImage("/monternet.png");
                        } catch (Exception e) {
                        }
                    }
                    g.setClip(0, 0, 176, 204);
                    g.clipRect(0, 0, 176, 204);
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 176, 204);
                    int width = stateTimer * 260 / 7;
                    g.setClip(0, 0, width, 176);
                    g.clipRect(0, 0, width, 176);
                    g.setColor(255, 0, 0);
                    g.drawString("移动互连 无限可能", 88, 140, 1 | 16);
                    g.drawImage(networkLogo, 88, 60, 1 | 16);
                } else if (stateTimer >= 6 && stateTimer < 9) {
                    if (publisherLogo == null) {
                        try {
                            publisherLogo = Image.createImage("/bbox50.png");
                        } catch (Exception e) {
                        }
                    }
                    g.setClip(0, 0, 176, 208);
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(16711680);
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                    g.drawString("蓝天无线", 88, 90, 1 | 16);
                    g.drawString("代理发行", 88, 120, 1 | 16);
                    g.drawImage(publisherLogo, 4, 5, 4 | 16);
                    g.drawString("STARSOFT", 88, 160, 1 | 16);
                    g.drawString("（星河软件）出版发行", 88, 180, 1 | 16);
                    arrowsImage = null;
                    loadResourceTable("/d");
                    targetFlags = 0;
                } else if (stateTimer == 10) {
                    networkLogo = null;
                    publisherLogo = null;
                    // targetFlags was reset to 0 above and serves here as the text index, so the
                    // splash text is entry 0 of /d.
                    loadTextResource(targetFlags);
                    targetFlags++;
                }
                stateTimer++;
                if (stateTimer == 11) {
                    networkLogo = null;
                    publisherLogo = null;
                    gameState = 1;
                    stateTimer = 0;
                }
                break;
            case 9:
                // The story screen ends on any new key or once stateTimer passes 75. Because of
                // the short-circuit, the timer only advances on frames without a new key.
                if (pressedKeys != 0 || stateTimer++ > 75) {
                    transitionDelay = 6;
                    gameState = 0;
                    hudDrawn = 0;
                    player1.setMode(0);
                    break;
                }

                drawLivesScreen(g);
                textColor = -16384;
                String storyText = textLines[currentStory];
                String storyLine = getLine(storyText, 0);
                int storyLineIdx = 1, storyTextY = 18;
                g.setFont(headerFont);
                drawOutlinedText(g, storyLine, 88, 18, -214524, -9830393, 17);
                storyLine = getLine(storyText, storyLineIdx);
                while (storyLine != null) {
                    if (storyLineIdx == 2) g.setFont(smallFont);
                    g.drawString(storyLine, 88, storyTextY, 17);
                    storyTextY += 18;
                    storyLine = getLine(storyText, ++storyLineIdx);
                }
                // Track 1 starts on the screen's second frame, as the timer reads 1 after its
                // first increment.
                if (stateTimer == 1) playMusic(1);
                g.setColor(-9830393);
                // Six shrinking lines draw a small downward triangle at the bottom right.
                for (int i = 0; i <= 5; ++i) g.drawLine(175 - i, 190 + i, 165 + i, 190 + i);
                break;
            case 10:
                textColor = -16384;
                stateTimer++;
                // The report is drawn once, on the first frame, and stays on screen after that.
                if (stateTimer == 1) {
                    g.setColor(-5500388);
                    g.fillRect(0, 0, 176, 204);
                    g.setFont(titleFont);
                    drawOutlinedText(g, "干的漂亮！", 88, 48, -1, -16777216, 17);
                    g.setFont(headerFont);
                    drawOutlinedText(g, "任务报告:", 88, 93, -214524, -9830393, 17);
                    g.setFont(smallFont);
                    // stats[5] is milliseconds and is shown as mm:ss with two digits each.
                    // Example: 754000 ms is 754 s, shown as 12:34; minutes beyond 99 lose their
                    // leading digits.
                    int elapsedSecs = stats[5] / 1000;
                    int elapsedMins = elapsedSecs / 60;
                    int elapsedRemSecs = elapsedSecs % 60;
                    drawOutlinedText(g, new StringBuffer().append("消灭敌人: ").append(stats[1]).toString(), 88, 122,
                            -214524, -9830393, 17);
                    drawOutlinedText(g, new StringBuffer().append("消耗子弹: ").append(stats[0]).toString(), 88, 140,
                            -214524, -9830393, 17);
                    drawOutlinedText(g,
                            new StringBuffer().append("所用时间: ").append(elapsedMins / 10 % 10).append(elapsedMins % 10)
                                    .append(":").append(elapsedRemSecs / 10 % 10).append(elapsedRemSecs % 10).toString(), 88, 158, -214524, -9830393, 17);
                    g.setColor(-9830393);
                    for (int i = 0; i <= 5; ++i) g.drawLine(175 - i, 190 + i, 165 + i, 190 + i);
                    playMusic(0);
                }
                // Leaves on a key in mask 0x40e1 after frame 20, or by itself after frame 75.
                if ((pressedKeys & 0x40e1) != 0 && stateTimer > 20 || stateTimer > 75) {
                    stateTimer = 0;
                    // nextLevel has already advanced chapter, so 8 means the last chapter was
                    // finished and the ending follows.
                    if (chapter == 8) {
                        transitionDelay = 6;
                        gameState = 17;
                        break;
                    }
                    gameState = 3;
                }
                break;
            case 11:
                stateTimer++;
                // Entered with stateTimer 15, so unloading runs on the next frame, a garbage
                // collection on the frame after, and the main menu on the third, where
                // restartMenuMusic restarts track 0.
                if (stateTimer == 16) {
                    barFrame = 0;
                    barX = 38;
                    barY = 166;
                    barWidth = 100;
                    barHeight = 6;
                    barBorder = 4;
                    barMax = 2;
                    g.setColor(-5500388);
                    g.fillRect(0, 0, 176, 204);
                    g.setColor(6946823);
                    g.fillRect(0, 158, 176, 22);
                    g.setFont(smallFont);
                    drawOutlinedText(g, "正在装载...", 88, 102, -214524, -9830393, 17);
                    resetLevel(true);
                    clearLevelCache();
                } else if (stateTimer == 17) System.gc();
                drawLoadingBar(g);
                if (stateTimer == 18) {
                    gameState = 4;
                    menuMode = 0;
                    menuIndex = unlockedChapter <= 1 ? 1 : 0;
                    stateTimer = 0;
                    pressedKeys = 0;
                    restartMenuMusic = true;
                }
                break;
            case 13:
                // Same paging as the about pages: 0x20 back to the menu, 0x40 to the next of four
                // pages.
                if ((pressedKeys & 0x20) != 0) {
                    gameState = 4;
                    menuMode = 0;
                    restartMenuMusic = false;
                    stateTimer = 0;
                }
                if ((pressedKeys & 0x40) != 0) {
                    helpPage++;
                    if (helpPage > 3) helpPage = 0;
                }
                switch (helpPage) {
                    case 0:
                        g.setColor(-5500388);
                        g.fillRect(0, 0, 176, 204);
                        g.setColor(37, 61, 241);
                        g.drawString("游戏简介：", 88, 6, 1 | 0x10);
                        g.drawString("失去了记忆的13发现自", 88, 26, 1 | 0x10);
                        g.drawString("己陷入重围中，他不得", 88, 46, 1 | 0x10);
                        g.drawString("不利用各种武器一路战", 88, 66, 1 | 0x10);
                        g.drawString("斗并找出事情真相。13", 88, 86, 1 | 0x10);
                        g.drawString("能够重返自由吗？一切", 88, 106, 1 | 0x10);
                        g.drawString("都掌握在你的手中！", 88, 126, 1 | 0x10);
                        g.drawString("过关条件：", 88, 146, 1 | 0x10);
                        g.drawString("到达出口并消灭强敌", 88, 166, 1 | 0x10);
                        g.drawString("退出", 2, 184, 4 | 0x10);
                        g.drawString("下一页", 128, 184, 4 | 0x10);
                        break;
                    case 1:
                        g.setColor(-5500388);
                        g.fillRect(0, 0, 176, 204);
                        g.setColor(37, 61, 241);
                        g.drawString("操作方法：", 88, 6, 1 | 0x10);
                        g.drawString("按4和6键控制", 88, 26, 1 | 0x10);
                        g.drawString("角色的左右移动", 88, 46, 1 | 0x10);
                        g.drawString("按8键角色下蹲", 88, 66, 1 | 0x10);
                        g.drawString("或按8键下梯子", 88, 86, 1 | 0x10);
                        g.drawString("按两下8键角色可滑行", 88, 106, 1 | 0x10);
                        g.drawString("按2键角色跳跃", 88, 126, 1 | 0x10);
                        g.drawString("按2键可以跳上梯子", 88, 146, 1 | 0x10);
                        g.drawString("1键左斜跳,3键右斜跳", 88, 166, 1 | 0x10);
                        g.drawString("退出", 2, 184, 4 | 0x10);
                        g.drawString("下一页", 128, 184, 4 | 0x10);
                        break;
                    case 2:
                        g.setColor(-5500388);
                        g.fillRect(0, 0, 176, 204);
                        g.setColor(37, 61, 241);
                        g.drawString("7键左滑行,9键右滑行", 88, 6, 1 | 0x10);
                        g.drawString("按5键射击", 88, 26, 1 | 0x10);
                        g.drawString("按0键换武器", 88, 46, 1 | 0x10);
                        g.drawString("通关后可以得到密码", 88, 66, 1 | 0x10);
                        g.drawString("在主菜单输入得到的", 88, 86, 1 | 0x10);
                        g.drawString("密码后，就可以挑战", 88, 106, 1 | 0x10);
                        g.drawString("屠杀模式了！", 88, 126, 1 | 0x10);
                        g.drawString("右功能键可打开", 88, 146, 1 | 0x10);
                        g.drawString("游戏中的菜单", 88, 166, 1 | 0x10);
                        g.drawString("退出", 2, 184, 4 | 0x10);
                        g.drawString("下一页", 128, 184, 4 | 0x10);
                        break;
                    case 3:
                        g.setColor(-5500388);
                        g.fillRect(0, 0, 176, 204);
                        g.setColor(37, 61, 241);
                        g.drawString("蓝天无线代理发行", 88, 6, 1 | 0x10);
                        g.drawString("发行商网站：", 88, 26, 1 | 0x10);
                        g.drawString("http://mbox.lantian.example", 88, 46, 1 | 0x10);
                        g.drawString("客服电话：", 88, 66, 1 | 0x10);
                        g.drawString("010-55550100", 88, 86, 1 | 0x10);
                        g.drawString("Email:", 88, 106, 1 | 0x10);
                        g.drawString("service@lantian.example", 88, 126, 1 | 0x10);
                        g.drawString("退出", 2, 184, 4 | 0x10);
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                // The ending screen is built once on its first frame after freeing level data;
                // text entry 4 of /d is drawn centred.
                if (stateTimer++ == 0) {
                    resetLevel(true);
                    clearLevelCache();
                    System.gc();
                    loadResourceTable("/d");
                    loadTextResource(4);

                    g.setColor(-5500388);
                    g.fillRect(0, 0, 176, 204);
                    g.setFont(smallFont);
                    drawMultilineText(g, textLines[0], 18, -1);
                    g.setColor(-9830393);
                    for (int i = 0; i <= 5; ++i) g.drawLine(175 - i, 190 + i, 165 + i, 190 + i);
                }

                // Any key loads the about text and opens the about pages, with chapter reset to 1.
                if (pressedKeys != 0) {
                    loadResourceTable("/d");
                    loadTextResource(3);
                    menuShown = false;
                    gameState = 6;
                    creditsPage = 0;
                    chapter = 1;
                    stateTimer = 0;
                }
                break;
            case 18:
            case 20:
                // A dialog ends on a new key once more than 10 frames have passed, or by itself
                // after twice its length in frames. Example: a 30-character text closes at frame
                // 61, about 5.5 seconds at 90 ms per frame.
                if (++dialogTimer > 10 && pressedKeys != 0 || dialogTimer > textLines[dialogIndex].length() << 1) {
                    popupShown = false;
                    transitionDelay = 6;
                    gameState = 0;
                }
                // The box is drawn once; its area is marked dirty so the map repaints over it
                // after the dialog, and hudDrawn is reset for the same reason.
                if (dialogTimer == 1) {
                    // The box is centred at 160 - popupHalfHeight; type 7 moves it 36 pixels lower
                    // and draws no portrait. Example: 2 lines give a half height of 32, so popupY
                    // is 128 and the box spans 96 to 160.
                    int popupY = 160 - popupHalfHeight;
                    g.setColor(-1);
                    if (textTypes[dialogIndex] == 7) popupY += 36;
                    g.setClip(0, 0, 176, 204);
                    g.fillRect(0, popupY - popupHalfHeight, 176, popupHalfHeight + popupHalfHeight);
                    g.setColor(-16777216);
                    g.drawRect(-1, popupY - 1 - popupHalfHeight, 177, popupHalfHeight + popupHalfHeight + 1);
                    SpriteSet.markTiles(0, popupY - 1 - popupHalfHeight, 177, popupHalfHeight + popupHalfHeight + 2);
                    textColor = -16777216;
                    g.setClip(0, popupY - popupHalfHeight, 176, popupHalfHeight + popupHalfHeight);
                    int totalLines = 1;
                    int length = textLines[dialogIndex].length();
                    for (int i = 0; i < length; ++i) {
                        if (textLines[dialogIndex].charAt(i) != '\n') continue;
                        ++totalLines;
                    }
                    // Lines are 24 pixels apart and centred on popupY: for 2 lines lineY starts at
                    // 116, so the two baselines land at 104 and 128 after the 12-pixel shift.
                    int lineY = popupY - 24 * (totalLines - 1) / 2;
                    g.setFont(smallFont);
                    String line = getLine(textLines[dialogIndex], 0);
                    int lineIdx = 0;
                    while (line != null) {
                        g.drawString(line, 88, lineY - 12, 17);
                        line = getLine(textLines[dialogIndex], ++lineIdx);
                        lineY += 24;
                    }
                    boolean leftSide = false;
                    // Types 0, 1 and 7 place the portrait on the left; type 2 adds an icon from
                    // set 11 and types 3 to 5 frames 0, 4 and 8 of set 12.
                    if (textTypes[dialogIndex] <= 1 || textTypes[dialogIndex] == 7) leftSide = true;
                    g.setClip(0, 0, 176, 204);
                    if (textTypes[dialogIndex] == 2) {
                        SpriteSet.getInstance(11).draw(g, 4, 146, 202, 16384);
                    } else if (textTypes[dialogIndex] > 2 && textTypes[dialogIndex] < 6) {
                        SpriteSet.getInstance(12).draw(g, textTypes[dialogIndex] - 3 << 2, 146, 202, 16384);
                    }
                    if (textTypes[dialogIndex] != 7) {
                        SpriteSet.getInstance(8).draw(g, 28, leftSide ? 24 : 138,
                                popupY + 11 + popupHalfHeight,
                                (leftSide ? 0 : 16777216) | 16384);
                        SpriteSet.markTiles(leftSide ? 24 : 138, popupY + 11 + popupHalfHeight, 30, 30);
                    }
                    hudDrawn = 0;
                }
                break;
            case 19:
                drawPasswordScreen(g);
                break;
            case 21:
                gameState = 5;
                break;
            default:
                break;
        }
        // Drawn after the current screen: a warning while lives remain, otherwise the game-over
        // text unless the story screen is showing.
        if (gameOverTimer >= 0) {
            gameOverTimer--;
            g.setColor(-5500388);
            g.setClip(0, 0, 176, 204);
            g.fillRect(0, 0, 176, 204);
            if (lives >= 1) drawOutlinedText(g, "小心！！", 88, 85, -1, -16777216, 17);
            else if (gameState != 9) drawOutlinedText(g, "游戏结束", 88, 92, -1, -16777216, 17);
        }
    }

    private void updateGame(Graphics g) {
        // The pause key bits 0x40 or 0x400000 open the pause menu, except while the warning
        // overlay is still counting down.
        if (gameState != 20 && (pressedKeys & 0x400040) != 0 && gameOverTimer <= 0) {
            menuIndex = 0;
            stateTimer = 0;
            gameState = 5;
            return;
        }
        // Order matters: actors move first, then the camera target follows the hero's new
        // position, and only then is the world drawn.
        updateActors();
        if (!cameraLocked) {
            cameraTarget[0] = currentHero.posX;
            cameraTarget[1] = currentHero.posY - cameraOffsetY;
            targetFlags = currentHero.flags;
        } else if (!currentHero.hasStatus(0)) {
            cameraLocked = false;
        }
        updateCamera(cameraTarget[0], cameraTarget[1]);
        drawWorld(g);
        if (spawnSide != 0) {
            if (spawnSide == 1) {
                spawnRandomEnemy(false);
            } else if (spawnSide == 2) {
                spawnRandomEnemy(true);
            } else {
                spawnRandomEnemy((random.nextInt() & 1) != 0);
            }
        }
        // While the hero is in state 17, updateDeathTimer runs each frame if killTimerActive is
        // set.
        if (currentHero.state == 17) {
            g.setFont(mediumFont);
            if (killTimerActive) updateDeathTimer();
        }
    }

    /**
     * Digits are entered one per press into enteredCode; after the fourth the result is drawn for
     * one frame and the screen closes on the next, or earlier if the key bits equal exactly 32.
     */
    private void drawPasswordScreen(Graphics g) {
        char[] codeArr = enteredCode.toCharArray();

        if (passwordEntered[0] || pressedKeys == 32) {
            // passwordEntered stays set only for a matching code; a wrong code clears it.
            if (enteredCode.compareTo(correctCode) != 0) passwordEntered[0] = false;
            gameState = 4;
            menuMode = 0;
            restartMenuMusic = false;
            stateTimer = 0;
            // If the result differs from before the screen opened, sprite set 19 is dropped and
            // reloaded and chapter reset to 1. Otherwise the thread waits up to 2 seconds from the
            // frame start, leaving the last drawn result on screen.
            if (passwordEntered[0] != savedPasswordFlag[0]) {
                SpriteSet.instances[19] = null;
                SpriteSet.imageCache[19] = null;
                System.gc();
                loadSpriteSet(19, "/xiii");
                chapter = 1;
            } else waitFrame(2000);
            // A matching code unlocks all seven chapters.
            if (passwordEntered[0]) unlockedChapter = 7;
            return;
        }

        g.setColor(-5500388);
        g.fillRect(0, 0, 176, 204);
        stateTimer++;
        g.setColor(-9830393);
        g.fillRect(0, 72, 176, 75);
        g.setFont(headerFont);
        drawOutlinedText(g, "输入密码：", 88, 75, -214524, -9830393, 17);
        drawOutlinedText(g, "返回", 1, 183, -214524, -9830393, 20);

        // A digit key maps to bit (digit + 9); shift it back down to the digit.
        if (pressedKeys >= 512 && pressedKeys <= 262144) {
            codeArr[codeIndex] = 48;
            // Example: '7' is bit 16, 65536. Shifted down by 10 it is 64, which takes seven more
            // shifts to reach 0, so the character becomes '0' + 7 = '7'. '0' is bit 9 and shifts
            // straight to 0, leaving '0'.
            pressedKeys >>= 10;
            while (pressedKeys > 0) {
                pressedKeys >>= 1;
                codeArr[codeIndex]++;
            }
            enteredCode = new String(codeArr);
            codeIndex++;
        }

        // After the fourth digit codeIndex is 4; it is stepped back so it stays a valid index, and
        // the result message replaces the digits.
        if (codeIndex >= codeArr.length) {
            codeIndex--;
            g.setColor(-9830393);
            g.fillRect(0, 72, 176, 65);
            String msg = "密码错误 !";
            if (enteredCode.compareTo(correctCode) == 0) msg = new StringBuffer().append(killModeLabel).append(" !").toString();
            drawOutlinedText(g, msg, 88, 98, -214524, -9830393, 17);
            passwordEntered[0] = true;
            return;
        }

        // The current position blinks: on two of every four frames it shows a space.
        if ((stateTimer & 3) >= 2) codeArr[codeIndex] = 32;
        int codeX = 61;
        for (int i = 0; i < codeArr.length; i++) {
            drawOutlinedText(g, new StringBuffer().append(codeArr[i]).toString(), codeX, 122, -214524, -9830393, 20);
            codeX += 16;
        }
    }

    private void drawLoadingBar(Graphics g) {
        // barFrame grows by one per call and stops at barMax. Example: barMax 26 and barWidth 117
        // at frame 13 fill 58 pixels.
        barFrame++;
        if (barFrame > barMax) barFrame = barMax;
        g.setColor(16763904);
        g.drawRect(barX - barBorder - 1, barY - barBorder - 1, barWidth + 2 * barBorder + 1, barHeight + 2 * barBorder + 1);
        g.fillRect(barX, barY, barFrame * barWidth / barMax, barHeight);
    }

    /**
     * Turning sound off also stops the current track; turning it on starts nothing, so music
     * resumes at the next playMusic call.
     */
    private static void refreshSoundLabels() {
        if (soundOn) {
            pauseItems[1] = soundLabels[0];
            optionItems[0] = soundLabels[0];
        } else {
            pauseItems[1] = soundLabels[1];
            optionItems[0] = soundLabels[1];
            stopMusic();
        }
    }

    private void drawLivesScreen(Graphics g) {
        g.setColor(-5500388);
        g.fillRect(0, 0, 176, 204);
        g.setColor(-9830393);
        g.fillRect(0, 16, 176, 41);
        SpriteSet.getInstance(19).draw(g, 32, 50, 140, 49152);
        g.setFont(smallFont);
        drawOutlinedText(g, new StringBuffer().append("x ").append(lives).toString(), 91, 156, -214524, -9830393, 20);
        // This screen covers the play area, so the map must be fully redrawn when play resumes.
        mapDrawn = false;
    }

    /**
     * phase follows stateTimer during startup loading: 0 to 11 show text entry 0 with the loading
     * bar, 12 clears the screen and shows the title, and the main menu calls it with 17 for title
     * and credit line. From 18 on the credit line is left out.
     */
    private void drawSplash(Graphics g, int phase) {
        if (phase >= 0 && phase < 12) {
            g.setColor(-5500388);
            g.fillRect(0, 0, 176, 204);
            drawMultilineText(g, textLines[0], 18, -1);
        }
        
        if (phase == 12) {
            g.setColor(-5500388);
            g.fillRect(0, 0, 176, 204);
        } else {
            g.setColor(-5500388);
            g.fillRect(0, 158, 176, 182);
        }
        
        g.setColor(6946823);
        g.fillRect(0, 158, 176, 22);
        g.setFont(smallFont);
        
        if (phase < 18) {
            drawOutlinedText(g, "2004 星河软件", 88, 181, -214524, -9830393, 17);
        }
        
        g.setColor(-214524);
        if (phase < 0 || phase > 11) {
            if (phase >= 12) {
                g.setFont(mediumFont);
                drawOutlinedText(g, "十三号特工", 88, 81, -214524, -9830393, 17);
            }
        } else {
            drawLoadingBar(g);
        }
    }

    /**
     * Both arrows come from one image: the left one is its pixels 0 to 4 drawn at x 2, and the
     * right one is its pixels 5 to 9, shown by drawing the image at 164 with a clip from 169.
     */
    private void drawArrows(Graphics g, int y, boolean left, boolean right) {
        try {
            if (arrowsImage == null) arrowsImage = Image.createImage("/b.png");
        } catch (Exception e) {
        }
        
        y += 6;
        
        if (left) {
            g.setClip(2, y, 5, 9);
            g.drawImage(arrowsImage, 2, y, 20);
        }
        
        if (right) {
            g.setClip(169, y, 5, 9);
            g.drawImage(arrowsImage, 164, y, 20);
        }
    }

    private void drawMainMenu(Graphics g) {
        stateTimer++;
        
        // The first frame clears the screen, draws the title and starts track 0 if
        // restartMenuMusic was set. Resetting stateTimer to 0 after a selection makes the next
        // frame repeat this.
        if (stateTimer == 1) {
            pressedKeys = 0;
            textLines = null;
            System.gc();
            g.setColor(-5500388);
            g.fillRect(0, 0, 176, 204);
            drawSplash(g, 17);
            if (restartMenuMusic) {
                playMusic(0);
            }
            restartMenuMusic = false;
        }
        
        g.setColor(6946823);
        g.fillRect(0, 158, 176, 22);
        drawArrows(g, 158, true, true);
        g.setClip(0, 0, 176, 204);
        g.setColor(-214524);
        g.setFont(headerFont);
        
        switch (menuMode) {
            case 0:
                // One item shows at a time between the arrows; 0x2008 ('4' or bit 8) steps back
                // and 0x8010 ('6' or bit 16) steps forward, wrapping over all seven items.
                g.drawString(mainMenuItems[menuIndex], 88, 160, 17);
                drawOutlinedText(g, "选择", 144, 181, -214524, -9830393, 20);
                
                if ((pressedKeys & 0x2008) != 0) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = mainMenuItems.length - 1;
                    }
                } else if ((pressedKeys & 0x8010) != 0) {
                    menuIndex++;
                    if (menuIndex >= mainMenuItems.length) {
                        menuIndex = 0;
                    }
                } else if ((pressedKeys & 0x40c3) != 0) {
                    // Continue loads the saved chapter directly; Start resets to chapter 1 and
                    // opens the chapter choice.
                    if (menuIndex == 0) {
                        lives = 5;
                        gameState = 3;
                    } else if (menuIndex == 1) {
                        lives = 5;
                        chapter = 1;
                        menuMode = 2;
                    } else if (menuIndex == 2) {
                        stateTimer = 0;
                        enteredCode = "____";
                        codeIndex = 0;
                        // The flag's value before entry is kept so the password screen can tell
                        // whether the result changed.
                        savedPasswordFlag[0] = passwordEntered[0];
                        passwordEntered[0] = false;
                        gameState = 19;
                    } else if (menuIndex == 3) {
                        menuMode = 1;
                        subChoice = 0;
                    } else if (menuIndex == 4) {
                        menuShown = true;
                        gameState = 6;
                        creditsPage = 0;
                        loadResourceTable("/d");
                        loadTextResource(3);
                    } else if (menuIndex == 5) {
                        chosenItem = 0;
                        stateTimer = 0;
                        gameState = 13;
                        helpPage = 0;
                        loadResourceTable("/d");
                        loadTextResource(2);
                        // This break leaves the switch before menuIndex and stateTimer are reset.
                        break;
                    } else {
                        gameState = -1;
                    }
                    menuIndex = 0;
                    stateTimer = 0;
                }
                break;
                
            case 1:
                refreshSoundLabels();
                g.drawString(optionItems[menuIndex], 88, 160, 17);
                drawOutlinedText(g, "选择", 144, 181, -214524, -9830393, 20);
                
                if ((pressedKeys & 0x2008) != 0) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 1;
                    }
                } else if ((pressedKeys & 0x8010) != 0) {
                    menuIndex++;
                    if (menuIndex > 1) {
                        menuIndex = 0;
                    }
                } else if ((pressedKeys & 0x40c3) != 0) {
                    switch (menuIndex) {
                        case 0:
                            soundOn = !soundOn;
                            refreshSoundLabels();
                            break;
                        default:
                            // subChoice 0 returns to the item list and 1 to the pause menu.
                            if (subChoice == 0) {
                                menuMode = 0;
                            } else if (subChoice == 1) {
                                menuIndex = 0;
                                stateTimer = 0;
                                gameState = 5;
                            }
                            break;
                    }
                    // The record is saved after any option choice so the sound setting persists.
                    saveOrLoadRecord(true);
                    if (menuMode == 1) {
                        break;
                    }
                    // The main list opens on Start (1) while only chapter 1 is unlocked, otherwise
                    // on Continue (0).
                    menuIndex = (menuMode == 0 && unlockedChapter <= 1) ? 1 : 0;
                    chosenItem = 0;
                } else if ((pressedKeys & 4) != 0) {
                    if (subChoice == 1) {
                        menuIndex = 0;
                        gameState = 5;
                    } else {
                        menuIndex = (unlockedChapter <= 1) ? 1 : 0;
                        menuMode = 0;
                    }
                }
                break;
                
            case 2:
                // With only chapter 1 unlocked there is nothing to choose, so loading starts at
                // once.
                if (unlockedChapter <= 1) {
                    g.setColor(-5500388);
                    g.fillRect(0, 0, 176, 204);
                    stateTimer = 0;
                    gameState = 3;
                } else {
                    g.setColor(-214524);
                    g.setFont(headerFont);
                    // Chapter 0 stands for the back entry.
                    if (chapter != 0) {
                        g.drawString(new StringBuffer().append("第 ").append(chapter).append("章").toString(), 88, 160, 17);
                    } else {
                        g.drawString("返回", 88, 158, 17);
                    }
                    
                    // Stepping back from 0 wraps to 7 and is then clamped to the highest unlocked
                    // chapter; stepping forward past it wraps to 0. Example with 3 unlocked: 3
                    // forward gives 0, and 0 back gives 3.
                    if ((pressedKeys & 0x2008) != 0) {
                        chapter--;
                        if (chapter < 0) {
                            chapter = 7;
                        }
                        if (chapter > unlockedChapter) {
                            chapter = unlockedChapter;
                        }
                    } else if ((pressedKeys & 0x8010) != 0) {
                        chapter++;
                        if (chapter > 7) {
                            chapter = 0;
                        }
                        if (chapter > unlockedChapter) {
                            chapter = 0;
                        }
                    } else if ((pressedKeys & 0x40c3) != 0) {
                        stateTimer = 0;
                        if (chapter != 0) {
                            gameState = 3;
                        } else {
                            gameState = 4;
                            menuMode = 0;
                            chapter = 1;
                        }
                    } else if ((pressedKeys & 4) != 0) {
                        gameState = 4;
                        menuMode = 0;
                        chapter = 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the text at the eight surrounding offsets in the outline colour, then once in the main
     * colour, giving a 1-pixel border.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Keeps one 10-byte record in the "XIII" store: byte 0 chapter (capped at 7), byte 1
     * unlockedChapter, byte 2 sound on or off. Saving overwrites the first record found or adds
     * one; loading does nothing when the store is empty. Errors are ignored, and the store is
     * closed separately so a failed read still closes it.
     */
    private static void saveOrLoadRecord(boolean save) {
        RecordStore store = null;
        
        try {
            store = RecordStore.openRecordStore("XIII", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            
            if (save) {
                byte[] data = new byte[10];
                data[0] = (byte)chapter;
                
                // nextLevel can raise chapter to 8 after the last chapter; the cap keeps Continue
                // on chapter 7.
                if (data[0] > 7) {
                    data[0] = 7;
                }
                data[1] = (byte)unlockedChapter;
                data[2] = soundOn ? (byte)1 : (byte)0;
                
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] data = store.getRecord(enumeration.nextRecordId());
                chapter = data[0];
                unlockedChapter = data[1];
                soundOn = data[2] != 0;
                if (!soundOn) {
                    stopMusic();
                }
            }
            
            enumeration.destroy();
        } catch (Exception e) {
        }
        
        try {
            if (store != null) {
                store.closeRecordStore();
                store = null;
            }
        } catch (Exception e) {
        }
        
        System.gc();
    }

    /**
     * Fills the first null slot. actorCount grows only when no hole is known, so the loop bound in
     * other methods covers the new slot. Returns false when all 512 slots are taken, and
     * lastAddedSlot then keeps its old value.
     */
    static boolean addActor(Sprite actor) {
        for (int i = 0; i < MAX_ACTORS; i++) {
            if (actors[i] == null) {
                actors[i] = actor;
                if (freeSlots == 0) {
                    actorCount++;
                } else {
                    freeSlots--;
                }
                lastAddedSlot = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Clears every slot holding actor, after first removing, depth first, every actor whose parent
     * is actor. Each cleared slot adds a hole to freeSlots; actorCount is not lowered.
     */
    static void removeActor(Sprite actor) {
        int i = 0;
        while (i < MAX_ACTORS) {
            if (actors[i] != null) {
                if (actors[i].parent == actor) {
                    removeActor(actors[i]);
                }
                if (actors[i] == actor) {
                    actors[i] = null;
                    freeSlots++;
                }
            }
            i++;
        }
    }

    private static void resetLevel(boolean fullReset) {
        spawnSide = 0;
        twoPlayers = false;
        cameraLocked = false;
        letterboxHeight = 0;
        letterboxSpeed = 0;
        
        // The HUD gauge starts at 0 for chapters 1 to 3, is hidden for chapter 4 and starts at 8
        // for chapters 5 and up.
        if (chapter <= 3) {
            powerLevel = 0;
        } else if (chapter >= 5) {
            powerLevel = 8;
        } else {
            powerLevel = -1;
        }
        
        // A full reset also drops tiles, map, text and sprite sets 20 and 21; a retry after death
        // keeps them and rebuilds only the actors.
        if (fullReset) {
            tileIndices[0] = null;
            tileIndices[1] = null;
            mapData = null;
            overlayData = null;
            textLines = null;
            tileImages[0] = null;
            tileImages[1] = null;

            for (int i = 20; i <= 21; i++) {
                SpriteSet.instances[i] = null;
                SpriteSet.imageCache[i] = null;
            }
        }

        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }

        actorCount = 0;
        freeSlots = 0;
        // Play restarts with a full map redraw, no particles and a new HUD image from
        // buildLevelObjects.
        mapDrawn = false;
        timerRunning = false;
        effectStart = null;
        effectCounts = null;
        particles = null;
        particleCount = 0;
        hudImage = null;
    }

    private static void resetPlayerState() {
        tickCounter = 0;
        savedX = -1;
        savedY = -1;
        savedFacing = false;
        twoPlayers = false;
        cameraLocked = false;
        companionSpawns = false;
        letterboxHeight = 0;
        letterboxSpeed = 0;
        cameraX = -2520;
        cameraY = 0;
        
        // With the password code all four weapons get 5000 ammo; chapters 2 and 6 keep the weapons
        // from before; every other chapter starts with none.
        if (passwordEntered[0]) {
            for (int i = 0; i < 4; i++) {
                weaponOwned[i] = true;
                ammo[i] = 5000;
            }
        } else if (chapter != 2 && chapter != 6) {
            for (int i = 0; i < 4; i++) {
                weaponOwned[i] = false;
                ammo[i] = 0;
            }
        }
        
        // drawMap's start position is 0 or more because the view is clamped to 0 or below, so
        // these negative values force a full redraw on the first frame.
        lastMapX = -176;
        lastMapY = -204;
        // Weapon 0 is reset to owned with ammo -1, which the HUD shows as unlimited.
        weaponOwned[0] = true;
        ammo[0] = -1;
        weaponIndex = 0;
    }

    /**
     * Builds one 26 by 26 image per tile from the 8-bit indices and 12-bit palette of a slot. Slot
     * 1 keeps alpha so the overlay can be transparent. The indices are freed afterwards, so
     * palettes must be changed before this runs.
     */
    private static void loadTileImages(int index) {
        int tileArea = TILE_SIZE * TILE_SIZE;
        tileImages[index] = null;
        pixelBuffer = new int[TILE_SIZE * TILE_SIZE];
        tileImages[index] = new Image[tileCounts[index]];
        
        for (int i = 0; i < tileCounts[index]; i++) {
            int dataOffset = i * tileArea;
            for (int pixelIndex = 0; pixelIndex < tileArea; pixelIndex++) {
                pixelBuffer[pixelIndex] = SpriteSet.expandColor(
                    tilePalettes[index][tileIndices[index][dataOffset + pixelIndex] & 255]);
            }
            tileImages[index][i] = Image.createRGBImage(
                pixelBuffer, TILE_SIZE, TILE_SIZE, index == 1);
        }
        
        tileIndices[index] = null;
        pixelBuffer = null;
        System.gc();
    }

    // Reads a run-length encoded tile sheet with its palette into the given slot.
    private static void loadTileSet(int resourceIndex, int slot) {
        try {
            // Collision masks are stored 5 entries after the tile sheet in the same table.
            byte[] masks = readResource(5 + resourceIndex);
            InputStream stream = random.getClass().getResourceAsStream(resourcePath);
            stream.skip(resourceOffsets[resourceIndex] + resourceHeaderSize);
            byte[] temp = new byte[8];
            stream.read(temp);
            int pos = 0;
            // An 8-byte header of 16-bit little-endian values: encoded length, sheet width, sheet
            // height and palette size. Example: a 260 by 52 sheet holds 10 * 2 = 20 tiles.
            int streamLength = (short)(temp[pos++] & 255) + (short)((temp[pos++] & 255) << 8);
            int imageWidth = (short)(temp[pos++] & 255) + (short)((temp[pos++] & 255) << 8);
            int imageHeight = (short)(temp[pos++] & 255) + (short)((temp[pos++] & 255) << 8);
            int tileCount = imageWidth / TILE_SIZE * (imageHeight / TILE_SIZE);
            int colorCount = (temp[pos++] & 255) + ((temp[pos++] & 255) << 8);

            byte[] paletteBytes = new byte[colorCount * 2];
            stream.read(paletteBytes);
            int palPos = 0;
            short[] palette = new short[colorCount];
            for (int j = 0; j < colorCount; j++) {
                palette[j] = (short)(paletteBytes[palPos++] & 255);
                palette[j] += (short)((paletteBytes[palPos++] & 255) << 8);
                // An entry whose low 12 bits are 3855 is replaced by 4095.
                if ((palette[j] & 4095) == 3855) {
                    palette[j] = 4095;
                }
            }
            paletteBytes = null;

            byte[] buffer = new byte[tileCount * TILE_SIZE * TILE_SIZE];
            int decodedPos = 0;
            int readCount = 0;
            byte[] runValue = new byte[1];
            // Run-length decoding: a byte up to 127 is one literal index; a higher byte n is
            // followed by a value written n - 128 times. Example: 0x83 0x05 writes three bytes of
            // 5. readCount counts the value byte too, so it matches the encoded length.
            while (readCount < streamLength) {
                readCount++;
                stream.read(runValue);
                int runLength = runValue[0] & 255;
                if (runLength > 127) {
                    readCount++;
                    stream.read(runValue);
                    int repeatValue = runValue[0] & 255;
                    while (--runLength >= 128) {
                        buffer[decodedPos++] = (byte) repeatValue;
                    }
                    continue;
                }
                buffer[decodedPos++] = (byte) runLength;
            }

            tileMasks[slot] = masks;
            tileIndices[slot] = buffer;
            tileCounts[slot] = tileCount;
            tilePalettes[slot] = palette;
            tileWidths[slot] = imageWidth;
            tileHeights[slot] = imageHeight;
            masks = null;
            buffer = null;
            stream.close();
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Loads both tile layers from the /t table and then the map from the /l table; the order
     * matters because readResource reads from whichever table was loaded last.
     */
    private static void loadStageData() {
        tileImages[0] = null;
        tileImages[1] = null;

        loadResourceTable("/t");
        // (chapter - 1) << 2 is the first of the chapter's four entries. Example: chapter 3 reads
        // entries 8 to 11, which are 2, -1, 8, -1: tile set 2 with no overlay and a base palette
        // from resource 18.
        loadTileSet(levelResourceIndex[chapter - 1 << 2], 0);
        if (levelResourceIndex[1 + (chapter - 1 << 2)] != -1) {
            loadTileSet(levelResourceIndex[1 + (chapter - 1 << 2)], 1);
        } else {
            tileIndices[1] = null;
        }

        byte[] paletteData;
        int paletteEntries;
        if (levelResourceIndex[2 + (chapter - 1 << 2)] != -1) {
            paletteData = readResource(10 + levelResourceIndex[2 + (chapter - 1 << 2)]);
            // Palette resources hold a count plus one in byte 1 and 16-bit little-endian entries
            // from byte 2; they overwrite the start of the tile set's own palette before images
            // are built, so one tile sheet can be recoloured per chapter.
            paletteEntries = (paletteData[1] & 255) - 1;

            for (int i = 0; i < paletteEntries; i++) {
                tilePalettes[0][i] = (short)(paletteData[2 + (i << 1)] & 255 | (paletteData[3 + (i << 1)] & 255) << 8);
            }
        }

        paletteData = null;

        // tileIndices[1] is still set here because loadTileImages(1) has not run yet; it is null
        // only when the chapter has no overlay.
        if (tileIndices[1] != null && levelResourceIndex[3 + (chapter - 1 << 2)] != -1) {
            paletteData = readResource(10 + levelResourceIndex[3 + (chapter - 1 << 2)]);
            paletteEntries = (paletteData[1] & 255) - 1;

            for (int j = 0; j < paletteEntries; j++) {
                tilePalettes[1][j] = (short)(paletteData[2 + (j << 1)] & 255 | (paletteData[3 + (j << 1)] & 255) << 8);
                if ((tilePalettes[1][j] & 4095) == 3855) {
                    tilePalettes[1][j] = 4095;
                }
            }
        }
        paletteData = null;

        loadTileImages(0);
        if (tileIndices[1] != null) {
            loadTileImages(1);
        }

        loadResourceTable("/l");
        byte[] levelData = readResource(chapter - 1);
        // A map resource is a width byte, a height byte, then one byte per cell in rows; the
        // overlay resource at 7 + chapter - 1 has the same 2-byte header.
        mapWidth = levelData[0] & 255;
        mapHeight = levelData[1] & 255;

        int dataOffset = 2;
        int dataLength = mapWidth * mapHeight;
        mapData = new byte[dataLength];
        System.arraycopy(levelData, dataOffset, mapData, 0, dataLength);

        if (tileImages[1] != null) {
            byte[] overlay = readResource(7 + chapter - 1);
            overlayData = new byte[dataLength];
            System.arraycopy(overlay, dataOffset, overlayData, 0, dataLength);
        } else {
            overlayData = null;
        }
        levelData = null;
        System.gc();
    }

    /**
     * Works on collision cells half a map tile wide, 8 world units. Returns -1 outside the map,
     * 0xF0 plus the mask value for a solid overlay cell, 248 for an overlay index past its sheet,
     * and otherwise the base mask value: 0 for an empty cell and 8 for an index past the sheet.
     */
    static int getTileAt(int tileX, int tileY) {
        if (tileX < 0 || tileX >= mapWidth * 2 || tileY < 0 || tileY >= mapHeight * 2) {
            return -1;
        }
        if (overlayData != null) {
            byte overlayTile = overlayData[(tileX >> 1) + (tileY >> 1) * mapWidth];
            if (overlayTile > -1) {
                if (overlayTile >= tileCounts[1]) {
                    return 248;
                }
                // A mask row has two entries per sheet tile. Example: with a 260-pixel sheet (10
                // tiles per row) tile 13 sits in sheet row 1, column 3, so its mask column is 6 or
                // 7 and its row 2 or 3, in rows 20 entries wide.
                int col = overlayTile % (tileWidths[1] / TILE_SIZE) * 2 + (tileX & 1);
                int row = overlayTile / (tileWidths[1] / TILE_SIZE) * 2 + (tileY & 1);
                byte tileVal = tileMasks[1][col + row * (tileWidths[1] / TILE_SIZE * 2)];
                if (tileVal != 0) {
                    return 0xF0 | tileVal;
                }
            }
        }

        byte tileIdx = mapData[(tileX >> 1) + (tileY >> 1) * mapWidth];
        if (tileIdx <= 0) return 0;
        if (tileIdx >= tileCounts[0]) return 8;

        int col = tileIdx % (tileWidths[0] / TILE_SIZE) * 2 + (tileX & 1);
        int row = tileIdx / (tileWidths[0] / TILE_SIZE) * 2 + (tileY & 1);
        return tileMasks[0][col + row * (tileWidths[0] / TILE_SIZE * 2)];
    }

    /**
     * Converts world units to collision cells by dividing by 8.
     */
    static int getTileAtPixel(int x, int y) {
        return getTileAt(x >> 3, y >> 3);
    }

    // Splits a text resource into entries; '#' sets an entry's type, '~' inserts the version.
    private static void loadTextResource(int index) {
        int i = 0;
        int j = 0;
        int k = 0;
        byte[] buffer = new byte[400];
        String[] lines = new String[120];
        int[] types = new int[120];
        
        try {
            byte[] data = readResource(index);
            i = 0;
            
            for (int a = 0; a < 32; ++a) {
                lines[a] = "";
            }
            
            j = 0;
            
            // Parsing: '\r' ends a line; an empty line starts the next entry, a non-empty one is
            // appended with '\n' after any earlier lines. '\n' is ignored, '#' plus one digit sets
            // the entry's type, and the bytes of each line are decoded as UTF-8. Example:
            // "A\r\n\r\nB\r\n\r\n" yields the entries "A" and "B"; text after the last empty line
            // is not counted.
            for (k = 0; k < data.length; ++k) {
                char ch = (char)data[k];
                
                if (ch != '\n') {
                    if (ch == '\r') {
                        if (j == 0) {
                            ++i;
                        } else if (lines[i].length() != 0) {
                            lines[i] = new StringBuffer().append(lines[i]).append("\n").toString();
                        }
                        lines[i] = new StringBuffer().append(lines[i]).append(
                            new String(buffer, 0, j, "UTF8")).toString();
                        j = 0;
                    } else if (ch == '#') {
                        ++k;
                        types[i] = data[k] - 48;
                    } else if (ch == '~') {
                        // The line so far and the version are added, and the buffer restarts with
                        // a space, so the rest of the line follows the version after a blank.
                        String version = cMIDlet.instance.getAppProperty("MIDlet-Version");
                        lines[i] = new StringBuffer().append(lines[i]).append(
                            new String(buffer, 0, j, "UTF8")).append(
                            new String(version.getBytes(), 0, version.length(), "UTF8")).toString();
                        buffer[0] = 32;
                        j = 1;
                    } else {
                        buffer[j++] = (byte)(ch & 255);
                    }
                }
            }
        
            // Only the i entries closed by an empty line are kept.
            textLines = new String[i];
            textTypes = new int[i];
            
            for (k = 0; k < i; ++k) {
                textLines[k] = lines[k];
                textTypes[k] = types[k];
            }
            
            for (k = 0; k < 32; ++k) {
                lines[k] = null;
            }
            
            data = null;
            lines = null;
            System.gc();
            Thread.yield();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds every actor of the chapter from object resource 14 + chapter - 1 of the level table
     * loaded by loadStageData. retry is true when rebuilding after a death, which keeps the
     * current hero and skips objects marked for first arrival only.
     */
    static void buildLevelObjects(boolean retry) {
        transitionDelay = 6;
        arrowsImage = null;

        int commandCount = 0;
        int x = 0;
        int y = 0;
        int pos = 0;

        int[] params = new int[16];
        byte[] data = readResource(14 + chapter - 1);

        // Dialogs shown since the last checkpoint (1) can show again; kept ones (2) stay hidden.
        for (int i = 0; i < 24; i++) {
            if (triggers[i] == 1) {
                triggers[i] = 0;
            }
        }

        while (pos < data.length) {
            for (int j = 0; j < 16; j++) {
                params[j] = 0;
            }

            // Each record is a count byte then that many 16-bit big-endian values: command, x, y,
            // and up to 13 parameters copied into Sprite.spawnParams. Example: 03 00 05 00 64 00
            // 20 places command 5 at 100, 32.
            commandCount = data[pos++] & 255;
            for (int k = 0; k < commandCount; k++) {
                params[k] = ((data[pos] & 255) << 8) + (data[pos + 1] & 255);
                pos += 2;
            }

            int command = params[0];
            x = params[1];
            y = params[2];

            for (int p = 0; p < 13; p++) {
                Sprite.spawnParams[p] = params[p + 3];
            }

            switch (command) {
                case 0:
                    // Add the primary player actor.
                    player1.spriteSet = SpriteSet.getInstance(19);
                    if (x != 0 || y != 0) {
                        // Parameter 1 equal to 0 makes this player the current hero. The level
                        // position becomes the checkpoint when none exists; with a checkpoint, the
                        // stats in slots 1 and 2 are reset instead.
                        if (Sprite.spawnParams[1] == 0) {
                            currentHero = player1;
                            if (savedX == -1 && savedY == -1) {
                                savedX = x << 8;
                                savedY = y << 8;
                                savedFacing = Sprite.spawnParams[0] != 0;
                            } else {
                                stats[2] = 0;
                                stats[1] = 0;
                            }
                        }
                        addActor(player1);
                        player1.parent = world;
                        heroSlot = lastAddedSlot;
                        if (savedX == -1 && savedY == -1) {
                            player1.place(x << 8, y << 8, savedFacing);
                        } else {
                            player1.place(savedX, savedY, savedFacing);
                        }
                        // A level value of 2 is stored as 770 in vars[5]; other values are stored
                        // as given.
                        if (Sprite.spawnParams[1] == 2) {
                            player1.vars[5] = 770;
                        } else {
                            player1.vars[5] = Sprite.spawnParams[1];
                        }
                    }
                    break;
                case 1:
                    new Sprite(458754, 21, world, x, y, 18, 1);
                    break;
                case 2:
                    twoPlayers = true;
                    player2.spriteSet = SpriteSet.getInstance(20);
                    if (x != 0 || y != 0) {
                        if (Sprite.spawnParams[1] == 0 && !retry) {
                            currentHero = player2;
                            if (savedX == -1 && savedY == -1) {
                                savedX = x << 8;
                                savedY = y << 8;
                                savedFacing = Sprite.spawnParams[0] != 0;
                            }
                        }
                        addActor(player2);
                        player2.parent = world;
                        // On a retry, or without companionSpawns, player 2 starts at its level
                        // position rather than the saved one.
                        if ((savedX == -1 && savedY == -1) || !companionSpawns || retry) {
                            player2.place(x << 8, y << 8, savedFacing);
                        } else {
                            player2.place(savedX, savedY, savedFacing);
                        }
                        if (Sprite.spawnParams[1] == 2) {
                            player2.vars[5] = 770;
                        } else {
                            player2.vars[5] = Sprite.spawnParams[1];
                        }
                    }
                    break;
                case 3:
                    new Sprite(2293785, 15, world, x, y, Sprite.spawnParams[0], 1);
                    break;
                case 5:
                    new Sprite(3, 13, world, x, y, 0, 0);
                    break;
                case 6:
                    new Sprite(6, 1, world, x, y, 0, 3);
                    break;
                case 7:
                    new Sprite(2555908, 21, world, x, y, 30, 1);
                    break;
                case 10:
                    // Once a trap from handleEvent has fired, the object with parameter 1050 in
                    // chapter 1 or 1001 in chapter 2 is not rebuilt.
                    if (trapTriggered && ((chapter == 1 && Sprite.spawnParams[2] == 1050) || (chapter == 2 && Sprite.spawnParams[2] == 1001))) {
                        break;
                    }
                    new Sprite(1048590, -1, world, x, y, 1, 0);
                    break;
                case 11:
                    // On a retry, objects of this command with a nonzero third parameter are not
                    // created again.
                    if (retry && Sprite.spawnParams[2] != 0) {
                        break;
                    }
                    new Sprite(1048596, -1, world, x, y, 31, 0);
                    break;
                case 12:
                    new Sprite(1048597, -1, world, x, y, 31, 0);
                    break;
                case 13:
                    new Sprite(1048590, -1, world, x, y, 2, 0);
                    break;
                case 20:
                    new Sprite(1179653, 3, world, x, y, 31, 0);
                    break;
                case 22:
                    new Sprite(131084, 17, world, x, y, 31, 0);
                    break;
                case 23:
                    Sprite.spawnParams[0] = 0;
                    new Sprite(131084, 5, world, x - 2, y, 31, 0);
                    break;
                case 40:
                    new Sprite(18, 7, world, x, y, 31, 3);
                    break;
                case 50:
                    new Sprite(1048599, 16, world, x, y, 31, 0);
                    break;
                case 100:
                    // Sets which text entry the story screen shows; the value is one-based in the
                    // level data.
                    currentStory = params[1] - 1;
                    break;
                case 1000:
                    new Sprite(1048595, 4, world, x, y, 31, 0);
                    break;
                default:
                    break;
            }
        }

        data = null;
        System.gc();

        // Particle storage is allocated only for chapters 5 and up, the only ones whose drawTile
        // generates particles.
        if (chapter >= 5) {
            effectStart = new int[64];
            effectCounts = new int[64];
            particles = new int[256][4];
            resetParticles();
        }

        // A fresh strip for drawHud; hudDrawn must be 0 for it to be filled.
        hudImage = Image.createImage(176, 32);
    }

    /**
     * Called every gameplay frame while spawnSide is set. spawnTimer falls by spawnRate each
     * call. After three spawns it must reach -70 before the count starts over, which takes a
     * further 35 frames at rate 2.
     */
    void spawnRandomEnemy(boolean fromRight) {
        spawnTimer -= spawnRate;
        if (spawnTimer > 0) {
            return;
        }

        if (spawnCount >= 3) {
            if (spawnTimer > -70) {
                return;
            }
            spawnCount = 0;
        }

        // Count the living enemies currently on screen.
        spawnTimer = 0;
        // spawnTimer is reused here to count living enemies with type bit 0x10000 and status 0;
        // with 3 or more nothing spawns and the timer stays low, so the check repeats on the next
        // frame.
        for (int i = 0; i < actorCount; i++) {
            Sprite actor = actors[i];
            if (actor != null
                    && (actor.type & 0x10000) != 0
                    && actor.hasStatus(0)
                    && actor.health > 0) {
                spawnTimer++;
            }
        }

        if (spawnTimer >= 3) {
            return;
        }

        // Variant lies in 0 to 1 + chapter / 2; values above 1 skip one, and chapters 5 and up add
        // 2. Example: chapter 4 allows 0 to 3, and 2 becomes 3.
        int variant = Math.abs(random.nextInt() % (2 + (chapter >> 1)));
        Sprite.spawnParams[0] = 0;
        Sprite.spawnParams[1] = 9999;
        Sprite.spawnParams[2] = 15;
        Sprite.spawnParams[3] = 15;
        Sprite.spawnParams[4] = 1;
        Sprite.spawnParams[5] = fromRight ? 1 : 0;
        Sprite.spawnParams[6] = variant;
        Sprite.spawnParams[7] = 1;
        Sprite.spawnParams[8] = -(random.nextInt() & 1) << 1;
        if (variant > 1) {
            Sprite.spawnParams[6]++;
        }
        if (chapter > 4) {
            Sprite.spawnParams[6] += 2;
        }

        // At rate 2 the next spawn comes after exactly 35 frames; at other rates 0 to 31 is taken
        // off the 70.
        spawnTimer = 70 - (spawnRate == 2 ? 0 : random.nextInt() & 31);
        spawnCount++;

        // The enemy appears at the left edge of the view or 107 units to the right, 56 units below
        // its top, converted from the negated fixed-point camera.
        Sprite enemy = new Sprite(458754, 21, world,
                (-cameraX >> 8) + (fromRight ? 107 : 0),
                (-cameraY >> 8) + 56,
                18, 1);

        enemy.flags |= 0x20000000;
        enemy.vars[6] -= 3;
    }

    /**
     * Applies one numbered event from the level: 500 ends the chapter, 600 to 699 control spawning
     * and the letterbox, 1000s and 2000s switch actor groups on and off, 3000s run scripted
     * actions, 4000s toggle group modes and 700 to 800 choose and set up the heroes. 0 does
     * nothing.
     */
    static void handleEvent(int eventCode) {
        if (eventCode == 0) return;

        if (eventCode == 500) {
            nextLevel();
        } else if (eventCode >= 600 && eventCode < 700) {
            switch (eventCode) {
                case 600:
                case 601:
                case 602:
                case 603:
                    break;
                case 604:
                case 605:
                case 606:
                    spawnRate = 2;
                    break;
                case 620:
                    Sprite.spawnParams[0] = 7;
                    Sprite.spawnParams[1] = 25;
                    Sprite.spawnParams[2] = 0;
                    Sprite.spawnParams[3] = 0;
                    // Event 620 creates an actor with no parent at a fixed position.
                    new Sprite(22, 8, null, 166, 91, 32, 3);
                    return;
                case 650:
                    letterboxSpeed = 2;
                    return;
                case 651:
                    letterboxSpeed = -2;
                    return;
                // Other codes from 607 to 699 do nothing.
                default:
                    return;
            }
            // Codes 600-603 end at spawnRate 2 with spawnSide 0-3. Codes 604-606 act like
            // 601-603 but at spawnRate 3. spawnSide 1 spawns from the left, 2 from the right,
            // 3 from either side, and 0 stops spawning.
            if (eventCode <= 603) {
                spawnRate = 1;
            } else {
                eventCode -= 3;
            }
            spawnRate++;
            spawnSide = eventCode - 600;
        } else if (eventCode >= 1000 && eventCode < 2000) {
            // Activates every group member with type bit 0x100000; two types also get late
            // updates, and type 1048581 turns into 1179653 in mode 1. The 2000s undo that change.
            int group = eventCode - 1000;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] != null
                        && (actors[i].type & 0x100000) != 0
                        && actors[i].groupId == group) {
                    actors[i].active = true;
                    if (actors[i].type == 1048596 || actors[i].type == 1048597) {
                        actors[i].flags |= 0x20000000;
                    }
                    if (actors[i].type == 1048581) {
                        actors[i].mode = 1;
                        actors[i].modeDirty = 1;
                        actors[i].type = 1179653;
                    }
                }
            }
        } else if (eventCode >= 2000 && eventCode < 3000) {
            int group = eventCode - 2000;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] != null
                        && (actors[i].type & 0x100000) != 0
                        && actors[i].groupId == group) {
                    actors[i].active = false;
                    if (actors[i].type != 1048599) {
                        if (actors[i].type == 1179653) {
                            actors[i].mode = 0;
                            actors[i].modeDirty = 1;
                            actors[i].type = 1048581;
                        } else if (actors[i].type == 1048597) {
                            // Switching off a member of type 1048597 also releases the camera
                            // lock.
                            cameraLocked = false;
                        }
                    }
                }
            }
        } else if (eventCode >= 3000 && eventCode < 4000) {
            int action = eventCode - 3000;
            // Actions 500 to 600 go to the first actor of type 2293785, the type level command 3
            // creates; with none present the event is ignored. Its state and working variables are
            // cleared before each action.
            if (action >= 500 && action <= 600) {
                Sprite boss = null;
                for (int i = 0; i < actorCount; i++) {
                    boss = actors[i];
                    if (boss != null && boss.type == 2293785) {
                        break;
                    }
                    boss = null;
                }
                if (boss == null) {
                    return;
                }

                boss.vars[0] = 0;
                boss.state = 0;
                boss.vars[1] = 0;
                boss.vars[4] = 0;

                switch (action) {
                    case 500:
                        boss.speedX = -1536;
                        boss.state = 31;
                        boss.vars[5] = 35;
                        return;
                    case 501:
                        boss.state = 32;
                        boss.vars[5] = 32;
                        return;
                    case 502:
                        boss.state = 33;
                        boss.vars[5] = 33;
                        return;
                    case 503:
                        boss.state = 35;
                        return;
                    case 504:
                    case 505:
                        boss.speedX = -1536;
                        boss.flags &= 0xfeffffff;
                        boss.state = 4;
                        boss.vars[5] = 35;
                        // 504 and 505 differ only in vars[7], 1 or 2.
                        boss.vars[7] = action == 504 ? 1 : 2;
                        return;
                    case 506:
                        boss.vars[1] = -32768;
                        boss.vars[4] = 16384;
                        boss.state = 2;
                        boss.vars[5] = 32;
                        return;
                    case 550:
                        boss.flags &= 0xfeffffff;
                        boss.vars[2] = 290816;
                        boss.vars[3] = 30720;
                        boss.vars[1] = -32768;
                        boss.vars[4] = 16384;
                        boss.health = boss.maxHealth;
                        return;
                    case 551:
                        boss.flags &= 0xfeffffff;
                        boss.vars[2] = 37120;
                        boss.vars[3] = 32000;
                        boss.vars[1] = -32768;
                        boss.vars[4] = 16384;
                        boss.health = boss.maxHealth;
                        return;
                    case 552:
                        boss.vars[2] = 175360;
                        boss.vars[3] = 4096;
                        boss.health = boss.maxHealth;
                        return;
                    case 553:
                        boss.flags &= 0xfeffffff;
                        boss.vars[2] = 196608;
                        boss.vars[3] = 11520;
                        boss.state = 33;
                        boss.vars[5] = 33;
                        boss.health = boss.maxHealth;
                        return;
                    case 554:
                        boss.vars[2] = 360960;
                        boss.vars[3] = 41984;
                        boss.health = boss.maxHealth;
                        return;
                    default:
                        return;
                }
            }

            switch (action) {
                case 0:
                    // trapTriggered is shared by the three traps, so only one of them runs until
                    // the next chapter load. mapDrawn = false forces the changed cells to be
                    // redrawn. These cases need overlayData.
                    if (trapTriggered) {
                        break;
                    }
                    overlayData[60 + 6 * mapWidth] = -1;
                    overlayData[60 + 7 * mapWidth] = -1;
                    overlayData[60 + 8 * mapWidth] = -1;
                    overlayData[60 + 9 * mapWidth] = 1;
                    overlayData[61 + 9 * mapWidth] = 1;
                    overlayData[62 + 9 * mapWidth] = 1;
                    mapDrawn = false;
                    trapTriggered = true;
                    break;
                case 1:
                    if (trapTriggered) {
                        break;
                    }
                    overlayData[26 + 6 * mapWidth] = -1;
                    overlayData[26 + 7 * mapWidth] = -1;
                    overlayData[26 + 8 * mapWidth] = 1;
                    overlayData[27 + 8 * mapWidth] = 1;
                    overlayData[28 + 8 * mapWidth] = 1;
                    mapDrawn = false;
                    trapTriggered = true;
                    break;
                case 2:
                    if (trapTriggered) {
                        break;
                    }
                    overlayData[36 + 8 * mapWidth] = -1;
                    overlayData[36 + 9 * mapWidth] = -1;
                    overlayData[36 + 10 * mapWidth] = -1;
                    overlayData[36 + 11 * mapWidth] = 1;
                    overlayData[37 + 11 * mapWidth] = 1;
                    overlayData[38 + 11 * mapWidth] = 1;
                    mapDrawn = false;
                    trapTriggered = true;
                    break;
                case 10:
                    // Moves player 2 to a fixed spot in 8.8 fixed point and clears its flag
                    // 0x1000000.
                    player2.posX = 126976;
                    player2.posY = 18176;
                    player2.state = 0;
                    player2.vars[5] = 770;
                    player2.flags &= 0xfeffffff;
                    break;
                case 11:
                    player1.setMode(16);
                    player1.state = 30;
                    break;
                case 12:
                    // Only the first actor of type 2555908, the type level command 7 creates, gets
                    // state 4.
                    for (int i = 0; i < MAX_ACTORS; i++) {
                        Sprite flame = actors[i];
                        if (flame != null && flame.type == 2555908) {
                            flame.state = 4;
                            break;
                        }
                    }
                    break;
                case 14:
                    Sprite.spawnParams[0] = 1;
                    Sprite.spawnParams[1] = 0;
                    new Sprite(1179653, 3, world, 486, 64, 31, 0).flags |= 0x20000000;
                    break;
                case 15:
                    player2.vars[4] = 1;
                    player2.state = 11;
                    player2.setMode(16);
                    break;
                case 16:
                    Sprite.spawnParams[0] = 1;
                    Sprite.spawnParams[1] = 0;
                    new Sprite(1179653, 3, world, 1134, 178, 31, 0).flags |= 0x20000000;
                    break;
                case 17:
                    Sprite.spawnParams[0] = 1;
                    Sprite.spawnParams[1] = 0;
                    new Sprite(1179653, 3, world, 1006, 142, 31, 0).flags |= 0x20000000;
                    break;
                case 18:
                    currentHero.control |= 1;
                    currentHero.setMode(3);
                    break;
                case 19:
                    currentHero.control &= ~1;
                    currentHero.setMode(0);
                    break;
                case 20: {
                    Sprite.spawnParams[0] = 0;
                    Sprite.spawnParams[1] = 9999;
                    Sprite.spawnParams[2] = 10;
                    Sprite.spawnParams[3] = 10;
                    Sprite.spawnParams[4] = 1;
                    Sprite.spawnParams[5] = 0;
                    Sprite.spawnParams[6] = 255;
                    Sprite.spawnParams[7] = 1;
                    Sprite.spawnParams[8] = -1;
                    // spawnOverride is set before this enemy is created.
                    Sprite.spawnOverride = true;
                    Sprite eventSprite = new Sprite(458754, 21, world, 130, currentHero.posY, 0, 1);
                    eventSprite.flags |= 0x20000000;
                    eventSprite.control &= ~5;
                    break;
                }
                case 21: {
                    Sprite.spawnParams[0] = 0;
                    Sprite.spawnParams[1] = 9999;
                    Sprite.spawnParams[2] = 10;
                    Sprite.spawnParams[3] = 10;
                    Sprite.spawnParams[4] = 1;
                    Sprite.spawnParams[5] = 1;
                    Sprite.spawnParams[6] = 1;
                    Sprite.spawnParams[7] = 1;
                    Sprite.spawnParams[8] = 0;
                    new Sprite(458754, 21, world, 265, 71, 18, 1).flags |= 0x20000000;
                    Sprite.spawnParams[8] = -2;
                    Sprite eventSprite = new Sprite(458754, 21, world, 265, 71, 18, 1);
                    eventSprite.flags |= 0x20000000;
                    eventSprite.speedX -= 512;
                    break;
                }
                case 22:
                    Sprite.spawnParams[0] = 0;
                    Sprite.spawnParams[1] = 9999;
                    Sprite.spawnParams[2] = 10;
                    Sprite.spawnParams[3] = 10;
                    Sprite.spawnParams[4] = 1;
                    Sprite.spawnParams[5] = 0;
                    Sprite.spawnParams[6] = 1;
                    Sprite.spawnParams[7] = 1;
                    Sprite.spawnParams[8] = 0;
                    System.out.println("Spads 22");
                    new Sprite(458754, 21, world, 100, 71, 18, 1).flags |= 0x20000000;
                    break;
                case 23:
                    powerLevel = 4;
                    hudDrawn = 0;
                    break;
                case 900:
                    // Ends the main loop as the exit menu item does.
                    gameState = -1;
                    break;
                default:
                    break;
            }
        } else if (eventCode >= 4000 && eventCode < 5000) {
            int group = eventCode - 4000;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] != null && actors[i].groupId == group) {
                    // Flips mode between 0 and 1 for every member of the group, whatever its type.
                    actors[i].mode = 1 - actors[i].mode;
                }
            }
        } else if (eventCode >= 700 && eventCode <= 800) {
            // Codes 750 to 800 concern player 2 and are ignored in one-player levels. Codes below
            // 750 make player 1 the hero and 750 and up player 2, switching and moving the camera
            // if needed; both heroes' states are reset first.
            if (!twoPlayers && eventCode >= 750 && eventCode <= 800) {
                return;
            }
            player1.state = 0;
            player2.state = 0;
            if ((currentHero == player1 && eventCode >= 750 && eventCode <= 800)
                    || (currentHero == player2 && eventCode >= 700 && eventCode < 750)) {
                if (currentHero == player1) {
                    currentHero = player2;
                } else {
                    currentHero = player1;
                }
                updateCamera(currentHero.posX, currentHero.posY);
            }
            hudDrawn = 0;

            // Codes for player 2 are folded onto the same 700 to 711 cases.
            if (eventCode >= 750) {
                eventCode -= 50;
            }

            Sprite other = currentHero == player1 ? player2 : player1;
            switch (eventCode) {
                case 700:
                    currentHero.vars[5] = 0;
                    if (twoPlayers) {
                        other.vars[5] = 2049;
                    }
                    break;
                case 701:
                    currentHero.vars[5] = 0;
                    if (twoPlayers && other.vars[5] == 2049) {
                        other.vars[5] = 770;
                    }
                    break;
                case 702:
                    currentHero.vars[5] = 770;
                    if (twoPlayers) {
                        other.vars[5] = 2051;
                    }
                    break;
                case 703:
                    currentHero.vars[5] = 770;
                    if (twoPlayers) {
                        other.vars[5] = 2052;
                    }
                    break;
                case 704:
                    currentHero.vars[5] = 261;
                    if (twoPlayers) {
                        other.vars[5] = 2051;
                    }
                    break;
                case 705:
                    currentHero.vars[5] = 261;
                    if (twoPlayers) {
                        other.vars[5] = 2052;
                    }
                    break;
                case 706:
                case 726:
                    // 706 adds bit 1024 to vars[5] and 726 does not; the same holds for 707 and
                    // 727 on the other player.
                    currentHero.vars[5] = 0x306 | (eventCode == 706 ? 1024 : 0);
                    if (twoPlayers) {
                        other.vars[5] = 2049;
                    }
                    break;
                case 707:
                case 727:
                    currentHero.vars[5] = 261;
                    if (twoPlayers) {
                        other.vars[5] = 0x306 | (eventCode == 707 ? 1024 : 0);
                    }
                    break;
                case 709:
                    currentHero.control &= ~1;
                    currentHero.vars[5] = 2051;
                    break;
                case 710:
                    currentHero.control &= ~1;
                    currentHero.vars[5] = 2052;
                    break;
                case 711: {
                    currentHero.vars[5] = 770;
                    currentHero.speedY = 0;
                    currentHero.speedX = 0;
                    if (twoPlayers) {
                        other.vars[5] = 770;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Frees the chapter's data and moves to the report. unlockedChapter rises only when the
     * finished chapter is the highest unlocked one, up to 7: finishing chapter 3 with 3 unlocked
     * gives 4, while replaying chapter 2 leaves 3. chapter itself can reach 8, which the report
     * turns into the ending.
     */
    public static void nextLevel() {
        gameState = 10;
        pressedKeys = 0;
        clearLevelCache();
        resetLevel(true);
        System.gc();

        if (unlockedChapter <= chapter && unlockedChapter < 7) {
            unlockedChapter++;
        }
        chapter++;
        saveOrLoadRecord(true);

        gameState = 10;
        stateTimer = 0;
        pressedKeys = 0;
    }

    /**
     * Called with stateTimer, so stage n runs on frame n of the startup screen. Stages not listed
     * do nothing, leaving frames for the splash and loading bar; stage 18 ends startup.
     */
    private void loadGameStep(int stage) {
        switch (stage) {
            case 0:
                // The saved record is read first, so the sound labels and chapter reflect it.
                saveOrLoadRecord(false);
                refreshSoundLabels();
                // All 22 sprite sets are created empty; loadSpriteSet and loadStageFile fill them
                // later.
                SpriteSet.instances = new SpriteSet[22];
                for (int i = 0; i < 22; ++i) {
                    SpriteSet.instances[i] = new SpriteSet(i);
                }
                break;
            case 1:
                loadSpriteSet(19, "/xiii");
                break;
            case 2:
                loadResourceTable("/sa");
                try {
                    currentStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                    currentStream.skip(resourceOffsets[0] + resourceHeaderSize);
                } catch (Exception e) {
                }
                break;
            case 5:
                try {
                    currentStream.close();
                    System.gc();
                } catch (Exception e) {
                }
                break;
            case 6:
                // Audio arrays, the world root and the actor table must exist before stage 7
                // creates the players with world as parent.
                players = new Player[TRACK_COUNT];
                musicStreams = new InputStream[TRACK_COUNT];
                volumes = new VolumeControl[TRACK_COUNT];
                world = new Sprite();
                actors = new Sprite[MAX_ACTORS];
                break;
            case 7:
                player1 = new Sprite(1, 19, world, 0, 0, 0, 2);
                player2 = new Sprite(1, 20, world, 0, 0, 0, 1);
                break;
            case 8:
                currentHero = player1;
                stats = new int[6];
                ammo = new int[4];
                weaponOwned = new boolean[4];
                triggers = new int[24];
                break;
            case 9:
                resetPlayerState();
                break;
            case 10:
                frameTime = System.currentTimeMillis();
                try {
                    arrowsImage = Image.createImage("/b.png");
                } catch (Exception e) {
                }
                break;
            case 12:
                showIntro = false;
                break;
            case 18:
                loadResourceTable("/d");
                // The menu opens on Start while only chapter 1 is unlocked, otherwise on Continue.
                menuIndex = unlockedChapter <= 1 ? 1 : 0;
                pressedKeys = 0;
                transitionDelay = 6;
                stateTimer = 0;
                gameState = 4;
                playMusic(0);
                restartMenuMusic = false;
                break;
            default:
                break;
        }
    }

    /**
     * Runs each frame of the hero's death. When no overlay is counting, it bumps stats[4], plays
     * track 2 and starts a 4-frame warning. When the overlay reaches 1 it takes a life: below 0 it
     * unloads to the main menu, otherwise it rebuilds the actors with retry set and shows the
     * story screen again.
     */
    static void updateDeathTimer() {
        if (gameOverTimer <= 0) {
            ++stats[4];
            if (lastKillTick != stats[4]) {
                playMusic(2);
                lastKillTick = (short) stats[4];
                gameOverTimer = 4;
            }
        } else if (gameOverTimer == 1) {
            tickCounter = 0;
            gameOverTimer = 0;
            killTimerActive = false;
            if (--lives < 0) {
                gameState = 11;
                stateTimer = 15;
            } else {
                // A partial reset keeps tiles, map and text, so only the actors are rebuilt, from
                // the checkpoint if one was set.
                resetLevel(false);
                buildLevelObjects(true);
                gameState = 9;
                transitionDelay = 6;
                stateTimer = 0;
            }
        }
    }

    /**
     * Opens dialog index unless it was already shown this attempt. Type 7 uses state 20, the
     * others 18. The half height is (lines * 24 + 16) / 2: 3 lines give 44.
     */
    static void showTextDialog(int index) {
        if (triggers[index] > 0) {
            return;
        }
        triggers[index] = 1;
        dialogIndex = index;

        if (textTypes[dialogIndex] != 7) {
            gameState = 18;
        } else {
            gameState = 20;
        }

        popupShown = true;
        dialogTimer = 0;
        int lines = 1;
        for (int i = 0; i < textLines[dialogIndex].length(); ++i) {
            if (textLines[dialogIndex].charAt(i) != '\n') continue;
            ++lines;
        }
        popupHalfHeight = lines * 24 + 16 >> 1;
    }

    // One loading step per call; sprite sets not used by the current chapter are skipped in the stream.
    static void loadStageFile(int step) {
        try {
            switch (step) {
                case 0:
                    // Steps 0 and 1 load sprite sets 21 and 20 from their own files; steps 2 to 21
                    // read sets 0 to 18 in order from one /s stream.
                    if (chapter >= 5) {
                        loadSpriteSet(21, "/killer");
                    } else {
                        loadSpriteSet(21, "/spad");
                    }
                    break;
                case 1:
                    if (levelHasJones[chapter - 1]) {
                        loadSpriteSet(20, "/jones");
                    }
                    break;
                case 2:
                    loadResourceTable("/s");
                    currentStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                    currentStream.skip(resourceOffsets[0] + resourceHeaderSize);
                    break;
                case 3:
                    SpriteSet.instances[0].load(currentStream);
                    break;
                // Sets not needed by the chapter are skipped by the gap between their offsets, so
                // the stream stays positioned at the start of the next set.
                case 4:
                    if (chapter > 1) {
                        SpriteSet.instances[1].load(currentStream);
                    } else {
                        currentStream.skip(resourceOffsets[2] - resourceOffsets[1]);
                    }
                    break;
                case 5:
                    SpriteSet.instances[2].load(currentStream);
                    break;
                case 6:
                    SpriteSet.instances[3].load(currentStream);
                    break;
                case 7:
                    if (chapter > 2) {
                        SpriteSet.instances[4].load(currentStream);
                    } else {
                        currentStream.skip(resourceOffsets[5] - resourceOffsets[4]);
                    }
                    break;
                case 8:
                    if (chapter > 2) {
                        SpriteSet.instances[5].load(currentStream);
                    } else {
                        currentStream.skip(resourceOffsets[6] - resourceOffsets[5]);
                    }
                    break;
                case 9:
                    SpriteSet.instances[6].load(currentStream);
                    break;
                case 10:
                    SpriteSet.instances[7].load(currentStream);
                    break;
                case 11:
                    SpriteSet.instances[8].load(currentStream);
                    break;
                case 12:
                    SpriteSet.instances[9].load(currentStream);
                    break;
                case 13:
                    SpriteSet.instances[10].load(currentStream);
                    break;
                case 14:
                    SpriteSet.instances[11].load(currentStream);
                    break;
                case 15:
                    SpriteSet.instances[12].load(currentStream);
                    break;
                case 16:
                    if (levelHasBackgroundBoss[chapter - 1]) {
                        SpriteSet.instances[13].load(currentStream);
                    } else {
                        currentStream.skip(resourceOffsets[14] - resourceOffsets[13]);
                    }
                    break;
                case 17:
                    SpriteSet.instances[14].load(currentStream);
                    break;
                case 18:
                    if (chapter > 2 && chapter <= 4) {
                        currentStream.skip(resourceOffsets[16] - resourceOffsets[15]);
                    } else {
                        SpriteSet.instances[15].load(currentStream);
                    }
                    break;
                case 19:
                    if (chapter > 2) {
                        SpriteSet.instances[16].load(currentStream);
                    } else {
                        currentStream.skip(resourceOffsets[17] - resourceOffsets[16]);
                    }
                    break;
                case 20:
                    if (chapter <= 2) {
                        SpriteSet.instances[17].load(currentStream);
                    } else {
                        currentStream.skip(resourceOffsets[18] - resourceOffsets[17]);
                    }
                    break;
                case 21:
                    SpriteSet.instances[18].load(currentStream);
                    currentStream.close();
                    currentStream = null;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops the cached images of sets 0 to 18; sets 20 and 21 are handled by resetLevel and set 19
     * is kept.
     */
    static void clearLevelCache() {
        for (int i = 0; i <= 18; ++i) {
            SpriteSet.imageCache[i] = null;
        }
    }

    private void drawMultilineText(Graphics g, String text, int lineHeight, int startY) {
        int lineCount = 0;
        String line = getLine(text, lineCount);
        
        while (line != null) {
            lineCount++;
            line = getLine(text, lineCount);
        }
        
        // A negative startY centres the block vertically: 5 lines of 18 pixels start at (204 - 90)
        // / 2 = 57.
        int yPos = startY < 0 ? 204 - lineHeight * lineCount >> 1 : startY;
        
        int index = 0;
        line = getLine(text, index);
        
        while (line != null) {
            drawOutlinedText(g, line, 88, yPos, textColor, -9830393, 17);
            yPos += lineHeight;
            index++;
            line = getLine(text, index);
        }
    }

    /**
     * Stops and releases the current track. currentTrack is cleared before the close calls, so an
     * error while closing still leaves no track marked as playing.
     */
    public static void stopMusic() {
        int idx = currentTrack;
        if (idx != -1 && idx <= 2) {
            try {
                players[idx].stop();
                players[idx].deallocate();

                currentTrack = -1;

                players[idx].close();
                players[idx] = null;
                musicStreams[idx].close();
                musicStreams[idx] = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces set idx with a fresh one loaded from its own resource file, with errors ignored.
     */
    static void loadSpriteSet(int idx, String resourceName) {
        SpriteSet.instances[idx] = new SpriteSet(idx);
        try {
            currentStream = resourceName.getClass().getResourceAsStream(resourceName);
            SpriteSet.instances[idx].load(currentStream);
            currentStream.close();
            currentStream = null;
        } catch (Exception e) {
        }
        System.gc();
        Thread.yield();
    }

    /**
     * Flags all 64 screen cells for redraw and sets mapDrawn, so drawMap redraws everything once
     * and afterwards only flagged cells.
     */
    private static void markAllTiles() {
        // The grid is created on first use and then reused.
        if (dirtyTiles == null) {
            dirtyTiles = new boolean[8][8];
        }
        
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                dirtyTiles[row][col] = true;
            }
        }
        mapDrawn = true;
    }

    private static void drawText(Graphics g, String text, int x, int y) {
        // Anchor 0 is treated as top left by drawString.
        g.drawString(text, x, y, 0);
    }

    private static void drawTextStyled(Graphics g, String text, int x, int y, int anchor, int flag) {
        if (anchor == 0) {
            anchor = 20;
        }
        // drawString does not accept VCENTER (2), so it is swapped for BASELINE (64); anchor 0
        // becomes top left (20).
        if ((anchor & 2) != 0) {
            anchor = anchor & -3 | 64;
        }
        g.drawString(text, x, y, anchor);
    }

    // Returns line lineIndex of text; control characters 1-3 switch the text color.
    private static String getLine(String text, int lineIndex) {
        String line = "";
        int lastColor = textColor;
        int lineCount = 0;
        
        // Scans the whole text on each call, so reading every line costs one pass per line. Colour
        // codes met on the way, including those in earlier lines, change textColor as a side
        // effect. Example: for "A\nB" index 0 gives "A", 1 gives "B" and 2 gives null.
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            
            if (ch == '\n') {
                if (lineCount == lineIndex) {
                    return line;
                }
                line = "";
                ++lineCount;
                continue;
            }
            
            if (ch < ' ') {
                switch (ch) {
                    case 1:
                        textColor = -1;
                        break;
                    case 2:
                        textColor = -13312;
                        break;
                    case 3:
                        textColor = -256;
                        break;
                    default:
                        break;
                }
                continue;
            }
            
            line = new StringBuffer().append(line).append(ch).toString();
        }
        
        // A last line without a trailing '\n' is returned only when it holds text.
        if (line != "" && lineCount == lineIndex) {
            return line;
        }
        
        return null;
    }

    /**
     * Does nothing with sound off or an id outside 0 to 2. Otherwise it stops the current track
     * and plays "/<id>.mid" at volume 75 from a new stream, recording the track, its duration and
     * its start time. IO and media errors are ignored.
     */
    static void playMusic(int musicId) {
        if (!soundOn || musicId < 0 || musicId >= TRACK_COUNT) {
            return;
        }
        try {
            stopMusic();
            String trackFile = new StringBuffer().append("/").append(musicId).append(".mid").toString();
            musicStreams[musicId] = "a".getClass().getResourceAsStream(trackFile);
            players[musicId] = Manager.createPlayer(musicStreams[musicId], "audio/midi");
            players[musicId].realize();
            players[musicId].prefetch();
            volumes[musicId] = (VolumeControl) players[musicId].getControl("VolumeControl");
            volumes[musicId].setLevel(75);
            players[musicId].start();
            currentTrack = musicId;
            musicDuration = players[musicId].getDuration();
            musicStartedAt = System.currentTimeMillis();
        } catch (IOException e) {
        } catch (MediaException e) {
        }
    }
}
