/*
 * Source of part records and 512-byte package data, looked up by part id.
 */
package ota.firmware;

import java.util.List;

public interface PartManager {
    byte[] getPackageData(byte partId, short packageId);

    int getPartPackageCount(byte partId);

    boolean hasPart(byte partId);

    List<OtaPart> getParts();

    void closeFile();
}
