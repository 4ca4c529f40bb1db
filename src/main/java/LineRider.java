import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point and application thread owner.
 */
public class LineRider extends MIDlet implements Runnable, CommandListener {

    /** Direct reference to this MIDlet instance. */
    public static LineRider instance;

    /** Root game screen instance. */
    public static GameScreen gameScreen;

    /** Pause flag for explicit app pause. */
    public static boolean paused;

    /** True once the loop thread has been started. */
    public static boolean threadStarted;

    /** Exit/termination signal consumed by the loop. */
    public static boolean exiting;

    /**
     * Creates MIDlet state and kicks off the game thread.
     */
    public LineRider() {
        instance = this;
        exiting = false;
        paused = false;
        threadStarted = false;

        gameScreen = new GameScreen();
        gameScreen.initialize();

        // threadStarted was just cleared, so this always starts exactly one loop thread per
        // construction.
        if (!threadStarted) {
            threadStarted = true;
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    // MIDP lifecycle: resumes the main canvas when execution becomes active.
    public final void startApp() throws MIDletStateChangeException {
        if (GameScreen.running) {
            gameScreen.showNotify();
        }
    }

    // Logs and queues the startup scene.
    public final void showLogo() {
        System.out.println("logo");
        // 1001 is queued as the next scene code, so the first loadScene in run uses it and builds
        // a MenuScreen.
        GameResources.nextSceneId = 1001;
    }

    // MIDP lifecycle: pauses canvas-side logic while backgrounded.
    public final void pauseApp() {
        if (GameScreen.running) {
            gameScreen.hideNotify();
        }
    }

    // MIDP lifecycle: saves state if the game was running and signals the loop to exit.
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (GameScreen.running) {
            // Slot 12 is only written when the menu is set up and the track screen is past its
            // first run.
            if (MenuScreen.menuInitialized && !TrackScreen.trackUnmodified) {
                MenuScreen.saveTrack(12);
            }
            GameResources.saveRecord();
        }

        // Set after the save so the loop can finish its current pass and then exit.
        exiting = true;
    }

    // Main fixed-timestep loop that advances gameplay ticks at ~10 FPS.
    public final void run() {
        showLogo();
        gameScreen.loadScene();
        GameScreen.running = true;
        Display.getDisplay(this).setCurrent(gameScreen);
        paused = false;
        long lastTickTime = System.currentTimeMillis();
        // The loop ends only through exiting, which destroyApp or a scene code 7 sets; it then
        // saves via destroyApp and calls notifyDestroyed itself.
        while (!exiting) {
            if (!paused && GameScreen.running) {
                try {
                    // Exceptions from a tick are swallowed, so one failing frame does not end the
                    // loop.
                    gameScreen.tick();
                } catch (Exception ignored) {
                }
                if (!exiting) {
                    // Busy-wait until 100 ms have passed since the last tick, giving about 10
                    // ticks per second; the first bound also ends the wait if the clock reads
                    // earlier than lastTickTime.
                    while (lastTickTime <= System.currentTimeMillis()
                            && lastTickTime + 100L > System.currentTimeMillis()) {
                        Thread.yield();
                    }
                }
                // The next interval is measured from when this wait ends, so a slow tick is not
                // made up later and the rate simply drops.
                lastTickTime = System.currentTimeMillis();
            }
            Thread.yield();
            try {
                Thread.sleep(10L);
            } catch (Exception ignored) {
            }
        }

        try {
            destroyApp(true);
        } catch (Exception ignored) {
        }
        notifyDestroyed();
    }

    /**
     * No dynamic command UI is used, so command actions are intentionally ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
    }
}
