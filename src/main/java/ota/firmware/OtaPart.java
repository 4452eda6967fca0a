package ota.firmware;

/**
 * One part of an OTA update: its id, size, maximum size, offset in its file and 16-bit checksum.
 */
public class OtaPart {
    private final byte id;
    private final int size;
    private final int maxSize;
    private final int offset;
    /**
     * Read back through getCrc. For a file part this is the 16-bit sum of its little endian words:
     * 0x0201 + 0x0403 + 0x0605 for the bytes 1 to 6.
     */
    private final short checksum;
    /**
     * Nothing sets a part's version, so every part has the default that FirmwareParts uses too.
     */
    private final String version = "00.0";

    public OtaPart(byte id, int size, int maxSize, int offset, short checksum) {
        this.id = id;
        this.size = size;
        this.maxSize = maxSize;
        this.offset = offset;
        this.checksum = checksum;
    }

    public byte getId() {
        return id;
    }

    public int getSize() {
        return size;
    }

    public int getOffset() {
        return offset;
    }

    public short getCrc() {
        return checksum;
    }

    public String getVersion() {
        return version;
    }
}
