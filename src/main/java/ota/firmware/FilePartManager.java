/*
 * Serves OTA parts that are stored as separate files keyed by part id. Construction builds one
 * part record per map entry, reading each file once for its length and short checksum, and keeps
 * one PackageFile as the current part. A query for a different id replaces the current
 * PackageFile, so alternating between ids re-reads a whole file on every switch.
 */
package ota.firmware;

import android.util.Log;

import com.actions.ibluz.ota.updater.UpdatePartConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilePartManager implements PartManager {
    private static final String TAG = FilePartManager.class.getSimpleName();
    private List<OtaPart> parts = new ArrayList<>();
    /**
     * The iteration order of this HashMap fixes both the order of the parts list and which id is
     * opened first.
     */
    private HashMap<Byte, String> partPaths;
    private PackageFile currentFile;
    private byte currentPartId;
    private UpdatePartConfig config;

    public FilePartManager(HashMap<Byte, String> partPaths, UpdatePartConfig config) {
        this.partPaths = partPaths;
        this.config = config;
        initParts();
    }

    private void initParts() {
        // An empty map makes iterator.next throw NoSuchElementException here.
        openPart(getFirstPartId());
        for (Map.Entry<Byte, String> entry : partPaths.entrySet()) {
            PackageFile tempFile = new PackageFile(entry.getValue());
            // The offset is 0 because each part is its own file, so packages are counted from the
            // start of the file.
            OtaPart part = new OtaPart(entry.getKey(), tempFile.getFileLength(), config.getPartMaxSize(entry.getKey()), 0, tempFile.getChecksum());
            parts.add(part);
            tempFile.close();
        }
    }

    @Override
    public byte[] getPackageData(byte partId, short packageId) {
        if (partId != currentPartId) {
            openPart(partId);
        }
        return currentFile.readPackage(packageId);
    }

    @Override
    public int getPartPackageCount(byte partId) {
        if (partId != currentPartId) {
            openPart(partId);
        }
        return currentFile.getPackageCount();
    }

    private byte getFirstPartId() {
        Set<Byte> keys = partPaths.keySet();
        Iterator<Byte> iterator = keys.iterator();
        return iterator.next();
    }

    @Override
    public List<OtaPart> getParts() {
        return parts;
    }

    @Override
    public boolean hasPart(byte partId) {
        Set<Byte> keys = partPaths.keySet();
        for (Byte key : keys) {
            if (key == partId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void closeFile() {
        if (currentFile != null) {
            currentFile.close();
        }
    }

    /**
     * Closing before reopening keeps at most one PackageFile referenced, rebuilt from the path
     * stored for partId.
     */
    public void openPart(byte partId) {
        Log.d(TAG, "initFileByPartId() called with: partId = [" + partId + "]");
        if (currentFile != null) {
            currentFile.close();
        }
        currentFile = new PackageFile(partPaths.get(partId));
        currentPartId = partId;
    }
}
