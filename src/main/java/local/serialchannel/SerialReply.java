/*
 * Carries the outcome of a request: a result code, where zero means success, and parameter bytes.
 * Stored bytes are copied in and copied out.
 */
package local.serialchannel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SerialReply {

    public static final int RESULT_SUCCESS = 0;

    public SerialReply(int result, byte[] params) {
        this.result = result;

        // On any non-zero result the given params are dropped, so getParams returns null, e.g.
        // result 3 with four bytes keeps none.
        if (result == SerialReply.RESULT_SUCCESS)
            this.params = params != null ? Arrays.copyOf(params, params.length) : null;
        else
            this.params = null;
    }

    public SerialReply(int result, ByteBuffer params) {
        this.result = result;

        if (result == SerialReply.RESULT_SUCCESS) {
            if (params != null) {
                this.params = new byte[params.remaining()];
                // Copies the remaining bytes and moves the source buffer's position to its limit.
                params.get(this.params);
            }
            else
                this.params = null;
        }
        else
            this.params = null;
    }

    public byte[] getParams() {
        return params != null ? Arrays.copyOf(params, params.length) : null;
    }

    public ByteBuffer getParamsAsByteBuffer() {
        // Multi-byte reads from this read-only view are little-endian.
        ByteBuffer buffer = ByteBuffer.wrap(params).asReadOnlyBuffer();
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        return buffer;
    }

    public int getResult() {
        return result;
    }

    private final int result;
    private final byte[] params;
}
