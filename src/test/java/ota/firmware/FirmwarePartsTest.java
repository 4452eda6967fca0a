/*
 * Checks three things: FilePartManager with one file per part id, FirmwareImage, which reads its
 * parts out of a single OTA image file, and FirmwareParts, which builds the handshake and the
 * packages across its managers in list order. Packages carry 512 data bytes, each part's checksum
 * is a 16-bit sum of little-endian words, and reads after a file is closed or for an id that no
 * manager holds throw.
 */
package ota.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.ota.PartFiles;
import com.actions.ibluz.ota.updater.UpdatePartConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirmwarePartsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static UpdatePartConfig config() {
        Map<Integer, Integer> maxSizes = new HashMap<>();
        // Ids 1, 2, 5 and 7 each get a 4096-byte maximum. Id 3 is left out and is used below to
        // show that unknown ids are refused.
        for (int id : new int[] {1, 2, 5, 7}) {
            maxSizes.put(id, 4096);
        }
        return new UpdatePartConfig(maxSizes);
    }

    /** Parts 1 and 2 from PartFiles' boot.bin and music.bin, given in the reverse order. */
    private FilePartManager filePartManager() throws Exception {
        File[] files = PartFiles.write(folder);
        HashMap<Byte, String> paths = new HashMap<>();
        paths.put((byte) 2, files[1].getPath());
        paths.put((byte) 1, files[0].getPath());
        return new FilePartManager(paths, config());
    }

    /** An OTA image of 2048 bytes: part 5 of 600 bytes at 512, part 7 of 10 bytes at 1536. */
    private File writeImage() throws Exception {
        // The head is 16 bytes of magic text and then the part count, 2. From offset 32 comes one
        // 16-byte entry per part, holding the id, size, offset and checksum followed by two zero
        // bytes.
        ByteBuffer image = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        image.put("OTA1010002002026".getBytes("US-ASCII")).put((byte) 2);
        image.position(32);
        image.putInt(5).putInt(600).putInt(512).putShort((short) 0x1234).putShort((short) 0);
        image.putInt(7).putInt(10).putInt(1536).putShort((short) 0x5678).putShort((short) 0);
        // Marker bytes: 9 opens the second 512-byte package of part 5 at 1024, and 7 opens part 7
        // at 1536.
        image.put(1024, (byte) 9).put(1536, (byte) 7);
        File file = folder.newFile("image.bin");
        Files.write(file.toPath(), image.array());
        return file;
    }

    /**
     * Adds little-endian 16-bit words from from up to to, wrapping like a short, so the handshake
     * checksum can be compared with it.
     */
    private static short wordSum(ByteBuffer data, int from, int to) {
        short sum = 0;
        for (int i = from; i < to; i += 2) {
            sum += data.getShort(i);
        }
        return sum;
    }

    @Test
    public void handshakeAndPackagesCarryThePartsAndTheirChecksums() throws Exception {
        FirmwareParts parts =
                new FirmwareParts(Collections.<PartManager>singletonList(filePartManager()));

        // The handshake is 42 bytes, with at 0 a checksum over bytes 2 to 41 and at 20 the part
        // count. The part ids follow at 23 and 33, each with its size 3 bytes after the id and its
        // checksum 7 bytes after.
        ByteBuffer shake = ByteBuffer.wrap(parts.getShakeData(parts.getShakePartId()))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(42, shake.capacity());
        assertEquals(wordSum(shake, 2, 42), shake.getShort(0));
        assertEquals('0', shake.get(8));
        assertEquals(2, shake.get(20));
        assertEquals(1, shake.get(23));
        assertEquals(700, shake.getShort(26));
        // boot.bin makes 350 words of 0x0101, and their sum is cut to 16 bits.
        assertEquals((short) (350 * 0x0101), shake.getShort(30));
        assertEquals(2, shake.get(33));
        assertEquals(6, shake.getShort(36));
        assertEquals(0x0201 + 0x0403 + 0x0605, shake.getShort(40));

        ByteBuffer pack = ByteBuffer.wrap(parts.getPackageData((byte) 2, (short) 0))
                .order(ByteOrder.LITTLE_ENDIAN);
        // A package is 4 leading bytes, starting with the package checksum, followed by 512 data
        // bytes. The sixth byte of music.bin is therefore at 4 + 5 = 9.
        assertEquals(516, pack.capacity());
        assertEquals(0x0201 + 0x0403 + 0x0605, pack.getShort(0));
        assertEquals(6, pack.get(9));
        parts.closeFiles();
    }

    @Test
    public void imageServesThePartsOfItsOwnFileAndAFileWithoutMagicHasNone() throws Exception {
        // A file without the image's magic, even one that starts with DATA1.00, yields no parts.
        FirmwareImage image = new FirmwareImage(writeImage().getPath(), config());
        File text = folder.newFile("text.bin");
        Files.write(text.toPath(), "DATA1.00 and more".getBytes("US-ASCII"));
        FirmwareImage other = new FirmwareImage(text.getPath(), config());
        other.closeFile();
        assertTrue(other.getParts().isEmpty());

        assertEquals(2, image.getParts().size());
        assertEquals(7, image.getParts().get(1).getId());
        assertEquals((short) 0x5678, image.getParts().get(1).getCrc());
        assertTrue(image.hasPart((byte) 5));
        assertFalse(image.hasPart((byte) 1));
        // A 600-byte part needs two 512-byte packages, and a 10-byte part needs one.
        assertEquals(2, image.getPartPackageCount((byte) 5));
        assertEquals(1, image.getPartPackageCount((byte) 7));
        assertEquals(9, image.getPackageData((byte) 5, (short) 1)[0]);
        assertEquals(7, image.getPackageData((byte) 7, (short) 0)[0]);
        image.closeFile();
        try {
            // Once closeFile has run, reading a package throws IllegalStateException.
            image.getPackageData((byte) 5, (short) 0);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void partFilesGiveTheirOwnLengthChecksumAndPackagesAndAnUnreadableFileIsRefused()
            throws Exception {
        FilePartManager manager = filePartManager();

        assertEquals(1, manager.getParts().get(0).getId());
        assertEquals(700, manager.getParts().get(0).getSize());
        assertEquals(6, manager.getParts().get(1).getSize());
        assertEquals((short) (0x0201 + 0x0403 + 0x0605), manager.getParts().get(1).getCrc());
        assertEquals(2, manager.getPartPackageCount((byte) 1));
        assertEquals(1, manager.getPartPackageCount((byte) 2));
        // Package 1 of boot.bin holds bytes 512 to 699, which is 188 bytes, so it holds 1 up to
        // index 187 and is zero-padded to 512.
        byte[] tail = manager.getPackageData((byte) 1, (short) 1);
        assertEquals(512, tail.length);
        assertEquals(1, tail[187]);
        assertEquals(0, tail[188]);
        assertEquals(6, manager.getPackageData((byte) 2, (short) 0)[5]);
        assertEquals(2, manager.getPartPackageCount((byte) 1));
        File boot = new File(folder.getRoot(), "boot.bin");
        PackageFile bootFile = new PackageFile(boot.getPath());
        new PackageFile(new File(folder.getRoot(), "music.bin").getPath()).close();
        assertEquals(700, bootFile.getFileLength());

        // Deleting the file under an open manager makes the next read throw. A new manager built
        // on the missing file is refused in its constructor.
        assertTrue(boot.delete());
        try {
            manager.getPackageData((byte) 1, (short) 0);
            fail();
        } catch (IllegalStateException expected) {
        }
        manager.closeFile();
        HashMap<Byte, String> paths = new HashMap<>();
        paths.put((byte) 1, boot.getPath());
        try {
            new FilePartManager(paths, config());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void partsFollowManagerOrderAndUnknownIdsAreRefused() throws Exception {
        // The image's parts come first because its manager is listed first, so the handshake lists
        // the ids 5, 7, 1 and 2, 10 bytes apart.
        FirmwareParts parts = new FirmwareParts(Arrays.<PartManager>asList(
                new FirmwareImage(writeImage().getPath(), config()), filePartManager()));

        byte[] shake = parts.getShakeData(parts.getShakePartId());
        assertEquals(4, shake[20]);
        assertArrayEquals(new byte[] {5, 7, 1, 2},
                new byte[] {shake[23], shake[33], shake[43], shake[53]});
        // The part after 7 is taken from the next manager. Part 2 is the last one, so asking for
        // the part after it is refused below.
        assertEquals(1, parts.getNextPartId((byte) 7));
        assertTrue(parts.hasLastPart((byte) 2));
        assertFalse(parts.hasLastPart((byte) 7));
        // getPartSize gives the package count: 600 bytes give 2 and 6 bytes give 1.
        assertEquals(2, parts.getPartSize((byte) 5));
        assertEquals(1, parts.getPartSize((byte) 2));
        // Package data begins after the 4 leading bytes, so the first byte of part 7, which is 7,
        // sits at 4.
        assertEquals(7, parts.getPackageData((byte) 7, (short) 0)[4]);

        // Each call either uses id 3, which no manager holds, or asks for the part after the last
        // one, and each must throw IllegalArgumentException.
        for (int call = 0; call < 4; call++) {
            try {
                switch (call) {
                    case 0: parts.getShakeData((byte) 3); break;
                    case 1: parts.getPackageData((byte) 3, (short) 0); break;
                    case 2: parts.getPartSize((byte) 3); break;
                    default: parts.getNextPartId((byte) 2);
                }
                fail("call " + call);
            } catch (IllegalArgumentException expected) {
            }
        }
        parts.closeFiles();
    }
}
