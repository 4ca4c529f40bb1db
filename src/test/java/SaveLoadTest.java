import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Saving and loading tracks in the twelve slots, the name form, autosave on exit and restore. */
public class SaveLoadTest {

    private static File newHome() throws Exception {
        return Files.createTempDirectory("home").toFile();
    }

    /** Starts the MIDlet; a phone starts with no track pending, a start in this JVM keeps the last. */
    private static void start(File home) throws Exception {
        GameDriver.start(home);
        MenuScreen.trackToLoad = 0;
    }

    /** From the intro: on to the menu (or the restored track), Original tracks, past the hints. */
    private static void toEditor() {
        // Up to nine presses get through the intro, the menu, Original tracks and the hints. A
        // restored track goes straight to the editor and ends the loop sooner.
        for (int i = 0; i < 9 && GameResources.sceneId != 1; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals(1, GameResources.sceneId);
    }

    @Test
    public void savesThroughTheNameFormAndLoadsBack() throws Exception {
        start(newHome());
        toEditor();
        TrackScreen.addSegment(-40, 10, 60, 30, 0);
        TrackScreen.addSegment(60, 30, 160, 90, 1);
        short[] track = TrackScreen.segments.clone();
        // Side menu, Save, slot 1: empty, so straight to the name form.
        GameDriver.press(GameDriver.SOFT_LEFT, GameDriver.FIRE);
        GameDriver.waitScene(19);
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitScene(26);
        // '2' (50) gives "A". Ten idle ticks commit it, then two more presses give "b", making
        // "Ab".
        GameDriver.press(50);
        GameDriver.ticks(10);
        GameDriver.press(50, 50, GameDriver.FIRE);
        GameDriver.waitScene(1);
        // The byte reads 2 after a save to slot 1 and 13 after the autosave below.
        assertEquals(2, GameResources.saveBuffer[2]);
        // Delete all, then Load slot 1.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(0, TrackScreen.segments.length);
        GameDriver.press(GameDriver.SOFT_LEFT, GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitScene(20);
        assertEquals("Ab", MenuScreen.slotNames[1]);
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitScene(1);
        assertArrayEquals(track, TrackScreen.segments);
        assertEquals("Ab", GameResources.readStringAt(53));
        // Slot 2, never saved, loads its bundled example track with its name.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(20);
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitScene(1);
        assertEquals(GameResources.getText(171), GameResources.readStringAt(53));
        assertFalse(TrackScreen.segments.length == 0 || Arrays.equals(track, TrackScreen.segments));
    }

    @Test
    public void autosavesOnExitAndRestoresOnNextStart() throws Exception {
        File home = newHome();
        start(home);
        toEditor();
        TrackScreen.addSegment(0, 0, 120, 40, 0);
        short[] track = TrackScreen.segments.clone();
        // Side menu Exit, yes to leaving unsaved, then Exit from the main menu.
        GameDriver.press(GameDriver.SOFT_LEFT, GameDriver.UP, GameDriver.FIRE, GameDriver.SOFT_LEFT);
        GameDriver.waitScene(2);
        GameDriver.press(GameDriver.UP, GameDriver.FIRE);
        GameDriver.ticks(15);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForExit();

        start(home);
        // The restored track is held, but only entering the editor puts it into segments.
        assertEquals(13, GameResources.saveBuffer[2]);
        assertFalse(Arrays.equals(track, TrackScreen.segments));
        toEditor();
        assertArrayEquals(track, TrackScreen.segments);
    }

    @Test
    public void multiTapEntry() throws Exception {
        start(newHome());
        // An empty name makes the form open blank, with no title line.
        GameResources.writeStringAt("", 53);
        GameResources.nextSceneId = 26;
        GameDriver.waitScene(26);
        assertNull(GameResources.titleLines[0]);
        // Repeated presses cycle the letters, upper case first; a pause or another key moves on.
        GameDriver.press(50, 50);
        GameDriver.ticks(10);
        // 2,2 then a pause gives "B". Then 2,2,2 gives "c", 3 gives "d", '#' a space, and five
        // presses of 9 give "9".
        GameDriver.press(50, 50, 50, 51, 35, 57, 57, 57, 57, 57);
        assertEquals("Bcd 9", GameResources.readStringAt(53));
        assertNotNull(GameResources.titleLines[0]);
        // Left moves the caret, clear deletes before it, a new letter goes in at the caret.
        GameDriver.press(GameDriver.LEFT, GameDriver.LEFT, GameDriver.CLEAR, 56);
        assertEquals("Bct 9", GameResources.readStringAt(53));
        // At most 15 letters.
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT);
        // Twelve presses, but the 5-letter name takes only 10 more to reach 15.
        for (int i = 0; i < 12; i++) {
            GameDriver.press(49);
        }
        assertEquals("Bct 91111111111", GameResources.readStringAt(53));
        // Confirm needs a non-empty name.
        for (int i = 0; i < 15; i++) {
            GameDriver.press(GameDriver.CLEAR);
        }
        GameDriver.press(GameDriver.FIRE);
        assertNull(GameResources.titleLines[0]);
        assertEquals(26, GameResources.sceneId);
    }

    @Test
    public void stateRoundTripAndStringSlots() throws Exception {
        start(newHome());
        // Negative coordinates and low bytes that carry survive; a broken line is saved whole.
        TrackScreen.segments = new short[0];
        TrackScreen.addSegment(-300, -129, 255, 256, 0);
        TrackScreen.addSegment(255, 256, -1000, 5000, 5);
        TrackScreen.segments[11] = 9;
        TrackScreen.startX = -350;
        TrackScreen.startY = -700;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TrackScreen.writeState(new DataOutputStream(out));
        short[] saved = TrackScreen.segments.clone();
        // A broken line, kind 9, is written back as its unbroken kind 5.
        saved[11] = 5;
        TrackScreen.segments = new short[0];
        TrackScreen.loadFromBytes(out.toByteArray());
        assertArrayEquals(saved, TrackScreen.segments);
        assertEquals(-350, TrackScreen.startX);
        assertEquals(-700, TrackScreen.startY);

        // A string slot is 47 bytes: 15 three-byte letters fit, a longer text reads back empty
        // and never spills into the next slot.
        String fifteen = new String(new char[15]).replace('\0', '\u8df3');
        GameResources.writeStringAt("x", 100);
        GameResources.writeStringAt(fifteen, 53);
        assertEquals(fifteen, GameResources.readStringAt(53));
        GameResources.writeStringAt(fifteen + "a", 53);
        assertEquals("", GameResources.readStringAt(53));
        assertEquals("x", GameResources.readStringAt(100));
    }
}
