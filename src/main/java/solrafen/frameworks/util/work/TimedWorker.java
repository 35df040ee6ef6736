/*
 * Runs work() once on a new named thread and waits up to a timeout for its answer; getResult
 * starts the thread, joins it, and rethrows any error from work or a timeout error. The thread
 * writes the volatile result and error fields, which the waiting caller reads after the join.
 */
package solrafen.frameworks.util.work;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TimedWorker<T>
    {
    private static final Logger LOG =
            LoggerFactory.getLogger(TimedWorker.class);

    private static final AtomicInteger sThreadNumber = new AtomicInteger(1);

    private final Thread mWorker;
    private final long mTimeout;
    private String mMessage;
    private volatile T mResult;
    private volatile Throwable mError;

    public TimedWorker(String pMessage, long pTimeout)
        {
        mWorker = new TimedThread();
        mMessage = pMessage;
        mTimeout = pTimeout;
        }

    protected abstract T work();

    public final T getResult()
            throws Throwable
        {
        // Starting the thread here means getResult can be called only once per instance; a second
        // start throws IllegalThreadStateException.
        mWorker.start();
        // blocking wait..
        try
            {
            if (LOG.isDebugEnabled())
                {
                LOG.debug(mMessage + " Waiting [" + mTimeout + "] ms for worker to return");
                }   // end if

            // join(0) waits without limit, so a zero timeout means no timeout; a negative one
            // makes join throw IllegalArgumentException.
            mWorker.join(mTimeout);

            if (LOG.isDebugEnabled())
                {
                LOG.debug(mMessage + " Worker returned: " + mResult);
                }   // end if
            }   // end try
        catch (InterruptedException ex)
            {
            // The interrupt is logged and restored, and the liveness check below still decides
            // the outcome.
            LOG.info(mMessage + "Interrupted waiting for worker", ex);
            Thread.currentThread().interrupt();
            }   // end catch

        // A worker still running is left running, and its late result is ignored.
        if (mWorker.isAlive())
            {
            mError = new IllegalStateException(mMessage + "Worker job is incomplete. Exiting.");
            }   // end if
        if (mError != null)
            {
            throw mError;
            }   // end if
        return mResult;
        }   // end method

    public Throwable getError()
        {
        return mError;
        }   // end method

    private class TimedThread extends Thread
        {
        public TimedThread()
            {
            // The shared counter gives each thread a distinct name, e.g. TimedWorker-1, then
            // TimedWorker-2.
            super("TimedWorker-" + sThreadNumber.getAndIncrement());
            }

        public void run()
            {
            try
                {
                mResult = work();
                }   // end try
            catch (Throwable t)
                {
                mError = t;
                }   // end catch
            }   // end method
        }
    }
