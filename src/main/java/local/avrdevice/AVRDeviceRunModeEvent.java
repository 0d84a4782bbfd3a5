package local.avrdevice;

/**
 * The board has started, in its application or its bootloader.
 */
public class AVRDeviceRunModeEvent extends AVRDeviceEvent {
    /**
     * Carries no mode; a version query tells which mode is running.
     */
    public AVRDeviceRunModeEvent(AVRDevice source) {
        super(source);
    }
}
