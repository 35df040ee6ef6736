package solrafen.frameworks.util.nativex.log.linux;

import solrafen.frameworks.util.nativex.type.NativeString;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.spi.DeferredProcessingAware;
import ch.qos.logback.core.status.ErrorStatus;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * A specialized logback-classic appender for Solrafen platform from
 * FASP framework. The appender is shipped within the native library "asplatform"
 * <p>
 * Messages are appended to SysLog according to the level of the logging event.
 */
public class AsSyslogAppender<E> extends AppenderBase<E> {

    /** Strings are passed to the native library as UTF-8 */
    static {
        // This runs when the class initializes, before the library is loaded here, so message
        // strings reach the native side as UTF-8. The property is JVM-wide and affects every JNA
        // user.
        System.setProperty("jna.encoding", "UTF-8");
    }

    /**
     * Construction never throws: load and init failures are kept in mLoadError for start() to
     * report. A null mAsLogLib makes every logging method a no-op.
     */
    private static class AsLog {

        private final String     mAppName;
        private final NativeString  mSyslogName;
        private final AsLogLib   mAsLogLib;
        private final Throwable  mLoadError;
        private int mLoadResult;

        AsLog(String pAppName) {
            AsLogLib logLib = null;
            Throwable loadError = null;
            mAppName = pAppName;
            NativeString syslogName = null;
            try {
                // A null application name passes a null pointer to as_syslog_init, and start()
                // then reports that the default name is used.
                syslogName     = (pAppName == null ? null : new NativeString(pAppName));
                logLib     = Native.loadLibrary("asplatform", AsLogLib.class);
                // Any non-zero result makes start() leave the appender stopped.
                mLoadResult = logLib.as_syslog_init(syslogName == null ? null : syslogName.getPointer());
            } catch ( Throwable t ){
                loadError = t;
            }
            mSyslogName = syslogName;     // prevent garbage collection of the syslog name
            mAsLogLib   = logLib;
            mLoadError  = loadError;
        }

        String getAppName() {
            return mAppName;
        }

        int getLoadResult() {
            return mLoadResult;
        }

        Throwable getLoadError() {
            return mLoadError;
        }

        public void as_log(String pMsg) {
            if ( pMsg == null || mAsLogLib == null ) return;
            // The message goes in as an argument to a fixed "%s" format, so any '%' it contains is
            // printed literally and never read as a conversion.
            mAsLogLib.as_log("%s", pMsg);
        }

        public void as_err(String pMsg) {
            if ( pMsg == null || mAsLogLib == null ) return;
            mAsLogLib.as_err("%s", pMsg);
        }

        public void as_dbg(String pMsg) {
            if ( pMsg == null || mAsLogLib == null ) return;
            mAsLogLib.as_dbg("%s", pMsg);
        }

        public void as_log_cleanup() {
            if ( mAsLogLib != null )
                mAsLogLib.as_log_cleanup();
        }
    }

    /** Functions of the native "asplatform" library */
    private static interface AsLogLib extends Library {
        int  as_syslog_init(final Pointer pAppName);
        void as_log( final String pFmt, final String ... pArgs );
        void as_err( final String pFmt, final String ... pArgs );
        void as_dbg( final String pFmt, final String ... pArgs );
        void as_log_cleanup();
    }

    /** Shared by all instances, like sAsLog, so one instance's stop never runs during another's write */
    private static final Object sLock = new Object();

    /**
     * Shared by all instances of this appender. The first instance to start fixes the application
     * name, and stopping any instance closes it for all of them.
     */
    private static AsLog    sAsLog    = null;

    private Layout<E> mLayout;

    /** Defines Application name of the syslog */
    private String mAppName;

    /** Initialize native AsLog using Application name */
    private static synchronized void _nativeInit(String pAppName) {
        // Later calls reuse the existing AsLog and ignore their own application name.
        if ( sAsLog == null )
            sAsLog = new AsLog(pAppName);
    }

    /** Cleanup native syslog */
    private static synchronized void _nativeDestroy() {
        if ( sAsLog != null ) {
            sAsLog.as_log_cleanup();
            // Other instances then find null in syslog() and stop themselves.
            sAsLog = null;
        }
    }

    @Override
    public void start() {

        // 1. check the platform
        // 2. check for availability of the native library
        int errors = 0;
        String osName = System.getProperty("os.name");
        // Matches "Windows ..." without depending on the case of the first letter.
        if ( osName.indexOf("indows") >= 0 ) {
            addStatus( new ErrorStatus(
                    "Native syslog not available on Windows for appender named \"" + this.name + "\".",
                    this) );
            return;
        }

        // init the native syslog here
        try {
            _nativeInit(mAppName);
        } catch ( Throwable t ) {
            addStatus( new ErrorStatus(
                    "Native syslog couldn't be initialized for appender named \"" + this.name + "\".",
                    this, t) );
            return;
        }

        if ( sAsLog.getLoadError() != null ) {
            addStatus( new ErrorStatus(
                    "Native syslog couldn't be initialized for the appender named \"" + this.name + "\".",
                    this, sAsLog.getLoadError()) );
            errors++;
        } else if ( sAsLog.getLoadResult() != 0 ) {
            addStatus( new ErrorStatus(
                    "Native syslog was not correctly initialized for the appender named \"" + this.name + "\"," +
                            " load result: " + sAsLog.getLoadResult(),
                    this) );
                    errors++;
        } else if ( sAsLog.getAppName() == null ) {
            // A missing application name is only informational; the appender still starts.
            addInfo( "Native syslog was initialized for the appender named \"" + this.name + "\"" +
                    " without an application name. Default will be used (will show as 'java')." );
        } else {
            addInfo( "Native syslog was initialized for the appender named \"" + this.name + "\"" +
                    " with application name: \"" + mAppName + "\"." );
        }

        // 3. start only when the native syslog was initialized without errors
        if ( errors == 0 )
            super.start();
    }

    public void setAppName(String pAppName) {
        this.mAppName  = pAppName;
    }

    /**
     * The <b>Layout</b> property is typically set by configuration script.
     *
     * @param layout layout used to format the events
     */
    public void setLayout(Layout<E> layout) {
        this.mLayout = layout;
    }

    /**
     * This method is called by the
     * {@link ch.qos.logback.core.AppenderBase#doAppend} method.
     *
     * @param pEvent Event to write
     */
    protected void append(final E pEvent) {

        // 1. prevalidation
        if ( !isStarted() ) {
            return;
        }

        // 2. synchronized part
        subAppend(pEvent);
    }


    protected void subAppend(final E pEvent) {
        if ( !isStarted() ) {
            return;
        }

        try {
            // Prepared outside the lock, so only the native write is serialized.
            if ( pEvent instanceof DeferredProcessingAware) {
                ((DeferredProcessingAware)pEvent).prepareForDeferredProcessing();
            }

            // now no matter which thread, only one will write to the syslog
            synchronized(sLock) {
                syslog(pEvent);
            }

        } catch (Throwable ioe) {
            // Any failure, including one thrown by the layout, keeps the appender stopped until
            // start() is called again.
            started = false;
            addStatus( new ErrorStatus("IO failure in appender", this, ioe));
        }
    }

    public void stop() {
        synchronized(sLock) {
            _nativeDestroy();
        }
        super.stop();
    }

    protected void syslog(final E pEvent) {
        // Reached after any instance has run stop().
        if ( sAsLog == null ) {
            started = false;
            addStatus( new ErrorStatus("Native syslog closed. Closing appender " + this.name, this) );
            return;
        }

        String message = null;
        if ( mLayout == null ) {
            message = ( pEvent instanceof ILoggingEvent ?
                    ((ILoggingEvent)pEvent).getFormattedMessage() : String.valueOf(pEvent) );
        } else {
            message = mLayout.doLayout(pEvent);
        }

        // Events that are not ILoggingEvent are logged as INFO.
        final Level level =
                pEvent instanceof ILoggingEvent ? ((ILoggingEvent)pEvent).getLevel() : Level.INFO;
                // TRACE and DEBUG go to as_dbg, INFO and WARN to as_log, and ERROR to as_err. OFF,
                // or any other level value, is dropped.
                switch ( level.toInt() ) {
                case Level.TRACE_INT:
                case Level.DEBUG_INT: sAsLog.as_dbg(message);
                break;
                case Level.INFO_INT:
                case Level.WARN_INT: sAsLog.as_log(message);
                break;
                case Level.ERROR_INT: sAsLog.as_err(message);
                break;
                case Level.OFF_INT: break;
                }
    }

}
