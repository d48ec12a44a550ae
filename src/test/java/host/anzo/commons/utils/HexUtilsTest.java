package host.anzo.commons.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HexUtilsTest {

    @Test
    void hexStringsAndByteArrays() {
        assertArrayEquals(new byte[]{10, -1}, HexUtils.stringToHexByteArray("0a ff"));
        assertThrows(NumberFormatException.class, () -> HexUtils.stringToHexByteArray("0a  ff"));
        assertEquals("a ff 0 ", HexUtils.byteArrayToHex(new byte[]{10, -1, 0}));
        assertEquals("41 42 ", HexUtils.stringToHexString("AB"));
        assertArrayEquals(new byte[]{(byte) 0xCA, (byte) 0xFE}, HexUtils.hexStringToByteArray("cafe1"));
    }

    @Test
    void hexTable() {
        byte[] data = "0123456789ABCDEF\u0001Z".getBytes();
        String[] rows = HexUtils.byteArrayToHexTable(data).split("\r\n");
        assertEquals(2, rows.length);
        assertEquals("30 31 32 33 34 35 36 37  38 39 41 42 43 44 45 46  |  0123456789ABCDEF", rows[0]);
        // The short last row is padded so its ASCII column lines up with the full row's,
        // and the column holds only the row's own bytes.
        assertEquals(rows[0].indexOf('|'), rows[1].indexOf('|'));
        assertTrue(rows[1].startsWith("01 5A "));
        assertEquals("|  .Z", rows[1].substring(rows[1].indexOf('|')));
    }
}
