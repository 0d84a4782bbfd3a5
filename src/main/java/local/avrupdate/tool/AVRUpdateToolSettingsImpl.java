/*
 * Stores the last-opened directory as the inherited string property "open.dir" and saves through
 * the inherited storeSettings; the application builds it with a file name and calls loadSettings
 * first.
 */
package local.avrupdate.tool;

import java.io.IOException;

import org.jdesktop.application.Application;

/**
 * Application settings access interface implementation.
 */
public class AVRUpdateToolSettingsImpl extends ApplicationSettings implements AVRUpdateToolSettings {
    
    public AVRUpdateToolSettingsImpl(String fileName, Application application) {
        super(fileName, application);
    }
    
    public String getOpenDir() {
        return getProperty(OPEN_DIR);
    }
    
    public void setOpenDir(String value) {
        setProperty(OPEN_DIR, value);
    }
    
    public void persistSettings() {
        try {
            storeSettings();
        } catch (IOException ex) {
            // The interface's persistSettings declares no checked exceptions, so an IOException is
            // rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }
    
    /** last opened directory */
    private final String OPEN_DIR = "open.dir";
}
