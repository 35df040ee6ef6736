/*
 * Writes a short text into a buffer of a shared memory pool and passes it to a second attachment
 * of the same pool, which reads it and returns it. The writer creates the pool and owns the
 * segment. The reader attaches through the writer's shared memory key and brings no pools of its
 * own. Ownership moves with giveBufferTo, so the reader, not the writer, returns the buffer. The
 * reader is closed before the writer prints its statistics, and the writer is shut down last, even
 * on failure.
 */
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import solrafen.frameworks.util.nativex.memory.NativeBuffer;
import solrafen.frameworks.util.nativex.memory.NativePool;

/**
 * Hands a message from one attachment of a shared memory pool to another, logging each step to
 * syslog and the console (see README for the command).
 */
public class PoolExample {

    private static final Logger LOG = LoggerFactory.getLogger(PoolExample.class);

    public static void main(String[] pArgs) throws Exception {
        byte[] message = "Hello through shared memory".getBytes(StandardCharsets.UTF_8);
        // Masking with 0x7fffffff clears the sign bit, so the process id becomes a non-negative
        // int key. The pool holds 4 buffers of 4096 bytes.
        NativePool writer = new NativePool((int) (ProcessHandle.current().pid() & 0x7fffffff), 4096, 4);
        LOG.info("Created " + writer);
        try {
            // The 27-byte message still gets a whole 4096-byte buffer, and only its first
            // message.length bytes are written.
            NativeBuffer buffer = writer.borrowBuffer(message.length);
            buffer.getByteBuffer(0, message.length).put(message);
            LOG.info("Wrote " + message.length + " bytes into " + buffer.getId());

            NativePool reader = new NativePool(writer.getSharedMemoryKey(), "reader", (NativePool.PoolSpec[]) null);
            try {
                // The buffer is given before the reader touches it, so the reader's returnBuffer
                // below is the one the pool accepts.
                writer.giveBufferTo(buffer, reader.getUuid());
                LOG.info("Gave " + buffer.getId() + " to " + reader.getUuid());
                // The reader finds the buffer only by pool key and buffer id, which the writer's
                // handle carries.
                NativeBuffer received = reader.getBuffer(buffer.getPoolKey(), buffer.getBufferId());
                byte[] read = new byte[message.length];
                ByteBuffer data = received.getByteBuffer(0, read.length);
                data.get(read);
                LOG.info("Reader read: " + new String(read, StandardCharsets.UTF_8));
                reader.returnBuffer(received);
                LOG.info("Reader returned " + received.getId());
            } finally {
                reader.close();
            }
            LOG.info("Statistics:\n" + writer.getStatistics());
            LOG.info("Diagnostics:\n" + writer.getDiagnostics());
        } finally {
            // shutDown runs in finally so the segment is torn down even if a step above throws.
            writer.shutDown();
            LOG.info("Shut down the pool");
        }
    }
}
