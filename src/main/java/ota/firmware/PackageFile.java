/*
 * Wraps one part file for package reads. Construction reads the whole file once to record its
 * length, its 512-byte package count and a short checksum, then closes it. Each readPackage opens
 * the file again, reads one package and closes it.
 */
package ota.firmware;

import android.util.Log;

import app.ota.CheckSumUtils;

import java.io.RandomAccessFile;

public class PackageFile {
    private static final String TAG = PackageFile.class.getSimpleName();
    public RandomAccessFile file;
    public long fileLength;
    private short checksum;
    private int packageCount;
    private String filePath;

    public PackageFile(String filepath) {
        filePath = filepath;
        try {
            file = new RandomAccessFile(filepath, "r");
            fileLength = file.length();
            // For example, a 1300-byte file gives ceil(2.54) = 3 packages, and an empty file gives
            // 0.
            packageCount = (int) Math.ceil(fileLength * 1.0 / 512.0);
            Log.i(TAG, packageCount + "");
            byte[] buffer = new byte[((int) fileLength)];
            file.read(buffer);
            // The checksum covers the entire file, starting from a seed of 0.
            checksum = CheckSumUtils.calcShortChecksum(buffer, 0, buffer.length);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Can't read part file " + filepath, e);
        } finally {
            try {
                file.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * get file checksum
     */
    public short getChecksum() {
        return checksum;
    }

    /**
     * read package data
     *
     * @return package data
     */
    public byte[] readPackage(short packageId) {
        //fixme 要检查当前包是否超出文件实际长度的问题
        byte[] packageData = new byte[512];
        try {
            file = new RandomAccessFile(filePath, "r");
            // Package n starts at n * 512. For a 1300-byte file, package 2 reads bytes 1024 to
            // 1299, and the last 236 bytes of the buffer stay zero.
            file.seek(packageId * 512);
            file.read(packageData);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Can't read package " + packageId + " of " + filePath, e);
        } finally {
            try {
                file.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return packageData;
    }

    public int getFileLength() {
        return (int) fileLength;
    }

    /**
     * The constructor and readPackage each close the handle they open, so this normally meets an
     * already closed file, which RandomAccessFile permits.
     */
    public void close() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getPackageCount() {
        return packageCount;
    }
}
