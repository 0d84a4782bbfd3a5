/*
 * Reads the version text from the "Application.version" key in this class's resource map, within
 * the application's context.
 */
package local.avrupdate.tool;

import org.jdesktop.application.Application;

/**
 * Application version holder.
 */
public class ApplicationVersion {
    
    /**
     * Constructor.
     */
    public ApplicationVersion(final Application application) {
        this.application = application;
    }
    
    public String toString() {
        // Nothing is cached, so each call looks the key up again.
        return application.getContext().getResourceMap(getClass()).getString("Application.version");
    }
    
    private final Application application;
}
