/*
 * Shows a modal Swing dialog that asks for a password and hands it back to the caller. getPassword
 * builds the dialog with no owner, sets the prompt to name the keystore file fn, clears the field,
 * centres the dialog on screen and calls setVisible(true), which blocks because the dialog is
 * modal. Pressing Enter in the field or clicking the OK button runs closeFrame. closeFrame copies
 * the typed text into password and then hides the dialog, which releases getPassword so it can
 * return that field. Closing through the window frame skips closeFrame, so getPassword then
 * returns null.
 */
package qhs.dialog;

import java.awt.event.KeyEvent;

public class PasswordInputDialog extends javax.swing.JDialog {

    /**
     * Creates new form PasswordInputDialog
     */
    public PasswordInputDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * Stays null until closeFrame runs, so it is still null when the dialog is dismissed through
     * its window frame instead of Enter or OK.
     */
    private String password=null;

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        okButton = new javax.swing.JButton();
        filler2 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        jPanel3 = new javax.swing.JPanel();
        passwordField = new javax.swing.JPasswordField();
        jPanel4 = new javax.swing.JPanel();
        label = new javax.swing.JLabel();

        // Disposing on close bypasses closeFrame, which is why a frame-closed dialog reports a
        // null password.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jPanel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(3, 3, 3, 3));
        jPanel1.setLayout(new java.awt.BorderLayout());

        jPanel2.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 1, 5, 1));
        jPanel2.setLayout(new javax.swing.BoxLayout(jPanel2, javax.swing.BoxLayout.LINE_AXIS));
        jPanel2.add(filler1);

        okButton.setFont(new java.awt.Font("Dialog", 0, 12));
        okButton.setText("确定");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        jPanel2.add(okButton);
        jPanel2.add(filler2);

        jPanel1.add(jPanel2, java.awt.BorderLayout.PAGE_END);

        jPanel3.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 5, 1));
        jPanel3.setLayout(new java.awt.BorderLayout());

        // Placeholder text; getPassword replaces it with an empty string before showing, otherwise
        // the user would see and submit this text.
        passwordField.setText("jPasswordField1");
        passwordField.setEchoChar('*');
        passwordField.setPreferredSize(new java.awt.Dimension(109, 21));
        passwordField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                passwordFieldKeyPressed(evt);
            }
        });
        jPanel3.add(passwordField, java.awt.BorderLayout.PAGE_END);

        jPanel4.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 5, 10, 5));
        jPanel4.setLayout(new java.awt.BorderLayout());

        label.setFont(new java.awt.Font("Dialog", 0, 12));
        // Placeholder; getPassword overwrites it with the prompt naming the file.
        label.setText("jLabel1");
        jPanel4.add(label, java.awt.BorderLayout.CENTER);

        jPanel3.add(jPanel4, java.awt.BorderLayout.CENTER);

        jPanel1.add(jPanel3, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void closeFrame(){
        // The text must be captured before dispose, because getPassword reads this field only
        // after the modal setVisible call returns.
        this.password=new String(this.passwordField.getPassword());
        // Hiding the modal dialog is what unblocks the setVisible(true) call in getPassword.
        this.setVisible(false);
        this.dispose();
    }

    private void passwordFieldKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_passwordFieldKeyPressed
        // Only Enter submits; every other key goes to the field as normal typing.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            this.closeFrame();
        }
    }//GEN-LAST:event_passwordFieldKeyPressed

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        this.closeFrame();
    }//GEN-LAST:event_okButtonActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void Xmain(String args[]) {
        try {
            // Switches to the Nimbus look and feel when it is installed; each failure is logged,
            // and the default look and feel stays in place.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(PasswordInputDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(PasswordInputDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(PasswordInputDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(PasswordInputDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                // Stand-alone launch with a throwaway JFrame owner; closing this instance exits
                // the JVM.
                PasswordInputDialog dialog = new PasswordInputDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Synchronized on the class, so concurrent callers are prompted one after another rather than
     * getting overlapping dialogs. Returns the typed text, possibly empty, or null when debug is
     * set, when the dialog is closed through its frame, or when anything thrown (for example in a
     * headless environment) is caught.
     */
    public static synchronized String getPassword(String fn,boolean debug) {
        try {
            if(debug){
                // Throwing here reuses the catch below, so debug mode returns null without opening
                // any window.
                throw new Throwable("debug getPassword().");
            }
            java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
            java.awt.Dimension screenSize = toolkit.getScreenSize();

            // A null owner makes the dialog stand alone; it is not tied to an application frame.
            java.awt.Frame f=null;

            PasswordInputDialog PasswordInputDialog1 = new PasswordInputDialog(f, true);
            PasswordInputDialog1.label.setText("输入解密"+fn+"密钥库文件的密码：");
            PasswordInputDialog1.passwordField.setText(new String());
            // Packs again because the new label text changes the preferred size computed in
            // initComponents.
            PasswordInputDialog1.pack();
            java.awt.Dimension size = PasswordInputDialog1.getSize();
            // Centres the dialog: on a 1920x1080 screen a 400x150 dialog goes to (760, 465).
            PasswordInputDialog1.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
            // Blocks here until closeFrame hides the dialog or the user closes it.
            PasswordInputDialog1.setVisible(true);
            return PasswordInputDialog1.password;
        } catch (Throwable e) {
            // Any failure, including the debug throw, is reported to the caller only as null.
            return null;
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.Box.Filler filler1;
    private javax.swing.Box.Filler filler2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JLabel label;
    private javax.swing.JButton okButton;
    private javax.swing.JPasswordField passwordField;
    // End of variables declaration//GEN-END:variables
}
