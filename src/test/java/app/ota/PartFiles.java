package app.ota;

import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The two part files of the OTA tests: boot.bin, 700 bytes of 1, and music.bin, the bytes 1 to 6.
 */
public final class PartFiles {
    /**
     * Creates both files. TemporaryFolder.newFile throws if the name already exists, so call this
     * only once per folder.
     */
    public static File[] write(TemporaryFolder folder) throws IOException {
        File boot = folder.newFile("boot.bin");
        byte[] bootData = new byte[700];
        Arrays.fill(bootData, (byte) 1);
        Files.write(boot.toPath(), bootData);
        File music = folder.newFile("music.bin");
        Files.write(music.toPath(), new byte[] {1, 2, 3, 4, 5, 6});
        return new File[] {boot, music};
    }
}
