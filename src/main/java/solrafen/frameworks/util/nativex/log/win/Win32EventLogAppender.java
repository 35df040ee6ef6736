/*
 * Writes logback events to the Windows Event Log through a handle that is registered on start and
 * released on stop or finalize. Registration creates the source's registry key under the
 * Application log and then calls RegisterEventSource, so start must succeed before append writes
 * anything. Each event is formatted by the layout, or else by its formatted message or
 * String.valueOf. Its level is then mapped to an event type and a category and reported with a
 * single substitution string. A Win32 failure while reporting stops the appender.
 */
package solrafen.frameworks.util.nativex.log.win;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.status.ErrorStatus;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;

/**
 * A specialized logback-classic appender for the native Windows
 * Event Log.
 * <p>
 * This appender takes an absolute path to a messages file (mc, dll or exe)
 * that is used by an event reader to resolve the messages and is stored in the
 * Windows Registry.
 *
 */
public class Win32EventLogAppender<E> extends AppenderBase<E> {

    /**
     * Used when setSource receives null or a string that is blank after trimming, and when no
     * source was set before start.
     */
    public static final String DEFAULT_SOLRAFEN_APPLICATION_NAME = "asperascp";

    /**
     * When null, subAppend builds the message from the event itself instead of calling doLayout.
     */
    protected Layout<E>     _layout;

    /**
     * Stays null until setSource runs; registerEventSource then falls back to the default name.
     */
    private String          _source         = null;
    private String          _server         = null;
    private String          _messageFile    = null;
    /**
     * Non-null only between a successful registration and the next successful close.
     */
    private WinNT.HANDLE    _handle         = null;

    public Layout<E> getLayout() {
        return _layout;
    }

    public void setLayout(Layout<E> layout) {
        _layout = layout;
    }

    /**
     * Example: "  app  " is stored as "app", while null or "   " is stored as
     * DEFAULT_SOLRAFEN_APPLICATION_NAME.
     */
    public void setSource(String pSource) {
        if ( pSource != null )
            pSource = pSource.trim();
        if ( pSource == null || pSource.length() == 0 )
            pSource = DEFAULT_SOLRAFEN_APPLICATION_NAME;
        _source = pSource;
    }

    public String getSource() {
        return _source;
    }

    public void setMessageFile(String pMsgFile) {
        if ( pMsgFile != null )
            pMsgFile = pMsgFile.trim();
        // A null path is kept, and then no EventMessageFile value is written.
        _messageFile = pMsgFile;
    }

    public String getMessageFile() {
        return _messageFile;
    }

    public void setServer(String pServer) {
        if ( pServer != null )
            pServer = pServer.trim();
        _server = pServer;
    }

    public String getServer() {
        return _server;
    }

    protected void append(E eventObject) {
        // 1. prevalidation
        if (!isStarted()) {
            return;
        }

        // 2. synchronized part
        subAppend(eventObject);
    }


    /*
     * (non-Javadoc)
     *
     * @see ch.qos.logback.core.AppenderBase#start()
     */
    @Override
    public synchronized void start() {
        // If registration fails, super.start is skipped, so isStarted stays false and append drops
        // every event.
        if ( registerEventSource() )
            super.start();
    }

    /*
     * (non-Javadoc)
     *
     * @see ch.qos.logback.core.AppenderBase#stop()
     */
    @Override
    public synchronized void stop() {
        close();
        super.stop();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#finalize()
     */
    @Override
    public void finalize() {
        close();
    }

    /*
     * Called to close this appender and to release all resources.
     */
    private void close() {
        // The handle is cleared only after deregistration succeeds, so a failure throws and leaves
        // it set.
        if(_handle != null) {
            if (!Advapi32.INSTANCE.DeregisterEventSource(_handle)) {
                throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
            } else {
                _handle = null;
            }
        }
    }

    private boolean registerEventSource() {

        // Releases any handle from an earlier start, so repeated starts do not keep two handles
        // open.
        close();
        try {
            if ( _source == null ) {
                addError("No source application defined.");
                setSource(null);
            }
            // The field is assigned only when the static overload returns; on any throw it keeps
            // the null left by close.
            _handle = registerEventSource(_server, _source, _messageFile);
            return true;

        } catch ( Throwable e ) {
            addError("Could not register event source.", e);
            close();
            return false;
        }
    }

    protected void subAppend(E event) {
        if ( !isStarted() ) {
            return;
        }

        try {

            // If started without a handle, registration is retried, and the event is dropped when
            // that fails.
            if ( _handle == null && !registerEventSource() )
                return;

            String message = null;
            if ( _layout == null ) {
                message =
                        ( event instanceof LoggingEvent ?
                                ((LoggingEvent)event).getFormattedMessage() : String.valueOf(event) );
            } else {
                message = _layout.doLayout(event);
            }

            final Level level =
                    event instanceof LoggingEvent ? ((LoggingEvent)event).getLevel() : Level.INFO;

                    // reportEvent signals failure with Win32Exception, which is the only exception
                    // caught below.
                    reportEvent(message, level);

        } catch (Win32Exception ioe) {
            // Clearing started makes append and subAppend ignore all later events until a new
            // start.
            started = false;
            addStatus( new ErrorStatus("Win32 failure in appender", this, ioe));
        }
    }

    private static WinNT.HANDLE registerEventSource(String server, String source, String pMsgFile) {
        // Each source gets its own subkey of the Application event log, named after the source
        // string.
        final String eventSourceKeyPath = "SYSTEM\\CurrentControlSet\\Services\\EventLog\\Application\\" + source;
        // The values are written only when this call creates the key, so an existing key's
        // settings are left as they are.
        if ( Advapi32Util.registryCreateKey(WinReg.HKEY_LOCAL_MACHINE, eventSourceKeyPath) ) {
            Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, eventSourceKeyPath, "TypesSupported", 0x7);
            // getEventLogCategory returns values from 1 to 5.
            Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, eventSourceKeyPath, "CategoryCount", 0x6);
            if ( pMsgFile != null )
                Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, eventSourceKeyPath, "EventMessageFile", pMsgFile);
        }
        // A null server registers against the local computer.
        WinNT.HANDLE h = Advapi32.INSTANCE.RegisterEventSource(server, source);
        if(h == null) {
            throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
        }
        return h;
    }

    private void reportEvent(String message, Level priority) {
        int messageID = 0x1000; // this id is defined in messages file
        // The whole formatted message is the single string, matching the substitution count of 1
        // passed below.
        String[] buffer = { message };
        if (!Advapi32.INSTANCE.ReportEvent(
                _handle, /* event log handle */
                getEventLogType(priority), /* event type */
                getEventLogCategory(priority), /* category */
                messageID, /* event identifier */
                null, /* no user security identifier */
                1, /* number of substitution strings */
                0, /* no binary data */
                buffer, /* string array */
                null /* no data */
                )) {
            throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
        }
    }

    /**
     * Uses logback thresholds: TRACE and DEBUG give 0, INFO gives information, WARN gives warning,
     * and ERROR or higher gives error. For example, WARN_INT 30000 passes the INFO and WARN checks
     * but not ERROR_INT 40000.
     */
    private static int getEventLogType(Level pLevel) {
        final int priority = pLevel.toInt();
        // Stays 0 (the value of EVENTLOG_SUCCESS) for levels below INFO.
        int type = 0;

        if ( priority >= Level.INFO_INT ) {
            type = WinNT.EVENTLOG_INFORMATION_TYPE;
            if ( priority >= Level.WARN_INT ) {
                type = WinNT.EVENTLOG_WARNING_TYPE;
                if ( priority >= Level.ERROR_INT ) {
                    type = WinNT.EVENTLOG_ERROR_TYPE;
                }
            }
        }
        return type;
    }

    /**
     * Maps TRACE and anything lower to 1, DEBUG to 2, INFO to 3, WARN to 4, and ERROR or higher to
     * 5. For example, DEBUG_INT 10000 passes only the first check, which gives 2.
     */
    private static int getEventLogCategory(Level pLevel) {
        final int priority = pLevel.toInt();
        int category = 1;

        if ( priority >= Level.DEBUG_INT ) {
            category = 2;
            if ( priority >= Level.INFO_INT ) {
                category = 3;
                if ( priority >= Level.WARN_INT ) {
                    category = 4;
                    if ( priority >= Level.ERROR_INT ) {
                        category = 5;
                    }
                }
            }
        }
        return category;
    }


}
