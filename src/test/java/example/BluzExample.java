/*
 * Walks through the library once and asserts nothing. It merges two part files into an image, then
 * builds the handshake and the first package from the same files through FirmwareParts. It then
 * sends a volume command to a BoardStub and waits for a status reply, printing each result. The
 * files go into a fresh temporary directory. The wait for status gives up after about 2 seconds
 * and prints that none arrived.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.ota.ByteUtils;
import app.ota.MergeUtils;
import board.BoardStub;
import bluz.BluzClient;
import bluz.BluzMessages;
import bluz.FrameCodec;
import com.actions.ibluz.ota.updater.UpdatePartConfig;
import ota.firmware.FilePartManager;
import ota.firmware.FirmwareParts;
import ota.firmware.PartManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The README's example, run as an app would use the library: it prints what it gets and asserts
 * nothing. Run it with mvn test -Dtest=BluzExample.
 */
@RunWith(RobolectricTestRunner.class)
public class BluzExample {

    @Test
    public void run() throws Exception {
        File dir = Files.createTempDirectory("bluz-example").toFile();
        File boot = new File(dir, "boot.bin");
        File music = new File(dir, "music.bin");
        // boot.bin is 700 zero bytes, and music.bin is the 10 bytes of its text.
        Files.write(boot.toPath(), new byte[700]);
        Files.write(music.toPath(), "music part".getBytes());

        String image = MergeUtils.mergeFiles(dir.getPath(), Arrays.asList(boot.getPath(), music.getPath()));
        System.out.println("merged image: " + image + ", " + new File(image).length() + " bytes");

        // Each part id maps to its file, and each id also needs a maximum size in the config.
        HashMap<Byte, String> partPaths = new HashMap<>();
        partPaths.put((byte) 1, boot.getPath());
        partPaths.put((byte) 2, music.getPath());
        Map<Integer, Integer> maxSizes = new HashMap<>();
        maxSizes.put(1, 4096);
        maxSizes.put(2, 4096);
        FirmwareParts parts = new FirmwareParts(Collections.<PartManager>singletonList(
                new FilePartManager(partPaths, new UpdatePartConfig(maxSizes))));
        // The handshake is built for the part id that FirmwareParts names, and the first package
        // of part 1 is read from boot.bin.
        System.out.println("handshake: " + parts.getShakeData(parts.getShakePartId()).length + " bytes");
        System.out.println("part 1, package 0: " + parts.getPackageData((byte) 1, (short) 0).length + " bytes");
        // closeFiles releases the part files that were opened for the packages.
        parts.closeFiles();

        BoardStub board = new BoardStub();
        BluzClient client = new BluzClient(board);
        client.setVolume(7);
        byte[] frame = board.takeWritten(2000);
        System.out.println("setVolume(7), the board received: " + ByteUtils.toHexString(frame, frame.length));

        final AtomicReference<BluzMessages.ExtendedInfo> status = new AtomicReference<>();
        client.setStatusListener(new BluzMessages.StatusListener() {
            @Override
            public void onStatus(BluzMessages.ExtendedInfo extendedInfo) {
                status.set(extendedInfo);
            }
        });
        // A 318-byte status payload with bytes 0 and 1 set and 10 bytes of text from offset 2,
        // sent under key 16656, the same key as the status reply in BluzClientTest.
        byte[] reply = new byte[318];
        reply[0] = 1;
        reply[1] = 2;
        System.arraycopy("Bluz board".getBytes(), 0, reply, 2, 10);
        board.queueReply(FrameCodec.FrameBuilder.build(16656, 0, 0, reply));
        // Waits up to 200 rounds of 10 ms, idling the main looper so the listener can run.
        for (int i = 0; i < 200 && status.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        BluzMessages.ExtendedInfo info = status.get();
        // data1 is printed up to its first zero byte.
        System.out.println(info == null ? "status: none received"
                : "status: value1 " + info.value1 + ", value2 " + info.value2
                + ", data1 \"" + ByteUtils.ByteStrings.bytesToString(info.data1, 0, info.data1.length) + "\"");
    }
}
