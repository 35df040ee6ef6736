package solrafen.frameworks.util.nativex.memory;

import solrafen.frameworks.util.nativex.type.Int64;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

/**
 * This class wraps and manages a shared memory containing several pools of buffers.
 * Those buffers are allocated through the native layer, and are not GC managed.
 */
public class NativeBuffers {

    /**
     * The name JNA resolves to the platform's dynamic library file.
     */
    private static final String SHARED_MEMORY_LIB_NAME = "pvcl_trap";

    /**
     * Every shared memory created by this class is sized for this many pools and attached UUIDs.
     */
    private static final int DEFAULT_NB_POOLS = 2;
    private static final int DEFAULT_NB_UUIDS = 1024;

    /**
     * Use "Initialization On Demand Holder" idiom to avoid having static initialization.
     * The native library is only loaded when getSharedMemory() is used,
     * so that classes using NativeBuffer class may need to operate in environment where
     * the native functions are not available (e.g. during unit test of some other classes).
     * A load failure is remembered and thrown again on later calls.
     */
    private static class SharedMemLoader {

        private static SharedMemory sSharedMemory;

        private static NativeBufferException sLoadError;

        /**
         * Synchronized so the library loads once. After a failure, the same exception is rethrown
         * on every later call and loading is never retried.
         */
        static synchronized SharedMemory getSharedMemory() throws NativeBufferException {
            // This is checked before sSharedMemory, so a library whose global lookup failed is
            // never returned.
            if (sLoadError != null) {
                throw sLoadError;
            }
            if (sSharedMemory == null) {
                try {
                    sSharedMemory = Native.loadLibrary(SHARED_MEMORY_LIB_NAME, SharedMemory.class);
                    NativeLibrary lib = NativeLibrary.getInstance(SHARED_MEMORY_LIB_NAME);
                    // The error codes are read from the library's globals. Until this runs, every
                    // ShmError constant is 0 and isOk() cannot tell codes apart. It must therefore
                    // happen before any status from the library is checked.
                    ShmError.G_SHM_ERR_OK = lib.getGlobalVariableAddress("g_shm_err_ok").getInt(0);
                    ShmError.G_SHM_ERR_NOT_READY = lib.getGlobalVariableAddress("g_shm_err_not_ready").getInt(0);
                    ShmError.G_SHM_ERR_ENTRY_NOT_FOUND = lib.getGlobalVariableAddress("g_shm_err_entry_not_found").getInt(0);
                    ShmError.G_SHM_ERR_INVALID = lib.getGlobalVariableAddress("g_shm_err_invalid").getInt(0);
                    ShmError.G_SHM_ERR_NO_POOL = lib.getGlobalVariableAddress("g_shm_err_no_pool").getInt(0);
                    ShmError.G_SHM_ERR_OTHER = lib.getGlobalVariableAddress("g_shm_err_other").getInt(0);
                    ShmError.G_SHM_ERR_TIMEOUT = lib.getGlobalVariableAddress("g_shm_err_timeout").getInt(0);
                    ShmError.G_SHM_ERR_INVALID_VERSION = lib.getGlobalVariableAddress("g_shm_err_invalid_version").getInt(0);
                } catch (Throwable t) {
                    // Catching Throwable also catches link errors such as UnsatisfiedLinkError,
                    // which are not Exceptions.
                    sLoadError = new NativeBufferException("Couldn't load SharedMemory: " + t, t, null);
                    throw sLoadError;
                }
            }
            return sSharedMemory;
        }
    }

    // the mSharedMemoryKey of the shared memory
    private final int mSharedMemoryKey;

    // the SharedMemory element that allows to interface with the native layer for buffer allocation
    private final SharedMemory mSharedMemory;

    /**
     * Create a NativeBuffers object and the underlying shared memory, able to hold the given
     * total number of buffers.
     * Pools of buffers are then added to the shared memory with addPool.
     *
     * @param pSharedMemoryKey The identifier of the shared memory
     * @param pNbTotalBuffers  The total number of buffers of the shared memory
     * @throws NativeBufferException In case of error.
     */
    public NativeBuffers(int pSharedMemoryKey, int pNbTotalBuffers) throws NativeBufferException {
        this(pSharedMemoryKey, true, pNbTotalBuffers);
    }

    /**
     * With pCreate false, this only binds to a shared memory created elsewhere, and
     * pNbTotalBuffers is not used.
     */
    public NativeBuffers(int pSharedMemoryKey, boolean pCreate, long pNbTotalBuffers) throws NativeBufferException {
        mSharedMemory = SharedMemLoader.getSharedMemory();
        mSharedMemoryKey = pSharedMemoryKey;

        if (pCreate) {
            ShmError err = mSharedMemory.as_shm_create(mSharedMemoryKey, new Int64(DEFAULT_NB_POOLS), new Int64(DEFAULT_NB_UUIDS), new Int64(pNbTotalBuffers));
            if (!err.isOk()) {
                // A version mismatch gets its own message because it is reported separately from
                // other creation errors.
                if (err.isInvalidVersion()) {
                    throw new NativeBufferException("Unable to create Native buffer pool with key: " + mSharedMemoryKey + ", err: " + err +  ". Please reboot the computer", err);
                }
                throw new NativeBufferException("Error creating Native buffer pool: " + err, err);
            }
        }
    }

    public void destroy() throws NativeBufferException {
        ShmError err = mSharedMemory.as_shm_destroy(mSharedMemoryKey);
        if (!err.isOk()) {
            throw new NativeBufferException("Error destroying Native buffer pool with key: " + mSharedMemoryKey + ", err: " + err, err);
        }
    }

    int getSharedMemoryKey() {
        return mSharedMemoryKey;
    }

    SharedMemory getSharedMemory() {
        return mSharedMemory;
    }

    /**
     * Adds a new pool of buffers with the appropriate number of configured buffers
     *
     * @param pBufferCapacity The capacity of buffer to be allocated in the pool
     * @param pNbBuffers      The number of buffers to allocate
     * @throws NativeBufferException in case of error.
     */
    void addPool(long pBufferCapacity, long pNbBuffers) throws NativeBufferException {
        ShmError err = mSharedMemory.as_shm_add_pool(mSharedMemoryKey, new Int64(pBufferCapacity), new Int64(pNbBuffers));
        if (!err.isOk()) {
            throw new NativeBufferException("Error adding pool to " + mSharedMemoryKey + ", with capacity: " + pBufferCapacity + ", nb-buffers: " + pNbBuffers + ", err: " + err, err);
        }
    }

    /**
     * Release all resources on the shared memory for a given UUID, by forcing its detach.
     * Does nothing if the UUID is null.
     *
     * @param pUuid The UUID who's resources should all be released.
     * @throws NativeBufferException in case of error.
     */
    public void releaseAll(String pUuid) throws NativeBufferException {
        // A null UUID is a no-op, not an error.
        if (pUuid == null) {
            return;
        }

        ShmError err = mSharedMemory.as_shm_force_detach(getSharedMemoryKey(), pUuid);
        if (!err.isOk()) {
            throw new NativeBufferException("Error releasing all to " + mSharedMemoryKey + ", with uuid: " + pUuid, err);
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " with key: " + mSharedMemoryKey;
    }
}
