package ota.firmware;

import static org.junit.Assert.assertEquals;

import app.ota.PartFiles;
import com.actions.ibluz.ota.updater.UpdatePartConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirmwarePartsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static short wordSum(ByteBuffer data, int from, int to) {
        short sum = 0;
        for (int i = from; i < to; i += 2) {
            sum += data.getShort(i);
        }
        return sum;
    }

    @Test
    public void handshakeAndPackagesCarryThePartsAndTheirChecksums() throws Exception {
        File[] files = PartFiles.write(folder);
        HashMap<Byte, String> paths = new HashMap<>();
        paths.put((byte) 1, files[0].getPath());
        paths.put((byte) 2, files[1].getPath());
        Map<Integer, Integer> maxSizes = new HashMap<>();
        maxSizes.put(1, 4096);
        maxSizes.put(2, 4096);
        FirmwareParts parts = new FirmwareParts(Collections.<PartManager>singletonList(
                new FilePartManager(paths, new UpdatePartConfig(maxSizes))));

        ByteBuffer shake = ByteBuffer.wrap(parts.getShakeData(parts.getShakePartId()))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(42, shake.capacity());
        assertEquals(wordSum(shake, 2, 42), shake.getShort(0));
        assertEquals('0', shake.get(8));
        assertEquals(2, shake.get(20));
        assertEquals(1, shake.get(23));
        assertEquals(700, shake.getShort(26));
        assertEquals((short) (350 * 0x0101), shake.getShort(30));
        assertEquals(2, shake.get(33));
        assertEquals(6, shake.getShort(36));
        assertEquals(0x0201 + 0x0403 + 0x0605, shake.getShort(40));

        ByteBuffer pack = ByteBuffer.wrap(parts.getPackageData((byte) 2, (short) 0))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(516, pack.capacity());
        assertEquals(0x0201 + 0x0403 + 0x0605, pack.getShort(0));
        assertEquals(6, pack.get(9));
        parts.closeFiles();
    }
}
