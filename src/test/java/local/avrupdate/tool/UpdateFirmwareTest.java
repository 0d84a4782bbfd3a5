/*
 * Tests the firmware update against the serial-channel stub, which the tests set up through
 * serialchannel.stub.* system properties: the ports it lists, the bootloader version it reports,
 * whether it resets only by hand, and where it writes flashed images. Some tests go through the
 * File menu and the device box as a user does. Others build and run the task directly with start,
 * then read its outcome with finish. The properties are cleared before and after each test, so
 * every test starts from the stub's default board.
 */
package local.avrupdate.tool;

import static local.avrupdate.tool.ToolTestSupport.*;
import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;

import local.avrfirmware.document.AvrFirmwareDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateFirmwareTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    @After
    public void defaultBoard() {
        // These are the four names the tests set; a new stub property has to be added here too, or
        // it leaks into later tests.
        for (String name : new String[] {"ports", "swVersion", "resetByHand", "imageDir"}) {
            System.clearProperty("serialchannel.stub." + name);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deviceDialogListsOnlyTheAvrBoards() throws Exception {
        // Three stub ports, with fields separated by colons and entries by semicolons; only the
        // first is expected in the list.
        System.setProperty("serialchannel.stub.ports", "0403:6037:A1:Board one;0403:6001:C2:Cable;1234:6037:X3:Other vendor");
        openFirmware(Firmware.standard().write(folder.getRoot(), "board.xml", "0x00000a1f"));
        DeviceSelectBox box = selectBox();
        JList list = find(box, JList.class, "jDeviceList");
        JButton ok = find(box, JButton.class, "jOkButton");
        // The list may fill after the box shows, so its size is polled.
        waitFor("listed boards", () -> list.getModel().getSize() == 1);
        // The renderer text is the description, then the serial in brackets.
        assertEquals("Board one [A1]", onEdt(() -> ((JLabel)list.getCellRenderer()
                .getListCellRendererComponent(list, list.getModel().getElementAt(0), 0, false, false)).getText()));
        // OK stays disabled until a board is selected.
        assertFalse(ok.isEnabled());
        onEdt(() -> {
            list.setSelectedIndex(0);
            return null;
        });
        assertTrue(ok.isEnabled());

        // Refresh reads the property again; the new list drops the selection, so OK is disabled
        // again.
        System.setProperty("serialchannel.stub.ports", "0403:6037:A1:Board one;0403:6037:A4:Board two");
        onEdt(() -> {
            find(box, JButton.class, "jRefreshButton").doClick();
            return null;
        });
        waitFor("refreshed list", () -> list.getModel().getSize() == 2 && !ok.isEnabled());

        onEdt(() -> {
            find(box, JButton.class, "jCancelButton").doClick();
            return null;
        });
        waitFor("cancelled", () -> !box.isShowing());
        // A second box, this time closed with the window's close button.
        DeviceSelectBox closed = selectBox();
        onEdt(() -> {
            closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        waitFor("closed", () -> !closed.isShowing());
        // Both Cancel and closing count as rejection.
        assertEquals(DeviceSelectBox.RESULT_REJECT, box.getResult());
        assertEquals(DeviceSelectBox.RESULT_REJECT, closed.getResult());
        AVRUpdateToolApp app = app();
        // No task was queued, because updateFirmware returns before building one when the box is
        // rejected.
        waitFor("no task left", () -> app.getContext().getTaskService().getTasks().isEmpty());
    }

    @Test
    public void updateFlashesTheFirmwareAndSaysItFinished() throws Exception {
        File images = folder.newFolder("images");
        // The stub writes each flashed address space into this folder.
        System.setProperty("serialchannel.stub.imageDir", images.getPath());
        // A board never written before
        System.setProperty("serialchannel.stub.ports", "0403:6037:FLASH001:Fresh board");
        Firmware firmware = Firmware.standard();
        // Lists both hardware versions used in these tests.
        openFirmware(firmware.write(folder.getRoot(), "board.xml", "0x00000b20", "0x00000a1f"));
        approveBoard(selectBox());

        // The success box is a JOptionPane inside a showing dialog.
        JOptionPane done = find(window(JDialog.class, d -> find(d, JOptionPane.class, null) != null), JOptionPane.class, null);
        assertEquals("The firmware update has finished.", done.getMessage());
        onEdt(() -> {
            // Setting the value closes the box, as pressing OK would.
            done.setValue(JOptionPane.OK_OPTION);
            return null;
        });
        String[] spaces = {"MICROCODE", "FLASH", "EEPROM"};
        for (int i = 0; i < spaces.length; i++) {
            // The stub's files space0.bin, space1.bin and space2.bin are checked in the order
            // MICROCODE, FLASH, EEPROM against the expected 64 KiB images.
            assertArrayEquals(spaces[i], firmware.image(spaces[i]), Files.readAllBytes(new File(images, "space" + i + ".bin").toPath()));
        }
    }

    @Test
    public void aFailedUpdateNamesTheErrorInTheErrorBox() throws Exception {
        // Lists only a hardware version that the default stub board does not report, as the
        // expected error shows.
        openFirmware(Firmware.standard().write(folder.getRoot(), "other.xml", "0x00000b20"));
        approveBoard(selectBox());

        ErrorBox box = window(ErrorBox.class, b -> true);
        // The message comes from the view's failed listener, using errorToString's name.
        assertEquals("Update failed: UNSUPPORTED_HW_VERSION", box.getErrorMessage());
        assertEquals(UpdateFirmwareException.ERROR_UNSUPPORTED_HW_VERSION, ((UpdateFirmwareException)box.getThrowable()).getError());
        onEdt(() -> {
            box.close();
            return null;
        });
    }

    @Test
    public void aBoardThatDoesNotResetAsksForAManualReset() throws Exception {
        // The stub board does not enter its bootloader on the reset command.
        System.setProperty("serialchannel.stub.resetByHand", "true");
        // A board in its application
        System.setProperty("serialchannel.stub.ports", "0403:6037:HAND0001:Hand board");
        UpdateFirmwareTask task = start(Firmware.standard(), "HAND0001");
        // Prompts during the update are owned by this progress dialog, which is how the prompt is
        // told apart from other dialogs.
        JDialog progress = ((UpdateFirmwareInputBlocker)task.getInputBlocker()).getModalDialog();

        JDialog prompt = window(JDialog.class, d -> d.getOwner() == progress);
        assertEquals("Set the bootloader jumper on the board, press its reset button, then press OK.",
                find(prompt, JOptionPane.class, null).getMessage());
        onEdt(() -> {
            find(prompt, JOptionPane.class, null).setValue(JOptionPane.OK_OPTION);
            return null;
        });
        // null means the task finished without a failure after the manual reset.
        assertNull(finish(task));
    }

    @Test
    public void versionsAndFirmwareFaultsStopTheUpdate() throws Exception {
        // A bootloader software version that the task refuses.
        System.setProperty("serialchannel.stub.swVersion", "101");
        assertError(UpdateFirmwareException.ERROR_UNSUPPORTED_LOADER_VERSION, Firmware.standard());
        System.clearProperty("serialchannel.stub.swVersion");

        // This firmware has no EEPROM space.
        assertError(UpdateFirmwareException.ERROR_ADDRESS_SPACE_MISSING,
                new Firmware().page("MICROCODE", 0, 150).page("FLASH", 0, 256));
        // The page buffer holds 256 bytes: the board refuses the rest of a longer page.
        assertError(UpdateFirmwareException.ERROR_PROGRAM_FLASH,
                new Firmware().page("MICROCODE", 0, 150).page("FLASH", 0, 300).page("EEPROM", 0, 16));
    }

    private void assertError(int error, Firmware firmware) throws Exception {
        // Runs the task for serial AVR00001 and takes its failure.
        Throwable failure = finish(start(firmware, "AVR00001"));
        // The failure's text serves as the assertion message, so an unexpected exception is named
        // in the test output.
        assertTrue(String.valueOf(failure), failure instanceof UpdateFirmwareException);
        assertEquals(failure.getMessage(), error, ((UpdateFirmwareException)failure).getError());
    }

    /** File, Update firmware: the device dialog it shows. */
    private static DeviceSelectBox selectBox() throws Exception {
        runAction("updateFirmware");
        // The action runs later, so the test thread is free to wait for the box.
        return window(DeviceSelectBox.class, b -> true);
    }

    private static void approveBoard(DeviceSelectBox box) throws Exception {
        JList<?> list = find(box, JList.class, "jDeviceList");
        // Waits for the list to fill before selecting its first entry.
        waitFor("listed board", () -> list.getModel().getSize() > 0);
        onEdt(() -> {
            list.setSelectedIndex(0);
            find(box, JButton.class, "jOkButton").doClick();
            return null;
        });
    }

    /** Runs the update as the view does, with its input blocker. */
    private UpdateFirmwareTask start(Firmware firmware, String serial) throws Exception {
        AvrFirmwareDocument document = firmware.document(folder.getRoot());
        AVRUpdateToolApp app = app();
        // Built and executed on the event thread, where the view's action runs too; the document
        // is parsed beforehand on the test thread.
        return onEdt(() -> {
            UpdateFirmwareTask task = new UpdateFirmwareTask(document, serial, app);
            task.setInputBlocker(new UpdateFirmwareInputBlocker(task, app.getMainFrame()));
            app.getContext().getTaskService().execute(task);
            return task;
        });
    }

    /** Waits for the task and its progress dialog to end; returns its failure, if any. */
    private static Throwable finish(UpdateFirmwareTask task) throws Exception {
        JDialog progress = ((UpdateFirmwareInputBlocker)task.getInputBlocker()).getModalDialog();
        // Also waits for the progress dialog to go away, so no stale window is left for the next
        // test.
        waitFor("update", () -> task.isDone() && !progress.isShowing());
        try {
            // get throws ExecutionException when the task failed, with the task's own exception as
            // its cause.
            task.get();
            return null;
        } catch (ExecutionException ex) {
            return ex.getCause();
        }
    }
}
