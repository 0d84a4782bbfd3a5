/*
 * SerialChannelException subtype, with an optional message, that callers can catch on its own.
 */
package local.serialchannel;

public class TimeoutException extends SerialChannelException {
    public TimeoutException() {
    }
    public TimeoutException(String message) {
        super(message);
    }
}
