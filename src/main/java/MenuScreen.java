/*
 * Runs the front-end screens: the intro demo ride, the main menu and its submenus, message boxes,
 * the splash, the scrolling credits, text entry forms, save slot lists, the level and mode
 * pickers, and the online track list, rating, upload and download. enter, update and paint each
 * switch on the shared sceneId and call the init, update and draw method for that screen. A screen
 * hands over by setting nextSceneId. Nearly all state is static and shared between screens: title,
 * textLines, scroll, selection, menuItems and itemOffsets are reused, so each init method resets
 * the ones it uses. Online screens start a worker thread whose run() picks a request by sceneId,
 * and requestId marks each request so that cancelled ones throw their results away.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Everything is static apart from the scene hooks and run(), so the worker thread and the screens
 * read and write the same fields.
 */
public final class MenuScreen extends GameResources implements Runnable {
  /**
   * World x of the right screen edge when the demo ride starts. It is stored alongside introEndX
   * but nothing here reads it again.
   */
  public static int introStartX;
  /**
   * World x one screen width past the right edge at demo start. When this point scrolls off the
   * left side, updateIntro restarts the ride.
   */
  public static int introEndX;
  /**
   * Top of the content area, one tile below the top of the screen; titles are drawn above it.
   */
  public static final int contentTop = GameResources.tileSize;

  /*
   * Menu definitions: each entry is {text id, action}. An action >= 0 switches
   * to that state, -n opens menu n, and below -50 cycles the option stored in
   * menu (-50 - action).
   */
  public static int[][][] menus;

  /**
   * Index into menus of the menu on screen. Menu 0 is the main menu, which gets no title text and
   * shows the logo image instead.
   */
  public static int menuIndex;

  /**
   * Highlighted entry of the current menu. initMessageScreens, initConnecting and fetchTrackList
   * read it after the menu has gone, so it must keep its value while those screens run.
   */
  public static int menuSelection;

  /**
   * Menu to switch to once the slide-out animation ends, or -1. While it is 0 or more, updateMenu
   * ignores keys.
   */
  public static int pendingMenu;

  /**
   * Entry to highlight in pendingMenu when the switch happens.
   */
  public static int pendingSelection;

  /**
   * Labels of whichever list is showing: a menu, the online track list (null when a search found
   * nothing), the rating choices, the mode choices or the level names.
   */
  public static String[] menuItems;

  /**
   * Set when initMenu first runs with the main menu. Until then, backing out of a menu goes to
   * scene 7 and a finished load goes to the menu instead of scene 1.
   */
  public static boolean menuInitialized;

  /**
   * Cleared when the app property HTTP is OFF; initMenu then removes the online entry.
   */
  public static boolean httpEnabled;
  // horizontal position of each list item, animated when entering or leaving
  private static int[][] itemOffsets;
  /**
   * Number of hint messages confirmed so far; scene 23 shows text 134 plus this, and after four it
   * moves on to scene 1.
   */
  public static int hintIndex;
  /**
   * Makes the level hint message appear at most once per run.
   */
  public static boolean levelHintShown;
  /**
   * Header text drawn at the top right by drawTitleText. A null title makes drawList draw image 45
   * instead.
   */
  public static String title;
  /**
   * Wrapped lines for message boxes, the credits and the footer of forms 42 and 43.
   */
  public static String[] textLines;
  /**
   * Its meaning depends on the screen: the first visible row in lists and messages, a pixel offset
   * in the credits, and the caret position in forms.
   */
  public static int scroll;

  /**
   * Scene the confirm key leads to from a message box. Values 102 to 105 are handled inside
   * updateMessage, and a negative value does nothing.
   */
  public static int confirmTarget;

  /**
   * Scene the back key leads to from a message box; negative means none.
   */
  public static int backTarget;

  /**
   * Request counter. Each network method copies it at the start and drops its result if it has
   * changed, which happens when the user cancels.
   */
  public static int requestId;

  /**
   * Track for the loading screen to load: slot plus one when positive, minus (level plus one) when
   * negative, nothing when 0.
   */
  public static int trackToLoad;

  /**
   * Highlighted row in the non-menu lists, or the index of the active field in a form.
   */
  public static int selection;

  // form layout: title, ok target, back target, then per field {label, string slot, max length, numeric flag}
  public static int[] formFields;
  /**
   * Frame from which the form caret blinks. While it is ahead of frameStamp, the last multi-tap
   * key can still cycle the character before the caret.
   */
  public static int cursorTime;

  /**
   * Case of the letter most recently typed; it flips each time a multi-tap key wraps past its last
   * letter.
   */
  public static boolean upperCase;
  /**
   * Number of the first page of the online list. Page logic compares against it to decide whether
   * a previous-page entry exists.
   */
  public static int firstPage;
  /**
   * Page of the online list being shown, starting at firstPage.
   */
  public static int page;
  /**
   * Total number of matches reported by the server; together with pages of 20 it sets the page
   * count and the next-page entry.
   */
  public static int totalTracks;
  /**
   * Sum of all votes for each online list row, read only when that row's vote count is above zero.
   */
  private static int[] ratingSums;
  private static int[] voteCounts;
  private static String[] authors;
  /**
   * Slot chosen in the save list; updateForm saves to it when a form's ok target is 106.
   */
  public static int selectedSlot;

  /**
   * Whether each of the 12 slots holds a saved record, as opposed to a default name.
   */
  public static boolean[] slotSaved;
  public static String[] slotNames;

  /**
   * Set when a slot is picked from the upload list, so that the loading screen goes on to the
   * upload name form.
   */
  public static boolean uploadAfterLoad;
  /**
   * Bytes read by the running httpGet, compared with the content length when the read ends.
   */
  public static int bytesReceived;

  static {
    // Slots 12 to 15 stay null, and the searches for a parent menu skip null slots.
    menus = new int[16][][];
    // Main menu. Action 105 starts a new track, and the last entry (action -2) is also what the
    // back key opens. Entry 2 is retargeted or removed by initMenu.
    menus[0] = new int[][] { { 32, 105 }, { 33, 22 }, { 53, -4 }, { 34, -6 }, { 35, -1 }, { 1, -2 } };
    // The first three entries cycle options held in menus 10, 9 and 8. Each cycler's choice index
    // is stored at saveBuffer[menus[n][0][1]], which is saveBuffer[5], [4] and [3] for these
    // three. initMenu drops the last entry.
    menus[1] = new int[][] { { 0, -60 }, { 0, -59 }, { 0, -58 }, { 44, 10 }, { 45, 4 }, { 46, 5 }, { 67, -11 } };
    // Action 100 behaves like the back key.
    menus[2] = new int[][] { { 1, 7 }, { 6, 100 } };
    menus[3] = new int[][] { { 36, 1 }, { 37, 1 } };
    menus[4] = new int[][] { { 54, -5 }, { 55, -7 } };
    menus[5] = new int[][] { { 56, 42 }, { 58, 54 }, { 59, 54 }, { 60, 43 } };
    // Action 1003 opens the message box built for scene 1003 in initMessageScreens.
    menus[6] = new int[][] { { 52, 18 }, { 47, 13 }, { 48, 14 }, { 49, 15 }, { 50, 16 }, { 68, 1003 }, { 51, 17 } };
    menus[7] = new int[][] { { 56, 55 }, { 57, 57 } };
    menus[8] = new int[][] { { 39, 3 }, { 38, 3 } };
    menus[9] = new int[][] { { 40, 4 }, { 41, 4 } };
    menus[10] = new int[][] { { 42, 5 }, { 43, 5 } };
    // Only reachable through the last entry of menu 1, which initMenu removes.
    menus[11] = new int[][] { { 68, 8 }, { 69, 8 }, { 70, 8 }, { 71, 8 }, { 72, 8 } };

    pendingMenu = -1;
    menuInitialized = false;
    httpEnabled = true;
    hintIndex = 0;
    levelHintShown = false;
    trackToLoad = 0;
    firstPage = 1;
    uploadAfterLoad = false;
  }

  /**
   * initMessageScreens runs first and may rewrite sceneId to 3 through showMessage, or to 1002
   * through initSplash. The switch then sees the new id, which no case matches, so a message box
   * needs no other set-up.
   */
  public final void enter() {
    initMessageScreens();
    switch (sceneId) {
      case 0: {
        initIntro();
        return;
      }
      case 2: {
        initMenu();
        return;
      }
      case 5: {
        initCredits();
        return;
      }
      case 8: {
        return;
      }
      case 9: {
        initLoading();
        return;
      }
      case 10:
      case 26:
      case 27:
      case 42:
      case 43: {
        initForm();
        break;
      }
      case 19:
      case 20:
      case 1005: {
        initSlots();
        return;
      }
      case 21: {
        initModeSelect();
        return;
      }
      case 22: {
        initLevels();
        return;
      }
      case 40:
      case 51:
      case 52:
      case 53:
      case 54: {
        initConnecting();
        return;
      }
      case 48: {
        initRating();
        return;
      }
      case 50: {
        initTrackList();
        return;
      }
      default:
        break;
    }
  }

  public final void update() {
    // Cleared again by animateList while any list item is still on screen, so menu switches and
    // page changes wait for the slide-out to finish.
    transitionReady = true;
    switch (sceneId) {
      case 0: {
        updateIntro();
        return;
      }
      case 2: {
        updateMenu();
        return;
      }
      case 3: {
        updateMessage();
        return;
      }
      case 5: {
        updateCredits();
        return;
      }
      case 8: {
        return;
      }
      case 9: {
        updateLoading();
        return;
      }
      case 10:
      case 26:
      case 27:
      case 42:
      case 43: {
        updateForm();
        break;
      }
      case 19:
      case 20:
      case 1005: {
        updateSlots();
        return;
      }
      case 21: {
        updateModeSelect();
        return;
      }
      case 22: {
        updateLevels();
        return;
      }
      case 40:
      case 51:
      case 52:
      case 53:
      case 54: {
        updateConnecting();
        return;
      }
      case 48: {
        updateRating();
        return;
      }
      case 50: {
        updateTrackList();
        return;
      }
      default:
        break;
    }
  }

  public final void paint(Graphics g) {
    switch (sceneId) {
      case 0: {
        drawIntro(g);
        return;
      }
      case 2: {
        drawMenu(g);
        return;
      }
      case 3:
      case 8:
      case 9:
      case 28:
      case 30:
      case 32:
      case 34:
      case 38:
      case 51:
      case 52:
      case 53:
      case 54: {
        drawMessage(g);
        return;
      }
      case 5: {
        drawCredits(g);
        return;
      }
      case 10:
      case 26:
      case 27:
      case 42:
      case 43: {
        drawForm(g);
        break;
      }
      case 19:
      case 20:
      case 1005: {
        drawSlots(g);
        return;
      }
      case 21: {
        drawModeSelect(g);
        return;
      }
      case 22: {
        drawLevels(g);
        return;
      }
      case 48: {
        drawRating(g);
        return;
      }
      case 50: {
        drawTrackList(g);
        return;
      }
      case 1002: {
        drawSplash(g);
        return;
      }
      default:
        break;
    }
  }

  public final void initIntro() {
    setTitlesById(8, 1);
  }

  /**
   * Draws the demo track, or a white screen before any track is loaded, then the logo and caption.
   * The caption is drawn a second time in red through a clip whose width grows with frameStamp: at
   * frame 20 it covers half the screen width, and from frame 40 all of it.
   */
  public static final void drawIntro(Graphics g) {

    if (TrackScreen.segments.length > 0) {
      trackScreen.paint(g);
    } else {
      g.setColor(16777215);
      g.fillRect(0, 0, viewWidth, viewHeight);
    }

    g.setColor(26367);
    drawImage(g, 45, viewWidth / 2, 2, 17);
    drawText(g, getText(73), viewWidth / 2, clipTop, 33, 1);
    // progress: the text is redrawn in red up to the current frame
    g.setClip(0, 0, frameStamp * viewWidth / 40, clipTop);
    g.setColor(16711680);

    drawText(g, getText(73), viewWidth / 2, clipTop, 33, 1);
  }

  /**
   * On frame 1 loads and starts the bundled demo track. Later frames advance the simulation until
   * a key or the ride ends the intro. It then restores the last used slot, or an empty track
   * centred on screen, and moves to the loading screen or the menu.
   */
  public final void updateIntro() {

    transitionReady = true;
    if (frameStamp == 1) {
      try {
        TrackScreen.loadFromBytes(loadResourceBytes(7));
        TrackScreen.resetRider();
        TrackScreen.resetView();
        TrackScreen.zoom = 32;
        TrackScreen.trackUnmodified = true;
        TrackScreen.mode2 = 2;
        TrackScreen.enterPlay();
        // Converting screen x to world x now sets fixed world points, so that later screen
        // positions show how far the camera has travelled.
        introStartX = TrackScreen.toWorldX(viewWidth, 0);
        introEndX = TrackScreen.toWorldX(2 * viewWidth, 0);
      } catch (IOException e) {
      }
    }
    // On frame 1 the track was only just loaded, so simulation starts on the next frame.
    if (frameStamp > 1) {
      TrackScreen.stepSimulation();
      // restart the demo ride once the end point has scrolled past
      if (TrackScreen.toScreenX(introEndX, 0) + getImageWidth(49) < 0) {
        TrackScreen.enterPlay();
      }
    }

    // The intro continues unless key 8 was pressed or, from frame 1 on, point 8 of the rider is
    // more than 20 pixels past the right edge.
    if (pressedKey != 8 && (frameStamp <= 0 || TrackScreen.toScreenX(TrackScreen.pointPos[8] / 10, 0) <= viewWidth + 20)) {
      if (pressedKey == -7 || pressedKey == -11) {
        nextSceneId = 7;
      }
      return;
    }

    loadSlotNames();
    // saveBuffer[2] holds slot plus one of the track last saved or loaded, so a value such as 3
    // reloads slot 2 through the loading screen.
    if (saveBuffer[2] > 0) {
      trackToLoad = saveBuffer[2];
    } else {
      TrackScreen.segments = new short[0];
      TrackScreen.startX = 0;
      TrackScreen.startY = 0;
      TrackScreen.setOriginX(0, viewWidth / 2, 0);
      TrackScreen.setOriginY(0, viewHeight / 2, 0);
    }
    applyOptions();
    menuIndex = 0;
    if (trackToLoad != 0) {
      nextSceneId = 9;
    } else {
      nextSceneId = 2;
    }
  }

  // applies the sound option: with sound off the current player stops
  public static final void applyOptions() {
    // Any nonzero value in saveBuffer[1] stops the player; a zero value changes nothing.
    if (saveBuffer[1] != 0) {
      stopCurrentPlayer();
    }
  }

  public static final void fillBackground(Graphics g) {
    g.setColor(16777215);
    g.fillRect(0, 0, viewWidth, viewHeight);
  }

  /**
   * The title is right-aligned. If it is wider than viewWidth - 1, characters are removed from its
   * end until the shortened text plus "..." fits. In the worst case only "..." remains.
   */
  public static final void drawTitleText(Graphics g) {
    g.setColor(16711680);
    String str;
    if (stringWidth(str = title, 1) > viewWidth - 1) {
      int i = str.length() - 1;
      for (; i > 0 && stringWidth(title.substring(0, i) + "...", 1) > viewWidth - 1; i--) {
      }
      str = title.substring(0, i) + "...";
    }
    drawText(g, str, viewWidth - 1, 0, 24, 1);
  }

  /**
   * The one-time set-up is guarded by menuInitialized, because it shortens arrays: running it
   * twice would remove a further entry each time.
   */
  public final void initMenu() {
    if (!menuInitialized && menuIndex == 0) {
      menuInitialized = true;
      String version;
      if ((version = LineRider.instance.getAppProperty("HTTP")) != null && version.compareTo("OFF") == 0) {
        httpEnabled = false;
      }
      TrackScreen.mode2 = 0;
      // Copies all entries of menu 1 except the last, leaving it with six entries.
      int[][] tmp = menus[1];
      menus[1] = new int[tmp.length - 1][];
      System.arraycopy(tmp, 0, menus[1], 0, tmp.length - 1);
      if (!httpEnabled) {
        // drop the online entry from the main menu
        tmp = menus[0];
        menus[0] = new int[tmp.length - 1][];
        // Keeps entries 0 and 1 and moves entries 3 onward down by one, so the six main entries
        // become five.
        System.arraycopy(tmp, 0, menus[0], 0, 2);
        System.arraycopy(tmp, 3, menus[0], 2, tmp.length - 3);
      } else {
        // With HTTP on, the online entry opens menu 5 instead of menu 4.
        menus[0][2][1] = -5;
      }
    }
    // Reopening the menu always starts the online list at its first page again.
    page = firstPage;
    buildMenuItems();
    // Soft key label 1 is shown on the main menu and before the one-time set-up, label 0 inside
    // submenus. The second argument sets no back label.
    setTitlesById(2, menuIndex == 0 || !menuInitialized ? 1 : 0);
  }

  /**
   * Rebuilds the labels of the current menu and its title. Clearing itemOffsets makes every label
   * slide in again from the left.
   */
  public static final void buildMenuItems() {
    scroll = 0;
    itemOffsets = null;
    menuItems = new String[menus[menuIndex].length];
    for (int i = 0; i < menuItems.length; i++) {
      // An option cycler labels itself with its current choice. For action -58, n is 8 and the
      // choice is saveBuffer[menus[8][0][1]], which is saveBuffer[3]; when that holds 1, the label
      // is text menus[8][1][0], which is 38.
      if (menus[menuIndex][i][1] < -50) {
        int option = -50 - menus[menuIndex][i][1];
        menuItems[i] = getText(menus[option][saveBuffer[menus[option][0][1]]][0]);
      } else {
        menuItems[i] = getText(menus[menuIndex][i][0]);
      }
    }
    // The main menu has no parent entry, so it keeps title null and drawList shows the logo.
    if (menuIndex == 0) {
      title = null;
      return;
    }
    // the title is the text of the entry that opens this menu
    int j = 0;
    int i = 0;
    // Scans menu j entry by entry for the action -menuIndex, moving to the next menu at the end of
    // a row or on a null slot. If no entry matches, title keeps its previous value.
    while (j < menus.length && (menus[j] == null || i < menus[j].length && menus[j][i][1] != -menuIndex)) {
      i++;
      if (menus[j] != null && i < menus[j].length) {
        continue;
      }
      j++;
      i = 0;
    }
    if (j < menus.length && i < menus[j].length) {
      title = getText(menus[j][i][0]);
    }
  }

  public final void drawMenu(Graphics g) {
    drawList(g, menuItems, menuSelection);
  }

  /**
   * Animates the items, handles one key press and, once the items have left the screen, applies a
   * pending menu switch.
   */
  public final void updateMenu() {
    animateList(menuItems, menuSelection);

    // Keys are ignored while a scene change or a menu switch is under way, so a second press
    // during the slide-out does not queue another action.
    if (nextSceneId < 0 && pendingMenu < 0) {
      boolean back = false;
      switch (pressedKey) {
        case -11:
        case -7: {
          back = true;
          break;
        }
        case 1: {
          // Adding length - 1 before the modulo keeps the result non-negative: with 6 entries,
          // moving up from 0 gives 5.
          menuSelection = (menuSelection + menus[menuIndex].length - 1) % menus[menuIndex].length;
          break;
        }
        case 6: {
          menuSelection = (menuSelection + 1) % menus[menuIndex].length;
          break;
        }
        case 8: {
          gameMode = 1;
          // Action 105 clears the track and the stored track name. It then shows hints in scene 23
          // while saveBuffer[5] (menu 10's choice) is 0 and no hint has been confirmed yet;
          // otherwise it goes to scene 1.
          if (menus[menuIndex][menuSelection][1] == 105) {
            TrackScreen.newTrack();
            writeStringAt("", 53);
            if (saveBuffer[5] == 0 && hintIndex == 0) {
              nextSceneId = 23;
            } else {
              nextSceneId = 1;
            }
          } else if (menus[menuIndex][menuSelection][1] == 100) {
            // Action 100 is treated as a back press, handled further down.
            back = true;
          } else if (menus[menuIndex][menuSelection][1] >= 0) {
            // Any action of 0 or more names the next scene directly, with two exceptions: 22 also
            // switches gameMode to 2, and 42 is redirected to the upload slot list 1005.
            nextSceneId = menus[menuIndex][menuSelection][1];
            if (menus[menuIndex][menuSelection][1] == 22) {
              gameMode = 2;
            } else if (menus[menuIndex][menuSelection][1] == 42) {
              nextSceneId = 1005;
            }
          } else if (menus[menuIndex][menuSelection][1] < -50) {
            // Cycler: n is -50 - action. The stored choice goes forward modulo the number of
            // entries in menu n, for example from 1 to 0 in a two-entry menu.
            int tmp = -50 - menus[menuIndex][menuSelection][1];
            saveBuffer[menus[tmp][0][1]] = (byte) ((saveBuffer[menus[tmp][0][1]] + 1) % menus[tmp].length);
            // Removing only this item's offset makes just the changed label slide in again.
            if (itemOffsets != null) {
              itemOffsets[menuSelection] = null;
            }
            menuItems[menuSelection] = getText(menus[tmp][saveBuffer[menus[tmp][0][1]]][0]);
            // Options stored at saveBuffer[1] take effect at once through applyOptions.
            if (menus[tmp][0][1] == 1) {
              applyOptions();
            }
          } else {
            // Any other negative action opens submenu -action with its first entry highlighted.
            // Opening menu 5 also shows message scene 1004 first.
            frameStamp = 0;
            pendingMenu = -menus[menuIndex][menuSelection][1];
            pendingSelection = 0;
            if (pendingMenu == 5) {
              nextSceneId = 1004;
            }
          }
          break;
        }
        default:
          break;
      }
      if (back) {
        if (menuIndex == 0) {
          // Back on the main menu opens the menu named by its last entry, which is menu 2.
          pendingMenu = -menus[0][menus[0].length - 1][1];
          pendingSelection = 0;
        } else if (!menuInitialized) {
          nextSceneId = 7;
        } else {
          // Finds the entry that opens the current menu and returns to that menu with that entry
          // highlighted. If there is none, nothing happens.
          int k = -menuIndex;
          int j = 0;
          int i = 0;
          while (j < menus.length && (menus[j] == null || i < menus[j].length && menus[j][i][1] != k)) {
            i++;
            if (menus[j] != null && i < menus[j].length) {
              continue;
            }
            j++;
            i = 0;
          }
          if (j < menus.length && i < menus[j].length) {
            pendingMenu = j;
            pendingSelection = i;
          }
        }
      }
    }
    // transitionReady is still true only when animateList found no item on screen this frame, so
    // the menu changes after the old labels have slid out to the right.
    if (transitionReady && pendingMenu >= 0) {
      menuIndex = pendingMenu;
      menuSelection = pendingSelection;
      pendingMenu = -1;
      buildMenuItems();
      setTitlesById(2, menuIndex == 0 || !menuInitialized ? 1 : 0);
    }
  }

  /**
   * Draws a title or logo and then a vertical list of items at their animated x offsets. The
   * selected row is red, the others blue, and a scroll bar appears when the rows do not fit above
   * clipTop.
   */
  public static final void drawList(Graphics g, String[] items,
      int selected) {

    if (items == null) {
      return;
    }
    fillBackground(g);
    if (title != null) {
      drawTitleText(g);
    } else {
      drawImage(g, 45, viewWidth / 2, 2, 17);
    }
    // The offset array is created here, so animateList does nothing until the first paint of a
    // list.
    if (itemOffsets == null) {
      itemOffsets = new int[items.length][];
    }
    // When the item count changes, existing offsets are kept up to the shorter length and new rows
    // get fresh offsets.
    if (itemOffsets.length != items.length) {
      int[][] tmp = itemOffsets;
      itemOffsets = new int[items.length][];
      System.arraycopy(tmp, 0, itemOffsets, 0,
          Math.min(tmp.length, itemOffsets.length));
    }
    // A new item starts one text width left of 0, fully off screen, from where animateList slides
    // it in.
    for (int i = 0; i < items.length; i++) {
      if (itemOffsets[i] == null) {
        itemOffsets[i] = new int[] { -stringWidth(items[i], 1) };
      }
    }
    int visible = items.length;
    int step = fontHeight + 1;
    int height = step * visible + listPadding(viewWidth);
    int top = title != null ? fontHeight : getImageHeight(45);
    boolean scrolling = false;
    // If the rows overflow, the number of visible rows is the free height divided by the row step.
    // The step is then stretched to fill that height: a free height of 170 with step 16 gives 10
    // rows at step 17.
    if (top + height > clipTop) {
      scrolling = true;
      visible = (clipTop - listPadding(viewWidth) - top) / step;
      step = (clipTop - listPadding(viewWidth) - top) / visible;
      height = step * visible + listPadding(viewWidth);
      // Moves the window so the selected row stays visible whichever way the selection moved.
      if (selected < scroll) {
        scroll = selected;
      }
      if (selected >= scroll + visible) {
        scroll = selected - visible + 1;
      }
    } else {
      scroll = 0;
    }
    // Centres the block of rows vertically in the space between the header and clipTop.
    int y = top + (fontHeight + (clipTop - height - top) / 2);
    for (int i = scroll; i < scroll + visible; i++) {
      if (i == selected) {
        g.setColor(16711680);
      } else {
        g.setColor(26367);
      }
      String str = items[i];
      // Rows that have slid past the right edge are skipped.
      if (itemOffsets[i][0] < viewWidth) {
        drawText(g, str, itemOffsets[i][0], y, 36, 1);
      }
      y += step;
    }
    if (scrolling) {
      int barTop = title != null ? fontHeight : getImageHeight(45);
      drawScrollBar(g, viewWidth, barTop, clipTop - barTop,
          scroll, visible, items.length);
    }
  }

  // slides items in from the left, the selected one to the right edge, and all out when leaving
  private static void animateList(String[] items, int selected) {
    // Does nothing until drawList has built offsets for exactly these items.
    if (itemOffsets == null || itemOffsets.length != items.length) {
      return;
    }
    for (int i = itemOffsets.length - 1; i >= 0; i--) {
      if (itemOffsets[i] == null) {
        continue;
      }
      String str = items[i];
      int[] tmp = itemOffsets[i];
      // Speed is a tenth of the screen width per frame. The default target puts the right end of
      // the text 5 pixels from the right edge, which is where the selected item ends up.
      int speed = viewWidth / 10;
      int target = viewWidth - 4 - 1;
      // Any item still on screen holds back the scene or menu change for this frame.
      if (itemOffsets[i][0] < viewWidth) {
        transitionReady = false;
      }
      // While leaving, every item heads for three screen widths to the right, so all of them end
      // up off screen.
      if (nextSceneId >= 0 || pendingMenu >= 0) {
        target = 3 * viewWidth;
      } else if (i != selected) {
        // An item that is not selected rests with its left edge at x = 1. If it is right of that,
        // for example because it was just selected, it moves left at twice the speed.
        target = 1 + stringWidth(str, 1);
        if (tmp[0] > 1
            || tmp[tmp.length - 1]
                + charWidth(str.charAt(tmp.length - 1), 1) > target) {
          target = 1;
          speed *= -2;
        }
      }
      // Moving left, the offset is lowered by the step but never below the target.
      if (speed < 0) {
        for (int j = 0; j < tmp.length; j++) {
          tmp[0] = Math.max(tmp[0] + speed, target);
          target = tmp[0];
        }
      } else {
        // Moving right, the offset stops where the text's right end reaches the target. With
        // viewWidth 176 the step is 17, and a text 50 wide stops at x = 121.
        int limit = target - stringWidth(str, 1);
        tmp[0] = Math.min(tmp[0] + speed, limit);
      }

    }
  }

  /**
   * Always 0, so every layout term that adds it is unchanged.
   */
  private static int listPadding(int width) {
    return 0;
  }

  /**
   * Builds the message box for scene ids that show one. Each call goes through showMessage, which
   * switches sceneId to 3, or through initSplash, which switches it to 1002.
   */
  public static final void initMessageScreens() {
    if (sceneId == 1004) {
      showMessageIds(71, 70, 3, 2,
          -1, -1);
    }
    if (sceneId == 13) {
      showMessageIds(47, 89, 3, 2,
          -1, -1);
    }
    if (sceneId == 14) {
      showMessageIds(48, 90, 3, 2,
          -1, -1);
    }
    if (sceneId == 15) {
      showMessageIds(49, 91, 3, 2,
          -1, -1);
    }
    // The confirm target depends on how this scene was reached. From a menu entry with action 16
    // confirm returns to scene 2; when updateLevels shows it from the level list, the entry that
    // opened that list has another action, so confirm goes on to loading scene 9.
    if (sceneId == 16) {
      showMessageIds(50, 92, 3, menus[menuIndex][menuSelection][1] == 16 ? 2 : 9, -1, -1);
    }
    if (sceneId == 17) {
      showMessageIds(51, 93, 3, 2,
          -1, -1);
    }
    if (sceneId == 18) {
      showMessageIds(52, 94, 3, 2,
          -1, -1);
    }
    if (sceneId == 1003) {
      showMessageIds(68, 69, 3, 2,
          -1, -1);
    }
    // Text 95 with the app name and version put in for its placeholders.
    if (sceneId == 4) {
      String s = replaceAll(getText(95),
          "<name>", LineRider.instance.getAppProperty("MIDlet-Name"));
      String version;
      if ((version = LineRider.instance.getAppProperty(
          "MIDlet-Version")) == null) {
        // Fallback version text used when the app descriptor has no MIDlet-Version.
        version = "1.1.12";
      }
      s = replaceAll(s, "<num>", version);
      showMessage(getText(45), s, 3, 2, -1, -1);
    }
    if (sceneId == 1001) {
      initSplash();
    }
    // Two-way choice: confirm leads to target 102 and back to 103, and updateMessage turns these
    // into saveBuffer[1] set to 0 or 1.
    if (sceneId == 12) {
      showMessageIds(102, 103, 9, 102, 10, 103);
    }
    // One hint per confirmation, chosen by hintIndex; target 105 counts it.
    if (sceneId == 23) {
      showMessageIds(32, 134 + hintIndex, 3, 105, -1, -1);
    }
    if (sceneId == 11) {
      showMessageIds(98, 99, 3, 2,
          -1, -1);
    }
    if (sceneId == 41) {
      showMessageIds(98, 101, 3, 19, -1, -1);
    }
    if (sceneId == 45) {
      showMessageIds(98, 80, 3, 42, -1, -1);
    }
    if (sceneId == 46) {
      showMessageIds(98, 81, 3, 10, -1, -1);
    }
    if (sceneId == 47) {
      // The title is the track name stored in string slot 100 by downloadTrack.
      showMessage(readStringAt(100), getText(77),
          9, 48, 10, 1);
    }
    if (sceneId == 44) {
      showMessageIds(56, 79, 3, 2,
          -1, -1);
    }
    if (sceneId == 49) {
      showMessage(readStringAt(100), getText(78),
          3, 1, -1, -1);
    }
    // Confirm goes to target 104, which leaves the track, and back goes to scene 1.
    if (sceneId == 24) {
      showMessageIds(121, 122, 9, 104, 10, 1);
    }
    // Confirm goes to the naming form 26 and back to the save list 19.
    if (sceneId == 25) {
      showMessageIds(121, 123, 3, 26, 6, 19);
    }
  }

  /**
   * Looks up the title and text ids and passes them on to showMessage.
   */
  public static final void showMessageIds(int title, int text, int confirmLabelId, int confirmCode, int backLabelId, int backCode) {
    showMessage(getText(title), getText(text),
        confirmLabelId, confirmCode, backLabelId, backCode);
  }

  /**
   * Sets up the shared message screen: wraps the text to the width less 4 pixels on each side,
   * starts at the top and stores the two targets. A target below 0 hides its soft key label.
   */
  public static final void showMessage(String title, String text, int confirmLabelId, int confirmCode, int backLabelId, int backCode) {
    MenuScreen.title = title;
    textLines = wrapText(text, viewWidth - 4 - 4, 0);
    scroll = 0;
    confirmTarget = confirmCode;
    backTarget = backCode;
    if (confirmCode < 0) {
      confirmLabelId = -1;
    }
    if (backCode < 0) {
      backLabelId = -1;
    }
    setTitlesById(confirmLabelId, backLabelId);
    sceneId = 3;
  }

  /**
   * Draws the title and the wrapped lines, centred vertically, with row height rowHeight + 2.
   */
  public static final void drawMessage(Graphics g) {
    fillBackground(g);
    drawTitleText(g);
    int h = rowHeight + 2;
    int y = 0;
    boolean scrolling = false;
    int m = textLines.length;
    // On overflow, as many rows as fit are shown and stretched to fill the area. scroll is clamped
    // so the last page stays full: with 20 lines and 10 visible, scroll stops at 10.
    if (contentTop + 1 + m * h > clipTop) {
      scrolling = true;
      m = (clipTop - contentTop) / h;
      h = (clipTop - contentTop) / m;
      // updateMessage only checks the lower bound of scroll on the way up, so the upper bound is
      // applied here.
      if (scroll + m > textLines.length) {
        scroll = textLines.length - m;
      }
    } else {
      scroll = 0;
    }
    y = contentTop + (clipTop - contentTop - m * h) / 2;
    if (scrolling) {
      drawScrollBar(g, viewWidth, y, m * h, scroll, m, textLines.length);
    }
    g.setColor(0);

    y++;
    for (int i = scroll; i < scroll + m; i++) {
      // Leaves 4 pixels for the scroll bar by centring in viewWidth - 4 when scrolling.
      drawText(g, textLines[i], (scrolling ? (viewWidth - 4) : viewWidth) / 2, y, 17, 0);
      y += h;
    }

  }

  /**
   * Handles confirm, back and scrolling in a message box; a chosen target of 0 or more decides the
   * next step.
   */
  public final void updateMessage() {
    // Keys are handled only while no scene change is pending.
    if (nextSceneId < 0) {
      int target = -1;
      switch (pressedKey) {
        case -11:
          if (backTarget >= 0) {
            target = backTarget;
            break;
          }
          // falls through to confirm when there is no back target
        case 8:
          target = confirmTarget;
          break;
        case -7:
          target = backTarget;
          break;
        case 1:
          if (scroll > 0) {
            scroll--;
          }
          break;
        case 6:
          scroll++;
          break;
        default:
          break;
      }
      // Targets 102 to 105 run actions here; any other target becomes the next scene as it is.
      if (target >= 0) {
        switch (target) {
          case 102:
            saveBuffer[1] = 0;
            nextSceneId = 0;
            return;
          case 103:
            saveBuffer[1] = 1;
            nextSceneId = 0;
            return;
          case 104:
            TrackScreen.leaveTrack();
            return;
          // Moves through the hint texts until four have been confirmed, then goes to scene 1.
          case 105:
            hintIndex++;
            if (hintIndex >= 4) {
              nextSceneId = 1;
              return;
            }
            nextSceneId = 23;
            return;
          default:
            nextSceneId = target;
            break;
        }
      }
    }
  }

  /**
   * Called from paint for scene 1002; each paint also advances the splash timeline through
   * updateSplash.
   */
  public static final void drawSplash(Graphics g) {

    // Resets the clip to the full screen before the white fill, so the whole screen is cleared.
    g.setClip(0, 0, viewWidth, viewHeight);
    g.setColor(16777215);
    g.fillRect(0, 0, viewWidth, viewHeight);
    // the splash image is missing when it was asked for before the host had registered the MIDlet
    if (splashImage != null) {
      // Anchor 3 is HCENTER | VCENTER, which centres the image on the screen.
      g.drawImage(splashImage, viewWidth >> 1, viewHeight >> 1, 3);
    }
    updateSplash();
  }

  /**
   * If the first image fails to load, splashStage stays unchanged, so updateSplash loads no later
   * image. The timer still ends the splash after 4700 ms.
   */
  public static final void initSplash() {
    try {
      splashImage = Image.createImage("/mo.png");
      splashStage = 1;
    } catch (IOException e) {
    }
    startTime = System.currentTimeMillis();
    // Makes paint use drawSplash from now on.
    sceneId = 1002;
    System.out.println("initlL");
  }

  public static final void freeSplash() {
    splashImage = null;
    logoImage = null;
  }

  /**
   * Timeline from startTime: at 500 ms the second image is loaded, from 1500 ms it is shown, at
   * 3300 ms the third replaces it, and at 4700 ms the images are released and scene 0 begins.
   */
  public static final void updateSplash() {
    long elapsed = System.currentTimeMillis() - startTime;
    if (splashStage == 1 && elapsed > 500L) {
      try {
        logoImage = Image.createImage("/sp.png");
        splashStage = 2;
      } catch (IOException e) {
      }
    }
    // Each stage starts only after the one before it succeeded, because the stage check chains
    // them.
    if (splashStage == 2 && elapsed > 3300L) {
      logoImage = null;
      try {
        logoImage = Image.createImage("/if.png");
        splashStage = 3;
      } catch (IOException e) {
      }
    }
    // The end check comes before the image swap, so the freed images are not put back on screen.
    if (elapsed >= 4700L) {
      freeSplash();
      nextSceneId = 0;
      return;
    }
    if (elapsed >= 1500L) {
      splashImage = logoImage;
    }
  }

  /**
   * Credits text is wrapped once. scroll starts at minus the content height, so the first line
   * begins just below the bottom of the visible area and scrolls up.
   */
  public final void initCredits() {
    title = getText(46);
    textLines = wrapText(getText(96), viewWidth - 4 - 4, 0);
    // For example, with contentTop 20 and clipTop 200, scroll starts at -180.
    scroll = -clipTop + contentTop;
    setTitlesById(3, -1);
  }

  public final void drawCredits(Graphics g) {
    fillBackground(g);
    drawTitleText(g);
    int h;
    h = rowHeight + 2;
    g.setColor(0);
    g.fillRect(0, contentTop, viewWidth, 1);
    g.fillRect(0, clipTop, viewWidth, 1);
    // Scroll bar position is content height plus scroll, over a total of two content heights plus
    // the text height, so the lead-in and the run-out both count as scrolling.
    drawScrollBar(g, viewWidth, contentTop + 1,
        clipTop - contentTop - 1, clipTop - contentTop + scroll, clipTop - contentTop - 1,
        2 * (clipTop - contentTop) + h * textLines.length);
    g.setClip(0, contentTop + 1, viewWidth,
        clipTop - contentTop - 1);
    int startLine = Math.max(0, scroll / h);
    int y = contentTop - scroll + h * startLine;
    for (int i = startLine; i < textLines.length && y < clipTop; y += h, i++) {
      // lines after a heading ending in ':' are right aligned, the heading block left aligned
      int lineRole = 0;
      for (int j = i - 1; j > 0 && textLines[j].length() > 1; j--) {
        if (textLines[j].charAt(textLines[j].length() - 1) == ':') {
          lineRole = -1;
        }
      }
      // Looks forward to the next empty line. If this line or a later one in the block ends with
      // ':', the line belongs to the heading block, drawn left-aligned in blue; this overrides the
      // backward check.
      for (int j = i; j < textLines.length && textLines[j].length() > 0; j++) {
        if (textLines[j].charAt(textLines[j].length() - 1) == ':') {
          lineRole = 1;
        }
      }
      // Lines with neither are centred in red.
      int color = 16711680;
      int align = 17;
      int x = (viewWidth - 4) / 2;
      if (lineRole < 0) {
        color = 0;
        align = 24;
        x = viewWidth - 4 - 2;
      } else if (lineRole > 0) {
        color = 255;
        align = 20;
        x = 2;
      }
      g.setColor(color);
      drawText(g, textLines[i], x, y, align, 0);
    }

  }

  /**
   * Scrolls 2 pixels per frame. Leaves for the menu on confirm, on back, or when the text has
   * scrolled past.
   */
  public final void updateCredits() {
    scroll += 2;
    if (pressedKey == 8 || pressedKey == -11 || scroll > (rowHeight + 2) * textLines.length) {
      nextSceneId = 2;
    }
    // Holding up moves back 6 pixels, a net 4 after the automatic 2, but not before the starting
    // offset.
    if (heldKey == 1) {
      scroll = Math.max(-clipTop + contentTop,
          scroll - 6);
    }
    // Holding down doubles the speed to 4 pixels per frame.
    if (heldKey == 6) {
      scroll += 2;
    }
  }

  /**
   * Splits text into lines no wider than maxWidth using font index, breaking at newlines, then at
   * spaces, then after a hyphen or where the width runs out. Returns null for empty text, because
   * nothing is appended.
   */
  public static final String[] wrapText(String text, int maxWidth, int index) {
    String[] lines = null;
    for (int i = 0; i < text.length(); i++) {
      // j is the last character of the current piece: the next newline, or the end of the text.
      int j = text.indexOf('\n', i);
      if (j < 0) {
        j = text.length() - 1;
      }
      // Only pieces that are too wide are broken further.
      if (stringWidth(text.substring(i, j + 1), index) > maxWidth) {
        // k moves from space to space until the text from i to k no longer fits; it becomes -1 if
        // even the last space fits.
        int k = i;
        for (; k >= 0 && stringWidth(text.substring(i, k + 1), index) <= maxWidth; k = text.indexOf(' ', k + 1)) {
        }
        // The break is the space before the word that overflows. For "hello world" with room for
        // "hello wor", k becomes -1, j becomes 5 and the line is "hello".
        if (k < 0) {
          j = text.lastIndexOf(' ');
        } else {
          j = text.lastIndexOf(' ', k - 1);
        }
        // No usable space after i: the piece grows one character at a time until it reaches a '-'
        // or one more character would overflow.
        if (j <= i) {
          // no space to break at: break after a hyphen or where the width runs out
          for (j = i + 1; text.charAt(j) != '-' && stringWidth(text.substring(i, j + 2), index) <= maxWidth; j++) {
          }
        }
      }

      String line;
      // A newline ends the line without being included; other break characters are included and
      // then trimmed.
      if (text.charAt(j) == '\n') line = text.substring(i, j);
      else line = text.substring(i, j + 1);
      lines = appendString(lines, line.replace('\r', ' ').trim());
      // The outer i++ then steps over the break character, so the next line starts after it.
      i = j;
    }
    return lines;
  }

  /**
   * Message for the online screens. The upload screen uses text 130, the list screen text 131 plus
   * the sort entry chosen, and the others text 105. Only the cancel label is shown.
   */
  public final void initConnecting() {
    title = getText(104);
    int text = 105;
    switch (sceneId) {
      default:
        break;
      case 51: {
        text = 130;
        break;
      }
      case 54: {
        // menuSelection is still the entry chosen in the online menu; entry 1 gives text 131.
        text = 131 + (menuSelection - 1);
        break;
      }
    }
    textLines = wrapText(getText(text), viewWidth - 4, 0);
    scroll = 0;
    setTitlesById(-1, 6);
  }

  /**
   * Starts the request on frame 1. Cancelling counts requestId up, so the worker's later checks
   * fail and its result is dropped.
   */
  public final void updateConnecting() {
    if (pressedKey != -7 && pressedKey != -11) {
      // update runs every frame, so the frame check makes sure only one thread starts per visit.
      if (frameStamp == 1) {
        new Thread(this).start();
      }
      return;
    }

    // cancelling invalidates the running request
    requestId++;
    nextSceneId = 2;
  }

  public final void initLoading() {
    title = getText(120);
    textLines = wrapText(getText(132), viewWidth - 4, 0);
    scroll = 0;
    setTitlesById(-1, -1);
  }

  /**
   * Does the load on frame 1, after the loading message has been painted. It then goes to the
   * upload form, to scene 1 once the menu has been set up, or to the menu when coming from the
   * intro.
   */
  public final void updateLoading() {
    if (frameStamp == 1) {
      try {
        // A slot load also records slot plus one in saveBuffer[2], so the intro restores this
        // track next time.
        if (trackToLoad > 0) {
          loadTrack(trackToLoad - 1);
          saveBuffer[2] = (byte) trackToLoad;
        } else if (trackToLoad < 0) {
          // Reverses the encoding from updateLevels: trackToLoad -1 loads level 0 from resource
          // 18.
          TrackScreen.levelIndex = -trackToLoad - 1;
          TrackScreen.loadFromBytes(loadResourceBytes(18 + TrackScreen.levelIndex));
          // The level's segments become the undo base, and fixedLength records how many belong to
          // the level; initForm uses a positive count to offer the level name.
          TrackScreen.undoBuffer = TrackScreen.segments;
          TrackScreen.fixedLength = TrackScreen.segments.length;
          TrackScreen.trackUnmodified = true;
          // Keeps the world point at the screen centre fixed while zoom changes to 16: it is read
          // before the change and put back at the centre afterwards.
          int x = TrackScreen.toWorldX(viewWidth / 2, 0);
          int y = TrackScreen.toWorldY(clipTop / 2, 0);
          TrackScreen.zoom = 16;
          TrackScreen.setOriginX(x, viewWidth / 2, 0);
          TrackScreen.setOriginY(y, clipTop / 2, 0);

        }
      } catch (IOException e) {
      }
      // When the upload list picked this slot, go on to the upload form, clearing the flag so the
      // next load returns to normal.
      if (uploadAfterLoad) {
        nextSceneId = 42;
        uploadAfterLoad = false;
        return;
      }
      if (menuInitialized) nextSceneId = 1;
      else nextSceneId = 2;
    }
  }

  /**
   * Sets up formFields, the title and the caret for the form scenes, and labels the soft keys by
   * whether the required fields are filled in.
   */
  public final void initForm() {
    // The upload form starts with an empty track name.
    if (sceneId == 42) {
      writeStringAt("", 53);
    }
    // With no nickname stored in slot 147 yet, the nickname form 10 is shown first; its ok target
    // 42 comes back here.
    if (sceneId == 42 && readStringAt(147).length() == 0) {
      sceneId = 10;
    }
    // When a level is loaded, the save form offers that level's name, the same text ids initLevels
    // uses.
    if (sceneId == 26 && TrackScreen.fixedLength > 0) {
      writeStringAt(getText(147 + TrackScreen.levelIndex), 53);
    }
    // Drops a key code left over from the last screen, so it does not type into the form.
    rawKeyCode = 0;
    selection = 0;
    title = getText(74);
    // Opened from a menu entry with action 10, the nickname form returns to the menu and has no
    // back target. Otherwise it continues to the upload form and its back target is the menu.
    if (sceneId == 10) {
      if (menus[menuIndex][menuSelection][1] == 10) {
        int[] tmp = new int[7];
        tmp[0] = 44;
        tmp[1] = 2;
        tmp[2] = -1;
        tmp[3] = 97;
        tmp[4] = 147;
        tmp[5] = 15;
        formFields = tmp;
      } else {
        int[] tmp = new int[7];
        tmp[0] = 44;
        tmp[1] = 42;
        tmp[2] = 2;
        tmp[3] = 97;
        tmp[4] = 147;
        tmp[5] = 15;
        formFields = tmp;
      }
    }
    // Search form with two text fields stored in string slots 194 and 241, which fetchTrackList
    // sends as name and nick.
    if (sceneId == 43) {
      int[] tmp = new int[11];
      tmp[0] = 60;
      tmp[1] = 54;
      tmp[2] = 2;
      tmp[3] = 75;
      tmp[4] = 194;
      tmp[5] = 15;
      tmp[6] = 0;
      tmp[7] = 76;
      tmp[8] = 241;
      tmp[9] = 15;
      tmp[10] = 0;
      formFields = tmp;
      textLines = wrapText(getText(129), viewWidth - 2 - 4, 0);

    }
    // Upload form: the track name in slot 53; ok leads to the upload scene 51.
    if (sceneId == 42) {
      int[] tmp = new int[7];
      tmp[0] = 56;
      tmp[1] = 51;
      tmp[2] = 2;
      tmp[3] = 74;
      tmp[4] = 53;
      tmp[5] = 15;
      tmp[6] = 0;
      formFields = tmp;
      textLines = wrapText(getText(128), viewWidth - 2 - 4, 0);
    }
    // Save form: ok target 106 makes updateForm save to selectedSlot, and back returns to the save
    // list 19.
    if (sceneId == 26) {
      int[] tmp = new int[7];
      tmp[0] = 119;
      tmp[1] = 106;
      tmp[2] = 19;
      tmp[3] = 74;
      tmp[4] = 53;
      tmp[5] = 15;
      tmp[6] = 0;
      formFields = tmp;
    }
    title = getText(formFields[0]);
    // The caret starts after the text already in the first field.
    scroll = readStringAt(formFields[4]).length();
    // For example "my track!" becomes "my track_". String.replace changes every copy of the
    // character at once.
    if (sceneId == 43 || sceneId == 42) {
      // replace characters outside '0'..'z' before the text is sent
      String s = readStringAt(formFields[4]);
      for (int i = 0; i < s.length(); i++) {
        if (s.charAt(i) != ' ' && (s.charAt(i) < '0' || s.charAt(i) > 'z')) {
          s = s.replace(s.charAt(i), '_');
        }
      }
      writeStringAt(s, formFields[4]);
    }
    cursorTime = frameStamp;
    int start;
    // start stops at the first field whose trimmed text is empty.
    for (start = 4; start < formFields.length && readStringAt(formFields[start]).trim().length() > 0; start += 4) {

    }
    // The search form may be sent with empty fields, so it counts as filled.
    if (sceneId == 43) {
      start = formFields.length;
    }
    // The confirm label is hidden while a field is empty and a back target exists. The back label
    // is shown only when a back target exists.
    setTitlesById(
        start < formFields.length && formFields[2] >= 0 ? -1 : 3,
        formFields[2] >= 0 ? 0 : -1);
  }

  public final void drawForm(Graphics g) {
    fillBackground(g);
    drawTitleText(g);
    // Each field takes 4 ints after the 3 header ints, so 7 ints give 1 field and 11 give 2.
    int fields = (formFields.length - 3) / 4;
    // Each field block holds the label and a box, 3 font heights plus 8 pixels.
    int fieldHeight = 3 * fontHeight + 8;
    int totalHeight = 1 + (fieldHeight + 1) * fields;
    boolean scrolling = false;
    // If not all blocks fit, only the selected field is drawn, with a two-position scroll bar.
    if (totalHeight > clipTop - contentTop) {
      scrolling = true;
      fields = 1;
    }
    int y = contentTop;
    // The loop runs once more than there are fields; the extra pass only adds the 1-pixel gap
    // before the footer.
    for (int field = scrolling ? selection : 0; field <= (scrolling ? selection + 1 : fields); field++) {
      y++;
      if (field < (scrolling ? selection + 1 : fields)) {
        String label = getText(formFields[3 + field * 4]);
        g.setColor(26367);
        drawText(g, label, 2, y + 2, 20, 1);
        String value = readStringAt(formFields[4 + field * 4]);
        // The box is 4 pixels narrower when the scroll bar is shown.
        int boxWidth = viewWidth - 4 - 5;
        if (scrolling) {
          boxWidth -= 4;
        }
        // split the value into rows that fit the box
        String[] rows = null;
        int start = 0;
        // An empty value still yields one empty row, because the loop runs at least once while
        // start is 0 and then steps start to 1.
        while (start == 0 || start < value.length()) {
          int end;
          // Grows the row until it reaches the box width, then backs off one character.
          if (stringWidth(value.substring(start), 1) >= boxWidth) {
            for (end = start + 1; stringWidth(value.substring(start, end), 1) < boxWidth; end++) {
            }
            end--;
          } else {
            end = value.length();
          }
          rows = appendString(rows, value.substring(start, end));
          start = end;
          if (end == 0) {
            start++;
          }
        }
        // The box grows with the number of rows and is centred in the space below the label.
        int rowsHeight = rows.length * (fontHeight + 1) - 1;
        int rowsTop = y + (fieldHeight - fontHeight - 3 - rowsHeight) / 2 + fontHeight + 3;
        g.setColor(0);
        g.drawRect(2, rowsTop - 2, boxWidth + 3, rowsHeight + 3);
        for (int r = 0; r < rows.length; r++) {
          if (field == selection) {
            g.setColor(16711680);
          } else {
            g.setColor(26367);
          }
          drawText(g, rows[r], 4, rowsTop + r * (fontHeight + 1), 20, 1);
        }
        // blinking cursor
        if (field == selection && (frameStamp - cursorTime) / 10 % 2 == 0 && cursorTime <= frameStamp) {
          // The caret blinks with a 20-frame period, 10 frames on and 10 off, and stays hidden
          // while a multi-tap character is still open.
          int row = 0;
          // Finds the row holding the caret by adding up row lengths until the caret index falls
          // inside one.
          int offset;
          for (offset = 0; offset + rows[row].length() < scroll; offset += rows[row].length(), row++) {
          }
          g.setColor(0);
          g.fillRect(4 + stringWidth(rows[row].substring(0, scroll - offset), 1), rowsTop + row * (fontHeight + 1), 1, fontHeight);
        }
        y += fieldHeight;
      }
    }
    // The footer text is shown only if all of its lines fit above clipTop.
    if ((sceneId == 42 || sceneId == 43) && y + rowHeight * textLines.length <= clipTop) {
      g.setColor(0);
      for (int i = 0; i < textLines.length; i++) {
        drawText(g, textLines[i], (viewWidth - (scrolling ? 4 : 0)) / 2, y, 17, 0);
        y += rowHeight;
      }
    }
    if (scrolling) {
      drawScrollBar(g, viewWidth, contentTop, clipTop - contentTop, selection, fields, 2);
    }
  }

  /**
   * Handles one key per frame. Digit keys and '#' type text, and the other keys delete, move the
   * caret, change field, confirm or go back. Afterwards the value is written back and the soft key
   * labels are updated.
   */
  public final void updateForm() {
    // rawKeyCode is consumed here so that one press acts only once.
    int key = rawKeyCode;
    rawKeyCode = 0;
    if (key == 0) {
      return;
    }
    String s = readStringAt(formFields[4 + selection * 4]);
    // Codes 48 to 57 are the digit keys and 35 is '#', which maps to the space entry at index 10.
    boolean isTextKey = (key >= 48 && key <= 57) || key == 35;
    if (isTextKey) {
      // multi-tap text entry on the keypad
      String digs[] = { "0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", " " };
      boolean added = false;
      int v = key - 48;
      if (key < 48 || key > 57) v = 10;
      char c;
      int j;
      // Multi-tap: within the open window, if the character before the caret is on the same key,
      // it is replaced by the key's next character. With "abc2" that gives a, b, c, 2 and then a
      // again with the case flipped.
      if (cursorTime > frameStamp && scroll > 0 &&
          (j = digs[v].indexOf(java.lang.Character.toLowerCase(s.charAt(scroll - 1)))) >= 0) {
        added = true;
        if (++j + 1 > digs[v].length()) {
          j = 0;
          upperCase = !upperCase;
        }
        c = digs[v].charAt(j);
        if (upperCase) c = java.lang.Character.toUpperCase(c);
        s = s.substring(0, scroll - 1) + c + s.substring(scroll);
      }
      // Otherwise a new character is inserted: the key's first character, in upper case only at
      // the start of the text.
      if (!added) {
        upperCase = scroll == 0;
        c = digs[v].charAt(0);
        if (upperCase) c = java.lang.Character.toUpperCase(c);
        // Numeric fields accept only digits, so '#' is ignored there.
        if (formFields[6 + selection * 4] == 1) {
          if (key < 48 || key > 57) {
            return;
          }
          c = (char) ('0' + (key - 48));
        }
        s = s.substring(0, scroll) + c + s.substring(scroll);
        scroll++;
      }
      // Text past the field's maximum length is cut off.
      if (s.length() > formFields[5 + selection * 4]) {
        s = s.substring(0, formFields[5 + selection * 4]);
      }
      // Keys with a single character and numeric fields close the window at once; letter keys
      // leave it open for 10 frames for more taps.
      if (formFields[6 + selection * 4] == 1 || digs[v].length() <= 1) {
        cursorTime = frameStamp;
      } else {
        cursorTime = frameStamp + 10;
      }
      // The caret is kept within the maximum length, and the window is closed there.
      if (scroll > formFields[5 + selection * 4]) {
        cursorTime = frameStamp;
        scroll = formFields[5 + selection * 4];
      }
    } else {
      cursorTime = frameStamp;
      // Key code -8 deletes the character before the caret; pressed keys 2 and 5 move the caret
      // left and right.
      if (key == -8 && scroll > 0) {
        s = s.substring(0, scroll - 1) + s.substring(scroll);
        scroll--;
      } else if (pressedKey == 2 && scroll > 0) {
        scroll--;
      } else if (pressedKey == 5 && scroll < s.length()) {
        scroll++;
      } else {
        // Up and down both go to the next field, wrapping, with the caret at the end of its text.
        if (pressedKey == 1 || pressedKey == 6) {
          selection = (selection + 1) % ((formFields.length - 3) / 4);
          s = readStringAt(formFields[4 + selection * 4]);
          scroll = s.length();
        } else if (pressedKey == 8 && titleLines[0] != null) {
          // Target 106 saves the track to selectedSlot and goes to scene 1, unless saveTrack
          // already chose its error scene.
          if (formFields[1] == 106) {
            saveTrack(selectedSlot);
            if (nextSceneId < 0) {
              nextSceneId = 1;
            }
          } else {
            nextSceneId = formFields[1];
          }
        } else if ((pressedKey == -7 || pressedKey == -11) && key != -8) {
          // The back target may be -1, which leaves nextSceneId unchanged.
          nextSceneId = formFields[2];
        }
      }
    }
    // The new value is written back before the empty-field check, so the confirm label shows up as
    // soon as the last field is filled.
    writeStringAt(s, formFields[4 + selection * 4]);
    int start;
    for (start = 4; start < formFields.length && readStringAt(formFields[start]).trim().length() > 0; start += 4) {

    }
    if (sceneId == 43) {
      start = formFields.length;
    }
    setTitlesById(
        start < formFields.length && formFields[2] >= 0 ? -1 : 3,
        formFields[2] >= 0 ? 0 : -1);
  }

  /**
   * Sets up the page title with page and page count. With no results it shows a message layout
   * that only allows confirm.
   */
  public final void initTrackList() {
    // The page count rounds up: 45 tracks at 20 per page give 3 pages.
    title = replaceWithInt(getText(84), "<num>", page);
    title = replaceWithInt(title, "<total>",
        (totalTracks + 20 - 1) / 20);
    selection = 0;
    scroll = 0;
    // fetchTrackList sets menuItems to null when the server reports no matches.
    if (menuItems == null) {
      title = getText(98);
      textLines = wrapText(getText(83), viewWidth - 4, 0);
      setTitlesById(3, -1);
    } else {
      setTitlesById(2, 0);
    }
  }

  /**
   * Draws the list, then an info box with the author and the average rating for the selected
   * track. Nothing is added for the previous-page and next-page entries.
   */
  public final void drawTrackList(Graphics g) {
    if (menuItems == null) {
      drawMessage(g);
      return;
    }
    drawList(g, menuItems, selection);
    // The selected index, minus one when a previous-page entry heads the list, gives the track's
    // place on the page; 20 or more is the next-page entry.
    int i = selection;
    // the first entry links to the previous page when there is one
    if (page > firstPage) {
      if (i == 0) {
        return;
      }
      i--;
    }

    if (i >= 20) {
      return;
    }
    String[] lines = wrapText(
        replaceAll(getText(88), "<name>", authors[selection]),
        viewWidth - 4, 0);
    // Box height: one row per author line, plus a star row when the track has votes.
    int h = (rowHeight + 1) * lines.length + 3;
    int w = 0;
    for (int j = 0; j < lines.length; j++) {
      w = Math.max(w, stringWidth(lines[j], 0));
    }
    String str = replaceWithInt(getText(87), "<num>", voteCounts[selection]);
    // whether the stars and the vote count fit on one row
    boolean votesBesideStars = true;
    // Stars and the vote count share a row if 5 star images plus the text fit the screen;
    // otherwise the count goes on its own row below.
    if (voteCounts[selection] > 0) {
      if (votesBesideStars = 6 + 5 * getImageWidth(47) + stringWidth(str, 0) < viewWidth) {
        h += 1 + Math.max(getImageHeight(47), rowHeight);
        w = Math.max(w, 4 + 5 * getImageWidth(47) + stringWidth(str, 0));
      } else {
        h += 2 + getImageHeight(47) + rowHeight;
        w = Math.max(w, Math.max(5 * getImageWidth(47), stringWidth(str, 0)));
      }
    }

    // The box is 8 pixels wider than its content but never wider than the screen.
    w = Math.min(viewWidth, w + 8);
    // Repeats the layout from drawList to find the y of the selected row.
    int n = menuItems.length;
    int step = fontHeight + 1;
    int height = step * n + listPadding(viewWidth);
    int top = fontHeight;
    if (top + height > clipTop) {
      int m = (clipTop - listPadding(viewWidth) - top) / step;
      step = (clipTop - listPadding(viewWidth) - top) / m;
      height = step * m + listPadding(viewWidth);
      if (selection < scroll) {
        scroll = selection;
      }
      if (selection >= scroll + m) {
        scroll = selection - m + 1;
      }
    } else {
      scroll = 0;
    }
    int x = (viewWidth - w) / 2;
    int itemY = top + (fontHeight + (clipTop - height - top) / 2 + (selection - scroll) * step);
    int my = itemY + listPadding(x + w);
    // Top of the box if placed above the row.
    int above = itemY - h - fontHeight;
    // place the info box below the item, or above it when there is more room there
    int sy;
    // Placed below the row unless that would cross clipTop by at least the room above, in which
    // case it goes above, clamped to 0. A box placed below is pushed up to end at clipTop.
    if (my + h > clipTop && my + h - clipTop >= -above) sy = Math.max(above, 0);
    else sy = Math.min(my, clipTop - h);
    g.setColor(26367);
    g.drawRect(x, sy, w - 1, h - 1);
    g.setColor(16777215);
    g.fillRect(x + 1, sy + 1, w - 2, h - 2);
    sy += 2;
    g.setColor(26367);

    for (int j = 0; j < lines.length; j++) {
      drawText(g, lines[j], viewWidth / 2, sy, 17, 0);
      sy += rowHeight + 1;
    }
    if (voteCounts[selection] > 0) {
      int w0 = 5 * getImageWidth(47);
      int h0 = getImageHeight(47);
      // Centres the stars, together with the count when they share a row.
      int sx = (viewWidth - 5 * getImageWidth(47) - (votesBesideStars ? stringWidth(str, 0) - 2 : 0)) / 2;
      g.setColor(16711680);
      // A red bar under the star images shows the average: the width of 5 stars times the sum over
      // 5 times the votes. For stars 50 wide, sum 14 and 4 votes that is 35 pixels, 3.5 stars.
      g.fillRect(sx, sy, w0 * ratingSums[selection] / (5 * voteCounts[selection]), h0);
      for (int j = 0; j < 5; j++) {
        drawImage(g, 47, sx + j * getImageWidth(47), sy, 20);
      }
      int tx;
      int ty;
      // Side by side, the count is centred on the star row; otherwise it sits one pixel below it.
      if (votesBesideStars) {
        tx = sx + (w0 + 2);
        ty = sy + (h0 - rowHeight) / 2;
      } else {
        tx = (viewWidth - stringWidth(str, 0)) / 2;
        ty = sy + (h0 + 1);
      }
      g.setColor(26367);
      drawText(g, str, tx, ty, 20, 0);
    }

  }

  /**
   * Moves through the list, opens a page or starts a download. The page number changes only once
   * the slide-out has finished.
   */
  public final void updateTrackList() {
    if (menuItems != null) {
      animateList(menuItems, selection);
    }
    // With an empty result only confirm works, and it returns to the menu.
    if (nextSceneId < 0) {
      switch (pressedKey) {
        case -11:
        case -7: {
          if (menuItems != null) {
            nextSceneId = 2;
            page = firstPage;
          }
          break;
        }
        case 1: {
          if (menuItems != null) {
            selection = (selection + menuItems.length - 1) % menuItems.length;
          }
          break;
        }
        case 6: {
          if (menuItems != null) {
            selection = (selection + 1) % menuItems.length;
          }
          break;
        }
        case 8: {
          if (menuItems == null) {
            nextSceneId = 2;
            return;
          }
          // The previous-page entry and the next-page entry both start a new fetch in scene 54.
          int j = selection;
          if (page > firstPage) {
            if (j == 0) {
              nextSceneId = 54;
              break;
            }
            j--;
          }
          if (j >= 20) {
            nextSceneId = 54;
            break;
          }
          // A real track: its name goes to string slot 53, which downloadTrack sends.
          writeStringAt(menuItems[selection], 53);
          nextSceneId = 52;
          break;
        }
        default:
          break;
      }
    }
    // Row 0 with a fetch pending can only be the previous-page entry, so the page goes back; any
    // other row means the next page.
    if (transitionReady && nextSceneId == 54) {
      if (selection == 0) {
        page--;
        return;
      }
      page++;
    }
  }

  /**
   * Lists six rating choices for the track whose name is in slot 100. rateTrack sends 5 minus the
   * chosen row, so the first row gives 5 and the last 0.
   */
  public final void initRating() {
    itemOffsets = null;
    title = readStringAt(100);
    selection = 0;
    scroll = 0;
    menuItems = new String[6];
    for (int i = 0; i < 6; i++) {
      menuItems[i] = getText(61 + i);
    }
    setTitlesById(2, 6);
  }

  public final void drawRating(Graphics g) {
    drawList(g, menuItems, selection);

  }

  /**
   * Confirm sends the rating through scene 53; back returns to scene 1 without rating.
   */
  public final void updateRating() {
    animateList(menuItems, selection);
    if (nextSceneId < 0) {
      switch (pressedKey) {
        case -11:
        case -7: {
          nextSceneId = 1;
          break;
        }
        case 1: {
          if (menuItems != null) {
            selection = (selection + menuItems.length - 1) % menuItems.length;
            return;
          }
          break;
        }
        case 6: {
          if (menuItems != null) {
            selection = (selection + 1) % menuItems.length;
            return;
          }
          break;
        }
        case 8: {
          nextSceneId = 53;
          return;
        }
        default:
          break;
      }
    }
  }

  /**
   * Fills the names of the 12 save slots. Each slot's record store is looked up in the list of
   * stores, and the name at the start of its last record is read. Unsaved slots get a default
   * name, and slotSaved marks which slots hold a record.
   */
  public static final void loadSlotNames() {
    slotSaved = new boolean[12];
    slotNames = new String[12];
    // Checking the list first avoids opening a store that does not exist; names is null when there
    // are no stores at all.
    String[] names = RecordStore.listRecordStores();
    for (int i = 0; i < 12; i++) {
      int j = 0;
      if (names != null)
        for (; j < names.length && names[j].compareTo("LineRiderTrack" + i) != 0; j++)
          ;

      if (names != null && j < names.length) {
        try {
          RecordStore rs = RecordStore.openRecordStore(
              "LineRiderTrack" + i, false);
          byte[] r;
          try {
            // The last record id is one less than the next id; that record holds the slot.
            r = rs.getRecord(rs.getNextRecordID() - 1);
          } finally {
            rs.closeRecordStore();
          }
          DataInputStream din = new DataInputStream(
              new ByteArrayInputStream(r));
          // Only the leading name is read; any failure leaves the slot unnamed.
          slotNames[i] = din.readUTF();
        } catch (Exception e) {
        }
      }

      slotSaved[i] = slotNames[i] != null;
      // Slots 0 and 1 get text 124. Slots 2 to 11 get texts 171 to 180, which also name the
      // bundled tracks loadTrack falls back to.
      if (slotNames[i] == null) {
        if (i < 2) {
          slotNames[i] = getText(124);
        } else {
          slotNames[i] = getText(171 + i - 2);
        }
      }
    }
  }

  /**
   * Stores the track name from string slot 53 followed by the TrackScreen state as one record in
   * the slot's record store, created if needed.
   */
  public static final void saveTrack(int slot) {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      dout.writeUTF(readStringAt(53));
      TrackScreen.writeState(dout);
      byte[] r = bout.toByteArray();
      RecordStore rs = RecordStore.openRecordStore(
          "LineRiderTrack" + slot, true);
      try {
        // Overwrites the last record if the store has one, so each slot keeps a single current
        // record.
        if (rs.getNumRecords() > 0) {
          rs.setRecord(rs.getNextRecordID() - 1, r, 0, r.length);
        } else {
          rs.addRecord(r, 0, r.length);
        }
      } finally {
        rs.closeRecordStore();
      }
      TrackScreen.trackUnmodified = true;
      // Remembers the slot, plus one, as the track to restore at the next start.
      saveBuffer[2] = (byte) (slot + 1);
      if (slot < 12) {
        slotNames[slot] = readStringAt(53);
        slotSaved[slot] = true;
      }

    } catch (Exception e) {
      // A failed save shows scene 41, whose confirm returns to the save list.
      if (slot < 12) {
        nextSceneId = 41;
      }
    }

  }

  /**
   * Reads the slot's record into TrackScreen and, for slots below 12, its name into string slot
   * 53. If the store cannot be read, slots 2 to 13 load the bundled track resource 6 plus the slot
   * instead, for example resource 8 for slot 2.
   */
  public static final void loadTrack(int slot) {
    // Cleared first, so a loaded slot is never treated as a downloaded track.
    TrackScreen.downloadedTrack = false;
    TrackScreen.dragging = false;
    try {
      RecordStore rs = RecordStore.openRecordStore(
          "LineRiderTrack" + slot, false);
      byte[] r;
      try {
        r = rs.getRecord(rs.getNextRecordID() - 1);
      } finally {
        rs.closeRecordStore();
      }
      if (r != null && r.length > 0) {
        DataInputStream din = new DataInputStream(
            new ByteArrayInputStream(r));
        // For slots 12 and above the name is read and discarded, keeping the stream at the state
        // data.
        if (slot < 12) {
          writeStringAt(din.readUTF(), 53);
        } else {
          din.readUTF();
        }

        TrackScreen.readState(din);
        TrackScreen.trackUnmodified = true;
        return;
      }

    } catch (Exception e) {
      // slots never saved fall back to the bundled tracks
      if (slot >= 2 && slot - 2 < 12) {
        writeStringAt(getText(171 + slot - 2), 53);

        try {
          // A bundled resource has no leading name, so its bytes go straight to readState.
          TrackScreen.readState(new DataInputStream(
              new ByteArrayInputStream(loadResourceBytes(6 + slot))));
        } catch (Exception e2) {
        }
      }
      // The track counts as unmodified even when the fallback failed.
      TrackScreen.trackUnmodified = true;
    }
  }

  /**
   * One slot list serves three scenes: 19 saves, 20 loads and 1005 picks a track to upload. They
   * differ in title and soft keys.
   */
  public final void initSlots() {
    if (sceneId == 19) {
      title = getText(119);
    } else if (sceneId == 1005) {
      title = getText(68);
    } else {
      title = getText(120);
    }
    selection = 0;
    scroll = 0;
    itemOffsets = null;
    if (sceneId == 19) {
      setTitlesById(4, 0);
    } else if (sceneId == 1005) {
      // Slots 0 and 1 with no record have nothing to load, so the confirm label is hidden; the
      // check uses slot 0 because the list starts there.
      setTitlesById(
          (selection < 2 && !slotSaved[selection]) ? -1 : 2,
          0);
    } else {
      setTitlesById(
          (selection < 2 && !slotSaved[selection]) ? -1 : 5,
          0);
    }
  }

  public final void drawSlots(Graphics g) {
    drawList(g, slotNames, selection);
  }

  /**
   * Moves through the 12 slots and acts on confirm. Saving goes to a form or an overwrite
   * question; loading or uploading sets trackToLoad and opens the loading screen.
   */
  public final void updateSlots() {
    animateList(slotNames, selection);
    if (nextSceneId < 0) {
      switch (pressedKey) {
        case -11:
        case -7: {
          // Back returns to scene 1. From the upload list it goes to the menu and cancels the
          // pending upload.
          nextSceneId = 1;
          if (sceneId == 1005) {
            uploadAfterLoad = false;
            nextSceneId = 2;
          }
          break;
        }
        case 1: {
          // Each move updates the confirm label for the slot now selected on the load and upload
          // lists.
          selection = (selection + 12 - 1) % 12;
          if (sceneId == 20) {
            setTitlesById((selection < 2 && !slotSaved[selection]) ? -1 : 5, 0);
            return;
          }
          if (sceneId == 1005) {
            setTitlesById((selection < 2 && !slotSaved[selection]) ? -1 : 2, 0);
            return;
          }
          break;
        }
        case 6: {
          selection = (selection + 1) % 12;
          if (sceneId == 20) {
            setTitlesById((selection < 2 && !slotSaved[selection]) ? -1 : 5, 0);
            return;
          }
          if (sceneId == 1005) {
            setTitlesById((selection < 2 && !slotSaved[selection]) ? -1 : 2, 0);
            return;
          }
          break;
        }
        case 8: {
          selectedSlot = selection;
          // Saving to an empty slot 0 or 1 opens the name form directly; any other slot first asks
          // in scene 25.
          if (sceneId == 19) {
            if (selection < 2 && !slotSaved[selection]) {
              nextSceneId = 26;
              return;
            }
            nextSceneId = 25;
            return;
          }
          // Empty slots 0 and 1 cannot be loaded; slots 2 to 11 always can, through the bundled
          // fallback.
          if (selection < 2 && !slotSaved[selection]) {
            break;
          }
          // Encoded as slot plus one, because 0 means no track to load.
          trackToLoad = selection + 1;
          nextSceneId = 9;
          if (sceneId == 1005) {
            uploadAfterLoad = true;
            return;
          }
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Five choices. Row 0 matches saveBuffer[1] being 1; rows 1 to 4 match soundChoice 0 to 3.
   */
  public final void initModeSelect() {
    title = getText(102);
    selection = TrackScreen.soundChoice + 1;
    if (saveBuffer[1] == 1) {
      selection = 0;
    }
    menuItems = new String[5];
    menuItems[0] = getText(125);
    menuItems[1] = getText(126);
    for (int i = 0; i < 3; i++) {
      menuItems[i + 2] = replaceWithInt(getText(127),
          "<num>", i + 1);
    }
    scroll = 0;
    itemOffsets = null;
    setTitlesById(2, 0);
  }

  public final void drawModeSelect(Graphics g) {
    drawList(g, menuItems, selection);
  }

  /**
   * Up and down wrap over five rows. Confirm stores the choice, and confirm or back leads to scene
   * 1.
   */
  public final void updateModeSelect() {
    animateList(menuItems, selection);
    if (nextSceneId < 0) {
      switch (pressedKey) {
        case -11:
        case -7: {
          break;
        }
        case 1: {
          // Adding 4 modulo 5 moves up one row with wrap, so row 0 goes to row 4.
          selection = (selection + 3 + 1) % 5;
          return;
        }
        case 6: {
          selection = (selection + 1) % 5;
          return;
        }
        case 8: {
          // Row 0 sets saveBuffer[1] to 1 and keeps soundChoice; any other row sets it to 0 and
          // stores the row minus one.
          saveBuffer[1] = (byte) (selection > 0 ? 0 : 1);
          if (selection > 0) {
            TrackScreen.soundChoice = selection - 1;
          }
          break;
        }
        default:
          return;
      }
      // Reached by confirm and back; other keys have already returned.
      nextSceneId = 1;
    }
  }

  /**
   * Lists the 24 level names, starting at the first level not completed at or after the current
   * one.
   */
  public final void initLevels() {
    title = getText(33);
    // start at the first level not yet completed
    selection = TrackScreen.levelIndex;
    // A nonzero saveBuffer[335 + i] marks level i as completed.
    while (selection < 24 && saveBuffer[335 + selection] != 0) {
      selection++;
    }
    // If every level from the current one on is completed, the list starts at level 0.
    if (selection >= 24) {
      selection = 0;
    }
    menuItems = new String[24];
    for (int i = 0; i < 24; i++) {
      menuItems[i] = getText(147 + i);
    }
    scroll = 0;
    itemOffsets = null;
    setTitlesById(2, 0);
  }

  /**
   * Adds a check image next to the name of each completed level on screen. It uses the offsets
   * drawList has just updated, so it must run after drawList.
   */
  public final void drawLevels(Graphics g) {
    drawList(g, menuItems, selection);
    // Repeats drawList's layout so the images line up with the rows.
    int visible = menuItems.length;
    int step = fontHeight + 1;
    int height = step * visible + listPadding(viewWidth);
    int y = fontHeight;
    boolean vscroll = false;
    if (y + height > clipTop) {
      vscroll = true;
      visible = (clipTop - listPadding(viewWidth) - y) / step;
      step = (clipTop - listPadding(viewWidth) - y) / visible;
      height = step * visible + listPadding(viewWidth);
    }

    y += fontHeight + (clipTop - height - y) / 2;
    // mark completed levels next to their names
    for (int i = scroll; i < scroll + visible; i++) {
      if (saveBuffer[335 + i] != 0) {
        // The image goes right of the name as it slides, or left of it when it would run past the
        // right edge or into the scroll bar.
        int x = itemOffsets[i][0] +
            stringWidth(menuItems[i], 1) + 1;
        if (x + getImageWidth(46) >
            viewWidth - (vscroll ? 4 : 0)) {
          x = itemOffsets[i][0] - getImageWidth(46) - 1;
        }

        drawImage(g, 46, x,
            y + listPadding(x) - fontHeight, 20);
      }
      y += step;
    }

  }

  /**
   * Back stores the highlighted level as the current one. Confirm encodes the level for the
   * loading screen, showing the level hint first when it applies.
   */
  public final void updateLevels() {
    animateList(menuItems, selection);
    if (nextSceneId < 0) {
      switch (pressedKey) {
        case -11:
        case -7: {
          TrackScreen.levelIndex = selection;
          nextSceneId = 2;
          break;
        }
        case 1: {
          selection = (selection + 24 - 1) % 24;
          return;
        }
        case 6: {
          selection = (selection + 1) % 24;
          return;
        }
        case 8: {
          // Level 0 becomes -1 and level 5 becomes -6; updateLoading reverses this.
          trackToLoad = -1 - selection;
          // While saveBuffer[5] is 0, the hint in scene 16 appears once before the first level is
          // loaded.
          if (saveBuffer[5] == 0 &&
              !levelHintShown) {
            nextSceneId = 16;
            levelHintShown = true;
            return;
          }
          nextSceneId = 9;
          return;
        }
        default:
          break;
      }
    }
  }

  /**
   * Runs on the worker thread started by updateConnecting and picks the request from the scene the
   * user is waiting in. Other scenes do nothing.
   */
  public final void run() {
    if (sceneId == 51) {
      uploadTrack();
    } else if (sceneId == 52) {
      downloadTrack();
    } else if (sceneId == 53) {
      rateTrack();
    } else if (sceneId == 54) {
      fetchTrackList();
    }
  }

  /**
   * Fetches the track named in string slot 53. On a good reply it loads the bytes after the 3-byte
   * header and goes to scene 1; otherwise it goes to error scene 11.
   */
  public static final void downloadTrack() {
    // The request number is copied before the slow call; a different value afterwards means the
    // user cancelled, so state is left alone.
    int cnt = requestId;
    String name = readStringAt(53);
    byte[] r = httpGet(
        "www.tracks.example/linerider/track.aspx?name=" +
            name,
        cnt);
    if (cnt != requestId) {
      return;
    }
    // a valid reply starts with "OK"
    if (r == null || r.length <= 2 || r[0] != 79 ||
        r[1] != 75) {
      nextSceneId = 11;
      return;
    }

    // The name is kept in slot 100, where the rating screen and its messages read it.
    writeStringAt(readStringAt(53), 100);
    // Skips the 3 header bytes; a reply of exactly 3 bytes would give an empty track and is
    // rejected by the length check above.
    byte[] b2 = new byte[r.length - 3];
    System.arraycopy(r, 3, b2, 0, b2.length);
    try {
      TrackScreen.loadFromBytes(b2);
      TrackScreen.downloadedTrack = true;
      // A downloaded track starts over from the main menu's first entry.
      menuIndex = 0;
      menuSelection = 0;
      TrackScreen.mode2 = 2;
      nextSceneId = 1;
    } catch (Exception e) {
      nextSceneId = 11;
    }

  }

  /**
   * Sends the rating (5 minus the selected row) for the track in slot 100, adding the stored id
   * from slot 6 when there is one, then shows the thank-you message in scene 49.
   */
  public static final void rateTrack() {
    int cnt = requestId;
    byte[] r = httpGet(
        "www.tracks.example/linerider/rate.aspx?rt=" + (
            5 - selection) + "&name=" +
            readStringAt(100) + (
                readStringAt(6).length() <= 0 ? "" :
                    "&id=" +
                        readStringAt(6)),
        cnt);
    if (cnt != requestId) {
      return;
    }
    if (r == null || r.length < 2 || r[0] != 79 ||
        r[1] != 75) {
      nextSceneId = 11;
      return;
    }

    // Without a stored id, the reply after its 3-byte header is kept as the id in slot 6 for later
    // requests.
    if (readStringAt(6).length() <= 0) {
      String str = "";
      for (int i = 0; i < r.length; i++) {
        str += (char) r[i];
      }

      writeStringAt(str.substring(3), 6);
    }

    nextSceneId = 49;
  }

  /**
   * Fetches one page of up to 20 tracks, sorted by the chosen online menu entry, and parses it
   * into the parallel list arrays. Then it shows the list in scene 50.
   */
  public static final void fetchTrackList() {
    int cnt = requestId;
    String url = "www.tracks.example/linerider/tracks.aspx?sort=" +
        (menuSelection - 1);
    // Reached through the search form, so the search terms are added.
    if (menus[menuIndex][menuSelection][1] == 43) {
      url += "&name=" + readStringAt(194) +
          "&nick=" +
          readStringAt(241);
    }
    byte[] r = httpGet(url + "&p=" +
        page +
        "&c=" + 20, cnt);

    if (cnt != requestId) {
      return;
    }
    if (r == null || r.length < 2 || r[0] != 79 ||
        r[1] != 75) {
      nextSceneId = 11;
      return;
    }

    String resp = "";
    for (int i = 0; i < r.length; i++) {
      resp += (char) r[i];
    }

    // reply: "OK|total|" header line, then one "name|author|votes|[ratingSum|]" line per track
    totalTracks = Integer.parseInt(resp.substring(3,
        resp.indexOf('|', 3)));
    if (totalTracks > 0) {
      itemOffsets = null;
      // Row count: tracks left on this page plus the previous-page and next-page entries. With 45
      // tracks, page 2 gives 20 + 1 + 1 = 22 rows and page 3 gives 5 + 1 = 6.
      int m = Math.min(20,
          totalTracks - (page - firstPage) * 20);
      if (page > firstPage) {
        m++;
      }
      if ((page - firstPage + 1) * 20 < totalTracks) {
        m++;
      }
      menuItems = new String[m];
      authors = new String[m];
      ratingSums = new int[m];
      voteCounts = new int[m];
      int nextEol = 0;
      int nextBar = 0;
      // Skips the header line so parsing starts at the first track line.
      nextEol = resp.indexOf('\n', 0) + 1;
      for (int i = 0; i < m; i++) {
        // The previous-page and next-page entries take labels from texts 85 and 86 and zero votes,
        // so they never get stars.
        if (i == 0 && page > firstPage) {
          menuItems[0] = getText(85);
          voteCounts[0] = 0;
        } else if (i == m - 1 && (page - firstPage + 1) * 20 < totalTracks) {
          menuItems[i] = getText(86);
          voteCounts[i] = 0;
        } else {
          // Reads name, author and vote count up to each '|'; the rating sum follows only when
          // there are votes.
          nextBar = resp.indexOf('|', nextEol);
          menuItems[i] = resp.substring(nextEol,
              nextBar);
          nextEol = nextBar + 1;
          nextBar = resp.indexOf('|', nextEol);
          authors[i] = resp.substring(nextEol,
              nextBar);
          nextEol = nextBar + 1;
          nextBar = resp.indexOf('|', nextEol);
          voteCounts[i] = Integer.parseInt(resp.substring(
              nextEol, nextBar));
          if (voteCounts[i] > 0) {
            nextEol = nextBar + 1;
            nextBar = resp.indexOf('|', nextEol);
            ratingSums[i] = Integer.parseInt(resp.substring(
                nextEol, nextBar));
          }

          // Skips to the next line.
          nextEol = resp.indexOf('\n', nextEol) + 1;
        }
      }

    } else {
      menuItems = null;
    }

    nextSceneId = 50;
  }

  /**
   * Performs a GET and returns the whole reply body. It returns null on an exception or a body
   * shorter than the content length, and stops early if requestId changes from cnt.
   */
  public static final byte[] httpGet(String url, int cnt) {
    byte r[] = null;
    ByteArrayOutputStream bos = null;
    HttpConnection con = null;
    InputStream in;
    byte[] data;
    int i = 0;
    int msgLen = 0;
    in = null;
    // Reset per request so the length check below sees only this reply.
    bytesReceived = 0;
    // Each space becomes %20, so names with spaces can go in the query.
    while (
    (i = url.indexOf(' ')) >= 0) {
      url = url.substring(0, i) + "%20" +
          url.substring(i + 1);
    }

    try {
      // Mode 1 is Connector.READ, and true asks for timeout exceptions.
      con = (HttpConnection) Connector.open(
          "http://" + url, 1, true);
      // The length header; -1 when unknown, in which case the final check never discards the
      // reply.
      msgLen = (int) con.getLength();
      // Returns at once if the user cancelled during the connect.
      if (cnt != requestId) {

        try {
          con.close();
        } catch (Exception e) {
        }
        return null;
      }

      in = con.openInputStream();
      data = new byte[1024];
      bos = new ByteArrayOutputStream();
      i = 1;
      // Reads 1 KB at a time until end of stream, when read returns -1, or until the request is
      // cancelled.
      while (i > 0 && cnt == requestId) {
        if ((i = in.read(data)) > 0 && cnt == requestId) {
          bytesReceived += i;
          bos.write(data, 0, i);
        }

        Thread.yield();
      }

      r = bos.toByteArray();
    } catch (Exception e) {
      r = null;
    }
    // Each close has its own try, so a missing or failing stream does not skip the other close.
    try {
      in.close();
    } catch (Exception e) {
    }
    try {
      con.close();
    } catch (Exception e) {
    }
    // a truncated reply is discarded
    if (bytesReceived < msgLen) {
      r = null;
    }

    return r;
  }

  /**
   * Posts the serialized track state, with name, nickname and stored id in the query, and reads
   * the reply. An OK reply stores a new id and shows scene 44. Error code 1 or 2 sends the user
   * back to the name or nickname form through scenes 45 and 46. Other failures show scene 11.
   */
  public static final void uploadTrack() {
    int cnt = requestId;
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(bout);
    // The body is built before connecting, so the connection is open only during the transfer.
    TrackScreen.writeState(dout);
    byte[] r = bout.toByteArray();

    try {
      bout.close();
    } catch (Exception e) {
    }

    try {
      dout.close();
    } catch (Exception e) {
    }

    HttpConnection con = null;
    OutputStream out = null;
    try {
      String url = "http://www.tracks.example/linerider/upload.aspx?name=" +
          readStringAt(53) + "&nick=" +
          readStringAt(147) +
          (readStringAt(6).length() > 0 ? "&id=" +
              readStringAt(6) : "");
      // Spaces in name, nickname or id become %20.
      int i = 0;
      while ((i = url.indexOf(' ')) >= 0)
        url = url.substring(0, i) + "%20" + url.substring(i + 1);
      // Mode 3 is READ_WRITE, needed to send a body and then read the reply.
      con = (HttpConnection) Connector.open(url, 3,
          true);
      con.setRequestMethod(HttpConnection.POST);
      con.setRequestProperty("Content-Type",
          "application/octet-stream");
      out = con.openOutputStream();
      out.write(r);
    } catch (Exception e) {
    }

    // If the connection or the write failed, out is null and this close fails quietly; reading the
    // reply then fails and the upload counts as failed.
    try {
      out.close();
    } catch (Exception e) {
    }

    boolean ok = false;
    InputStream in = null;
    try {
      // A cancel during the write stops here, before the reply is read.
      if (cnt != requestId) {

        try {
          con.close();
        } catch (Exception e) {
        }
        return;
      }
      in = con.openInputStream();
      byte[] data = new byte[2048];
      int i = 1;
      int len = 0;
      long t = System.currentTimeMillis();
      // read the reply for at most ten seconds
      while (i > 0 && len < data.length && cnt == requestId &&
          t + 10000 > System.currentTimeMillis()) {
        // Fills one 2 KB buffer; the loop ends at end of stream, a full buffer, a cancel or after
        // 10 seconds.
        if ((i = in.read(data, len, data.length - len)) > 0) {
          len += i;
        }

        Thread.yield();
      }

      System.out.println("Response+R" + new String(data, 0, len));
      // Each byte becomes one char, enough for the reply markers and ids.
      String str = "";
      for (int k = 0; k < len; k++) {
        str += (char) data[k];
      }

      // On "OK|" the id runs from after the marker to the next '|'. It is kept only if none is
      // stored yet.
      if ((i = str.indexOf("OK|")) >= 0) {
        ok = true;
        if (readStringAt(6).length() <= 0) {
          int j = i + 3;
          writeStringAt(str.substring(j, str.indexOf('|', j)),
              6);
        }
      } else if ((i = str.indexOf("ER|")) >= 0) {
        // After "ER|", a field longer than 7 characters is an id, kept if none is stored, and the
        // error code follows it. Otherwise the code comes right after the marker.
        i += 3;
        int n = str.indexOf('|', i);
        if (i + 7 < n) {
          if (readStringAt(6).length() <= 0) {
            writeStringAt(str.substring(i, n), 6);
          }

          i = n + 1;
        }

        // A reply cut off before the code throws here and counts as a plain failure.
        if (str.charAt(i) == '1') {
          nextSceneId = 45;
        }

        if (str.charAt(i) == '2') {
          nextSceneId = 46;
        }
      }

    } catch (Exception e) {
      ok = false;
    }

    try {
      in.close();
    } catch (Exception e) {
    }

    try {
      con.close();
    } catch (Exception e) {
    }

    // A cancelled upload changes no scene. The generic error is shown only if no specific error
    // scene was set and the user is still waiting in scene 51.
    if (cnt == requestId) {
      if (ok) {
        nextSceneId = 44;
      } else if (nextSceneId < 0 && sceneId == 51) {
        nextSceneId = 11;
      }
    }
  }
}
