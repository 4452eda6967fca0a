/*
 * Runs FilePartGenerateTask once on two part files and once on a missing file, and checks that its
 * listener is called on the main thread with either the merged file's path or an error reason. The
 * listener writes the outcome and the name of the calling thread into a shared two-slot array. The
 * run helper polls that array while idling the main looper. A successful merge is also expected to
 * pass the merged file to the media scanner.
 */
package app.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilePartGenerateTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Slot 0 holds the outcome text and slot 1 the name of the thread that delivered it. Both stay
     * null until the listener runs, and the polling loop waits on slot 0.
     */
    private final String[] result = new String[2];

    private final FilePartGenerateTask.FilePartGenerateListener listener =
            new FilePartGenerateTask.FilePartGenerateListener() {
                @Override
                public void onSuccess(String path) {
                    result[0] = "success " + path;
                    result[1] = Thread.currentThread().getName();
                }

                @Override
                public void onError(String reason) {
                    result[0] = "error " + reason;
                    result[1] = Thread.currentThread().getName();
                }
            };

    /** Runs the task, waiting for its background merge, then for its result on the main looper. */
    @SuppressWarnings("unchecked")
    private String run(FilePartGenerateTask task, List<String> paths) throws Exception {
        task.execute(paths);
        // Polls for up to about 3 seconds, 300 rounds of 10 ms. Each round runs the queued
        // main-looper work, so that a result posted to the main thread can arrive.
        for (int i = 0; i < 300 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A listener called from the background thread would record a different thread name and
        // fail here.
        assertEquals(Looper.getMainLooper().getThread().getName(), result[1]);
        return result[0];
    }

    @Test
    public void mergedFileIsReportedOnTheMainThreadAndScanned() throws Exception {
        File[] files = PartFiles.write(folder);
        String outcome = run(new FilePartGenerateTask(RuntimeEnvironment.getApplication(),
                folder.getRoot().getPath(), listener),
                Arrays.asList(files[0].getPath(), files[1].getPath()));

        String path = outcome.substring("success ".length());
        // The 700 bytes of boot.bin and the 6 of music.bin merge into a 1024-byte image, the
        // layout that MergeUtilsTest spells out.
        assertEquals(1024, new File(path).length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(
                new File(path).getAbsolutePath()));
    }

    @Test
    public void missingPartFileIsReportedAsAnError() throws Exception {
        // This constructor also takes a list of names. The one path points at a file that was
        // never written, so the merge fails and the task reports its fixed error reason.
        String outcome = run(new FilePartGenerateTask(RuntimeEnvironment.getApplication(),
                folder.getRoot().getPath(), Arrays.asList("boot.bin"), listener),
                Arrays.asList(new File(folder.getRoot(), "missing.bin").getPath()));

        assertEquals("error Generate file part fail", outcome);
    }
}
