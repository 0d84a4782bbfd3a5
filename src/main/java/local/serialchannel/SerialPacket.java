/*
 * Holds an interface number and parameter bytes that the packet owns. Constructors copy the input
 * and getParams returns a copy, so callers cannot alter the stored bytes.
 */
package local.serialchannel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SerialPacket {

    public SerialPacket(int deviceInterface, byte[] params) {
        this.deviceInterface = deviceInterface;
        this.params = params != null ? Arrays.copyOf(params, params.length) : null;
    }

    public SerialPacket(int deviceInterface, ByteBuffer params) {
        this.deviceInterface = deviceInterface;
        
        if (params != null) {
            this.params = new byte[params.remaining()];
            // Copies the bytes from the buffer's position to its limit and moves the source
            // buffer's position to its limit.
            params.get(this.params);
        }
        else
            this.params = null;
    }

    public int getDeviceInterface() {
        return deviceInterface;
    }

    public byte[] getParams() {
        return params != null ? Arrays.copyOf(params, params.length) : null;
    }

    public ByteBuffer getParamsAsByteBuffer() {
        // The view shares the stored array but cannot write to it; multi-byte values read from it
        // are decoded little-endian.
        ByteBuffer buffer = ByteBuffer.wrap(params).asReadOnlyBuffer();
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        return buffer;
    }

    private final int deviceInterface;
    private final byte[] params;
}
