/*
 * Sends every message to commons-logging under the AbstractConnection category and, when keepTrace
 * is set, also appends it with a line separator to an in-memory trace that getTrace returns. Each
 * AbstractConnection builds its own, so the trace covers that connection's whole life.
 */
package au.com.daldarex.solar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class TraceLog {
    private static final Log LOG = LogFactory.getLog(AbstractConnection.class);
    private static final String LINE_SEPARATOR =
            System.getProperty("line.separator");

    private final StringBuilder trace = new StringBuilder();

    private final boolean keepTrace;

    TraceLog(boolean keepTrace) {
        this.keepTrace = keepTrace;
    }

    void error(String message) {
        LOG.error(message);
        appendTrace(message);
    }

    void warn(String message) {
        LOG.warn(message);
        appendTrace(message);
    }

    void info(String message) {
        LOG.info(message);
        appendTrace(message);
    }

    void debug(String message) {
        LOG.debug(message);
        appendTrace(message);
    }

    void trace(String message) {
        LOG.trace(message);
        appendTrace(message);
    }

    boolean isTraceEnabled() {
        // True when either the logger would print trace messages or the trace is being kept.
        return LOG.isTraceEnabled() || keepTrace;
    }

    /**
     * Whether a debug dump, which is written at trace level, would be kept anywhere.
     */
    boolean isDebugEnabled() {
        return isTraceEnabled();
    }

    private void appendTrace(String message) {
        if (keepTrace) {
            // The kept trace only grows; nothing here clears it.
            trace.append(message).append(LINE_SEPARATOR);
        }
    }

    String getTrace() {
        return trace.toString();
    }

}
