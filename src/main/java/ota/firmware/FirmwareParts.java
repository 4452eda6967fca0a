/*
 * Combines the parts of several PartManagers into one ordered list and answers OTA transfer
 * queries by part id, wrapping the data through OtaEncoder. The combined part table is encoded
 * once at construction, together with a random key. Each query finds the first manager whose
 * hasPart matches and delegates to it, and the list order defines which part follows which.
 */
package ota.firmware;

import android.util.Log;

import app.ota.OtaEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FirmwareParts {
    private final String tag = FirmwareParts.class.getSimpleName();
    /**
     * devType, versionId and version are never assigned in this class, so every handshake carries
     * 0, 0 and "00.0".
     */
    private short devType;
    private short versionId;
    private String version = "00.0";
    private int randomKey;
    private List<OtaPart> parts = new ArrayList<>();
    private byte[] shakeData;
    private List<PartManager> partManagers = new ArrayList<>();

    public FirmwareParts(List<PartManager> partManagers) {
        Random rand = new Random();
        // One key per instance, so every handshake built by the same object carries the same key.
        randomKey = rand.nextInt();
        addManagers(partManagers);
        initParts();
    }

    private void addManagers(List<PartManager> partManagers) {
        if (partManagers != null && partManagers.size() > 0) {
            this.partManagers.addAll(partManagers);
        }
    }

    private void initParts() {
        for (PartManager manager : partManagers) {
            parts.addAll(manager.getParts());
        }
        shakeData = OtaEncoder.encodePartData(parts);
    }

    public byte[] getShakeData(byte partId) {
        Log.d(tag, "getShakeData() called with: partId = [" + partId + "]");
        // -1 is the id returned by getShakePartId; it requests the handshake without checking any
        // manager.
        if (partId == -1) {
            return OtaEncoder.encodeShakeData(devType, versionId, version, randomKey, partId, shakeData);
        } else {
            for (PartManager manager : partManagers) {
                if (manager.hasPart(partId)) {
                    return OtaEncoder.encodeShakeData(devType, versionId, version, randomKey, partId, shakeData);
                }
            }
            throw new IllegalArgumentException("No such part with partId " + partId);
        }
    }

    public byte getShakePartId() {
        return -1;
    }

    public byte[] getPackageData(byte partId, short packageId) {
        for (PartManager manager : partManagers) {
            if (manager.hasPart(partId)) {
                byte[] data = manager.getPackageData(partId, packageId);
                return OtaEncoder.encodePackage(packageId, data);
            }
        }
        throw new IllegalArgumentException("No such part data with partId: " + partId + " and packageId: " + packageId);
    }

    public void closeFiles() {
        for (PartManager manager : partManagers) {
            manager.closeFile();
        }
    }

    public boolean hasLastPart(byte partId) {
        // Compares against the last part of the last manager; an empty combined list throws
        // IndexOutOfBoundsException.
        if (partId == parts.get(parts.size() - 1).getId()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the package count reported by the owning manager, not a size in bytes.
     */
    public int getPartSize(byte partId) {
        for (PartManager manager : partManagers) {
            if (manager.hasPart(partId)) {
                int packageCount = manager.getPartPackageCount(partId);
                return packageCount;
            }
        }
        throw new IllegalArgumentException("No such part with partId " + partId);
    }

    public byte getNextPartId(byte partId) {
        for (int i = 0; i < parts.size(); i++) {
            OtaPart part = parts.get(i);
            // Both the last part and an unknown id fall through to the exception below;
            // hasLastPart tells the last part apart beforehand.
            if (partId == part.getId() && i < parts.size() - 1) {
                return parts.get(i + 1).getId();
            }
        }
        throw new IllegalArgumentException("No more next part with this current partId " + partId);
    }
}
