package local.avrupdate.tool;

/**
 * Application settings access interface.
 */
public interface AVRUpdateToolSettings {
    /**
     * Returns null when no directory has been stored yet.
     */
    public String getOpenDir();
    public void setOpenDir(String value);
    
    /**
     * Save current settings.
     */
    public void persistSettings();
 }
