/*
 * Drives BluzClient against a BoardStub, which records each frame the client writes and feeds
 * queued reply frames back to it. The tests take written frames with a timeout, queue replies
 * built with FrameCodec, and wait for listener results through await, which idles the main looper
 * so that replies posted there get delivered. They cover command frames, the routing of replies to
 * listeners by key, file data sent in acknowledged segments with resends, and the parsing of
 * folder, alarm and file-info replies.
 */
package bluz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import board.BoardStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BluzClientTest {
    private final BoardStub board = new BoardStub();
    private final BluzClient client = new BluzClient(board);

    /** Waits for the reader thread's message, then delivers it on the main looper. */
    private static <T> T await(AtomicReference<T> received) throws InterruptedException {
        // Waits up to 300 rounds of 10 ms, about 3 seconds, and idles the main looper each round
        // because some listeners are called through it.
        for (int i = 0; i < 300 && received.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received.get();
    }

    /** Sets a StatusListener, which asks the board for its status, and keeps what it receives. */
    private AtomicReference<BluzMessages.ExtendedInfo> listenForStatus() {
        final AtomicReference<BluzMessages.ExtendedInfo> status = new AtomicReference<>();
        client.setStatusListener(new BluzMessages.StatusListener() {
            @Override
            public void onStatus(BluzMessages.ExtendedInfo extendedInfo) {
                status.set(extendedInfo);
            }
        });
        return status;
    }

    private void ack() {
        // An empty frame with key 0x5200 acknowledges one written segment, which lets the client
        // send the next one.
        board.queueReply(FrameCodec.FrameBuilder.build(0x5200, 0, 0, null));
    }

    private static int key(byte[] frame) {
        // The key is the big-endian 16 bits at bytes 4 and 5 of a frame.
        return (frame[4] & 0xFF) << 8 | frame[5] & 0xFF;
    }

    @Test
    public void commandFrameGoesOutAndStatusReplyReachesItsListener() throws Exception {
        client.setVolume(7);
        // The frame begins with the sync bytes 01 FE, has the key 0x5300 at bytes 4 and 5, and
        // ends with the volume 7 as a little-endian word.
        assertArrayEquals(new byte[] {1, -2, 0, 0, 0x53, 0, 16, 0, 1, 0, 0, 0, 7, 0, 0, 0},
                board.takeWritten(2000));

        AtomicReference<BluzMessages.ExtendedInfo> status = listenForStatus();
        // A 318-byte status payload under key 16656. Byte 0 is expected back as value1 and byte 66
        // as value3.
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
            public void onRaw(int code, int arg1, int arg2, byte[] payload) {
                raw.set(new int[] {code, arg1, arg2, payload.length});
            }
        });
        client.setOtaListener(new BluzMessages.OtaListener() {
            @Override
            public void onOtaData(byte[] frame) {
                ota.set(frame);
            }
        });
        // The same frame under key 0x4180 reaches two listeners: the raw listener gets it split
        // into key, args and payload length, and the OTA listener gets it whole.
        byte[] frame = FrameCodec.FrameBuilder.build(0x4180, 3, -1, new byte[] {1, 2, 3, 4});
        board.queueReply(frame);

        assertArrayEquals(frame, await(ota));
        assertArrayEquals(new int[] {0x4180, 3, -1, 4}, raw.get());
    }

    @Test
    public void playModesMapToKeysAndGivenCommandsGoOutAsGiven() throws Exception {
        client.setPlayMode(1);
        // Play mode 1 maps to key 20495 (0x500F) and mode 6 to 20486 (0x5006), so the key is not
        // the mode plus one fixed base.
        assertEquals(20495, key(board.takeWritten(2000)));
        client.setPlayMode(6);
        assertEquals(20486, key(board.takeWritten(2000)));

        client.sendCommand(0x4180, 2, 3, new byte[] {9});
        assertArrayEquals(FrameCodec.FrameBuilder.build(0x4180, 2, 3, new byte[] {9}),
                board.takeWritten(2000));
        byte[] bytes = {1, 2, 3};
        // Raw bytes go out unchanged, with no frame around them.
        client.sendBytes(bytes);
        assertArrayEquals(bytes, board.takeWritten(2000));
    }

    @Test
    public void longPayloadGoesOutInThreeAcknowledgedSegmentsAndTheLinkGoesOn() throws Exception {
        client.sendFileData(new byte[1500]);
        // Each row holds the frame length, byte 2 and byte 3. The 1500 bytes go out as two
        // 600-byte segments and one 300-byte segment, each with 16 bytes of framing, and byte 3
        // counts the segments from 0.
        int[][] expected = {{616, 20, 0}, {616, 24, 1}, {316, 28, 2}};
        for (int[] segment : expected) {
            byte[] frame = board.takeWritten(2000);
            assertArrayEquals(segment, new int[] {frame.length, frame[2], frame[3]});
            assertEquals(21266, key(frame));
            // Without this acknowledgement the client resends the segment, as the next test shows.
            ack();
        }
        // No fourth segment goes out within 800 ms.
        assertNull(board.takeWritten(800));

        AtomicReference<BluzMessages.ExtendedInfo> status = listenForStatus();
        // Setting a status listener makes the client ask for status with key 20752, and the reply
        // still arrives, so the link keeps working after the transfer.
        assertEquals(20752, key(board.takeWritten(2000)));
        board.queueReply(FrameCodec.FrameBuilder.build(16656, 0, 0, new byte[318]));
        assertEquals(0, await(status).value1);
    }

    @Test
    public void missedAcknowledgementIsResentThreeTimesThenGivenUp() throws Exception {
        // Of the segments for 700 bytes, only the first goes out. It is never acknowledged, so it
        // is written again three times about a second apart, and then nothing more is sent.
        client.sendFileData(new byte[700]);
        byte[] first = board.takeWritten(2000);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(first, board.takeWritten(1000));
        }
        assertNull(board.takeWritten(1000));
    }

    @Test
    public void commandWithoutPayloadAfterSetEnabledGoesOutAsOneFrame() throws Exception {
        client.setEnabled(true);
        client.playTrack();
        // A command without arguments carries Integer.MIN_VALUE in both arg fields of its frame.
        assertArrayEquals(FrameCodec.FrameBuilder.build(17163, Integer.MIN_VALUE,
                Integer.MIN_VALUE, null), board.takeWritten(2000));
        ack();
        // After the acknowledgement nothing more goes out, and requestStatus then sends key 17187.
        assertNull(board.takeWritten(800));
        client.requestStatus();
        assertEquals(17187, key(board.takeWritten(2000)));
    }

    @Test
    public void folderRepliesReachTheirListenerOnTheReaderThreadUpToTheBytesHeld()
            throws Exception {
        final AtomicReference<Thread> thread = new AtomicReference<>();
        final AtomicReference<List<BluzMessages.FolderEntry>> folders = new AtomicReference<>();
        client.setFolderListener(new BluzMessages.FolderListener() {
            @Override
            public void onFolders(List<BluzMessages.FolderEntry> entries) {
                thread.set(Thread.currentThread());
                folders.set(entries);
            }
        });
        // arg1 claims 3 entries, but the 64 bytes hold only two 32-byte entries, so only two are
        // parsed. Byte 32 opens the second entry and is expected as its value1. This listener runs
        // on the reader thread.
        byte[] entries = new byte[64];
        entries[32] = 4;
        board.queueReply(FrameCodec.FrameBuilder.build(16643, 3, 0, entries));

        assertEquals(2, await(folders).size());
        assertEquals(4, folders.get().get(1).value1);
        assertNotSame(Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void alarmItemsAreSizedByTheFeatureFlagsAndCountedByTheBytesHeld() throws Exception {
        final AtomicReference<Integer> flags = new AtomicReference<>();
        client.setFeatureListener(new BluzMessages.RawListener() {
            @Override
            public void onRaw(int code, int arg1, int arg2, byte[] payload) {
                flags.set(arg1);
            }
        });
        // The feature flags 0x1000000 in arg1 of key 16642 decide the alarm item size used below,
        // and the client must read them before the items arrive.
        board.queueReply(FrameCodec.FrameBuilder.build(16642, 0x1000000, 0, null));
        await(flags);

        final AtomicReference<List<BluzMessages.AlarmItem>> items = new AtomicReference<>();
        client.requestAlarmItems(0, 5, new BluzMessages.AlarmItemListener() {
            @Override
            public void onAlarmItems(List<BluzMessages.AlarmItem> alarmItems) {
                items.set(alarmItems);
            }
        });
        // 5 items are requested, but 140 bytes at 70 per item give only two. In the second item,
        // byte 70 is value1 and byte 75 is value3, its data1 takes 64 bytes and it has no data2.
        byte[] payload = new byte[140];
        payload[70] = 6;
        payload[75] = 8;
        board.queueReply(FrameCodec.FrameBuilder.build(16658, 5, 0, payload));

        assertEquals(2, await(items).size());
        BluzMessages.AlarmItem second = items.get().get(1);
        assertEquals(6, second.value1);
        assertEquals(8, second.value3);
        assertEquals(64, second.data1.length);
        assertNull(second.data2);
    }

    @Test
    public void fileInfoCarriesTheExtraPartThatValue1Chooses() throws Exception {
        final AtomicReference<Object[]> info = new AtomicReference<>();
        client.setFileInfoListener(new BluzMessages.FileInfoListener() {
            @Override
            public void onFileInfo(BluzMessages.StatusInfo statusInfo,
                    BluzMessages.TimerConfig timerConfig, BluzMessages.PlayInfo playInfo,
                    BluzMessages.ShortStatus shortStatus, BluzMessages.SettingsInfo settingsInfo,
                    BluzMessages.ShortConfig shortConfig) {
                info.set(new Object[] {timerConfig, playInfo, shortStatus, settingsInfo});
            }
        });
        // Byte 0, here 4, chooses which extra part gets filled. With 4 only playInfo is set,
        // taking byte 27 as its value3, while timerConfig and shortStatus stay null.
        byte[] message = new byte[48];
        message[0] = 4;
        message[27] = 3;
        board.queueReply(FrameCodec.FrameBuilder.build(16640, 0, 0, message));

        Object[] parts = await(info);
        assertNull(parts[0]);
        assertEquals(3, ((BluzMessages.PlayInfo) parts[1]).value3);
        assertNull(parts[2]);
    }
}
