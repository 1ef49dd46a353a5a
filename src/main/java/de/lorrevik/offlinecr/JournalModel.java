/*
 * Presents a list of BookEntry objects as a six-column table and removes single entries when a
 * booking is cancelled. The model holds the list it is given rather than a copy, so removals in
 * storno change the caller's list. setRows swaps in another list and tells the table to redraw all
 * rows. Time and price are formatted afresh on each getValueAt call.
 */
package de.lorrevik.offlinecr;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table of booked entries.
 *
 */
public class JournalModel extends AbstractTableModel {
    public static final String[] COLS = new String[] {
            "Zeit",
            "Nummer",
            "Farbe",
            "Größe",
            "Artikel",
            "Preis"
    };

    public List<BookEntry> bookedEntries = new ArrayList<>();
    protected NumberFormat numFormat;
    /**
     * Pattern for entries sold today; dtLong adds the date for older entries.
     */
    protected DateTimeFormatter dtShort = DateTimeFormatter.ofPattern("HH:mm:ss");
    protected DateTimeFormatter dtLong = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    public JournalModel(List<BookEntry> entries) {
        this.bookedEntries = entries;
        numFormat = NumberFormat.getInstance();
        numFormat.setMinimumFractionDigits(2);
        numFormat.setMaximumFractionDigits(2);
    }

    public void setRows(List<BookEntry> rows) {
        this.bookedEntries = rows;
        fireTableDataChanged();
    }

    public String[] getColumns() {
        return COLS;
    }

    @Override
    public String getColumnName(int column) {
        return COLS[column];
    }

    @Override
    public int getRowCount() {
        return bookedEntries.size();
    }

    @Override
    public int getColumnCount() {
        return COLS.length;
    }

    /**
     * An entry booked today shows only the time; all others show date and time.
     */
    protected String formatTime(LocalDateTime ldt) {
        if (ldt == null) {
            return null;
        }
        // Compares with the local date at the moment of the call, so an entry from yesterday
        // switches to the long form after midnight without any data change.
        LocalDate today = LocalDate.now();
        DateTimeFormatter dtf = ldt.toLocalDate().equals(today) ? dtShort : dtLong;
        return ldt.format(dtf);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex < 0 || rowIndex >= bookedEntries.size())
            return null;
        BookEntry be = bookedEntries.get(rowIndex);
        switch (columnIndex) {
            case 0: return formatTime(be.tsSold);
            // Joined as number/item number, for example "12/3".
            case 1: return be.number + "/" + be.itemNum;
            case 2: return be.color;
            case 3: return be.size;
            case 4: return be.article;
            case 5:
               // Unsold entries show an empty price cell. When the list price differs from the
               // sold price, it is shown first in brackets: a price of 6 sold at 5 gives "(6,00)
               // 5,00" under a German default locale.
               if (be.soldPrice == null) {
                   return null;
               }
               String res = numFormat.format(be.soldPrice);
               if (be.price != null && be.price.compareTo(be.soldPrice) != 0) {
                   res = "(" + numFormat.format(be.price) + ") " + res;
               }
               return res;
        }
        return null;
    }

    /**
     * Stornieren einer Buchung.
     */
    public BookEntry storno(int index) {
        if (index < 0 || index >= bookedEntries.size())
            return null;
        // Clearing soldPrice and tsSold after the removal marks the entry as unsold. Firing the
        // delete event only after the removal keeps the table's rows in step with getRowCount.
        BookEntry be = bookedEntries.remove(index);
        if (be == null)
            return null;
        be.soldPrice = null;
        be.tsSold = null;
        fireTableRowsDeleted(index, index);
        return be;
    }
}
