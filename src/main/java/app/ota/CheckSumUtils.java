/*
 * Additive checksums over a byte range. The short variant sums 2-byte values and keeps the low 16
 * bits. The int variant sums 4-byte values with ordinary int wraparound. The seeded forms start
 * the sum from a value the caller passes in, instead of from 0.
 */
package app.ota;

import android.util.Log;

public class CheckSumUtils {
    public static short calcShortChecksum(byte[] data, int offset, int len) {
        return calcShortChecksumWithSeed(data, offset, len, (short) 0);
    }

    public static short calcShortChecksumWithSeed(byte[] data, int offset, int len, short preval) {
        Log.d("CheckSumUtils", "calcCheckSumShort() called with: data = [" + data + "], offset = [" + offset + "], len = [" + len + "], preval = [" + preval + "]");
        // A long accumulator cannot overflow for any realistic length, so only the final cast
        // drops high bits; for example, a sum of 70000 returns 4464.
        long temp = preval;
        for (int i = offset; i < offset + len; i += 2) {
            short val = ByteUtils.ByteNumbers.toShort(data, i);
            temp += val;
        }
        Log.d("CheckSumUtils", "calcCheckSumShort() returned: " + temp);
        return (short) temp;
    }

    public static int calcIntChecksum(byte[] data, int offset, int len) {
        return calcIntChecksumWithSeed(data, offset, len, 0);
    }

    public static int calcIntChecksumWithSeed(byte[] sourceData, int offset, int len, int preval) {
        byte[] data = ByteUtils.alignData(sourceData);
        Log.d("CheckSumUtils", "calcCheckSumInt() called with: data = [" + sourceData + "], offset = [" + offset + "], len = [" + len + "], preval = [" + preval + "]");
        int temp = preval;
        for (int i = offset; i < offset + len; i += 4) {
            int val = ByteUtils.ByteNumbers.toInt(data, i);
            temp += val;
        }
        Log.d("CheckSumUtils", "calcCheckSumInt() returned: " + temp);
        return temp;
    }
}
