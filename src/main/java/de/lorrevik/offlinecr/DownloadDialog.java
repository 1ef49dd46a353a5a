/*
 * Asks in a modal dialog for a short bazaar code and a security code, optionally prefilled from
 * the constructor, and hands both back to the caller. showDialog first builds the fields in
 * initComponents, then places them in initLayout, then fills them in initValues; the later steps
 * use fields the first one creates, so this order must hold. Because the dialog is modal,
 * setVisible blocks until onOK or onCancel disposes it, and the caller then reads wasCanceled,
 * getDomain and getKey.
 */
package de.lorrevik.offlinecr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import info.clearthought.layout.TableLayout;

public class DownloadDialog extends JDialog implements ActionListener {
    JButton btnOk;
    JButton btnCancel;
    boolean wasCanceled = false;
    JTextField tfDomain;
    JPasswordField pfKey;
    String path;
    /**
     * Optional prefill for the password field; null leaves the field empty.
     */
    char[] key;

    JPanel pMain;

    /**
     * Delegates with the default title and no prefill, so initValues leaves both fields empty.
     */
    public DownloadDialog(JFrame parent) {
        this(parent, "Basar-Daten herunterladen", null, null);
    }

    public DownloadDialog(JFrame parent, String title, String path, char[] key) {
        super(parent, title);
        this.path = path;
        this.key = key;
    }

    public void showDialog() {
        this.setModal(true);
        initComponents();
        initLayout();
        initValues();
        this.pack();
        center();
        // Blocks here until the dialog is disposed, since it was made modal above.
        this.setVisible(true);
    }

    /**
     * Centers the packed dialog over its parent. For a parent at x 100 with width 800 and a dialog
     * 300 wide, x = 100 + 400 - 150 = 350. It needs pack to run first so that getSize returns the
     * real size.
     */
    public void center() {
        Rectangle parentBounds = this.getParent().getBounds();
        Dimension size = this.getSize();
        int x = parentBounds.x + parentBounds.width / 2 - size.width / 2;
        int y = parentBounds.y + parentBounds.height / 2 - size.height / 2;
        this.setBounds(new Rectangle(x, y, size.width, size.height));
    }

    public void initValues() {
        if (path != null) {
            tfDomain.setText(path);
        }
        if (key != null) {
            pfKey.setText(new String(key));
        }

        // focus next step
        if (path != null && !path.isEmpty()) {
            // Reached only with a non-empty domain, so the cursor starts in the key field and the
            // user can type the code at once.
            pfKey.requestFocus();
        }
    }

    public void initComponents() {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW lets Escape cancel whichever child has focus; Escape, the close
        // box and the cancel button all end in onCancel.
        getRootPane().registerKeyboardAction(e -> onCancel(), keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Closing the window behaves like Cancel too.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });
        btnOk = new JButton("OK");
        btnOk.addActionListener(this);
        getRootPane().setDefaultButton(btnOk);
        btnCancel = new JButton("Abbrechen");
        btnCancel.addActionListener(this);
        tfDomain = new JTextField(10);
        pfKey = new JPasswordField(10);
    }

    public void initLayout() {
        double[][] tableSpec = {
                { TableLayout.PREFERRED, 8, TableLayout.PREFERRED, TableLayout.FILL },
                { TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 8, TableLayout.PREFERRED } };

        pMain = new JPanel(new TableLayout(tableSpec));
        pMain.setBorder(new EmptyBorder(20, 20, 20, 20));

        pMain.add(new JLabel("Basar-Kürzel:"), "0,2");
        pMain.add(tfDomain, "2,2");
        pMain.add(new JLabel("Sicherheits-Code:"), "0,4");
        pMain.add(pfKey, "2,4");
        getContentPane().add(pMain, BorderLayout.CENTER);

        JPanel bb = new JPanel();
        bb.add(btnOk);
        bb.add(btnCancel);
        getContentPane().add(bb, BorderLayout.SOUTH);
        this.pack();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnCancel) {
            onCancel();
        } else if (e.getSource() == btnOk) {
            onOK();
        }
    }

    public void onCancel() {
        wasCanceled = true;
        dispose();
    }

    public void onOK() {
        // The domain is checked before the key, so with both empty only the domain message shows
        // and focus goes there. The dialog stays open until both fields hold text.
        if (getDomain() == null) {
            JOptionPane.showMessageDialog(this, "Bitte das Basar-Kürzel angeben",
                    "Basar-Daten herunterladen", JOptionPane.ERROR_MESSAGE);
            tfDomain.requestFocus();
        } else if (getKey() == null) {
            JOptionPane.showMessageDialog(this, "Bitte den Sicherheits-Code angeben",
                    "Basar-Daten herunterladen", JOptionPane.ERROR_MESSAGE);
            pfKey.requestFocus();
        } else {
            dispose();
        }
    }

    /**
     * Stays false after an accepted OK, so false together with non-null getters means valid input.
     */
    public boolean wasCanceled() {
        return wasCanceled;
    }

    public String getDomain() {
        String domain = tfDomain.getText();
        // Only zero-length text counts as missing; spaces alone are returned as a domain.
        if (domain == null || domain.length() == 0)
            return null;
        return domain;
    }

    public char[] getKey() {
        char[] key = pfKey.getPassword();
        // Returns the field's char array rather than a String; an empty field gives null, which
        // stops onOK from closing the dialog.
        if (key == null || key.length == 0)
            return null;
        return key;
    }

}
