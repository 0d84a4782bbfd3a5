/*
 * A checked exception that carries an integer error code from the ERROR_ constants along with the
 * usual message and cause. Constructors that take no message build one from the code through
 * errorToString; for example, ERROR_PROGRAM_FLASH (4) gives the message "PROGRAM_FLASH". The
 * no-argument form uses ERROR_UNKNOWN, and getError returns the stored code.
 */
package local.avrupdate.tool;

public class UpdateFirmwareException extends Exception
{

    /**
     * The message is the code's name; a code outside 0 to 10 leaves the message null.
     */
    public UpdateFirmwareException(int error, Throwable cause)
    {
        super(errorToString(error), cause);
        this.error = error;
    }

    /**
     * An explicit message replaces the code name, while getError still returns the code.
     */
    public UpdateFirmwareException(int error, String message, Throwable cause)
    {
        super(message, cause);
        this.error = error;
    }

    public UpdateFirmwareException(int error, String message)
    {
        super(message);
        this.error = error;
    }

    public UpdateFirmwareException(int error)
    {
        super(errorToString(error));
        this.error = error;
    }

    public UpdateFirmwareException()
    {
        super(errorToString(ERROR_UNKNOWN));
        this.error = ERROR_UNKNOWN;
    }

    public int getError()
    {
        return error;
    }

    /**
     * Maps each code from 0 to 10 to its constant name without the ERROR_ prefix. Any other value,
     * such as 11 or -1, reaches default and returns null.
     */
    static String errorToString(int error)
    {
        String error_s;
        switch (error)
        {
        case ERROR_UNKNOWN:
            error_s = "UNKNOWN";
            break;
        case ERROR_DEVICE_CONNECT:
            error_s = "DEVICE_CONNECT";
            break;
        case ERROR_ENTER_BOOTLOADER:
            error_s = "ENTER_BOOTLOADER";
            break;
        case ERROR_PROGRAM_MICROCODE:
            error_s = "PROGRAM_MICROCODE";
            break;
        case ERROR_PROGRAM_FLASH:
            error_s = "PROGRAM_FLASH";
            break;
        case ERROR_PROGRAM_EEPROM:
            error_s = "PROGRAM_EEPROM";
            break;
        case ERROR_UNSUPPORTED_HW_VERSION:
            error_s = "UNSUPPORTED_HW_VERSION";
            break;
        case ERROR_INTERRUPTED:
            error_s = "INTERRUPTED";
            break;
        case ERROR_GET_VERSION:
            error_s = "GET_VERSION";
            break;
        case ERROR_ADDRESS_SPACE_MISSING:
            error_s = "ADDRESS_SPACE_MISSING";
            break;
        case ERROR_UNSUPPORTED_LOADER_VERSION:
            error_s = "UNSUPPORTED_LOADER_VERSION";
            break;
        default:
            error_s = null;
            break;
        }

        return error_s;
    }

    /**
     * The codes run without gaps from 0 to 10. A new code also needs a case in errorToString, or
     * its default message is null.
     */
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_DEVICE_CONNECT = 1;
    public static final int ERROR_ENTER_BOOTLOADER = 2;
    public static final int ERROR_PROGRAM_MICROCODE = 3;
    public static final int ERROR_PROGRAM_FLASH = 4;
    public static final int ERROR_PROGRAM_EEPROM = 5;
    public static final int ERROR_UNSUPPORTED_HW_VERSION = 6;
    public static final int ERROR_INTERRUPTED = 7;
    public static final int ERROR_GET_VERSION = 8;
    public static final int ERROR_ADDRESS_SPACE_MISSING = 9;
    public static final int ERROR_UNSUPPORTED_LOADER_VERSION = 10;

    /**
     * Set exactly once in every constructor.
     */
    private final int error;
}
