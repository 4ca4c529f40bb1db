import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The track editor and the ride: drawing by keys, the editing rules, the rider and the fixed-point maths. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorRideTest {

    /**
     * Key codes for the number keys are their ASCII characters: '5' is 53, '0' is 48, '*' is 42
     * and '#' is 35.
     */
    private static final int FIVE = 53, ZERO = 48, STAR = 42, POUND = 35;

    /**
     * Shared by all tests of the class, so the game is started once and later tests reuse its host
     * and its static state.
     */
    private static boolean started;

    /** Starts the game once for this class; the job test runs first and takes the user's way. */
    private static void start() throws Exception {
        if (!started) {
            started = true;
            GameDriver.start(Files.createTempDirectory("home").toFile());
        }
    }

    /**
     * Lays one level floor from x -100 to 600 at y 0, drops the rider from height units above it,
     * and runs 60 physics steps. Returns whether a kind 1 stick snapped.
     */
    private static boolean dropOntoFloor(int height) {
        TrackScreen.segments = new short[0];
        TrackScreen.addSegment(-100, 0, 600, 0, 0);
        TrackScreen.startX = 0;
        // The y axis grows downward, so a negative startY puts the rider above the floor.
        TrackScreen.startY = -height;
        TrackScreen.resetRider();
        // Called only after the track and the rider have been replaced, so the steps below use
        // this floor.
        TrackScreen.rebuildNearList();
        for (int i = 0; i < 60; i++) {
            TrackScreen.simulate();
        }
        return Stick.snapped;
    }

    /**
     * Holds a key for a number of ticks. The extra tick after the release lets the game see the
     * key go up.
     */
    private static void hold(int key, int ticks) {
        LineRider.gameScreen.keyPressed(key);
        GameDriver.ticks(ticks);
        LineRider.gameScreen.keyReleased(key);
        GameDriver.tick();
    }

    /**
     * Each line is a record of seven shorts. This copies the first five: x1, y1, x2, y2 and kind.
     * For example, record(2) is shorts 14 to 18.
     */
    private static short[] record(int index) {
        return Arrays.copyOfRange(TrackScreen.segments, index * 7, index * 7 + 5);
    }

    private static void cursor(int x, int y) {
        TrackScreen.cursorX = x;
        TrackScreen.cursorY = y;
    }

    @Test
    public void drawsTwoLinesByKeysAndRidesThem() throws Exception {
        start();
        // A hint index of 0 makes the four first-time hints show again.
        MenuScreen.hintIndex = 0;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(2);
        GameDriver.ticks(15);
        // Original tracks shows the four first-time hints (info is on), then the empty editor.
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < 4; i++) {
            GameDriver.waitScene(3);
            GameDriver.press(GameDriver.SOFT_LEFT);
        }
        GameDriver.waitScene(1);
        assertEquals(4, MenuScreen.hintIndex);
        assertEquals(0, TrackScreen.segments.length);
        assertEquals(2, TrackScreen.menuPage);

        // 5 anchors, the cursor keys drag, 5 places and chains, 5 twice ends.
        int x = TrackScreen.cursorX, y = TrackScreen.cursorY;
        GameDriver.press(FIVE);
        hold(GameDriver.RIGHT, 10);
        hold(GameDriver.DOWN, 5);
        GameDriver.press(FIVE);
        hold(GameDriver.RIGHT, 12);
        GameDriver.press(FIVE, FIVE);
        short[] s = TrackScreen.segments;
        // Two lines of seven shorts each make 14.
        assertEquals(14, s.length);
        assertFalse(TrackScreen.dragging);
        // The first line starts at the cursor. Ten ticks right and five down move its end more
        // than 30 and 10 units.
        assertTrue(s[0] == x && s[1] == y && s[2] > x + 30 && s[3] > y + 10);
        // The second line starts at the first one's end and is level.
        assertTrue(s[7] == s[2] && s[8] == s[3] && s[10] == s[3] && s[9] > s[7] + 30);
        assertEquals(x, TrackScreen.startX);
        assertEquals(y - 50, TrackScreen.startY);

        // 0 plays: the rider drops onto the slope and slides on along the floor, body on.
        GameDriver.press(ZERO);
        // The play mode reads 2 while riding and 0 while editing.
        assertEquals(2, TrackScreen.mode2);
        GameDriver.ticks(28);
        // pointPos holds coordinates times 10, so dividing by 10 gives track units. Indices 2 and
        // 3 are the second point's x and y.
        assertTrue(TrackScreen.pointPos[2] / 10 > s[7] + 10 && TrackScreen.pointPos[2] / 10 < s[9]);
        assertTrue(Math.abs(TrackScreen.pointPos[3] / 10 - s[10]) <= 2);
        assertFalse(Stick.snapped);
        // Stop returns to editing.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, TrackScreen.mode2);
    }

    @Test
    public void editingRules() throws Exception {
        start();
        // A new track, then a switch to scene 1 in one tick, puts the editor up without going
        // through the menus.
        TrackScreen.newTrack();
        GameResources.nextSceneId = 1;
        GameDriver.tick();
        assertEquals(1, GameResources.sceneId);
        TrackScreen.segments = new short[0];
        // Adding: the record holds the length; the first line sets the start 50 above its start.
        TrackScreen.addSegment(0, 0, 30, 40, 0);
        // The length is 50 because sqrt(30² + 40²) = 50. The last short is the joint flag.
        assertArrayEquals(new short[] {0, 0, 30, 40, 0, 50, 0}, TrackScreen.segments);
        assertEquals(0, TrackScreen.startX);
        assertEquals(-50, TrackScreen.startY);
        // Too short (under 10 units) and exact duplicates are dropped; the reversed line and one of
        // exactly 10 units are added; a second finish line is refused.
        TrackScreen.addSegment(100, 0, 105, 8, 0);
        TrackScreen.addSegment(0, 0, 30, 40, 0);
        TrackScreen.addSegment(30, 40, 0, 0, 0);
        TrackScreen.addSegment(100, 0, 106, 8, 0);
        TrackScreen.addSegment(200, 0, 250, 0, 4);
        TrackScreen.addSegment(300, 0, 350, 0, 4);
        assertEquals(28, TrackScreen.segments.length);
        assertEquals(-50, TrackScreen.startY);

        // Joints: a rising (valley) joint is flagged on both ends; a peak is not; removing the
        // neighbour clears the flag.
        TrackScreen.segments = new short[0];
        TrackScreen.addSegment(0, 0, 100, 0, 0);
        TrackScreen.addSegment(100, 0, 200, -50, 0);
        TrackScreen.addSegment(200, -50, 300, 0, 0);
        TrackScreen.addSegment(300, 0, 300, 100, 5);
        short[] s = TrackScreen.segments;
        assertEquals(2, s[6]);
        assertEquals(1, s[13]);
        assertEquals(0, s[20]);
        assertEquals(0, s[27]);
        // The argument is the offset in shorts of the second record (1 × 7).
        TrackScreen.removeSegment(7);
        assertEquals(0, TrackScreen.segments[6]);

        // Chaining by keys: each 5 places a line and anchors the next at its end; a cursor within
        // 4 pixels of an end point snaps to it; 5 on the anchor ends the chain.
        TrackScreen.segments = new short[0];
        cursor(0, 0);
        GameDriver.press(FIVE);
        cursor(50, 0);
        GameDriver.press(FIVE);
        cursor(100, 30);
        GameDriver.press(FIVE);
        // (2, 1) is within 4 of (0, 0), so the third line closes on the first start, and dragging
        // goes on from there.
        cursor(2, 1);
        GameDriver.press(FIVE);
        assertTrue(TrackScreen.dragging);
        GameDriver.press(FIVE);
        assertFalse(TrackScreen.dragging);
        assertEquals(21, TrackScreen.segments.length);
        assertArrayEquals(new short[] {0, 0, 50, 0, 0}, record(0));
        assertArrayEquals(new short[] {50, 0, 100, 30, 0}, record(1));
        assertArrayEquals(new short[] {100, 30, 0, 0, 0}, record(2));

        // A finish line stays level at the anchor, is stored left to right and ends the drag; a
        // new one replaces it.
        TrackScreen.selectedTab = 4;
        for (int x = 200; x >= 100; x -= 100) {
            cursor(x, -40);
            GameDriver.press(FIVE);
            hold(GameDriver.LEFT, 6);
            GameDriver.press(GameDriver.DOWN, FIVE);
            assertFalse(TrackScreen.dragging);
            assertEquals(28, TrackScreen.segments.length);
            short[] finish = record(3);
            assertTrue(finish[0] < x - 10);
            // The anchor becomes the right end x2, and both ends keep y -40 whatever the cursor
            // did.
            assertArrayEquals(new short[] {-40, (short) x, -40, 4}, Arrays.copyOfRange(finish, 1, 5));
        }

        // Erase (tool 3) removes the line under the cursor; undo (tool 0) swaps it back and forth.
        TrackScreen.selectedTab = 0;
        TrackScreen.segments = new short[0];
        TrackScreen.addSegment(0, 0, 100, 0, 0);
        TrackScreen.addSegment(0, 50, 100, 50, 0);
        // The cursor is 2 units off the first line only, so just that line is erased.
        cursor(50, 2);
        GameDriver.press(POUND, FIVE);
        assertArrayEquals(new short[] {0, 50, 100, 50, 0, 100, 0}, TrackScreen.segments);
        GameDriver.press(STAR, STAR, STAR);
        assertEquals(0, TrackScreen.menuPage);
        GameDriver.press(FIVE);
        assertEquals(14, TrackScreen.segments.length);
        GameDriver.press(FIVE);
        assertEquals(7, TrackScreen.segments.length);
    }

    @Test
    public void riderAndFixedPointMaths() throws Exception {
        start();
        // Sticks: kind 0 keeps its length, moving both ends; kind 3 moves only the end; kind 2
        // only pushes apart to half its length; kind 1 pulls back until stretched too far, then
        // snaps, and no kind 1 stick pulls any more.
        TrackScreen.pointPos = new int[] {0, 0, 100, 0};
        Stick rigid = new Stick(0, 2, 0), trailing = new Stick(0, 2, 3), pushing = new Stick(0, 2, 2), body = new Stick(0, 2, 1);
        TrackScreen.pointPos[2] = 150;
        rigid.relax();
        // Stretched to 150, the rigid stick takes back 25 from each end.
        assertArrayEquals(new int[] {25, 0, 125, 0}, TrackScreen.pointPos);
        // Sticks read TrackScreen.pointPos when they relax, so swapping in a new array retargets
        // them.
        TrackScreen.pointPos = new int[] {0, 0, 150, 0};
        trailing.relax();
        assertArrayEquals(new int[] {0, 0, 100, 0}, TrackScreen.pointPos);
        pushing.relax();
        assertArrayEquals(new int[] {0, 0, 100, 0}, TrackScreen.pointPos);
        TrackScreen.pointPos[2] = 20;
        pushing.relax();
        // 20 is under half the rest length of 100, so both ends are pushed out 15 to a distance of
        // 50.
        assertArrayEquals(new int[] {-15, 0, 35, 0}, TrackScreen.pointPos);
        TrackScreen.pointPos = new int[] {0, 0, 120, 0};
        body.relax();
        assertFalse(Stick.snapped);
        // At 120 each end comes back 10, to a distance of 100.
        assertArrayEquals(new int[] {10, 0, 110, 0}, TrackScreen.pointPos);
        TrackScreen.pointPos = new int[] {0, 0, 140, 0};
        body.relax();
        assertTrue(Stick.snapped);
        // After a snap, kind 1 sticks leave any distance alone.
        TrackScreen.pointPos[2] = 50;
        body.relax();
        assertArrayEquals(new int[] {0, 0, 50, 0}, TrackScreen.pointPos);

        // In a ride, a short drop onto a floor keeps the body on; a long one throws it off.
        assertFalse(dropOntoFloor(50));
        assertEquals(0, TrackScreen.pointPos[3] / 10);
        assertTrue(dropOntoFloor(400));

        // sin: 1608 units a turn, scaled by 256; cos shares it; atan2 inverts them; isqrt.
        assertEquals(0, TrackScreen.sin(0));
        assertEquals(256, TrackScreen.sin(402));
        assertEquals(0, TrackScreen.sin(804));
        assertEquals(-256, TrackScreen.sin(1206));
        assertEquals(-256, TrackScreen.sin(-402));
        assertEquals(256, TrackScreen.cos(0));
        assertEquals(-256, TrackScreen.cos(804));
        for (int a = -1608; a <= 3216; a++) {
            assertEquals(256 * Math.sin(a * Math.PI / 804), TrackScreen.sin(a), 3);
        }
        // The arguments are (x, y), matching the round trip with cos and sin below. A negative y
        // gives a negative angle, so the loop maps results into 0..1607.
        assertEquals(201, TrackScreen.atan2Angle(1, 1));
        assertEquals(402, TrackScreen.atan2Angle(0, 1));
        assertEquals(804, TrackScreen.atan2Angle(-1, 0));
        assertEquals(-402, TrackScreen.atan2Angle(0, -5));
        assertEquals(0, TrackScreen.atan2Angle(0, 0));
        for (int a = 0; a < 1608; a += 7) {
            int angle = TrackScreen.atan2Angle(TrackScreen.cos(a) * 100, TrackScreen.sin(a) * 100);
            assertEquals(a, (angle + 1608) % 1608, 2);
        }
        // Rounds to the nearest integer: isqrt(8) is 3, isqrt(300000) is 548 (about 547.7), and
        // negative input gives 0.
        assertEquals(0, TrackScreen.isqrt(0));
        assertEquals(0, TrackScreen.isqrt(-9));
        assertEquals(3, TrackScreen.isqrt(12));
        assertEquals(3, TrackScreen.isqrt(8));
        assertEquals(548, TrackScreen.isqrt(300000));
        for (int r = 1; r <= 46340; r += 13) {
            assertEquals(r, TrackScreen.isqrt(r * r));
        }
        // 46340² = 2147395600 still fits in an int; 46341² would overflow.
        assertEquals(46340, TrackScreen.isqrt(46340 * 46340));
    }
}
