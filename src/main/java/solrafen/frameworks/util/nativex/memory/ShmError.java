/*
 * Maps the status struct that each native call returns by value. mShmError is compared with the
 * G_SHM_ERR_* codes, which NativeBuffers' loader reads from the library's global variables once it
 * has loaded.
 */
package solrafen.frameworks.util.nativex.memory;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Wrapper of the shm_error C structure.
 */
public class ShmError extends Structure implements Structure.ByValue {

    public int mShmError = 0;

    public int mNativeError = 0;

    /**
     * Each code stays 0 until the loader assigns it. Until then, a zero status satisfies isOk,
     * isNotReady and isInvalidVersion all at once.
     */
    static int G_SHM_ERR_OK = 0;
    static int G_SHM_ERR_NOT_READY = 0;
    static int G_SHM_ERR_ENTRY_NOT_FOUND = 0;
    static int G_SHM_ERR_INVALID = 0;
    static int G_SHM_ERR_NO_POOL = 0;
    static int G_SHM_ERR_OTHER = 0;
    static int G_SHM_ERR_TIMEOUT = 0;
    static int G_SHM_ERR_INVALID_VERSION = 0;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("mShmError", "mNativeError");
    }

    public boolean isOk() {
        return mShmError == G_SHM_ERR_OK;
    }

    public boolean isNotReady() {
        return mShmError == G_SHM_ERR_NOT_READY;
    }

    public boolean isInvalidVersion() {
        return mShmError == G_SHM_ERR_INVALID_VERSION;
    }

    @Override
    public String toString() {
        return "ShmError: " + mShmError + ", native-error: " + mNativeError;
    }
}
