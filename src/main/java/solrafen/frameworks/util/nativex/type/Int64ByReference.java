/*
 * Keeps one 64-bit integer in native memory, so native calls can read or write it through a
 * pointer.
 */
package solrafen.frameworks.util.nativex.type;

import com.sun.jna.ptr.ByReference;

public class Int64ByReference extends ByReference
    {
    public Int64ByReference()
        {
        this(new Int64(0L));
        }   // end constructor

    public Int64ByReference(Int64 pValue)
        {
        // Allocates exactly Int64.SIZE, 8 bytes, for the long at offset 0.
        super(Int64.SIZE);
        setValue(pValue);
        }   // end constructor

    public void setValue(Int64 pValue)
        {
        getPointer().setLong(0, pValue.longValue());
        }   // end method

    public Int64 getValue()
        {
        return new Int64(getPointer().getLong(0L));
        }   // end method
    }
