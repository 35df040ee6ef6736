package solrafen.frameworks.util.nativex.memory;

import solrafen.frameworks.util.nativex.type.Int64;
import solrafen.frameworks.util.nativex.type.Int64ByReference;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * This interface wraps the native calls needed to support distributed and shared memory buffers.
 * This interface will be implemented through JNA dynamic mapping with the associated dynamic library.
 * This interface declares all the "as_shm_xxx" native functions, which operates with 2 main objects:
 * <ul>
 * <li>shm_buffer_data: represents an allocated buffer</li>
 * <li>a pointer to an attached shared memory that may contain several pools of several
 * buffers for each pool.</li>
 * </ul>
 * <p>
 * There may be several buffer allocators, each allocator against a particular UUID which is
 * typically (but not necessarily) a workflow UUID. UUID are, on the native side, varchar(37),
 * i.e. 37 bytes for ascii string.
 */
public interface SharedMemory extends Library {

    /**
     * Creates a shared memory able to hold the given number of pools and total buffers.
     *
     * @param pSharedMemoryKey Key identifying the shared memory
     * @param pNbPools         Number of pools that the shared memory should be able to hold
     * @param pNbUuids         Number of UUIDs
     * @param pNbTotalBuffers  Total number of buffers of the shared memory
     *
     * @return struct shm_error  A structure describing the executed operation's status.
     */
    ShmError as_shm_create(int pSharedMemoryKey, Int64 pNbPools, Int64 pNbUuids, Int64 pNbTotalBuffers);

    /**
     * Destruction of a shared memory, owned by the caller.
     *
     * @param pSharedMemoryKey a key allowing to identify the buffers
     */
    ShmError as_shm_destroy(int pSharedMemoryKey);

    /**
     * Adds an entry (pool) to the shared memory
     *
     * @param pSharedMemoryKey key identifying the shared memory
     * @param pBufferCapacity  capacity of the buffers of the pool
     * @param pNbBuffers       number of buffers of the pool
     *
     * @return the status of the operation
     */
    ShmError as_shm_add_pool(int pSharedMemoryKey, Int64 pBufferCapacity, Int64 pNbBuffers);

    /**
     * Forces the detach of a uuid, e.g. one that crashed previously, releasing all its resources.
     *
     * @param pSharedMemoryKey key identifying the shared memory
     * @param pUuid            the uuid to detach
     *
     * @return the status of the operation
     */
    ShmError as_shm_force_detach(int pSharedMemoryKey, String pUuid);

    /**
     * Attaches a uuid to a shared memory.
     *
     * @param pSharedMemoryKey A key allowing to identify the region.
     * @param pUuid            the uuid attaching
     * @param pShm             receives the pointer to the attached shared memory
     */
    ShmError as_shm_attach(int pSharedMemoryKey, String pUuid, PointerByReference pShm);

    /**
     * Detach an allocated shared memory.
     *
     * @param pShm the shared memory pointer
     * @return the status of the operation
     */
    ShmError as_shm_detach(Pointer pShm);

    /**
     * Attempt to allocate a buffer of given size. The data member of the buffer points to the allocated
     * buffer, as accessed on the system.
     *
     * @param pShm:    the shared memory pointer
     * @param pSize:   the minimum size requested for the buffer
     * @param pBuffer: struct shm_buffer_data*, gathering all necessary info and specifically the
     *                 *data member.
     *
     * @return the status of the operation, "not ready" if no buffer is currently available
     */
    ShmError as_shm_allocate_buffer(Pointer pShm, Int64 pSize, NativeBuffer pBuffer);

    /**
     * the same as as_shm_allocate_buffer with the semantics that it will allocate a buffer only if pMinFree buffers are available in pool
     *
     * @param pShm     pointer of the shared memory
     * @param pSize    minimum buffer size in pool
     * @param pMinFree number of buffers that need to be available in pool
     * @param pBuffer  receives the allocated buffer
     *
     * @return the status of the operation, "not ready" if the buffer could not be allocated
     */
    ShmError as_shm_allocate_buffer_if_min_free(Pointer pShm, Int64 pSize, Int64 pMinFree, NativeBuffer pBuffer);

    /**
     * Fills the given buffer, identified by its pool key and buffer id.
     *
     * @param pShm    pointer of the shared memory
     * @param pBuffer the buffer to fill
     *
     * @return the status of the operation
     */
    ShmError as_shm_get_buffer(Pointer pShm, NativeBuffer pBuffer);

    /**
     * Releases the buffer received upon prior call to as_shm_allocate_buffer.
     *
     * @param pShm:    same as the input parameter in as_shm_allocate_buffer
     * @param pBuffer: the buffer set during the call to as_shm_allocate_buffer.
     *
     * @return the status of the operation
     */
    ShmError as_shm_release_buffer(Pointer pShm, NativeBuffer pBuffer);

    /**
     * Transfers buffer over to a new UUID.
     *
     * @param pShm:    same as the input parameter in as_shm_allocate_buffer
     * @param pUuid:   a NULL terminated char name which describes the new owner.
     * @param pBuffer: the buffer set during the call to as_shm_allocate_buffer.
     *
     * @return the status of the operation
     */
    ShmError as_shm_change_buffer_ownership(Pointer pShm, String pUuid, NativeBuffer pBuffer);

    /**
     * Retrieves statistics on a buffer capacity of shared memory
     *
     * @param pShm            same as the input parameter in as_shm_allocate_buffer
     * @param pBufferCapacity the buffer capacity
     * @param pResult         recipient of the result
     *
     * @return the status of the operation
     */
    ShmError as_shm_get_buffer_capacity(Pointer pShm, Int64 pBufferCapacity, Int64ByReference pResult);

    /**
     * Retrieves the maximum number of buffers that can be active on the pool of particular buffer capacity.
     *
     * @param pShm            same as the input parameter in as_shm_allocate_buffer
     * @param pBufferCapacity the buffer capacity of the pool
     * @param pResult         recipient of the result
     *
     * @return the status of the operation
     */
    ShmError as_shm_get_max_active(Pointer pShm, Int64 pBufferCapacity, Int64ByReference pResult);

    /**
     * Retrieves the number of buffers currently given out to consumers.
     * Same as as_shm_get_max_active, this is to ease monitoring the uses of the shared memory.
     *
     * @param pShm:           same as the input parameter in as_shm_allocate_buffer
     * @param pBufferCapacity the buffer capacity of the pool
     * @param pResult         recipient of the result
     *
     * @return the status of the operation
     */
    ShmError as_shm_get_num_active(Pointer pShm, Int64 pBufferCapacity, Int64ByReference pResult);

    /**
     * Retrieves the max buffer capacity of a pool with maximum size, in pResult.
     *
     * @return the status of the operation
     */
    ShmError as_shm_get_max_buffer_capacity(Pointer pShm, Int64ByReference pResult);

    /**
     * Retrieves the diagnostics of all pools of shared memory.
     * <p>
     * This function is an extended function for debugging needs. The returned string must be freed
     * with as_shm_free_string after use.
     *
     * @param pShm         the shared memory pointer
     * @param pDiagnostics A newly allocated string that describes what is happening within shared memory.
     *
     * @return the status of the operation
     */
    ShmError as_shm_diagnostics(Pointer pShm, PointerByReference pDiagnostics);

    /**
     * Dump statistics string
     *
     * @param pShm:        the shared memory
     * @param pStatistics: a string describe current statistics of shared memory
     */
    ShmError as_shm_dump_stat(Pointer pShm, PointerByReference pStatistics);

    /**
     * Frees a String allocated on the c side.
     *
     * @param pString the pointer to be freed.
     */
    void as_shm_free_string(Pointer pString);

    /**
     * Retrieves an array of stats corresponding to the exhausted pools of the shared memory.
     *
     * @param pShm     same as the input parameter in as_shm_allocate_buffer
     * @param pStats   allocated from the native code and which shall be freed (with
     *                 as_shm_free_exhausted_pool_stats) after usage.
     * @param pNbStats the number of stats returned.
     *
     * @return same results as the other as_shm functions.
     */
    ShmError as_shm_get_exhausted_pool_stats(Pointer pShm, PointerByReference pStats, Int64ByReference pNbStats);

    /**
     * Frees the stats obtained through as_shm_get_exhausted_pool_stats.
     *
     * @param pStats   stats pointer from as_shm_get_exhausted_pool_stats.
     * @param pNbStats array length
     */
    void as_shm_free_exhausted_pool_stats(Pointer pStats, Int64 pNbStats);
}
