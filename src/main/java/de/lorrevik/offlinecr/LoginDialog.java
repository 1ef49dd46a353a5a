/*
 * Asks in a modal dialog for a short label for this register; the dialog text says this label
 * marks the bookings that follow. showDialog builds the parts, lays them out, packs, centers the
 * dialog over its parent and then blocks in setVisible until onOK or onCancel disposes it. Escape,
 * the close box and the cancel button all set wasCanceled, while OK closes only when getInitals
 * returns text. Afterwards the caller reads wasCanceled and then getInitals.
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
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import info.clearthought.layout.TableLayout;

public class LoginDialog extends JDialog implements ActionListener {
    JButton btnOk;
    JButton btnCancel;
    boolean wasCanceled = false;
    JTextField tfInitials;

    JPanel pMain;

    public LoginDialog(JFrame parent) {
        super(parent, "Kürzel eintragen");
    }

    public void showDialog() {
        this.setModal(true);
        initComponents();
        initLayout();
        this.pack();
        center();
        this.setVisible(true);
    }

    /**
     * Centers over the parent. For a parent at y 50 with height 600 and a dialog 200 high, y = 50
     * + 300 - 100 = 250. pack must run first so that getSize returns the real size.
     */
    public void center() {
        Rectangle parentBounds = this.getParent().getBounds();
        Dimension size = this.getSize();
        int x = parentBounds.x + parentBounds.width / 2 - size.width / 2;
        int y = parentBounds.y + parentBounds.height / 2 - size.height / 2;
        this.setBounds(new Rectangle(x, y, size.width, size.height));
    }

    public void initComponents() {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW lets Escape cancel no matter which child has focus.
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
        // Enter in the text field triggers OK, so onOK's check applies to keyboard confirmation as
        // well.
        getRootPane().setDefaultButton(btnOk);
        btnCancel = new JButton("Abbrechen");
        btnCancel.addActionListener(this);
        tfInitials = new JTextField(10);
    }

    public void initLayout() {
        double[][] tableSpec = {
                { TableLayout.PREFERRED, 8, TableLayout.PREFERRED, TableLayout.FILL },
                { TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 8, TableLayout.PREFERRED } };

        pMain = new JPanel(new TableLayout(tableSpec));
        pMain.setBorder(new EmptyBorder(20, 20, 20, 20));

        // Cells such as "0,0,3,0" span the label across all four columns of its row.
        pMain.add(new JLabel("Geben Sie ein Kürzel für diese Kasse an. (z.B: kasse 1)"), "0,0,3,0");
        pMain.add(new JLabel("Die folgenden Buchungen werden mit diesem Kürzel markiert."), "0,2,3,2");
        pMain.add(new JLabel("Ihr Kürzel:"), "0,4");
        pMain.add(tfInitials, "2,4");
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
        // Empty input keeps the dialog open, shows an error and puts focus back in the field.
        if (getInitals() == null) {
            JOptionPane.showMessageDialog(this, "Bitte Ihr Kürzel angeben",
                    "Kasse öffnen", JOptionPane.ERROR_MESSAGE);
            tfInitials.requestFocus();
        } else {
            dispose();
        }
    }

    public boolean wasCanceled() {
        return wasCanceled;
    }

    public String getInitals() {
        String initials = tfInitials.getText();
        // Only zero-length text counts as missing, so spaces alone are accepted as a label.
        if (initials == null || initials.length() == 0)
            return null;
        return initials;
    }

}
