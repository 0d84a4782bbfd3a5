/*
 * Describes a command for the device: an interface number masked to seven bits, a command masked
 * to one byte, and optional parameter bytes. Constructors that omit the interface use 0x7F.
 */
package local.serialchannel;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SerialRequest {

    public SerialRequest(int deviceInterface, int command, byte[] params) {
        // Masking keeps only the low bits, e.g. interface 0x85 becomes 0x05 and command 0x1FF
        // becomes 0xFF.
        this.deviceInterface = deviceInterface & 0x7F;
        this.command = command & 0xFF;
        this.params = params != null ? Arrays.copyOf(params, params.length) : null;
    }

    public SerialRequest(int command, byte[] params) {
        this.deviceInterface = 0x7F;
        this.command = command & 0xFF;
        // This array is stored as given, so later changes by the caller show up in the request.
        this.params = params;
    }

    public SerialRequest(int deviceInterface, int command, ByteBuffer params) {
        this.deviceInterface = deviceInterface & 0x7F;
        this.command = command & 0xFF;

        // params must not be null here; its remaining bytes are copied and its position moves to
        // the limit.
        this.params = new byte[params.remaining()];
        params.get(this.params);
    }

    public SerialRequest(int command, ByteBuffer params) {
        this.deviceInterface = 0x7F;
        this.command = command & 0xFF;

        this.params = new byte[params.remaining()];
        params.get(this.params);
    }

    public SerialRequest(int command) {
        this.deviceInterface = 0x7F;
        this.command = command & 0xFF;
        this.params = null;
    }
    
    public int getCommand() {
        return command;
    }

    public int getDeviceInterface() {
        return deviceInterface;
    }

    public byte[] getParams() {
        return params != null ? Arrays.copyOf(params, params.length) : null;
    }

    /**
     * Writes at the buffer's current position and advances it; the buffer needs room for all
     * params bytes, or put throws BufferOverflowException.
     */
    public void putParamsToByteBuffer(ByteBuffer buffer) {
        if (params != null)
            buffer.put(params);
    }

    // Fields
    private final int deviceInterface;
    private final int command;
    private final byte[] params;
}
