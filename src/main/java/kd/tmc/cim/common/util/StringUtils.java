/*
 * Null-safe string tests: two nulls count as equal, a null never equals a non-null, and startsWith
 * is false whenever either argument is null.
 */
package kd.tmc.cim.common.util;

// Null-safe string tests of the app.
public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    /**
     * A null array gives false, and a null element matches a null s.
     */
    public static boolean equalsAny(String s, String... candidates) {
        if (candidates != null) {
            for (String c : candidates) {
                if (equals(s, c)) {
                    return true;
                }
            }
        }
        return false;
    }
}
