/*
 * A modal Swing dialog that shows a short error text beside an icon, with a Close button and a
 * Details button on its right edge. The caller builds it over a Frame or a Dialog, then sets the
 * short message, an optional detail message and an optional Throwable before showing it. The short
 * text goes straight into a read-only text area. The detail message and stack trace are joined
 * into one text only when Details is first pressed, and that text goes to a DetailErrorBox that is
 * created then and reused afterwards. The window's own close control runs the same close action as
 * the Close button.
 */
package local.avrupdate.tool;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.beansbinding.BindingGroup;

/**
 * Окно сообщения об ошибке.
 */
public class ErrorBox extends javax.swing.JDialog
{
    /**
     * Built on the first showDetails call and reused afterwards, so its text reflects the detail
     * message and throwable as they were at that moment.
     */
    private DetailErrorBox detailBox;

    /**
     * Kept apart from the text area so that getErrorMessage returns exactly what the caller passed
     * in.
     */
    private String errorMessage;
    /**
     * Printed above the stack trace in the detail dialog; when null, only the trace appears.
     */
    private String detailErrorMessage;
    /**
     * Optional; its stack trace follows the detail message, with one blank line between them when
     * both are present.
     */
    private Throwable throwable;
    

    /**
     * Modal over a frame. Making Close the default button lets Enter close the dialog. Packing and
     * then using the packed bounds as the minimum size stops the user from shrinking the dialog
     * below its laid-out size.
     */
    public ErrorBox(java.awt.Frame parent)
    {
        super(parent, true);
        initComponents();
        getRootPane().setDefaultButton(jCloseButton);
        this.pack();
        setMinimumSize(getBounds().getSize());
    }

    /**
     * Same setup as the Frame constructor, for an owner that is itself a dialog.
     */
    public ErrorBox(java.awt.Dialog parent)
    {
        super(parent, true);
        initComponents();
        getRootPane().setDefaultButton(jCloseButton);
        this.pack();
        setMinimumSize(getBounds().getSize());
    }

    /**
     * Wired to the Close button through the action map key "close" in initComponents. It is also
     * reached from formWindowClosing, because the default close operation does nothing on its own.
     */
    @Action
    public void close()
    {
        this.dispose();
    }

    /**
     * On the first call this builds the detail dialog, centres it on this box and fills in its
     * text. Later calls only show the existing dialog again, so values set after the first call
     * are not picked up.
     */
    @Action
    public void showDetails()
    {
        if (detailBox == null) {
            detailBox = new DetailErrorBox(this);
            detailBox.setLocationRelativeTo(this);
            detailBox.setMessage(makeDetailMessage(detailErrorMessage, throwable));
        }
        Application.getInstance(SingleFrameApplication.class).show(detailBox);
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Updates both the stored field and the visible text area, so it works before or after the
     * dialog is shown.
     */
    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
        jErrorTextArea.setText(errorMessage);
    }

    public String getDetailErrorMessage()
    {
        return detailErrorMessage;
    }

    /**
     * Takes effect only if called before the first showDetails, because the detail text is built
     * once.
     */
    public void setDetailErrorMessage(String detailErrorMessage)
    {
        this.detailErrorMessage = detailErrorMessage;
    }

    public Throwable getThrowable()
    {
        return throwable;
    }

    /**
     * Like the detail message, this is read only when the detail dialog is first built.
     */
    public void setThrowable(Throwable throwable)
    {
        this.throwable = throwable;
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        bindingGroup = new BindingGroup();

        jErrorPanel = new javax.swing.JPanel();
        jErrorScrollPane = new javax.swing.JScrollPane();
        jErrorTextArea = new javax.swing.JTextArea();
        jIconLabel = new javax.swing.JLabel();
        jButtonsPanel = new javax.swing.JPanel();
        jCloseButton = new javax.swing.JButton();
        jDetailsButton = new javax.swing.JButton();

        // With DO_NOTHING_ON_CLOSE Swing does not dispose the window by itself; the listener added
        // below sends the close request to close() instead.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // The title and the icon come from the ErrorBox resource map of the AVRUpdateToolApp
        // context, so their text and image live in resource files, not in code.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(local.avrupdate.tool.AVRUpdateToolApp.class).getContext().getResourceMap(ErrorBox.class);
        setTitle(resourceMap.getString("ErrorBox.title")); // NOI18N
        setName("ErrorBox"); // NOI18N
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jErrorPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 4, 4, 4));
        jErrorPanel.setName("jErrorPanel"); // NOI18N

        jErrorScrollPane.setBorder(null);
        jErrorScrollPane.setName("jErrorScrollPane"); // NOI18N

        jErrorTextArea.setColumns(20);
        jErrorTextArea.setEditable(false);
        jErrorTextArea.setRows(5);
        jErrorTextArea.setBorder(null);
        jErrorTextArea.setName("jErrorTextArea"); // NOI18N
        // These two READ_WRITE bindings give the text area the panel's background and font, so the
        // error text looks like a plain label rather than an edit field.
        org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jErrorPanel, org.jdesktop.beansbinding.ELProperty.create("${background}"), jErrorTextArea, org.jdesktop.beansbinding.BeanProperty.create("background"));
        bindingGroup.addBinding(binding);
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jErrorPanel, org.jdesktop.beansbinding.ELProperty.create("${font}"), jErrorTextArea, org.jdesktop.beansbinding.BeanProperty.create("font"));
        bindingGroup.addBinding(binding);

        jErrorScrollPane.setViewportView(jErrorTextArea);

        jIconLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jIconLabel.setIcon(resourceMap.getIcon("jIconLabel.icon")); // NOI18N
        jIconLabel.setName("jIconLabel"); // NOI18N

        javax.swing.GroupLayout jErrorPanelLayout = new javax.swing.GroupLayout(jErrorPanel);
        jErrorPanel.setLayout(jErrorPanelLayout);
        // Horizontally, the icon keeps its natural width and the scroll pane takes all the
        // remaining width as the dialog grows.
        jErrorPanelLayout.setHorizontalGroup(
            jErrorPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jErrorPanelLayout.createSequentialGroup()
                .addComponent(jIconLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jErrorScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE))
        );
        // Vertically, the icon sits at the top with a stretchable gap below it, while the scroll
        // pane fills the full height.
        jErrorPanelLayout.setVerticalGroup(
            jErrorPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jErrorPanelLayout.createSequentialGroup()
                .addComponent(jIconLabel)
                .addContainerGap(44, Short.MAX_VALUE))
            .addComponent(jErrorScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 108, Short.MAX_VALUE)
        );

        getContentPane().add(jErrorPanel, java.awt.BorderLayout.CENTER);

        jButtonsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 0, 4, 4));
        jButtonsPanel.setName("jButtonsPanel"); // NOI18N

        // The keys "close" and "showDetails" must match the @Action method names; renaming either
        // method leaves its button without an action.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(local.avrupdate.tool.AVRUpdateToolApp.class).getContext().getActionMap(ErrorBox.class, this);
        jCloseButton.setAction(actionMap.get("close")); // NOI18N
        jCloseButton.setName("jCloseButton"); // NOI18N

        jDetailsButton.setAction(actionMap.get("showDetails")); // NOI18N
        jDetailsButton.setName("jDetailsButton"); // NOI18N

        javax.swing.GroupLayout jButtonsPanelLayout = new javax.swing.GroupLayout(jButtonsPanel);
        jButtonsPanel.setLayout(jButtonsPanelLayout);
        // Both buttons stretch to one shared width, forming a column with Close above Details.
        jButtonsPanelLayout.setHorizontalGroup(
            jButtonsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jDetailsButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jCloseButton, javax.swing.GroupLayout.DEFAULT_SIZE, 95, Short.MAX_VALUE)
        );
        jButtonsPanelLayout.setVerticalGroup(
            jButtonsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jButtonsPanelLayout.createSequentialGroup()
                .addComponent(jCloseButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jDetailsButton)
                .addContainerGap(56, Short.MAX_VALUE))
        );

        getContentPane().add(jButtonsPanel, java.awt.BorderLayout.EAST);

        // The bindings added above take effect only after this call.
        bindingGroup.bind();

        pack();
    }//GEN-END:initComponents

    private void formWindowClosing(java.awt.event.WindowEvent evt)//GEN-FIRST:event_formWindowClosing
    {//GEN-HEADEREND:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing


    /**
     * Example: message "Write failed" and an IOException give "Write failed", an empty line, then
     * the exception's trace lines. With only a throwable the text starts at the trace. With both
     * null the result is an empty string. The flushes push everything into the StringWriter before
     * toString reads it.
     */
    private static String makeDetailMessage(String message, Throwable throwable)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        
        if (message != null) {
            pw.println(message);
        }
        if (throwable != null) {
            if (message != null) {
                pw.println();
            }
            throwable.printStackTrace(pw);
        }
        pw.flush();
        sw.flush();
        return sw.toString();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel jButtonsPanel;
    private javax.swing.JButton jCloseButton;
    private javax.swing.JButton jDetailsButton;
    private javax.swing.JPanel jErrorPanel;
    private javax.swing.JScrollPane jErrorScrollPane;
    private javax.swing.JTextArea jErrorTextArea;
    private javax.swing.JLabel jIconLabel;
    private org.jdesktop.beansbinding.BindingGroup bindingGroup;
    // End of variables declaration//GEN-END:variables

}
