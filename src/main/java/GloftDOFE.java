import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once and shows it.
 */
public final class GloftDOFE extends MIDlet {
    private boolean destroyed;

    protected final void startApp() {
        // startApp runs again after each pause, but the canvas is made only once.
        if (GameCanvas.instance == null) {
            // The canvas constructor reads gameMidlet and starts the frame thread.
            GameCanvas.gameMidlet = this;
            GameCanvas.instance = new GameCanvas();
        }
        GameCanvas.instance.showScreen();
    }

    protected final void pauseApp() {
        GameCanvas.pauseGame();
    }

    // Called by the frame thread once the exit flag ends it, or by the system first; it then sets
    // that flag so the thread stops, and its second call does nothing.
    public final void destroyApp(boolean unconditional) {
        // The flag is set on every call, so the frame thread stops even when destroyApp comes from
        // the system.
        GameCanvas.quitRequested = true;
        if (!destroyed) {
            destroyed = true;
            notifyDestroyed();
        }
    }
}
