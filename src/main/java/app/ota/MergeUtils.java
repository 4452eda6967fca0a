/*
 * Builds a merged image with a 32-byte global header, one 32-byte entry per input file, then the
 * files' bytes back to back, zero-padded to a multiple of 512 bytes. The header is computed first
 * from each file's current length and checksum. The body is then streamed in after a gap the size
 * of the header, and the header is written into that gap last. Entry offsets hold only if the
 * files do not change between building the header and copying them.
 */
package app.ota;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MergeUtils {

    public static String mergeFiles(String outputPath, List<String> filePaths) throws Exception {
        byte[] head = buildHead(filePaths);
        Log.i("MergeUtils", "mergeFiles: head" + ByteUtils.toHexString(head, head.length));
        return writeMergedFile(head, filePaths, outputPath);
    }

    /**
     * Names are matched to paths by index, and each name replaces the file's own name in its
     * entry.
     */
    public static String mergeFilesWithNames(String outputPath, List<String> filePaths, List<String> fileNames) throws Exception {
        if (filePaths.size() != fileNames.size()) {
            throw new IllegalArgumentException("files num must equals to fileNames num");
        }
        byte[] head = buildHeadWithNames(filePaths, fileNames);
        return writeMergedFile(head, filePaths, outputPath);
    }

    private static String writeMergedFile(byte[] head, List<String> filePaths, String outputPath) throws Exception {
        Log.i("MergeUtils", "mergeFiles: head" + ByteUtils.toHexString(head, head.length));
        FileChannel outFileChannel;
        File newFile = createOutputFile(outputPath, false);
        Log.i("MergeUtils", "mergeFiles: write head");
        Log.i("MergeUtils", "mergeFiles: files");
        FileOutputStream fos = new FileOutputStream(newFile);
        outFileChannel = fos.getChannel();
        // Starting the channel at head.length leaves room for the header, which RandomAccessFile
        // writes at position 0 once every file is copied; files are appended in list order,
        // matching the offsets computed for the entries.
        outFileChannel.position(head.length);
        for (String path : filePaths) {
            File file = new File(path);
            FileInputStream fis = new FileInputStream(file);
            FileChannel inFileChannel = fis.getChannel();
            inFileChannel.transferTo(0, inFileChannel.size(), outFileChannel);
            inFileChannel.close();
        }
        fos.close();
        outFileChannel.close();
        RandomAccessFile raf = new RandomAccessFile(newFile, "rw");
        raf.seek(0);
        raf.write(head);
        int len = (int) raf.length();
        // Example: a 96-byte head plus files of 1000 and 300 bytes gives 1396; 1396 & 511 is 372,
        // so 140 zero bytes are appended, for a total length of 1536.
        int mod = len & 0x1FF;
        if (mod != 0) {//使文件数据按512对齐
            int dataFixLen = 0x200 - mod;
            byte[] b = new byte[dataFixLen];
            raf.seek(len);
            raf.write(b);
        }
        Log.i("MergeUtils", "mergeFiles: " + raf.length());
        raf.close();
        Log.d("MergeUtils", "mergeFiles() returned: " + newFile.getPath());
        return newFile.getPath();
    }

    private static File createOutputFile(String filePath, boolean isTempFile) {
        Log.d("MergeUtils", "getMergedFile() called with: filePath = [" + filePath + "], isTempFile = [" + isTempFile + "]");
        // An unmounted state is only logged; the file is still placed under the given directory.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Log.w("MergeUtils", "getFile: no external storage mounted");
        }
        // The name has one-second resolution, so two calls in the same second with the same
        // directory return the same path, and the later write replaces the earlier file.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        String filename = simpleDateFormat.format(new Date()) + ".bin";
        if (isTempFile) {
            filename = "temp" + filename;
        }
        File file = new File(filePath, filename);
        Log.d("MergeUtils", "getMergedFile() returned: " + file.getPath());
        return file;
    }

    private static byte[] buildHead(List<String> filePaths) {
        byte[] head;
        // One 32-byte global block plus 32 bytes per file; for example, two files give a 96-byte
        // header.
        int headLength = 32 + 32 * filePaths.size();
        head = new byte[headLength];
        int offset = 0;
        fillSdHead(head, filePaths, offset);
        offset = 32;
        fillFileHeads(head, filePaths, offset);
        return head;
    }

    private static byte[] buildHeadWithNames(List<String> filePaths, List<String> fileNames) {
        byte[] head;
        int headLength = 32 + 32 * filePaths.size();
        head = new byte[headLength];
        int offset = 0;
        fillSdHead(head, filePaths, offset);
        offset = 32;
        fillFileHeadsWithNames(head, filePaths, fileNames, offset);
        return head;
    }

    private static void fillSdHead(byte[] head, List<String> filePaths, int offset) {
        char[] magic = "DATA".toCharArray();
        ByteUtils.ByteStrings.putChars(head, offset, magic);
        offset += 4;
        char[] version = "1.00".toCharArray();
        ByteUtils.ByteStrings.putChars(head, offset, version);
        offset += 4;
        // The count is stored in a single byte, so 300 files would be recorded as 44; the
        // remaining 23 bytes of the block stay zero.
        head[offset] = (byte) filePaths.size();
        offset += 1;
        offset += 23;
        Log.i("MergeUtils", "fillInSdHead() : " + ByteUtils.toHexString(head, 32));
    }

    private static void fillFileHeads(byte[] head, List<String> filePaths, int offset) {
        // The first file's data starts right after all the headers, and each later file starts
        // where the previous one ends; with files of 1000 and 300 bytes, the offsets are 96 and
        // 1096.
        int fileOffset = 32 + 32 * filePaths.size();
        for (int i = 0; i < filePaths.size(); i++) {
            File file = new File(filePaths.get(i));
            fillFileHead(head, offset, file, fileOffset);
            fileOffset += file.length();
            offset += 32;
        }
    }
    private static void fillFileHeadsWithNames(byte[] head, List<String> filePaths, List<String> fileNames, int offset) {
        int fileOffset = 32 + 32 * filePaths.size();
        for (int i = 0; i < filePaths.size(); i++) {
            File file = new File(filePaths.get(i));
            String fileName = fileNames.get(i);
            fillFileHeadEntry(head, offset, file, fileName, fileOffset);
            fileOffset += file.length();
            offset += 32;
        }
    }

    private static void fillFileHead(byte[] head, int offset, File file, int fileOffset) {
        String fileName = file.getName();
        fillFileHeadEntry(head, offset, file, fileName, fileOffset);
    }

    /**
     * Entry layout, 32 bytes: an 11-byte name field, 1-byte type, 2 reserved bytes, 2-byte
     * version, 4-byte data offset, 4-byte size, a 4-byte load address left zero, and a 4-byte
     * checksum.
     */
    private static void fillFileHeadEntry(byte[] head, int offset, File file, String fileName, int fileOffset) {
        fileName = VersionCodec.formatFileName(fileName);
        Log.i("MergeUtils", "calculateFileHead:fileName " + fileName);
        ByteUtils.ByteStrings.putChars(head, offset, fileName.toCharArray());
        offset += 11;
        //文件类型
        head[offset] = 0;//暂时给0
        offset += 1;
        //预留字段2字节
        offset += 2;
        //版本号
        ByteUtils.ByteNumbers.putShort(head, offset, (short) 0);
        offset += 2;
        //文件起始偏移
        ByteUtils.ByteNumbers.putInt(head, offset, fileOffset);
        offset += 4;
        //文件大小
        Log.i("MergeUtils", "calculateFileHead:file.length() " + file.length());
        // The size is the file's own length, so the entry ends where the next file's offset begins.
        ByteUtils.ByteNumbers.putInt(head, offset, (int) file.length());
        offset += 4;
        //文件加载ram开始地址
        offset += 4;
        //文件校验和
        ByteUtils.ByteNumbers.putInt(head, offset, calcFileChecksum(file));
        offset += 4;
        Log.i("MergeUtils", "calculateFileHead: file " + file.getName() + " " + ByteUtils.toHexString(head, 32, offset - 32));
    }


    /**
     * Reads the whole file into memory and sums it with calcIntChecksum. Any read failure is
     * logged and yields 0, which is then written into the entry like a real checksum.
     */
    private static int calcFileChecksum(File file) {
        int checkSum = 0;
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            byte[] data = new byte[(int) raf.length()];
            raf.read(data);
            checkSum = CheckSumUtils.calcIntChecksum(data, 0, data.length);
            raf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("MergeUtils", "calculateCheckSumForFile() returned: " + checkSum);
        return checkSum;
    }
}
