/*
 * Multiplication and division of fixed-point numbers with 12 fractional bits, through long so
 * that the intermediate value cannot overflow.
 */
final class FixedMath {
    /** Returns a times b. */
    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    /** Returns a divided by b. */
    public static int div(int a, int b) {
        return (int) (((long) a << 12) / b);
    }
}
