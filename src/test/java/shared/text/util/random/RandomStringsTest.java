/*
 * Checks that generateFrom builds a string of the requested length using only the given
 * characters. It must return an empty string for count 0, even with a null alphabet, and throw
 * IllegalArgumentException for a negative count.
 */
package shared.text.util.random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RandomStringsTest {

    @Test
    public void generatesOnlyFromTheGivenChars() {
        String s = RandomStrings.generateFrom(40, "AB".toCharArray());
        assertEquals(40, s.length());
        assertTrue(s.matches("[AB]+"));
        assertEquals("", RandomStrings.generateFrom(0, null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeCountIsRefused() {
        RandomStrings.generateFrom(-1, null);
    }
}
