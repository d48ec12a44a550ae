/*
 * Converts between bytes and hexadecimal text in three forms: space-separated tokens, an
 * unseparated digit string, and a multi-line dump with an ASCII column. The ByteBuffer and
 * single-array overloads of byteArrayToHexTable both end in the byte[] version, which does the
 * formatting.
 */
package host.anzo.commons.utils;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class HexUtils {

    public static byte @NotNull [] stringToHexByteArray(@NotNull String string) {
        // Tokens are split on single spaces, so doubled spaces create an empty token and a
        // NumberFormatException; the cast keeps only the low eight bits, so "0a ff" gives {10, -1}
        // and "1ff" also gives -1.
        String[] stringArray = string.split(" ");
        byte[] bytes = new byte[stringArray.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(stringArray[i], 16);
        }
        return bytes;
    }

    public static @NotNull String stringToHexString(@NotNull String string) {
        // getBytes() uses the platform default charset, so non-ASCII text may encode differently
        // on different machines.
        byte[] chars = string.getBytes();
        return byteArrayToHex(chars);
    }

    public static @NotNull String byteArrayToHex(byte @NotNull [] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte c : bytes) {
            // Masking with 0xFF prints -1 as ff rather than ffffffff; digits are not zero-padded
            // and every byte is followed by a space, so {5, -1} becomes "5 ff ".
            out.append(Integer.toHexString(c & 0xFF)).append(" ");
        }
        return out.toString();
    }

    public static byte @NotNull [] hexStringToByteArray(@NotNull String hexString) {
        // Reads two hex digits per byte with no separators; an odd trailing digit is dropped by
        // the integer division, so "0aFF1" gives {10, -1}.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * size must not exceed data.length. Each row holds 16 bytes with an extra space after the
     * eighth, then the printable characters; ascii is reused across rows, and only its filled part
     * is printed for a partial last row.
     */
    public static @NotNull String byteArrayToHexTable(byte[] data, int size) {
        StringBuilder result = new StringBuilder();
        char[] ascii = new char[16];
        for (int i = 0; i < size; i++) {
            byte dataByte = data[i];
            result.append(String.format("%02X ", dataByte));
            // Negative bytes widen to chars above 0x7e and so show as dots; only 0x20 to 0x7e
            // print as themselves.
            if (((char) dataByte) >= 0x20 && ((char) dataByte) <= 0x7e) {
                ascii[i % 16] = (char) dataByte;
            } else {
                ascii[i % 16] = '.';
            }
            if (((i + 1) % 8 == 0) || (i + 1 == size)) {
                result.append(" ");
                if ((i + 1) % 16 == 0) {
                    result.append("|  ").append(ascii).append("\r\n");
                } else if (i + 1 == size) {
                    // Pads a short last row so its ASCII column lines up: three spaces per missing
                    // byte, plus one for the absent mid-row gap when the row has eight bytes or
                    // fewer. With size 20 the second row holds four bytes and gets twelve pads and
                    // the extra space.
                    if ((i + 1) % 16 <= 8) {
                        result.append(" ");
                    }
                    for (int j = (i + 1) % 16; j < 16; j++) {
                        result.append("   ");
                    }
                    result.append("|  ").append(ascii, 0, (i + 1) % 16).append("\r\n");
                }
            }
        }
        return result.toString();
    }

    public static @NotNull String byteArrayToHexTable(@NotNull ByteBuffer data, int size) {
        // array() exposes the whole backing array from index 0, ignoring the buffer's position,
        // and throws for buffers without an accessible array.
        return byteArrayToHexTable(data.array(), size);
    }

    public static @NotNull String byteArrayToHexTable(byte[] data) {
        return byteArrayToHexTable(ByteBuffer.wrap(data), data.length);
    }

}
