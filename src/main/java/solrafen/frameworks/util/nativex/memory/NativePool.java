package solrafen.frameworks.util.nativex.memory;

import solrafen.frameworks.util.nativex.type.Int64;
import solrafen.frameworks.util.nativex.type.Int64ByReference;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.UUID;

/**
 * One attachment to a shared memory under a UUID. All buffer calls go through the attached pointer
 * in mShm.
 */
public class NativePool {

    private final NativeBuffers mBuffers;
    private final String mUuid;
    private final PointerByReference mShm;
    private final PoolSpec[] mPoolSpecs;

    /**
     * Volatile so a close on one thread is seen by the others.
     */
    private volatile boolean mClosed;

    public static class PoolSpec {
        private final long mBufferCapacity;
        private final long mMaxBufferCount;

        public PoolSpec(int pBufferCapacity, int pMaxBufferCount) {
            mBufferCapacity = pBufferCapacity;
            mMaxBufferCount = pMaxBufferCount;
        }

        public long getBufferCapacity() {
            return mBufferCapacity;
        }

        public long getMaxBufferCount() {
            return mMaxBufferCount;
        }

        @Override
        public String toString() {
            return "pool: buffer capacity: " + mBufferCapacity + ", max buffer count: " + mMaxBufferCount;
        }
    }

    /**
     * Sums the buffer counts of all specs; a null or empty array gives 0.
     */
    private static long getTotalBufferCount(PoolSpec... pPools) {
        if (pPools == null || pPools.length == 0) {
            return 0;
        }

        long result = 0;
        for (PoolSpec p : pPools) {
            result += p.mMaxBufferCount;
        }

        return result;
    }

    /**
     * Constructor for a pool made of 1 single PoolSpec. The pool is attached with a random UUID.
     *
     * @param pSharedMemoryKey the identifier of the shared memory
     * @param pBufferCapacity  buffer capaciy of the pool
     * @param pMaxBufferCount  max buffer count of the pool
     * @throws NativeBufferException in case of error.
     */
    public NativePool(int pSharedMemoryKey, int pBufferCapacity, int pMaxBufferCount) throws NativeBufferException {
        // Creates a shared memory with exactly pMaxBufferCount buffers, holding a single pool,
        // then attaches with a random UUID.
        this(null, new NativeBuffers(pSharedMemoryKey, pMaxBufferCount), new PoolSpec[]{new PoolSpec(pBufferCapacity, pMaxBufferCount)});
    }

    /**
     * Constructor interpreting the poolspecs and creating and instance of NativeBuffers into
     * which it adds all the pools before attaching to it.
     * The shared memory is only created if pools are given.
     *
     * @param pSharedMemoryKey the identifier of the shared memory
     * @param pUuid            the uuid to attach with, or null for a random one
     * @param pPools           the pools to add
     * @throws NativeBufferException in case of error.
     */
    public NativePool(int pSharedMemoryKey, String pUuid, PoolSpec... pPools) throws NativeBufferException {
        // Null pPools means the memory is not created, only attached to, and the total of 0 is not
        // used.
        this(pUuid, new NativeBuffers(pSharedMemoryKey, pPools != null, getTotalBufferCount(pPools)), pPools);
    }

    /**
     * Constructor initializing the pools and attaching to the shared memory on the uuid.
     * NB: The shared memory should have been created externally. If pools is null, no pool is created,
     * because a valid NativeBuffers instance with pools should be provided.
     *
     * @param pUuid    the uuid to attach with, or null for a random one
     * @param pBuffers the shared memory to attach to
     * @param pPools   the pools to add
     * @throws NativeBufferException in case of error.
     */
    public NativePool(String pUuid, NativeBuffers pBuffers, PoolSpec... pPools) throws NativeBufferException {

        // Null is allowed and means no pools are added here, but an empty array is rejected.
        if (pPools != null && pPools.length == 0) {
            throw new IllegalArgumentException("No pool spec provided: " + pPools);
        }

        mBuffers = pBuffers;
        mPoolSpecs = pPools;

        // Pools are added before attaching. If a null spec appears, the specs before it have
        // already been added when the exception is thrown.
        if (pPools != null) {
            for (PoolSpec ps : mPoolSpecs) {
                if (ps == null) {
                    throw new IllegalArgumentException("A null pool spec was provided");
                }
                mBuffers.addPool(ps.getBufferCapacity(), ps.getMaxBufferCount());
            }
        }

        // Only the first 36 characters are taken into account
        if (pUuid != null && pUuid.length() > 36) {
            // A standard UUID string is 36 characters; with the terminator it fills the native
            // 37-byte field.
            pUuid = pUuid.substring(0, 36);
        }

        // Without a given UUID, each instance attaches under a fresh random one.
        mUuid = pUuid == null ? UUID.randomUUID().toString() : pUuid;

        mShm = new PointerByReference();
        ShmError err = mBuffers.getSharedMemory().as_shm_attach(mBuffers.getSharedMemoryKey(), mUuid, mShm);
        if (!err.isOk()) {
            throwNative("attaching to", err);
        }
    }

    public int getSharedMemoryKey() {
        return mBuffers.getSharedMemoryKey();
    }

    public String getUuid() {
        return mUuid;
    }

    private void throwNative(String pMessage, ShmError pErr) throws NativeBufferException {
        throw new NativeBufferException("Error when '" + pMessage + "' pool: " + getSharedMemoryKey() + ", with uuid: " + mUuid + ", err: " + pErr, pErr);
    }

    /**
     * The exception carries no ShmError, so getShmError() returns -1.
     */
    private void checkOpen() throws NativeBufferException {
        if (isClosed()) {
            throwNative("accessing", null);
        }
    }

    /**
     * Calling this again after closing does nothing.
     */
    public void close() throws NativeBufferException {
        if (isClosed()) {
            return;
        }
        checkOpen();
        // The pool is marked closed before detaching, so it stays closed even when the detach
        // fails.
        mClosed = true;
        ShmError err = mBuffers.getSharedMemory().as_shm_detach(mShm.getValue());
        if (!err.isOk()) {
            throwNative("detaching from", err);
        }
    }

    /**
     * The shared memory is destroyed even if close() throws. If both throw, the exception from
     * destroy() replaces the one from close().
     */
    public void shutDown() throws NativeBufferException {
        try {
            close();
        } finally {
            mBuffers.destroy();
        }
    }

    public boolean isClosed() {
        return mClosed;
    }

    /**
     * The native 64-bit count is narrowed to int.
     */
    public int getMaxActive(int pBufferCapacity) throws NativeBufferException {
        checkOpen();
        Int64ByReference result = new Int64ByReference();
        ShmError err = mBuffers.getSharedMemory().as_shm_get_max_active(mShm.getValue(), new Int64(pBufferCapacity), result);
        if (!err.isOk()) {
            throwNative("getting max active for", err);
        }

        return result.getValue().intValue();
    }

    public int getNumActive(int pBufferCapacity) throws NativeBufferException {
        checkOpen();
        Int64ByReference result = new Int64ByReference();
        ShmError err = mBuffers.getSharedMemory().as_shm_get_num_active(mShm.getValue(), new Int64(pBufferCapacity), result);
        if (!err.isOk()) {
            throwNative("getting num active for", err);
        }

        return result.getValue().intValue();
    }

    /**
     * Returns a NativeBuffer object corresponding to the given parameters.
     * The check of the parameters is performed at the C level.
     *
     * @param pPoolKey the key of the pool
     * @param pBufId   the id of the buffer
     * @return a NativeBuffer object corresponding to the given parameters.
     * @throws NativeBufferException in case of error.
     */
    public NativeBuffer getBuffer(long pPoolKey, long pBufId) throws NativeBufferException {
        checkOpen();
        NativeBuffer result = new NativeBuffer(pPoolKey, pBufId);
        ShmError err = mBuffers.getSharedMemory().as_shm_get_buffer(mShm.getValue(), result);
        if (!err.isOk()) {
            throwNative("getting buffer with id: " + pBufId + ", from", err);
        }
        return result;
    }

    /**
     * Allocate a buffer of the pool, on this instance's uuid.
     * Pool keys are not needed. When the caller requests a buffer of
     * a given size, the size shall be optimally 1) equal to the buffer capacity of one of the underlying pools,
     * or 2) lower to the max capacity of those pools.
     *
     * @param pSize The minimum size the buffer must be in order to match the users' need.
     * @return A NativeBuffer object wrapping the underlying buffer that is allocated, or null if
     * no buffer is ready.
     * @throws NativeBufferException in case of error.
     */
    public NativeBuffer borrowBuffer(long pSize) throws NativeBufferException {
        // "Not ready" means no buffer is free right now, and it is returned as null, not thrown.
        // Callers must check for null.
        checkOpen();
        NativeBuffer result = new NativeBuffer();
        ShmError err = mBuffers.getSharedMemory().as_shm_allocate_buffer(mShm.getValue(), new Int64(pSize), result);
        if (err.isNotReady()) {
            return null;
        }
        if (!err.isOk()) {
            throwNative("borrowing from", err);
        }
        return result;
    }

    /**
     * Allocate a buffer if there is at least pMinFree of that size available.
     *
     * @param pSize    The minimum size the buffer must be in order to match the users' need.
     * @param pMinFree The threshold of buffers that need to be available in the pool.
     *
     * @return A NativeBuffer object wrapping the underlying buffer that is allocated, or null if
     * the min number of free buffers is not reached.
     *
     * @throws NativeBufferException in case of error.
     */
    public NativeBuffer borrowBufferIf(long pSize, long pMinFree) throws NativeBufferException {
        checkOpen();
        NativeBuffer result = new NativeBuffer();
        // Null is returned when fewer than pMinFree buffers are available.
        ShmError err = mBuffers.getSharedMemory().as_shm_allocate_buffer_if_min_free(mShm.getValue(), new Int64(pSize), new Int64(pMinFree), result);
        if (err.isNotReady()) {
            return null;
        }
        if (!err.isOk()) {
            throwNative("borrowing conditionally from", err);
        }
        return result;
    }

    /**
     * The user no longer needs the given NativeBuffer and wishes to return it to the native pool.
     *
     * @param pBuffer The buffer to be returned.
     * @throws NativeBufferException in case of error.
     */
    public void returnBuffer(NativeBuffer pBuffer) throws NativeBufferException {
        checkOpen();
        // Only buffers borrowed through this attachment are meant to be returned here.
        ShmError err = mBuffers.getSharedMemory().as_shm_release_buffer(mShm.getValue(), pBuffer);
        if (!err.isOk()) {
            throwNative("returning to", err);
        }
    }

    /**
     * Change buffer ownership
     *
     * @param pBuffer representing the buffer ownership key
     * @param pUuid   that shall be the new buffer owner.
     * @throws NativeBufferException in case of error, namely if the buffer is now owned by another UUID.
     */
    public void giveBufferTo(NativeBuffer pBuffer, String pUuid) throws NativeBufferException {
        checkOpen();
        ShmError err = mBuffers.getSharedMemory().as_shm_change_buffer_ownership(mShm.getValue(), pUuid, pBuffer);
        if (!err.isOk()) {
            throwNative("giving buffer to " + pUuid, err);
        }
    }

    /**
     * Retrieves the diagnostics of all pools.
     * <p>
     * This function is only exist to provide extended debug information.
     *
     * @return a String that may be printed or which should be presented to support to help them understand
     * the resource consumption inline, or null if the pool is closed.
     */
    public String getDiagnostics() throws NativeBufferException {
        // Unlike the accessors that call checkOpen(), this and getStatistics() return null when the
        // pool is closed.
        if (isClosed()) {
            return null;
        }

        PointerByReference diag = new PointerByReference();
        ShmError err = mBuffers.getSharedMemory().as_shm_diagnostics(mShm.getValue(), diag);
        if (!err.isOk()) {
            throwNative("retrieving diagnostics ", err);
        }

        // The text must be copied into a Java String before the native string is freed.
        String result = diag.getValue().getString(0);
        mBuffers.getSharedMemory().as_shm_free_string(diag.getValue());
        return result;
    }

    /**
     * Retrieves the statistics of the shared memory.
     *
     * @return a String that may be printed or which should be presented to support to help them understand
     * the resource consumption inline, or null if the pool is closed.
     */
    public String getStatistics() throws NativeBufferException {
        if (isClosed()) {
            return null;
        }

        PointerByReference diag = new PointerByReference();
        ShmError err = mBuffers.getSharedMemory().as_shm_dump_stat(mShm.getValue(), diag);
        if (!err.isOk()) {
            throwNative("retrieving statistics ", err);
        }

        String result = diag.getValue().getString(0);
        mBuffers.getSharedMemory().as_shm_free_string(diag.getValue());
        return result;
    }

    /**
     * Get information about pools that, at one point became 'empty', i.e. without any
     * buffer available.
     * This is a for-debug function allowing to know if there were any performance problem if a
     * pool is configured too 'low' in the native buffers configuration.
     *
     * @return an array of ExhaustedPoolStats, or null if the pool is closed.
     * @throws NativeBufferException if any native function returns an error.
     */
    public ExhaustedPoolStats[] getExhaustedPoolStats() throws NativeBufferException {
        if (isClosed()) {
            return null;
        }

        PointerByReference stats = new PointerByReference();
        Int64ByReference nb = new Int64ByReference();
        ShmError err = mBuffers.getSharedMemory().as_shm_get_exhausted_pool_stats(mShm.getValue(), stats, nb);
        if (!err.isOk()) {
            throwNative("retrieving exhausted statistics ", err);
        }

        // Entries are laid out SIZE bytes apart. Entry 2 with 64-byte entries starts at offset
        // 128.
        int len = nb.getValue().intValue();
        ExhaustedPoolStats[] result = new ExhaustedPoolStats[len];
        Pointer ptr = stats.getValue();
        for (int i = 0; i < len; i++) {
            result[i] = new ExhaustedPoolStats(ptr, i * ExhaustedPoolStats.SIZE);
        }

        // This is freed only after every entry has been copied into Java fields, so the returned
        // objects keep no native pointers.
        mBuffers.getSharedMemory().as_shm_free_exhausted_pool_stats(stats.getValue(), nb.getValue());
        return result;
    }

    /**
     * Returns the internal array, which is null when the pool was attached without specs.
     */
    public PoolSpec[] getPoolSpecs() {
        return mPoolSpecs;
    }

    /**
     * Force-detaches any UUID on this shared memory, not only this pool's own.
     */
    public void releaseAll(String pUuid) throws NativeBufferException {
        mBuffers.releaseAll(pUuid);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [buffers: " + mBuffers + ", closed: " + mClosed + ", uuid: " + mUuid + ", shm: " + mShm + "]";
    }
}
