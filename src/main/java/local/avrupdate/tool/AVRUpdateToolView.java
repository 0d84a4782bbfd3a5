/*
 * Builds the main window, with a firmware panel as content and a File menu whose two items are the
 * openFirmware and updateFirmware actions. openFirmware parses the chosen file, stores the
 * document in both the application and the panel, then fires documentOpen, which enables
 * updateFirmware through isDocumentOpen. updateFirmware asks for a board in a modal box and runs
 * an UpdateFirmwareTask on the task service behind a modal progress dialog. It reports success in
 * a message box and failure through showError, which openFirmware uses too.
 */
package local.avrupdate.tool;

import java.io.File;
import java.io.IOException;

import javax.swing.ActionMap;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

import local.avrfirmware.document.AvrFirmwareDocument;

import org.apache.xmlbeans.XmlException;
import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;

/**
 * The application's main frame: the firmware panel and the File menu.
 */
public class AVRUpdateToolView extends FrameView {

    public AVRUpdateToolView(AVRUpdateToolApp application) {
        super(application);
        this.application = application;
        initComponents();
        // The title is the resource title, a space and the version, e.g. "AVR Update Tool 1.0" as
        // the tests expect; initComponents has already run by then.
        getFrame().setTitle(getResourceMap().getString("Application.title") + " " + application.getVersion());
    }

    // === methods ================================================================

    /**
     * Open a firmware file and show it.
     */
    @Action
    public void openFirmware() {
        final AVRUpdateToolSettings settings = application.getSettings();
        // With no stored folder, the chooser starts in the user's default directory.
        JFileChooser chooser = new JFileChooser(settings.getOpenDir());
        if (chooser.showOpenDialog(getFrame()) != JFileChooser.APPROVE_OPTION) {
            // Cancel leaves settings, document and panel unchanged.
            return;
        }
        final File file = chooser.getSelectedFile();
        // The folder is saved and persisted before parsing, so it is remembered even when the file
        // then fails to open.
        settings.setOpenDir(file.getParent());
        settings.persistSettings();

        try {
            AvrFirmwareDocument document = AvrFirmwareDocument.Factory.parse(file);
            application.setDocument(document);
            firmwarePanel.setDocument(document);
            // Old value false and new value true always differ, so the event fires even when a
            // document was already open, and the action reads isDocumentOpen again.
            firePropertyChange("documentOpen", false, true);
        } catch (XmlException | IOException ex) {
            // On a parse or read error, the document that was open before, if any, stays in place.
            showError(getResourceMap().getString("openFirmware.error", file.getName()), ex);
        }
    }

    /**
     * Backs the updateFirmware action's enabledProperty.
     */
    public boolean isDocumentOpen() {
        return application.getDocument() != null;
    }

    /**
     * Flash the open firmware to the device the user selects.
     */
    @Action(enabledProperty = "documentOpen")
    public void updateFirmware() {
        DeviceSelectBox device_box = new DeviceSelectBox(getFrame());
        device_box.setLocationRelativeTo(getFrame());
        // Modal: returns once the box is closed.
        application.show(device_box);
        // Cancel, or closing the box, ends here before any task is built.
        if (device_box.getResult() != DeviceSelectBox.RESULT_APPROVE) {
            return;
        }

        // The board is handed to the task by its port's serial.
        final UpdateFirmwareTask task = new UpdateFirmwareTask(application.getDocument(), device_box.getPort().getSerial(), application);
        // The blocker's dialog shows the task's message and progress while it runs.
        task.setInputBlocker(new UpdateFirmwareInputBlocker(task, getFrame()));
        task.addTaskListener(new TaskListener.Adapter<Object, Void>() {

            @Override
            public void succeeded(TaskEvent<Object> event) {
                // The task's final message is the success text.
                JOptionPane.showMessageDialog(getFrame(), task.getMessage(), getResourceMap().getString("Application.title"), JOptionPane.INFORMATION_MESSAGE);
            }

            @Override
            public void failed(TaskEvent<Throwable> event) {
                final Throwable error = event.getValue();
                // An UpdateFirmwareException is shown by the name errorToString gives, e.g.
                // UNSUPPORTED_HW_VERSION; any other throwable is shown by its message.
                final String error_name = error instanceof UpdateFirmwareException
                        ? UpdateFirmwareException.errorToString(((UpdateFirmwareException)error).getError())
                        : error.getMessage();
                showError(getResourceMap().getString("updateFirmware.error", error_name), error);
            }
        });
        // Returns at once; the listener above reports the outcome.
        getContext().getTaskService().execute(task);
    }

    /**
     * Shows a one-line message in the error box; Details shows the throwable.
     */
    private void showError(String message, Throwable throwable) {
        // Both actions show their errors through this box, with the throwable available for
        // Details.
        ErrorBox error_box = new ErrorBox(getFrame());
        error_box.setErrorMessage(message);
        error_box.setThrowable(throwable);
        error_box.setLocationRelativeTo(getFrame());
        application.show(error_box);
    }

    private void initComponents() {
        firmwarePanel = new AVRFirmwareViewPanel();
        firmwarePanel.setName("firmwarePanel"); // NOI18N

        ResourceMap resourceMap = getResourceMap();
        // Actions are looked up by method name, so renaming openFirmware or updateFirmware means
        // changing the strings below as well.
        ActionMap actionMap = getContext().getActionMap(AVRUpdateToolView.class, this);
        JMenu fileMenu = new JMenu(resourceMap.getString("fileMenu.text"));
        fileMenu.setName("fileMenu"); // NOI18N
        fileMenu.add(actionMap.get("openFirmware")); // NOI18N
        fileMenu.add(actionMap.get("updateFirmware")); // NOI18N

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);

        setComponent(firmwarePanel);
        setMenuBar(menuBar);
    }

    // === members ================================================================
    private final AVRUpdateToolApp application;
    private AVRFirmwareViewPanel firmwarePanel;
}
