/*
 * Unit tests that pin the behavior of Tea, the number and date helpers of Utiles, and Typs, each
 * with concrete inputs and expected outputs.
 */
package com.ralsadex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;

/** The rules the screens rest on: the sync cipher, number and date conversions, the print template. */
public class LibTest {

    /**
     * Turns each pair of hex digits into one byte, so a 16-digit string gives 8 bytes.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void teaMatchesThePublishedVectorAndDecryptsWithZeroPadding() {
        Tea tea = new Tea(new byte[16]);
        // An all-zero key and block must give this known ciphertext, and decrypting it must
        // restore the zero block.
        assertArrayEquals(hex("41ea3a0a94baa940"), tea.encrypt(new byte[8]));
        assertArrayEquals(new byte[8], tea.decrypt(hex("41ea3a0a94baa940")));

        Tea app = new Tea("1234567890123456".getBytes());
        byte[] cipher = app.encrypt("MEDICION_JSON".getBytes());
        // 13 bytes of text pad to two 8-byte blocks.
        assertEquals(16, cipher.length);
        // trim drops the zero padding that decrypt leaves, since it removes every character up to
        // the space.
        assertEquals("MEDICION_JSON", new String(app.decrypt(cipher)).trim());
    }

    @Test
    public void moneyAndNumbersReadBackWhatTheyWrite() {
        assertEquals("1.500,00", Utiles.FormatoMoneda(1500, 2));
        // The .885 tail rounds half up to ,89, with dots grouping the thousands.
        assertEquals("1.234.567,89", Utiles.FormatoMoneda(1234567.885, 2));
        for (double x : new double[] {0, 835.5, 1500, 1234567.89}) {
            // Round trip: getNum must read back exactly what FormatoMoneda writes.
            assertEquals(x, Utiles.getNum(Utiles.FormatoMoneda(x, 2)), 0);
        }
        assertEquals(1350, Utiles.getNum("1350"), 0);
        // Text without a comma is read with a decimal point.
        assertEquals(360.3, Utiles.getNum("360.30"), 0);
        assertEquals(0, Utiles.getNum("12abc"), 0);
        assertEquals(0, Utiles.getNum(""), 0);
        assertEquals(1210, Utiles.getInt("1210"));
        assertEquals(0, Utiles.getInt("x"));
        assertEquals("1200", Utiles.FormatFloat(1200.4, "0"));
        assertEquals(10.13, Utiles.RedondeoTG(10.125, 2), 0);
    }

    @Test
    public void datesAreCheckedStrictly() throws Exception {
        assertTrue(Utiles.isDate("28/06/2023"));
        // The strict parse refuses 31 February, and an ISO-style date does not match dd/MM/yyyy.
        assertFalse(Utiles.isDate("31/02/2023"));
        assertFalse(Utiles.isDate("2023-06-28"));
        assertNull(Utiles.StringToDate(""));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2023-07-10 00:00:00"),
                Utiles.StringToDate("2023-07-10 00:00:00", "yyyy-MM-dd HH:mm:ss"));
        assertEquals("10/07/2023", Utiles.DateToString(Utiles.StringToDate("10/07/2023")));
        assertEquals(Utiles.DateToString(new java.util.Date()), Utiles.getCurrentDate());
    }

    @Test
    public void typsFillsHeaderTagsAndRepeatsSectionLinesPerRow() {
        Typs typ = new Typs();
        typ.addLine("Recibo @NR");
        typ.addLine("@TC @NC $ @IM");
        typ.addLine("Total @TT");
        typ.addValue("@NR", "3F2A9C1E");
        typ.addValue("@TT", "1.300,00");
        typ.addValue(1, 0, "@TC", "FC");
        typ.addValue(1, 0, "@NC", "0001");
        typ.addValue(1, 0, "@IM", "800,00");
        typ.addValue(1, 1, "@TC", "ND");
        typ.addValue(1, 1, "@NC", "0002");
        typ.addValue(1, 1, "@IM", "500,00");
        // The two rows of section 1 repeat the middle line in row order, while header tags fill
        // the first and last lines.
        assertEquals("Recibo 3F2A9C1E\r\nFC 0001 $ 800,00\r\nND 0002 $ 500,00\r\nTotal 1.300,00\r\n", typ.printTyp());
    }
}
