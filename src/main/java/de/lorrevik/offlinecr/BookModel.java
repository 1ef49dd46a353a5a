/*
 * Keeps one event's article catalog and its sales journal for an offline cash register, and serves
 * the current shopping cart to a Swing table. init fills allEntries from an event XML document.
 * open or openWithoutWriting binds the journal file and appends earlier sales to bookedEntries
 * through readJournal. findEntry checks a number/item pair against the catalog, the cart and the
 * bookings, addCartEntry puts it on top of the cart, and cashEntries moves the cart into
 * bookedEntries and rewrites the journal. Every write rebuilds the whole journal from
 * bookedEntries through getJournalDocument, and when init runs before open, readJournal checks the
 * journal's date against the event's.
 */
package de.lorrevik.offlinecr;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.table.AbstractTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Table rows are the cart entries in cartEntries, and columns come from COLS.
 */
public class BookModel extends AbstractTableModel {

    /**
     * The order of headers must match the cases 0 to 5 in getValueAt.
     */
    public static final String[] COLS = {"Nummer", "Farbe", "Größe", "Artikel", "Code", "Preis"};


    /**
     * init accepts only this exact version, and a missing version attribute skips the check.
     */
    public static final int EVENT_FILE_VERSION = 3;
    /**
     * readJournal accepts only this version, and getJournalDocument writes it into every journal.
     */
    public static final int JOURNAL_FILE_VERSION = 3;

    /**
     * Stamped on each entry sold by cashEntries and written as the soldident attribute.
     */
    protected String ident;
    /**
     * Target of writeJournal(null) and writeJournalTransaction; isOpen treats a non-null value as
     * an open model.
     */
    protected File journal;

    protected String offlineDir;
    protected char[] downloadPw;

    protected String path;
    protected String eventName;
    protected LocalDate eventDate;
    /**
     * Upper bound for checkNumber, so valid numbers run from 1 to 999; init does not change it.
     */
    protected int maxNumber = 999;
    /**
     * Upper bound for item numbers in findEntry; init overwrites it from the itemspernumber
     * attribute.
     */
    protected int itemsPerNumber = 60;

    /**
     * Default-locale format for the price column, unlike the US-locale formats that read and write
     * the files.
     */
    protected NumberFormat numFormat;

    /**
     * Filled by init; a number without items is held as an entry with only its number set, which
     * marks the number as assigned.
     */
    public List<BookEntry> allEntries = new ArrayList<>();
    /**
     * Rows of the table, newest first, because addCartEntry inserts at index 0.
     */
    public List<CartEntry> cartEntries = new ArrayList<>();

    /**
     * Sold entries; the journal file is written from this list alone.
     */
    public List<BookEntry> bookedEntries = new ArrayList<>();


    /**
     * Exactly two decimals, so 4.5 is shown as 4.50 with the default locale's separator.
     */
    public BookModel() {
        super();
        numFormat = NumberFormat.getInstance();
        numFormat.setMinimumFractionDigits(2);
        numFormat.setMaximumFractionDigits(2);
    }

    /**
     * Like open, but the journal file is not written; its parent directory is still created when
     * missing.
     */
    public void openWithoutWriting(File journalFile, Document journalDoc, String ident) throws Exception {
        setIdent(ident);
        journal = journalFile;
        File path = journalFile.getParentFile();
        if(!path.exists())
            path.mkdirs();
        if(journalDoc != null)
            readJournal(journalDoc);
    }


    /**
     * After merging the given document, writeJournal(null) rewrites the file at journalFile, so a
     * new journal exists on disk right away; write failures propagate to the caller.
     */
    public void open(File journalFile, Document journalDoc, String ident) throws Exception {
        setIdent(ident);
        journal = journalFile;
        File path = journalFile.getParentFile();
        if(!path.exists())
            path.mkdirs();
        if(journalDoc != null)
            readJournal(journalDoc);
        writeJournal(null);
    }

    /**
     * Copies settings and entries from another model; the lists get the same entry objects, and
     * the password array itself is shared. cartEntries and ident are not copied.
     */
    public void open(BookModel source) {

        offlineDir = source.offlineDir;
        downloadPw = source.downloadPw;
        path = source.path;
        eventName = source.eventName;
        eventDate = source.eventDate;
        maxNumber = source.maxNumber;
        itemsPerNumber = source.itemsPerNumber;
        allEntries.clear();
        allEntries.addAll(source.allEntries);
        journal = source.journal;
        bookedEntries.clear();
        bookedEntries.addAll(source.bookedEntries);
        fireTableDataChanged();

    }

    public boolean isOpen() {
        return journal != null;
    }


    public boolean hasCartEntries() {
        return !cartEntries.isEmpty();
    }

    public void cancelCartEntries() {
        cartEntries.clear();
        fireTableDataChanged();
    }

    /**
     * Rows outside the cart are ignored and fire no event.
     */
    public void cancelCartEntry(int row) {
        if( row < 0)
            return;
        if( row >= cartEntries.size())
            return;
        cartEntries.remove(row);
        fireTableDataChanged();
    }


    /**
     * Returns null for a row outside the cart.
     */
    public CartEntry getCartEntry(int row) {
        if( row < 0)
            return null;
        if( row >= cartEntries.size())
            return null;
        return cartEntries.get(row);
    }

    /**
     * Sets the price on the cart entry, not on the book entry; cashEntries copies it over later.
     * Entries not in the cart, and null arguments, are ignored.
     */
    public void changeCartSoldPrice(CartEntry entry, BigDecimal price) {
        if (entry == null)
            return;
        if (price == null)
            return;
        int index = cartEntries.indexOf(entry);
        if (index == -1)
            return;
        entry.soldPrice = price;
        fireTableRowsUpdated(index, index);
    }

    /**
     * Entries are collected in a local list and assigned only at the end, so a parse error leaves
     * allEntries as it was, although path, eventName, eventDate and itemsPerNumber may already be
     * overwritten. It fires no table event itself.
     */
    public void init(String origin, Document info) throws Exception {

        List<BookEntry> entries = new ArrayList<>();

        DateTimeFormatter eventDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        DateTimeFormatter soldTsFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // US locale, so prices in the file are parsed with a decimal point; this local variable
        // hides the field of the same name.
        NumberFormat numFormat = NumberFormat.getInstance(Locale.US);

        Element root = info.getDocumentElement();

        if (!(root.getTagName().equals("Event")))
            throw new Exception("Ungültige Datei " +origin + " Wurzelement '" + root.getTagName() + " <> 'Event'");

        String version = root.getAttribute("version");

        // DOM's getAttribute returns an empty string for a missing attribute, so files without a
        // version pass unchecked.
        if ( version != null  && version.length() > 0) {
            int verNum = 0;
            try {
                verNum = Integer.parseInt(version);
            } catch (Exception ex) {
                throw new Exception("Ungültige Datei " +  origin +  ". Ungültige Version  '" + version + "'");
            }
            // With EVENT_FILE_VERSION 3, version "2" is rejected as outdated and "4" as too new.
            if (verNum < EVENT_FILE_VERSION ) {
                throw new Exception("Veraltete Datei " +  origin +  ".  Version='" + version + "' erwartet wird '" + EVENT_FILE_VERSION + "'.\nBitte erneut downloaden");
            }
            if (verNum > EVENT_FILE_VERSION ) {
                throw new Exception("Datei " +  origin +  " in Version='" + version + "' kann nicht verarbeitet werden.\nBitte das Kassenprogramm updaten.");
            }
        }

        // Taken as is; both are empty strings when the attributes are missing.
        path = root.getAttribute("path");
        eventName = root.getAttribute("name");

        String eventDateStr = root.getAttribute("date");
        if (eventDateStr == null || eventDateStr.length() == 0)
            throw new Exception("Fehlendes Attribut 'date' in 'Event'");

        try {
            eventDate = LocalDate.parse(eventDateStr, eventDateFormat);
        } catch (Exception ex) {

            throw new Exception("Ungültiges Attribut 'date' in 'Event' " + eventDateStr);
        }

        String s;

        // Optional; when absent the previous value, 60 by default, stays.
        s = root.getAttribute("itemspernumber");
        if (s != null && s.length() > 0) {
            try {
                itemsPerNumber = Integer.parseInt(s);
            } catch (Exception ex) {
                throw new Exception("Ungültiges Attribut 'itemspernumber' in 'Event' " + s);
            }
        }


        // getElementsByTagName searches all descendants of the root, not only its direct children.
        NodeList numbers = root.getElementsByTagName("Number");
        for (int n = 0; n < numbers.getLength(); n++) {
            Element numberElem = (Element) numbers.item(n);

            String numberStr = numberElem.getAttribute("num");
            if (numberStr == null || numberStr.length() == 0)
                throw new Exception("Fehlendes Attribut 'num' in 'Number'");
            Integer number = 0;
            try {
                number = Integer.parseInt(numberStr);
            } catch (Exception ex) {
                throw new Exception("Ungültiges Attribut 'num' in 'Number' " + numberStr);
            }
            NodeList items = numberElem.getElementsByTagName("Item");
            // A Number without Items still yields an entry holding only the number, so checkNumber
            // accepts it and findEntry creates its items on demand.
            if (items.getLength() == 0) {
                BookEntry newItem = new BookEntry();
                newItem.number = number;
                entries.add(newItem);
            } else {
                for (int i = 0; i < items.getLength(); i++) {
                    Element itemElem = (Element) items.item(i);
                    BookEntry newItem = new BookEntry();
                    newItem.number = number;
                    String itemNumStr = itemElem.getAttribute("itemnum");
                    if (itemNumStr == null || itemNumStr.length() == 0)
                        throw new Exception("Fehlendes Attribut 'itemnum' in 'Item'");
                    try {
                        newItem.itemNum = Integer.parseInt(itemNumStr);
                    } catch (Exception ex) {
                        throw new Exception("Ungültiges Attribut 'itemnum' in 'Item' " + itemNumStr);
                    }

                    // The checksum is computed here, not read from the file.
                    newItem.checksum = calcCheckSum(newItem.number, newItem.itemNum);
                    newItem.color = itemElem.getAttribute("color");
                    newItem.size = itemElem.getAttribute("size");
                    newItem.article = itemElem.getAttribute("text");

                    String priceStr = itemElem.getAttribute("price");
                    if (priceStr != null && priceStr.length() > 0) {
                        try {
                            Number num = numFormat.parse(priceStr);
                            // The parsed value goes through a double and is scaled to two places,
                            // half up, so "12.5" becomes 12.50.
                            newItem.price = new BigDecimal(num.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } catch (Exception ex) {
                            throw new Exception("Ungültiges Attribut 'price' in 'Item' " + priceStr);
                        }
                    }

                    String soldPriceStr = itemElem.getAttribute("soldprice");
                    if (soldPriceStr != null && soldPriceStr.length() > 0) {
                        try {
                            Number num = numFormat.parse(soldPriceStr);
                            newItem.soldPrice = new BigDecimal(num.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } catch (Exception ex) {
                            throw new Exception("Ungültiges Attribut 'soldprice' in 'Item' " + soldPriceStr);
                        }
                    }

                    // The event file uses the attribute soldtime, while the journal uses soldts.
                    String soldTsStr = itemElem.getAttribute("soldtime");
                    if (soldTsStr != null && soldTsStr.length() > 0) {
                        try {
                            newItem.tsSold = LocalDateTime.parse(soldTsStr, soldTsFormat);
                        } catch (Exception ex) {
                            throw new Exception("Ungültiges Attribut 'soldtime' in 'Item' " + soldTsStr);
                        }
                    }

                    entries.add(newItem);
                }
            }
        }

        // cartEntries is cleared because its entries point at the replaced catalog.
        allEntries = entries;
        cartEntries.clear();
    }


    /**
     * Counts Entry elements anywhere under the root without checking them.
     */
    public int countJournalEntries(Document data) {
        Element root = data.getDocumentElement();
        NodeList nl = root.getElementsByTagName("Entry");
        return nl.getLength();
    }


    /**
     * Appends the journal's entries to bookedEntries without clearing it first. The event name is
     * only filled in when none is set, and a set event date must match the journal's.
     */
    public void readJournal(Document data) throws Exception {

        DateTimeFormatter eventDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        DateTimeFormatter soldTsFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        NumberFormat numFormat = NumberFormat.getInstance(Locale.US);

        Element root = data.getDocumentElement();

        if (!(root.getTagName().equals("Journal")))
            throw new Exception("Ungültige Datei. Wurzelement '" + root.getTagName() + " <> 'Journal'");


        String eventNameStr = root.getAttribute("eventname");
        if (eventName == null && eventNameStr != null && eventNameStr.length() > 0) {
            eventName = eventNameStr;
        }

        String eventDateStr = root.getAttribute("eventdate");
        if (eventDateStr == null || eventDateStr.length() == 0)
            throw new Exception("Fehlendes Attribut 'eventdate' in 'Journal'");

        try {
            LocalDate date = LocalDate.parse(eventDateStr, eventDateFormat);
            // An event date from init must match the journal's date; otherwise the journal's date
            // is adopted.
            if (eventDate != null) {
                if (!eventDate.equals(date)) {
                    // This is a plain Exception, so the DateTimeParseException handler below lets
                    // it through unchanged.
                    throw new Exception("Abweichendes Datum in Journal-Datei '" + eventDateFormat.format(date) + " <> " + eventDateFormat.format(eventDate));
                }
            } else {
                eventDate = date;
            }
        } catch (DateTimeParseException ex) {
            throw new Exception("Ungültiges Attribut 'eventdate' in 'Journal' " + eventDateStr);
        }


        // The version is checked after the date, so a date mismatch is reported first.
        String version = root.getAttribute("version");


        if ( version != null  && version.length() > 0) {
            int verNum = 0;
            try {
                verNum = Integer.parseInt(version);
            } catch (Exception ex) {
                throw new Exception("Ungültige Datei. Ungültige Version  '" + version + "'");
            }
            if (verNum < JOURNAL_FILE_VERSION ) {
                throw new Exception("Veraltete Datei.  Version='" + version + "' erwartet wird '" + JOURNAL_FILE_VERSION + "'.\nBitte erneut downloaden");
            }
            if (verNum > JOURNAL_FILE_VERSION ) {
                throw new Exception("Datei in Version='" + version + "' kann nicht verarbeitet werden.\nBitte das Kassenprogramm updaten.");
            }
        }


        NodeList items = root.getElementsByTagName("Entry");
        for (int i = 0; i < items.getLength(); i++) {
            Element itemElem = (Element) items.item(i);

            String numberStr = itemElem.getAttribute("number");
            if (numberStr == null || numberStr.length() == 0)
                throw new Exception("Fehlendes Attribut 'number' in 'Entry'");
            Integer number = 0;
            try {
                number = Integer.parseInt(numberStr);
            } catch (Exception ex) {
                throw new Exception("Ungültiges Attribut 'number' in 'Number' " + numberStr);
            }

            Integer itemNum = 0;
            String itemNumStr = itemElem.getAttribute("itemnum");
            if (itemNumStr == null || itemNumStr.length() == 0)
                throw new Exception("Fehlendes Attribut 'itemnum' in 'Entry'");
            try {
                itemNum = Integer.parseInt(itemNumStr);
            } catch (Exception ex) {
                throw new Exception("Ungültiges Attribut 'itemnum' in 'Entry' " + itemNumStr);
            }

            BookEntry book;
            // findEntry links the journal entry to the catalog object when possible. When it
            // throws (unknown number, item out of range, item already in the cart) a fresh entry
            // is built instead, so no journal entry is dropped.
            try {
                book = findEntry(number, itemNum);
            } catch (Exception ex) {
                book = new BookEntry();
                book.number = number;
                book.itemNum = itemNum;
                book.checksum = calcCheckSum(book.number, book.itemNum);
            }

            // Empty string when the attribute is missing.
            book.ident = itemElem.getAttribute("soldident");

            String soldPriceStr = itemElem.getAttribute("soldprice");
            if (soldPriceStr != null && soldPriceStr.length() > 0) {
                try {
                    Number num = numFormat.parse(soldPriceStr);
                    book.soldPrice = new BigDecimal(num.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
                } catch (Exception ex) {
                    throw new Exception("Ungültiges Attribut 'soldprice' in 'Entry' " + soldPriceStr);
                }
            }

            String soldTsStr = itemElem.getAttribute("soldts");
            if (soldTsStr != null && soldTsStr.length() > 0) {
                try {
                    book.tsSold = LocalDateTime.parse(soldTsStr, soldTsFormat);
                } catch (Exception ex) {
                    throw new Exception("Ungültiges Attribut 'soldts' in 'Entry' " + soldTsStr);
                }
            }

            bookedEntries.add(book);
        }
    }


    /**
     * Builds a new DOM document with a Journal root and a doctype of the same name, from the
     * model's current fields.
     */
    public Document getJournalDocument() throws ParserConfigurationException {
        DateTimeFormatter eventDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        DateTimeFormatter soldTsFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Locale.US gives a decimal point in the file independent of the default locale, e.g. 12.50
        // is written as "12.5".
        NumberFormat numFormat = NumberFormat.getInstance(Locale.US);

        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        DocumentType docType = docBuilder.getDOMImplementation().createDocumentType("Journal", null, null);
        Document data = docBuilder.getDOMImplementation().createDocument(null, "Journal", docType);

        Element root = data.getDocumentElement();
        root.setAttribute("version", String.valueOf(JOURNAL_FILE_VERSION));

        if (eventName != null) {
            root.setAttribute("eventname", eventName);
        }
        if (eventDate != null) {
            root.setAttribute("eventdate", eventDate.format(eventDateFormat));
        }

        // Entries without a number or item number are left out of the file.
        for (BookEntry book : bookedEntries) {
            if (book.number == null)
                continue;
            if (book.itemNum == null)
                continue;

            Element bookElem = data.createElement("Entry");
            bookElem.setAttribute("number", book.number.toString());
            bookElem.setAttribute("itemnum", book.itemNum.toString());
            if (book.tsSold != null)
                bookElem.setAttribute("soldts", book.tsSold.format(soldTsFormat));
            if (book.soldPrice != null)
                bookElem.setAttribute("soldprice", numFormat.format(book.soldPrice));
            // Each entry keeps the ident it was booked or read with.
            bookElem.setAttribute("soldident", book.ident);

            root.appendChild(bookElem);
        }
        return data;
    }

    /**
     * A null number passes. Otherwise the number must lie from 1 to maxNumber and, when the
     * catalog has entries, appear in it. With the default of 999, number 1000 is rejected before
     * the catalog is searched.
     */
    public void checkNumber(Integer number) throws Exception {
        if (number == null)
            return;
        if (number <= 0 || number > maxNumber)
            throw new Exception("Nummer " + number + " ist nicht vergeben");
        if (allEntries == null || allEntries.isEmpty())
            return;

        for (BookEntry entry : allEntries) {
            if (entry.number != null && entry.number.intValue() == number.intValue())
                return;
        }
        throw new Exception("Nummer " + number + " ist nicht vergeben");
    }

    /**
     * Adds an entry with only the number, so later checks accept it. When the catalog is empty,
     * nothing is added, because checkNumber then accepts any number in range; no range check is
     * done here.
     */
    public void allowNumber(Integer number)  {
        if (number == null)
            return;
        if (allEntries == null || allEntries.isEmpty())
            return;

        for (BookEntry entry : allEntries) {
            if (entry.number != null && entry.number.intValue() == number.intValue())
                return;
        }
        BookEntry newEntry = new BookEntry();
        newEntry.number = number;
        allEntries.add(newEntry);
    }


    /**
     * Returns the catalog entry for the pair, else a booked entry, else a new entry that is not
     * added to any list. It throws for invalid numbers, item numbers out of range, pairs already
     * in the cart, and numbers missing from a non-empty catalog.
     */
    public BookEntry  findEntry(Integer number, Integer itemNum) throws Exception {

        checkNumber(number);
        // With itemsPerNumber 60, item 61 or 0 is rejected.
        if (itemNum != null && (itemNum <= 0 || itemNum > itemsPerNumber)) {
            throw new Exception("Artikel-Nr. " + itemNum + " ausserhalb des Bereiches");
        }
        if (number != null && itemNum != null) {
            // The same number and item number may appear in the cart only once.
            for (CartEntry entry : cartEntries) {
                BookEntry book = entry.entry;
                if (book.number != null && book.number.intValue() == number.intValue() && book.itemNum != null && book.itemNum.intValue() == itemNum.intValue()) {
                    throw new Exception("Nummer " + number +  " / " + itemNum +  " bereits im Warenkorb" );
                }
            }
        }

        boolean numberOK = false;
        // numberOK tells an assigned number without a matching item apart from a number that is
        // not assigned at all.
        if (allEntries != null && !allEntries.isEmpty()) {
            for (BookEntry entry : allEntries) {
                if (entry.number == null || number ==null)
                    continue;
                if (entry.number.intValue() != number.intValue())
                    continue;
                numberOK = true;
                if (entry.itemNum == null || itemNum ==null)
                    continue;
                if (entry.itemNum.intValue() != itemNum.intValue())
                    continue;
                return entry;
            }
            // With a null number and a non-empty catalog, this also throws.
            if (!numberOK)
                throw new Exception("Nummer " + number + " ist nicht vergeben");
        }

        if (number != null && itemNum != null) {
            // A sold item is returned as the same object that bookedEntries holds.
            for (BookEntry book : bookedEntries) {
                if (book.number != null && book.number.intValue() == number.intValue() && book.itemNum != null && book.itemNum.intValue() == itemNum.intValue()) {
                    return book;
                }
            }
        }

        if (number != null && itemNum != null) {
            BookEntry book = new BookEntry();
            book.number = number;
            book.itemNum = itemNum;
            book.checksum = calcCheckSum(book.number, book.itemNum);
            return book;
        }

        return null;
    }

    /**
     * Price order: the argument, then an earlier sold price, then the list price; it may stay
     * null. The new row goes to the top of the table.
     */
    public CartEntry addCartEntry(BookEntry book, BigDecimal soldPrice) {

        final CartEntry newEntry = new CartEntry();
        newEntry.soldPrice = soldPrice;
        if (newEntry.soldPrice == null)
            newEntry.soldPrice = book.soldPrice;
        if (newEntry.soldPrice == null)
            newEntry.soldPrice = book.price;
        newEntry.entry = book;
        cartEntries.add(0, newEntry);
        fireTableRowsInserted(0, 0);
        return newEntry;
    }

    /**
     * Removes the entry and writes the journal file, as cashEntries does. Returns null when the
     * entry was not booked (or was already removed through the shared list).
     */
    public BookEntry stornoEntry(BookEntry book) throws WriteJournalException {
        if (book == null)
            return null;
        // Removal uses equals; the journal is rewritten even when nothing was removed.
        boolean removed = bookedEntries.remove(book);
        writeJournalTransaction();
        return removed ? book : null;
    }

    /**
     * All cart items get one timestamp and the current ident. Items without any price are not
     * booked, their timestamp is reset, and they still leave the cart. Cart prices 4.00 and 2.50
     * return 6.50.
     */
    public BigDecimal cashEntries() throws Exception {
        BigDecimal sum = new BigDecimal(0);
        LocalDateTime time = LocalDateTime.now();
        List<BookEntry> sold = new ArrayList<>();
        for (CartEntry cartEntry : cartEntries) {
            BookEntry book = cartEntry.entry;
            book.tsSold = time;
            book.ident = ident;
            book.soldPrice = cartEntry.soldPrice;
            if (book.soldPrice == null)
                book.soldPrice = book.price;
            if (book.soldPrice != null) {
                sum = sum.add(book.soldPrice);
                sold.add(book);
            } else {
                book.tsSold = null;
            }
        }
        sum = sum.setScale(2, RoundingMode.HALF_UP);
        // Removing before adding moves an already-booked item to the end instead of listing it
        // twice.
        bookedEntries.removeAll(sold);
        bookedEntries.addAll(sold);
        cartEntries.clear();

        // The in-memory state has already changed when this runs; if it throws, the table event
        // below is skipped.
        writeJournalTransaction();
        fireTableDataChanged();
        return sum;
    }


    /**
     * A null file means the journal field; the whole file is overwritten.
     */
    public void writeJournal(File outFile) throws Exception {
        Document data = getJournalDocument();
        if (outFile == null)
            outFile = journal;
        // try-with-resources closes the stream even when the transform fails.
        try (FileOutputStream out = new FileOutputStream(outFile)) {
            DOMSource source = new DOMSource(data);
            StreamResult result = new StreamResult(out);
            TransformerFactory.newInstance().newTransformer().transform(source, result);
        }
    }

    /**
     * On a failed write, a copy is tried under a fixed temp directory with ".bak" appended to the
     * journal's name. WriteJournalException with the first error is thrown whether or not the copy
     * worked.
     */
    public void writeJournalTransaction() throws WriteJournalException {
        try {
            writeJournal(journal);
        } catch (Exception exc) {
            String tmpN = "C:/temp/" + journal.getName() + ".bak";
            File tmpFile = new File(tmpN);
            File path = tmpFile.getParentFile();
            if(!path.exists())
                path.mkdirs();
            try {
                writeJournal(tmpFile);
            } catch (Exception exc2) {
                // Sicherungskopie fehlgeschlagen; der ursprüngliche Fehler wird unten gemeldet
            }
            throw new WriteJournalException(journal.getAbsolutePath(), exc);
        }
    }


    public  String[] getColumns()  {
       return COLS;
    }

    /**
     * An index outside COLS throws ArrayIndexOutOfBoundsException.
     */
    public String getColumnName(int col) {
        return COLS[col];
    }


    public int getRowCount() {
        return cartEntries.size();
    }

    public int getColumnCount() {
        return COLS.length;
    }

    /**
     * Rows outside the cart give null.
     */
    public Object getValueAt(int row, int col) {
        if( row < 0)
            return null;
        if( row >= cartEntries.size())
            return null;
        CartEntry cartEntry = cartEntries.get(row);
        BookEntry book = cartEntry == null ? null :cartEntry.entry;
        switch (col) {
            case 0:
                // Number 12 with item 3 shows as "12/3".
                return book.number + "/" + book.itemNum;
            case 1:
                return book.color;
            case 2:
                return book.size;
            case 3:
                return book.article;
            case 4:
                return book.checksum;
            // When the price charged differs from the list price, the list price is shown first in
            // parentheses, e.g. list 5.00 sold 4.00 shows "(5.00) 4.00" in default-locale format.
            // Without any price the cell stays empty.
            case 5: {
                // The cart price comes first, then the entry's sold price; the list price is not
                // used as a fallback here.
                BigDecimal price = cartEntry.soldPrice;
                if(price == null)
                    price = book.soldPrice;
                if(price == null)
                    return null;
                String priceStr = numFormat.format(price);
                if(book.price != null && book.price.compareTo(price) != 0) {
                   priceStr = "("+numFormat.format(book.price) +") "+priceStr;
                }
               return priceStr;
            }
            default:
                return null;
        }
    }

   /**
    * Uses the same order as the price column: the cart price, else the entry's sold price, and
    * items with neither add nothing. The result is scaled to two places.
    */
   public BigDecimal getCartSum() {
        BigDecimal sum = new BigDecimal(0);

        for (CartEntry cartEntry : cartEntries) {
            if(cartEntry.soldPrice != null) {
                sum = sum.add(cartEntry.soldPrice);
            } else if(cartEntry.entry.soldPrice != null) {
                sum = sum.add(cartEntry.entry.soldPrice);
            }
        }
        sum = sum.setScale(2, BigDecimal.ROUND_HALF_UP);
        return sum;
    }

    public int getCurrentCount() {
        if(cartEntries == null) return 0;
        return cartEntries.size();
    }

    /**
     * Maps (number + itemNum) * 7 modulo 26 to a letter; a null item number counts as 0. Number 12
     * with item 3 gives 105 % 26 = 1, so "B". A null or non-positive number returns null.
     */
    public String calcCheckSum(Integer number, Integer itemNum) {
        char[] letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        if (number != null && number > 0) {
            return "" + letters[(number * 7 + (itemNum == null ? 0 : itemNum) * 7) % 26];
        }
        return null;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public LocalDate getEventDate() {
        return eventDate;
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * Counts distinct numbers in the catalog, including numbers held only by an entry without
     * items.
     */
    public int getCountNumbers() {
        if(allEntries == null) return 0;
        Set<Integer> numbers = new HashSet<>();
        for (BookEntry entry : allEntries) {
            if(entry.number != null)
                numbers.add(entry.number);
        }
        return numbers.size();
    }
}
