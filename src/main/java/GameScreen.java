import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main canvas and scene host for LineRider.
 */
public final class GameScreen extends Canvas {

    /** Active scene being rendered. */
    public static GameResources scene;

    /** Scene-loop enabled flag. */
    public static boolean running = false;

    /** Frames the current key has been held. */
    public static int heldKeyFrames = 0;

    /**
     * Sets full screen mode and initializes shared resources.
     */
    public final void initialize() {
        setFullScreenMode(true);
        GameResources.init();
        GameResources.nextSceneId = 0;
        GameResources.viewWidth = getWidth();
    }

    /**
     * Switches to the requested scene.
     */
    public final void loadScene() {
        GameResources.heldKey = 0;
        GameResources.pressedKey = 0;
        GameResources.frameStamp = 0;

        // Scene code 7 requests exit.
        if (GameResources.nextSceneId == 7) {
            LineRider.exiting = true;
            return;
        }

        if (scene != null) {
            scene.resetImageTimes();
        }

        // The requested code moves to sceneId and nextSceneId goes back to -1, meaning no request is
        // pending; keyPressed ignores keys until this happens.
        GameResources.sceneId = GameResources.nextSceneId;
        GameResources.nextSceneId = -1;

        // Scene code 1 reuses the shared screen; any other code gets a new MenuScreen.
        if (GameResources.sceneId == 1) {
            scene = GameResources.trackScreen;
        } else {
            scene = new MenuScreen();
        }

        scene.enter();
    }

    /**
     * Main per-frame update call. Delegates to current scene and triggers repaint.
     */
    public final void tick() {
        GameResources.frameStamp++;

        if (GameResources.heldKey != 0) {
            heldKeyFrames++;
        }

        // A key held for more than 5 ticks repeats by reloading pressedKey each tick; codes 8, -7
        // and -11 never repeat.
        if (GameResources.heldKey != 0
                && GameResources.pressedKey == 0
                && GameResources.heldKey != FIRE
                && GameResources.heldKey != -7
                && GameResources.heldKey != -11
                && heldKeyFrames > 5) {
            GameResources.pressedKey = GameResources.heldKey;
        }

        // pressedKey is cleared after the scene handles it, so a press is seen by exactly one
        // update call.
        scene.update();
        GameResources.pressedKey = 0;

        // A non-negative nextSceneId is a pending scene request; it is only applied while
        // transitionReady is set.
        if (GameResources.nextSceneId >= 0 && GameResources.transitionReady) {
            loadScene();
        }

        repaint();
        serviceRepaints();
    }

    /** Canvas paint callback. */
    public final void paint(Graphics g) {
        try {
            render(g);
        } catch (Exception ignored) {
        }
    }

    /** Core draw routine for bounds setup and soft-key labels. */
    public final void render(Graphics g) {
        try {
            // Bounds are measured once, when clipTop is not yet positive; the bottom band is
            // tileSize + 2 pixels high.
            if (GameResources.clipTop <= 0) {
                GameResources.viewWidth = getWidth();
                GameResources.viewHeight = getHeight();
                GameResources.clipTop = getHeight() - (GameResources.tileSize + 2);
            }

            g.setFont(GameResources.defaultFont);
            g.setClip(0, 0, GameResources.viewWidth, GameResources.viewHeight);
            g.setColor(0);

            if (scene != null) {
                scene.paint(g);
            }

            // The clip is set again because scene.paint may have narrowed it.
            g.setClip(0, 0, GameResources.viewWidth, GameResources.viewHeight);
            int bandTop = GameResources.clipTop;
            g.setColor(255);

            // Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT, putting the labels in the band's left
            // and right corners.
            if (GameResources.titleLines[0] != null) {
                GameResources.drawText(
                        g,
                        GameResources.titleLines[0],
                        1,
                        bandTop + 1,
                        20,
                        0
                );
            }

            if (GameResources.titleLines[1] != null) {
                GameResources.drawText(
                        g,
                        GameResources.titleLines[1],
                        GameResources.viewWidth - 1,
                        bandTop + 1,
                        24,
                        0
                );
            }
        } catch (Exception ignored) {
        }
    }

    /** Key press handler translating raw keys into scene input actions. */
    public final void keyPressed(int keyCode) {
        // Keys are dropped while a scene change is pending.
        if (GameResources.nextSceneId >= 0) {
            return;
        }

        GameResources.rawKeyCode = keyCode;
        GameResources.heldKey = mapKey(keyCode);
        GameResources.pressedKey = GameResources.heldKey;
        heldKeyFrames = 0;
    }

    /**
     * Maps raw key codes to logical game actions.
     */
    public final int mapKey(int keyCode) {
        int mapped = 0;
        try {
            mapped = getGameAction(keyCode);
        } catch (Exception ignored) {
        }

        // In this state the left soft key (-6) becomes -7 and the right (-7) becomes 8; otherwise
        // -6 maps to 8 and -7 is kept as is.
        if ((TrackScreen.mode2 == 0 || TrackScreen.mode2 == 3) && GameResources.sceneId == 1) {
            if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
                    || keyCode == KEY_POUND
                    || keyCode == KEY_STAR
                    || keyCode == -11
                    || keyCode == -8) {
                mapped = keyCode;
            }

            if (keyCode == KEY_NUM5) {
                mapped = FIRE;
            }

            if (keyCode == -6) {
                mapped = -7;
            }

            if (keyCode == -7) {
                mapped = FIRE;
            }
        } else {
            if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
                    || keyCode == KEY_POUND
                    || keyCode == KEY_STAR
                    || keyCode == -7
                    || keyCode == -11
                    || keyCode == -8) {
                mapped = keyCode;
            }

            if (keyCode == KEY_NUM5 || keyCode == -6) {
                mapped = FIRE;
            }
        }

        // Keys 2, 8, 4 and 6 map to directions 1, 6, 2 and 5, overriding both the digit
        // passthrough and the game action.
        if (keyCode == KEY_NUM2) {
            mapped = UP;
        }
        if (keyCode == KEY_NUM8) {
            mapped = DOWN;
        }
        if (keyCode == KEY_NUM4) {
            mapped = LEFT;
        }
        if (keyCode == KEY_NUM6) {
            mapped = RIGHT;
        }
        // If nothing mapped the key, the raw code is returned, so the result is never 0 unless
        // keyCode was 0.
        if (mapped != 0) {
            return mapped;
        }
        return keyCode;
    }

    /** Releases any currently active key state. */
    public final void keyReleased(int keyCode) {
        GameResources.heldKey = 0;
    }

    /** Called when the canvas becomes visible again. */
    public final void showNotify() {
        GameResources.heldKey = 0;
        GameResources.rawKeyCode = 0;
        LineRider.paused = false;
    }

    /** Called when the canvas loses focus; pauses the game. */
    public final void hideNotify() {
        GameResources.heldKey = 0;
        GameResources.rawKeyCode = 0;
        LineRider.paused = true;

        // sceneId 1 means the shared track screen is active, so it is paused too.
        if (GameResources.sceneId == 1) {
            TrackScreen.pause(true);
        }

        GameResources.stopCurrentPlayer();
    }
}
