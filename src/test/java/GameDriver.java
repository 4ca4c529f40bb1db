import java.io.File;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and drives it by key presses.
 * Once the intro runs, the game loop is held and the test steps it one tick at a time, so that
 * every press reaches exactly one tick. When the game asks to exit, the loop takes over again, so
 * the exit runs on the game's own thread as on a phone.
 */
public final class GameDriver {

    /**
     * The negative codes passed to keyPressed for the arrow, fire, soft and clear keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    private static Image screen;

    /** Starts the MIDlet with file record stores under the given home and waits for the intro. */
    public static void start(File home) throws Exception {
        // Record stores are written under user.home, so each home gives a fresh or a kept save.
        System.setProperty("user.home", home.getAbsolutePath());
        // A game the test before left in its loop ends first; with running cleared its exit saves nothing.
        GameScreen.running = false;
        LineRider.exiting = true;
        waitForExit();
        LineRider.gameScreen = null;
        // The system class loader makes the game's statics the same ones the tests read and set.
        // File record stores make saves survive a restart in the same home.
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "file", "LineRider"});
        long end = System.currentTimeMillis() + 20000;
        // The splash runs on the wall clock; the loop then reaches the intro (scene 0).
        while (!(GameScreen.running && GameResources.sceneId == 0 && GameResources.frameStamp > 2)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("intro not reached, scene " + GameResources.sceneId);
            }
            Thread.sleep(20);
        }
        // Pausing holds the game's own loop. From here on, only tick() advances the game.
        LineRider.paused = true;
        Thread.sleep(300);
        // An off-screen frame the size of the view, so render draws as on the device.
        screen = Image.createImage(GameResources.viewWidth, GameResources.viewHeight);
    }

    /** Starts the MIDlet as start does and goes on from the intro to the main menu. */
    public static void startToMenu(File home) throws Exception {
        start(home);
        press(FIRE);
        waitScene(2);
    }

    /** Runs one tick of the game loop, painting the frame as the host does, unless an exit is pending. */
    public static void tick() {
        // Scene 7 is the pending exit. The loop is released to run it on its own thread instead of
        // ticking here.
        if (GameResources.nextSceneId == 7) {
            LineRider.paused = false;
            return;
        }
        LineRider.gameScreen.tick();
        LineRider.gameScreen.render(screen.getGraphics());
    }

    public static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /**
     * Presses and releases a key: the press is seen by the next tick. A scene or menu change it
     * asks for waits until the list items have slid out; that is ticked through too.
     */
    public static void press(int keyCode) {
        LineRider.gameScreen.keyPressed(keyCode);
        tick();
        LineRider.gameScreen.keyReleased(keyCode);
        tick();
        // Up to 50 more ticks while a scene or menu change is pending (value 0 or more). An exit
        // stops this at once.
        for (int i = 0; i < 50 && !LineRider.exiting && (GameResources.nextSceneId >= 0 || MenuScreen.pendingMenu >= 0); i++) {
            tick();
        }
    }

    public static void press(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
        }
    }

    /** Ticks until the given scene is active, failing after a number of ticks. */
    public static void waitScene(int scene) {
        for (int i = 0; i < 200 && GameResources.sceneId != scene; i++) {
            tick();
        }
        if (GameResources.sceneId != scene) {
            throw new AssertionError("scene " + scene + " expected, was " + GameResources.sceneId);
        }
    }

    /** Waits until the game loop has ended, saved and handed the MIDlet back to the host. */
    public static void waitForExit() throws Exception {
        // Finds the thread running LineRider.run and waits up to 5 s for it. When none is running,
        // this only checks that exiting is set.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement element : entry.getValue()) {
                if (element.getClassName().equals("LineRider") && element.getMethodName().equals("run")) {
                    entry.getKey().join(5000);
                    if (entry.getKey().isAlive()) {
                        throw new AssertionError("the game loop did not end");
                    }
                }
            }
        }
        if (!LineRider.exiting) {
            throw new AssertionError("the game did not exit");
        }
    }

    private GameDriver() {
    }
}
