/*
 * Drives an AVR board over a serial channel. Each command method builds a little-endian parameter
 * buffer, sends it through execute as one request and waits for the reply, turning any result but
 * success into an exception. Apart from that, connect opens the channel and starts a daemon thread
 * running receivePackets, which turns each packet on interface 0x7F into a run-mode event for the
 * listeners. disconnect closes the channel and joins that thread, so it needs a prior connect:
 * packetThread is set only there.
 */
package local.avrdevice.impl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import local.avrdevice.AVRDevice;
import local.avrdevice.AVRDeviceEvent;
import local.avrdevice.AVRDeviceListener;
import local.avrdevice.AVRDeviceRunModeEvent;
import local.avrdevice.AVRDeviceVersionInfo;
import local.serialchannel.SerialChannel;
import local.serialchannel.SerialChannelException;
import local.serialchannel.SerialPacket;
import local.serialchannel.SerialReply;
import local.serialchannel.SerialRequest;

public class AVRDeviceImpl implements AVRDevice {

    public AVRDeviceImpl(String portName) {
        channel = SerialChannel.Factory.newInstance(portName);
    }

    @Override
    public void addDeviceListener(AVRDeviceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void connect() throws SerialChannelException {
        // Opened before the thread starts, so the first receivePacket reads from an open channel.
        channel.open();
        packetThread = new Thread(new Runnable() {

            @Override
            public void run() {
                receivePackets();
            }
        }, "AVRDevice packets");
        // A daemon thread does not keep the JVM running if disconnect is never called.
        packetThread.setDaemon(true);
        packetThread.start();
    }

    @Override
    public void disconnect() throws SerialChannelException {
        // Closing the channel ends the packet loop.
        channel.close();
        try {
            // Waits until receivePackets has returned, so no listener is called after disconnect
            // returns.
            packetThread.join();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping, so callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new SerialChannelException(ex);
        }
    }

    @Override
    public void resetDevice() throws SerialChannelException {
        execute(CMD_RESET, null);
    }

    @Override
    public AVRDeviceVersionInfo queryDeviceVersion() throws SerialChannelException {
        ByteBuffer params = execute(CMD_QUERY_VERSION, null).getParamsAsByteBuffer();
        // Reads 1 + 4 + 2 = 7 bytes in the order run mode, hardware, software, in the byte order
        // of the buffer the reply gives; fewer than 7 bytes throws BufferUnderflowException. The
        // mask turns a sign-extended byte back into 0..255, e.g. 0xFF read as -1 becomes 255.
        final int run_mode = params.get() & 0xFF;
        // Taken as a plain int with no mask, so a value with its top bit set comes out negative.
        final int hw_version = params.getInt();
        // Masked to 0..65535.
        final int sw_version = params.getShort() & 0xFFFF;
        return new AVRDeviceVersionInfo(run_mode, hw_version, sw_version);
    }

    @Override
    public void bootloaderWriteBuffer(int bufferOffset, byte[] data, int dataOffset, int length) throws SerialChannelException {
        // Params are a 16-bit buffer offset, then the bytes: offset 0x0100 with 3 data bytes gives
        // 5 bytes 00 01 d0 d1 d2. The cast keeps only the low 16 bits of the offset, and put
        // throws if dataOffset + length runs past data.
        execute(CMD_WRITE_BUFFER, newParams(2 + length).putShort((short)bufferOffset).put(data, dataOffset, length));
    }

    @Override
    public void bootloaderWritePage(int addressSpace, int page) throws SerialChannelException {
        execute(CMD_WRITE_PAGE, pageParams(addressSpace, page));
    }

    @Override
    public void bootloaderErasePage(int addressSpace, int page) throws SerialChannelException {
        execute(CMD_ERASE_PAGE, pageParams(addressSpace, page));
    }

    @Override
    public byte[] bootloaderReadLockFuse() throws SerialChannelException {
        // Returns the reply's parameter bytes unparsed.
        return execute(CMD_READ_LOCK_FUSE, null).getParams();
    }

    @Override
    public void bootloaderBoot() throws SerialChannelException {
        execute(CMD_BOOT, null);
    }

    /**
     * Sends one request on the default interface; any result but success throws.
     */
    private SerialReply execute(int command, ByteBuffer params) throws SerialChannelException {
        // params.array() is the whole backing array, not just the part written, so every buffer
        // passed here must be allocated to exactly the bytes it holds, as the newParams sizes in
        // this class are.
        SerialRequest request = params != null ? new SerialRequest(command, params.array()) : new SerialRequest(command);
        SerialReply reply;
        try {
            // Blocks for at most REQUEST_TIMEOUT waiting for the reply; an interrupt while waiting
            // becomes a SerialChannelException with the interrupt flag restored.
            reply = channel.execureRequest(request, REQUEST_TIMEOUT);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new SerialChannelException(ex);
        }
        if (reply.getResult() != SerialReply.RESULT_SUCCESS) {
            // A refused erase, for example, gives "Command 0x12 failed with result N", where N is
            // the board's result code.
            throw new SerialChannelException(String.format("Command 0x%02x failed with result %d", command, reply.getResult()));
        }
        return reply;
    }

    private static ByteBuffer newParams(int size) {
        // Little-endian, so 16-bit values go low byte first.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer pageParams(int addressSpace, int page) {
        // Three bytes: the low byte of the address space, then the page as 16 bits, so space 1 and
        // page 0x0203 give 01 03 02.
        return newParams(3).put((byte)addressSpace).putShort((short)page);
    }

    /**
     * Hands every run-mode packet to the listeners until the channel is closed.
     */
    private void receivePackets() {
        try {
            while (true) {
                SerialPacket packet = channel.receivePacket();
                // Packets on any other interface are dropped; only the interface number decides
                // the event, and the packet's content is not read.
                if (packet.getDeviceInterface() == DEVICE_INTERFACE) {
                    // One event object is shared by all listeners of this packet.
                    AVRDeviceEvent event = new AVRDeviceRunModeEvent(this);
                    // The copy-on-write list lets addDeviceListener run from another thread while
                    // this loop iterates.
                    for (AVRDeviceListener listener : listeners) {
                        listener.deviceEventReceived(event);
                    }
                }
            }
        } catch (SerialChannelException ex) {
            // The channel was closed
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    // Fields
    private final SerialChannel channel;
    private final List<AVRDeviceListener> listeners = new CopyOnWriteArrayList<AVRDeviceListener>();
    private Thread packetThread;

    /**
     * Only packets with this interface number become events.
     */
    private static final int DEVICE_INTERFACE = 0x7F;
    /**
     * Passed to execureRequest as the wait limit for each reply.
     */
    private static final int REQUEST_TIMEOUT = 1000;

    /**
     * Command codes sent as the request's command; execute prints a failed one in hex.
     */
    private static final int CMD_RESET = 0x01;
    private static final int CMD_QUERY_VERSION = 0x02;
    private static final int CMD_WRITE_BUFFER = 0x10;
    private static final int CMD_WRITE_PAGE = 0x11;
    private static final int CMD_ERASE_PAGE = 0x12;
    private static final int CMD_READ_LOCK_FUSE = 0x13;
    private static final int CMD_BOOT = 0x14;
}
