/*
 * Stand-in for the outside library MicroDouble (no registry serves it): only the members that
 * TorraLio.MC calls. Values are doubles carried as their raw long bits; the arithmetic is done
 * with the JDK's double and Math.
 */
package net.dclausen.microfloat;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MicroDouble {
    public static final long ONE = bits(1.0);

    private MicroDouble() {
    }

    private static double value(long d) {
        return Double.longBitsToDouble(d);
    }

    private static long bits(double value) {
        return Double.doubleToLongBits(value);
    }

    public static long add(long a, long b) {
        return bits(value(a) + value(b));
    }

    public static long sub(long a, long b) {
        return bits(value(a) - value(b));
    }

    public static long mul(long a, long b) {
        return bits(value(a) * value(b));
    }

    public static long div(long a, long b) {
        return bits(value(a) / value(b));
    }

    public static long pow(long a, long b) {
        return bits(Math.pow(value(a), value(b)));
    }

    /** Throws NumberFormatException on text that is no number. */
    public static long parseDouble(String s) {
        return bits(Double.parseDouble(s));
    }

    /**
     * The value in at most maxStringLength characters: the fraction digits that don't fit are
     * rounded away, and an exponent is always kept whole.
     */
    public static String toString(long d, int maxStringLength) {
        String s = Double.toString(value(d));
        if (s.length() <= maxStringLength) {
            return s;
        }
        int e = s.indexOf('E');
        String exponent = e < 0 ? "" : s.substring(e);
        BigDecimal mantissa = new BigDecimal(e < 0 ? s : s.substring(0, e));
        // Rounding up can add a digit (9.99 to 10.0), so one fraction digit fewer is tried then.
        for (int scale = maxStringLength - exponent.length() - s.indexOf('.') - 1; ; scale--) {
            String shown = mantissa.setScale(Math.max(scale, 0), RoundingMode.HALF_UP).toPlainString() + exponent;
            if (shown.length() <= maxStringLength || scale <= 0) {
                return shown;
            }
        }
    }
}
