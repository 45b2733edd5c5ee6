// Stand-in for UtilsJ's UtilsjException (served utilsj 1.1.0 lacks Handler/addHandler): an unchecked exception reported to registered handlers.
package com.workplacesystems.utilsj;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UtilsjException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** Receives every UtilsjException as it is created. */
    public interface Handler {
        void handle(UtilsjException exception);
    }

    private static final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

    public static void addHandler(Handler handler) {
        handlers.add(handler);
    }

    public UtilsjException(Exception cause) {
        super(cause);
        report();
    }

    public UtilsjException(String message) {
        super(message);
        report();
    }

    public UtilsjException(String message, Exception cause) {
        super(message, cause);
        report();
    }

    private void report() {
        for (Handler handler : handlers) {
            handler.handle(this);
        }
    }
}
