package local.avrdevice;

import local.avrdevice.impl.AVRDeviceImpl;
import local.serialchannel.SerialChannelException;

/**
 * The AVR board behind a serial channel: its application and its bootloader commands.
 */
public interface AVRDevice {
    public static final class Factory {
        /**
         * Each call builds a new, unconnected device over a new channel for the named port.
         */
        public static AVRDevice newInstance(String portName) {
            return new AVRDeviceImpl(portName);
        }

        // Forbidden
        private Factory() {}
    }

    /**
     * Listeners are called on the packet-reading thread.
     */
    public void addDeviceListener(AVRDeviceListener listener);

    /**
     * Opens the channel and starts reading the packets the board sends.
     */
    public void connect() throws SerialChannelException;
    /**
     * Closes the channel and waits for the packet-reading thread to end; call it only after
     * connect.
     */
    public void disconnect() throws SerialChannelException;

    /**
     * The board restarts into its bootloader and tells so with a run-mode event.
     */
    public void resetDevice() throws SerialChannelException;
    public AVRDeviceVersionInfo queryDeviceVersion() throws SerialChannelException;

    /**
     * Copies length bytes of data, from dataOffset on, into the board's page buffer at
     * bufferOffset. The offset is sent as 16 bits.
     */
    public void bootloaderWriteBuffer(int bufferOffset, byte[] data, int dataOffset, int length) throws SerialChannelException;
    /**
     * The address space is sent as one byte and the page as 16 bits.
     */
    public void bootloaderWritePage(int addressSpace, int page) throws SerialChannelException;
    public void bootloaderErasePage(int addressSpace, int page) throws SerialChannelException;
    public byte[] bootloaderReadLockFuse() throws SerialChannelException;
    /**
     * The board starts its application and tells so with a run-mode event.
     */
    public void bootloaderBoot() throws SerialChannelException;
}
