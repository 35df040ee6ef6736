/*
 * Holds one pool's usage counters, copied out of a native array of stats records. NativePool
 * builds one per element with the package-private pointer constructor, passing i * SIZE as the
 * byte offset. That constructor reads each field at a fixed offset and then delegates to the
 * public constructor. diff subtracts an earlier snapshot's counters from this one's to get
 * per-interval figures, and hasNotReady tests the counters for not-ready events.
 */
package solrafen.frameworks.util.nativex.memory;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Statistics about shared memory pools for which some concurrency situation occurred
 * and that may impact the performance of the system.
 */

public class ExhaustedPoolStats extends Structure {

    /**
     * Byte stride of one native record: three size_t-wide slots for the int fields, plus five
     * 8-byte counters (40 bytes). With an 8-byte size_t this is 24 + 40 = 64 bytes; with a 4-byte
     * size_t it is 52. The offsets in the pointer constructor must stay in step with this value.
     */
    static final int SIZE = Native.SIZE_T_SIZE * 3 + 40;

    // Pool ID
    public int mPoolId;

    // Buffer Capacity
    public int	mBufferSize;

    // Max Number of active Buffers
    public int	mNbBuffer;

    // Time cumulated when the pool was empty, in milliseconds
    public long	mEmptyPoolDuration;

    // number of "not ready"
    public long mNbAsEnotReady;

    // number of "not ready with threshold" = as_shm_allocate_buffer_if_min_free ko.
    public long mNbAsEnotReadyWithThreshold;

    // number of times as_shm_allocate_buffer or as_shm_allocate_buffer_if_min_free
    public long mNbAllocations;

    // number of times as_shm_release_buffer (or forced release)
    public long mNbDeallocations;

    ExhaustedPoolStats(Pointer pPtr, int pOffset) {
        // Each int is read from the start of its own size_t-wide slot, and the longs follow from 3
        // * SIZE_T_SIZE. For the second record with an 8-byte size_t (offset 64), the pool id is
        // at 64, the buffer size at 72 and the buffer count at 80. The empty duration is at 88 and
        // the deallocations at 88 + 32 = 120.
        this(
                pPtr.getInt(0+pOffset),
                pPtr.getInt(Native.SIZE_T_SIZE+pOffset),
                pPtr.getInt(Native.SIZE_T_SIZE*2+pOffset),
                pPtr.getLong(Native.SIZE_T_SIZE*3+pOffset),
                pPtr.getLong(Native.SIZE_T_SIZE*3+8+pOffset),
                pPtr.getLong(Native.SIZE_T_SIZE*3+8*2+pOffset),
                pPtr.getLong(Native.SIZE_T_SIZE*3+8*3+pOffset),
                pPtr.getLong(Native.SIZE_T_SIZE*3+8*4+pOffset));
    }

    public ExhaustedPoolStats(int pPoolId, int pBufferSize, int pNbBuffer, long pEmptyPoolDuration, long pNbAsEnotReady, long pNbAsEnotReadyWithThreshold, long pNbAllocations, long pNbDeallocations) {
        mPoolId = pPoolId;
        mBufferSize = pBufferSize;
        mNbBuffer = pNbBuffer;
        mEmptyPoolDuration = pEmptyPoolDuration;
        mNbAsEnotReady = pNbAsEnotReady;
        mNbAsEnotReadyWithThreshold = pNbAsEnotReadyWithThreshold;
        mNbAllocations = pNbAllocations;
        mNbDeallocations = pNbDeallocations;
    }

    /**
     * Treats this as the later snapshot: the counters are this minus the argument, so 150
     * allocations now against 100 before gives 50. Pool id, buffer size and buffer count come from
     * the argument. A null argument returns this same instance rather than a copy.
     */
    public ExhaustedPoolStats diff(ExhaustedPoolStats pStats) {
        if (pStats == null) {
            return this;
        }

        return new ExhaustedPoolStats(
                pStats.getPoolId(),
                pStats.getBufferSize(),
                pStats.getNbBuffer(),
                mEmptyPoolDuration-pStats.getEmptyPoolDuration(),
                mNbAsEnotReady-pStats.getNbAsEnotReady(),
                mNbAsEnotReadyWithThreshold-pStats.getNbAsEnotReadyWithThreshold(),
                mNbAllocations-pStats.getNbAllocations(),
                mNbDeallocations-pStats.getNbDeallocations());
    }

    /**
     * Lists the fields in the order JNA uses to lay out the structure, so it has to match the
     * declaration order of the native struct.
     */
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "mPoolId",
                "mBufferSize",
                "mNbBuffer",
                "mEmptyPoolDuration",
                "mNbAsEnotReady",
                "mNbAsEnotReadyWithThreshold",
                "mNbAllocations",
                "mNbDeallocations");
    }

    public int getPoolId() {
        return mPoolId;
    }

    public int getBufferSize() {
        return mBufferSize;
    }

    public int getNbBuffer() {
        return mNbBuffer;
    }

    public long getEmptyPoolDuration() {
        return mEmptyPoolDuration;
    }

    public long getNbAsEnotReady() {
        return mNbAsEnotReady;
    }

    public long getNbAsEnotReadyWithThreshold() {
        return mNbAsEnotReadyWithThreshold;
    }

    /**
     * Adds both not-ready counters. On a diff result this is true when they grew in total during
     * the interval.
     */
    public boolean hasNotReady() {
        return mNbAsEnotReady+mNbAsEnotReadyWithThreshold > 0;
    }

    public long getNbAllocations() {
        return mNbAllocations;
    }

    public long getNbDeallocations() {
        return mNbDeallocations;
    }

    public String toDebugString() {
        return "ExhaustedPoolStats - pool-id: "+mPoolId+
                ", buffer-size: "+mBufferSize+
                ", nb-buffers: "+mNbBuffer+
                ", empty-millis: "+mEmptyPoolDuration+
                ", not-ready: "+mNbAsEnotReady+
                ", not-ready-with-threshold: "+mNbAsEnotReadyWithThreshold+
                ", allocations: "+mNbAllocations+
                ", deallocations: "+mNbDeallocations;
    }

    @Override
    public String toString() {
        return "ExhaustedPoolStats - id/buf-size/nb/empty-millis/not-ready/not-ready-th/alloc/dealloc="+mPoolId+"/"+mBufferSize+"/"+mNbBuffer+"/"+mEmptyPoolDuration+"/"+mNbAsEnotReady+"/"+mNbAsEnotReadyWithThreshold+"/"+mNbAllocations+"/"+mNbDeallocations;
    }
}
