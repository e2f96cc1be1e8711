/*
 * Strips a leading prefix: ("v1.0", "v") gives "1.0", and a null s gives null.
 */
package app.stats;

public class StringUtils {

    public static String removePrefix(String s, String prefix) {
        if (s == null) return null;
        if (prefix != null && s.startsWith(prefix)) return s.substring(prefix.length());
        return s;
    }

}
