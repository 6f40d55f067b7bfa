import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

/**
 * Runs the real MIDlet once per JVM in the emulator's headless mode and drives it. Every test
 * class shares that one MIDlet, so the helpers here bring it to a known screen from any state.
 */
public final class Emu {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_L = -21, SOFT_R = -22;
    private static boolean started, menuReached;

    /**
     * Starts the MIDlet the first time; Headless.main returns once the MIDlet is started, its loop
     * runs on. Returns whether that start-up reached the main menu (state 4) within 30 s.
     */
    public static synchronized boolean start() throws InterruptedException {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--propertiesjad", "stubs/game.jad", "--device", "handset/device.xml", "cMIDlet"});
            menuReached = waitFor(() -> GameCanvas.gameState == 4, 30000);
        }
        return menuReached;
    }

    /** Waits up to ms milliseconds for the condition; true if it became true. */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(2);
        }
        return true;
    }

    /** Waits for the game loop to finish n more frames; fails if the loop stalls. */
    public static void frames(int n) throws InterruptedException {
        final int target = GameCanvas.frameCounter + n;
        assertTrue("the game loop runs; " + describe(),
                waitFor(() -> GameCanvas.frameCounter >= target, 5000 + 500L * n));
    }

    /** Waits at most n frames for the condition and fails with the message and the game's state. */
    static void until(String message, int n, BooleanSupplier condition) throws InterruptedException {
        final int target = GameCanvas.frameCounter + n;
        waitFor(() -> condition.getAsBoolean() || GameCanvas.frameCounter >= target, 5000 + 500L * n);
        assertTrue(message + "; " + describe(), condition.getAsBoolean());
    }

    /**
     * Sends a key event through the emulator's event queue, which runs events and paints one at a
     * time as a phone does (a direct keyPressed call could land in the middle of a paint).
     */
    static void key(int keyCode, boolean pressed) {
        org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess(cMIDlet.instance).getDisplayAccess();
        if (pressed) display.keyPressed(keyCode);
        else display.keyReleased(keyCode);
    }

    /** Presses a handset key once keys are taken again (transitionDelay over). */
    static void down(int keyCode) throws InterruptedException {
        waitFor(() -> GameCanvas.transitionDelay == 0, 5000);
        key(keyCode, true);
    }

    /** Holds a handset key down for n frames, then lets it go. */
    static void hold(int keyCode, int n) throws InterruptedException {
        down(keyCode);
        // the key goes through the emulator's event queue: wait until a frame has seen it
        waitFor(() -> GameCanvas.prevKeys != 0, 1000);
        frames(n);
        key(keyCode, false);
        waitFor(() -> GameCanvas.prevKeys == 0, 1000);
        frames(1);
    }

    /** A tap: the key held for two frames. */
    public static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 2);
    }

    /** Runs the action while the game loop skips its frames, so it races with no frame. */
    static void still(Runnable action) throws InterruptedException {
        GameCanvas.paused = true;
        try {
            frames(2);
            action.run();
        } finally {
            GameCanvas.paused = false;
        }
    }

    /** Calls a private static method of GameCanvas. */
    static Object call(String name, Object... args) {
        try {
            for (Method m : GameCanvas.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(name, e);
        }
        throw new AssertionError("no method " + name);
    }

    /** Puts the current hero on a point (world units), still. */
    static void moveHero(int x, int y) throws InterruptedException {
        still(() -> {
            Sprite h = GameCanvas.currentHero;
            h.posX = x << 8;
            h.posY = y << 8;
            h.speedX = h.speedY = 0;
        });
    }

    /** The first actor of the type (or below 256, of the kind) at world x (-1: anywhere), or null. */
    static Sprite actor(int type, int x) {
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Sprite a = GameCanvas.actors[i];
            if (a != null && (a.type == type || type < 256 && (a.type & 0xFF) == type) && (x < 0 || a.posX >> 8 == x)) return a;
        }
        return null;
    }

    /** Whether the actor still holds a slot. */
    static boolean present(Sprite s) {
        for (int i = 0; i < GameCanvas.actorCount; i++) if (GameCanvas.actors[i] == s) return true;
        return false;
    }

    static String describe() {
        Sprite h = GameCanvas.currentHero;
        return "state " + GameCanvas.gameState + " timer " + GameCanvas.stateTimer + " menuMode " + GameCanvas.menuMode
                + " menuIndex " + GameCanvas.menuIndex + " chapter " + GameCanvas.chapter + " lives " + GameCanvas.lives
                + (h == null ? "" : " hero " + (h.posX >> 8) + "," + (h.posY >> 8) + " state " + h.state + " health " + h.health);
    }

    /** Returns to the main menu from any screen, as a player would (pause, main menu, confirm). */
    static void toMenu() throws InterruptedException {
        assertTrue("start-up reaches the main menu; " + describe(), start());
        for (int i = 0; i < 60 && !(GameCanvas.gameState == 4 && GameCanvas.menuMode == 0); i++) {
            switch (GameCanvas.gameState) {
                case 0: case 2: press(SOFT_R); break;
                case 5: press(GameCanvas.menuIndex == 2 ? FIRE : DOWN); break;
                case 4: press(DOWN); break;
                case 6: case 13: case 19: press(SOFT_L); break;
                case 9: case 10: case 17: case 18: case 20: press(FIRE); break;
                default: frames(3);
            }
        }
        until("back on the main menu", 20, () -> GameCanvas.gameState == 4 && GameCanvas.menuMode == 0);
    }

    /** From the main menu, moves to the item and chooses it. */
    static void choose(int item) throws InterruptedException {
        until("the menu takes keys", 20, () -> GameCanvas.gameState == 4 && GameCanvas.stateTimer > 1);
        for (int i = 0; i < 8 && GameCanvas.menuIndex != item; i++) press(RIGHT);
        assertTrue("menu item " + item + "; " + describe(), GameCanvas.menuIndex == item);
        press(FIRE);
    }

    /** Closes the story screen of a loaded chapter into play. */
    static void intoPlay() throws InterruptedException {
        until("the chapter loads to its story screen", 60, () -> GameCanvas.gameState == 9);
        press(FIRE);
        until("play starts", 10, () -> GameCanvas.gameState == 0);
    }

    /** Plays chapter c: reuses it when it is in play, else loads it through continue (menu item 0). */
    static void play(int c, boolean fresh) throws InterruptedException {
        if (!fresh && GameCanvas.gameState == 0 && GameCanvas.chapter == c && GameCanvas.currentHero.state != 17) return;
        toMenu();
        GameCanvas.chapter = c;
        choose(0);
        intoPlay();
    }
}
