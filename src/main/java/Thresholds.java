/*
 * Train speeds (fixed point pixels per 20 ms) at which the speed streaks switch.
 */
final class Thresholds {
    /** The streaks switch on at or above this speed (shown as 180). */
    public static final int fastSpeed = 6 << 12;
    /** The streaks switch off below this speed (shown as 150). */
    public static final int slowSpeed = 5 << 12;
}
