/*
 * A point of a sprite frame, or its anchor: its index in the row and its offset in pixels.
 */
final class Frame {
    /** Order of the point in its sprite row. */
    public final int index;
    /** Offset in pixels. */
    public final int x;
    public final int y;

    Frame(int index, int x, int y) {
        this.index = index;
        this.x = x;
        this.y = y;
    }
}
