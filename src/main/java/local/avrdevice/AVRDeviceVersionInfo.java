package local.avrdevice;

/**
 * The board's answer to a version query; every value is unsigned.
 */
public class AVRDeviceVersionInfo {
    public AVRDeviceVersionInfo(int runMode, int hardwareVersion, int softwareVersion) {
        this.runMode = runMode;
        this.hardwareVersion = hardwareVersion;
        this.softwareVersion = softwareVersion;
    }

    /**
     * 0x00 application, 0xFF bootloader.
     */
    public int getRunMode() {
        return runMode;
    }

    /**
     * All 32 bits the board sent. Compare as unsigned when the top bit is set.
     */
    public int getHardwareVersion() {
        return hardwareVersion;
    }

    /**
     * Read from 16 bits, so 0 to 65535.
     */
    public int getSoftwareVersion() {
        return softwareVersion;
    }

    private final int runMode;
    private final int hardwareVersion;
    private final int softwareVersion;
}
