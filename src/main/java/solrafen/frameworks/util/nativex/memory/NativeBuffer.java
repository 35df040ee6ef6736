package solrafen.frameworks.util.nativex.memory;

import solrafen.frameworks.util.nativex.type.Int64;

import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * This class is a wrapper of the native shm_buffer_data structure.
 * Users can create an instance of this class and provide it to NativeBuffers
 * in implementations that requires a buffer to be allocated in native/shared memory.
 */
public class NativeBuffer extends Structure {

    // long key identifying the pool
    public Int64 mPoolKey;

    // long key identifying the buffer
    public Int64 mBufId;

    // buffer size
    public Int64 mBufSize = new Int64();

    // pointer to the data
    public PointerByReference mData = new PointerByReference();

    /**
     * Starts with zero keys, as used when allocating.
     */
    public NativeBuffer() {
        this(0, 0);
    }

    public NativeBuffer(long pPoolKey, long pBufId) {
        mPoolKey = new Int64(pPoolKey);
        mBufId = new Int64(pBufId);
    }

    /**
     * The order must match the native shm_buffer_data layout, because JNA writes and reads the
     * fields in this order.
     */
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("mPoolKey", "mBufId", "mBufSize", "mData");
    }

    public long getPoolKey() {
        return mPoolKey.longValue();
    }

    public long getBufferId() {
        return mBufId.longValue();
    }

    public long getBufferSize() {
        return mBufSize.longValue();
    }

    /**
     * mData is created with the instance, so this is false only if the public field is set to
     * null.
     */
    public boolean isReady() {
        return mData != null;
    }

    /**
     * Retrieves a sub buffer from the general data, i.e. from 1st Byte.
     *
     * @param pOffset offset within the buffer containing the data
     * @param pLength the length of the buffer to retrieve.
     * @return the buffer containing the data.
     */
    public ByteBuffer getByteBuffer(long pOffset, long pLength) {
        // Offset and length count from the start of the native data. The result is a view over
        // native memory, not a copy.
        return mData == null ? null : mData.getPointer().getByteBuffer(pOffset, pLength);
    }

    /**
     * Returns a unique id for this instance. Same as getPoolKey() + "/" + getBufferId()
     * @return The unique id for this instance.
     */
    public String getId() {
        return mPoolKey+"/"+mBufId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()+"[pool-key: "+mPoolKey+", buffer-id: "+mBufId+", size: "+mBufSize+", data: "+mData+"]";
    }
}
