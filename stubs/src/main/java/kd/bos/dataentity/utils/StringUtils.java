/* Stand-in for the host platform's data-entity string helper: blank and empty tests and joining. */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static String join(Object[] items, String separator) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            s.append(i == 0 ? "" : separator).append(items[i]);
        }
        return s.toString();
    }
}
