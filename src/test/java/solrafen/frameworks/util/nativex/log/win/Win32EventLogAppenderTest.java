/*
 * Checks the Windows event log appender where no event source can be registered. start then leaves
 * it stopped and records an error status on the context. A source left unset reads back as the
 * default constant.
 */
package solrafen.frameworks.util.nativex.log.win;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.status.Status;

import java.util.List;

import org.junit.jupiter.api.Test;

class Win32EventLogAppenderTest {

    @Test
    void doesNotStartWithoutWindows() {
        LoggerContext context = new LoggerContext();
        Win32EventLogAppender<ILoggingEvent> appender = new Win32EventLogAppender<>();
        appender.setContext(context);
        appender.setSource("test");
        appender.start();

        assertFalse(appender.isStarted());
        List<Status> statuses = context.getStatusManager().getCopyOfStatusList();
        // The check relies on the registration failure being the last status added during start.
        Status last = statuses.get(statuses.size() - 1);
        assertEquals(Status.ERROR, last.getLevel());
        assertEquals("Could not register event source.", last.getMessage());
    }

    @Test
    void usesTheDefaultSourceWhenNoneIsSet() {
        Win32EventLogAppender<ILoggingEvent> appender = new Win32EventLogAppender<>();
        appender.setContext(new LoggerContext());
        // Start is called without setSource and its outcome isn't checked, so this holds whether
        // or not registration works.
        appender.start();

        assertEquals(Win32EventLogAppender.DEFAULT_SOLRAFEN_APPLICATION_NAME, appender.getSource());
    }
}
