/*
 * Runs a line-drawing track editor and a point-and-stick rider simulation on one set of static
 * fields. Track lines live in the flat segments array, seven shorts each. They are culled into
 * visibleSegments for painting and into nearSegments for collisions. The rider is a set of points
 * in pointPos/prevPos that simulate integrates, then relaxes the Stick links and pushes out of
 * segments six times per frame. update dispatches keys by mode2, steps the ride, then clampView
 * keeps the focus on screen and refreshes the visible list, while paint draws the layers back to
 * front. toScreen/toWorld apply zoom and a per-layer parallax shift, and writeState/readState
 * store a track as delta-coded byte planes.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * All fields are static, so track, view, tool and ride state are shared by every instance and by
 * the static helpers; the constructor only loads spriteOffsets.
 */
public final class TrackScreen extends GameResources 
{
    public static int pendingKey;
    /**
     * Offset past 335 into GameResources.saveBuffer that checkMissionComplete sets to 1 when this
     * level is completed.
     */
    public static int levelIndex;
    /**
     * Screen state that handleInput, paint and updateSoftKeys branch on: 0 editing, 1 side menu, 2
     * riding (paused or not), 3 segment-type picker.
     */
    public static int mode2;
    /**
     * Selected side-menu entry, from 10 (gameMode 1) or 12 up to 14; drawSideMenu moves it off 12,
     * which takes no button.
     */
    public static int menuItem;
    /**
     * frameStamp of the last user action; drawTooltip shows the tip only between 16 and 49 frames
     * after it.
     */
    public static int actionTime;
    /**
     * Scale in 1/32 steps: one world unit spans zoom/32 screen pixels, so 32 is 1:1; handleZoom
     * keeps it within 1..32.
     */
    public static int zoom;
    /**
     * View offset in zoomed pixels: worldToScreen subtracts origin*(2+layer)/2, so a layer-0 point
     * whose value*zoom/32 equals originX sits at the horizontal centre.
     */
    public static int originX;
    public static int originY;
    /**
     * View copied by resetRider when a fresh ride starts and put back by handlePlayInput when the
     * ride is left.
     */
    public static int savedOriginX;
    public static int savedOriginY;
    /**
     * Edit cursor in world units of currentLayer()'s frame, kept within ±11584 by handleEditInput.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Rider start in layer-0 world units; addSegment puts it 50 units above the first point drawn
     * on an empty track.
     */
    public static int startX;
    public static int startY;
    /**
     * Fixed end of the line being drawn while dragging is true.
     */
    public static int anchorX;
    public static int anchorY;
    /**
     * Selected tool, 0..8; tool 2 is the line tool that draws type selectedTab, and
     * isToolAvailable hides 6, 7 and 8 depending on pause and checkpoint state.
     */
    public static int menuPage;
    /**
     * Segment type 0..8 drawn by the line tool, chosen in the 3×3 grid of drawColorPicker; it also
     * indexes palette and the description text.
     */
    public static int selectedTab;
    /**
     * First tool index shown by drawToolList when the toolbar is too narrow for every available
     * tool.
     */
    public static int scrollOffset;
    /**
     * First side-menu item shown by drawSideMenu when the menu is too tall for clipTop.
     */
    public static int scrollTop;
    /**
     * True between the first and second FIRE of a line: anchorX/anchorY hold the fixed end and the
     * cursor the moving one.
     */
    public static boolean dragging;
    /**
     * While true, FIRE ends the move, handleEditInput copies the cursor into startX/startY every
     * frame, and drawCursor blinks the start image.
     */
    public static boolean movingStart;
    public static boolean paused;
    /**
     * Cleared by addSegment, eraseSegments and start moves; while still true, menu item 14 leaves
     * without requesting scene 24.
     */
    public static boolean trackUnmodified = true;
    public static boolean downloadedTrack = false;
    /**
     * With value 0, simulate stops player 3 whenever the rider touches a segment.
     */
    public static int soundChoice;
    /**
     * Consecutive simulate frames with contactDepth 0; enterPlay and pause cap it at 29.
     */
    public static int framesAirborne;
    /**
     * -1 until checkMissionComplete sets 0; simulate then adds one per frame and paint scrolls the
     * success text 10 pixels per step.
     */
    public static int successTimer;
    /**
     * Frames since breakSegments last broke a segment; paint shows the remaining count in red
     * while it is 2 or less.
     */
    public static int framesSinceBreak;
    public static int contactDepth;
    /**
     * Per-tool icon offsets read in pairs (x at tool*2, y at tool*2+1) so drawToolButton centres
     * icon 52+tool on its 18-pixel button.
     */
    public static byte[] spriteOffsets;
    /**
     * Colour per segment type as 0xRRGGBB; drawSegments indexes it by type 0..9 and the picker by
     * 0..8.
     */
    public static int[] palette = {26367, 13369344, 13369344, 13156608, 13107393, 16736819, 32768, 65280, 8454016, 8947848};
    /**
     * Sixteen points as x,y pairs in tenths of a world unit: indices 0..19 are the rider (0..7 the
     * sled, 8..19 the body) and 20..31 the scarf chain.
     */
    public static int[] pointPos;
    /**
     * Positions one step earlier; integrate takes pointPos - prevPos as velocity, so the collision
     * code changes velocity by moving prevPos.
     */
    public static int[] prevPos;
    public static short[] pointFriction;
    /**
     * Rider constraints relaxed six times per simulate frame; kind 0 links are also tested against
     * type 5 segments by breakSegments.
     */
    public static Stick[] links;
    /**
     * Scarf chain, relaxed once per frame after the collision passes.
     */
    public static Stick[] scarfSticks;
    /**
     * Set by simulate once the sled turns upside down; it also detaches the body and switches
     * drawRider to template 1.
     */
    public static boolean sledBroken;
    /**
     * Seven drawing templates for drawShape, built by resetRider; the index is the template
     * number.
     */
    public static int[][][] shapeTemplates;
    /**
     * The track, seven shorts per segment (layout at addSegment); the first fixedLength shorts
     * belong to a loaded level, and eraseSegments and bendSegment leave them alone.
     */
    public static short[] segments = new short[0];
    /**
     * Ascending indices (multiples of 7) of solid segments near the rider; resolveCollisions
     * relies on that order when it rebuilds the list mid-scan.
     */
    public static int[] nearSegments;
    /**
     * Previous segments array; undo swaps it with segments, and handleEditInput refreshes it
     * whenever a key changes the segment count.
     */
    public static short[] undoBuffer = new short[0];
    /**
     * Dust points, five ints each: x, y, x step, y step, age; decayParticles drops them once older
     * than 6.
     */
    public static int[] particles;
    /**
     * Debris from broken segments, eight ints each: x, y, x step, y step, angle, spin, length,
     * age; dropped once older than 15.
     */
    public static int[] sparks;
    /**
     * Count of shorts, seven per segment, at the front of segments that belong to a loaded level;
     * 0 on a free track.
     */
    public static int fixedLength;
    /**
     * Checkpoint copy of pointPos taken by tool 6; while it is non-null, enterPlay restarts from
     * it instead of calling resetRider.
     */
    public static int[] savedPoints;
    public static int[] savedPrev;
    /**
     * Stick.snapped and sledBroken as they were when the checkpoint was taken.
     */
    public static boolean savedSnapped;
    public static boolean savedSledBroken;
    /**
     * Set during a frame when a body point touches a level's type 4 segment; reset at the start of
     * every simulate.
     */
    public static boolean finishTouched;
    /**
     * Indices of segments whose bounding box meets the screen plus a margin in their own layer;
     * read by drawSegments and findNearPoint.
     */
    public static short[] visibleSegments = new short[0];
    /**
     * Whether any type 6 (back) or type 8 (front) segment exists, so paint can skip those layer
     * passes.
     */
    public static boolean hasBackLayer;
    public static boolean hasFrontLayer;
    /**
     * Forces rebuildVisibleList at the next updateVisibleList even when the view has not moved.
     */
    public static boolean dirty;
    /**
     * Negated screen position of the world origin from the last updateVisibleList, kept to detect
     * view movement.
     */
    public static int viewX;
    public static int viewY;
    /**
     * Clip rectangle in screen pixels that the drawing helpers cull against; paint sets it to the
     * whole view.
     */
    public static int clipX0;
    public static int clipY0;
    public static int clipX1;
    public static int clipY1;
    /**
     * Added to every y velocity in each integrate step, in tenths of a unit per frame.
     */
    public static final int gravity = 9;
    /**
     * menuItem at the end of the last drawSideMenu, used to decide which way to step off item 12.
     */
    public static int lastMenuItem = 0;
    /**
     * Endpoint pairs collected by eraseSegments whose joint flags must be recomputed once the
     * erased segments are gone.
     */
    public static int[] pendingLinks;
    /**
     * Half-size in world units of the boxes around which rebuildNearList gathers segments.
     */
    public static int viewRange = 60;
    /**
     * Centres of the near-list boxes: sled point index 0 and, once the body is off, body point
     * index 8.
     */
    public static int focusX;
    public static int focusY;
    public static int focusX2;
    public static int focusY2;
    /**
     * Lazily filled cache of sin values for folded angles 0..402.
     */
    public static int[] sinTable;

    public TrackScreen() 
    {
        // Resource 42 supplies the icon offset pairs read by drawToolButton and drawToolList.
        spriteOffsets = GameResources.loadResourceBytes(42);
    }

    public final void enter() 
    {
        // Drops any replayed key and any half-finished line or start move before the first frame.
        pendingKey = 0;
        dragging = false;
        movingStart = false;
        // menuPage 2 is the line tool; successTimer -1 hides the success text.
        menuPage = 2;
        selectedTab = 0;
        successTimer = -1;
        // 10 is above paint's 2-frame threshold, so the remaining-breakables count starts black.
        framesSinceBreak = 10;
        // Stamping actionTime makes drawTooltip show the current tool's tip from 16 frames on.
        actionTime = GameResources.frameStamp;
        // If the screen is entered with mode2 still 2, the ride is set up again through enterPlay.
        if (mode2 == 2) 
        {
            enterPlay();
        }
        // dirty makes clampView's updateVisibleList rebuild visibleSegments even if the view has
        // not moved.
        dirty = true;
        clampView();
        updateSoftKeys();
    }

    /**
     * Opens the track in memory for free drawing: no fixed level, not a downloaded track, no
     * checkpoint and not paused. enter() then selects the line tool.
     */
    public static final void newTrack() 
    {
        fixedLength = 0;
        downloadedTrack = false;
        mode2 = 0;
        savedPoints = null;
        savedPrev = null;
        paused = false;
    }

    /**
     * Centres the view and the cursor on the start point.
     */
    public static final void resetView() 
    {
        cursorX = startX;
        cursorY = startY;
        // The vertical axis centres on clipTop rather than viewHeight, matching toScreenY.
        setOriginX(startX, GameResources.viewWidth / 2, 0);
        setOriginY(startY, GameResources.clipTop / 2, 0);
    }

    /**
     * One step of the intro's demo ride: the simulation, with the view following the rider.
     */
    public static final void stepSimulation() 
    {
        // Unlike update, no key is read and paused is not checked.
        simulate();
        clampView();
    }

    public static final void markDirty() 
    {
        dirty = true;
    }

    public static final void resetRider() 
    {
        // Starts a fresh ride: clears counters and debris, rebuilds the rider at startX/startY,
        // then rebuilds the drawing templates.
        framesAirborne = 0;
        framesSinceBreak = 10;
        dragging = false;
        // The view before the ride is remembered so handlePlayInput can return to it when the ride
        // is left.
        savedOriginX = originX;
        savedOriginY = originY;
        // Reattaches the body; simulate sets Stick.snapped again when the sled flips or the body
        // tips past the sled line.
        Stick.snapped = false;
        sledBroken = false;
        particles = new int[0];
        sparks = new int[0];
        // Offsets in world units from the start point as x,y pairs: ten rider points, then six
        // scarf points trailing left. For example the sled runs from (0,0) to (35,0) and the point
        // at indices 8, 9 sits at (10,0).
        pointPos = new int[] {0, 0, 0, 10, 30, 10, 35, 0, 10, 0, 10, -11, 23, -10, 23, -10, 20, 10, 20, 10, 7, -10, 3, -10, 0, -10, -4, -10, -7, -10, -11, -10};
        // Per-point friction, one value per rider point. It is read in resolveCollisions as
        // pointFriction[point / 2].
        pointFriction = new short[] {8, 0, 0, 0, 8, 8, 1, 1, 0, 0};
        prevPos = new int[pointPos.length];
        
        for (int i = 0; i < pointPos.length; i++) 
        {
            // Each value is scaled to tenths and shifted by the start; x gets a previous value 8
            // lower, so integrate sees an initial rightward speed of 0.8 units per frame while y
            // starts at rest. With startX 100, index 6 becomes 350 + 1000 = 1350 and its previous
            // value 1342.
            pointPos[i] *= 10;
            if (i % 2 == 0) 
            {
                pointPos[i] += startX * 10;
                prevPos[i] = pointPos[i] - 8;
            } 
            else 
            {
                pointPos[i] += startY * 10;
                prevPos[i] = pointPos[i];
            }
        }
        
        // Stick endpoints are indices into pointPos (always even). Kind 0 links are rigid and also
        // tested against breakable segments in breakSegments.
        links = new Stick[21];
        // The scarf chain runs from body index 10 through indices 20, 22, ... 30 as kind 3 sticks.
        scarfSticks = new Stick[6];
        // Links 0..5 tie the sled points (indices 0, 2, 4, 6) into a quad with both diagonals;
        // 6..8 tie three sled points to body index 8; links 15 and 16 are also drawn as lines
        // while the body is attached.
        links[0] = new Stick(0, 2, 0);
        links[1] = new Stick(2, 4, 0);
        links[2] = new Stick(4, 6, 0);
        links[3] = new Stick(6, 0, 0);
        links[4] = new Stick(0, 4, 0);
        links[5] = new Stick(2, 6, 0);
        links[6] = new Stick(0, 8, 1);
        links[7] = new Stick(2, 8, 1);
        links[8] = new Stick(4, 8, 1);
        links[9] = new Stick(10, 8, 0);
        links[10] = new Stick(10, 12, 0);
        links[11] = new Stick(10, 14, 0);
        links[12] = new Stick(8, 16, 0);
        links[13] = new Stick(8, 18, 0);
        links[14] = new Stick(10, 0, 1);
        links[15] = new Stick(6, 12, 1);
        links[16] = new Stick(6, 14, 1);
        links[17] = new Stick(4, 16, 1);
        links[18] = new Stick(4, 18, 1);
        links[19] = new Stick(10, 16, 2);
        links[20] = new Stick(10, 18, 2);
        scarfSticks[0] = new Stick(10, 20, 3);
        scarfSticks[1] = new Stick(20, 22, 3);
        scarfSticks[2] = new Stick(22, 24, 3);
        scarfSticks[3] = new Stick(24, 26, 3);
        scarfSticks[4] = new Stick(26, 28, 3);
        scarfSticks[5] = new Stick(28, 30, 3);
        
        // In each template, entry [0] holds local x,y pairs in world units, x along the from→to
        // line and y across it. Every later entry is a part whose index fields are even offsets
        // into that list.
        int[][] sledParts = new int[6][];
        int[] sledPoints = new int[18];
        sledPoints[2] = 24;
        sledPoints[5] = 10;
        sledPoints[6] = 27;
        sledPoints[7] = 10;
        sledPoints[8] = 4;
        sledPoints[10] = 4;
        sledPoints[11] = 10;
        sledPoints[12] = 19;
        sledPoints[14] = 19;
        sledPoints[15] = 10;
        sledPoints[16] = 27;
        sledPoints[17] = 2;
        sledParts[0] = sledPoints;
        int[] sledLine1 = new int[4];
        sledLine1[3] = 2;
        sledParts[1] = sledLine1;
        int[] sledLine2 = new int[4];
        sledLine2[2] = 4;
        sledLine2[3] = 6;
        sledParts[2] = sledLine2;
        int[] sledLine3 = new int[4];
        sledLine3[2] = 8;
        sledLine3[3] = 10;
        sledParts[3] = sledLine3;
        int[] sledLine4 = new int[4];
        sledLine4[2] = 12;
        sledLine4[3] = 14;
        sledParts[4] = sledLine4;
        int[] sledArc = new int[6];
        sledArc[1] = 2;
        sledArc[2] = 16;
        sledArc[3] = 8;
        sledArc[4] = -90;
        sledArc[5] = 270;
        sledParts[5] = sledArc;
        // Template 1, drawn by drawRider instead of template 0 once sledBroken is set.
        int[][] flippedSledParts = new int[7][];
        int[] flippedSledPoints = new int[18];
        flippedSledPoints[2] = 24;
        flippedSledPoints[4] = 2;
        flippedSledPoints[5] = 8;
        flippedSledPoints[6] = 29;
        flippedSledPoints[7] = 8;
        flippedSledPoints[8] = 4;
        flippedSledPoints[10] = 6;
        flippedSledPoints[11] = 7;
        flippedSledPoints[12] = 19;
        flippedSledPoints[14] = 15;
        flippedSledPoints[15] = 4;
        flippedSledPoints[16] = 27;
        flippedSledParts[0] = flippedSledPoints;
        int[] flippedLine1 = new int[4];
        flippedLine1[3] = 2;
        flippedSledParts[1] = flippedLine1;
        int[] flippedLine2 = new int[4];
        flippedLine2[2] = 4;
        flippedLine2[3] = 14;
        flippedSledParts[2] = flippedLine2;
        int[] flippedLine3 = new int[4];
        flippedLine3[2] = 6;
        flippedLine3[3] = 14;
        flippedSledParts[3] = flippedLine3;
        int[] flippedLine4 = new int[4];
        flippedLine4[2] = 8;
        flippedLine4[3] = 10;
        flippedSledParts[4] = flippedLine4;
        int[] flippedLine5 = new int[4];
        flippedLine5[2] = 12;
        flippedLine5[3] = 14;
        flippedSledParts[5] = flippedLine5;
        int[] flippedSledArc = new int[6];
        flippedSledArc[1] = 2;
        flippedSledArc[2] = 16;
        flippedSledArc[3] = 8;
        flippedSledArc[4] = -90;
        flippedSledArc[5] = 270;
        flippedSledParts[6] = flippedSledArc;
        // Template 2, drawn from index 8 to index 10; among its parts are three red fans and two
        // full black circles (kind 3 with sweep 360).
        int[][] bodyParts = new int[14][];
        int[] bodyPoints = new int[54];
        bodyPoints[1] = 4;
        bodyPoints[2] = 14;
        bodyPoints[3] = 4;
        bodyPoints[5] = -4;
        bodyPoints[6] = 14;
        bodyPoints[7] = -4;
        bodyPoints[8] = 14;
        bodyPoints[9] = -1;
        bodyPoints[10] = 14;
        bodyPoints[11] = -5;
        bodyPoints[12] = 20;
        bodyPoints[13] = -5;
        bodyPoints[14] = 20;
        bodyPoints[15] = -1;
        bodyPoints[16] = 20;
        bodyPoints[17] = -6;
        bodyPoints[18] = 20;
        bodyPoints[19] = 5;
        bodyPoints[20] = 20;
        bodyPoints[22] = 26;
        bodyPoints[24] = 15;
        bodyPoints[25] = 7;
        bodyPoints[26] = 14;
        bodyPoints[27] = 6;
        bodyPoints[28] = 10;
        bodyPoints[29] = 1;
        bodyPoints[30] = 10;
        bodyPoints[31] = -1;
        bodyPoints[32] = 13;
        bodyPoints[33] = -1;
        bodyPoints[34] = 13;
        bodyPoints[35] = 1;
        bodyPoints[36] = 10;
        bodyPoints[37] = -4;
        bodyPoints[38] = 10;
        bodyPoints[39] = -5;
        bodyPoints[40] = 13;
        bodyPoints[41] = -5;
        bodyPoints[42] = 13;
        bodyPoints[43] = -4;
        bodyPoints[44] = 10;
        bodyPoints[45] = 4;
        bodyPoints[46] = 10;
        bodyPoints[47] = 5;
        bodyPoints[48] = 13;
        bodyPoints[49] = 5;
        bodyPoints[50] = 13;
        bodyPoints[51] = 4;
        bodyPoints[52] = 17;
        bodyPoints[53] = 3;
        bodyParts[0] = bodyPoints;
        int[] bodyFill1 = new int[6];
        bodyFill1[0] = 16777215;
        bodyFill1[1] = 1;
        bodyFill1[3] = 2;
        bodyFill1[4] = 6;
        bodyFill1[5] = 4;
        bodyParts[1] = bodyFill1;
        bodyParts[2] = new int[] {16777215, 1, 8, 14, 18, 24, 26};
        bodyParts[3] = new int[] {16777215, 3, 20, 5, -90, 180};
        int[] bodyLine1 = new int[6];
        bodyLine1[2] = 6;
        bodyLine1[3] = 4;
        bodyLine1[5] = 2;
        bodyParts[4] = bodyLine1;
        int[] bodyLine2 = new int[6];
        bodyLine2[2] = 18;
        bodyLine2[3] = 24;
        bodyLine2[4] = 26;
        bodyLine2[5] = 6;
        bodyParts[5] = bodyLine2;
        int[] bodyFill2 = new int[6];
        bodyFill2[1] = 1;
        bodyFill2[2] = 8;
        bodyFill2[3] = 10;
        bodyFill2[4] = 12;
        bodyFill2[5] = 14;
        bodyParts[6] = bodyFill2;
        int[] bodyLine3 = new int[4];
        bodyLine3[2] = 16;
        bodyLine3[3] = 18;
        bodyParts[7] = bodyLine3;
        int[] bodyCircle1 = new int[6];
        bodyCircle1[1] = 3;
        bodyCircle1[2] = 22;
        bodyCircle1[3] = 1;
        bodyCircle1[5] = 360;
        bodyParts[8] = bodyCircle1;
        int[] bodyArc = new int[6];
        bodyArc[1] = 2;
        bodyArc[2] = 20;
        bodyArc[3] = 5;
        bodyArc[4] = -90;
        bodyArc[5] = 180;
        bodyParts[9] = bodyArc;
        bodyParts[10] = new int[] {16711680, 1, 28, 30, 32, 34};
        bodyParts[11] = new int[] {16711680, 1, 36, 38, 40, 42};
        bodyParts[12] = new int[] {16711680, 1, 44, 46, 48, 50};
        int[] bodyCircle2 = new int[6];
        bodyCircle2[1] = 3;
        bodyCircle2[2] = 52;
        bodyCircle2[3] = 1;
        bodyCircle2[5] = 360;
        bodyParts[13] = bodyCircle2;
        // Template 3, drawn from index 8 to indices 16 and 18.
        int[][] limbParts = new int[5][];
        limbParts[0] = new int[] {-2, -1, 9, -1, -2, 2, 9, 2, 12, -1, 14, -4, 15, -3, 15, 2};
        int[] limbFill = new int[6];
        limbFill[1] = 1;
        limbFill[3] = 2;
        limbFill[4] = 6;
        limbFill[5] = 4;
        limbParts[1] = limbFill;
        limbParts[2] = new int[] {16777215, 1, 2, 8, 14, 6};
        limbParts[3] = new int[] {16777215, 1, 8, 10, 12, 14};
        int[] limbOutline = new int[8];
        limbOutline[2] = 2;
        limbOutline[3] = 8;
        limbOutline[4] = 10;
        limbOutline[5] = 12;
        limbOutline[6] = 14;
        limbOutline[7] = 6;
        limbParts[4] = limbOutline;
        // Template 4, drawn from index 10 to indices 12 and 14.
        int[][] legParts = new int[5][];
        legParts[0] = new int[] {-2, -1, 9, -1, -2, 2, 9, 2, 10, -1, 11, -2, 12, -2, 12, -1, 14, -1, 14, 2};
        int[] legFill = new int[6];
        legFill[1] = 1;
        legFill[3] = 2;
        legFill[4] = 6;
        legFill[5] = 4;
        legParts[1] = legFill;
        legParts[2] = new int[] {16777215, 1, 2, 16, 18, 6};
        legParts[3] = new int[] {16777215, 1, 8, 10, 12, 14};
        int[] legOutline = new int[10];
        legOutline[2] = 2;
        legOutline[3] = 8;
        legOutline[4] = 10;
        legOutline[5] = 12;
        legOutline[6] = 14;
        legOutline[7] = 16;
        legOutline[8] = 18;
        legOutline[9] = 6;
        legParts[4] = legOutline;
        // Templates 5 and 6 differ only in colour and length; drawRider alternates them along the
        // scarf.
        int[][] scarfRedParts = new int[2][];
        int[] scarfRedPoints = new int[8];
        scarfRedPoints[1] = -1;
        scarfRedPoints[2] = 4;
        scarfRedPoints[3] = -1;
        scarfRedPoints[5] = 2;
        scarfRedPoints[6] = 4;
        scarfRedPoints[7] = 2;
        scarfRedParts[0] = scarfRedPoints;
        int[] scarfRedFill = new int[6];
        scarfRedFill[0] = 16711680;
        scarfRedFill[1] = 1;
        scarfRedFill[3] = 2;
        scarfRedFill[4] = 6;
        scarfRedFill[5] = 4;
        scarfRedParts[1] = scarfRedFill;
        int[][] scarfWhiteParts = new int[2][];
        int[] scarfWhitePoints = new int[8];
        scarfWhitePoints[1] = -1;
        scarfWhitePoints[2] = 3;
        scarfWhitePoints[3] = -1;
        scarfWhitePoints[5] = 2;
        scarfWhitePoints[6] = 3;
        scarfWhitePoints[7] = 2;
        scarfWhiteParts[0] = scarfWhitePoints;
        int[] scarfWhiteFill = new int[6];
        scarfWhiteFill[0] = 16777215;
        scarfWhiteFill[1] = 1;
        scarfWhiteFill[3] = 2;
        scarfWhiteFill[4] = 6;
        scarfWhiteFill[5] = 4;
        scarfWhiteParts[1] = scarfWhiteFill;
        shapeTemplates = new int[][][] {sledParts, flippedSledParts, bodyParts, limbParts, legParts, scarfRedParts, scarfWhiteParts};
    }

    public final void paint(Graphics graphics) 
    {
        // A full-view clip also lets drawSegments trust visibleSegments without testing each
        // segment's bounds.
        clipX0 = 0;
        clipY0 = 0;
        clipX1 = GameResources.viewWidth;
        clipY1 = GameResources.viewHeight;
        // Layers are painted back to front: background, grid, type 6 segments, main segments,
        // rider, type 8 segments, then cursor and overlays.
        drawBackground(graphics, 0, 0);
        drawGrid(graphics, 0, 0);
        if (hasBackLayer) 
        {
            drawSegments(graphics, -1, 0, 0);
        }
        drawSegments(graphics, 0, 0, 0);
        // A paused ride is also drawn in the editor, since pause on a free track sets mode2 to 0
        // while keeping the rider.
        if (mode2 == 2 || paused) 
        {
            drawRider(graphics);
        }
        if (hasFrontLayer) 
        {
            drawSegments(graphics, 1, 0, 0);
        }
        if (mode2 != 2) 
        {
            drawCursor(graphics);
        }
        if (mode2 == 2 && GameResources.sceneId == 1) 
        {
            if (successTimer >= 0) 
            {
                // scrolling message, drawn letter by letter along a slope
                final String msg = GameResources.getText(181);
                // The text enters from the right and moves 10 pixels left per successTimer step.
                // The y formula puts a letter at 2/3 of clipTop at the left edge and 1/3 at the
                // right, so the line slopes up to the right. With viewWidth 240 and clipTop 300, a
                // letter at x 120 sits at 200 - 50 - cellSize/2.
                int msgX = GameResources.viewWidth - successTimer * 10;
                graphics.setColor(16711680);
                for (int i = 0; i < msg.length(); i++) 
                {
                    // Letters still left of the screen edge are not drawn but still advance msgX.
                    if (msgX + GameResources.charWidth(msg.charAt(i), 1) > 0) 
                    {
                        GameResources.drawText(graphics, msg.substring(i, i + 1), msgX, GameResources.clipTop * 2 / 3 - GameResources.clipTop * msgX / 3 / GameResources.viewWidth - GameResources.cellSize / 2, 20, 1);
                    }
                    msgX += GameResources.charWidth(msg.charAt(i), 1) + GameResources.charSpacing[1];
                }
            }

            // The two 18-pixel buttons above clipTop appear only when more than 80 pixels are
            // available.
            if (GameResources.clipTop > 80) 
            {
                if (paused || fixedLength <= 0) 
                {
                    // The left button shows on free tracks or while paused, with icon 9 during an
                    // unpaused ride on a track that was not downloaded and icon 5 otherwise.
                    drawToolButton(graphics, 1, GameResources.clipTop - 18 - 1, !paused && !downloadedTrack ? 9 : 5, false);
                }
                if (!paused) 
                {
                    drawToolButton(graphics, GameResources.viewWidth - 18 - 1, GameResources.clipTop - 18 - 1, 8, false);
                }
            }
        }

        String msg1 = null;
        // In the editor the bottom text reports the segment count, segments.length / 7.
        if (mode2 == 0) 
        {
            graphics.setColor(0);
            msg1 = GameResources.replaceWithInt(GameResources.getText(117), "<num>", segments.length / 7);
        }

        if (mode2 == 2 && fixedLength > 0 && successTimer < 0) 
        {
            // On a level ride the text counts fixed type 5 segments still intact (broken ones are
            // type 9), in red for three frames after a break. Once the body is off, text 182
            // replaces it.
            if (!Stick.snapped) 
            {
                int remaining = 0;
                for (int i = 4; i < fixedLength; i += 7) 
                {
                    if (segments[i] == 5) 
                    {
                        remaining++;
                    }
                }
                if (framesSinceBreak <= 2) 
                {
                    graphics.setColor(16711680);
                } 
                else 
                {
                    graphics.setColor(0);
                }
                msg1 = GameResources.replaceWithInt(GameResources.getText(118), "<num>", remaining);
            } 
            else 
            {
                graphics.setColor(16711680);
                msg1 = GameResources.getText(182);
            }
        }

        if (msg1 != null) 
        {
            // The text is centred on the bottom edge, then nudged to stay clear of titleLines[0]
            // on the left and titleLines[1] on the right.
            int msgY = GameResources.viewHeight - 1;
            int msgX = (GameResources.viewWidth - GameResources.stringWidth(msg1, 0)) / 2;
            int leftEdge = 0;
            int rightEdge = GameResources.viewWidth;
            if (GameResources.titleLines[0] != null) 
            {
                leftEdge = GameResources.stringWidth(GameResources.titleLines[0], 0) + 2;
            }

            if (GameResources.titleLines[1] != null) 
            {
                rightEdge = GameResources.viewWidth - GameResources.stringWidth(GameResources.titleLines[1], 0) - 2;
            }

            int rightLimit = rightEdge - GameResources.stringWidth(msg1, 0);
            // If it cannot fit between them it moves up to clipTop. During a ride, if it is also
            // wider than the view minus the two buttons (36 plus 2 pixels), it goes above the
            // button row instead.
            if (leftEdge > rightLimit) 
            {
                if (mode2 == 2 && GameResources.stringWidth(msg1, 0) + 36 + 2 > GameResources.viewWidth) 
                {
                    msgY = GameResources.clipTop - 2 - 18;
                } 
                else 
                {
                    msgY = GameResources.clipTop - 1;
                }
            } 
            else if (leftEdge > msgX) 
            {
                msgX = leftEdge;
            } 
            else if (rightLimit < msgX) 
            {
                msgX = rightLimit;
            }

            GameResources.drawText(graphics, msg1, msgX, msgY, 36, 0);
        }

        // Menus and tool bars come last so they cover the track.
        if (mode2 == 1) 
        {
            drawSideMenu(graphics);
        }

        if (mode2 == 3) 
        {
            drawColorPicker(graphics);
        }

        if (mode2 == 0 || mode2 == 3) 
        {
            drawToolList(graphics);
        }

        if (mode2 == 2 && paused) 
        {
            graphics.setColor(16711680);
        }
    }

    public static final void drawBackground(final Graphics graphics, final int shiftX, final int shiftY) 
    {
        // With saveBuffer[3] set, image 69 is tiled so its pattern stays fixed to the world origin
        // at layer 0; otherwise the clip area is cleared to white.
        if (GameResources.saveBuffer[3] != 0) 
        {
            final int imageWidth = GameResources.getImageWidth(69);
            int remainderX;
            // remainderX is how far the clip's left edge lies past the last tile edge, made
            // non-negative because Java's % keeps the sign. Example: world 0 at screen 50, tile
            // width 32, clipX0 0 gives (0 - 50) % 32 = -18, then 14, so tiles start at -14 and one
            // begins exactly at 50.
            if ((remainderX = (clipX0 + shiftX - toScreenX(0, 0)) % imageWidth) < 0) 
            {
                remainderX += imageWidth;
            }
            final int tileStartX = clipX0 - remainderX;
            final int imageHeight = GameResources.getImageHeight(69);
            int remainderY;
            if ((remainderY = (clipY0 + shiftY - toScreenY(0, 0)) % imageHeight) < 0) 
            {
                remainderY += imageHeight;
            }
            final int tileStartY = clipY0 - remainderY;
            for (int x = tileStartX; x < clipX1; x += imageWidth) 
            {
                for (int y = tileStartY; y < clipY1; y += imageHeight) 
                {
                    GameResources.drawImage(graphics, 69, x, y, 20);
                }
            }
        } 
        else 
        {
            graphics.setColor(16777215);
            graphics.fillRect(clipX0, clipY0, clipX1 - clipX0, clipY1 - clipY0);
        }
        // In scene 0, images 48 and 49 are placed at MenuScreen's intro start and end x, each only
        // when it overlaps the clip horizontally.
        if (GameResources.sceneId == 0) 
        {
            final int firstX = toScreenX(MenuScreen.introStartX, 0) - shiftX;
            final int firstY = toScreenY(450, 0) - shiftY;
            if (firstX < clipX1 && firstX + GameResources.getImageWidth(48) > clipX0) 
            {
                GameResources.drawImage(graphics, 48, firstX, firstY, 6);
            }
            final int secondX = toScreenX(MenuScreen.introEndX, 0) - shiftX;
            final int secondY = toScreenY(500, 0) - shiftY;
            if (secondX < clipX1 && secondX + GameResources.getImageWidth(48) > clipX0) 
            {
                GameResources.drawImage(graphics, 49, secondX, secondY, 6);
            }
        }
    }

    public static final void drawGrid(final Graphics graphics, final int shiftX, final int shiftY) 
    {
        // The grid is skipped while riding, when its 32-unit spacing would be under 10 pixels on
        // screen, or when saveBuffer[4] is set.
        if (mode2 == 2 || toScreenX(32, 0) - toScreenX(0, 0) < 10 || GameResources.saveBuffer[4] != 0) 
        {
            return;
        }
        graphics.setColor(15461355);
        // Lines use the drawing layer's frame so they match where the cursor places points.
        final int layer = currentLayer();
        int gridX;
        // gridX is rounded up to the next multiple of 32. Java's % is negative for negative
        // values, so -45 gives -45 - (-13) = -32, while 45 gives 45 + 32 - 13 = 64.
        if ((gridX = toWorldX(clipX0 + shiftX, layer)) % 32 != 0) 
        {
            if (gridX < 0) 
            {
                gridX -= gridX % 32;
            } 
            else 
            {
                gridX += 32 - gridX % 32;
            }
        }

        for (; toScreenX(gridX, layer) - shiftX < clipX1; gridX += 32) 
        {
            graphics.fillRect(toScreenX(gridX, layer) - shiftX, clipY0, 1, clipY1 - clipY0);
        }
        int gridY;
        if ((gridY = toWorldY(clipY0 + shiftY, layer)) % 32 != 0) 
        {
            if (gridY < 0) 
            {
                gridY -= gridY % 32;
            } 
            else 
            {
                gridY += 32 - gridY % 32;
            }
        }

        for (; toScreenY(gridY, layer) - shiftY < clipY1; gridY += 32) 
        {
            graphics.fillRect(clipX0, toScreenY(gridY, layer) - shiftY, clipX1 - clipX0, 1);
        }
    }

    public static final void drawSegments(final Graphics graphics, final int layer, final int shiftX, final int shiftY) 
    {
        // thickness is two world units in pixels (at least 1) and step is one unit; the culling
        // box is widened by 9 pixels plus the thickness.
        final int thickness = Math.max(1, toScreenX(2, 0) - toScreenX(0, 0));
        final int step = toScreenX(1, 0) - toScreenX(0, 0);
        final int margin = 9 + thickness;
        // With a full-view clip, rebuildVisibleList has already culled with the same margin, so
        // the per-segment box test is skipped.
        final boolean allVisible = clipX0 == 0 && clipX1 == GameResources.viewWidth && clipY0 == 0 && clipY1 == GameResources.viewHeight;
        final int minX = toWorldX(clipX0 + shiftX - margin, layer);
        final int maxX = toWorldX(clipX1 + shiftX + margin, layer);
        final int minY = toWorldY(clipY0 + shiftY - margin, layer);
        final int maxY = toWorldY(clipY1 + shiftY + margin, layer);
        for (int i = 0; i < visibleSegments.length; ++i) 
        {
            final short seg = visibleSegments[i];
            // Skips segments outside the box, broken segments (type 9) during a ride, and segments
            // of other layers.
            if ((!allVisible && ((segments[seg] < minX && segments[seg + 2] < minX) || (segments[seg] >= maxX && segments[seg + 2] >= maxX) || (segments[seg + 1] < minY && segments[seg + 3] < minY) || (segments[seg + 1] >= maxY && segments[seg + 3] >= maxY))) || (segments[seg + 4] == 9 && mode2 == 2) || layerOf(segments[seg + 4]) != layer) 
            {
                continue;
            }
            // In the editor, solid types 0..4 get a coloured band thickness pixels wide on the
            // negative-normal side (below a left-to-right line), the side resolveCollisions pushes
            // points out of. At zoom 32 the band starts a pixel further out to leave room for the
            // black outline.
            if (mode2 != 2 && segments[seg + 4] <= 4) 
            {
                graphics.setColor(palette[segments[seg + 4]]);
                drawSegment(graphics, segments[seg], segments[seg + 1], segments[seg + 2], segments[seg + 3], shiftX, shiftY, (zoom == 32) ? -1 : 0, -thickness, false);
                // Types 1 and 2, the boost types in resolveCollisions, get a stroke at 45 degrees
                // to the line about 11 units long (8 × √2): at the end point for type 1, at the
                // start point for type 2.
                if (zoom == 32 || thickness >= 2) 
                {
                    if (segments[seg + 4] == 1) 
                    {
                        drawSegment(graphics, segments[seg + 2], segments[seg + 3], segments[seg + 2] + (segments[seg] - segments[seg + 2] + segments[seg + 1] - segments[seg + 3]) * 8 / segments[seg + 5], segments[seg + 3] + (-(segments[seg] - segments[seg + 2]) + segments[seg + 1] - segments[seg + 3]) * 8 / segments[seg + 5], shiftX, shiftY, thickness / 2, 0, true);
                    }
                    if (segments[seg + 4] == 2) 
                    {
                        drawSegment(graphics, segments[seg], segments[seg + 1], segments[seg] + (-(segments[seg] - segments[seg + 2]) + segments[seg + 1] - segments[seg + 3]) * 8 / segments[seg + 5], segments[seg + 1] + (-(segments[seg] - segments[seg + 2]) - (segments[seg + 1] - segments[seg + 3])) * 8 / segments[seg + 5], shiftX, shiftY, 0, -thickness / 2, true);
                    }
                }
                // At full zoom a black pair of lines at offsets 0 and -1 outlines the band, so the
                // plain line further down is not drawn for these types.
                if (zoom == 32) 
                {
                    graphics.setColor(0);
                    drawSegment(graphics, segments[seg], segments[seg + 1], segments[seg + 2], segments[seg + 3], shiftX, shiftY, 0, -1, true);
                }
            }
            // Non-solid types are coloured in the editor, and a level's own type 5 segments keep
            // their colour even while riding; everything else is black.
            if ((mode2 != 2 && segments[seg + 4] > 4) || (fixedLength > 0 && seg < fixedLength && segments[seg + 4] == 5)) 
            {
                graphics.setColor(palette[segments[seg + 4]]);
            } 
            else 
            {
                graphics.setColor(0);
            }
            // While riding, solid lines are one world unit thick when that is at least a pixel;
            // the other cases get a single clipped line.
            if (mode2 == 2 && step > 0 && segments[seg + 4] <= 4) 
            {
                drawSegment(graphics, segments[seg], segments[seg + 1], segments[seg + 2], segments[seg + 3], shiftX, shiftY, 0, -step, true);
            } 
            else if (mode2 == 2 || zoom != 32 || segments[seg + 4] > 4) 
            {
                drawClippedLine(graphics, toScreenX(segments[seg], layer) - shiftX, toScreenY(segments[seg + 1], layer) - shiftY, toScreenX(segments[seg + 2], layer) - shiftX, toScreenY(segments[seg + 3], layer) - shiftY);
            }
            // Type 4 segments also carry image 68 at their start point, drawn only when it
            // overlaps the clip.
            if (segments[seg + 4] == 4) 
            {
                final int flagX = toScreenX(segments[seg], 0) - shiftX;
                final int flagY = toScreenY(segments[seg + 1], 0) - shiftY;
                if (flagX < clipX1 && flagX + GameResources.getImageWidth(68) > clipX0 && flagY >= clipY0 && flagY - GameResources.getImageHeight(68) < clipY1) 
                {
                    GameResources.drawImage(graphics, 68, flagX, flagY, 36);
                }
            }
        }
    }

    public static final void drawRider(final Graphics graphics) 
    {
        // Particles and sparks are drawn only while mode2 is 2, before the rider so it covers
        // them.
        if (mode2 == 2) 
        {
            drawParticles(graphics);
        }
        graphics.setColor(0);
        if (!Stick.snapped) 
        {
            drawStick(graphics, links[15]);
            drawStick(graphics, links[16]);
        }
        // When a paused ride is shown in the editor, each rider point gets a line to its previous
        // position, showing the speed and direction it will move with.
        if (mode2 != 2) 
        {
            int i = 0;
            while (i < 20) 
            {
                graphics.drawLine(toScreenX(pointPos[i] / 10, 0), toScreenY(pointPos[i + 1] / 10, 0), toScreenX(prevPos[i] / 10, 0), toScreenY(prevPos[i + 1] / 10, 0));
                i += 2;
            }
        }

        // The scarf pieces between consecutive points 20..30 alternate templates: j 20 gives 5 +
        // 10 % 2 = 5 and j 22 gives 6.
        int j = 20;
        while (j < pointPos.length - 2) 
        {
            drawShape(graphics, j, j + 2, 5 + j / 2 % 2);
            j += 2;
        }
        if (!sledBroken) 
        {
            drawShape(graphics, 0, 6, 0);
        } 
        else 
        {
            drawShape(graphics, 0, 6, 1);
        }
        // The body shapes follow the sled, so they paint over it.
        drawShape(graphics, 8, 16, 3);
        drawShape(graphics, 8, 18, 3);
        drawShape(graphics, 10, 12, 4);
        drawShape(graphics, 8, 10, 2);
        drawShape(graphics, 10, 14, 4);
    }

    public static final void drawCursor(final Graphics graphics) 
    {
        int nearPoint;
        // A green ring marks the endpoint the line tool would snap to; nearPoint - nearPoint % 7
        // is that segment's start, and its type at +4 gives the layer.
        if ((nearPoint = findNearPoint()) >= 0) 
        {
            graphics.setColor(65280);
            graphics.drawArc(toScreenX(segments[nearPoint], layerOf(segments[nearPoint - nearPoint % 7 + 4])) - 3 - 1, toScreenY(segments[nearPoint + 1], layerOf(segments[nearPoint - nearPoint % 7 + 4])) - 3 - 1, 7, 7, 0, 360);
        }
        final int layer = currentLayer();
        final int x = toScreenX(cursorX, layer);
        final int y = toScreenY(cursorY, layer);
        // The start image shows once any segment exists; while it is being moved it blinks, shown
        // 3 frames and hidden 3.
        if (segments.length > 0 && (!movingStart || GameResources.frameStamp / 3 % 2 == 0)) 
        {
            GameResources.drawImage(graphics, 67, toScreenX(startX, 0), toScreenY(startY, 0), 3);
        }
        // A saved checkpoint is marked at the body point stored at indices 8 and 9.
        if (savedPoints != null) 
        {
            GameResources.drawImage(graphics, 58, toScreenX(savedPoints[8] / 10, 0), toScreenY(savedPoints[9] / 10, 0), 36);
        }
        // The tool cursor is drawn only while editing, and not while moving the start or hovering
        // on it with the line tool.
        if (mode2 != 0 || movingStart || (!dragging && isCursorOnStart())) 
        {
            return;
        }
        // The icon follows the selected tool, but key -8 shows the tool 3 icon and key -11 the
        // tool 0 icon, matching the erase and undo those keys trigger in handleEditInput.
        int cursorMode = menuPage;
        int keyCode;
        if ((keyCode = GameResources.pressedKey) == 0) 
        {
            keyCode = GameResources.heldKey;
        }
        if (keyCode != 0) 
        {
            if (keyCode == -8) 
            {
                cursorMode = 3;
            } 
            else if (keyCode == -11) 
            {
                cursorMode = 0;
            }
        }

        // While dragging, the rubber band from the anchor is grey once it is at least 10 units
        // long and red while it is too short to be added.
        if (cursorMode == 2) 
        {
            if (dragging) 
            {
                if (isFarEnough(anchorX, anchorY, cursorX, cursorY)) 
                {
                    graphics.setColor(5592405);
                } 
                else 
                {
                    graphics.setColor(16711680);
                }
                drawClippedLine(graphics, x, y, toScreenX(anchorX, layer), toScreenY(anchorY, layer));
                GameResources.drawImage(graphics, 52 + cursorMode, x, y + 1, 36);
            } 
            else 
            {
                // crosshair
                graphics.setColor(0);
                graphics.fillRect(x - 2 - 3, y, 3, 1);
                graphics.fillRect(x, y - 2 - 3, 1, 3);
                graphics.fillRect(x + 3, y, 3, 1);
                graphics.fillRect(x, y + 3, 1, 3);
            }
        } 
        else if (cursorMode < 5) 
        {
            GameResources.drawImage(graphics, 52 + cursorMode, x, y, 3);
        }
    }

    public static final void drawStick(final Graphics graphics, final Stick stick) {
        // Stick endpoints index pointPos in tenths, so each coordinate is divided by 10 before
        // mapping.
        graphics.drawLine(toScreenX(pointPos[stick.startIndex] / 10, 0), toScreenY(pointPos[stick.startIndex + 1] / 10, 0), toScreenX(pointPos[stick.endIndex] / 10, 0), toScreenY(pointPos[stick.endIndex + 1] / 10, 0));
    }

    public static final void drawParticles(final Graphics graphics) {
        // Particles are single pixels; each spark is a line of length sparks[6] from its position
        // in direction sparks[4], with >> 8 removing the 256 scale of sin and cos.
        graphics.setColor(0);
        for (int i = 0; i < particles.length; i += 5) {
            graphics.fillRect(toScreenX(particles[i], 0), toScreenY(particles[i + 1], 0), 1, 1);
        }
        for (int j = 0; j < sparks.length; j += 8) {
            drawClippedLine(graphics, toScreenX(sparks[j], 0), toScreenY(sparks[j + 1], 0), toScreenX(sparks[j] + (cos(sparks[j + 4]) * sparks[j + 6] >> 8), 0), toScreenY(sparks[j + 1] + (sin(sparks[j + 4]) * sparks[j + 6] >> 8), 0));
        }
    }

    public static final void drawColorPicker(Graphics graphics) {
        // shownBefore counts available tools 0 and 1 at or after scrollOffset, the buttons drawn
        // left of tool 2, so center lands on the line-tool button of drawToolList.
        int available = 0;
        int shownBefore = 0;
        for (int i = 0; i < 9; ++i) {
            if (isToolAvailable(i)) {
                ++available;
                if (i < 2 && i >= scrollOffset) {
                    ++shownBefore;
                }
            }
        }
        int visible = available;
        // Same width rule as drawToolList: 18-pixel buttons with 1-pixel gaps, and scrollOffset
        // resets when everything fits.
        if (available * 18 + (visible - 1) * 1 > GameResources.viewWidth) {
            visible = (GameResources.viewWidth - 1 - 18) / 19;
        } else {
            scrollOffset = 0;
        }
        final int center = (GameResources.viewWidth - visible * 18 - (visible - 1) * 1) / 2 + 9 + shownBefore * 19;
        final int cellWidth = GameResources.cellSize + 3 + 2;
        final int cellHeight = cellWidth;
        // Cells are cellSize + 5 pixels square; the grid starts centred under the line-tool button
        // but never closer than 2 pixels to the left edge.
        final int left = Math.max(2, center - 3 * cellWidth / 2 - 2);
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 3; ++col) {
                final int cellX = left + col * (cellWidth + 2);
                final int cellY = 22 + row * (cellHeight + 2);
                // Cell row*3+col shows the palette entry of that type; its label is that number
                // plus one, matching the digit keys 1..9 of handleColorInput.
                final int color = palette[row * 3 + col];
                graphics.setColor(color);
                if (row * 3 + col == selectedTab) {
                    graphics.fillRect(cellX, cellY, cellWidth, cellHeight);
                } else {
                    // raised button: darker bottom/right edge, lighter top/left edge
                    graphics.fillRect(cellX + 2, cellY + 2, cellWidth - 4, cellHeight - 4);
                    // Masking with 0xFEFEFE before halving keeps each channel's low bit from
                    // spilling into the next. Example: 0xCC0000 gives shade 0x660000, and
                    // (0xCC0000 + 0xFEFEFE) / 2 gives highlight 0xE57F7F.
                    graphics.setColor((color & 0xFEFEFE) / 2);
                    graphics.fillRect(cellX, cellY + cellHeight - 2, cellWidth, 2);
                    graphics.fillRect(cellX + cellWidth - 2, cellY, 2, cellHeight);
                    graphics.setColor(((color & 0xFEFEFE) + 16711422) / 2);
                    for (int edge = 0; edge < 2; ++edge) {
                        graphics.fillRect(cellX, cellY + edge, cellWidth - edge, 1);
                        graphics.fillRect(cellX + edge, cellY, 1, cellHeight - edge);
                    }
                }
                // Types 1 and 2 get a white triangle of five columns, pointing right in cell 1 and
                // left in cell 2.
                if (3 * row + col == 1 || 3 * row + col == 2) {
                    graphics.setColor(16777215);
                    for (int k = 0; k < 5; ++k) {
                        graphics.fillRect(cellX + ((3 * row + col == 1) ? (cellWidth - k - 2) : (k + 1)), cellY + cellHeight / 2 - k, 1, 2 * k + 1);
                    }
                }
                graphics.setColor(0);
                GameResources.drawText(graphics, Integer.toString(1 + row * 3 + col), cellX + cellWidth / 2, cellY + 2, 17, 1);
            }
        }
        // The selected cell is joined to its description box: the light fill covers the row
        // between them and black lines frame its left, top and right.
        final int selX = left + selectedTab % 3 * (cellWidth + 2);
        final int selY = 22 + selectedTab / 3 * (cellHeight + 2);
        final String[] lines = MenuScreen.wrapText(GameResources.getText(138 + selectedTab), GameResources.viewWidth - 4, 0);
        int boxWidth = 0;
        for (int i = 0; i < lines.length; ++i) {
            boxWidth = Math.max(boxWidth, GameResources.stringWidth(lines[i], 0));
        }
        boxWidth += 4;
        int boxX;
        // The box is centred under the selected cell, then clamped to the view's edges.
        if ((boxX = selX + (cellWidth - boxWidth) / 2) < 0) {
            boxX = 0;
        }
        if (boxX + boxWidth > GameResources.viewWidth) {
            boxX = GameResources.viewWidth - boxWidth;
        }
        final int boxHeight = GameResources.rowHeight * lines.length + 4;
        final int boxY = selY + cellHeight + 1;
        graphics.setColor(0);
        graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
        graphics.setColor(16777045);
        graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
        graphics.drawRect(selX - 1, selY - 1, cellWidth + 1, cellHeight + 1);
        graphics.fillRect(selX - 1, selY + cellHeight + 1, cellWidth + 2, 1);
        graphics.setColor(0);
        graphics.fillRect(selX - 2, selY - 2, 1, cellHeight + 3);
        graphics.fillRect(selX - 2, selY - 2, cellWidth + 3, 1);
        graphics.fillRect(selX + cellWidth + 1, selY - 2, 1, cellHeight + 3);
        for (int i = 0; i < lines.length; ++i) {
            GameResources.drawText(graphics, lines[i], boxX + 2, boxY + 2 + GameResources.rowHeight * i, 20, 0);
        }
    }

    public static final void drawSideMenu(Graphics graphics) {
        if (menuItem == 12) {
            // Item 12 is not a real entry and is skipped toward the side the user was moving from.
            // The rule depends on the previous item and on gameMode.
            if (lastMenuItem == 11 && GameResources.gameMode == 1) {
                // Examples: in gameMode 2 (items 12..14), up from 13 reaches 12 and becomes 14,
                // and down from 14 wraps to 12 and becomes 13. In gameMode 1, down from 11 becomes
                // 13, and up from 13 becomes 11 through the last branch.
                menuItem = 13;
            } else if (lastMenuItem == 13 && GameResources.gameMode == 2) {
                menuItem = 14;
            } else if (lastMenuItem == 14 && GameResources.gameMode == 2) {
                menuItem = 13;
            } else {
                menuItem = GameResources.gameMode == 1 ? 11 : 13;
            }
        }

        int firstItem;
        if (GameResources.gameMode == 1) {
            firstItem = 10;
        } else {
            firstItem = 12;
        }

        // Buttons are 18 pixels with 1-pixel gaps, stacked at the right edge and centred within
        // clipTop.
        final int x = GameResources.viewWidth - 18 - 1;
        int visible;
        // When the stack is too tall, only as many buttons as fit are shown, and scrollTop moves
        // just enough to keep menuItem in range.
        if ((visible = 15 - firstItem) * 18 + (visible - 1) * 1 > GameResources.clipTop) {
            visible = (GameResources.clipTop - 1 - 18) / 19;
            if (scrollTop > menuItem) {
                scrollTop = menuItem;
            }
            if (scrollTop + visible <= menuItem) {
                scrollTop = menuItem - visible + 1;
            }
            if (scrollTop < firstItem) {
                scrollTop = firstItem;
            }
        } else {
            scrollTop = firstItem;
        }
        int y = (GameResources.clipTop - visible * 18 - (visible - 1) * 1) / 2;
        if (scrollTop > firstItem) {
            final int arrowY = y - 1 - 1;
            graphics.setColor(3784192);
            GameResources.fillTriangle(graphics, x, arrowY, x + 9, arrowY - 9, x + 18, arrowY);
        }

        // Item 12 is skipped by bumping the loop variable, so it gets no button.
        for (int item = scrollTop; item < scrollTop + visible; item++) {
            if (item == 12) {
                item++;
            }
            drawToolButton(graphics, x, y, item, item == menuItem);
            if (item == menuItem) {
                drawTooltip(graphics, GameResources.getText(17 + menuItem), x, y, 18, 18);
            }
            y += 19;
        }

        if (scrollTop + visible < 15) {
            graphics.setColor(3784192);
            GameResources.fillTriangle(graphics, x, y, x + 9, y + 9, x + 18, y);
        }

        // Stored at paint time for the next adjustment away from item 12.
        lastMenuItem = menuItem;
    }

    public static final void drawToolList(Graphics graphics) {
        // Tools 0..5 always count; 6..8 depend on pause and checkpoint state.
        int available = 0;
        for (int i = 0; i < 9; ++i) {
            if (isToolAvailable(i)) {
                ++available;
            }
        }
        int visible = available;
        // When menuPage lies past the right end, the loop walks left from menuPage - 1 counting
        // available tools until visible - 1 are found, making menuPage the last button shown.
        // Example: visible 4, menuPage 7, scrollOffset 0, tools 4..6 available: 6, 5 and 4 are
        // counted and scrollOffset becomes 4.
        if (available * 18 + (visible - 1) * 1 > GameResources.viewWidth) {
            visible = (GameResources.viewWidth - 1 - 18) / 19;
            if (scrollOffset > menuPage) {
                scrollOffset = menuPage;
            }
            if (scrollOffset + visible <= menuPage) {
                int tool = menuPage - 1;
                int shown = 1;
                while (tool >= scrollOffset && shown < visible) {
                    if (isToolAvailable(tool--)) {
                        ++shown;
                    }
                }
                if (shown >= visible) {
                    scrollOffset = tool + 1;
                }
            }
        } else {
            scrollOffset = 0;
        }
        int x = (GameResources.viewWidth - visible * 18 - (visible - 1) * 1) / 2;
        if (scrollOffset > 0) {
            final int arrowX = x - 1 - 1;
            graphics.setColor(3784192);
            GameResources.fillTriangle(graphics, arrowX - 9, 10, arrowX, 19, arrowX, 1);
        }
        int selectedX = 0;
        int shown = 0;
        int tool = scrollOffset;
        // Draws visible available tools from scrollOffset on and records the x of the selected one
        // for its tooltip.
        while (shown < visible) {
            if (isToolAvailable(tool)) {
                ++shown;
                if (tool == menuPage) {
                    selectedX = x;
                }
                drawToolButton(graphics, x, 1, tool, tool == menuPage);
                // The line tool's button carries a 3-pixel bar in the colour of the selected type
                // just under its icon; spriteOffsets[5] is tool 2's y offset.
                if (tool == 2) {
                    graphics.setColor(palette[selectedTab]);
                    graphics.fillRect(x + 3, 10 - spriteOffsets[5] + GameResources.getImageHeight(54), 12, 3);
                }
                x += 19;
            }
            tool++;
        }
        // A right arrow appears only if some tool past the last one shown is available.
        for (; tool < 9 && !isToolAvailable(tool); tool++) {
        }
        if (tool < 9) {
            graphics.setColor(3784192);
            GameResources.fillTriangle(graphics, x, 1, x + 9, 10, x, 19);
        }
        drawTooltip(graphics, GameResources.getText(17 + menuPage), selectedX, 1, 18, 18);
    }

    public static final void drawTooltip(Graphics graphics, String text, int x, int y, int width, int height) {
        // The tip appears only while frameStamp is more than 15 and less than 50 frames after
        // actionTime.
        if (actionTime + 15 < GameResources.frameStamp && actionTime + 50 > GameResources.frameStamp) {
            // place the box right of the item unless it overflows and the left side has more room
            final boolean toRight = !(x + width + (GameResources.stringWidth(text, 0) + 4) >= GameResources.viewWidth && GameResources.viewWidth - (x + width) <= x);
            // Text is wrapped to the room on the chosen side minus 4 pixels of padding.
            final String[] lines = MenuScreen.wrapText(text, (toRight ? GameResources.viewWidth - (x + width) : x) - 4, 0);
            int boxWidth = 0;
            for (int i = 0; i < lines.length; ++i) {
                boxWidth = Math.max(boxWidth, GameResources.stringWidth(lines[i], 0));
            }
            boxWidth += 4;
            int boxX;
            if (toRight) {
                boxX = x + (width + 1);
            } else {
                boxX = x - (boxWidth + 1);
            }
            final int lineHeight = GameResources.rowHeight;
            final int boxHeight = lines.length * lineHeight + 4;
            int boxY;
            // The box is bottom-aligned with the item and pushed down if it would start above the
            // screen.
            if ((boxY = y + (height - boxHeight)) < 0) {
                boxY = 0;
            }
            graphics.setColor(0);
            graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
            graphics.setColor(16777045);
            graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
            graphics.setColor(0);
            boxX += 2;
            boxY += 2;
            for (int j = 0; j < lines.length; ++j) {
                GameResources.drawText(graphics, lines[j], boxX, boxY, 20, 0);
                boxY += lineHeight;
            }
        }
    }

    public static final void drawToolButton(Graphics graphics, int x, int y, int tool, boolean selected) {
        // Image 51 is the selected background; the icon's stored offsets are subtracted from the
        // button centre (x + 9, y + 9).
        GameResources.drawImage(graphics, selected ? 51 : 50, x, y, 20);
        GameResources.drawImage(graphics, 52 + tool, x + 9 - spriteOffsets[tool * 2], y + 9 - spriteOffsets[tool * 2 + 1], 20);
    }

    public static final void drawSegment(final Graphics graphics, final int x0, final int y0, final int x1, final int y1, final int shiftX, final int shiftY, int fromOffset, int toOffset, final boolean drawFirst) {
        // Offsets are walked from the larger down to the smaller, so the swap lets callers pass
        // them in either order.
        if (toOffset > fromOffset) {
            final int swap = toOffset;
            toOffset = fromOffset;
            fromOffset = swap;
        }
        // Mapped with layer 0; drawSegments calls this only for solid types and their strokes, all
        // of which are on layer 0.
        final int screenX0 = toScreenX(x0, 0) - shiftX;
        final int screenX1 = toScreenX(x1, 0) - shiftX;
        final int screenY0 = toScreenY(y0, 0) - shiftY;
        final int screenY1 = toScreenY(y1, 0) - shiftY;
        final int dx = screenX1 - screenX0;
        final int dy = screenY1 - screenY0;
        final int span;
        // span is the longer axis, so offset n moves the line about n pixels across it: for a line
        // going right (dy 0), offset -2 gives offsetY 2, two pixels lower.
        if ((span = Math.max(Math.abs(dx), Math.abs(dy))) > 0) {
            int lastOffsetX = 0;
            int lastOffsetY = 0;
            // draws parallel lines offset along the segment's normal to give it thickness
            for (int offset = fromOffset; offset >= toOffset; --offset) {
                final int offsetX = offset * dy / span;
                final int offsetY = -offset * dx / span;
                // When both offsets change between neighbouring lines, an extra line with the old
                // x shift and the new y shift fills the diagonal gap between them.
                if (offset != fromOffset && offsetX != lastOffsetX && offsetY != lastOffsetY) {
                    drawClippedLine(graphics, screenX0 + lastOffsetX, screenY0 + offsetY, screenX1 + lastOffsetX, screenY1 + offsetY);
                }
                // With drawFirst false, the line at fromOffset is left out.
                if (offset != fromOffset || drawFirst) {
                    drawClippedLine(graphics, screenX0 + offsetX, screenY0 + offsetY, screenX1 + offsetX, screenY1 + offsetY);
                }
                lastOffsetX = offsetX;
                lastOffsetY = offsetY;
            }
        }
    }

    public static final void drawClippedLine(final Graphics graphics, final int x0, final int y0, final int x1, final int y1) {
        // Rejects only lines whose two ends lie beyond the same clip edge; any other line goes to
        // drawLine whole.
        if ((x0 < clipX0 && x1 < clipX0) || (x0 >= clipX1 && x1 >= clipX1) || (y0 < clipY0 && y1 < clipY0) || (y0 >= clipY1 && y1 >= clipY1)) {
            return;
        }
        graphics.drawLine(x0, y0, x1, y1);
    }

    public static final void drawShape(final Graphics graphics, final int from, final int to, final int template) {
        final int dx = pointPos[to] - pointPos[from];
        final int dy = pointPos[to + 1] - pointPos[from + 1];
        final int length;
        // length is the from→to distance in tenths; at zero there is no direction to draw along.
        if ((length = isqrt(dx * dx + dy * dy)) == 0) {
            return;
        }
        final int[] points = shapeTemplates[template][0];
        final int baseX = pointPos[from] / 10;
        final int baseY = pointPos[from + 1] / 10;
        final int[] screenPoints = new int[points.length];
        for (int i = 0; i < screenPoints.length; i += 2) {
            // Each local point is rotated onto the from→to direction: x' = (dx·px - dy·py) /
            // length and y' = (dy·px + dx·py) / length, a unit-vector rotation since dx, dy and
            // length are all in tenths. A from→to line pointing straight right leaves points
            // unchanged.
            screenPoints[i] = toScreenX(baseX + (dx * points[i] - dy * points[i + 1]) / length, 0);
            screenPoints[i + 1] = toScreenY(baseY + (dy * points[i] + dx * points[i + 1]) / length, 0);
        }
        // part layout: color, kind (0 polyline, 1 triangle fan, 2 arc, 3 filled arc), data
        for (int j = 1; j < shapeTemplates[template].length; ++j) {
            final int[] part = shapeTemplates[template][j];
            graphics.setColor(part[0]);
            switch (part[1]) {
            case 0: {
                // Kind 0 joins each listed point to the next.
                for (int k = 2; k < part.length - 1; ++k) {
                    graphics.drawLine(screenPoints[part[k]], screenPoints[part[k] + 1], screenPoints[part[k + 1]], screenPoints[part[k + 1] + 1]);
                }
                break;
            }
            case 1: {
                // Kind 1 fans triangles around the first listed point.
                final int fanX = screenPoints[part[2]];
                final int fanY = screenPoints[part[2] + 1];
                for (int l = 3; l < part.length - 1; ++l) {
                    graphics.fillTriangle(fanX, fanY, screenPoints[part[l]], screenPoints[part[l] + 1], screenPoints[part[l + 1]], screenPoints[part[l + 1] + 1]);
                }
                break;
            }
            case 2:
            case 3: {
                int rotation;
                // A sweep of 360 is a full circle, started at part[4] - part[4] = 0; partial arcs
                // turn with the shape, converting atan2Angle's units to degrees (804 units =
                // 180°).
                if (part[5] == 360) {
                    rotation = part[4];
                } else {
                    rotation = atan2Angle(dx, dy) * 180 / 804;
                }
                final int radius = part[3];
                // Centre and radius are in world units; the arc's box size comes from mapping both
                // edges to the screen.
                final int centerX = baseX + (dx * points[part[2]] - dy * points[part[2] + 1]) / length;
                final int centerY = baseY + (dy * points[part[2]] + dx * points[part[2] + 1]) / length;
                if (part[1] == 2) {
                    graphics.drawArc(toScreenX(centerX - radius, 0), toScreenY(centerY - radius, 0), toScreenX(centerX + radius, 0) - toScreenX(centerX - radius, 0), toScreenY(centerY + radius, 0) - toScreenY(centerY - radius, 0), part[4] - rotation, part[5]);
                    break;
                }
                graphics.fillArc(toScreenX(centerX - radius, 0), toScreenY(centerY - radius, 0), toScreenX(centerX + radius, 0) - toScreenX(centerX - radius, 0), toScreenY(centerY + radius, 0) - toScreenY(centerY - radius, 0), part[4] - rotation, part[5]);
                break;
            }

            default:
                break;
            }
        }
    }

    public static final int currentLayer() {
        // Only the line tool in the editor or side menu draws into another layer; a start move and
        // every other tool use layer 0.
        if (mode2 != 0 && mode2 != 1) {
            return 0;
        }
        if (menuPage != 2 || movingStart) {
            return 0;
        }
        return layerOf(selectedTab);
    }

    public static final int layerOf(final int type) {
        // Type 6 is the back layer (-1), type 8 the front layer (1), and every other type,
        // including all solid ones, the main layer 0.
        if (type == 6) {
            return -1;
        }
        if (type == 8) {
            return 1;
        }
        return 0;
    }

    public static final int toScreenX(final int x, final int layer) {
        // x is centred in viewWidth; y (toScreenY) is centred in clipTop rather than the full view
        // height.
        return worldToScreen(x, originX, GameResources.viewWidth, layer);
    }

    public static final int toScreenY(final int y, final int layer) {
        return worldToScreen(y, originY, GameResources.clipTop, layer);
    }

    public static final int toWorldX(final int x, final int layer) {
        return screenToWorld(x, originX, GameResources.viewWidth, layer);
    }

    public static final int toWorldY(final int y, final int layer) {
        return screenToWorld(y, originY, GameResources.clipTop, layer);
    }

    public static final void setOriginX(final int world, final int screen, final int layer) {
        originX = originFor(world, screen, GameResources.viewWidth, layer);
    }

    public static final void setOriginY(final int world, final int screen, final int layer) {
        originY = originFor(world, screen, GameResources.clipTop, layer);
    }

    // zoom is in 1/32 steps; layers scale the origin shift for parallax
    public static final int worldToScreen(final int value, final int origin, final int size, int layer) {
        // value * zoom / 32 is floored: Java truncates toward zero, so negative products first
        // subtract 31. At zoom 16, value -1 gives (-16 - 31) / 32 = -1 instead of 0.
        int scaled;
        if ((scaled = value * zoom) < 0) {
            scaled -= 31;
        }
        // origin * (2 + layer) / 2 gives parallax: with originX 100, back-layer points are offset
        // by 50, main-layer points by 100 and front-layer points by 150.
        return scaled / 32 + size / 2 - origin * (2 + layer) / 2;
    }

    public static final int screenToWorld(final int value, final int origin, final int size, int layer) {
        int scaled;
        // Inverse of worldToScreen, rounding up: non-negative values add zoom - 1 before dividing,
        // and Java's truncation already rounds negative quotients up. At zoom 16 a 1-pixel offset
        // gives (32 + 15) / 16 = 2 world units.
        if ((scaled = (origin * (2 + layer) / 2 + value - size / 2) * 32) >= 0) {
            scaled += zoom - 1;
        }
        return scaled / zoom;
    }

    public static final int originFor(final int world, final int screen, final int size, int layer) {
        int scaled;
        // Solves worldToScreen(world) == screen for the origin, flooring world * zoom the same
        // way; * 2 / (2 + layer) undoes the layer's parallax factor.
        if ((scaled = world * zoom) < 0) {
            scaled -= 31;
        }
        return (scaled / 32 + size / 2 - screen) * 2 / (2 + layer);
    }

    public static final void updateSoftKeys() {
        // Chooses the label texts for the current state; the tests run in priority order, so in
        // the line tool a start move outranks hovering on the start, which outranks dragging.
        if (mode2 == 1) {
            GameResources.setTitlesById(2, 0);
            return;
        }
        if (mode2 == 2) {
            if (paused) {
                GameResources.setTitlesById(22, -1);
                return;
            }
            if (downloadedTrack) {
                GameResources.setTitlesById(22, 25);
                return;
            }
            if (fixedLength > 0) {
                GameResources.setTitlesById(-1, 25);
                return;
            }
            GameResources.setTitlesById(26, 25);
            return;
        } else {
            if (mode2 == 3) {
                GameResources.setTitlesById(11, 2);
                return;
            }
            if (mode2 == 0) {
                if (menuPage == 2) {
                    if (movingStart) {
                        GameResources.setTitlesById(11, 3);
                        return;
                    }
                    if (!dragging && isCursorOnStart()) {
                        GameResources.setTitlesById(11, 12);
                        return;
                    }
                    if (dragging) {
                        GameResources.setTitlesById(11, 15);
                        return;
                    }
                    GameResources.setTitlesById(11, 14);
                    return;
                } else {
                    GameResources.setTitlesById(11, 17 + menuPage);
                }
            }
            return;
        }
    }

    public static final void handleInput() {
        if (mode2 == 2) {
            handlePlayInput();
            return;
        }
        if (mode2 == 1) {
            handleMenuInput();
            return;
        }
        if (mode2 == 0) {
            handleEditInput();
            return;
        }
        if (mode2 == 3) {
            handleColorInput();
        }
    }

    public static final void handleMenuInput() {
        int firstItem;
        if (GameResources.gameMode == 1) {
            firstItem = 10;
        } else {
            firstItem = 12;
        }
        // Keys 1, 6 and 8 match MIDP's UP, DOWN and FIRE game-action codes; -7 and -11 both close
        // the menu.
        switch (GameResources.pressedKey) {
        case -7:
        case -11: {
            actionTime = GameResources.frameStamp;
            mode2 = 0;
            break;
        }
        case 1: {
            actionTime = GameResources.frameStamp;
            // Wraps through 15 - firstItem entries. In gameMode 1 (10..14, five entries), up from
            // 10 gives (0 + 4) % 5 + 10 = 14 and down from 14 gives (4 + 1) % 5 + 10 = 10.
            menuItem = (menuItem - firstItem + 15 - firstItem - 1) % (15 - firstItem) + firstItem;
            break;
        }
        case 6: {
            actionTime = GameResources.frameStamp;
            menuItem = (menuItem - firstItem + 1) % (15 - firstItem) + firstItem;
            break;
        }
        case 8: {
            actionTime = GameResources.frameStamp;
            switch (menuItem) {
            case 10: {
                GameResources.nextSceneId = 19;
                break;
            }
            case 11: {
                GameResources.nextSceneId = 20;
                break;
            }
            case 12: {
                GameResources.nextSceneId = 21;
                break;
            }
            case 13: {
                // Item 13 clears the track but keeps a non-empty old track as undoBuffer, so undo
                // can bring it back; the cursor returns to the world origin.
                if (segments.length > 0) {
                    undoBuffer = segments;
                }
                clearTrack();
                cursorX = 0;
                cursorY = 0;
                setOriginX(cursorX, GameResources.viewWidth / 2, 0);
                setOriginY(cursorY, GameResources.viewHeight / 2, 0);
                mode2 = 0;
                break;
            }
            case 14: {
                // Leaving goes straight to leaveTrack when nothing would be lost. Otherwise scene
                // 24 is requested.
                if (trackUnmodified || segments.length == 0 || GameResources.gameMode == 2) {
                    leaveTrack();
                    break;
                }
                GameResources.nextSceneId = 24;
                break;
            }
            default:
                break;
            }
            break;
        }
        default:
            break;
        }
        // Labels are refreshed when the menu closes; while it stays open they need no change.
        if (mode2 != 1) {
            updateSoftKeys();
        }
    }

    public static final void handlePlayInput() {
        switch (GameResources.pressedKey) {
        case -7:
        case -11: {
            // Ignored while paused. Otherwise the back keys leave the ride for the editor: broken
            // segments return to type 5, sound stops, the view jumps back to where it was before
            // the ride, and a downloaded track also requests scene 47.
            if (!paused) {
                actionTime = GameResources.frameStamp;
                mode2 = 0;
                menuPage = 2;
                for (int i = 4; i < segments.length; i += 7) {
                    if (segments[i] == 9) {
                        segments[i] = 5;
                    }
                }
                paused = false;
                GameResources.stopCurrentPlayer();
                originX = savedOriginX;
                originY = savedOriginY;
                dirty = true;
                if (downloadedTrack) {
                    downloadedTrack = false;
                    GameResources.nextSceneId = 47;
                }
            }
            break;
        }
        case 8: {
            actionTime = GameResources.frameStamp;
            // FIRE restores broken segments and restarts on a downloaded track, resumes a paused
            // ride, and pauses a free-track ride (which also returns to the editor); on a running
            // level ride it does nothing.
            if (downloadedTrack) {
                for (int i = 4; i < segments.length; i += 7) {
                    if (segments[i] == 9) {
                        segments[i] = 5;
                    }
                }
                enterPlay();
                break;
            }
            if (paused) {
                enterPlay();
                break;
            }
            if (fixedLength <= 0) {
                pause(false);
            }
            break;
        }
        default:
            break;
        }
        updateSoftKeys();
        // Zoom keys also work during the ride, keeping the body point in place.
        if (mode2 == 2) {
            handleZoom();
        }
    }

    public static final void handleEditInput() {
        final int layer = currentLayer();
        if (GameResources.pressedKey != 0) {
            // The track is copied before the key is handled; if the key changed the segment count,
            // the copy becomes undoBuffer. Undo swaps segments with undoBuffer, so undoing again
            // restores the later state, provided the two differ in length.
            final short[] before = new short[segments.length];
            System.arraycopy(segments, 0, before, 0, segments.length);
            // Key -8 erases under the cursor with any tool below 5.
            if (GameResources.pressedKey == -8) {
                if (menuPage < 5) {
                    eraseSegments();
                }
            } else {
                switch (GameResources.pressedKey) {
                case -11: {
                    segments = undoBuffer;
                    refreshLayerFlags();
                    dirty = true;
                    break;
                }
                case -7: {
                    actionTime = GameResources.frameStamp;
                    // Opens the side menu on its first item for the current gameMode.
                    mode2 = 1;
                    dragging = false;
                    if (GameResources.gameMode == 1) {
                        menuItem = 10;
                        break;
                    }
                    menuItem = 12;
                    break;
                }
                case 8: {
                    // With the line tool, FIRE first ends a start move, or picks up the start
                    // marker when the cursor is on it and no line is being drawn; only otherwise
                    // does it reach the tool action.
                    if (menuPage == 2) {
                        if (movingStart) {
                            movingStart = false;
                            break;
                        }
                        if (!dragging && isCursorOnStart()) {
                            movingStart = true;
                            cursorX = startX;
                            cursorY = startY;
                            break;
                        }
                    }
                    
                    switch (menuPage) {
                    case 0: {
                        segments = undoBuffer;
                        refreshLayerFlags();
                        dirty = true;
                        break;
                    }
                    case 1: {
                        bendSegment();
                        break;
                    }
                    case 2: {
                        boolean startNew = true;
                        // The end of a drag snaps to a nearby endpoint if there is one. A type 4
                        // line dragged leftward is stored with its ends swapped so it runs left to
                        // right, both ends at endY.
                        if (dragging) {
                            int endX = cursorX;
                            int endY = cursorY;
                            int nearPoint;
                            if ((nearPoint = findNearPoint()) >= 0) {
                                endX = segments[nearPoint];
                                endY = segments[nearPoint + 1];
                            }
                            if (selectedTab == 4 && anchorX > endX) {
                                addSegment(endX, endY, anchorX, endY, 4);
                            } else {
                                addSegment(anchorX, anchorY, endX, endY, selectedTab);
                            }
                            // A long enough line of any type but 4 keeps dragging=true, and a new
                            // anchor is taken at its end, so repeated FIRE presses draw a
                            // connected polyline; a too-short line or a type 4 line ends drawing.
                            if (!isFarEnough(anchorX, anchorY, endX, endY) || selectedTab == 4) {
                                startNew = false;
                            }
                        }
                        if (startNew) {
                            if (selectedTab == 4) {
                                // only one segment of type 4 may exist
                                int j;
                                for (j = 0; j < segments.length && segments[j + 4] != 4; j += 7) {
                                }
                                // removeSegment leaves visibleSegments stale, so it is rebuilt at
                                // once.
                                if (j < segments.length) {
                                    removeSegment(j);
                                    rebuildVisibleList();
                                }
                            }
                            // The anchor snaps to a nearby endpoint, which after a chained line is
                            // the end just added.
                            int nearPoint;
                            if ((nearPoint = findNearPoint()) < 0) {
                                anchorX = cursorX;
                                anchorY = cursorY;
                            } else {
                                anchorX = segments[nearPoint];
                                anchorY = segments[nearPoint + 1];
                            }
                            dragging = true;
                            break;
                        }
                        dragging = false;
                        break;
                    }
                    case 3: {
                        eraseSegments();
                        break;
                    }
                    case 5: {
                        enterPlay();
                        break;
                    }
                    case 6: {
                        // Tool 6 stores the whole rider state as a checkpoint, then steps to tool
                        // 7, which isToolAvailable now allows while hiding 6.
                        final int length = pointPos.length;
                        if (savedPoints == null) {
                            savedPoints = new int[length];
                            savedPrev = new int[length];
                        }
                        System.arraycopy(pointPos, 0, savedPoints, 0, length);
                        System.arraycopy(prevPos, 0, savedPrev, 0, length);
                        savedSnapped = Stick.snapped;
                        savedSledBroken = sledBroken;
                        stepPage(1);
                        break;
                    }
                    case 7: {
                        // Tool 7 drops the checkpoint and steps back.
                        savedPoints = null;
                        savedPrev = null;
                        stepPage(-1);
                        break;
                    }
                    case 8: {
                        // Tool 8 restores broken segments, ends the pause and returns to the line
                        // tool.
                        for (int k = 4; k < segments.length; k += 7) {
                            if (segments[k] == 9) {
                                segments[k] = 5;
                            }
                        }
                        paused = false;
                        menuPage = 2;
                        dirty = true;
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                // Key codes 35 (#) and 42 (*) step through tools, and 48 (0) starts a ride.
                case 35: {
                    stepPage(1);
                    break;
                }
                case 42: {
                    stepPage(-1);
                    break;
                }
                case 48: {
                    enterPlay();
                    break;
                }
                default:
                    break;
                }
            }
            if (before.length != segments.length) {
                undoBuffer = before;
            }
        }
        // If the key changed the drawing layer, the cursor is re-expressed in the new layer's
        // frame at the same screen position, so it stays put on screen.
        if (layer != currentLayer()) {
            cursorX = toWorldX(toScreenX(cursorX, layer), currentLayer());
            cursorY = toWorldY(toScreenY(cursorY, layer), currentLayer());
            dirty = true;
        }
        // The zoom tool uses the direction keys for zoom, so the cursor does not move.
        if (menuPage == 4) {
            handleZoom();
            updateSoftKeys();
            return;
        }
        // heldKey wins over pressedKey so a held key keeps moving the cursor; key codes 49, 51, 55
        // and 57 (keys 1, 3, 7, 9) move it diagonally.
        if (menuPage < 5) {
            int keyCode;
            if ((keyCode = GameResources.heldKey) == 0) {
                keyCode = GameResources.pressedKey;
            }
            // cursor speed grows while a key is held
            final int speed = toWorldX(Math.min(30, 1 + GameScreen.heldKeyFrames), 0) - toWorldX(0, 0);
            // Example at zoom 16 after 4 held frames: 5 pixels give about 10 world units per
            // frame, and speed stops growing at 30 pixels.
            if (keyCode == 2 || keyCode == 49 || keyCode == 55) {
                cursorX = Math.max(-11584, cursorX - speed);
            }
            if (keyCode == 5 || keyCode == 51 || keyCode == 57) {
                cursorX = Math.min(11584, cursorX + speed);
            }
            if (keyCode == 1 || keyCode == 49 || keyCode == 51) {
                cursorY = Math.max(-11584, cursorY - speed);
            }
            if (keyCode == 6 || keyCode == 55 || keyCode == 57) {
                cursorY = Math.min(11584, cursorY + speed);
            }
            // While a type 4 line is dragged, the cursor's y is locked to the anchor, keeping the
            // line level.
            if (menuPage == 2 && selectedTab == 4 && dragging) {
                cursorY = anchorY;
            }
            // The start follows the cursor and the track counts as modified.
            if (movingStart) {
                trackUnmodified = false;
                startX = cursorX;
                startY = cursorY;
            }
        }
        updateSoftKeys();
    }

    public static final void handleColorInput() {
        final int layer = currentLayer();
        if (GameResources.pressedKey != 0) {
            // Digit keys 1..9 (raw codes 49..57) pick types 0..8 and close the picker, except type
            // 4 on a level, where the picker stays open.
            if (GameResources.rawKeyCode >= 49 && GameResources.rawKeyCode <= 57) {
                selectedTab = GameResources.rawKeyCode - 49;
                if (selectedTab != 4 || fixedLength <= 0) {
                    mode2 = 0;
                }
            } else {
                switch (GameResources.pressedKey) {
                case -7:
                case -11: {
                    // Leaving for the side menu turns a type 4 choice on a level back into type 0.
                    if (selectedTab == 4 && fixedLength > 0) {
                        selectedTab = 0;
                    }
                    actionTime = GameResources.frameStamp;
                    mode2 = 1;
                    dragging = false;
                    if (GameResources.gameMode == 1) {
                        menuItem = 10;
                        break;
                    }
                    menuItem = 12;
                    break;
                }
                case 1: {
                    actionTime = GameResources.frameStamp;
                    // Arrow keys move within the 3×3 grid without wrapping.
                    if (selectedTab >= 3) {
                        selectedTab -= 3;
                    }
                    break;
                }
                case 2: {
                    actionTime = GameResources.frameStamp;
                    if (selectedTab % 3 > 0) {
                        --selectedTab;
                    }
                    break;
                }
                case 5: {
                    actionTime = GameResources.frameStamp;
                    if (selectedTab % 3 < 2) {
                        ++selectedTab;
                    }
                    break;
                }
                case 6: {
                    actionTime = GameResources.frameStamp;
                    if (selectedTab < 6) {
                        selectedTab += 3;
                    }
                    break;
                }
                case 8: {
                    // FIRE confirms any choice except type 4 on a level.
                    if (selectedTab == 4 && fixedLength > 0) {
                        break;
                    }
                    mode2 = 0;
                    break;
                }
                // # and * close the picker and step to the next or previous tool.
                case 35: {
                    mode2 = 0;
                    stepPage(1);
                    break;
                }
                case 42: {
                    mode2 = 0;
                    stepPage(-1);
                    break;
                }
                case 48: {
                    enterPlay();
                    break;
                }
                default:
                    break;
                }
            }
        }
        if (layer != currentLayer()) {
            cursorX = toWorldX(toScreenX(cursorX, layer), currentLayer());
            cursorY = toWorldY(toScreenY(cursorY, layer), currentLayer());
            dirty = true;
        }
        updateSoftKeys();
    }

    public static final void handleZoom() {
        int keyCode;
        if ((keyCode = GameResources.heldKey) == 0) {
            keyCode = GameResources.pressedKey;
        }
        if (keyCode != 0) {
            int newZoom = zoom;
            // In the editor FIRE steps zoom with (zoom + 1) % 31 + 1, so 16 becomes 18 and 30
            // becomes 1; a held or pressed up or down key instead changes it by one within 1..32.
            if (mode2 == 0 && GameResources.pressedKey == 8) {
                newZoom = (zoom + 1) % 31 + 1;
            }
            switch (keyCode) {
            case 1: {
                newZoom = Math.min(32, zoom + 1);
                break;
            }
            case 6: {
                newZoom = Math.max(1, zoom - 1);
                break;
            }
            default:
                break;
            }
            if (zoom != newZoom) {
                // keep the focus point at the same screen position
                final int focusWorldX = (mode2 == 2) ? (pointPos[8] / 10) : cursorX;
                final int focusWorldY = (mode2 == 2) ? (pointPos[9] / 10) : cursorY;
                // The focus's screen position is taken at the old zoom, then the origin is solved
                // at the new zoom so the focus maps back to it.
                final int screenX = toScreenX(focusWorldX, 0);
                final int screenY = toScreenY(focusWorldY, 0);
                zoom = newZoom;
                setOriginX(focusWorldX, screenX, 0);
                setOriginY(focusWorldY, screenY, 0);
                dirty = true;
            }
        }
    }

    public static final void stepPage(int direction) 
    {
        // Cancels any drag, then moves menuPage by direction with wrap-around until
        // isToolAvailable accepts it; tools 0..5 always pass, so the loop ends.
        dragging = false;
        actionTime = GameResources.frameStamp;
        while (true) 
        {
            menuPage += direction;
            if (menuPage < 0) 
            {
                menuPage = 8;
            }
            if (menuPage >= 9) 
            {
                menuPage = 0;
            }
            if (isToolAvailable(menuPage)) 
            {
                break;
            }
        }
        // Arriving on the line tool opens the type picker.
        if (menuPage == 2) 
        {
            mode2 = 3;
        }
    }

    public static final boolean isToolAvailable(final int tool) {
        // Tool 6 needs a paused ride and no checkpoint, tool 7 an existing checkpoint, tool 8 a
        // paused ride; every other tool passes.
        return (tool != 6 || (paused && savedPoints == null)) && (tool != 7 || savedPoints != null) && (tool != 8 || paused);
    }

    public static final boolean isFarEnough(final int x0, final int y0, final int x1, final int y1) {
        // True when the points are at least 10 units apart (squared distance of 100 or more).
        return (x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) >= 100;
    }

    // segments are stored as 7 shorts: x0, y0, x1, y1, type, length, joint flags
    public static final void addSegment(final int x0, final int y0, final int x1, final int y1, final int type) {
        // Lines shorter than 10 units are dropped.
        if (!isFarEnough(x0, y0, x1, y1)) {
            return;
        }
        int index;
        // An identical segment (same ends in the same order and same type) is not added twice; the
        // reversed line counts as different.
        for (index = 0; index < segments.length && (segments[index] != x0 || segments[index + 1] != y0 || segments[index + 2] != x1 || segments[index + 3] != y1 || segments[index + 4] != type); index += 7) {}
        if (index < segments.length) {
            return;
        }
        // A second type 4 segment is refused.
        if (type == 4) {
            int typeIndex;
            for (typeIndex = 4; typeIndex < segments.length && segments[typeIndex] != 4; typeIndex += 7) {}
            if (typeIndex < segments.length) {
                return;
            }
        }
        // The first segment on an empty track puts the rider start 50 units above its first point,
        // since y grows downward on screen.
        if (segments.length == 0) {
            startX = x0;
            startY = y0 - 50;
        }
        dirty = true;
        if (!hasBackLayer && layerOf(type) == -1) {
            hasBackLayer = true;
        }
        if (!hasFrontLayer && layerOf(type) == 1) {
            hasFrontLayer = true;
        }
        final short[] old = segments;
        final short[] entry = new short[7];
        entry[0] = (short) x0;
        entry[1] = (short) y0;
        entry[2] = (short) x1;
        entry[3] = (short) y1;
        entry[4] = (short) type;
        // The rounded length is the divisor in the collision, drawing, erase and bend code;
        // isFarEnough makes it at least 10 for segments added here.
        entry[5] = (short) isqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
        // The joint-flag short at index 6 starts at 0 and is set by updateJoints below.
        segments = GameResources.concatShorts(old, entry);
        if (type <= 4) {
            // Only solid types take part in joints.
            updateJoints(x0, y0);
            updateJoints(x1, y1);
        }
        trackUnmodified = false;
    }

    // recomputes the joint flags of all solid segments meeting at the given point
    public static final void updateJoints(final int x, final int y) {
        // first marks the first segment found at the point; its inner loop visits every later
        // segment there, so each one's bit for this end is cleared before any pair sets it again.
        boolean first = true;
        for (int i = 0; i < segments.length; i += 7) {
            if (segments[i + 4] <= 4 && (segments[i] == x && segments[i + 1] == y || segments[i + 2] == x && segments[i + 3] == y)) {
                // dx, dy point along segment i away from the shared point.
                final boolean atStart = segments[i] == x && segments[i + 1] == y;
                int dx = segments[i + 2] - segments[i];
                int dy = segments[i + 3] - segments[i + 1];
                if (!atStart) {
                    dx = -dx;
                    dy = -dy;
                }
                if (first) {
                    segments[i + 6] &= ~(atStart ? 1 : 2);
                }
                for (int j = i + 7; j < segments.length; j += 7) {
                    if (segments[j + 4] <= 4 && (segments[j] == x && segments[j + 1] == y || segments[j + 2] == x && segments[j + 3] == y)) {
                        final boolean otherAtStart = segments[j] == x && segments[j + 1] == y;
                        int otherDx = segments[j + 2] - segments[j];
                        int otherDy = segments[j + 3] - segments[j + 1];
                        if (!otherAtStart) {
                            otherDx = -otherDx;
                            otherDy = -otherDy;
                        }
                        if (first) {
                            segments[j + 6] &= ~(otherAtStart ? 1 : 2);
                        }
                        // A pair is flagged only when one segment leads into the other
                        // (start-to-start or end-to-end pairs cannot pass both dot tests), the
                        // turn is under 90 degrees, and the cross test picks one turn side.
                        // Example: i (0,0)-(10,0) meeting j (10,0)-(20,-10): raw dot 100, outward
                        // dot -100, cross 0·10 - 10·(-10) = 100, so both are flagged; with j
                        // ending at (20,10) the cross is -100 and neither is.
                        if (dx * otherDx + dy * otherDy < 0 && (segments[i + 2] - segments[i]) * (segments[j + 2] - segments[j])
                                + (segments[i + 3] - segments[i + 1]) * (segments[j + 3] - segments[j + 1]) >= 0
                                && (segments[i + 3] - segments[i + 1]) * otherDx - (segments[i + 2] - segments[i]) * otherDy > 0) {
                            // Bit 1 marks the start, bit 2 the end; resolveCollisions extends a
                            // flagged end's contact range by 20 units past the endpoint.
                            segments[i + 6] |= atStart ? 1 : 2;
                            segments[j + 6] |= otherAtStart ? 1 : 2;
                        }
                    }
                }
                first = false;
            }
        }
    }

    public static final boolean isCursorOnStart() {
        int layer = currentLayer();
        // Compared in screen pixels against half the start image's size, only on free tracks with
        // the line tool.
        if (segments.length > 0
            && fixedLength <= 0
            && menuPage == 2
            && Math.abs(toScreenX(startX, 0) - toScreenX(cursorX, layer)) < GameResources.getImageWidth(67) / 2
            && Math.abs(toScreenY(startY, 0) - toScreenY(cursorY, layer)) < GameResources.getImageHeight(67) / 2) {
                return true;
        }
        return false;
    }

    public static final int findNearPoint() {
        // Snapping applies only to the line tool in the editor.
        if (mode2 != 0 || menuPage != 2 || segments.length <= 0) {
            return -1;
        }
        int layer = currentLayer();
        // Candidates are endpoints of visible segments in the drawing layer inside a 5-pixel box
        // around the cursor; the result indexes the chosen point's x in segments (start at +0, end
        // at +2).
        int left = toWorldX(toScreenX(cursorX, layer) - 4 - 1, layer);
        int right = toWorldX(toScreenX(cursorX, layer) + 4 + 1, layer);
        int top = toWorldY(toScreenY(cursorY, layer) - 4 - 1, layer);
        int bottom = toWorldY(toScreenY(cursorY, layer) + 4 + 1, layer);
        int nearestIndex = 0;
        // The search starts from segments[0]'s start so there is always a candidate; the final
        // screen-distance test drops it if it is not close.
        int nearestDist = (segments[0] - cursorX) * (segments[0] - cursorX) + (segments[1] - cursorY) * (segments[1] - cursorY);
        for (int i = 0; i < visibleSegments.length; ++i) {
            for (int j = 0; j <= 2; j += 2) {
                final int point = visibleSegments[i] + j;
                if (segments[point] > left
                    && segments[point] < right
                    && segments[point + 1] > top
                    && segments[point + 1] < bottom
                    && layerOf(segments[point - j + 4]) == layer) {
                    final int dist = (segments[point] - cursorX) * (segments[point] - cursorX) + (segments[point + 1] - cursorY) * (segments[point + 1] - cursorY);
                    if (nearestDist > dist) {
                        nearestDist = dist;
                        nearestIndex = point;
                    }
                }
            }
        }

        int dx = toScreenX(segments[nearestIndex], layer) - toScreenX(cursorX, layer);
        int dy = toScreenY(segments[nearestIndex + 1], layer) - toScreenY(cursorY, layer);
        // Snapping needs the point within 4 pixels on screen (squared distance below 16).
        if (dx * dx + dy * dy >= 16) {
            return -1;
        }
        // While a type 4 line is dragged, only points on the same screen row snap, keeping it
        // level.
        if (selectedTab == 4 && dragging && dy != 0) {
            return -1;
        }
        return nearestIndex;
    }

    public static final void eraseSegments() {
        dragging = false;
        int newLength = segments.length;
        // radius is 4 screen pixels in world units.
        final int radius = toWorldX(4, 0) - toWorldX(0, 0);
        pendingLinks = new int[0];
        // Walks from the last segment down to fixedLength, so level segments are not erased here,
        // and shifting the tail down never skips an unchecked entry.
        for (int i = newLength - 7; i >= fixedLength; i -= 7) {
            final int layer = layerOf(segments[i + 4]);
            int px = cursorX;
            int py = cursorY;
            if (layer != 0) {
                // The cursor is mapped into the segment's layer, so the hit test matches what is
                // seen on screen.
                px = toWorldX(toScreenX(cursorX, 0), layer);
                py = toWorldY(toScreenY(cursorY, 0), layer);
            }
            int cross;
            int dot;
            // cross is the distance across the line times length and dot the distance along it
            // times length, so a hit is within radius across and within radius beyond either end.
            // Example: (0,0)-(100,0), radius 8, cursor (50,5): cross -500 ≥ -800 and dot 5000 <
            // 108·100, so it is erased.
            if ((cross = (px - segments[i]) * (segments[i + 3] - segments[i + 1]) - (py - segments[i + 1]) * (segments[i + 2] - segments[i]))
                    >= -radius * segments[i + 5] && cross <= radius * segments[i + 5] && (dot = (px - segments[i]) * (segments[i + 2] - segments[i])
                    + (py - segments[i + 1]) * (segments[i + 3] - segments[i + 1])) > -radius * segments[i + 5]
                    && dot < (segments[i + 5] + radius) * segments[i + 5]) {
                // Endpoints of erased solid segments are collected for the joint update after
                // removal.
                if (segments[i + 4] <= 4) {
                    addPendingJoint(segments[i], segments[i + 1]);
                    addPendingJoint(segments[i + 2], segments[i + 3]);
                }
                newLength -= 7;
                // The erased entry is overwritten by shifting the tail down; the array is trimmed
                // only once at the end.
                for (int k = i; k < newLength; k++) {
                    segments[k] = segments[k + 7];
                }
            }
        }

        if (newLength < segments.length) {
            dirty = true;
            trackUnmodified = false;
            final short[] old = segments;
            segments = new short[newLength];
            System.arraycopy(old, 0, segments, 0, newLength);
            // Joints are recomputed only after every erased segment is gone, so neighbours no
            // longer see them.
            for (int l = 0; l < pendingLinks.length; l += 2) {
                updateJoints(pendingLinks[l], pendingLinks[l + 1]);
            }
            pendingLinks = null;
            refreshLayerFlags();
        }
    }

    public static final void removeSegment(final int index) {
        // dirty makes the next updateVisibleList drop the removed entry; joints at both freed
        // endpoints are recomputed from the saved copy of the entry.
        dirty = true;
        final short[] old = segments;
        segments = new short[segments.length - 7];
        System.arraycopy(old, 0, segments, 0, index);
        System.arraycopy(old, index + 7, segments, index, segments.length - index);
        if (old[index + 4] <= 4) {
            updateJoints(old[index], old[index + 1]);
            updateJoints(old[index + 2], old[index + 3]);
        }
        refreshLayerFlags();
    }

    public static final void refreshLayerFlags() {
        int j;
        // Each flag is true when at least one segment of type 6 or 8 remains.
        for (j = 4; j < segments.length && segments[j] != 6; j += 7) {}
        hasBackLayer = (j < segments.length);
        int k;
        for (k = 4; k < segments.length && segments[k] != 8; k += 7) {}
        hasFrontLayer = (k < segments.length);
    }

    public static final void addPendingJoint(final int x, final int y) {
        int index;
        // Adds the point only if it is not already listed.
        for (index = 0; index < pendingLinks.length && (x != pendingLinks[index] || y != pendingLinks[index + 1]); index += 2) {}
        if (index >= pendingLinks.length) {
            pendingLinks = GameResources.concatInts(pendingLinks, new int[]{x, y});
        }
    }

    // turns the chain of connected segments under the cursor into smooth curves
    public static final void bendSegment() {
        dragging = false;
        final int length = segments.length;
        // Finds the segment nearest the cursor within 4 screen pixels, where distance is the
        // larger of the distance across the line and how far the cursor lies beyond either end.
        // The scan runs backwards and needs a strictly smaller distance, so ties go to later
        // segments.
        int bestDistance = toWorldX(4, 0) - toWorldX(0, 0);
        int best = -1;
        for (int i = length - 7; i >= 0; i -= 7) {
            final int layer = layerOf(segments[i + 4]);
            int px = cursorX;
            int py = cursorY;
            if (layer != 0) {
                px = toWorldX(toScreenX(cursorX, 0), layer);
                py = toWorldY(toScreenY(cursorY, 0), layer);
            }
            final int across = Math.abs((px - segments[i]) * (segments[i + 3] - segments[i + 1]) - (py - segments[i + 1]) * (segments[i + 2] - segments[i])) / segments[i + 5];
            final int along = ((px - segments[i]) * (segments[i + 2] - segments[i]) + (py - segments[i + 1]) * (segments[i + 3] - segments[i + 1])) / segments[i + 5];
            final int distance;
            if ((distance = Math.max(across, Math.max(-along, along - segments[i + 5]))) < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }

        if (best >= 0) {
            final int layer = layerOf(segments[best + 4]);
            // The chain grows forward from its last segment's end and backward from its first
            // segment's start, each time taking the first same-layer segment in array order that
            // touches there and is not yet in the chain.
            int[] chain = {best};
            boolean extendEnd = true;
            while (extendEnd) {
                extendEnd = false;
                final short endX = segments[chain[chain.length - 1] + 2];
                final short endY = segments[chain[chain.length - 1] + 3];
                int next;
                for (next = 0; next < segments.length && (endX != segments[next] || endY != segments[next + 1] || layer != layerOf(segments[next + 4])); next += 7) {}
                if (next < segments.length) {
                    int k;
                    for (k = 0; k < chain.length && chain[k] != next; ++k) {}
                    if (k >= chain.length) {
                        chain = GameResources.appendInt(chain, next);
                        extendEnd = true;
                    }
                }
            }
            boolean extendStart = true;
            while (extendStart) {
                extendStart = false;
                final short beginX = segments[chain[0]];
                final short beginY = segments[chain[0] + 1];
                int previous;
                for (previous = 0; previous < segments.length && (beginX != segments[previous + 2] || beginY != segments[previous + 3] || layer != layerOf(segments[previous + 4])); previous += 7) {}
                if (previous < segments.length) {
                    int k;
                    for (k = 0; k < chain.length && chain[k] != previous; ++k) {}
                    if (k >= chain.length) {
                        final int[] old = chain;
                        chain = new int[chain.length + 1];
                        System.arraycopy(old, 0, chain, 1, old.length);
                        chain[0] = previous;
                        extendStart = true;
                    }
                }
            }
            // A lone segment stays straight, since no neighbour gives it a bend.
            if (chain.length > 1) {
                int startAngle = 0;
                for (int l = 0; l < chain.length; ++l) {
                    final int seg = chain[l];
                    final int angle = atan2Angle(segments[seg + 2] - segments[seg], segments[seg + 3] - segments[seg + 1]);
                    int endAngle;
                    if (l < chain.length - 1) {
                        final int nextSeg = chain[l + 1];
                        int nextAngle = atan2Angle(segments[nextSeg + 2] - segments[nextSeg], segments[nextSeg + 3] - segments[nextSeg + 1]);
                        // At each joint the end angle is the average of both directions when both
                        // segments may change, after bringing the next angle within half a turn;
                        // next to a fixed or type 4 segment it takes that segment's direction, and
                        // a fixed or type 4 segment keeps its own. Example: 100 and 1500 differ by
                        // 1400, so 1500 becomes -108 and the joint angle -4.
                        if (seg >= fixedLength && segments[seg + 4] != 4) {
                            if (nextSeg >= fixedLength && segments[nextSeg + 4] != 4) {
                                if (nextAngle - angle > 804) {
                                    nextAngle -= 1608;
                                }
                                if (nextAngle - angle < -804) {
                                    nextAngle += 1608;
                                }
                                endAngle = (angle + nextAngle) / 2;
                            } else {
                                endAngle = nextAngle;
                            }
                        } else {
                            endAngle = angle;
                        }
                    } else {
                        // The last segment mirrors its start turn at its end, and the first
                        // mirrors its end turn at its start.
                        endAngle = angle + (angle - startAngle);
                    }
                    if (l == 0) {
                        startAngle = angle - (endAngle - angle);
                    }
                    // replaceWithCurve deletes the entry, so later chain indices shift down by 7;
                    // the new pieces go to the end of segments and are not in the chain.
                    if (seg >= fixedLength && segments[seg + 4] != 4) {
                        replaceWithCurve(seg, startAngle, endAngle);
                        for (int m = l + 1; m < chain.length; ++m) {
                            if (chain[m] > seg) {
                                chain[m] -= 7;
                            }
                        }
                    }
                    startAngle = endAngle;
                }
            }
        }
    }

    public static final void replaceWithCurve(final int index, final int startAngle, final int endAngle) {
        final short x0 = segments[index];
        final short y0 = segments[index + 1];
        final short x1 = segments[index + 2];
        final short y1 = segments[index + 3];
        // Tangents for both ends: each angle's direction, normalised by its isqrt norm of about
        // 256 and scaled to the segment length.
        final int startCos = cos(startAngle);
        final int startSin = sin(startAngle);
        final int endCos = cos(endAngle);
        final int endSin = sin(endAngle);
        final short length = segments[index + 5];
        final int startNorm = isqrt(startCos * startCos + startSin * startSin);
        final int startDx = startCos * length / startNorm;
        final int startDy = startSin * length / startNorm;
        final int endNorm = isqrt(endCos * endCos + endSin * endSin);
        final int endDx = endCos * length / endNorm;
        final int endDy = endSin * length / endNorm;
        final short type = segments[index + 4];
        // The straight segment is removed first; the curve is appended piece by piece through
        // addSegment with the same type.
        removeSegment(index);
        int prevX = x0;
        int prevY = y0;
        int lastX = x0;
        int lastY = y0;
        int lastAngle = atan2Angle(startDx, startDy);
        // 101 samples run the trig parameter over a quarter turn, 0..402. curvePoint returns from
        // at 0 and to at 402 exactly, since sin and cos are 0 and 256 there, and bends toward
        // startDelta and endDelta in between.
        for (int step = 0; step <= 100; ++step) {
            final int tangentX = curveTangent(x0, x1, startDx, endDx, step * 804 / 2 / 100);
            final int tangentY = curveTangent(y0, y1, startDy, endDy, step * 804 / 2 / 100);
            int angle = atan2Angle(tangentX, tangentY);
            if (tangentX == 0 && tangentY == 0) {
                angle = lastAngle;
            }
            // lastAngle is moved by a full turn when needed, so angle - lastAngle measures the
            // real turn.
            if (angle - lastAngle > 804) {
                lastAngle += 1608;
            }
            if (angle - lastAngle < -804) {
                lastAngle -= 1608;
            }
            // A vertex is placed where the direction has turned at least 16 units (about 3.6
            // degrees) since the last one, and at the final sample.
            if (step == 100 || ((tangentX != 0 || tangentY != 0) && Math.abs(angle - lastAngle) >= 16)) {
                final int pointX = curvePoint(x0, x1, startDx, endDx, step * 804 / 2 / 100);
                final int pointY = curvePoint(y0, y1, startDy, endDy, step * 804 / 2 / 100);
                // A vertex is kept only if at least 10 units from the previous one; the piece
                // prev→last is added once the next vertex is known, and a too-short final piece is
                // merged by joining prev straight to the end point.
                if (isFarEnough(lastX, lastY, pointX, pointY)) {
                    if (prevX != lastX || prevY != lastY) {
                        addSegment(prevX, prevY, lastX, lastY, type);
                    }
                    if (step == 100) {
                        addSegment(lastX, lastY, pointX, pointY, type);
                    }
                    prevX = lastX;
                    prevY = lastY;
                    lastX = pointX;
                    lastY = pointY;
                    lastAngle = angle;
                } else if (step == 100) {
                    addSegment(prevX, prevY, pointX, pointY, type);
                }
            }
        }
    }

    private static int curvePoint(int from, final int to, final int startDelta, final int endDelta, final int angle) {
        // >> 16 removes the two factors of 256 in each sin/cos product.
        return from + (startDelta * sin(angle) * (256 - sin(angle)) - endDelta * cos(angle) * (256 - cos(angle)) + (to - from) * sin(angle) * sin(angle) >> 16);
    }

    private static int curveTangent(final int from, final int to, final int startDelta, final int endDelta, final int angle) {
        // Blends startDelta by cos and endDelta by sin plus 2(to - from)·sin·cos; replaceWithCurve
        // uses only the direction of the result.
        return startDelta * cos(angle) + endDelta * sin(angle) + (2 * (to - from) * sin(angle) * cos(angle) >> 8) >> 8;
    }

    public static final void enterPlay() {
        // Player 3 is stopped before the ride begins; simulate also stops it on contact.
        GameResources.stopPlayer(3);
        dragging = false;
        // A new ride starts from the checkpoint when one is saved, else from scratch; a paused
        // ride resumes with the rider as it was.
        if (!paused) {
            if (savedPoints == null) {
                successTimer = -1;
                resetRider();
            } else {
                final int length = pointPos.length;
                System.arraycopy(savedPoints, 0, pointPos, 0, length);
                System.arraycopy(savedPrev, 0, prevPos, 0, length);
                Stick.snapped = savedSnapped;
                sledBroken = savedSledBroken;
                framesAirborne = 0;
                particles = new int[0];
                sparks = new int[0];
            }
        } else if (framesAirborne >= 30) {
            // A resumed ride continues the airborne count from at most 29.
            framesAirborne = 29;
        }
        paused = false;
        dirty = true;
        mode2 = 2;
        // The collision list is built around the rider's current position before the first step.
        rebuildNearList();
    }

    /**
     * Pauses a run. On a free-drawn track that was not downloaded, it also returns to editing with the
     * line tool, moving the cursor to the view centre when that lies within the cursor limits.
     */
    public static final void pause(final boolean keepSound) {
        if (mode2 != 2) {
            return;
        }
        paused = true;
        // Pausing caps the airborne count at 29 as enterPlay does.
        if (framesAirborne >= 30) {
            framesAirborne = 29;
        }
        if (!keepSound) {
            // keepSound true leaves the current player running.
            GameResources.stopCurrentPlayer();
        }
        if (fixedLength <= 0 && !downloadedTrack) {
            actionTime = GameResources.frameStamp;
            mode2 = 0;
            menuPage = 2;
            // The cursor moves to the view's centre in the drawing layer, if that lies within the
            // same ±11584 limits as cursor moves.
            final int centerX = toWorldX(GameResources.viewWidth / 2, currentLayer());
            final int centerY = toWorldY(GameResources.clipTop / 2, currentLayer());
            if (centerX >= -11584 && centerX <= 11584 && centerY >= -11584 && centerY <= 11584) {
                cursorX = centerX;
                cursorY = centerY;
            }
            dirty = true;
        }
        updateSoftKeys();
    }

    /**
     * handleInput may change pressedKey to queue a follow-up key. The changed value is stored in
     * pendingKey and replayed as input on the next frame.
     */
    public final void update() {
        if (pendingKey != 0) {
            GameResources.pressedKey = pendingKey;
        }
        handleInput();
        final int key = GameResources.pressedKey;
        // Physics runs after input, so a key that pauses or leaves the ride takes effect this
        // frame.
        if (mode2 == 2 && !paused) {
            simulate();
        }
        clampView();
        if (key != GameResources.pressedKey) {
            pendingKey = GameResources.pressedKey;
            return;
        }
        pendingKey = 0;
    }

    public static final void clampView() {
        // Keeps the focus (the body point at indices 8, 9 while riding, else the cursor) in the
        // middle third while riding and between 1/8 and 7/8 while editing, moving the origin only
        // when it strays. With viewWidth 240 while riding, it stays between x 80 and 160.
        final int divisor = (mode2 == 2) ? 3 : 8;
        final int focusWorldX = (mode2 == 2) ? (pointPos[8] / 10) : cursorX;
        final int focusWorldY = (mode2 == 2) ? (pointPos[9] / 10) : cursorY;
        final int layer = currentLayer();
        if (toScreenX(focusWorldX, layer) < GameResources.viewWidth / divisor) {
            setOriginX(focusWorldX, GameResources.viewWidth / divisor, layer);
        } else if (toScreenX(focusWorldX, layer) > GameResources.viewWidth * (divisor - 1) / divisor) {
            setOriginX(focusWorldX, GameResources.viewWidth * (divisor - 1) / divisor, layer);
        }
        int minY = GameResources.clipTop / divisor;
        // In the editor the focus also stays at least 20 pixels below the top.
        if (mode2 == 0) {
            minY = Math.max(minY, 20);
        }
        if (toScreenY(focusWorldY, layer) < minY) {
            setOriginY(focusWorldY, minY, layer);
        } else if (toScreenY(focusWorldY, layer) > GameResources.clipTop * (divisor - 1) / divisor) {
            setOriginY(focusWorldY, GameResources.clipTop * (divisor - 1) / divisor, layer);
        }
        updateVisibleList();
    }

    public static final void updateVisibleList() {
        final int oldViewX = viewX;
        // A change in the world origin's screen position means the view moved, so the visible list
        // is rebuilt.
        viewX = -toScreenX(0, 0);
        final int oldViewY = viewY;
        viewY = -toScreenY(0, 0);
        if (dirty || oldViewX != viewX || oldViewY != viewY) {
            rebuildVisibleList();
        }
        // Cleared here, so a markDirty forces exactly one rebuild.
        dirty = false;
    }

    public static final void simulate() {
        // contactDepth and finishTouched are reset at the start so they describe this frame only.
        contactDepth = 0;
        decayParticles();
        integrate();
        finishTouched = false;
        for (int pass = 0; pass < 6; ++pass) {
            for (int j = 0; j < links.length; ++j) {
                links[j].relax();
            }

            resolveCollisions(pass);
        }

        // Counted before breakSegments, which sets it to 0 on a break, so a breaking frame reads
        // 0.
        ++framesSinceBreak;
        breakSegments();
        for (int k = 0; k < scarfSticks.length; ++k) {
            scarfSticks[k].relax();
        }

        // sledDx, sledDy is the sled direction from index 0 to 6. At the start it is (350, 0) in
        // tenths and 0→2 is (0, 100), so the flip test starts at 35000; the body vector 8→10 is
        // (0, -110), so the detach test starts at -38500 and fires once positive.
        final int sledDx = pointPos[6] - pointPos[0];
        final int sledDy = pointPos[7] - pointPos[1];
        // When the sled's forward edge turns upside down (negative cross product), the sled is
        // broken and the body is released for good.
        if (!sledBroken && sledDx * (pointPos[3] - pointPos[1]) - sledDy * (pointPos[2] - pointPos[0]) < 0) {
            sledBroken = true;
            Stick.snapped = true;
        }
        if (!Stick.snapped && sledDx * (pointPos[11] - pointPos[9]) - sledDy * (pointPos[10] - pointPos[8]) > 0) {
            Stick.snapped = true;
        }
        // A frame without contact extends the airborne count; any contact resets it and, with
        // soundChoice 0, stops player 3.
        if (contactDepth == 0) {
            ++framesAirborne;
            if (soundChoice == 0 && framesAirborne == 30 && GameResources.sceneId != 0) {
            }
        } else {
            framesAirborne = 0;
            if (soundChoice == 0) {
                GameResources.stopPlayer(3);
            }
        }
        if (successTimer >= 0) {
            ++successTimer;
        }
        checkMissionComplete();
    }

    // collects the solid segments near the rider (and the detached body, if any)
    public static final void rebuildNearList() {
        nearSegments = new int[0];
        // Lists solid segments whose bounding box overlaps a box of ±viewRange around sled point
        // 0, or, once the body is off, a second box around body point 8, in ascending index order.
        focusX = pointPos[0] / 10;
        focusY = pointPos[1] / 10;
        final int left = focusX - viewRange;
        final int right = focusX + viewRange;
        final int top = focusY - viewRange;
        final int bottom = focusY + viewRange;
        int left2 = 0;
        int right2 = 0;
        int top2 = 0;
        int bottom2 = 0;
        if (Stick.snapped) {
            focusX2 = pointPos[8] / 10;
            focusY2 = pointPos[9] / 10;
            left2 = focusX2 - viewRange;
            right2 = focusX2 + viewRange;
            top2 = focusY2 - viewRange;
            bottom2 = focusY2 + viewRange;
        } else {
            // While attached, the second centre mirrors the first.
            focusX2 = focusX;
            focusY2 = focusY;
        }
        for (int i = 0; i < segments.length; i += 7) {
            if (segments[i + 4] <= 4 && ((segments[i] >= left || segments[i + 2] >= left) && (segments[i] <= right || segments[i + 2] <= right)
                    && (segments[i + 1] >= top || segments[i + 3] >= top) && (segments[i + 1] <= bottom || segments[i + 3] <= bottom) || Stick.snapped
                    && (segments[i] >= left2 || segments[i + 2] >= left2) && (segments[i] <= right2 || segments[i + 2] <= right2)
                    && (segments[i + 1] >= top2 || segments[i + 3] >= top2) && (segments[i + 1] <= bottom2 || segments[i + 3] <= bottom2))) {
                nearSegments = GameResources.appendInt(nearSegments, i);
            }
        }
    }

    public static final void rebuildVisibleList() {
        visibleSegments = new short[0];
        // Same margin as drawSegments, so the two culling tests agree.
        final int margin = 9 + Math.max(1, toScreenX(2, 0) - toScreenX(0, 0));
        final int[] minX = new int[3];
        final int[] maxX = new int[3];
        final int[] minY = new int[3];
        final int[] maxY = new int[3];
        // Screen bounds are converted per layer (-1, 0, 1) because parallax shifts each
        // differently; slot = layer + 1 indexes them.
        for (int layer = -1; layer <= 1; ++layer) {
            minX[layer + 1] = toWorldX(-margin, layer);
            maxX[layer + 1] = toWorldX(GameResources.viewWidth + margin, layer);
            minY[layer + 1] = toWorldY(-margin, layer);
            maxY[layer + 1] = toWorldY(GameResources.viewHeight + margin, layer);
        }
        for (int j = 0; j < segments.length; j += 7) {
            final int slot = layerOf(segments[j + 4]) + 1;
            // Skips segments outside their layer's box and broken segments during a ride.
            if ((segments[j] < minX[slot] && segments[j + 2] < minX[slot]) || (segments[j] >= maxX[slot] && segments[j + 2] >= maxX[slot]) || (segments[j + 1] < minY[slot] && segments[j + 3] < minY[slot]) || (segments[j + 1] >= maxY[slot] && segments[j + 3] >= maxY[slot]) || (segments[j + 4] == 9 && mode2 == 2)) {
                continue;
            }
            visibleSegments = GameResources.appendShort(visibleSegments, (short) j);
        }
    }

    // pushes rider points out of nearby segments and applies friction and boosts
    public static final void resolveCollisions(int pass) {
        int rawMinX;
        int rawMaxX = rawMinX = pointPos[0];
        int rawMinY;
        int rawMaxY = rawMinY = pointPos[1];
        // While the body is attached, all 10 rider points (indices 0..19) form one group. After
        // Stick.snapped, points 0..7 (the sled) and 8..19 (the body) are bounded separately,
        // because they can drift far apart.
        for (int i = 2; i < (Stick.snapped ? 8 : 20); i += 2) {
            rawMinX = Math.min(rawMinX, pointPos[i]);
            rawMaxX = Math.max(rawMaxX, pointPos[i]);
            rawMinY = Math.min(rawMinY, pointPos[i + 1]);
            rawMaxY = Math.max(rawMaxY, pointPos[i + 1]);
        }

        // focus1 is the group's box in world units, padded by 20; when it reaches the edge of the
        // near-list box, the list is rebuilt around the rider first.
        int focus1MinX = rawMinX / 10 - 20;
        int focus1MaxX = rawMaxX / 10 + 20;
        int focus1MinY = rawMinY / 10 - 20;
        int focus1MaxY = rawMaxY / 10 + 20;
        if (focus1MinX <= focusX - viewRange
            || focus1MaxX >= focusX + viewRange
            || focus1MinY <= focusY - viewRange
            || focus1MaxY >= focusY + viewRange) {
            rebuildNearList();
        }
        int focus2MinX = 0;
        int focus2MaxX = 0;
        int focus2MinY = 0;
        int focus2MaxY = 0;
        if (Stick.snapped) {
            int bodyMinX;
            int bodyMaxX = bodyMinX = pointPos[8];
            int bodyMinY;
            int bodyMaxY = bodyMinY = pointPos[9];
            for (int j = 10; j < 20; j += 2) {
                bodyMinX = Math.min(bodyMinX, pointPos[j]);
                bodyMaxX = Math.max(bodyMaxX, pointPos[j]);
                bodyMinY = Math.min(bodyMinY, pointPos[j + 1]);
                bodyMaxY = Math.max(bodyMaxY, pointPos[j + 1]);
            }
            focus2MinX = bodyMinX / 10 - 20;
            focus2MaxX = bodyMaxX / 10 + 20;
            focus2MinY = bodyMinY / 10 - 20;
            focus2MaxY = bodyMaxY / 10 + 20;
            if (focus2MinX <= focusX2 - viewRange || focus2MaxX >= focusX2 + viewRange || focus2MinY <= focusY2 - viewRange || focus2MaxY >= focusY2 + viewRange) {
                rebuildNearList();
            }
        }
        for (int segmentCursor = 0; segmentCursor < nearSegments.length; ++segmentCursor) {
            final int seg = nearSegments[segmentCursor];
            final short x0 = segments[seg];
            final short y0 = segments[seg + 1];
            final short x1 = segments[seg + 2];
            final short y1 = segments[seg + 3];
            int firstPoint = 0;
            int lastPoint = 20;
            // When a segment's box misses the sled or whole-rider box, those points are skipped:
            // with the body attached all of 0..19 (firstPoint 20), after detachment only the
            // sled's 0..7. lastPoint 8 likewise drops the body when its box misses.
            if ((focus1MaxX < x0 && focus1MaxX < x1) || (focus1MinX > x0 && focus1MinX > x1) || (focus1MaxY < y0 && focus1MaxY < y1) || (focus1MinY > y0 && focus1MinY > y1)) {
                if (Stick.snapped) {
                    firstPoint = 8;
                } else {
                    firstPoint = 20;
                }
            }
            if (Stick.snapped && ((focus2MaxX < x0 && focus2MaxX < x1) || (focus2MinX > x0 && focus2MinX > x1) || (focus2MaxY < y0 && focus2MaxY < y1) || (focus2MinY > y0 && focus2MinY > y1))) {
                lastPoint = 8;
            }
            if (firstPoint < lastPoint) {
                final int segDx = x1 - x0;
                final int segDy = y1 - y0;
                final short type = segments[seg + 4];
                final short length = segments[seg + 5];
                for (int point = firstPoint; point < lastPoint; point += 2) {
                    final int px = pointPos[point];
                    final int py = pointPos[point + 1];
                    // A point is tested only while moving toward the negative-normal side, where
                    // depth is negative; points moving the other way are not pushed.
                    if (segDy * (px - prevPos[point]) - segDx * (py - prevPos[point + 1]) < 0) {
                        final int relX = px - x0 * 10;
                        final int relY = py - y0 * 10;
                        final int depth;
                        // depth / length is the signed distance in tenths. Contact needs it
                        // between 0 and -200 (under 20 units deep) and the point between the ends,
                        // each end extended 20 units when its joint bit is set. Example: segment
                        // (0,0)-(100,0), point (500,30) moving down: depth -3000, along 50000
                        // within 0..100000, so it is pushed to (500,0).
                        if ((depth = relX * segDy - relY * segDx) < 0 && depth > -200 * length
                                && (long) relX * segDx + relY * segDy >= ((segments[seg + 6] & 1) == 0 ? 0 : -200 * length)
                                && (long) relX * segDx + relY * segDy
                                <= 10L * ((long) segDx * segDx + segDy * segDy + ((segments[seg + 6] & 2) == 0 ? 0 : 20 * length))) {
                            // Moves the point back onto the line along the normal; long math keeps
                            // depth times a component from overflowing int.
                            final int newX = (int) (px - (long) depth * segDy / ((long) segDx * segDx + segDy * segDy));
                            final int newY = (int) (py + (long) depth * segDx / ((long) segDx * segDx + segDy * segDy));
                            pointPos[point] = newX;
                            pointPos[point + 1] = newY;
                            // The moved point widens its group's box; if that reaches the
                            // near-list edge, the list is rebuilt and the scan resumes at the
                            // first listed segment after seg, which needs nearSegments in
                            // ascending order.
                            if (Stick.snapped && point >= 8) {
                                focus2MinX = Math.min(focus2MinX, newX / 10 - 20);
                                focus2MaxX = Math.max(focus2MaxX, newX / 10 + 20);
                                focus2MinY = Math.min(focus2MinY, newY / 10 - 20);
                                focus2MaxY = Math.max(focus2MaxY, newY / 10 + 20);
                                if (focus2MinX <= focusX2 - viewRange || focus2MaxX >= focusX2 + viewRange || focus2MinY <= focusY2 - viewRange || focus2MaxY >= focusY2 + viewRange) {
                                    rebuildNearList();
                                    // The search stops at the first index past seg; stepping back
                                    // one lets the loop's ++ land on it, while at the end of the
                                    // list the loop just finishes.
                                    for (segmentCursor = 0; segmentCursor < nearSegments.length && nearSegments[segmentCursor] <= seg; ++segmentCursor) {
                                    }
                                    if (segmentCursor < nearSegments.length) {
                                        segmentCursor--;
                                    }
                                }
                            } else {
                                focus1MinX = Math.min(focus1MinX, newX / 10 - 20);
                                focus1MaxX = Math.max(focus1MaxX, newX / 10 + 20);
                                focus1MinY = Math.min(focus1MinY, newY / 10 - 20);
                                focus1MaxY = Math.max(focus1MaxY, newY / 10 + 20);
                                if (focus1MinX <= focusX - viewRange || focus1MaxX >= focusX + viewRange || focus1MinY <= focusY - viewRange || focus1MaxY >= focusY + viewRange) {
                                    rebuildNearList();
                                    for (segmentCursor = 0; segmentCursor < nearSegments.length && nearSegments[segmentCursor] <= seg; ++segmentCursor) {
                                    }
                                    if (segmentCursor < nearSegments.length) {
                                        segmentCursor--;
                                    }
                                }
                            }
                            // On the first pass only, a point sliding faster than 4 units per
                            // frame along the segment (dot above 40·length in tenths) throws a
                            // dust particle at 2 units per frame along the normal, upward for a
                            // left-to-right line.
                            if (pass == 0 && Math.abs(segDx * (newX - prevPos[point]) + segDy * (newY - prevPos[point + 1])) > 40 * length) {
                                particles = GameResources.concatInts(particles, new int[] {
                                    newX / 10,
                                    newY / 10,
                                    2 * segDy / length,
                                    -2 * segDx / length,
                                    0
                                });
                            }
                            if (!Stick.snapped || point >= 8) {
                                // contactDepth records the deepest contact this frame in tenths.
                                // simulate resets framesAirborne whenever it is non-zero. Sled
                                // contacts count only while the body is attached.
                                contactDepth = Math.max(contactDepth, -depth / length);
                            }
                            
                            // Types 1 and 2 add 7 tenths per frame of speed along (type 1) or
                            // against (type 2) the segment's direction by shifting prevPos; with
                            // six passes this can apply several times a frame.
                            int boost = 0;
                            if (type == 1 || type == 2) {
                                boost = ((type == 1) ? 1 : -1) * 70;
                            }
                            
                            // Per-point friction comes from pointFriction, indexed by point number.
                            // Type 3 adds 5 and type 4 adds 8, capped at 10.
                            int friction = pointFriction[point / 2];
                            if (type == 3) {
                                friction = Math.min(10, friction + 5);
                            }
                            if (type == 4) {
                                // In a level with fixed segments, a body point touching the finish
                                // marks finishTouched, which checkMissionComplete reads.
                                if (fixedLength > 0 && point >= 8 && point <= 18) {
                                    finishTouched = true;
                                }
                                friction = Math.min(10, friction + 8);
                            }
                            if (boost != 0) {
                                prevPos[point] -= segDx * boost / 10 / length;
                                prevPos[point + 1] -= segDy * boost / 10 / length;
                            }
                            // Friction pulls prevPos toward the new position on each axis by at
                            // most depth × friction / 10 × |component| / length, setting it equal
                            // when already within that, which stops motion on that axis.
                            // Horizontal length 100, depth -3000, friction 8 gives limitX = 24
                            // tenths.
                            if (friction > 0) {
                                final int limitX = Math.abs((int) ((long) segDx * depth * friction / length / 10L / length));
                                if (prevPos[point] < newX - limitX) {
                                    prevPos[point] += limitX;
                                } else if (prevPos[point] > newX + limitX) {
                                    prevPos[point] -= limitX;
                                } else {
                                    prevPos[point] = newX;
                                }
                                final int limitY = Math.abs((int) ((long) segDy * depth * friction / length / 10L / length));
                                if (prevPos[point + 1] < newY - limitY) {
                                    prevPos[point + 1] += limitY;
                                } else if (prevPos[point + 1] > newY + limitY) {
                                    prevPos[point + 1] -= limitY;
                                } else {
                                    prevPos[point + 1] = newY;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // breaks type 5 segments crossed by a rider link and spawns sparks along them
    public static final void breakSegments() {
        // The same padded boxes as resolveCollisions skip type 5 segments far from the sled or
        // body.
        int rawMinX;
        int rawMaxX = rawMinX = pointPos[0];
        int rawMinY;
        int rawMaxY = rawMinY = pointPos[1];
        for (int i = 2; i < (Stick.snapped ? 8 : 20); i += 2) {
            rawMinX = Math.min(rawMinX, pointPos[i]);
            rawMaxX = Math.max(rawMaxX, pointPos[i]);
            rawMinY = Math.min(rawMinY, pointPos[i + 1]);
            rawMaxY = Math.max(rawMaxY, pointPos[i + 1]);
        }

        final int minX1 = rawMinX / 10 - 20;
        final int maxX1 = rawMaxX / 10 + 20;
        final int minY1 = rawMinY / 10 - 20;
        final int maxY1 = rawMaxY / 10 + 20;
        int minX2 = 0;
        int maxX2 = 0;
        int minY2 = 0;
        int maxY2 = 0;
        if (Stick.snapped) {
            int bodyMinX;
            int bodyMaxX = bodyMinX = pointPos[8];
            int bodyMinY;
            int bodyMaxY = bodyMinY = pointPos[9];
            for (int j = 10; j < 20; j += 2) {
                bodyMinX = Math.min(bodyMinX, pointPos[j]);
                bodyMaxX = Math.max(bodyMaxX, pointPos[j]);
                bodyMinY = Math.min(bodyMinY, pointPos[j + 1]);
                bodyMaxY = Math.max(bodyMaxY, pointPos[j + 1]);
            }
            minX2 = bodyMinX / 10 - 20;
            maxX2 = bodyMaxX / 10 + 20;
            minY2 = bodyMinY / 10 - 20;
            maxY2 = bodyMaxY / 10 + 20;
        }
        for (int seg = 0; seg < segments.length; seg += 7) {
            if (segments[seg + 4] == 5) {
                final short x0 = segments[seg];
                final short y0 = segments[seg + 1];
                final short x1 = segments[seg + 2];
                final short y1 = segments[seg + 3];
                int firstPoint = 0;
                int lastPoint = 20;
                if ((maxX1 < x0 && maxX1 < x1) || (minX1 > x0 && minX1 > x1) || (maxY1 < y0 && maxY1 < y1) || (minY1 > y0 && minY1 > y1)) {
                    if (Stick.snapped) {
                        firstPoint = 8;
                    } else {
                        firstPoint = 20;
                    }
                }
                if (Stick.snapped && ((maxX2 < x0 && maxX2 < x1) || (minX2 > x0 && minX2 > x1) || (maxY2 < y0 && maxY2 < y1) || (minY2 > y0 && minY2 > y1))) {
                    lastPoint = 8;
                }
                if (firstPoint < lastPoint) {
                    // The link loop ends as soon as this segment breaks.
                    for (int l = 0; l < links.length && segments[seg + 4] == 5; ++l) {
                        // Only kind 0 links with both endpoints in the active point range are
                        // tested.
                        if (links[l].kind == 0 && links[l].startIndex >= firstPoint && links[l].startIndex < lastPoint && links[l].endIndex >= firstPoint && links[l].endIndex < lastPoint) {
                            final int segDx = x1 - x0;
                            final int segDy = y1 - y0;
                            final int from = links[l].startIndex;
                            final int to = links[l].endIndex;
                            final int relX = pointPos[from] / 10 - x0;
                            final int relY = pointPos[from + 1] / 10 - y0;
                            final int linkDx = (pointPos[to] - pointPos[from]) / 10;
                            final int linkDy = (pointPos[to + 1] - pointPos[from + 1]) / 10;
                            final int denominator;
                            // Intersects the link (current positions, world units) with the
                            // segment: with denominator = cross(segment, link),
                            // -linkParam/denominator is the position along the link and
                            // segParam/denominator along the segment. Both must lie in 0..1,
                            // tested without division for each sign of the denominator; parallel
                            // lines never break it.
                            if ((denominator = segDx * linkDy - segDy * linkDx) != 0) {
                                final int linkParam = segDx * relY - segDy * relX;
                                final int segParam = relX * linkDy - relY * linkDx;
                                if (denominator < 0 && linkParam >= 0 && linkParam <= -denominator && segParam <= 0 && segParam >= denominator
                                        || denominator > 0 && linkParam <= 0 && linkParam >= -denominator && segParam >= 0 && segParam <= denominator) {
                                    // Type 9 marks it broken, so this test and the ride's drawing
                                    // skip it; dirty drops it from visibleSegments.
                                    segments[seg + 4] = 9;
                                    framesSinceBreak = 0;
                                    dirty = true;
                                    // The hit point is the same fraction along the link's
                                    // previous-frame position.
                                    final int hitX = (prevPos[from] - (prevPos[to] - prevPos[from]) * linkParam / denominator) / 10;
                                    final int hitY = (prevPos[from + 1] - (prevPos[to + 1] - prevPos[from + 1]) * linkParam / denominator) / 10;
                                    final int segAngle = atan2Angle(segDx, segDy);
                                    final short segLength = segments[seg + 5];
                                    int pieceLength;
                                    // The segment is cut into pieces of 10 plus randomInt(20)
                                    // units, the last taking the rest. Each becomes a spark at its
                                    // start, flying away from the hit point at about 10 units per
                                    // frame, with the segment's angle, spin -100 plus
                                    // randomInt(201) and its piece length.
                                    for (int offset = 0; offset < segLength; offset += pieceLength) {
                                        pieceLength = Math.min(10 + GameResources.randomInt(20), segLength - offset);
                                        final int pieceX = (x0 * (segLength - offset) + x1 * offset) / segLength;
                                        final int pieceY = (y0 * (segLength - offset) + y1 * offset) / segLength;
                                        final int flyAngle = atan2Angle(pieceX - hitX, pieceY - hitY);
                                        final int[] spark = new int[8];
                                        spark[0] = pieceX;
                                        spark[1] = pieceY;
                                        spark[2] = 10 * cos(flyAngle) >> 8;
                                        spark[3] = 10 * sin(flyAngle) >> 8;
                                        spark[4] = segAngle;
                                        spark[5] = -100 + GameResources.randomInt(201);
                                        spark[6] = pieceLength;
                                        sparks = GameResources.concatInts(sparks, spark);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static final void checkMissionComplete() {
        // Needs a level, a body point on the type 4 segment this frame, no earlier success and the
        // body still attached.
        if (fixedLength <= 0 || !finishTouched || successTimer >= 0 || Stick.snapped) {
            return;
        }
        int i;
        // Every rider coordinate must have moved at most 20 tenths (2 units) this frame, so the
        // rider must be almost at rest.
        for (i = 0; i < 20; i++) {
            if (Math.abs(pointPos[i] - prevPos[i]) > 20) {
                break;
            }
        }
        if (i < 20) {
            return;
        }
        int j;
        // Every fixed type 5 segment must be broken; then the success text starts and
        // saveBuffer[335 + levelIndex] is set to 1.
        for (j = 4; j < fixedLength && segments[j] != 5; j += 7) {
        }
        if (j >= fixedLength) {
            successTimer = 0;
            GameResources.saveBuffer[335 + levelIndex] = 1;
        }
    }

    // Verlet step; odd indices are y coordinates and receive gravity
    public static final void integrate() {
        for (int i = 0; i < 20; ++i) {
            final int current = pointPos[i];
            // Each rider coordinate advances by last step's displacement plus gravity on y, with
            // no damping.
            pointPos[i] += pointPos[i] - prevPos[i] + ((i % 2 == 0) ? 0 : TrackScreen.gravity);
            prevPos[i] = current;
        }
        // The second scarf point (indices 22, 23) is shaken by up to half of body point 10's
        // speed, capped at 60 tenths, taking its x jitter from that point's y speed and its y
        // jitter from its x speed.
        final int jitterX = Math.min(Math.abs(pointPos[11] - prevPos[11]) / 2, 60);
        final int jitterY = Math.min(Math.abs(pointPos[10] - prevPos[10]) / 2, 60);
        pointPos[22] += GameResources.randomInt(jitterX * 2) - jitterX;
        pointPos[23] += GameResources.randomInt(jitterY * 2) - jitterY;
        // Scarf points keep a tenth of their velocity each step plus gravity, so they trail behind
        // the rider.
        for (int j = 20; j < pointPos.length; ++j) {
            final int current = pointPos[j];
            pointPos[j] += (pointPos[j] - prevPos[j]) / 10 + ((j % 2 == 0) ? 0 : TrackScreen.gravity);
            prevPos[j] = current;
        }
    }

    public static final void decayParticles() {
        int expired = 0;
        // Moves and ages each particle; expired becomes the end of the last one older than 6, and
        // everything up to there is dropped. Particles are appended in time order, so earlier
        // entries are at least as old.
        for (int i = 0; i < particles.length; i += 5) {
            particles[i] += particles[i + 2];
            particles[i + 1] += particles[i + 3];
            particles[i + 4]++;
            if (particles[i + 4] > 6) {
                expired = i + 5;
            }
        }
        if (expired > 0) {
            final int[] remaining = new int[particles.length - expired];
            System.arraycopy(particles, expired, remaining, 0, remaining.length);
            particles = remaining;
        }
        int expiredSparks = 0;
        // Sparks also fall (y step grows by 1 per frame) and turn by their spin; they expire after
        // age 15.
        for (int j = 0; j < sparks.length; j += 8) {
            sparks[j] += sparks[j + 2];
            sparks[j + 1] += sparks[j + 3];
            sparks[j + 3]++;
            sparks[j + 4] += sparks[j + 5];
            sparks[j + 7]++;
            if (sparks[j + 7] > 15) {
                expiredSparks = j + 8;
            }
        }
        if (expiredSparks > 0) {
            final int[] remaining = new int[sparks.length - expiredSparks];
            System.arraycopy(sparks, expiredSparks, remaining, 0, remaining.length);
            sparks = remaining;
        }
    }

    public static final void clearTrack() {
        // On a level, the fixed prefix is kept and its joint flags recomputed, since user segments
        // at its endpoints may have set them; on a free track everything goes.
        if (fixedLength > 0) {
            final short[] kept = new short[fixedLength];
            System.arraycopy(segments, 0, kept, 0, fixedLength);
            segments = kept;
            for (int i = 0; i < fixedLength; i += 7) {
                if (segments[i + 4] <= 4) {
                    updateJoints(segments[i], segments[i + 1]);
                    updateJoints(segments[i + 2], segments[i + 3]);
                }
            }
        } else {
            segments = new short[0];
        }
        refreshLayerFlags();
        dirty = true;
        // The checkpoint and pause end with the old track.
        savedPoints = null;
        savedPrev = null;
        paused = false;
    }

    /**
     * Leaves the current level. fixedLength is cleared after nextSceneId is chosen, because the choice
     * depends on it.
     */
    public static final void leaveTrack() {
        mode2 = 0;
        selectedTab = 0;
        // Broken segments are restored before leaving, so the level is whole next time.
        for (int i = 4; i < segments.length; i += 7) {
            if (segments[i] == 9) {
                segments[i] = 5;
            }
        }
        if (fixedLength > 0) {
            GameResources.nextSceneId = 22;
        } else {
            GameResources.nextSceneId = 2;
        }
        fixedLength = 0;
        paused = false;
    }

    // coordinates are delta-encoded byte by byte, low bytes first
    public static final void writeState(DataOutputStream stream) {
        try {
            // Layout: segment count as a short; four byte planes (x low, y low, x high, y high);
            // one type byte per segment; then startX and startY as shorts.
            stream.writeShort(segments.length / 7);
            for (int shift = 0; shift <= 8; shift += 8) {
                for (int coord = 0; coord <= 1; ++coord) {
                    byte previous = 0;
                    for (int k = coord; k < segments.length; k += 7) {
                        // Within a plane each start byte is stored as the difference from the
                        // previous end byte, and each end byte from its own start, modulo 256.
                        // Example: x 300 (0x012C) to 310 (0x0136) gives low-plane bytes 0x2C -
                        // previous and 10, and high-plane bytes 1 - previous and 0.
                        stream.writeByte((segments[k] >> shift & 0xFF) - previous);
                        final byte startByte = (byte) (segments[k] >> shift & 0xFF);
                        stream.writeByte((segments[k + 2] >> shift & 0xFF) - startByte);
                        previous = (byte) (segments[k + 2] >> shift & 0xFF);
                    }
                }
            }
            byte previous = 0;
            for (int l = 4; l < segments.length; l += 7) {
                // Types are stored as differences from the previous one, with broken segments
                // saved as type 5.
                final short type = segments[l] == 9 ? 5 : segments[l];
                stream.writeByte(type - previous);
                previous = (byte) type;
            }
            stream.writeShort(startX);
            stream.writeShort(startY);
        } catch (IOException ex) {
        }
    }

    public static final void loadFromBytes(final byte[] data) throws IOException {
        // Reads a stored track from a byte array through readState.
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        readState(dataInputStream);
    }

    public static final void readState(final DataInputStream dataInputStream) throws IOException {
        final short count = dataInputStream.readShort();
        // clearTrack runs first, so fixed level segments stay and the loaded ones are added
        // after them through addSegment. Duplicates and segments shorter than 10 units are
        // therefore dropped on load.
        clearTrack();
        // coords holds x0, y0, x1, y1 per segment; stepping k by 2 within one coordinate walks x0
        // then x1 of each segment, the order writeState used.
        final int[] coords = new int[4 * count];
        for (int shift = 0; shift <= 8; shift += 8) {
            for (int coord = 0; coord <= 1; ++coord) {
                byte value = 0;
                for (int k = coord; k < coords.length; k += 2) {
                    // value is a running byte sum that undoes the deltas modulo 256; the low plane
                    // is stored unsigned and the high byte added signed, so -2 returns as 254 +
                    // (-1 << 8) = -2.
                    value += dataInputStream.readByte();
                    if (shift == 0) {
                        coords[k] = (value & 0xFF);
                    } else {
                        coords[k] += (value << 8);
                    }
                }
            }
        }
        
        byte type = 0;
        for (int i = 0; i < coords.length; i += 4) {
            // Each segment goes through addSegment, which rebuilds joints and layer flags and may
            // set the start point on an empty track.
            type += dataInputStream.readByte();
            addSegment(coords[i], coords[i + 1], coords[i + 2], coords[i + 3], type);
        }
        // The stored start point is read only on a free track.
        if (fixedLength <= 0) 
        {
            startX = dataInputStream.readShort();
            startY = dataInputStream.readShort();
        }
        // After a load, zoom is 1:1, the view is centred on the bounding box of every segment, and
        // the cursor sits on the last segment's end.
        if (count > 0) 
        {
            dirty = true;
            int minX = segments[0];
            int maxX = segments[0];
            int minY = segments[1];
            int maxY = segments[1];
            for (int i = 0; i < segments.length; i += 7) 
            {
                minX = Math.min(Math.min(minX, segments[i]), segments[i + 2]);
                maxX = Math.max(Math.max(maxX, segments[i]), segments[i + 2]);
                minY = Math.min(Math.min(minY, segments[i + 1]), segments[i + 3]);
                maxY = Math.max(Math.max(maxY, segments[i + 1]), segments[i + 3]);
            }
            zoom = 32;
            setOriginX((maxX + minX) / 2, GameResources.viewWidth / 2, 0);
            setOriginY((maxY + minY) / 2, GameResources.clipTop / 2, 0);
            cursorX = segments[segments.length - 7 + 2];
            cursorY = segments[segments.length - 7 + 3];
        }
    }

    // fixed-point sine: a full turn is 1608 units, result scaled by 256
    public static final int sin(int angle) {
        int sign = 1;
        // Folds the angle into 0..402 using sin(-a) = -sin a, sin(1608 - a) = -sin a and sin(804 -
        // a) = sin a. Since 1608 ≈ 2π·256, 256 units are about one radian, so the folded value can
        // feed the series directly.
        if (angle < 0) {
            angle = -angle;
            sign = -1;
        }
        if ((angle %= 1608) > 804) {
            angle = 1608 - angle;
            sign *= -1;
        }
        if (angle > 402) {
            angle = 804 - angle;
        }
        // Results are cached per folded angle; angle 0 always gives 0, and a 0 entry means not yet
        // computed.
        if (sinTable == null) {
            sinTable = new int[403];
        }
        if (angle == 0 || sinTable[angle] > 0) {
            return sign * sinTable[angle];
        }
        // Taylor series; past 45 degrees the cosine series of the complement is used
        int term = angle;
        int order = 1;
        final int index = angle;
        if (angle > 201) {
            term = 256;
            order = 0;
            angle = 402 - angle;
        }
        int sum = term;
        // Each term is the previous one times -angle² / (order·(order - 1)), with >> 16 dropping
        // one 256² scale; the loop stops when a term rounds to 0 or the order passes 14.
        while (term != 0 && order < 15) {
            order += 2;
            sum += (term = -term * angle * angle / order / (order - 1) >> 16);
        }
        sinTable[index] = sum;
        return sign * sum;
    }

    public static final int cos(final int angle) {
        // cos a = sin(402 - a), a quarter-turn shift.
        return sin(402 - angle);
    }

    /**
     * Integer square root, rounded to the nearest integer. Returns 0 for zero or negative input.
     * For example, isqrt(100): the start guess is 16, and Newton steps give 11, then 10, then stop.
     */
    public static final int isqrt(final int value) {
        if (value <= 0) {
            return 0;
        }
        int root = 1;
        // The start guess is 2^k for the smallest k with 4^k ≥ value, at least the root; bit > 0
        // ends the loop if the shift overflows.
        for (int bit = 1; bit < value && bit > 0; bit <<= 2) {
            root <<= 1;
        }

        int delta = 1;
        while (delta != 0) {
            // Newton step root += (value / root - root) / 2 until it no longer changes.
            delta = (value / root - root) / 2;
            root += delta;
        }

        // Newton's integer steps settle on the floor root or one above it, which is the nearest
        // root unless value equals root*(root-1). This step drops to the floor root there.
        if (value == root * (root - 1)) {
            root--;
        }
        return root;
    }

    public static final int atan2Angle(int x, int y) {
        // Returns the direction of (x, y) in 1608-per-turn units. The sign flips and the y > x
        // swap reduce it to the first octant, 0..201, and base and sign rebuild the full angle.
        // Example: (0, 5) swaps to (5, 0) with base 402 and gives 402, a quarter turn toward
        // positive y; (-5, 0) gives 804.
        int base = 0;
        int sign = 1;
        if (y < 0) {
            sign = -1;
            y = -y;
        }
        if (x < 0) {
            base = 804;
            sign *= -1;
            x = -x;
        }
        if (y > x) {
            base += sign * 804 / 2;
            sign *= -1;
            final int swap = y;
            y = x;
            x = swap;
        }
        // x is 0 here only for (0, 0), which returns 0.
        if (x == 0) {
            return 0;
        }
        // binary search for the angle whose direction matches (x, y)
        int angle = 0;
        int diff = 1;
        int stepSize = 128;
        // Steps of 128 down to 1 (255 in all) cover the octant; diff > 0 means the trial angle is
        // past the direction, so it is reduced.
        while (stepSize != 0 && diff != 0) {
            if ((diff = x * sin(angle) - y * cos(angle)) > 0) {
                angle -= stepSize;
            }
            if (diff < 0) {
                angle += stepSize;
            }
            stepSize >>= 1;
        }
        return base + sign * angle;
    }
}
