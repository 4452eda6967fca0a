package bluz;

public class FrameCodec {
    /**
     * Creates, builds and returns BluzTransceiver-friendly commands in byte array format
     */
    public static class FrameBuilder {
        /**
         * A null payload gives a bare 16-byte frame; otherwise the total is padded up to a
         * multiple of 4, for example 16 + 5 = 21 becomes 24.
         */
        public static byte[] build(int key, int arg1, int arg2, byte[] data) {
            int len = 16;
            if (data != null) {
                len += data.length;
                int rem = len & 3;  // must be aligned with 4
                if (rem != 0) {
                    len += (4 - rem);
                }
            }

            byte[] buffer = new byte[len];
            // The fixed first two header bytes are 1 and 0xFE, which readHeader checks; bytes 2
            // and 3 are left as 0 here.
            buffer[0] = 1;
            buffer[1] = -2;
            int index = 4;
            // The key is written high byte first, while the length and arguments after it are
            // little endian.
            buffer[index++] = (byte) (key >> 8 & 0xFF);
            buffer[index++] = (byte) (key & 0xFF);
            // The length includes the 16-byte header and any padding; only the low 16 bits are
            // stored.
            buffer[index++] = (byte) (len & 0xFF);
            buffer[index++] = (byte) (len >> 8 & 0xFF);

            ByteUtils.writeInt(buffer, index, arg1);
            index += 4;

            ByteUtils.writeInt(buffer, index, arg2);
            index += 4;

            if (data != null) {
                System.arraycopy(data, 0, buffer, index, data.length);
            }

            return buffer;
        }
    }

    /**
     * Methods for reading or writing specific bytes/short/int data structures in BluzTransceiver's byte ordering format --
     * the BluzTransceiver uses 'little endian byte order' in order to read values from a stream or write them to a stream
     */
    public static class ByteUtils {
        /**
         * Returns a 32 bit value from 4 consecutive bytes in BluzTransceiver's byte ordering format
         * Here the LSB, the 0th byte, is stored at the 'index' position, and the MSB, the 3rd byte, is stored at 'index+3' position
         * @param src byte array where the 32 bit data resides
         * @param index index position in the byte array where the LSB of 32 bit data is found
         */
        public static int readInt(byte[] src, int index) {
            return ((src[index + 3] & 0xFF) << 24)
                    + ((src[index + 2] & 0xFF) << 16)
                    + ((src[index + 1] & 0xFF) << 8)
                    + (src[index] & 0xFF);
        }

        /**
         * Returns a 16 bit signed short value from 2 consecutive bytes in BluzTransceiver's byte ordering format
         * Here the LSB, the 0th byte, is stored at the 'index' position, and the MSB, the 1st byte, is stored at 'index+1' position
         * @param src byte array where the 16 bit data resides
         * @param index index position in the byte array where the LSB of 16 bit data is found
         */
        public static short readShort(byte[] src, int index) {
            return (short) (((src[index + 1] & 0xFF) << 8) + (src[index] & 0xFF));
        }

        /**
         * Writes a 32 bit value to 4 consecutive bytes in BluzTransceiver's byte ordering format
         * Here the LSB, the 0th byte, is stored at the 'index' position, and the MSB, the 3rd byte, is stored at 'index+3' position
         * @param dst byte array where the 32 bit data is stored
         * @param index index position in the byte array where the LSB of 32 bit data is stored
         * @param value 32 bit value that must be written to the byte array
         */
        public static void writeInt(byte[] dst, int index, int value) {
            dst[index++] = (byte) (value >> 0 & 0xFF);
            dst[index++] = (byte) (value >> 8 & 0xFF);
            dst[index++] = (byte) (value >> 16 & 0xFF);
            dst[index++] = (byte) (value >> 24 & 0xFF);
        }
    }
}
