package board;

import com.actions.ibluz.factory.IBluzIO;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plain stand-in for the board, a device: the IBluzIO that an app hands to BluzClient. It keeps
 * each frame written to it for its caller to read back, and gives the reader the bytes of the
 * frames that its caller queues as the board's replies, blocking until there is one.
 */
public class BoardStub implements IBluzIO {
    private final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
    private final BlockingQueue<Byte> replies = new LinkedBlockingQueue<>();

    /**
     * Queues one frame for the board to send, a reply or an acknowledgement.
     */
    public void queueReply(byte[] frame) {
        for (byte b : frame) {
            replies.add(b);
        }
    }

    /**
     * The next frame written to the board, or null when none comes within the timeout.
     */
    public byte[] takeWritten(long timeoutMillis) throws InterruptedException {
        return written.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public int read() throws Exception {
        return replies.take() & 0xFF;
    }

    @Override
    public short readShort() throws Exception {
        return (short) (read() << 8 | read());
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws Exception {
        for (int i = 0; i < length; i++) {
            buffer[offset + i] = (byte) read();
        }
        return length;
    }

    @Override
    public void write(byte[] buffer) throws Exception {
        written.add(buffer.clone());
    }

    @Override
    public void flush() {
    }
}
