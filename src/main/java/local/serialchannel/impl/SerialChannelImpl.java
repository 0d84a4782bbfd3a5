/*
 * Implements the channel by passing each operation to a native method, using the port name given
 * at construction. A read-write lock orders the calls. Open and the final cleanup take the
 * exclusive write lock, so they wait until every call holding the read lock has finished. Sends,
 * receives, requests, wakeups and mode-line changes take the shared read lock and may run at the
 * same time on different threads. Loading the class loads the native library and runs the native
 * static initializer.
 */
package local.serialchannel.impl;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import local.serialchannel.SerialChannel;
import local.serialchannel.SerialChannelException;
import local.serialchannel.SerialPacket;
import local.serialchannel.SerialReply;
import local.serialchannel.SerialRequest;

public class SerialChannelImpl implements SerialChannel {

    public SerialChannelImpl(String portName) {
        this.portName = portName;
    }
    @Override
    public void open() throws SerialChannelException  {
        // The write lock keeps every other operation out while the native open runs.
        lock.writeLock().lock();
        try {
            open_Native(portName);
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void close() throws SerialChannelException {
        // close_Native runs under the shared read lock, so it does not wait for calls still in
        // progress; cleanup_Native then takes the write lock, which waits until every read-lock
        // holder has left before resources are released.
        lock.readLock().lock();
        try {
            close_Native();
        }
        finally {
            lock.readLock().unlock();
        }
        
        lock.writeLock().lock();
        try {
            cleanup_Native();
        }
        finally {
            lock.writeLock().unlock();
        }
    }
    
    @Override
    public SerialReply setModeLines(boolean reset, boolean bootloader) throws SerialChannelException {
        // Read lock only, so a mode-line change can overlap with sends and receives on other
        // threads.
        lock.readLock().lock();
        try {
            return setModeLines_Native(reset, bootloader);
        }
        finally {
            lock.readLock().unlock();
        }

    }

    @Override
    public SerialReply execureRequest(SerialRequest request, int timeout) throws SerialChannelException, InterruptedException {
        lock.readLock().lock();
        try {
            // Passes the request and timeout unchanged to native code, which may throw
            // InterruptedException while waiting.
            return excuteRequest_Native(request, timeout);
        }
        finally {
            lock.readLock().unlock();
        }

    }

    @Override
    public void sendPacket(SerialPacket packet) throws SerialChannelException, InterruptedException {
        lock.readLock().lock();
        try {
            sendPacket_Native(packet);
        }
        finally {
            lock.readLock().unlock();
        }

    }

    @Override
    public void sendWakeup() throws SerialChannelException, InterruptedException {
        lock.readLock().lock();
        try {
            sendWakeup_Native();
        }
        finally {
            lock.readLock().unlock();
        }
    }
    
    @Override
    public SerialPacket receivePacket() throws SerialChannelException, InterruptedException {
        lock.readLock().lock();
        try {
            return receivePacket_Native();
        }
        finally {
            lock.readLock().unlock();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs the same close and cleanup steps when the object is collected without an explicit
        // close.
        this.close();
        super.finalize();
    }

    // Native methods
    private native void open_Native(String portName) throws SerialChannelException;
    private native void close_Native() throws SerialChannelException;
    private native void cleanup_Native() throws SerialChannelException;

    public native SerialReply setModeLines_Native(boolean reset, boolean bootloader) throws SerialChannelException;
    private native SerialReply excuteRequest_Native(SerialRequest request, int timeout) throws SerialChannelException, InterruptedException;
    public native void sendPacket_Native(SerialPacket packet) throws SerialChannelException, InterruptedException;
    public native void sendWakeup_Native() throws SerialChannelException, InterruptedException;
    public native SerialPacket receivePacket_Native() throws SerialChannelException, InterruptedException;
    /**
     * Called from the static initializer below, after the library has been loaded, because no
     * native method can run before that.
     */
    private static native void staticInit_Native();

    // Static initialization
    static {
        // Load native code
        SerialChannelNativeLoader.loadNativeCode();

        // Initialize static part of native code
        staticInit_Native();
    }

    // Fields
    private final String portName;
    private int     handle = -1;
    /**
     * Each channel has its own non-fair lock, so separate channels never block each other.
     */
    private final   ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
}
