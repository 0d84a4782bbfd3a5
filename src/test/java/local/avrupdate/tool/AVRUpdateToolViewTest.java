/*
 * UI tests of the main window on the one shared application: its title, reading settings, and
 * opening a good firmware file and a bad one. They work through the real menu actions and windows
 * via ToolTestSupport. Each test closes the windows it opened, so later tests start from the bare
 * main frame.
 */
package local.avrupdate.tool;

import static local.avrupdate.tool.ToolTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AVRUpdateToolViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startShowsTheMainWindowWithTitleAndVersion() throws Exception {
        AVRUpdateToolApp app = app();
        // Title plus version, as the view's constructor builds it.
        assertEquals("AVR Update Tool 1.0", onEdt(() -> app.getMainFrame().getTitle()));
        assertNotNull(find(app.getMainFrame(), AVRFirmwareViewPanel.class, null));
    }

    @Test
    public void anUnreadableSettingsFileIsClosedAndTheDefaultsAreRead() throws Exception {
        // The settings file in the application's local storage, the same one the running app uses.
        Path stored = app().getContext().getLocalStorage().getDirectory().toPath().resolve("settings.properties");
        Path kept = folder.getRoot().toPath().resolve("kept.properties");
        boolean had = Files.exists(stored);
        if (had) {
            // A settings file that is already there is kept aside and put back in finally.
            Files.move(stored, kept);
        }
        // Opens, but every read fails with an I/O error.
        Files.createSymbolicLink(stored, Path.of("/proc/self/mem"));
        try {
            AVRUpdateToolSettingsImpl settings = new AVRUpdateToolSettingsImpl("settings.properties", app());
            settings.loadSettings();
            // Defaults mean no open folder.
            assertNull(settings.getOpenDir());
            // No open descriptor may still resolve to the mem file, which shows the failed stream
            // was closed.
            for (File fd : new File("/proc/self/fd").listFiles()) {
                assertFalse(fd.getCanonicalPath().endsWith("/mem"));
            }
        } finally {
            Files.delete(stored);
            if (had) {
                Files.move(kept, stored, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @Test
    public void openFirmwareShowsItAndRemembersTheFolder() throws Exception {
        File dir = folder.newFolder("firmware");
        // Two hardware versions, which the description below must list in this order.
        openFirmware(Firmware.standard().write(dir, "board.xml", "0x00000a1f", "0x00000b20"));
        AVRFirmwareViewPanel panel = find(app().getMainFrame(), AVRFirmwareViewPanel.class, null);
        // The file opens on the event thread after the chooser closes, so the test waits for the
        // panel.
        waitFor("firmware shown", () -> "2.5.1".equals(find(panel, JTextField.class, "jSWVersionTextField").getText()));

        // GregorianCalendar months count from 0, so 10 names the same month as the file's swDate;
        // the expected text uses the default medium date format.
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new GregorianCalendar(2026, 10, 30).getTime());
        assertEquals(date, find(panel, JTextField.class, "jSWDateTextField").getText());
        assertEquals("(c) Test Lab", find(panel, JTextField.class, "jCopyrightTextField").getText());
        assertEquals("Test firmware\n\nCompatible hardware versions:\n0x00000a1f\n0x00000b20\n",
                find(panel, JTextArea.class, "jDescriptionTextArea").getText());
        // Enabled through the documentOpen property the view fired.
        assertTrue(app().getContext().getActionMap(view()).get("updateFirmware").isEnabled());

        // A new load of the settings reads the folder back, and the chooser starts there.
        AVRUpdateToolSettingsImpl settings = new AVRUpdateToolSettingsImpl("settings.properties", app());
        settings.loadSettings();
        assertEquals(dir.getPath(), settings.getOpenDir());
        JFileChooser chooser = fileChooser();
        assertEquals(dir, chooser.getCurrentDirectory());
        onEdt(() -> {
            // Closes the chooser this check opened, so it does not block the next test.
            chooser.cancelSelection();
            return null;
        });
    }

    @Test
    public void aFileThatIsNotAFirmwareShowsTheErrorBoxWithDetails() throws Exception {
        File text = folder.newFile("notes.txt");
        Files.writeString(text.toPath(), "not a firmware\n");
        // Not XML at all, so parsing throws XmlException.
        openFirmware(text);

        ErrorBox box = window(ErrorBox.class, b -> true);
        assertEquals("Cannot open notes.txt", box.getErrorMessage());
        JButton details = find(box, JButton.class, "jDetailsButton");
        // Clicked with invokeLater rather than onEdt, so this thread goes on to wait for the
        // details window.
        javax.swing.SwingUtilities.invokeLater(details::doClick);
        DetailErrorBox detail = window(DetailErrorBox.class, d -> true);
        assertTrue(detail.getMessage(), detail.getMessage().startsWith("org.apache.xmlbeans.XmlException"));
        onEdt(() -> {
            detail.close();
            box.close();
            return null;
        });
    }
}
