package solrafen.frameworks.util.nativex.memory;

/**
 * Wraps any error or exception that occurs in NativeBuffer and NativePool  methods.
 */
public class NativeBufferException extends Exception {
    /**
     * This is null when no native status exists, e.g. a library load failure or access to a closed
     * pool.
     */
    private final ShmError mError;

    /**
     * Constructor wrapping an underlying exception.
     *
     * @param pMessage The error message.
     * @param pCause   The underlying exception
     * @param pErr     The associated native error
     */
    public NativeBufferException(String pMessage, Throwable pCause, ShmError pErr) {
        super(pMessage, pCause);
        mError = pErr;
    }

    /**
     * Constructor giving only a message for the exception.
     *
     * @param pMessage The error message.
     * @param pErr     The associated native error
     */
    public NativeBufferException(String pMessage, ShmError pErr) {
        this(pMessage, null, pErr);
    }

    /**
     * @return the native error, or -1 if null
     */
    public int getShmError() {
        // -1 means no ShmError was attached.
        return mError == null ? -1 : mError.mShmError;
    }
}
