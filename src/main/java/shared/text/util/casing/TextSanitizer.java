/*
 * Title-cases only the first code point of a string and copies the rest unchanged. It works on
 * code points, so a supplementary first character is converted whole. Null, empty or already
 * title-case input is returned as the same object.
 */
package shared.text.util.casing;

public class TextSanitizer {
    public static String capitalize(String str) {
        if (str != null) {
            int length = str.length();
            if (length != 0) {
                int firstCodePoint = str.codePointAt(0);
                int titleCase = Character.toTitleCase(firstCodePoint);
                if (firstCodePoint == titleCase) {
                    return str;
                }
                // The array is sized by char length, which is at least the code point count. i
                // counts the slots actually filled; for example, "ab" ends with i = 2 and gives
                // "Ab".
                int[] codePoints = new int[length];
                int i = 1;
                codePoints[0] = titleCase;
                int offset = Character.charCount(firstCodePoint);
                while (offset < length) {
                    int nextCodePoint = str.codePointAt(offset);
                    codePoints[i] = nextCodePoint;
                    offset += Character.charCount(nextCodePoint);
                    i++;
                }
                str = new String(codePoints, 0, i);
            }
        }
        return str;
    }
}
