/*
 * Message helpers of the period-end checks.
 */
package kd.fi.gl.util;

public final class TipsUtils {

    private TipsUtils() {
    }

    /** The text ending with the suffix: it is added only when the text does not end with it already. */
    public static String safeSuffix(String text, String suffix) {
        if (text == null || text.endsWith(suffix)) {
            return text;
        }
        return text + suffix;
    }
}
