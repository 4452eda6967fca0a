package app.ota;

public class VersionCodec {
    /**
     * The 11 characters of an 8.3 short name: the name part cut or padded with spaces to 8, then
     * the extension to 3, without the dot. "boot.bin" gives "boot    bin".
     */
    public static String formatFileName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String name = dot < 0 ? fileName : fileName.substring(0, dot);
        String extension = dot < 0 ? "" : fileName.substring(dot + 1);
        // Only the last dot splits the name, so "a.b.c" gives "a.b     c  ". A name without a dot
        // ends in three spaces.
        return String.format("%-8.8s%-3.3s", name, extension);
    }

    /**
     * A version string such as "12.3" as 16 bits: the major number in the high byte, the minor
     * number in the low byte.
     */
    public static short encode(String version) {
        String[] numbers = version.split("\\.");
        int major = Integer.parseInt(numbers[0]);
        int minor = Integer.parseInt(numbers[1]);
        // Each number keeps only its low 8 bits, so 300 becomes 44. "12.3" gives 0x0C03. A version
        // without a dot throws at numbers[1].
        return (short) ((major & 0xFF) << 8 | (minor & 0xFF));
    }
}
