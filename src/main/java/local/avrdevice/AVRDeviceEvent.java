package local.avrdevice;

import java.util.EventObject;

/**
 * Something the board told on its own; the source is the device.
 */
public class AVRDeviceEvent extends EventObject {
    /**
     * EventObject throws IllegalArgumentException when source is null.
     */
    public AVRDeviceEvent(AVRDevice source) {
        super(source);
    }
}
