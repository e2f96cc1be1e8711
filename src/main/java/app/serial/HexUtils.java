/*
 * Turns a byte array into upper-case hex with an optional separator between bytes; an empty array
 * gives an empty string.
 */
package app.serial;

/**
 * Formats bytes as upper-case hex, two digits a byte.
 */
public class HexUtils {

    /**
     * Example: {0x0A, 0x1B} with ":" gives "0A:1B".
     */
    public static String toHexString(byte[] bytes, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The separator goes only between bytes, never before the first one or after the last.
            if (i > 0) builder.append(separator);
            builder.append(String.format("%02X", bytes[i]));
        }
        return builder.toString();
    }

    public static String toHex(byte[] bytes) {
        return toHexString(bytes, "");
    }
}
