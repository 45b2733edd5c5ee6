/*
 * Unchecked exception used for connection, I/O and protocol failures, built from a cause, a
 * message, or both.
 */
package au.com.daldarex.solar;

import com.workplacesystems.utilsj.UtilsjException;

@SuppressWarnings("serial")
public class ChecksumException extends UtilsjException {

    public ChecksumException(Exception ex) {
        super(ex);
    }

    public ChecksumException(String message) {
        super(message);
    }

    public ChecksumException(String message, Exception ex) {
        super(message, ex);
    }
}
