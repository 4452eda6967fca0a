/*
 * Builds the byte sequences of an OTA exchange from plain values, with only static methods and no
 * shared state. encodeFrame wraps a payload behind a 16-byte header and pads the result to a
 * multiple of 4. The part table from encodePartData has the shape that encodeShakeData appends
 * after its own 20-byte header. encodeShakeData and encodePackage write their checksum into bytes
 * 0–1 only after every other byte is in place, so the checksum covers the final contents.
 * isSyncHead and isKnownKey check values against the frame-head constant and two key prefixes.
 */
package app.ota;

import android.util.Log;

import java.util.List;

/**
 * 嵌入式 OTA Encoder——把裸包拼成协议帧字节序列。
 * <p>仅做字节拼接 + 校验和计算：
 * <ul>
 *   <li>帧头 {@code 0x01 0xFE}</li>
 *   <li>2B 保留（为 0）</li>
 *   <li>2B key（高字节在前）</li>
 *   <li>2B length（整帧长度，低字节在前，4B 对齐）</li>
 *   <li>ext0/ext1（4B + 4B）</li>
 *   <li>ota_data（按 length 对齐，不足补 0）</li>
 * </ul></p>
 */
public class OtaEncoder {

    public static boolean isSyncHead(int head) {
        return head == 0x1FE;
    }

    public static boolean isKnownKey(int key) {
        // Only the high byte is compared, so any 0x41xx or 0x52xx key passes. Of the keys buildKey
        // produces, only those from commandType 5 have one of these prefixes.
        int pid = key & 0xFF00;
        return pid == 0x4100 || pid == 0x5200;
    }

    // 命令类型 + 子 id 组合成 key，超出该类型允许范围时返回 -1
    public static int buildKey(int commandType, int subid) {
        int key = -1;
        // An unlisted commandType, or a subid outside the listed range, leaves key at -1. For
        // example, commandType 3 with subid 120 gives 0x5100 + 120 = 0x5178.
        switch (commandType) {
            case 1:
                if (subid >= 24 && subid <= 33) {
                    key = 0x5000 + subid;
                }
                break;
            case 2:
                if (subid >= 0 && subid <= 9 || subid >= 50 && subid <= 59) {
                    key = 0x4300 + subid;
                }
                break;
            case 3:
                if (subid < 112 || subid > 191) break;
                key = 0x5100 + subid;
                break;
            case 4:
                if (subid < 112 || subid > 191) break;
                key = 0x5300 + subid;
                break;
            case 5:
                if (subid < 112 || subid > 191) break;
                key = 0x4100 + subid;
        }
        return key;
    }

    public static byte[] encodeFrame(int key, int ext0, int ext1, byte[] otaData) {
        int payloadLen = otaData == null ? 0 : otaData.length;
        int totalLen = 16 + payloadLen;
        // Rounds up to a multiple of 4. A 5-byte payload gives 21, and 21 & 3 = 1, so 3 is added
        // for a total of 24. The padding bytes stay 0.
        if ((totalLen & 3) != 0) {
            totalLen += 4 - (totalLen & 3);
        }
        byte[] otaFrame = new byte[totalLen];

        // 帧头，bytes 2-3 保持为 0
        otaFrame[0] = 0x01;
        otaFrame[1] = (byte) 0xFE;

        // The key is stored high byte first, but the length that follows is stored low byte first.
        otaFrame[4] = (byte) ((key >> 8) & 0xFF);
        otaFrame[5] = (byte) (key & 0xFF);

        otaFrame[6] = (byte) (totalLen & 0xFF);
        otaFrame[7] = (byte) ((totalLen >> 8) & 0xFF);

        // ext0 / ext1 / ota_data
        int offset = 8;
        ByteUtils.ByteNumbers.putInt(otaFrame, offset, ext0);
        offset += 4;
        ByteUtils.ByteNumbers.putInt(otaFrame, offset, ext1);
        offset += 4;
        if (otaData != null) {
            System.arraycopy(otaData, 0, otaFrame, offset, otaData.length);
        }
        return otaFrame;
    }

    public static byte[] encodePartData(List<ota.firmware.OtaPart> otaparts) {
        // Two header bytes hold the count and a reserved byte, followed by 10 bytes per part.
        byte[] partData = new byte[2 + otaparts.size() * 10];
        int pos = 0;

        // Only the low 8 bits of the list size are kept.
        partData[pos] = (byte) otaparts.size();
        pos++;
        pos++; // 保留字节，默认为 0

        for (ota.firmware.OtaPart part : otaparts) {
            Log.i("OTAData", "initOtaInfo:  partId " + part.getId());
            partData[pos] = 1;
            pos++;
            partData[pos] = part.getId();
            pos++;
            ByteUtils.ByteNumbers.putShort(partData, pos, VersionCodec.encode(part.getVersion()));
            pos += 2;
            // The cast keeps only the low 16 bits of the size.
            ByteUtils.ByteNumbers.putShort(partData, pos, (short) part.getSize());
            pos += 2;

            pos += 2;  // 保留 2B，保持为 0

            ByteUtils.ByteNumbers.putShort(partData, pos, part.getCrc());
            pos += 2;
        }
        Log.d("OTAData", "encodeShakePartData() returned: length :" + partData.length + "  " + ByteUtils.toHexString(partData, partData.length));
        return partData;
    }

    public static byte[] encodeShakeData(short dev_type, short version_id, String version_name, int randomKey, byte partId, byte[] partData) {
        Log.d("OTAData", "encodeShakeData() called with: pid = [" + dev_type + "], vid = [" + version_id + "], versionName = [" + version_name + "], updateCode = [" + randomKey + "], partId = [" + partId + "], otaInfo = [" + partData + "]");

        byte[] shakeData = new byte[20];
        int pos = 0;

        pos += 2; //checksum

        pos += 2;
        ByteUtils.ByteNumbers.putShort(shakeData, pos, dev_type);
        pos += 2;
        ByteUtils.ByteNumbers.putShort(shakeData, pos, version_id);
        pos += 2;
        // The offset advances a fixed 4 bytes, whatever the length of the name.
        ByteUtils.ByteStrings.putChars(shakeData, pos, version_name.toCharArray());
        pos += 4;
        ByteUtils.ByteNumbers.putInt(shakeData, pos, randomKey);
        pos += 4;
        ByteUtils.ByteNumbers.putShort(shakeData, pos, (short) 0);
        pos += 2;
        shakeData[pos] = partId;
        pos++;
        // Byte 19 is reserved, which brings the fixed header to 20 bytes before partData is
        // appended.
        pos++;

        shakeData = ByteUtils.concat(shakeData, partData);

        pos = 0;
        // The sum covers every byte after the 2-byte checksum slot, including the appended
        // partData.
        short crc = CheckSumUtils.calcShortChecksum(shakeData, 2, shakeData.length - 2);
        ByteUtils.ByteNumbers.putShort(shakeData, pos, crc);
        Log.d("OTAData", "getShakeData() returned: " + ByteUtils.toHexString(shakeData, shakeData.length));
        return shakeData;

    }

    public static byte[] encodePackage(short segment, byte[] data) {
        byte[] downloadData = new byte[4];
        int pos = 0;
        pos += 2;
        ByteUtils.ByteNumbers.putShort(downloadData, pos, segment);
        pos += 2;

        downloadData = ByteUtils.concat(downloadData, data);
        // The sum covers 514 bytes starting at offset 2: the 2-byte segment plus the first 512
        // data bytes.
        short checksum = CheckSumUtils.calcShortChecksum(downloadData, 2, 514);
        ByteUtils.ByteNumbers.putShort(downloadData, 0, checksum);
        return downloadData;
    }

}
