/*
 * Stand-in for the native library "asplatform" that AsSyslogAppender loads: it writes the
 * appender's messages to the system log through syslog(3).
 */
#include <stdarg.h>
#include <syslog.h>

int as_syslog_init(const char *name)
{
    openlog(name, LOG_PID, LOG_USER);
    return 0;
}

void as_dbg(const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    vsyslog(LOG_DEBUG, fmt, ap);
    va_end(ap);
}

void as_log(const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    vsyslog(LOG_INFO, fmt, ap);
    va_end(ap);
}

void as_err(const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    vsyslog(LOG_ERR, fmt, ap);
    va_end(ap);
}

void as_log_cleanup(void)
{
    closelog();
}
