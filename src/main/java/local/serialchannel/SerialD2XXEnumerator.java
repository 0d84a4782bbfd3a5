/*
 * Lists D2XX devices. The factory hands out one shared enumerator, and getD2XXPort returns an
 * array of SerialD2XXPort values, each carrying a product ID, vendor ID, serial string and
 * description.
 */
package local.serialchannel;

import local.serialchannel.impl.SerialD2XXEnumeratorImpl;

public interface SerialD2XXEnumerator {
    public static class Factory {
        public static SerialD2XXEnumerator getInstance() {
            return SerialD2XXEnumeratorImpl.getInstance();
        }
        
        private Factory() {}
    }

    /**
     * A class nested in an interface is implicitly static, so ports can be built without an
     * enumerator instance.
     */
    public class SerialD2XXPort {

        public SerialD2XXPort(int pid, int vid, String serial, String description) {
            this.pid = pid;
            this.vid = vid;
            this.serial = serial;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public int getPid() {
            return pid;
        }

        public String getSerial() {
            return serial;
        }

        public int getVid() {
            return vid;
        }

        @Override
        public String toString() {
            // Only the serial string appears in the text form.
            return "SerialD2XXPort{" + serial + '}';
        }

        private int pid;
        private int vid;
        private final String serial;
        private final String description;
    }
    
    public SerialD2XXEnumerator.SerialD2XXPort[] getD2XXPort() throws SerialChannelException;
}
