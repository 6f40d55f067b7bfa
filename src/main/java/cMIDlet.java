import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
    static long magicNumber = 0x12345678L;
    static cMIDlet instance = null;
    static GameCanvas Game = null;

    // Create the application
    public cMIDlet()
    {
        // Kept in a static field so other classes can reach the MIDlet.
        instance = this;
        // Create the game canvas
        Game = new GameCanvas();
    }

    // Start the application
    public void startApp()
    {
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean b)
    {
        // Tells the platform the MIDlet has entered the destroyed state.
        notifyDestroyed();
    }
}
