/*
 * Test helpers that launch the tool once per JVM and work its Swing windows from the test thread.
 * onEdt runs code on the event dispatch thread and hands back its result. waitFor polls a
 * condition there until it holds or 20 seconds pass, window and find locate windows and
 * components, and runAction fires view actions later, as a menu click does. Firmware builds
 * firmware XML files and the memory images that flashing them should leave.
 */
package local.avrupdate.tool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import local.avrfirmware.document.AvrFirmwareDocument;

import org.jdesktop.application.Application;

/**
 * Starts the tool once for all tests (the application is one per JVM) and drives its windows.
 */
class ToolTestSupport {

    /**
     * Synchronized together with the launched flag, so the launch happens once even if tests call
     * this at the same time.
     */
    static synchronized AVRUpdateToolApp app() throws Exception {
        if (!launched) {
            Application.launch(AVRUpdateToolApp.class, new String[0]);
            launched = true;
        }
        // Polled on every call rather than assumed to be showing after the launch.
        waitFor("main frame", () -> AVRUpdateToolApp.getApplication().getMainFrame().isShowing());
        return AVRUpdateToolApp.getApplication();
    }

    static AVRUpdateToolView view() throws Exception {
        return (AVRUpdateToolView)app().getMainView();
    }

    /** Runs a view action later, as a menu click does: it may open a modal window. */
    static void runAction(String name) throws Exception {
        javax.swing.Action action = app().getContext().getActionMap(view()).get(name);
        ActionEvent event = new ActionEvent(view().getFrame(), ActionEvent.ACTION_PERFORMED, name);
        // invokeLater rather than onEdt, because an action that opens a modal window would keep
        // invokeAndWait from returning.
        SwingUtilities.invokeLater(() -> action.actionPerformed(event));
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Checks on the event thread every 50 ms. The deadline is tested only after a false
        // result, so a condition that hangs by itself is not cut off.
        for (long end = System.currentTimeMillis() + 20000; !onEdt(condition::getAsBoolean); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
        }
    }

    static <T> T onEdt(java.util.concurrent.Callable<T> call) throws Exception {
        // A one-element array lets the lambda hand its result out; invokeAndWait makes the write
        // visible to this thread.
        Object[] result = new Object[1];
        try {
            // Must not be called on the event dispatch thread itself, where invokeAndWait throws.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = call.call();
                } catch (Exception ex) {
                    // Checked exceptions travel wrapped in a RuntimeException.
                    throw new RuntimeException(ex);
                }
            });
        } catch (java.lang.reflect.InvocationTargetException ex) {
            // The cause is what the call threw, or the RuntimeException wrapped around a checked
            // exception.
            throw new ExecutionException(ex.getCause());
        }
        @SuppressWarnings("unchecked") T value = (T)result[0];
        return value;
    }

    /** Waits for a showing window of the type that holds the condition. */
    static <T extends Window> T window(Class<T> type, java.util.function.Predicate<T> condition) throws Exception {
        Object[] found = new Object[1];
        waitFor(type.getSimpleName(), () -> {
            // Also lists hidden windows, hence the isShowing test.
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && condition.test(type.cast(w))) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        });
        // found was set on the event thread in the same invokeAndWait that returned true.
        return type.cast(found[0]);
    }

    /** The component of the type, and of the name unless it is null, below root. */
    static <T extends Component> T find(Container root, Class<T> type, String name) {
        // Depth first: each child is tested before its own children, and the first match wins;
        // root itself is never tested.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (name == null || name.equals(c.getName()))) {
                return type.cast(c);
            }
            // Owned windows are not children, so dialogs have to be found with window instead.
            T inner = c instanceof Container ? find((Container)c, type, name) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** File, Open firmware: the chooser it shows. */
    static JFileChooser fileChooser() throws Exception {
        runAction("openFirmware");
        // Any showing dialog that contains a file chooser counts.
        return find(window(javax.swing.JDialog.class, d -> find(d, JFileChooser.class, null) != null), JFileChooser.class, null);
    }

    static void openFirmware(File file) throws Exception {
        JFileChooser chooser = fileChooser();
        onEdt(() -> {
            chooser.setSelectedFile(file);
            // After approval, the view's openFirmware goes on running on the event thread, so
            // callers must wait for its effect.
            chooser.approveSelection();
            return null;
        });
    }

    /**
     * A firmware file: meta info, then per address space its pages (byte address to data). The
     * compatible list is given as is.
     */
    static class Firmware {
        final Map<String, Map<Integer, byte[]>> spaces = new LinkedHashMap<>();

        /**
         * Each byte is address / 256 * 31 + i * 7 + the space name's length, cut to 8 bits: for
         * FLASH at 0x100 and i = 2 this gives 31 + 14 + 5 = 50. Pages and spaces therefore carry
         * different patterns, and a byte in the wrong place shows up. A second page with the same
         * space and address replaces the first.
         */
        Firmware page(String space, int address, int length) {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte)(address / 256 * 31 + i * 7 + space.length());
            }
            spaces.computeIfAbsent(space, k -> new LinkedHashMap<>()).put(address, data);
            return this;
        }

        static Firmware standard() {
            // FLASH leaves 0x200 to 0x11FF unwritten between its second and third page, so that
            // range stays 0xFF in the image.
            return new Firmware().page("MICROCODE", 0, 150).page("FLASH", 0, 256).page("FLASH", 0x100, 256)
                    .page("FLASH", 0x1200, 100).page("EEPROM", 0x100, 64);
        }

        File write(File dir, String name, String... hwVersions) throws IOException {
            StringBuilder xml = new StringBuilder("<avrFirmware xmlns='urn:local:avrfirmware'><metaInf>"
                    + "<swVersion>2.5.1</swVersion><swDate>2026-11-30</swDate><copyright>(c) Test Lab</copyright>"
                    + "<description>Test firmware</description><compatList>");
            for (String hw : hwVersions) {
                xml.append("<hwVersion>").append(hw).append("</hwVersion>");
            }
            xml.append("</compatList></metaInf>");
            // Insertion-ordered maps write spaces and pages in the order they were added.
            spaces.forEach((space, pages) -> {
                xml.append("<addressSpace name='").append(space).append("'>");
                // The address goes out in decimal, e.g. 0x1200 as 4608, and the data as lowercase
                // hex pairs.
                pages.forEach((address, data) -> xml.append("<page address='").append(address).append("'><data>")
                        .append(HexFormat.of().formatHex(data)).append("</data></page>"));
                xml.append("</addressSpace>");
            });
            File file = new File(dir, name);
            Files.writeString(file.toPath(), xml.append("</avrFirmware>"));
            return file;
        }

        /** The board's memory image of an address space once this firmware is flashed. */
        byte[] image(String space) {
            // A 64 KiB image, 0xFF wherever no page lands; a page reaching past 65536 makes
            // arraycopy throw.
            byte[] image = new byte[65536];
            Arrays.fill(image, (byte)0xFF);
            spaces.getOrDefault(space, Map.of()).forEach((address, data) -> System.arraycopy(data, 0, image, address, data.length));
            return image;
        }

        AvrFirmwareDocument document(File dir) throws Exception {
            // Always lists one hardware version, the one the stub boards in the start-based tests
            // accept.
            return AvrFirmwareDocument.Factory.parse(write(dir, "firmware.xml", "0x00000a1f"));
        }
    }

    /**
     * Set by the first app() call; all tests share the one application.
     */
    private static boolean launched;
}
