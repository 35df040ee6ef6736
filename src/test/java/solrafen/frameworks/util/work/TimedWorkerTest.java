/*
 * Checks TimedWorker, which runs a subclass's work method and hands its outcome to getResult. The
 * constructor takes a name prefix and an int limit. A returned value comes back from getResult. A
 * thrown exception is rethrown as the same instance and kept for getError. Work still running when
 * the limit passes makes getResult throw IllegalStateException.
 */
package solrafen.frameworks.util.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class TimedWorkerTest
    {
    @Test
    void returnsTheResultOfWork()
            throws Throwable
        {
        // With a limit of 0 the result is still delivered.
        TimedWorker<String> worker = new TimedWorker<String>("result -", 0)
            {
            protected String work()
                {
                return "done";
                }   // end method
            };
        assertEquals("done", worker.getResult());
        }   // end method

    @Test
    void rethrowsWhatWorkThrows()
        {
        final RuntimeException failure = new RuntimeException("boom");
        TimedWorker<String> worker = new TimedWorker<String>("error -", 0)
            {
            protected String work()
                {
                throw failure;
                }   // end method
            };
        assertSame(failure, assertThrows(RuntimeException.class, worker::getResult));
        assertSame(failure, worker.getError());
        }   // end method

    @Test
    void failsWhenWorkIsStillRunningAtTheTimeout()
            throws InterruptedException
        {
        final CountDownLatch release = new CountDownLatch(1);
        // work blocks on the latch, so it is certain to be running when the limit of 1 passes.
        TimedWorker<String> worker = new TimedWorker<String>("slow -", 1)
            {
            protected String work()
                {
                try
                    {
                    release.await();
                    }   // end try
                catch (InterruptedException ex)
                    {
                    // Restores the interrupt flag and still returns, letting the worker end.
                    Thread.currentThread().interrupt();
                    }   // end catch
                return "late";
                }   // end method
            };
        try
            {
            assertThrows(IllegalStateException.class, worker::getResult);
            }   // end try
        finally
            {
            // Releasing in finally lets the blocked work finish even if the assertion fails, so no
            // thread is left waiting.
            release.countDown();
            }   // end finally
        }   // end method
    }
