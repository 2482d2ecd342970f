/*
 * The loaded course: a polyline of points 16 pixels apart, in fixed point with 12 fractional
 * bits. /tracks.txt holds five lines per course: the angle in degrees of the step leaving each
 * point (y grows down, so a positive angle goes downhill), the gap points, the signals as type and
 * point pairs, the checkpoint points and the finish point.
 */
final class Road {
    /** Point positions in fixed point. */
    public static int[] pointXs;
    public static int[] pointYs;
    public static int pointCount;
    /** Angle in degrees of the step leaving each point. */
    public static int[] angles;
    /** True at every even point that is no gap: a cross-tie is drawn there. */
    public static boolean[] tieFlags;
    /** End point (exclusive) of each section of eight points; the last is pointCount. */
    public static int[] sectionEnds;
    /** Signals: [0] their types (31, 32 or 33), [1] their point indices, ascending. */
    public static int[][] markers;
    /** Point past which the course is finished. */
    public static int finishPoint;
    /** The five lines of every course. */
    private static final String[] lines = Resources.lines("/tracks.txt");
    /** Number of courses in /tracks.txt. */
    public static final int courseCount = lines.length / 5;
    private static boolean[] gaps;

    /** Returns the x of point i. */
    public static int pointX(int i) {
        return pointXs[i];
    }

    /** Returns the y of point i. */
    public static int pointY(int i) {
        return pointYs[i];
    }

    /** Tells whether point i lies in a gap of the track. */
    public static boolean isGap(int i) {
        return gaps[i];
    }

    /** Loads course world and hands its checkpoints on to Race. */
    public static void load(int world) {
        angles = Resources.numbers(lines[world * 5]);
        pointCount = angles.length;
        pointXs = new int[pointCount];
        pointYs = new int[pointCount];
        for (int i = 1; i != pointCount; i++) {
            pointXs[i] = pointXs[i - 1] + (Angles.cos(angles[i - 1]) << 4);
            pointYs[i] = pointYs[i - 1] + (Angles.sin(angles[i - 1]) << 4);
        }
        gaps = new boolean[pointCount];
        int[] gapPoints = Resources.numbers(lines[world * 5 + 1]);
        for (int i = 0; i != gapPoints.length; i++) {
            gaps[gapPoints[i]] = true;
        }
        tieFlags = new boolean[pointCount];
        for (int i = 0; i != pointCount; i++) {
            tieFlags[i] = i % 2 == 0 && !gaps[i];
        }
        sectionEnds = new int[(pointCount + 7) / 8];
        for (int s = 0; s != sectionEnds.length; s++) {
            sectionEnds[s] = Math.min(s * 8 + 8, pointCount);
        }
        int[] signals = Resources.numbers(lines[world * 5 + 2]);
        markers = new int[2][signals.length / 2];
        for (int m = 0; m != markers[0].length; m++) {
            markers[0][m] = signals[2 * m];
            markers[1][m] = signals[2 * m + 1];
        }
        Race.checkpoints = Resources.numbers(lines[world * 5 + 3]);
        finishPoint = Resources.numbers(lines[world * 5 + 4])[0];
    }
}
