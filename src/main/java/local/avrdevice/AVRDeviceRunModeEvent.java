package local.avrdevice;

/**
 * The board has started, in the run mode it carries: 0x00 application, 0xFF bootloader.
 */
public class AVRDeviceRunModeEvent extends AVRDeviceEvent {
    public AVRDeviceRunModeEvent(AVRDevice source, int runMode) {
        super(source);
        this.runMode = runMode;
    }

    public int getRunMode() {
        return runMode;
    }

    private final int runMode;
}
