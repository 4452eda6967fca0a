package bluz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import board.BoardStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BluzClientTest {
    private final BoardStub board = new BoardStub();
    private final BluzClient client = new BluzClient(board);

    /** Waits for the reader thread's message, then delivers it on the main looper. */
    private static <T> T await(AtomicReference<T> received) throws InterruptedException {
        for (int i = 0; i < 300 && received.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received.get();
    }

    @Test
    public void commandFrameGoesOutAndStatusReplyReachesItsListener() throws Exception {
        client.setVolume(7);
        assertArrayEquals(new byte[] {1, -2, 0, 0, 0x53, 0, 16, 0, 1, 0, 0, 0, 7, 0, 0, 0},
                board.takeWritten(2000));

        final AtomicReference<BluzMessages.ExtendedInfo> status = new AtomicReference<>();
        client.setStatusListener(new BluzMessages.StatusListener() {
            @Override
            public void onStatus(BluzMessages.ExtendedInfo extendedInfo) {
                status.set(extendedInfo);
            }
        });
        byte[] reply = new byte[318];
        reply[0] = 5;
        reply[66] = 9;
        board.queueReply(FrameCodec.FrameBuilder.build(16656, 0, 0, reply));

        BluzMessages.ExtendedInfo info = await(status);
        assertEquals(5, info.value1);
        assertEquals(9, info.value3);
    }

    @Test
    public void otherKeysReachTheRawListenerAndTheOtaListenerAsFrameBytes() throws Exception {
        final AtomicReference<int[]> raw = new AtomicReference<>();
        final AtomicReference<byte[]> ota = new AtomicReference<>();
        client.setCustomListener(new BluzMessages.RawListener() {
            @Override
            public void onRaw(int code, int data1, int data2, byte[] data3) {
                raw.set(new int[] {code, data1, data2, data3.length});
            }
        });
        client.setOtaListener(new BluzMessages.OtaListener() {
            @Override
            public void onOtaData(byte[] param) {
                ota.set(param);
            }
        });
        byte[] frame = FrameCodec.FrameBuilder.build(0x4180, 3, -1, new byte[] {1, 2, 3, 4});
        board.queueReply(frame);

        assertArrayEquals(frame, await(ota));
        assertArrayEquals(new int[] {0x4180, 3, -1, 4}, raw.get());
    }
}
