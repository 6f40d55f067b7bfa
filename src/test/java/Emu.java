import java.util.function.BooleanSupplier;

/** Runs the real MIDlet once per JVM in the emulator's headless mode and drives it. */
public final class Emu {
    private static boolean started;

    /** Starts the MIDlet; Headless.main returns once the MIDlet is started, its loop runs on. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--propertiesjad", "stubs/game.jad", "--device", "handset/device.xml", "cMIDlet"});
    }

    /** Waits up to ms milliseconds for the condition; true if it became true. */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(5);
        }
        return true;
    }

    /** Waits for the game loop to finish n more frames. */
    public static void frames(int n) throws InterruptedException {
        final int target = GameCanvas.frameCounter + n;
        waitFor(() -> GameCanvas.frameCounter >= target, 5000);
    }

    /** Holds a handset key down for two frames, then lets it go. */
    public static void press(int keyCode) throws InterruptedException {
        cMIDlet.Game.keyPressed(keyCode);
        frames(2);
        cMIDlet.Game.keyReleased(keyCode);
        frames(1);
    }
}
