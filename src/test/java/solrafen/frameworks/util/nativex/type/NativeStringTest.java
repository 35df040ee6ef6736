/*
 * Checks NativeString, a string copied into native memory. By default it is NUL-terminated UTF-8,
 * unaffected by JNA's jna.encoding, and with a true flag it is stored wide. Both forms read back
 * unchanged. It compares, hashes and equals like the Java String it holds and rejects null.
 */
package solrafen.frameworks.util.nativex.type;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NativeStringTest
    {
    @Test
    void narrowStringIsNulTerminatedUtf8()
        {
        NativeString s = new NativeString("\u00e9");
        // U+00E9 encodes in UTF-8 as C3 A9; reading 3 bytes covers those two plus the terminating
        // 0.
        assertArrayEquals(new byte[] {(byte)0xC3, (byte)0xA9, 0}, s.getPointer().getByteArray(0, 3));
        assertEquals("\u00e9", s.toString());
        }   // end method

    @Test
    void narrowStringIsReadAsUtf8WhateverTheDefaultEncoding()
        {
        // setProperty returns the earlier value or null, which the finally block uses to restore
        // or clear it so later tests see the original setting.
        String previous = System.setProperty("jna.encoding", "ISO-8859-1");
        try
            {
            assertEquals("\u00e9", new NativeString("\u00e9").toString());
            }
        finally
            {
            if (previous == null)
                {
                System.clearProperty("jna.encoding");
                }
            else
                {
                System.setProperty("jna.encoding", previous);
                }
            }
        }   // end method

    @Test
    void wideStringComesBack()
        {
        // The true argument selects wide storage; a non-ASCII character checks it survives the
        // round trip.
        assertEquals("wide \u00e9", new NativeString("wide \u00e9", true).toString());
        }   // end method

    @Test
    void agreesWithAnEqualString()
        {
        NativeString s = new NativeString("abc");
        // equals takes a plain String here and matches on content, and hashCode equals the
        // String's.
        assertTrue(s.equals("abc"));
        assertEquals(0, s.compareTo("abc"));
        assertTrue(s.compareTo("abd") < 0);
        assertEquals("abc".hashCode(), s.hashCode());
        }   // end method

    @Test
    void refusesNull()
        {
        assertThrows(NullPointerException.class, () -> new NativeString(null));
        }   // end method
    }
