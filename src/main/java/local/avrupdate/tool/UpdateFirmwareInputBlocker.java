package local.avrupdate.tool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jdesktop.application.Task;

/**
 * Blocks the application with a modal dialog that shows the task's message and progress.
 */
public class UpdateFirmwareInputBlocker extends Task.InputBlocker {

    public UpdateFirmwareInputBlocker(Task task, JFrame frame) {
        // APPLICATION scope blocks every action of the application while the task runs.
        super(task, Task.BlockingScope.APPLICATION, frame);

        modalDialog = new JDialog(frame, task.getTitle(), true);
        // The task decides when the dialog goes away.
        modalDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // A blank, not empty, text so that pack gives the label its line height before the first
        // message.
        final JLabel message_label = new JLabel(" ");
        final JProgressBar progress_bar = new JProgressBar(0, 100);
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(message_label, BorderLayout.NORTH);
        panel.add(progress_bar, BorderLayout.CENTER);
        modalDialog.getContentPane().add(panel);
        // Width at least 400 pixels so longer messages fit; pack sets the height.
        modalDialog.setMinimumSize(new Dimension(400, 0));
        modalDialog.pack();
        modalDialog.setLocationRelativeTo(frame);

        // Task property changes arrive on the event dispatch thread.
        task.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("message".equals(evt.getPropertyName())) {
                    message_label.setText((String)evt.getNewValue());
                } else if ("progress".equals(evt.getPropertyName())) {
                    // Progress runs from 0 to 100, the bar's range.
                    progress_bar.setValue((Integer)evt.getNewValue());
                }
            }
        });
    }

    /**
     * Parent of the task's prompts; the task waits for it to open.
     */
    public JDialog getModalDialog() {
        return modalDialog;
    }

    @Override
    protected void block() {
        // Shown later, so that its modal loop does not hold up TaskService.execute.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                modalDialog.setVisible(true);
            }
        });
    }

    @Override
    protected void unblock() {
        // dispose also hides the dialog, which ends its modal loop.
        modalDialog.dispose();
    }

    private final JDialog modalDialog;
}
