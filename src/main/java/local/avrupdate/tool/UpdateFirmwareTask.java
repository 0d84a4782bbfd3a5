/*
 * A background task of the application framework that writes a firmware document to an AVR device
 * over a serial port. doInBackground waits for the modal input blocker dialog to appear, then
 * connects to the device. It puts the device into its bootloader, checks the loader and hardware
 * versions, and writes the MICROCODE, FLASH and EEPROM address spaces page by page while reporting
 * progress from 0 to 100. Finally it sends the boot command and disconnects. Run-mode events reach
 * the task as a device listener on another thread; they set a flag and wake the bootloader wait
 * through a shared monitor. A second monitor, with a window listener, makes the worker block until
 * the blocker dialog is visible, because user prompts are parented to that dialog.
 */
package local.avrupdate.tool;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import local.avrdevice.AVRDevice;
import local.avrdevice.AVRDeviceEvent;
import local.avrdevice.AVRDeviceListener;
import local.avrdevice.AVRDeviceRunModeEvent;
import local.avrdevice.AVRDeviceVersionInfo;
import local.avrfirmware.document.AddressSpace;
import local.avrfirmware.document.AvrFirmwareDocument;
import local.avrfirmware.document.Page;
import local.serialchannel.SerialChannelException;
import local.serialchannel.TimeoutException;

import org.jdesktop.application.Application;
import org.jdesktop.application.Task;

public class UpdateFirmwareTask extends Task<Object, Void> implements AVRDeviceListener
{
    
    /**
     * The device object is only created here for the named port; it is connected in
     * doInBackground.
     */
    public UpdateFirmwareTask(AvrFirmwareDocument document, String portName, Application application)
    {
        super(application);
        
        this.document = document;
        device = AVRDevice.Factory.newInstance(portName);
    }

    /**
     * Progress milestones: 0 before connecting, 4 once connected, 8 in the bootloader, 10 after
     * the microcode, 10 to 80 during flash, 80 to 95 during EEPROM, 98 before booting, and 100 at
     * the end.
     */
    @Override
    protected Object doInBackground() throws Exception
    {
        // Later steps cast the blocker to UpdateFirmwareInputBlocker to reach its modal dialog, so
        // any other blocker is rejected before the device is touched.
        if (!(getInputBlocker() instanceof UpdateFirmwareInputBlocker)) {
            throw new RuntimeException("Unsupported input blocker");
        }

        // Дожидаемся, когда откроется модальный блокер
        waitInputBlockerDialogOpened();
        
        // The listener is registered before connecting so that run-mode events caused by the reset
        // in enterBootloader reach deviceEventReceived.
        device.addDeviceListener(this);
        setProgress(0);

        device.connect();
        setProgress(4);

        // Once connected, the device is disconnected on success and on every failure. If connect
        // itself throws, this block is never entered.
        try {
            enterBootloader();
            setProgress(8);

            checkSwVersion();
            checkHwVersion();

            // Загрузка микрокода
            programMicrocode("MICROCODE");
            setProgress(10);

            // Загрузка образа flash-памяти прошивки
            programAddressSpace("FLASH", 1, true, 10, 80);

            // Загрузка образа EEPROM
            programAddressSpace("EEPROM", 2, false, 80, 95);
            setProgress(98);

            // Теперь, когда все отлично, можно запускать приложение исполняемое
            exitBootloader();
        } finally {
            device.disconnect();
        }

        setProgress(100);
        message("message.finishedMessage.text");
        
        return null;
    }

    /**
     * A small state machine. Step 0 sends a reset and waits up to 500 ms for a run-mode event,
     * then goes to step 1; if the reset command times out, it goes to step 2 instead. Step 1 asks
     * for the version and returns if the device is in bootloader mode; a timeout here leads to
     * step 2. Step 2 asks the user to reset the device by hand, waits up to 10 s for an event and,
     * if one arrives, goes back to step 1. Example for a device that ignores the reset command:
     * step 0, then 2, the user resets it, then 1, which returns.
     */
    private void enterBootloader() throws SerialChannelException, UpdateFirmwareException
    {
        int step = 0;
        while (true) {
            int next_step = step + 1;

            switch (step)
            {
            case 0:
                // Сброс устройства
                message("message.resetDeviceMessage.text");
                try {
                    // The flag is cleared and the reset is sent while this monitor is held. A
                    // listener call cannot set the flag until wait releases the monitor, so its
                    // notify cannot be lost. The outcome of the 500 ms wait is not used here; step
                    // 1 checks the run mode directly.
                    synchronized (enterBootloaderMonitor) {
                        resetEventReceived = false;
                        System.out.println("Send reset");
                        device.resetDevice();
                        System.out.println("Send reset - ok");
                        enterBootloaderMonitor.wait(500L);
                    }
                    System.out.println("Wait bootloader - ok");
                } catch (TimeoutException ex) {
                    // Не получилось сброс устройства
                    System.out.println("Send reset - timeout");
                    next_step = 2;
                } catch (InterruptedException ex) {
                    throw new UpdateFirmwareException(UpdateFirmwareException.ERROR_INTERRUPTED, ex);
                }
                break;
            case 1:
                message("message.getDeviceVersionMessage.text");
                try {
                    System.out.println("Send getVersion");
                    versionInfo = device.queryDeviceVersion();
                    System.out.println("Send getVersion - ok");
                    System.out.println("Mode: " + versionInfo.getRunMode());
                    System.out.println("HwVersion: " + Integer.toHexString(versionInfo.getHardwareVersion()));
                    System.out.println("SwVersion: " + versionInfo.getSoftwareVersion());
                    // A run mode of 0xFF is taken as bootloader mode. Any other mode in a
                    // successful reply ends with ERROR_ENTER_BOOTLOADER instead of a retry.
                    if (versionInfo.getRunMode() != 0xFF) {
                        throw new UpdateFirmwareException(UpdateFirmwareException.ERROR_ENTER_BOOTLOADER);
                    }
                    return;
                } catch (TimeoutException ex) {
                    next_step = 2;
                }
                break;
            case 2:
                // Принуждаем сам перезагрузить
                message("message.manualResetMessage.text");
                try {
                    // The prompt is shown while the monitor is held. A run-mode event that arrives
                    // while the user is still reading the prompt waits for the monitor. It is
                    // recorded only after the flag below has been cleared and wait has released
                    // the monitor, so it still counts.
                    synchronized (enterBootloaderMonitor) {
                        queryUserJumperOperation();

                        message("message.waitResetMessage.text");
                        resetEventReceived = false;
                        enterBootloaderMonitor.wait(10000L);
                        if (!resetEventReceived) {
                            throw new UpdateFirmwareException(UpdateFirmwareException.ERROR_ENTER_BOOTLOADER);
                        }
                    }
                    next_step = 1;
                } catch (InterruptedException ex) {
                    throw new UpdateFirmwareException(UpdateFirmwareException.ERROR_INTERRUPTED, ex);
                }
                break;
            default:
                throw new UpdateFirmwareException();
            }

            step = next_step;
        }
    }

    /**
     * Shows the prompt on the event thread and blocks the worker until the user dismisses it. A
     * failure inside the prompt is rethrown as an unchecked exception.
     */
    private void queryUserJumperOperation() throws InterruptedException
    {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run()
                {
                    showUserOperationBox();
                }
            });
        } catch (InvocationTargetException ex) {
            throw new RuntimeException(ex.getTargetException());
        }
    }

    /**
     * The prompt is parented to the blocker's modal dialog, so it appears above that dialog.
     */
    private void showUserOperationBox()
    {
        UpdateFirmwareInputBlocker blocker = (UpdateFirmwareInputBlocker)getInputBlocker();
        
        JOptionPane.showMessageDialog(
                blocker.getModalDialog(),
                getResourceMap().getString("message.jumperMessage.text"),
                getResourceMap().getString("message.userOperation.text"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Prints the first lock byte as unsigned hex; for example, the byte -1 prints as "ff".
     */
    private void readLockBits() throws SerialChannelException, UpdateFirmwareException
    {
        byte[] lock = device.bootloaderReadLockFuse();
        System.out.println("Lock: " + Integer.toHexString(lock[0] & 0xFF));
    }

    /**
     * A timeout on the boot command becomes ERROR_UNKNOWN with the timeout as its cause; other
     * serial errors propagate as they are.
     */
    private void exitBootloader() throws SerialChannelException, UpdateFirmwareException
    {
        try {
            System.out.println("Send boot");
            device.bootloaderBoot();
            System.out.println("Send boot - ok");
        }
        catch (TimeoutException ex) {
            throw new UpdateFirmwareException(UpdateFirmwareException.ERROR_UNKNOWN, ex);
        }
    }

    /**
     * Relies on versionInfo from step 1 of enterBootloader, so it must run after that step. Only
     * loader versions listed in SUPPORTED_SW_VERSIONS pass.
     */
    private void checkSwVersion() throws UpdateFirmwareException
    {
        if (!SUPPORTED_SW_VERSIONS.contains(versionInfo.getSoftwareVersion())) {
            throw new UpdateFirmwareException(UpdateFirmwareException.ERROR_UNSUPPORTED_LOADER_VERSION);
        }
    }

    /**
     * The hardware version is formatted as "0x" followed by eight zero-padded lowercase hex
     * digits; for example, 0x1A2B becomes "0x00001a2b". The document's compat list needs an exact
     * string match in this form.
     */
    private void checkHwVersion() throws UpdateFirmwareException
    {
        StringBuffer sb = new StringBuffer(10);
        Formatter fmt = new Formatter(sb, Locale.ENGLISH);
        fmt.format("0x%08x", versionInfo.getHardwareVersion());
        final String hw_version = sb.toString();

        if (!Arrays.asList(document.getAvrFirmware().getMetaInf().getCompatList().getHwVersionArray()).contains(hw_version))
        {
            throw new UpdateFirmwareException(UpdateFirmwareException.ERROR_UNSUPPORTED_HW_VERSION);
        }
    }

    /**
     * The space must exist and hold exactly one page; otherwise ERROR_UNKNOWN is thrown. The page
     * is sent to the buffer in 64-byte chunks at offsets counted from the start of the page, so
     * 150 bytes go as 64, 64 and 22. It is then written to space 0 at page_addr >>> 8, so 0x1200
     * becomes 0x12. Unlike programAddressSpace, there is no erase and no retry.
     */
    private void programMicrocode(final String addressSpaceName) throws UpdateFirmwareException
    {
        final AddressSpace addr_space = getAddressSpace(addressSpaceName);
        if (addr_space == null) {
            throw new UpdateFirmwareException();
        }
        if (addr_space.sizeOfPageArray() != 1) {
            throw new UpdateFirmwareException();
        }

        try {
            final int page_count = addr_space.sizeOfPageArray();
            for (int page_idx = 0; page_idx < page_count; ++page_idx) {
                message("message.programMessage.text", addressSpaceName, page_idx + 1, page_count);

                Page page = addr_space.getPageArray(page_idx);

                final int page_addr = page.getAddress().intValue();
                final byte[] page_data = page.getData();

                final int block = 64;
                for (int i = 0; i < page_data.length; i += block) {
                    final int len = Math.min(block, page_data.length - i);
                    device.bootloaderWriteBuffer(i, page_data, i, len);
                }
                
                System.out.println("Program page: " + page_addr);
                device.bootloaderWritePage(0, page_addr >>> 8);
            }
        } catch (SerialChannelException ex) {
            throw new UpdateFirmwareException(UpdateFirmwareException.ERROR_PROGRAM_MICROCODE, ex);
        }
    }

    /**
     * Missing spaces fail with ERROR_ADDRESS_SPACE_MISSING, and the message names the space. Any
     * serial error is mapped by space number: 1 gives flash, 2 gives EEPROM, 0 gives microcode,
     * and anything else gives unknown. An empty space writes nothing and reports no progress.
     */
    private void programAddressSpace(final String addressSpaceName, final int addressSpace, final boolean erase, final int percentStart, final int percentFinish) throws UpdateFirmwareException
    {
        final AddressSpace addr_space = getAddressSpace(addressSpaceName);
        if (addr_space == null) {
            throw new UpdateFirmwareException(UpdateFirmwareException.ERROR_ADDRESS_SPACE_MISSING, "Address space: " + addressSpaceName);
        }

        try {
            final int page_count = addr_space.sizeOfPageArray();
            for (int page_idx = 0; page_idx < page_count; ++page_idx) {
                message("message.programMessage.text", addressSpaceName, page_idx + 1, page_count);

                Page page = addr_space.getPageArray(page_idx);

                final int page_addr = page.getAddress().intValue();
                final byte[] page_data = page.getData();

                if (erase) {
                    System.out.println("Erase page: " + page_addr);
                    device.bootloaderErasePage(addressSpace, page_addr >>> 8);
                }

                // Each chunk is up to 256 bytes. A chunk is tried at most five times, and the
                // fifth timeout is rethrown to the outer handler.
                final int block = 256;
                for (int i = 0; i < page_data.length; i += block) {
                    final int len = Math.min(block, page_data.length - i);

                    // Не более 5 попыток записи блока по таймауту
                    for (int retry_count = 0; ; ) {
                        try {
                            device.bootloaderWriteBuffer(i, page_data, i, len);
                            break;
                        } catch (TimeoutException ex) {
                            if (++retry_count >= 5) {
                                throw ex;
                            }
                        }
                    }
                }
                System.out.println("Program page: " + page_addr);
                device.bootloaderWritePage(addressSpace, page_addr >>> 8);

                // Progress uses the index of the page just written, with the multiplication before
                // the division. For FLASH from 10 to 80 over 7 pages, the page at index 3 gives 10
                // + 70*3/7 = 40, and the last page gives 70. The value 80 is reached only when the
                // next stage starts.
                setProgress(percentStart + (percentFinish - percentStart) * page_idx / page_count);
            }
        } catch (SerialChannelException ex) {
            int error;
            switch (addressSpace)
            {
            case 1:
                error = UpdateFirmwareException.ERROR_PROGRAM_FLASH;
                break;
            case 2:
                error = UpdateFirmwareException.ERROR_PROGRAM_EEPROM;
                break;
            case 0:
                error = UpdateFirmwareException.ERROR_PROGRAM_MICROCODE;
                break;
            default:
                error = UpdateFirmwareException.ERROR_UNKNOWN;
                break;
            }

            throw new UpdateFirmwareException(error, ex);
        }
    }

    /**
     * A case-insensitive linear search in which the first match wins; it returns null when no
     * space has that name.
     */
    private AddressSpace getAddressSpace(final String addressSpaceName)
    {
        for (int i = 0, count = document.getAvrFirmware().sizeOfAddressSpaceArray(); i < count; ++i) {
            AddressSpace addr_space = document.getAvrFirmware().getAddressSpaceArray(i);
            if (addressSpaceName.equalsIgnoreCase(addr_space.getName())) {
                return addr_space;
            }
        }
        return null;
    }

    /**
     * Only run-mode events matter here. Setting the flag before notify means that a woken wait
     * sees it. If no thread is waiting, the flag simply stays true until it is cleared again.
     */
    @Override
    public final void deviceEventReceived(AVRDeviceEvent event)
    {
        if (event instanceof AVRDeviceRunModeEvent) {
            synchronized (enterBootloaderMonitor) {
                resetEventReceived = true;
                enterBootloaderMonitor.notify();
            }
        }
    }

    /**
     * Checks visibility on the event thread and, if the dialog is not yet visible, adds the
     * listener in the same runnable. windowOpened is dispatched on that thread only later, so the
     * opening cannot slip between the check and the listener. The worker then waits in a loop
     * until the flag is set.
     */
    private void waitInputBlockerDialogOpened() throws InterruptedException
    {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run()
                {
                    JDialog dialog = ((UpdateFirmwareInputBlocker)getInputBlocker()).getModalDialog();
                    synchronized (openBlockerDialogMonitor) {
                        blockerDialogOpened = dialog.isVisible();
                        if (!blockerDialogOpened) {
                            dialog.addWindowListener(new BlockerDialogWindowListener());
                        }
                    }
                }
            });
        } catch (InvocationTargetException ex) {
            throw new RuntimeException(ex.getTargetException());
        }

        synchronized (openBlockerDialogMonitor) {
            while (!blockerDialogOpened) {
                openBlockerDialogMonitor.wait();
            }
        }
    }

    /**
     * Only windowOpened acts; the other methods are empty because WindowListener requires them.
     */
    private class BlockerDialogWindowListener implements WindowListener
    {

        @Override
        public void windowOpened(WindowEvent e)
        {
            synchronized (openBlockerDialogMonitor) {
                blockerDialogOpened = true;
                openBlockerDialogMonitor.notify();
            }
        }

        @Override
        public void windowClosing(WindowEvent e)
        {
        }

        @Override
        public void windowClosed(WindowEvent e)
        {
        }

        @Override
        public void windowIconified(WindowEvent e)
        {
        }

        @Override
        public void windowDeiconified(WindowEvent e)
        {
        }

        @Override
        public void windowActivated(WindowEvent e)
        {
        }

        @Override
        public void windowDeactivated(WindowEvent e)
        {
        }
    }

    private final AvrFirmwareDocument document;
    private final AVRDevice device;
    /**
     * Filled in by step 1 of enterBootloader; it stays null until then.
     */
    private AVRDeviceVersionInfo versionInfo;
    /**
     * Read and written only while holding enterBootloaderMonitor.
     */
    private boolean resetEventReceived;
    /**
     * Read and written only while holding openBlockerDialogMonitor.
     */
    private boolean blockerDialogOpened;
    
    private final Object enterBootloaderMonitor = new Object();
    private final Object openBlockerDialogMonitor = new Object();

    /**
     * The loader software versions accepted by checkSwVersion, compared as boxed Integers through
     * contains.
     */
    private static final List<Integer> SUPPORTED_SW_VERSIONS = Collections.unmodifiableList(Arrays.asList(new Integer[] {
        102,
        103,
        104,
    }));
}
