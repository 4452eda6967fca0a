package bluz;

import android.util.Log;

import com.actions.ibluz.factory.IBluzIO;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of BluzEvents that sends and receives Bluz frames over an IBluzIO.
 */
public class BluzTransceiver implements BluzEvents {
    /**
     * Callback listener for receiving event notifications.
     */
    BluzEvents.Listener listener = null;

    IBluzIO io = null;

    private boolean running = true;

    private boolean stub = false;

    /**
     * Non-null only while a segmented send is in progress; cleared by writeSegment once the last
     * segment has been acknowledged.
     */
    private CommandSegmenter pendingCommand = null;

    private boolean segmentationEnabled = false;

    private int timeoutCount = 0;

    private ScheduledThreadPoolExecutor scheduler;

    /**
     * The pending resend timer; the scheduler queues a wrapper of timeoutTask, so the timer is
     * cancelled through this future.
     */
    private ScheduledFuture<?> timeoutFuture;

    /**
     * Resends the pending segment and sets the timeout timer again.
     * After 3 timeouts, or if resending fails, logs the failure.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public synchronized void run() {
            // Three resends have already gone out without an acknowledgement, so the segment is
            // given up and no further timer is set.
            if (timeoutCount >= 3) {    // try 3 times
                notifySegmentFailure();
                return;
            }
            // An acknowledgement handled while this timer waited for the lock either ended the
            // command or set a newer timer for the next segment, so this timer is stale.
            if (pendingSegment == null || timeoutFuture.getDelay(TimeUnit.MILLISECONDS) > 0) {
                return;
            }

            try {
                // Locks on the same object as send and writeSegment, so a resend and a change of
                // the pending segment cannot run at the same time.
                synchronized (timeoutTask) {
                    sendAndScheduleTimeout();
                }
                Log.i("BluzTransceiver", "segment timeout");
                timeoutCount++;
            } catch (Exception e) {
                notifySegmentFailure();
            }
        }
    };

    public BluzTransceiver(IBluzIO io, boolean stub) {
        this.io = io;
        this.stub = stub;
        scheduler = new ScheduledThreadPoolExecutor(1);

        // writeBuffer is empty, so this call has no effect on the stream.
        writeBuffer(true, null);
    }

    public BluzTransceiver(IBluzIO io) {
        this(io, false);
    }

    public void setListener(BluzEvents.Listener listener) {
        this.listener = listener;
    }

    public void setSegmentationEnabled(boolean enable) {
        segmentationEnabled = enable;
    }

    private void handleError(Exception e) {
        e.printStackTrace();
        running = false;
    }

    /**
     * Passes a short value in little endian format to writeBytes.
     */
    private void writeShort(short value) {
        byte[] buffer = new byte[2];
        buffer[0] = (byte) ((value) & 0xFF);
        buffer[1] = (byte) ((value >> 8) & 0xFF);
        writeBytes(buffer);
    }

    /**
     * Passes a byte value to writeBytes.
     */
    private void writeByte(byte value) {
        byte[] buffer = new byte[1];
        buffer[0] = value;
        writeBytes(buffer);
    }

    private void writeBytes(byte[] buffer) {
        writeBuffer(false, buffer);
    }

    // no-op
    private void writeBuffer(boolean truncate, byte[] buffer) {
    }

    /**
     * Read header message from incoming message
     * @return true if header structure is valid, otherwise false
     */
    private boolean readHeader() {
        boolean ok;
        try {
            int check = io.read();
            writeByte((byte) check);
            ok = (check == 1);
            if (!ok)
                return false;

            check = io.read();
            writeByte((byte) check);
            ok = (check == 254);
            if (!ok)
                return false;

            short id = io.readShort();
            writeShort(id);

            return true;
        } catch (Exception e) {
            handleError(e);
            return false;
        }
    }

    /**
     * In stub mode any key passes and nothing is written through writeShort.
     */
    private boolean validateKey(int key) {
        if (stub)
            return true;

        writeShort((short) key);
        // Only the high byte is checked, so keys 0x4100 to 0x41FF and 0x5200 to 0x52FF pass.
        int keyType = key & 0xFF00;
        boolean ok = (keyType == 0x4100) || (keyType == 0x5200);
        if (!ok) {
            Log.e("BluzTransceiver", "key:" + key);
            return false;
        }
        return true;
    }

    private boolean isSegmentKey(int key) {
        int keyType = key & 0xFF00;
        if (keyType == 0x5200)  // segment acknowledgement key type
            return true;

        return false;
    }

    private Thread readerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (running) {
                try {
                    // A bad header or a read error ends the loop for good, since the thread is
                    // never restarted.
                    if (!readHeader()) {
                        break;
                    }

                    int key = io.readShort();

                    // make sure key format is correct
                    if (!validateKey(key))
                        break;

                    short length;
                    byte[] tempBuffer = new byte[4];
                    byte[] payload = new byte[0];

                    // The 16-byte header is read field by field: the key above, then a 2-byte
                    // length, then two 4-byte arguments.
                    io.read(tempBuffer, 0, 2);
                    length = FrameCodec.ByteUtils.readShort(tempBuffer, 0);

                    // read arg1 and arg2
                    int arg1;
                    int arg2;
                    io.read(tempBuffer, 0, 4);
                    arg1 = FrameCodec.ByteUtils.readInt(tempBuffer, 0);

                    io.read(tempBuffer, 0, 4);
                    arg2 = FrameCodec.ByteUtils.readInt(tempBuffer, 0);

                    // a segment key sends the next segment, and the reader goes on reading
                    if (isSegmentKey(key)) {
                        writeSegment();
                        continue;
                    } else {
                        if (key != 0x5100 && key != 0x4100) {
                            Log.v("BluzTransceiver", "key:" + key);
                            Log.v("BluzTransceiver", "length:" + length);
                            Log.v("BluzTransceiver", "arg1:" + arg1);
                            Log.v("BluzTransceiver", "arg2:" + arg2);
                        }

                        // subtract the 16-byte header
                        length -= 16;
                        if (length > 0) {
                            payload = new byte[length];
                            readPayload(payload);
                        }
                    }

                    if (listener != null)
                        listener.onEvent(key, arg1, arg2, payload);
                } catch (Exception e) {
                    Log.w("BluzTransceiver", "run Exception");
                    handleError(e);
                }
            }
        }
    });

    public void start() {
        Log.d("BluzTransceiver", "start() called with: " + "");
        readerThread.start();
    }

    private void readPayload(byte[] payload) throws Exception {
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) io.read();
        }
        writeBytes(payload);
    }

    @Override
    public void send(int cmd, int arg1, int arg2, byte[] payload) {
        if (!running)
            return;

        try {
            if (cmd != 0x5100 && cmd != 0x4100) {
                Log.i("BluzTransceiver", "send key:" + cmd);
            }

            // Payloads of 600 bytes or more always go through segmentation, even when it is turned
            // off; 599 bytes still goes as one frame.
            if (segmentationEnabled || (payload != null && payload.length >= 600)) {
                // The reader and the timer change the segment state under the same lock.
                synchronized (timeoutTask) {
                    pendingCommand = new CommandSegmenter(cmd, arg1, arg2, payload);
                    // Clearing the last segment keeps the first writeSegment call from advancing
                    // the new segmenter.
                    pendingSegment = null;

                    writeSegment();
                }
            } else {
                byte[] raw = FrameCodec.FrameBuilder.build(cmd, arg1, arg2, payload);
                writeAsync(raw);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void sendRaw(byte[] commandBytes) {
        if (!running)
            return;

        try {
            writeAsync(commandBytes);
        } catch (Exception e) {
            handleError(e);
        }
    }

    private void notifySegmentFailure() {
        Log.e("BluzTransceiver", "segment notifyFail");
    }

    /**
     * The frame last written for pendingCommand; its length drives how far the segmenter advances
     * on the next acknowledgement.
     */
    private byte[] pendingSegment;

    private void writeSegment() throws Exception {
        Log.d("BluzTransceiver", "writeSegment() called with: " + "");
        // cancel last segment timer
        synchronized (timeoutTask) {
            timeoutCount = 0;
            if (timeoutFuture != null) {
                timeoutFuture.cancel(false);
            }

            // pendingSegment is still null on the first call from send, so the offset stays 0 and
            // the first segment goes out; later calls advance past the acknowledged segment.
            if (pendingCommand != null && pendingSegment != null) {
                pendingCommand.advance(pendingSegment.length);
            }

            // check if any pending command has a segment left to send
            if (pendingCommand != null && !pendingCommand.isDone()) {
                pendingSegment = pendingCommand.toBytes();
                sendAndScheduleTimeout();
            } else {
                pendingSegment = null;
                pendingCommand = null;
            }
        }
    }

    private void sendAndScheduleTimeout() throws Exception {
        writePending();
        // The resend timer shares the single-thread scheduler with writes, so writes and resends
        // keep their order.
        timeoutFuture = scheduler.schedule(timeoutTask, 500, TimeUnit.MILLISECONDS);
    }

    private void writePending() throws Exception {
        writeAsync(pendingSegment);
    }

    /**
     * Every write runs on the one scheduler thread, so frames go out in the order they were
     * queued.
     */
    private void writeAsync(final byte[] buffer) {
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    io.flush();
                    io.write(buffer);
                    io.flush();
                } catch (Exception e) {
                    handleError(e);
                    e.printStackTrace();
                }
            }
        });
    }
}
