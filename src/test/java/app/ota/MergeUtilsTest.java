/*
 * Reads back the image that MergeUtils writes from PartFiles' two files and checks its byte
 * layout. The image starts with an 8-byte magic and the file count, then has one 32-byte entry per
 * file from offset 32, then the data of the files, padded in total to a multiple of 512. The
 * second test checks that given names replace the files' own names in the entries, and that a list
 * of names of another length is refused.
 */
package app.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MergeUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mergeWritesHeadEntriesAndFilesPaddedTo512() throws Exception {
        File[] files = PartFiles.write(folder);

        String path = MergeUtils.mergeFiles(folder.getRoot().getPath(),
                Arrays.asList(files[0].getPath(), files[1].getPath()));

        byte[] image = Files.readAllBytes(new File(path).toPath());
        // The integers in the entries are read as little-endian words.
        ByteBuffer head = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1024, image.length);
        assertEquals("DATA1.00", new String(image, 0, 8, "US-ASCII"));
        assertEquals(2, image[8]);
        assertEquals("boot    bin", new String(image, 32, 11, "US-ASCII"));
        // Each entry holds the 8.3 name at +0, the data offset at +16, the size at +20 and the
        // checksum at +28. The two entries end at 96, where the data of boot.bin begins.
        assertEquals(96, head.getInt(48));
        // each entry records its file's own size, so it ends where the next file begins
        assertEquals(700, head.getInt(52));
        // 700 bytes of 1 make 175 words of 0x01010101, which sum to 0xAFAFAFAF.
        assertEquals(0xAFAFAFAF, head.getInt(60));
        assertEquals("music   bin", new String(image, 64, 11, "US-ASCII"));
        // 96 + 700 = 796, so music.bin follows boot.bin directly and is not aligned to 512.
        assertEquals(796, head.getInt(80));
        assertEquals(6, head.getInt(84));
        // the last word of the 6-byte file is read zero-padded
        assertEquals(0x04030201 + 0x0605, head.getInt(92));
        assertEquals(1, image[96]);
        // The last byte of music.bin sits at 796 + 5 = 801. The 802 bytes of head and data are
        // zero-padded to 1024, the next multiple of 512.
        assertEquals(6, image[801]);
        assertEquals(0, image[802]);
    }

    @Test
    public void mergeWithNamesTakesTheGivenNamesAndRefusesAListOfAnotherLength()
            throws Exception {
        File[] files = PartFiles.write(folder);
        List<String> paths = Arrays.asList(files[0].getPath(), files[1].getPath());

        String path = MergeUtils.mergeFilesWithNames(folder.getRoot().getPath(), paths,
                Arrays.asList("a.fw", "b"));
        byte[] image = Files.readAllBytes(new File(path).toPath());
        // "a.fw" splits into the name a and the extension fw. "b" has no dot, so its extension
        // stays blank.
        assertEquals("a       fw ", new String(image, 32, 11, "US-ASCII"));
        assertEquals("b          ", new String(image, 64, 11, "US-ASCII"));

        try {
            MergeUtils.mergeFilesWithNames(folder.getRoot().getPath(), paths,
                    Collections.singletonList("a.fw"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
