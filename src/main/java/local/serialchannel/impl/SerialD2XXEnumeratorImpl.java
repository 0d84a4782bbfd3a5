/*
 * Provides a single enumerator instance, created when the class initializes after the native
 * library is loaded. getD2XXPort forwards to a static native method, so its result does not depend
 * on instance state.
 */
package local.serialchannel.impl;

import local.serialchannel.SerialChannelException;
import local.serialchannel.SerialD2XXEnumerator;

public class SerialD2XXEnumeratorImpl implements SerialD2XXEnumerator {

    @Override
    public SerialD2XXEnumerator.SerialD2XXPort[] getD2XXPort() throws SerialChannelException {
        return getD2XXPort_Native();
    }

    public static SerialD2XXEnumeratorImpl getInstance() {
        return instance;
    }

    private static native SerialD2XXEnumerator.SerialD2XXPort[] getD2XXPort_Native() throws SerialChannelException;

    // Static initialize
    static {
        SerialChannelNativeLoader.loadNativeCode();
    }

    private SerialD2XXEnumeratorImpl() {
    }

    /**
     * Initialized after the static block above, since static initializers run in source order.
     */
    private final static SerialD2XXEnumeratorImpl instance = new SerialD2XXEnumeratorImpl();
}
