/*
 * Loads the SerialChannelNative library in its static initializer; calling the empty
 * loadNativeCode forces that initialization.
 */
package local.serialchannel.impl;

public class SerialChannelNativeLoader {
    
    public static void loadNativeCode() {
    }

    // Static init
    static {
        System.loadLibrary("SerialChannelNative");
        instance = new SerialChannelNativeLoader();
    }

    private SerialChannelNativeLoader() {
    }

    private static SerialChannelNativeLoader instance;
}
