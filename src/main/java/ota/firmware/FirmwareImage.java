/*
 * Reads a single OTA firmware file that holds several parts and serves them in 512-byte packages.
 * The constructor opens the file and parses a 32-byte header followed by one 16-byte descriptor
 * per part. Later calls look up a part's offset and size in the parsed list and read directly from
 * the file, which stays open until closeFile.
 */
package ota.firmware;

import android.util.Log;

import com.actions.ibluz.ota.updater.UpdatePartConfig;

import app.ota.ByteUtils;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FirmwareImage implements PartManager {

    private final String TAG = FirmwareImage.class.getSimpleName();

    /**
     * Opened in the constructor and kept open until closeFile, because every package read seeks on
     * this same handle.
     */
    public RandomAccessFile file;
    public long fileLength;
    private final UpdatePartConfig config;
    private String magic;
    private String sdkVersion;
    private String caseVersion;
    private String date;
    private HashMap<Byte, OtaPart> partMap = new HashMap<>();
    private List<OtaPart> parts = new ArrayList<>();

    public FirmwareImage(String filepath, UpdatePartConfig config) {
        this.config = config;
        try {
            file = new RandomAccessFile(filepath, "r");
            fileLength = file.length();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Can't read firmware file " + filepath, e);
        }

        parseHeader();
    }

    /**
     * 根据分区id和包id读取数据
     *
     * @return package data
     */
    @Override
    public byte[] getPackageData(byte partId, short packageId) {
        // A fixed 512-byte buffer: when a package runs past the end of the file, the bytes not
        // read stay zero.
        byte[] packageData = new byte[512];
        try {
            // Example: a part offset of 4096 and package 3 seek to 4096 + 3 * 512 = 5632.
            int partOffset = getPartOffset(partId);
            file.seek(partOffset + packageId * 512);
            file.read(packageData);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Can't read package " + packageId + " of part " + partId, e);
        }
        return packageData;
    }

    /**
     * 获得分区对应的包个数
     *
     * @return package count
     */
    @Override
    public int getPartPackageCount(byte partId) {
        int packageCount = 0;
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).getId() == partId) {
                int len = parts.get(i).getSize();
                // Rounds up so a trailing partial package counts; for example, 1300 bytes give 3
                // packages. An id not in the list gives 0.
                packageCount = (int) Math.ceil(len * 1.0 / 512.0);
            }
        }
        return packageCount;
    }

    private int getPartOffset(byte partId) {
        int offset = 0;
        // If an id repeats, the last matching entry wins, because the loop does not stop at the
        // first match.
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).getId() == partId) {
                offset = parts.get(i).getOffset();
            }
        }
        return offset;
    }

    @Override
    public void closeFile() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Header layout: a 4-byte magic whose first three characters must be OTA, 4-byte SDK version,
     * 4-byte case version, 4-byte date, 1-byte part count and 15 reserved bytes. Each part then
     * takes 16 bytes: 4-byte id, 4-byte size, 4-byte offset, 2-byte checksum and 2 reserved bytes.
     */
    private void parseHeader() {
        int offset = 0;
        try {
            byte[] buffer = new byte[4];
            file.seek(offset);
            file.read(buffer);
            magic = new String(buffer, "GB2312");
            Log.i(TAG, "initFirmwarePart:magic " + magic);
            if (!magic.substring(0, 3).equals("OTA")) {
                Log.i(TAG, "OTA:magic !mMagic.equals(\"OTA\") " + (magic));
                throw new IllegalStateException("not valid firmware file");
            }
            offset += 4;
            file.seek(offset);
            file.read(buffer);
            sdkVersion = new String(buffer, "GB2312");
            Log.i(TAG, "initFirmwarePart: sdkVersion" + sdkVersion);
            offset += 4;
            file.seek(offset);
            file.read(buffer);
            caseVersion = new String(buffer, "GB2312");
            Log.i(TAG, "initFirmwarePart: caseVersion" + caseVersion);
            offset += 4;
            file.seek(offset);
            file.read(buffer);
            date = ByteUtils.ByteStrings.bytesToString(buffer, 0, buffer.length);

            Log.i(TAG, "initFirmwarePart:date " + date);
            offset += 4;

            file.seek(offset);
            // readByte is signed, so a count above 127 reads as negative and the loop below adds
            // no parts.
            byte totalPart = file.readByte();
            Log.i(TAG, "initFirmwarePart:totalPart " + totalPart);
            offset += 1;
            offset += 15;
            for (int i = 0; i < totalPart; i++) {
                byte[] fieldBuffer = new byte[4];
                //分区类型
                file.seek(offset);
                file.read(fieldBuffer);
                int partIdInt = ByteUtils.ByteNumbers.toInt(fieldBuffer);
                offset += 4;
                // Only the low byte of the 4-byte id becomes the part id, while the full int is
                // passed to config.getPartMaxSize.
                byte partId = (byte) partIdInt;
                Log.i(TAG, "initFirmwarePart:partId " + partId);
                //分区大小
                file.seek(offset);
                file.read(fieldBuffer);
                int partSize = ByteUtils.ByteNumbers.toInt(fieldBuffer);
                offset += 4;

                Log.i(TAG, "initFirmwarePart:partSize " + partSize);
                //分区偏移
                file.seek(offset);
                file.read(fieldBuffer);
                int partOffset = ByteUtils.ByteNumbers.toInt(fieldBuffer);
                offset += 4;
                Log.i(TAG, "initFirmwarePart:partOffset " + partOffset);
                //分区校验和
                byte[] partCheckSumBuffer = new byte[2];
                file.seek(offset);
                file.read(partCheckSumBuffer);
                short partCheckSum = ByteUtils.ByteNumbers.toShort(partCheckSumBuffer);
                offset += 2;
                Log.i(TAG, "initFirmwarePart:partCheckSum " + partCheckSum);
                //预留2字节
                offset += 2;
                OtaPart part = new OtaPart(partId, partSize, config.getPartMaxSize(partIdInt), partOffset, partCheckSum);
                partMap.put(partId, part);
                parts.add(part);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<OtaPart> getParts() {
        return parts;
    }

    public String getCaseVersion() {
        return caseVersion;
    }

    @Override
    public boolean hasPart(byte partId) {
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).getId() == partId) {
                return true;
            }
        }
        return false;
    }
}
