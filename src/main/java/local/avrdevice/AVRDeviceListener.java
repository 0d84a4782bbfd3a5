/*
 * Receives the events a connected device reports without being asked.
 */
package local.avrdevice;

import java.util.EventListener;

public interface AVRDeviceListener extends EventListener {
    public void deviceEventReceived(AVRDeviceEvent event);
}
