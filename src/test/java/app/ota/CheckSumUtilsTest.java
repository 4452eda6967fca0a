/*
 * Checks the short and int checksums over a byte range: little-endian words are added from a seed,
 * a 16-bit sum wraps, and a trailing partial word is read zero-padded.
 */
package app.ota;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckSumUtilsTest {
    @Test
    public void shortSumAddsLittleEndianWordsFromTheSeedAndWraps() {
        // The two leading 9s lie before offset 2, so the range of 4 covers only the bytes 1, 2, 3
        // and 4.
        byte[] data = {9, 9, 1, 2, 3, 4, -1, -1};
        assertEquals(0x0201 + 0x0403, CheckSumUtils.calcShortChecksum(data, 2, 4));
        assertEquals(0x0201 + 0x0403 + 0x10,
                CheckSumUtils.calcShortChecksumWithSeed(data, 2, 4, (short) 0x10));
        // A range of 6 adds the word 0xFFFF, which counts as -1 in a short, so the sum wraps
        // instead of growing past 16 bits.
        assertEquals(0x0201 + 0x0403 - 1, CheckSumUtils.calcShortChecksum(data, 2, 6));
    }

    @Test
    public void intSumAddsLittleEndianWordsFromTheSeedWithTheLastWordZeroPadded() {
        byte[] data = {1, 2, 3, 4, 5};
        // Five bytes give the word 0x04030201 and then a last word read as 05 00 00 00, which is
        // 5.
        assertEquals(0x04030201 + 5, CheckSumUtils.calcIntChecksum(data, 0, 5));
        assertEquals(0x04030201 + 5 - 6,
                CheckSumUtils.calcIntChecksumWithSeed(data, 0, 5, -6));
    }
}
