/*
 * Builds random strings of a set length by drawing codes from [start, end), used as chars directly
 * or as indexes into a given alphabet. Only chars that pass the letter or digit filter are kept.
 * generateFrom draws uniformly from every alphabet entry using one shared Random; with a null
 * alphabet, any char value can result.
 */
package shared.text.util.random;

import java.util.Random;

public class RandomStrings {
    private static final Random RANDOM = new Random();

    public static String generate(int count, int start, int end, boolean letters, boolean numbers, char[] chars, Random random) {
        if (count == 0) {
            return "";
        }
        if (count >= 0) {
            // When start and end are both 0, a default range is used: codes 32 to 122 when
            // filtering by letters or digits, otherwise the whole int range.
            if (start == 0 && end == 0) {
                start = 32;
                end = 123;
                if (!letters && !numbers) {
                    start = 0;
                    end = Integer.MAX_VALUE;
                }
            }
            int remaining = count;
            char[] buffer = new char[remaining];
            // gap must be positive, because Random.nextInt throws IllegalArgumentException for 0
            // or less.
            int gap = end - start;
            // the buffer is filled from the end towards the start
            while (true) {
                // index is the slot to fill next; a rejected draw raises it back so remaining
                // stays the same and the loop draws again.
                int index = remaining - 1;
                if (remaining == 0) {
                    return new String(buffer);
                }
                int code = random.nextInt(gap) + start;
                // With an alphabet, each code is used as an index, so end must not exceed
                // chars.length.
                char c = chars == null ? (char) code : chars[code];
                if ((letters && Character.isLetter(c)) || ((numbers && Character.isDigit(c)) || (!letters && !numbers))) {
                    // surrogates are only written as complete pairs; private-use high surrogates are skipped
                    if (c < Character.MIN_LOW_SURROGATE || c > Character.MAX_LOW_SURROGATE) {
                        if (c < Character.MIN_HIGH_SURROGATE || c > 56191) {
                            if (c < 56192 || c > Character.MAX_HIGH_SURROGATE) {
                                buffer[index] = c;
                            } else {
                                index++;
                            }
                        } else if (index == 0) {
                            index++;
                        } else {
                            // A high surrogate takes two slots: a random low surrogate goes here
                            // and c goes in the slot before it. At index 0 there is no room, so
                            // the draw is retried.
                            buffer[index] = (char) (random.nextInt(128) + Character.MIN_LOW_SURROGATE);
                            index--;
                            buffer[index] = c;
                        }
                    } else if (index == 0) {
                        index++;
                    } else {
                        buffer[index] = c;
                        index--;
                        buffer[index] = (char) (random.nextInt(128) + Character.MIN_HIGH_SURROGATE);
                    }
                } else {
                    index++;
                }
                // remaining drops by one after a single char, by two after a surrogate pair, and
                // stays the same after a retry.
                remaining = index;
            }
        } else {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("Requested random string length ");
            stringBuffer.append(count);
            stringBuffer.append(" is less than 0.");
            throw new IllegalArgumentException(stringBuffer.toString());
        }
    }

    public static String generateFrom(int count, char[] chars) {
        return generate(count, 0, chars == null ? 0 : chars.length, false, false, chars, RANDOM);
    }
}
