/*
 * Shows the cash journal of booked entries in a modal dialog, with a total line, a search row and
 * a button that cancels a booking. The table's JournalModel starts out on the very list held in
 * BookModel.bookedEntries; a search later gives the model a new list of matches through setRows.
 * showSummation always reads BookModel.bookedEntries, not the table rows, so the total ignores any
 * search filter. Selecting a row enables the storno button. onStorno then removes the row through
 * the model, passes the entry to BookModel.stornoEntry and refreshes the total.
 */
package de.lorrevik.offlinecr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import info.clearthought.layout.TableLayout;

public class JournalDialog extends JDialog implements ActionListener, ListSelectionListener, TableModelListener {
    JButton btnOk;
    JButton btnStorno;
    JButton btnSearch;
    JLabel lblSummation;

    /**
     * Two-decimal formatter in the default locale; it rewrites the price search field after
     * parsing.
     */
    protected NumberFormat numFormat;
    JPanel pMain;

    /**
     * Model behind tblEntries; it shares its first list with bookModel, see the constructor.
     */
    JournalModel journalModel;
    BookModel bookModel;
    JTable tblEntries;

    JTextField tfNumber;
    JTextField tfItemNum;
    JTextField tfPrice;
    JTextField tfText;

    public JournalDialog(JFrame parent, BookModel bookModel) {
        super(parent, "Kassenbuch");
        this.bookModel = bookModel;
        // Passes the list object itself, so the model and bookModel hold the same list until
        // setRows replaces the model's list.
        this.journalModel = new JournalModel(bookModel.bookedEntries);
        numFormat = NumberFormat.getInstance();
        numFormat.setMinimumFractionDigits(2);
        numFormat.setMaximumFractionDigits(2);
    }

    public void showDialog() {
        this.setModal(true);
        initComponents();
        initLayout();
        this.pack();
        center();
        // The total is filled in before setVisible, because setVisible does not return while the
        // modal dialog is open.
        showSummation();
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
        // Escape simply closes the dialog; there is no cancel state, since the dialog returns
        // nothing to its caller.
        getRootPane().registerKeyboardAction(e -> dispose(), keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        btnOk = new JButton("Schließen");
        btnOk.addActionListener(this);
        getRootPane().setDefaultButton(btnOk);
        btnStorno = new JButton("Stornieren");
        btnStorno.addActionListener(this);
        // Stays disabled until valueChanged sees a selected row.
        btnStorno.setEnabled(false);
        btnSearch = new JButton("Suche");
        btnSearch.addActionListener(this);
        lblSummation = new JLabel();

        tfNumber = new JTextField(3);
        tfNumber.setDocument(new NumberDocument(4, false, false));
        tfItemNum = new JTextField(3);
        tfItemNum.setDocument(new NumberDocument(4, false, false));
        tfPrice = new JTextField(6);
        tfPrice.setDocument(new NumberDocument(8, true, false));
        tfPrice.setHorizontalAlignment(JTextField.RIGHT);
        tfText = new JTextField(20);

        tblEntries = new JTable(journalModel);
        tblEntries.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tblEntries.getSelectionModel().addListSelectionListener(this);
        // Column 4 is the article column of JournalModel.COLS; it gets a preferred width of at
        // least 400 pixels.
        TableColumn artCol = tblEntries.getColumnModel().getColumn(4);
        if (artCol.getPreferredWidth() < 400) {
            artCol.setPreferredWidth(400);
        }
        TableColumn pcol = tblEntries.getColumnModel().getColumn(5);
        // By default a TableColumn has no renderer of its own, so one is installed here so that
        // the price column can be right-aligned. DefaultTableCellRenderer is a JLabel, so the
        // alignment step below applies to it.
        TableCellRenderer tcr = pcol.getCellRenderer();
        if (tcr == null) {
            tcr = new DefaultTableCellRenderer();
            pcol.setCellRenderer(tcr);
        }
        if (tcr instanceof JLabel) {
            ((JLabel) tcr).setHorizontalAlignment(SwingConstants.RIGHT);
        }
        journalModel.addTableModelListener(this);
    }

    protected JPanel buildSearchPanel() {
        // Even indices hold components and odd indices are gaps, so the cells "0,0" to "14,0"
        // below fall on real columns; only column 10, the text field, stretches.
        double[][] panelSpec = {
                { TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 8, TableLayout.PREFERRED, 4, TableLayout.FILL, 8, TableLayout.PREFERRED, 4, TableLayout.PREFERRED },
                { TableLayout.PREFERRED } };

        JPanel searchPanel = new JPanel(new TableLayout(panelSpec));
        searchPanel.add(new JLabel("Nummer:"), "0,0");
        searchPanel.add(tfNumber, "2,0");
        searchPanel.add(new JLabel("/"), "4,0");
        searchPanel.add(tfItemNum, "6,0");
        searchPanel.add(new JLabel("Text:"), "8,0");
        searchPanel.add(tfText, "10,0");
        searchPanel.add(new JLabel("Preis:"), "12,0");
        searchPanel.add(tfPrice, "14,0");

        return searchPanel;
    }

    public void initLayout() {
        double[][] tableSpec = {
                { TableLayout.FILL, 4, TableLayout.PREFERRED },
                { TableLayout.PREFERRED, 12, TableLayout.PREFERRED, 8, TableLayout.FILL }
        };

        pMain = new JPanel(new TableLayout(tableSpec));
        pMain.setBorder(new EmptyBorder(20, 20, 20, 20));

        // Zeile 1: Summe
        pMain.add(lblSummation, "0,0");

        // Zeile 3: Search button
        pMain.add(buildSearchPanel(), "0,2");
        // "f,t" fills the cell width but aligns the button to the top instead of stretching it
        // over the row height.
        pMain.add(btnSearch, "2,2,f,t");

        // Zeile 5: Tabelle + stornieren Button
        JScrollPane sp = new JScrollPane(tblEntries);
        pMain.add(sp, "0,4");
        pMain.add(btnStorno, "2,4,f,t");

        getContentPane().add(pMain, BorderLayout.CENTER);

        JPanel bb = new JPanel();
        bb.add(btnOk);
        getContentPane().add(bb, BorderLayout.SOUTH);
        this.pack();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnStorno) {
            onStorno();
        } else if (e.getSource() == btnSearch) {
            onSearch();
        } else if (e.getSource() == btnOk) {
            onOK();
        }
    }

    protected void onStorno() {
        // No row sorter is set, so the view row equals the model row and can be passed straight to
        // the model.
        int row = tblEntries.getSelectedRow();
        if (row == -1)
            return;
        // Null means the index was outside the current rows, and then nothing else happens.
        BookEntry be = journalModel.storno(row);
        if (be != null) {
            // By this point the row is already gone from the table and the entry's sold data has
            // been cleared. If writing the journal fails, an error asks the user to export the
            // journal at once, and the confirmation below is still shown.
            try {
                bookModel.stornoEntry(be);
            } catch (WriteJournalException ex) {
                JOptionPane.showMessageDialog(this,
                        "Beim Schreiben des Kassenbuches ist ein Problem aufgetreten!\n"
                                + ex.getCause().getLocalizedMessage()
                                + "\n\nBitte (ohne das Programm zu beenden) sofort das Kassenbuch exportieren.",
                        "Fehler beim Schreiben des Kasssenbuches", JOptionPane.ERROR_MESSAGE);
            }
            StringBuilder sb = new StringBuilder("Buchung ");
            sb.append(be.number).append("/").append(be.itemNum);
            sb.append(" storniert");
            JOptionPane.showMessageDialog(this, sb.toString(), "Buchung storniert",
                    JOptionPane.INFORMATION_MESSAGE);
            showSummation();
        }
    }

    /**
     * Search for an entry.
     */
    protected void onSearch() {
        // Parsing each field also rewrites it: invalid input is cleared and valid numbers are
        // shown normalized, so the user sees what was actually searched for.
        Integer number = this.getInteger(this.tfNumber);
        Integer itemNum = this.getInteger(this.tfItemNum);
        String text = this.tfText.getText();
        // Empty text means no text filter; otherwise matching is case-insensitive, because both
        // sides are lowercased.
        if (text != null && text.length() == 0) {
            text = null;
        }
        if (text != null) {
            text = text.toLowerCase();
        }

        BigDecimal price = this.getDecimal(this.tfPrice);
        List<BookEntry> rows = new ArrayList<>();
        // Every given criterion must match, while blank criteria pass, so a search with all fields
        // blank lists every booked entry again. Within price, either the list price or the sold
        // price may match; within text, article, size or color may match. Prices are compared with
        // compareTo, so 5.0 equals 5.00.
        for (BookEntry be : bookModel.bookedEntries) {
            boolean b = (number == null || (be.number != null && number.equals(be.number)));
            b &= (itemNum == null || (be.itemNum != null && itemNum.equals(be.itemNum)));
            b &= (price == null || ((be.price != null && be.price.compareTo(price) == 0)
                    | (be.soldPrice != null && be.soldPrice.compareTo(price) == 0)));
            b &= (text == null
                    || ((be.article != null && be.article.toLowerCase().contains(text))
                            | (be.size != null && be.size.toLowerCase().contains(text))
                            | (be.color != null && be.color.toLowerCase().contains(text))));

            if (b) {
                rows.add(be);
            }
        }
        // From here on the model holds this new list, so storno removes only from the filtered
        // list, not from bookModel.bookedEntries.
        journalModel.setRows(rows);
    }

    /**
     * Counts every entry in bookModel.bookedEntries and adds its sold price, or its list price
     * when no sold price is set. An entry with neither price is still counted. For example, one
     * entry sold at 5.00 plus one unsold entry priced 3.50 gives "Gesamt 2 Buchungen, Summe: 8,50
     * €". A null or empty list clears the label.
     */
    protected void showSummation() {
        if (bookModel.bookedEntries == null || bookModel.bookedEntries.isEmpty()) {
            lblSummation.setText(null);
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        int numItems = 0;
        for (BookEntry be : bookModel.bookedEntries) {
            ++numItems;
            if (be.soldPrice != null) {
                sum = sum.add(be.soldPrice);
            } else if (be.price != null) {
                sum = sum.add(be.price);
            }
        }
        sum = sum.setScale(2, BigDecimal.ROUND_HALF_UP);
        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.GERMANY);
        StringBuilder sb = new StringBuilder("Gesamt");
        sb.append(" ").append(numItems).append(" Buchungen");
        sb.append(", Summe: ").append(nf.format(sum));
        lblSummation.setText(sb.toString());
    }

    public void onOK() {
        dispose();
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        int selectedRow = tblEntries.getSelectedRow();
        // A row index of -1 means no selection, and then storno is disabled.
        btnStorno.setEnabled(selectedRow >= 0);
    }

    @Override
    public void tableChanged(TableModelEvent e) {

    }

    /**
     * Returns null for empty or unparsable text. As a side effect it sets the field to the parsed
     * value, so "007" becomes "7", and it clears the field when parsing fails.
     */
    public Integer getInteger(JTextField tf) {
        String amount = tf.getText();
        if (amount == null || amount.length() == 0)
            return null;
        amount = amount.trim();
        Integer ival = null;
        try {
            ival = new Integer(amount);
        } catch (Exception ex) {
        }
        
        tf.setText(ival == null ? null : ival.toString());
        return ival;
    }

    public BigDecimal getDecimal(JTextField tf) {
        return getDecimal(tf, true);
    }
    
    /**
     * Accepts a comma as the decimal separator and rounds half up to two places, so "1,005"
     * becomes 1.01. With show true, the field is rewritten in the default-locale format, or
     * cleared when parsing fails.
     */
    public BigDecimal getDecimal(JTextField tf, boolean show) {
        String amount = tf.getText();
        if (amount == null || amount.length() == 0)
            return null;
        amount = amount.trim();
        BigDecimal price = null;
        try {
            price = new BigDecimal(amount.replace(',', '.'));
            price = price.setScale(2, BigDecimal.ROUND_HALF_UP);
        } catch (Exception ex) {
        }
        if (show) {
            tf.setText(price == null ? null : numFormat.format(price));
        }
        return price;
    }

}
