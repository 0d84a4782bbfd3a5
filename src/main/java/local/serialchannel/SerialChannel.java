/*
 * Declares the operations on one serial port. The factory returns a channel bound to a port name,
 * which the caller opens, then uses through request, packet, wakeup and mode-line calls, and
 * finally closes.
 */
package local.serialchannel;

import local.serialchannel.impl.SerialChannelImpl;

public interface SerialChannel {
    public static final class Factory {
        /**
         * Each call builds a new channel; the port itself is opened only when open is called.
         */
        public static SerialChannel newInstance(String portName) {
            return new SerialChannelImpl(portName);
        }
        
        // Forbidden
        private Factory() {}
    }

    public void open() throws SerialChannelException;
    public void close() throws SerialChannelException;
    public SerialReply setModeLines(boolean reset, boolean bootloader) throws SerialChannelException;
    public SerialReply execureRequest(SerialRequest request, int timeout) throws SerialChannelException, InterruptedException;
    public void sendPacket(SerialPacket packet) throws SerialChannelException, InterruptedException;
    public void sendWakeup() throws SerialChannelException, InterruptedException;
    public SerialPacket receivePacket() throws SerialChannelException, InterruptedException;
}
