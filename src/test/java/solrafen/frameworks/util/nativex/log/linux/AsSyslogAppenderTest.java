/*
 * Checks that the syslog appender sends one message per logged event to the Unix socket /dev/log.
 * The test binds its own stream server there. It configures a fresh logback context from inline
 * XML and logs at four levels. Only then does it accept the appender's connection and read back
 * NUL-terminated messages, comparing their priority prefix and their tag and text. The socket file
 * is deleted and the context stopped in nested finally blocks.
 */
package solrafen.frameworks.util.nativex.log.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.util.LogbackMDCAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class AsSyslogAppenderTest {

    /**
     * Routes only the logger syslog.test at DEBUG to the appender under the name syslog-test. The
     * pattern sends level and message with nothing else, so the expected strings below stay exact.
     */
    private static final String CONFIG =
            "<configuration>"
            + "<appender name='SYSLOG' class='solrafen.frameworks.util.nativex.log.linux.AsSyslogAppender'>"
            + "<appName>syslog-test</appName>"
            + "<layout class='ch.qos.logback.classic.PatternLayout'><pattern>%level %msg</pattern></layout>"
            + "</appender>"
            + "<logger name='syslog.test' level='DEBUG'><appender-ref ref='SYSLOG'/></logger>"
            + "</configuration>";

    /** glibc's syslog falls back to a stream socket at /dev/log and ends each message with a NUL. */
    private static List<String> read(SocketChannel pChannel, int pCount) throws Exception {
        // Bytes after the last NUL of one read stay in message and are joined with the next read,
        // so a message split across reads still comes out whole.
        List<String> result = new ArrayList<>();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        // Stops once pCount messages are collected or the peer closes. If one read holds more
        // messages than asked for, all of them are kept. A final message without a NUL is dropped.
        while (result.size() < pCount && pChannel.read(buffer) >= 0) {
            buffer.flip();
            while (buffer.hasRemaining()) {
                byte b = buffer.get();
                if (b == 0) {
                    result.add(message.toString(StandardCharsets.UTF_8));
                    message.reset();
                } else {
                    message.write(b);
                }
            }
            // clear readies the buffer for the next read, after flip and the drain loop above.
            buffer.clear();
        }
        return result;
    }

    @Test
    @Timeout(30)
    void writesEachLevelToTheSystemLog() throws Exception {
        Path socket = Path.of("/dev/log");
        LoggerContext context = new LoggerContext();
        // The context is built directly rather than by logback's own startup, so it gets its MDC
        // adapter here.
        context.setMDCAdapter(new LogbackMDCAdapter());
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(socket));
            // Deletes only the socket bound here; a system's own /dev/log makes bind fail above.
            try {
                JoranConfigurator configurator = new JoranConfigurator();
                configurator.setContext(context);
                configurator.doConfigure(new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8)));
                Logger logger = context.getLogger("syslog.test");
                // Logging happens before accept. The appender's connection waits in the listen
                // backlog, and its bytes stay buffered in the socket until read.
                logger.debug("one");
                logger.info("two");
                logger.warn("three");
                // The %s must arrive literally, showing the message text is not used as a format
                // string.
                logger.error("four 100%s");

                try (SocketChannel channel = server.accept()) {
                    List<String> messages = read(channel, 4);
                    String tag = " syslog-test[" + ProcessHandle.current().pid() + "]: ";
                    // Syslog priority is facility times 8 plus severity. For facility user, DEBUG
                    // gives 8+7=15, INFO 14 and ERROR 11. WARN is expected at the same priority as
                    // INFO.
                    assertEquals(List.of("<15>", "<14>", "<14>", "<11>"), messages.stream().map(m -> m.substring(0, 4)).toList());
                    // substring(19) skips the four-character priority and the 15-character
                    // timestamp, so each message starts at the space before the tag.
                    assertEquals(List.of(tag + "DEBUG one", tag + "INFO two", tag + "WARN three", tag + "ERROR four 100%s"),
                            messages.stream().map(m -> m.substring(19)).toList());
                }
            } finally {
                // A Unix socket file stays on disk after its channel closes, so without this the
                // next run's bind would fail.
                Files.delete(socket);
            }
        } finally {
            context.stop();
        }
    }
}
