/*
 * Checks OtaEncoder in three ways: its frames match FrameCodec's builder byte for byte, each type
 * and sub id map to the expected key or to -1, and it recognises only the sync head and the keys
 * it knows.
 */
package app.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bluz.FrameCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtaEncoderTest {
    @Test
    public void frameHasFrameBuildersLayoutPaddedToFour() {
        byte[] data = {1, 2, 3, 4, 5};
        // A 5-byte payload gives a 24-byte frame. Without a payload the frame must still match the
        // builder's.
        byte[] frame = OtaEncoder.encodeFrame(0x4180, 7, -2, data);
        assertEquals(24, frame.length);
        assertArrayEquals(FrameCodec.FrameBuilder.build(0x4180, 7, -2, data), frame);
        assertArrayEquals(FrameCodec.FrameBuilder.build(0x5300, 0, 1, null),
                OtaEncoder.encodeFrame(0x5300, 0, 1, null));
    }

    @Test
    public void keysAreBuiltInsideEachTypesSubIdRangesOnly() {
        // Each row holds a type, a sub id and the expected key, where -1 marks a sub id outside
        // the type's ranges. Type 1 covers 24 to 33 from 0x5000, and type 2 covers 0 to 9 and 50
        // to 59 from 0x4300. Types 3, 4 and 5 cover 112 to 191 from 0x5100, 0x5300 and 0x4100, and
        // type 6 maps nothing.
        int[][] cases = {
                {1, 23, -1}, {1, 24, 0x5018}, {1, 33, 0x5021}, {1, 34, -1},
                {2, -1, -1}, {2, 0, 0x4300}, {2, 9, 0x4309}, {2, 10, -1},
                {2, 49, -1}, {2, 50, 0x4332}, {2, 59, 0x433B}, {2, 60, -1},
                {3, 111, -1}, {3, 112, 0x5170}, {3, 191, 0x51BF}, {3, 192, -1},
                {4, 112, 0x5370}, {4, 192, -1}, {5, 191, 0x41BF}, {5, 111, -1},
                {6, 112, -1}};
        for (int[] c : cases) {
            assertEquals("type " + c[0] + " sub id " + c[1], c[2], OtaEncoder.buildKey(c[0], c[1]));
        }
    }

    @Test
    public void syncHeadAndKnownKeysAreRecognised() {
        // 0x01FE is accepted as the sync head, but the same two bytes swapped are not.
        assertTrue(OtaEncoder.isSyncHead(0x01FE));
        assertFalse(OtaEncoder.isSyncHead(0xFE01));
        assertTrue(OtaEncoder.isKnownKey(0x4180));
        assertTrue(OtaEncoder.isKnownKey(0x5201));
        assertFalse(OtaEncoder.isKnownKey(0x5300));
    }
}
