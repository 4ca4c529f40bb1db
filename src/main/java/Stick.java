/**
 * Distance constraint between two points.
 */
public final class Stick {

    /** Point position index in the point array of coordinates. */
    public int startIndex;

    /** Point position index in the point array of coordinates. */
    public int endIndex;

    /** Rest length. */
    public int restLength;

    /** Set once a type 1 stick stretches past its break limit. */
    public static boolean snapped;

    /** Stick type. */
    public int kind;

    /**
     * Creates the stick and computes rest length from endpoints.
     *
     * @param start start point index
     * @param end end point index
     * @param kind stick type
     */
    public Stick(int start, int end, int kind) {
        startIndex = start;
        endIndex = end;
        this.kind = kind;
        // Points are stored as x,y pairs, so index + 1 holds the y coordinate.
        int dx = TrackScreen.pointPos[start] - TrackScreen.pointPos[end];
        int dy = TrackScreen.pointPos[start + 1] - TrackScreen.pointPos[end + 1];

        restLength = TrackScreen.isqrt(dx * dx + dy * dy);
        if (kind == 2) {
            restLength /= 2;
        }

        // Building any stick clears the shared snapped flag.
        snapped = false;
    }

    /**
     * Performs one constraint relaxation pass for this stick segment.
     */
    public final void relax() {
        int dx = TrackScreen.pointPos[startIndex] - TrackScreen.pointPos[endIndex];
        int dy = TrackScreen.pointPos[startIndex + 1] - TrackScreen.pointPos[endIndex + 1];
        int length = TrackScreen.isqrt(dx * dx + dy * dy);

        // A zero length is replaced by 1 to avoid dividing by zero in the correction below.
        if (length <= 0) {
            length = dx = dy = 1;
        }

        // A type 1 stick snaps when (length - rest) * 1000 passes rest * length * 2.35, so the
        // stretch it takes grows with its rest length: with rest length 100, length 130 holds
        // (30000 > 30550 is false) and 131 snaps (31000 > 30785); the rider's longest, 224, snaps
        // at 473. The flag is static, so once set it skips correction for every type 1 stick.
        if (kind == 1 && (snapped || (length - restLength) * 1000 > (restLength * length * 47) / 2 / 10)) {
            snapped = true;
        } else {
            // Type 2 sticks only push points apart and never pull them together; their rest length
            // was halved in the constructor.
            if (kind == 2 && length >= restLength) {
                return;
            }
            int moveX = (dx * restLength) / length - dx;
            int moveY = (dy * restLength) / length - dy;
            // A type 3 stick moves only the end point by the whole correction; other types split
            // it evenly between both points.
            if (kind == 3) {
                TrackScreen.pointPos[endIndex] -= moveX;
                TrackScreen.pointPos[endIndex + 1] -= moveY;
            } else {
                TrackScreen.pointPos[startIndex] += moveX / 2;
                TrackScreen.pointPos[endIndex] -= moveX / 2;
                TrackScreen.pointPos[startIndex + 1] += moveY / 2;
                TrackScreen.pointPos[endIndex + 1] -= moveY / 2;
            }
        }
    }
}
