package local.avrupdate.tool;

import java.awt.Window;

import local.avrfirmware.document.AvrFirmwareDocument;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class AVRUpdateToolApp extends SingleFrameApplication {
    private AvrFirmwareDocument document;
    private AVRUpdateToolSettingsImpl settings;
    /**
     * Built during field initialisation; the version text is read from resources only when
     * toString is called.
     */
    private final ApplicationVersion version = new ApplicationVersion(this);

    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
        // Runs after initialize in the application lifecycle, so settings are already loaded when
        // the view is built.
        show(new AVRUpdateToolView(this));
    }
    
    /**
     * Windows need no additional configuration.
     */
    @Override protected void configureWindow(Window root) {
    }
    
    /**
     * This method is called to initialize application objects.
     */
    @Override protected void initialize(String[] args) {
        // Settings come from local storage first, falling back to the bundled default file.
        try {
            // load settings
            settings = new AVRUpdateToolSettingsImpl(SETTINGS_FILE, this);
            settings.loadSettings();
        } catch (Exception ex) {
            // Any load failure, including a missing default resource, leaves initialize as an
            // unchecked exception.
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * A convenient static getter for the application instance.
     * @return the instance of AVRUpdateToolApp
     */
    public static AVRUpdateToolApp getApplication() {
        return Application.getInstance(AVRUpdateToolApp.class);
    }
    
    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(AVRUpdateToolApp.class, args);
    }
    
    public AvrFirmwareDocument getDocument() {
        return document;
    }

    public ApplicationVersion getVersion() {
        return version;
    }

    /**
     * Only stores the reference; nothing is notified of the change.
     */
    public void setDocument(AvrFirmwareDocument document) {
        this.document = document;
    }
    
    /**
     * Get application settings.
     */
    public AVRUpdateToolSettings getSettings() {
        // Null until initialize has run.
        return settings;
    }
    
    // === members ================================================================
    private static final String SETTINGS_FILE= "settings.properties";
}
