package solrafen.frameworks.util.nativex.type;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;

/**
 *  Wraps a C-type string in a convenient accessor object.
 *  <p/>
 *  Narrow strings are stored as null-terminated UTF-8 bytes, wide strings as
 *  null-terminated wide characters.
 *  <p/>
 *  Note that the backing pointer is available too, which allows the invocation
 *  arguments to be built with less copying.
 */
public class NativeString implements CharSequence, Comparable<CharSequence>
    {
    private final Pointer mPointer;

    private final boolean mWide;

    public NativeString(String pString)
        {
        this(pString, false);
        }

    public NativeString(String pString, boolean pWide)
        {
        // Rejected before any native memory is allocated.
        if (pString == null)
            {
            throw new NullPointerException("String must not be null");
            }
        mWide = pWide;
        if (pWide)
            {
            // One extra character for the terminator. For example, "ab" with a 2-byte wchar_t
            // takes (2 + 1) * 2 = 6 bytes.
            int len = (pString.length() + 1) * Native.WCHAR_SIZE;
            mPointer = new Memory(len);
            mPointer.setString(0, pString, true);
            }
        else
            {
            mPointer = getPChar(pString);
            }
        }

    public static Pointer getPChar(String pString)
        {
        byte[] data = null;
        try
            {
            data = pString.getBytes("UTF-8");
            }
        catch (UnsupportedEncodingException e)
            {
            throw new Error("UTF-8 is a required encoding in Java", e);
            }
        // One extra byte for the terminating zero. For example, "é" encodes to 2 UTF-8 bytes, so 3
        // are allocated.
        Pointer result = new Memory(data.length + 1);
        result.write(0, data, 0, data.length);
        result.setByte(data.length, (byte)0);
        return result;
        }   // end method

    /**
     * Hashes the decoded text, so it agrees with equals, which compares text against any
     * CharSequence.
     */
    public int hashCode()
        {
        return toString().hashCode();
        }   // end method

    public boolean equals(Object pOther)
        {
        if (pOther instanceof CharSequence)
            {
            return compareTo((CharSequence)pOther) == 0;
            }
        return false;
        }   // end method

    /**
     * Decodes from native memory on every call, and charAt, length and subSequence each pay this
     * cost.
     */
    public String toString()
        {
        return mWide ? mPointer.getWideString(0) : mPointer.getString(0, "UTF-8");
        }   // end method

    public Pointer getPointer()
        {
        return mPointer;
        }   // end method

    public char charAt(int pIndex)
        {
        return toString().charAt(pIndex);
        }   // end method

    public int length()
        {
        return toString().length();
        }   // end method

    public CharSequence subSequence(int pStart, int pEnd)
        {
        return CharBuffer.wrap(toString()).subSequence(pStart, pEnd);
        }   // end method

    public int compareTo(CharSequence pOther)
        {
        if (pOther == null)
            {
            // Null sorts before any NativeString.
            return 1;
            }
        return toString().compareTo(pOther.toString());
        }   // end method
    }
