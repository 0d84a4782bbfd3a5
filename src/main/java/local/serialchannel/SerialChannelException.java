/*
 * Checked exception thrown by channel and enumerator operations, with the usual message and cause
 * constructors; TimeoutException extends it.
 */
package local.serialchannel;

public class SerialChannelException extends Exception {

    public SerialChannelException(Throwable cause) {
        super(cause);
    }

    public SerialChannelException(String message, Throwable cause) {
        super(message, cause);
    }

    public SerialChannelException(String message) {
        super(message);
    }
    
    public SerialChannelException() {
        super();
    }
}
