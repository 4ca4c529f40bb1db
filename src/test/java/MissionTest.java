import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Missions: a level chosen, ridden to completion and kept; the rules of finishing and breaking. */
public class MissionTest {

    @Test
    public void ridesFirstLevelToCompletionAndKeepsTheMark() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // A fresh home, so the level mark starts at 0 and can be checked after a restart in the
        // same home.
        GameDriver.startToMenu(home);
        // Missions, then level 1; with info on the mission hint comes first.
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitScene(22);
        assertEquals(0, MenuScreen.selection);
        GameDriver.press(GameDriver.FIRE, GameDriver.FIRE);
        GameDriver.waitScene(1);
        // Level 1 loads three fixed lines: 3 × 7 = 21 shorts.
        assertEquals(21, TrackScreen.fixedLength);

        // The character '0' is key code 48.
        GameDriver.press('0');
        for (int i = 0; i < 200 && TrackScreen.successTimer < 0; i++) {
            GameDriver.tick();
        }
        // Kind 5 of the second record (short 11) has become 9, the broken kind.
        assertEquals(9, TrackScreen.segments[11]);
        assertTrue(TrackScreen.successTimer >= 0);
        // Completion marks live at 335 + level index; level 1 is index 0.
        assertEquals(1, GameResources.saveBuffer[335]);

        // Stop, open the side menu: it opens on Delete all (13), then Back to menu (14).
        GameDriver.press(GameDriver.SOFT_RIGHT, GameDriver.SOFT_LEFT);
        assertEquals(13, TrackScreen.menuItem);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(14, TrackScreen.menuItem);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(22);
        assertEquals(1, MenuScreen.selection);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitScene(2);
        // Back in the main menu, two presses of up reach Exit, whose first entry quits. The
        // restart then reads the mark from the file store.
        GameDriver.press(GameDriver.UP, GameDriver.UP, GameDriver.FIRE);
        GameDriver.ticks(15);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForExit();
        GameDriver.start(home);
        assertEquals(1, GameResources.saveBuffer[335]);
    }

    /** The level of the placeholder missions: a slope, a breakable line, a finish floor. */
    private static void level() {
        TrackScreen.segments = new short[0];
        TrackScreen.fixedLength = 0;
        TrackScreen.addSegment(0, 0, 150, 50, 0);
        TrackScreen.addSegment(80, 0, 80, 30, 5);
        TrackScreen.addSegment(150, 50, 450, 50, 4);
        TrackScreen.fixedLength = TrackScreen.segments.length;
    }

    private static boolean achieved() {
        // A zeroed 359-byte buffer and a timer of -1, so only this call can set either.
        GameResources.saveBuffer = new byte[359];
        TrackScreen.successTimer = -1;
        TrackScreen.checkMissionComplete();
        return TrackScreen.successTimer == 0 && GameResources.saveBuffer[335 + TrackScreen.levelIndex] == 1;
    }

    @Test
    public void finishNeedsEveryLineBrokenAndTheRiderAtRestOnIt() {
        level();
        // Index 23 makes the mark byte 358, the last in the buffer.
        TrackScreen.levelIndex = 23;
        // Equal current and previous positions put the rider at rest. There are ten points (20
        // coordinates).
        TrackScreen.pointPos = new int[20];
        TrackScreen.prevPos = new int[20];
        TrackScreen.finishTouched = true;
        Stick.snapped = false;
        assertTrue(!achieved());
        TrackScreen.segments[11] = 9;
        assertTrue(achieved());
        // A user's breakable line is not counted.
        TrackScreen.addSegment(200, 0, 200, 30, 5);
        assertTrue(achieved());
        // A step of 21 in the last coordinate counts as moving; 20 still counts as at rest.
        TrackScreen.prevPos[19] = 21;
        assertTrue(!achieved());
        TrackScreen.prevPos[19] = 20;
        assertTrue(achieved());
        TrackScreen.finishTouched = false;
        assertTrue(!achieved());
        TrackScreen.finishTouched = true;
        Stick.snapped = true;
        assertTrue(!achieved());
        Stick.snapped = false;
        TrackScreen.fixedLength = 0;
        assertTrue(!achieved());
        // Put back for later tests in the same JVM.
        TrackScreen.levelIndex = 0;
    }

    @Test
    public void ridersRigidLinksBreakOnlyBreakableLinesTheyCross() {
        TrackScreen.startX = 0;
        TrackScreen.startY = 0;
        TrackScreen.resetRider();
        TrackScreen.segments = new short[0];
        // Across the sled's rigid link from (0,0) to (0,10); a solid line there; one crossing
        // only the elastic links from the sled's nose (35,0) to the hands (23,-10).
        TrackScreen.addSegment(-10, 5, 10, 5, 5);
        TrackScreen.addSegment(-10, 4, 10, 4, 0);
        TrackScreen.addSegment(26, -4, 40, -4, 5);
        TrackScreen.breakSegments();
        // Only the breakable line crossed by the rigid link becomes 9. The solid line stays 0, and
        // the one crossed only by elastic links stays 5.
        assertEquals(9, TrackScreen.segments[4]);
        assertEquals(0, TrackScreen.segments[11]);
        assertEquals(5, TrackScreen.segments[18]);
        assertTrue(TrackScreen.sparks.length > 0);
    }

    @Test
    public void deleteAllAndEraseKeepTheFixedLines() {
        level();
        short[] fixed = TrackScreen.segments;
        TrackScreen.addSegment(60, 0, 60, 40, 0);
        // Everything after the first fixedLength shorts goes.
        TrackScreen.clearTrack();
        assertArrayEquals(fixed, TrackScreen.segments);

        // The cursor on the slope and on a user line across it: only the user line goes.
        TrackScreen.addSegment(60, 0, 60, 40, 0);
        TrackScreen.zoom = 16;
        TrackScreen.cursorX = 60;
        TrackScreen.cursorY = 20;
        TrackScreen.eraseSegments();
        assertArrayEquals(fixed, TrackScreen.segments);
        // At x 80 the cursor is on the fixed breakable line, which erasing leaves in place.
        TrackScreen.cursorX = 80;
        TrackScreen.eraseSegments();
        assertArrayEquals(fixed, TrackScreen.segments);

        TrackScreen.fixedLength = 0;
        TrackScreen.clearTrack();
        assertEquals(0, TrackScreen.segments.length);
    }
}
