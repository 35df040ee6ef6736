package solrafen.frameworks.util.nativex.type;

import com.sun.jna.IntegerType;

/**
 * JNA integer type that always occupies 8 bytes in native memory.
 */
public class Int64 extends IntegerType
    {
    /**
     * Size in bytes, also used by Int64ByReference to allocate its buffer.
     */
    public static final int SIZE = 8;

    /**
     * Constructor using zero value
     */
    public Int64()
        {
        this(0L);
        }

    /**
     * Constructor using long value to initialize the native type
     */
    public Int64(long pValue)
        {
        super(SIZE, pValue);
        }
    }
