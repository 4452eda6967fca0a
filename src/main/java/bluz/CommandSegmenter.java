/*
 * Splits a command's payload into frames of at most 600 data bytes, each with a 16-byte header and
 * padded to a multiple of 4; callers alternate toBytes and advance, passing the frame's length,
 * until isDone.
 */
package bluz;

public class CommandSegmenter {
    private int key;
    private int arg1;
    private int arg2;
    private int offset;
    private int segmentIndex;
    private byte[] payload;

    public CommandSegmenter(int key, int arg1, int arg2, byte[] payload) {
        this.key = key;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.payload = payload;

        offset = 0;
        segmentIndex = 0;
    }

    public byte[] toBytes() {
        int len = 16;

        // if there is a payload
        byte controlCmd = 0;
        int remaining = 0;
        if (payload != null) {
            // Checked first, so a payload of 600 bytes or fewer goes out as one end segment with
            // code 28.
            if (offset + 600 >= payload.length) {  // end segment
                controlCmd = 28;
                remaining = payload.length - offset;
            } else {
                if (offset == 0) // begin segment
                    controlCmd = 20;
                else            // middle segment
                    controlCmd = 24;

                remaining = 600;
            }

            // A 1500-byte payload gives frames of 616, 616 and 316 bytes, at offsets 0, 600 and
            // 1200.
            len += remaining;

            int rem = len & 3;  // must be aligned with 4
            if (rem != 0) {
                len += (4 - rem);
            }
        }

        byte[] buffer = new byte[len];
        buffer[0] = 1;
        buffer[1] = -2;
        buffer[2] = controlCmd;
        buffer[3] = (byte) (segmentIndex & 0xF);
        int index = 4;
        buffer[index++] = (byte) (key >> 8 & 0xFF);
        buffer[index++] = (byte) (key & 0xFF);
        buffer[index++] = (byte) (len & 0xFF);
        buffer[index++] = (byte) (len >> 8 & 0xFF);

        // Only the first segment carries arg1 and arg2; later ones carry the segment index and
        // zero.
        FrameCodec.ByteUtils.writeInt(buffer, index, offset==0 ? arg1 : segmentIndex);
        index += 4;

        FrameCodec.ByteUtils.writeInt(buffer, index, offset==0 ? arg2 : 0);
        index += 4;

        if (payload != null) {
            System.arraycopy(payload, offset, buffer, index, remaining);
        }

        return buffer;
    }

    public void advance(int sent) {
        // Subtracting the header turns a frame length back into data bytes.
        offset += sent - 16;
        segmentIndex ++;
    }

    /**
     * Done once a segment has gone out and the offset has passed the payload's end; a command
     * without payload is one segment.
     */
    public boolean isDone() {
        return segmentIndex > 0 && (payload == null || offset >= payload.length);
    }
}
