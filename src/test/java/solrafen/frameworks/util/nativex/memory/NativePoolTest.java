/*
 * Exercises NativePool, a native shared memory buffer pool. A pool creates one or more sub-pools
 * of fixed-size buffers under a numeric key, and other attachments join by that key and a uuid.
 * Buffers are borrowed, written, found by pool key and buffer id, given to another uuid and
 * returned. Counters and exhaustion statistics follow. Every test creates its pool under a fresh
 * random key and shuts it down in finally. Failures surface as NativeBufferException carrying a
 * ShmError code.
 */
package solrafen.frameworks.util.nativex.memory;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

import solrafen.frameworks.util.nativex.memory.NativePool.PoolSpec;

class NativePoolTest {

    private static int newKey() {
        // Draws from 1 to Integer.MAX_VALUE - 1 at random, so separate runs are unlikely to reuse
        // a segment another run still holds.
        return ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
    }

    @Test
    void attachmentsShareTheBuffers() throws Exception {
        NativePool pool = new NativePool(newKey(), 4096, 2);
        try {
            NativeBuffer buffer = pool.borrowBuffer(100);
            // A 100-byte request is rounded up to the sub-pool's 4096-byte buffer size.
            assertEquals(4096, buffer.getBufferSize());
            buffer.getByteBuffer(0, 5).put("hello".getBytes(US_ASCII));
            assertEquals(1, pool.getNumActive(4096));
            assertEquals(2, pool.getMaxActive(4096));
            // The diagnostics report buffers per attachment uuid; the full text is passed as the
            // failure message.
            assertTrue(pool.getDiagnostics().contains(pool.getUuid() + ": 1 buffers"), pool.getDiagnostics());

            // A null spec array attaches to the existing segment without adding sub-pools.
            NativePool reader = new NativePool(pool.getSharedMemoryKey(), "reader", (PoolSpec[]) null);
            try {
                byte[] read = new byte[5];
                // The reader sees the bytes written through the creator's handle, so both
                // attachments map the same memory.
                reader.getBuffer(buffer.getPoolKey(), buffer.getBufferId()).getByteBuffer(0, 5).get(read);
                assertEquals("hello", new String(read, US_ASCII));
            } finally {
                reader.close();
            }
            pool.returnBuffer(buffer);
            assertEquals(0, pool.getNumActive(4096));
            // Each borrow and return is counted once: one borrow and one return give 1 and 1.
            assertTrue(pool.getStatistics().contains("allocations 1, deallocations 1"), pool.getStatistics());
        } finally {
            pool.shutDown();
        }
    }

    @Test
    void borrowsFromTheSmallestPoolThatHoldsTheSize() throws Exception {
        // Sub-pool keys follow spec order, so the 1024-byte pool is key 0 and the 64-byte pool is
        // key 1.
        NativePool pool = new NativePool(newKey(), null, new PoolSpec(1024, 1), new PoolSpec(64, 1));
        try {
            // 65 bytes exceed the 64-byte buffers, so the request goes to the 1024-byte pool.
            NativeBuffer large = pool.borrowBuffer(65);
            assertEquals(0, large.getPoolKey());
            assertEquals(1024, large.getBufferSize());
            NativeBuffer small = pool.borrowBuffer(10);
            assertEquals(1, small.getPoolKey());
            assertEquals(64, small.getBufferSize());
            // Both single-buffer pools are now in use, and exhaustion returns null rather than
            // throwing.
            assertNull(pool.borrowBuffer(10));
        } finally {
            pool.shutDown();
        }
    }

    @Test
    void reportsExhaustedPools() throws Exception {
        NativePool pool = new NativePool(newKey(), 64, 1);
        try {
            // No entry appears until a sub-pool has run out at least once.
            assertEquals(0, pool.getExhaustedPoolStats().length);
            NativeBuffer buffer = pool.borrowBuffer(64);
            assertNull(pool.borrowBuffer(64));
            pool.returnBuffer(buffer);
            // With one free buffer, a request needing 2 is refused and counted separately from
            // plain exhaustion, so both not-ready counters read 1.
            assertNull(pool.borrowBufferIf(64, 2));

            ExhaustedPoolStats[] stats = pool.getExhaustedPoolStats();
            assertEquals(1, stats.length);
            ExhaustedPoolStats first = stats[0];
            assertEquals(0, first.getPoolId());
            assertEquals(64, first.getBufferSize());
            assertEquals(1, first.getNbBuffer());
            assertEquals(1, first.getNbAsEnotReady());
            assertEquals(1, first.getNbAsEnotReadyWithThreshold());
            assertEquals(1, first.getNbAllocations());
            assertEquals(1, first.getNbDeallocations());

            // This borrow needs only 1 free buffer and succeeds. The diff against the earlier
            // snapshot then shows one more allocation and deallocation and no new not-ready.
            pool.returnBuffer(pool.borrowBufferIf(64, 1));
            ExhaustedPoolStats diff = pool.getExhaustedPoolStats()[0].diff(first);
            assertEquals(1, diff.getNbAllocations());
            assertEquals(1, diff.getNbDeallocations());
            assertEquals(0, diff.getNbAsEnotReady());
            assertTrue(diff.getEmptyPoolDuration() >= 0);
        } finally {
            pool.shutDown();
        }
    }

    @Test
    void givesBuffersToAnotherUuid() throws Exception {
        NativePool pool = new NativePool(newKey(), null, new PoolSpec(64, 2));
        try {
            // The second constructor argument becomes the attachment's uuid, so giving to the
            // literal receiver reaches it.
            NativePool receiver = new NativePool(pool.getSharedMemoryKey(), "receiver", (PoolSpec[]) null);
            NativeBuffer given = pool.borrowBuffer(64);
            pool.giveBufferTo(given, "receiver");
            // After giving, the original owner may no longer return the buffer.
            assertEquals(ShmError.G_SHM_ERR_INVALID,
                    assertThrows(NativeBufferException.class, () -> pool.returnBuffer(given)).getShmError());
            receiver.returnBuffer(given);
            // The active count is shared, so the receiver's return brings the creator's view back
            // to 0.
            assertEquals(0, pool.getNumActive(64));

            pool.giveBufferTo(pool.borrowBuffer(64), "receiver");
            pool.borrowBuffer(64);
            // releaseAll frees only what the receiver holds: of one given and one kept, 1 stays
            // active.
            pool.releaseAll("receiver");
            assertEquals(1, pool.getNumActive(64));
            receiver.close();
        } finally {
            pool.shutDown();
        }
    }

    @Test
    void errorsCarryTheLibraryCodes() throws Exception {
        NativePool pool = new NativePool(newKey(), 64, 1);
        try {
            assertEquals(ShmError.G_SHM_ERR_INVALID,
                    assertThrows(NativeBufferException.class, () -> pool.borrowBuffer(65)).getShmError());
            assertEquals(ShmError.G_SHM_ERR_INVALID, assertThrows(NativeBufferException.class,
                    () -> new NativePool(pool.getSharedMemoryKey(), pool.getUuid(), (PoolSpec[]) null)).getShmError());
            assertThrows(NativeBufferException.class, () -> new NativeBuffers(pool.getSharedMemoryKey(), 1));
        } finally {
            pool.shutDown();
        }
        // After shutDown, borrowing throws with code -1, while diagnostics and statistics return
        // null instead of throwing.
        assertEquals(-1, assertThrows(NativeBufferException.class, () -> pool.borrowBuffer(64)).getShmError());
        assertNull(pool.getDiagnostics());
        assertNull(pool.getStatistics());
    }
}
