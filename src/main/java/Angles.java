/*
 * Angles in degrees of any size and sign, sines and cosines in fixed point with 12 fractional
 * bits (4096 is 1.0), random numbers and colour blends.
 */
import java.util.Random;

final class Angles {
    private static final Random RANDOM = new Random();

    /** Returns a random int over the whole int range, negative ones included. */
    public static int random() {
        return RANDOM.nextInt();
    }

    /** Returns the sine of the angle in fixed point. */
    public static int sin(int degrees) {
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 4096 + 0.5);
    }

    /** Returns the cosine of the angle in fixed point. */
    public static int cos(int degrees) {
        return (int) Math.floor(Math.cos(Math.toRadians(degrees)) * 4096 + 0.5);
    }

    /** Returns r times the sine of the angle, shifted right by 12. */
    public static int sin(int degrees, int r) {
        return sin(degrees) * r >> 12;
    }

    /** Returns r times the cosine of the angle, shifted right by 12. */
    public static int cos(int degrees, int r) {
        return cos(degrees) * r >> 12;
    }

    /** Returns a random offset of 0 to 2 pixels. */
    public static int jitter() {
        return Math.abs(random() % 3);
    }

    /** Returns the RGB colour i steps of n from the first colour toward the second. */
    public static int blend(int from, int to, int i, int n) {
        int color = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int a = from >> shift & 0xFF;
            int b = to >> shift & 0xFF;
            color |= a + (b - a) * i / n << shift;
        }
        return color;
    }
}
