/*
 * Tests SerialChannel against a stub port that is configured through a system property before
 * every test. Each test opens the channel first and closes it afterwards. The tests cover a
 * request and its reply, a timeout while the board is held in reset, echoing a packet, and close
 * unblocking a pending receive.
 */
package local.serialchannel;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SerialChannelTest {

    /**
     * JUnit 4 creates a new instance for each test, so each test gets its own channel; the stub
     * property is set later, just before open.
     */
    private final SerialChannel channel = SerialChannel.Factory.newInstance("CH000001");

    @Before
    public void open() throws Exception {
        // The property is cleared after close so one test's port list does not carry into the
        // next.
        System.setProperty("serialchannel.stub.ports", "0403:6037:CH000001:Channel board");
        channel.open();
    }

    @After
    public void close() throws Exception {
        // The close test has already closed this channel, so this second close must not throw.
        channel.close();
        System.clearProperty("serialchannel.stub.ports");
    }

    @Test
    public void aRequestGetsItsReply() throws Exception {
        // The version params are read in order as one byte, an int and a short, seven bytes in
        // all, with nothing left.
        SerialReply version = channel.execureRequest(new SerialRequest(0x02), 1000);
        assertEquals(SerialReply.RESULT_SUCCESS, version.getResult());
        ByteBuffer params = version.getParamsAsByteBuffer();
        params.get(); // run mode
        assertEquals(0x00000a1f, params.getInt());
        assertEquals(104, params.getShort());
        assertFalse(params.hasRemaining());

        // An unknown command fails, and a failed reply carries no params.
        SerialReply refused = channel.execureRequest(new SerialRequest(0x55, new byte[] {1}), 1000);
        assertEquals(3, refused.getResult());
        assertNull(refused.getParams());
    }

    @Test
    public void aBoardHeldInResetTimesOutUntilReleased() throws Exception {
        // While this line is asserted the request gets no reply and runs out its full 300 ms.
        channel.setModeLines(true, false);
        long start = System.nanoTime();
        try {
            channel.execureRequest(new SerialRequest(0x02), 300);
            fail("no timeout");
        } catch (TimeoutException expected) {
        }
        // The check fails if the timeout came early.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(300));

        // Released with the bootloader line asserted, the board starts its bootloader and says so.
        assertEquals(SerialReply.RESULT_SUCCESS, channel.setModeLines(false, true).getResult());
        // After release the board sends a packet on interface 0x7F with the single param byte
        // 0xFF.
        SerialPacket started = channel.receivePacket();
        assertEquals(0x7F, started.getDeviceInterface());
        assertArrayEquals(new byte[] {(byte)0xFF}, started.getParams());
        assertEquals(SerialReply.RESULT_SUCCESS, channel.execureRequest(new SerialRequest(0x13), 300).getResult());
    }

    @Test
    public void aSentPacketComesBack() throws Exception {
        channel.sendWakeup();
        channel.sendPacket(new SerialPacket(0x05, new byte[] {1, 2, 3}));
        SerialPacket back = channel.receivePacket();
        assertEquals(0x05, back.getDeviceInterface());
        assertArrayEquals(new byte[] {1, 2, 3}, back.getParams());
    }

    @Test
    public void closeEndsAWaitingReceiveAndFreesThePort() throws Exception {
        // Opening a port that is already open, or one missing from the stub list, throws
        // SerialChannelException.
        for (String port : new String[] {"CH000001", "NOSUCH01"}) {
            try {
                SerialChannel.Factory.newInstance(port).open();
                fail(port + " opened");
            } catch (SerialChannelException expected) {
            }
        }
        FutureTask<SerialPacket> receive = new FutureTask<>(channel::receivePacket);
        new Thread(receive).start();
        // The sleep lets receivePacket block first; close must then make it fail, and the
        // five-second bound turns a hang into a test failure.
        Thread.sleep(200);
        channel.close();
        try {
            receive.get(5, TimeUnit.SECONDS);
            fail("received after close");
        } catch (ExecutionException ex) {
            assertTrue(ex.getCause() instanceof SerialChannelException);
        }

        // A fresh instance can open the port again only because close released it.
        SerialChannel again = SerialChannel.Factory.newInstance("CH000001");
        again.open();
        again.close();
    }
}
