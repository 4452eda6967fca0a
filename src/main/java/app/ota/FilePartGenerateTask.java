/*
 * Background task that merges a list of part files into one image, asks the media scanner to index
 * the result, and reports either the path or a failure to the listener on the main thread. The
 * paths arrive as the first argument to execute. The constructor used decides whether entry names
 * come from the files themselves or from a separate name list.
 */
package app.ota;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.List;

public class FilePartGenerateTask extends AsyncTask<List<String>, Void, String> {

    private final Context context;
    private final String outputPath;
    private final FilePartGenerateListener listener;
    /**
     * Null when the three-argument constructor is used, which selects the merge that names entries
     * after the files.
     */
    private List<String> fileNames;

    public FilePartGenerateTask(Context context, String outputPath, List<String> fileNames, FilePartGenerateListener listener) {
        this.context = context;
        this.outputPath = outputPath;
        this.fileNames = fileNames;
        this.listener = listener;
    }

    public FilePartGenerateTask(Context context, String outputPath, FilePartGenerateListener listener) {
        this.context = context;
        this.outputPath = outputPath;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("FilePartGenerateTask", "onPreExecute() called with: ");
    }

    @Override
    protected String doInBackground(List<String>... params) {
        Log.d("FilePartGenerateTask", "doInBackground() called with: params = [" + params + "]");
        // Any exception, including a path list and name list of different sizes, is swallowed and
        // becomes a null result, which onPostExecute reports through onError.
        try {
            String path;
            if (this.fileNames != null) {
                path = MergeUtils.mergeFilesWithNames(outputPath, params[0], fileNames);
            } else {
                path = MergeUtils.mergeFiles(outputPath, params[0]);
            }
            File fileNew = new File(path);
            scanMedia(fileNew);
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);
        Log.d("FilePartGenerateTask", "onPostExecute() called with: path = [" + path + "]");
        if (path != null) {
            listener.onSuccess(path);
        } else {
            listener.onError("Generate file part fail");
        }
    }

    /**
     * The scan runs asynchronously; the task returns the path without waiting for the completion
     * callback, which only logs.
     */
    public void scanMedia(File file) {
        Log.i("FilePartGenerateTask", "mediaScan: size" + file.length());
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.v("MediaScanWork", "file " + path + " was scanned seccessfully: " + uri);
                    }
                });
    }

    public interface FilePartGenerateListener {

        void onSuccess(String path);

        void onError(String reason);
    }

}
