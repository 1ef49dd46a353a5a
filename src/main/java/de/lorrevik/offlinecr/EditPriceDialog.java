/*
 * Lets the user enter a corrected price for one cart entry in a modal dialog and returns it
 * rounded to half units. The title and the prompt are built from the entry's number and item
 * number, and a NumberDocument governs what can be typed into the price field. showDialog builds,
 * lays out, packs and centers the dialog, then blocks in setVisible until onOK or onCancel
 * disposes it. Afterwards the caller checks wasCanceled and reads getPrice, which parses the field
 * text again on each call.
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
import java.math.BigDecimal;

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

/**
 * Dialog um den Preis eines Artikels im Warenkorb zu ändern.
 * 
 */
public class EditPriceDialog extends JDialog implements ActionListener {
    JButton btnOk;
    JButton btnCancel;
    boolean wasCanceled = false;
    /**
     * The cart entry whose price is being edited; it is only read here, for the title and the
     * prompt text.
     */
    protected CartEntry entry;
    protected JTextField tfPrice;

    JPanel pMain;

    public EditPriceDialog(JFrame parent, CartEntry entry) {
        // The title is built before this.entry is set, so it uses the static helper on the
        // constructor parameter.
        super(parent, "Preis im Warenkorb ändern " + getTextForEntry(entry));
        this.entry = entry;
    }

    /**
     * Static so that it can run inside the super constructor call. It gives null when the entry or
     * its wrapped BookEntry is null; otherwise, for number 12 and item number 3, it gives "12 /
     * 3".
     */
    protected static String getTextForEntry(CartEntry entry) {
        BookEntry be = entry == null ? null : entry.entry;
        if (be == null) {
            return null;
        }
        return be.number + " / " + be.itemNum;
    }

    public void showDialog() {
        this.setModal(true);
        initComponents();
        initLayout();
        this.pack();
        center();
        this.setVisible(true);
    }

    public void center() {
        Rectangle parentBounds = this.getParent().getBounds();
        Dimension size = this.getSize();
        int x = parentBounds.x + parentBounds.width / 2 - size.width / 2;
        int y = parentBounds.y + parentBounds.height / 2 - size.height / 2;
        this.setBounds(new Rectangle(x, y, size.width, size.height));
    }

    public void initComponents() {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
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
        tfPrice = new JTextField(6);
        tfPrice.setDocument(new NumberDocument(8, true, false));
        tfPrice.setHorizontalAlignment(JTextField.RIGHT);
    }

    public void initLayout() {
        double[][] tableSpec = {
                { TableLayout.PREFERRED, 8, TableLayout.PREFERRED, TableLayout.FILL },
                { TableLayout.PREFERRED, 8, TableLayout.PREFERRED } };

        pMain = new JPanel(new TableLayout(tableSpec));
        pMain.setBorder(new EmptyBorder(20, 20, 20, 20));

        String msg = "Geben Sie den richtigen Preis für " + getTextForEntry(entry) + " ein.";
        // Cell "0,0,3,0" spans columns 0 to 3 of row 0, so the long prompt does not widen the
        // label column.
        pMain.add(new JLabel(msg), "0,0,3,0");

        pMain.add(new JLabel("Preis:"), "0,2");
        pMain.add(tfPrice, "2,2");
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
        // Empty text and unparsable text both give null here, so the user stays in the dialog with
        // an error and focus back in the price field.
        if (getPrice() == null) {
            JOptionPane.showMessageDialog(this, "Bitte den Preis eingeben",
                    this.getTitle(), JOptionPane.ERROR_MESSAGE);
            tfPrice.requestFocus();
            return;
        }
        // Closes with wasCanceled still false; the caller then reads getPrice, which parses the
        // text again.
        dispose();
    }

    public boolean wasCanceled() {
        return wasCanceled;
    }

    public BigDecimal getPrice() {
        String amount = tfPrice.getText();
        if (amount == null || amount.length() == 0)
            return null;
        // The emptiness check runs before trimming, so a field of only spaces reaches the parser,
        // fails there and gives null.
        amount = amount.trim();
        // round to the nearest 0.50
        BigDecimal price = null;
        // A comma is accepted as the decimal separator by swapping it for a dot. Any parse failure
        // leaves price null, which callers treat like an empty field.
        try {
            price = new BigDecimal(amount.replace(',', '.'));
            BigDecimal two = new BigDecimal(2);
            // Doubling, rounding to a whole number and halving gives the nearest 0.50. For
            // example, 3,30 becomes 6.60, then 7, then 3.50; 3,20 becomes 6.40, then 6, then 3.00;
            // and the tie 3,25 becomes 6.50, then 7, then 3.50. The result always has scale 2.
            price = price.multiply(two).setScale(0, BigDecimal.ROUND_HALF_UP).divide(two, 2, BigDecimal.ROUND_HALF_UP);
        } catch (Exception nfe) {

        }
        return price;
    }
}
