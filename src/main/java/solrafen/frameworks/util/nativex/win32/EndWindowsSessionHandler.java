package solrafen.frameworks.util.nativex.win32;

import solrafen.frameworks.util.nativex.api.win32.ExtendedKernel32;
import solrafen.frameworks.util.nativex.api.win32.ExtendedUser32;
import solrafen.frameworks.util.work.TimedWorker;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.WinDef;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The native window is hooked in order to capture native messages.
 * <p>
 * Only the following message is handled:
 * <p>
 * WM_QUERYENDSESSION (0x0011) sent when the user chooses to end the session or
 * when an application calls one of the system shutdown functions. If any
 * application returns FALSE, the session is not ended.
 * <p>
 * The lParam flags checked are:
 * <ul>
 *  <li>ENDSESSION_CRITICAL (0x40000000)</li>
 *  <li>ENDSESSION_CLOSEAPP (0x00000001)</li>
 * </ul>
 * <p>
 * If neither flag is set, {@link EndWindowsSessionListener#canExit()} is
 * consulted; a negative answer cancels the session end and
 * {@link EndWindowsSessionListener#logOffCancelled()} is scheduled.
 * Otherwise {@link EndWindowsSessionListener#exitApplication()} is invoked
 * and the process is halted.
 * <p>
 * All messages not consumed are passed on to the previous window procedure.
 */
public class EndWindowsSessionHandler
    {
    /**
     * JVM bitness decides whether the 64-bit or the 32-bit window long calls are used, and which
     * previous-procedure field is set.
     */
    private static final boolean IS_64_BITS = (System.getProperty("sun.arch.data.model").indexOf("64") >= 0);

    private static final Logger LOG = LoggerFactory.getLogger(EndWindowsSessionHandler.class);

    /**
     * Returning zero to WM_QUERYENDSESSION answers FALSE, which vetoes the session end.
     */
    private static final WinDef.LRESULT ZERO = new WinDef.LRESULT();

    public static final String EXIT_CALL_WORK_TIMEOUT_PROP = "solrafen.native.win32.endWindowsSession.timeout";
    private static final long EXIT_CALL_WORK_TIMEOUT_DEFAULT = 5000;
    private static final long CALL_TIMEOUT;

    /**
     * An unparsable property value is printed and the 5000 ms default is kept. The timeout applies
     * to each listener call separately.
     */
    static
        {
        long timeout = EXIT_CALL_WORK_TIMEOUT_DEFAULT;

        String p = System.getProperty(EXIT_CALL_WORK_TIMEOUT_PROP);
        if (p != null)
            {
            try
                {
                timeout = Long.parseLong(p);
                }   // end try
            catch (Exception e)
                {
                e.printStackTrace();
                }   // end catch
            }   // end if
        CALL_TIMEOUT = timeout;
        }   // end static

    private final Window mWindow;
    private final WindowAdapter mWindowAdapter;
    private final EndWindowsSessionListener mListener;
    /**
     * Exactly one of these two fields is non-null, depending on IS_64_BITS.
     */
    private final Pointer mPrevWndProc32;
    private final BaseTSD.LONG_PTR mPrevWndProc64;
    private final ExtendedUser32.WNDPROC mWNDPROC;
    /**
     * Volatile because the window procedure reads it on the native message thread while other
     * threads may set it.
     */
    private volatile boolean mEnabled;

    /**
     * The {@link EndWindowsSessionListener} should serialize its code so that
     * multiple events like this one won't overlap.
     * <p>
     * The listener must be implemented deterministically so that event handlers
     * will either complete or give up.
     *
     * @param pWindow window whose native procedure is hooked
     * @param pListener listener notified of session end events
     */
    public EndWindowsSessionHandler(Window pWindow, EndWindowsSessionListener pListener)
        {
        if (pWindow == null)
            {
            throw new IllegalArgumentException("Null Window not allowed.");
            }
        if (pListener == null)
            {
            throw new IllegalArgumentException("Null EndWindowsSessionListener not allowed.");
            }
        mEnabled = true;
        mWindow = pWindow;
        // The adapter removes itself once the window has closed.
        mWindowAdapter = new WindowAdapter()
            {
            public void windowClosed(WindowEvent pE)
                {
                if (LOG.isDebugEnabled())
                    {
                    LOG.debug("Window closed.. removing listener");
                    }   // end if
                mWindow.removeWindowListener(mWindowAdapter);
                }   // end method
            };
        mWindow.addWindowListener(mWindowAdapter);
        mListener = pListener;
        // 0x3ff is the top of the application shutdown range, so this process is queried before
        // lower-level ones. Failure is only logged.
        int dwLevel = 0x3ff;
        int dwFlags = 0;
        if (!ExtendedKernel32.INSTANCE.SetProcessShutdownParameters(dwLevel, dwFlags))
            {
            int err = ExtendedKernel32.INSTANCE.GetLastError();
            LOG.warn("Failed to set process shutdown parameters: " + err);
            }   // end if
        // Kept in a field so the callback stays reachable while native code holds its pointer.
        mWNDPROC = new WndProc();
        WinDef.HWND hWnd = new WinDef.HWND();
        hWnd.setPointer(Native.getWindowPointer(pWindow));
        if (LOG.isDebugEnabled())
            {
            LOG.debug("Got native window procedure: " + hWnd.getPointer().toString());
            }   // end if
        if (IS_64_BITS)
            {
            mPrevWndProc64 = setupEventsListener(hWnd);
            mPrevWndProc32 = null;
            }   // end if
        else
            {
            mPrevWndProc64 = null;
            mPrevWndProc32 = setupEventsListener32bits(hWnd);
            }   // end else
        }   // end constructor

    /**
     * Whether this handler is enabled.
     *
     * @return whether handling is enabled.
     */
    public boolean isEnabled()
        {
        return mEnabled;
        }   // end method

    /**
     * Control whether handling is enabled or not.
     *
     * @param pValue value to set for decision to handle or not to handle
     */
    public void setEnabled(boolean pValue)
        {
        mEnabled = pValue;
        }   // end method

    /**
     * SetWindowLong returns the previous procedure as a 32-bit int, which is wrapped in a Pointer
     * for CallWindowProcW. GetWindowLong is read only to log it for comparison.
     */
    private Pointer setupEventsListener32bits(WinDef.HWND pHWnd)
        {
        int prevWndProc = 0;
        if (LOG.isDebugEnabled())
            {
            prevWndProc = ExtendedUser32.INSTANCE.GetWindowLong(pHWnd, ExtendedUser32.GWL_WNDPROC);
            }   // end if
        int result = ExtendedUser32.INSTANCE.SetWindowLong(pHWnd, ExtendedUser32.GWL_WNDPROC, mWNDPROC);
        if (LOG.isDebugEnabled())
            {
            LOG.debug("Setting window proc, result = " + result);
            LOG.debug("Previous window proc        = " + prevWndProc);
            }   // end if
        return new Pointer(result);
        }   // end method

    /**
     * Same as the 32-bit variant, but pointer-sized. The returned previous procedure is what
     * unhandled messages are forwarded to.
     */
    private BaseTSD.LONG_PTR setupEventsListener(WinDef.HWND pHWnd)
        {
        BaseTSD.LONG_PTR prevWndProc = null;
        if (LOG.isDebugEnabled())
            {
            prevWndProc = ExtendedUser32.INSTANCE.GetWindowLongPtr(pHWnd, ExtendedUser32.GWL_WNDPROC);
            }   // end if
        BaseTSD.LONG_PTR result = ExtendedUser32.INSTANCE.SetWindowLongPtr(pHWnd, ExtendedUser32.GWL_WNDPROC, mWNDPROC);
        if (LOG.isDebugEnabled())
            {
            LOG.debug("Setting window proc, result = " + result);
            LOG.debug("Previous window proc        = " + prevWndProc);
            }   // end if
        return result;
        }   // end method

    /**
     * Window procedure intercepting WM_QUERYENDSESSION and passing all other
     * messages on to the previous window procedure.
     */
    private class WndProc implements ExtendedUser32.WNDPROC
    {
    /**
     * Runs on the thread pumping this window's messages. While handling WM_QUERYENDSESSION it
     * blocks for up to CALL_TIMEOUT per listener call.
     */
    public WinDef.LRESULT callback(WinDef.HWND hWnd, WinDef.UINT uMsg,
                                   WinDef.WPARAM wParam, WinDef.LPARAM lParam)
        {
        if (LOG.isTraceEnabled())
            {
            LOG.trace(
                    hWnd + "\t" + uMsg + " (" + Integer.toHexString(uMsg.intValue()) + ")" +
                            "\t\t" + wParam +
                            "\t\t" + lParam + " (" + Long.toHexString(lParam.longValue()) + ")");
            }   // end if
        if ((uMsg.intValue() == ExtendedUser32.WM_QUERYENDSESSION) && mEnabled)
            {
            if (LOG.isDebugEnabled())
                {
                LOG.debug(">> WM_QUERYENDSESSION " + lParam + " (" + Long.toHexString(lParam.longValue()) + ")");
                }   // end if
            // If ENDSESSION_CRITICAL or ENDSESSION_CLOSEAPP is set, the listener is not asked and
            // the application exits.
            boolean canExit = true;
            // neither ENDSESSION_CRITICAL nor ENDSESSION_CLOSEAPP set
            if (((lParam.intValue() & ExtendedUser32.ENDSESSION_CRITICAL) == 0) &&
                    ((lParam.intValue() & ExtendedUser32.ENDSESSION_CLOSEAPP) == 0))
                {
                // Ask the listener whether exiting is OK
                canExit = invokeCanExit(canExit);
                // The veto returns immediately without calling the previous procedure.
                // logOffCancelled is deferred to the event thread so this callback is not held up.
                if (!canExit)
                    {
                    // Schedule logOffCancelled
                    Runnable r = new Runnable()
                    {
                    public void run()
                        {
                        mListener.logOffCancelled();
                        }   // end run
                    };   // end runnable
                    SwingUtilities.invokeLater(r);
                    return ZERO;
                    }   // end if
                }   // end if
            if (canExit)
                {
                // halt skips shutdown hooks, so exitApplication is the only cleanup. halt runs
                // even if exitApplication timed out or threw, and this path never returns.
                invokeExitApplication();
                Runtime.getRuntime().halt(0);
                }   // end if
            }   // end if
        // Other messages, and WM_QUERYENDSESSION while disabled, go to the previous procedure.
        if (IS_64_BITS)
            {
            return ExtendedUser32.INSTANCE.CallWindowProcW(mPrevWndProc64, hWnd.getPointer(), uMsg, wParam, lParam);
            }   // end if
        return ExtendedUser32.INSTANCE.CallWindowProcW(mPrevWndProc32, hWnd.getPointer(), uMsg, wParam, lParam);
        }   // end callback

    /**
     * On timeout, exception or a null answer, pDefault is returned, so a listener slower than
     * CALL_TIMEOUT lets the session end. Failures are passed to errorOccurred.
     */
    protected boolean invokeCanExit(boolean pDefault)
        {
        boolean result = pDefault;
        try
            {
            // call listener in a thread. Wait for some time.
            TimedWorker<Boolean> th = new TimedWorker<Boolean>("canExit -", CALL_TIMEOUT)
            {
            protected Boolean work()
                {
                return mListener.canExit();
                }   // end method
            };   // end inner class
            Boolean canExit = th.getResult();
            if (canExit != null)
                {
                result = canExit;
                }   // end if
            }   // end try
        catch (Throwable t)
            {
            invokeErrorOccurred(t);
            }   // end catch
        return result;
        }   // end method

    /**
     * Timeouts and exceptions are reported rather than rethrown, so the caller still proceeds to
     * halt.
     */
    protected void invokeExitApplication()
        {
        try
            {
            // call listener in a thread. Wait for some time.
            TimedWorker<Void> th = new TimedWorker<Void>("exit -", CALL_TIMEOUT)
            {
            protected Void work()
                {
                mListener.exitApplication();
                return null;
                }   // end method
            };   // end inner class
            th.getResult();
            }   // end try
        catch (Throwable t)
            {
            invokeErrorOccurred(t);
            }   // end catch
        }   // end method

    /**
     * Never throws: failures of the error hook itself are only printed, so nothing propagates back
     * into the window procedure.
     */
    protected void invokeErrorOccurred(final Throwable pThrowable)
        {
        try
            {
            // call listener in a thread. Wait for some time.
            TimedWorker<Void> th = new TimedWorker<Void>("error -", CALL_TIMEOUT)
            {
            protected Void work()
                {
                mListener.errorOccurred(pThrowable);
                return null;
                }   // end method
            };   // end inner class

            th.getResult();
            }   // end try
        catch (Throwable t)
            {
            // No good to re-raise the error
            t.printStackTrace();
            }   // end catch
        }   // end method

    protected void finalize() throws Throwable
        {
        if (LOG.isDebugEnabled())
            {
            LOG.debug("FINALIZE!!!!");
            }   // end if
        super.finalize();
        }   // end method
    }//end class WndProc call back implementation

    /**
     * The events listened for relate to whether applications or users wish to
     * log off or exit an application.
     */
    public interface EndWindowsSessionListener
        {

        /**
         * Invoked when Windows asks whether the session may end.
         * <p>
         * The implementer should answer "true" if the application may be
         * closed.
         *
         * @return whether this application may be closed
         */
        boolean canExit();

        /**
         * Invoked as the application is being closed, before the process is
         * halted.
         * <p>
         * It is the last chance to do some work.
         */
        void exitApplication();

        /**
         * Invoked when the log off procedure was cancelled because
         * {@link #canExit()} answered "false".
         */
        void logOffCancelled();

        /**
         * An error escape hatch.
         * <p>
         * This method is not recommended as an error notifying mechanism.
         * <p>
         * When a {@link Throwable} occurs it will be caught and such a throwable
         * will be passed on to this method.
         */
        void errorOccurred(Throwable pThrowable);
        }   // end interface
    }//end EndWindowsSessionHandler
