/*
 * End-to-end tests of the main window. Gui.start launches the till through Main, and open() also
 * reads the example event. Bookings are typed with Gui.book and cashed with the cash button. Menu
 * items run through Gui.run, which answers each modal dialog in the order given. Results are read
 * from the frame's fields, from the model's cart and booked lists, and from the journal file under
 * the work folder. Gui.reset before and after each test removes windows and that folder, so tests
 * never see each other's files.
 */
package de.lorrevik.offlinecr;

import static de.lorrevik.offlinecr.Gui.book;
import static de.lorrevik.offlinecr.Gui.choose;
import static de.lorrevik.offlinecr.Gui.click;
import static de.lorrevik.offlinecr.Gui.key;
import static de.lorrevik.offlinecr.Gui.menu;
import static de.lorrevik.offlinecr.Gui.run;
import static de.lorrevik.offlinecr.Gui.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainFrameTest
{
  /**
   * Folder and journal file the till uses for the example event dated 2026-06-13.
   */
  static final File EVENT_DIR = new File(Gui.WORK, "event20260613");
  static final File JOURNAL = new File(EVENT_DIR, "LorreVikJournal.ubj");

  MainFrame f;

  @BeforeEach
  void setUp() throws Exception
  {
    Gui.reset();
  }

  @AfterEach
  void tearDown() throws Exception
  {
    Gui.reset();
  }

  /** Starts the till and reads the example event. */
  MainFrame open() throws Exception
  {
    f = Gui.start(Gui.login("K1"));
    Gui.readExample(f);
    return f;
  }

  /**
   * Row 0 is the most recently booked entry, because new cart entries are inserted at the top, as
   * the tests below show.
   */
  BigDecimal cartPrice(int row)
  {
    return f.bookModel.cartEntries.get(row).soldPrice;
  }

  /**
   * invokeAndWait makes sure cashing has finished before the assertions read the model or the
   * journal.
   */
  void cash() throws Exception
  {
    SwingUtilities.invokeAndWait(() -> f.btnCash.doClick());
  }

  @Test
  void startAsksForIdentAndReopensTheJournalOfThisWeek() throws Exception
  {
    // Creates two stored events, one 3 days old and one 8 days old, each with a journal holding
    // one sale of 12/1. Only the recent one is expected to be reopened at start.
    LocalDate recent = LocalDate.now().minusDays(3);
    for (LocalDate d : List.of(recent, LocalDate.now().minusDays(8)))
    {
      File dir = new File(Gui.WORK, "event" + d.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
      Gui.exampleOn(d, new File(dir, "LorreVikOffline.ubo"));
      Files.writeString(new File(dir, "LorreVikJournal.ubj").toPath(), "<Journal version=\"3\" eventdate=\"" + d
          + "\"><Entry number=\"12\" itemnum=\"1\" soldprice=\"7.5\" soldident=\"K0\" soldts=\"" + d + " 10:00:00\"/></Journal>");
    }
    // Confirming the ident dialog while empty brings the message "Bitte Ihr Kürzel angeben". Its
    // OK returns to the ident dialog, which then gets K1.
    f = Gui.start(click("OK"), click("OK"), Gui.login("K1"));

    assertEquals(List.of("Bitte Ihr Kürzel angeben"), shown);
    assertEquals("Unser Basar - Kasse / K1 / sommerbasar / Sommerbasar Lorrevik - "
        + recent.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), f.getTitle());
    assertTrue(f.pMain.isVisible());
    // The sale from the journal is linked to the event's article, and its price 7.5 is read back
    // as 7.50.
    BookEntry sold = f.bookModel.bookedEntries.get(0);
    assertEquals("Kinderjacke", sold.article);
    assertEquals(new BigDecimal("7.50"), sold.soldPrice);
  }

  @Test
  void startWithoutJournalHidesTheInputPanel() throws Exception
  {
    // With no stored event, the input panel stays hidden and the title carries only the program
    // name and the ident.
    f = Gui.start(Gui.login("K1"));
    assertFalse(f.pMain.isVisible());
    assertEquals("Unser Basar - Kasse / K1", f.getTitle());
  }

  @Test
  void changedIdentMarksOnlyTheFollowingBookings() throws Exception
  {
    open();
    book(f, "12", "1", "");
    cash();
    // The second dialog types K3 but is closed with the window button, which must leave the ident
    // at K2.
    run(menu(f, "Kürzel ändern ..."), Gui.login("K2"));
    run(menu(f, "Kürzel ändern ..."), w -> {
      ((LoginDialog)w).tfInitials.setText("K3");
      Gui.close(w);
    });
    assertTrue(f.getTitle().startsWith("Unser Basar - Kasse / K2 /"));
    book(f, "12", "2", "");
    cash();

    String journal = Gui.read(JOURNAL);
    // The first sale keeps K1 and only the later one carries K2, so changing the ident does not
    // rewrite earlier bookings.
    assertTrue(journal.matches("(?s).*number=\"12\" soldident=\"K1\".*number=\"12\" soldident=\"K2\".*"), journal);
  }

  @Test
  void readEventFileStoresItAndKeepsOrResetsTheJournal(@TempDir File tmp) throws Exception
  {
    open();
    // shown.get(0) holds the file name offered by the chooser, and shown.get(1) the confirmation,
    // which counts 3 numbers.
    assertEquals("Datei Sommerbasar.ubo eingelesen.\n\nSommerbasar Lorrevik am 13.06.2026\nenthält 3 Nummern.", shown.get(1));
    assertTrue(f.pMain.isVisible());
    assertTrue(Gui.read(new File(EVENT_DIR, "LorreVikOffline.ubo")).contains("Kinderjacke"));
    // Reading an event also creates an empty journal for its date.
    assertTrue(Gui.read(JOURNAL).contains("eventdate=\"2026-06-13\""));

    book(f, "12", "1", "");
    cash();
    // Reading the same event while bookings exist asks what to do with them. "Kassenbuch
    // beibehalten" keeps the one booking.
    run(menu(f, "Basar-Datei einlesen ..."), choose(Gui.example()), click("OK"), click("Kassenbuch beibehalten"));
    assertEquals(1, f.bookModel.bookedEntries.size());
    assertTrue(shown.get(shown.size() - 1).contains("mit 1 verbuchten Artikeln"));

    // "Buchungen löschen" empties the journal, and exactly one .bak file keeps the old entry for
    // 12.
    run(menu(f, "Basar-Datei einlesen ..."), choose(Gui.example()), click("OK"), click("Buchungen löschen"));
    assertEquals(0, f.bookModel.bookedEntries.size());
    assertFalse(Gui.read(JOURNAL).contains("<Entry"));
    String[] bak = EVENT_DIR.list((d, n) -> n.endsWith(".bak"));
    assertEquals(1, bak.length);
    assertTrue(Gui.read(new File(EVENT_DIR, bak[0])).contains("number=\"12\""));

    // A file with the wrong root element is refused with a message naming the file.
    File bad = new File(tmp, "kaputt.ubo");
    Files.writeString(bad.toPath(), "<Journal/>");
    run(menu(f, "Basar-Datei einlesen ..."), choose(bad), click("OK"));
    assertTrue(shown.get(shown.size() - 1).startsWith("Ungültige Datei kaputt.ubo"));
  }

  @Test
  void bookingChecksNumbersItemsAndPrices() throws Exception
  {
    open();
    // With an empty price field the event's price is used: 12/1 costs 8,00. The number field is
    // then cleared for the next entry.
    book(f, "12", "1", "");
    assertEquals("N", f.lblChecksum.getText());
    assertEquals("12 / 1  Kinderjacke, Farbe blau, Größe 116", f.lblMessage.getText());
    assertEquals("8,00 EUR", f.lblLastPrice.getText());
    assertEquals("", f.tfNumber.getText());

    // Typed prices are not stored as typed: 3,74 is booked as 3.50, and 250 as 25.00.
    book(f, "12", "2", "3,74");
    assertEquals(new BigDecimal("3.50"), cartPrice(0));
    book(f, "27", "1", "250");
    assertEquals(new BigDecimal("25.00"), cartPrice(0));

    // Item 12/3 has no price, so booking it without one is refused. A prompt appears, the price
    // field changes colour and the cart stays at three entries. Typing 5 then books it at 5.00 and
    // restores the background.
    book(f, "12", "3", "");
    assertEquals("Bitte Preis für 12/3 eingeben", f.lblMessage.getText());
    assertNotEquals(f.colorPriceBG, f.tfPrice.getBackground());
    assertEquals(3, f.bookModel.cartEntries.size());
    book(f, "12", "3", "5");
    assertEquals(f.colorPriceBG, f.tfPrice.getBackground());
    assertEquals(new BigDecimal("5.00"), cartPrice(0));

    // Item 12/4 is already marked as sold in the event data. It is booked anyway at its event
    // price of 2.00, with a warning naming the sale time.
    book(f, "12", "4", "");
    assertTrue(f.lblMessage.getText().startsWith("Breits verkauft 13.06.2026 09:15 12 / 4  Bilderbuch"));
    assertEquals(new BigDecimal("2.00"), cartPrice(0));

    List<String> errors = new ArrayList<>();
    // An unknown number, an item out of range and a duplicate of a cart entry are each refused
    // with their own message, so the cart stays at 5 entries.
    for (String[] line : new String[][] { { "99", "1" }, { "12", "61" }, { "12", "1" } })
    {
      book(f, line[0], line[1], "1");
      errors.add(f.lblMessage.getText());
    }
    assertEquals(List.of("Nummer 99 ist nicht vergeben", "Artikel-Nr. 61 ausserhalb des Bereiches",
                         "Nummer 12 / 1 bereits im Warenkorb"), errors);
    assertEquals(5, f.bookModel.cartEntries.size());

    // The number field alone may hold number and item, separated by a slash or a minus. The minus
    // is shown as a slash. The sum is 8 + 3.50 + 25 + 5 + 2 + 2 + 2 = 47,50.
    book(f, "45/7", "", "2");
    book(f, "45-8", "", "2");
    assertEquals("45/8", f.tblEntries.getValueAt(0, 0));
    assertEquals("45/7", f.tblEntries.getValueAt(1, 0));
    assertEquals("47,50", f.tfSum.getText());
  }

  @Test
  void keysMoveBetweenInputCartAndPayment() throws Exception
  {
    open();
    book(f, "12", "1", "");
    book(f, "12", "2", "");
    // Escape in the number field discards the typed text.
    SwingUtilities.invokeAndWait(() -> f.tfNumber.setText("27"));
    key(f.tfNumber, KeyEvent.VK_ESCAPE);
    assertEquals("", f.tfNumber.getText());

    // PageDown moves to the cart and selects row 0, the newest entry 12/2. Delete removes it,
    // leaving 12/1 on top. Escape then clears the selection.
    key(f.tfNumber, KeyEvent.VK_PAGE_DOWN);
    assertEquals(0, f.tblEntries.getSelectedRow());
    key(f.tblEntries, KeyEvent.VK_DELETE);
    assertEquals("12/1", f.tblEntries.getValueAt(0, 0));
    key(f.tblEntries, KeyEvent.VK_ESCAPE);
    assertEquals(-1, f.tblEntries.getSelectedRow());

    // End moves to payment and shows the cart total, now 8,00. Enter in the given field cashes the
    // cart, emptying it into the bookings.
    key(f.tfNumber, KeyEvent.VK_END);
    assertEquals("8,00", f.lblLastPrice.getText());
    SwingUtilities.invokeAndWait(() -> f.tfGiven.setText("10"));
    key(f.tfGiven, KeyEvent.VK_ENTER);
    assertEquals(0, f.bookModel.cartEntries.size());
    assertEquals(1, f.bookModel.bookedEntries.size());
  }

  @Test
  void cartRowPriceCanBeChangedAndRowRemoved() throws Exception
  {
    open();
    book(f, "12", "1", "");
    book(f, "12", "2", "");
    // With row 0 selected, booking 27/1 inserts one row at the top. The selection therefore moves
    // with 12/2 to row 1, and row 2 is not selected.
    SwingUtilities.invokeAndWait(() -> f.tblEntries.setRowSelectionInterval(0, 0));
    book(f, "27", "1", "");
    assertTrue(f.tblEntries.isRowSelected(1));
    assertFalse(f.tblEntries.isRowSelected(2), "nur eine Zeile eingefügt");
    assertTrue(f.btnEditCartEntryPrice.isVisible());
    SwingUtilities.invokeAndWait(() -> f.tblEntries.setRowSelectionInterval(1, 1));

    // Closing the price dialog with the window button leaves 3.50 unchanged. Confirming 4,80
    // stores 5.00, and the table then shows the old price in parentheses before the new one.
    run(() -> f.btnEditCartEntryPrice.doClick(), w -> {
      ((EditPriceDialog)w).tfPrice.setText("9");
      Gui.close(w);
    });
    assertEquals(new BigDecimal("3.50"), cartPrice(1));
    run(() -> f.btnEditCartEntryPrice.doClick(), w -> {
      ((EditPriceDialog)w).tfPrice.setText("4,80");
      ((EditPriceDialog)w).btnOk.doClick();
    });
    assertEquals(new BigDecimal("5.00"), cartPrice(1));
    assertEquals("(3,50) 5,00", f.tblEntries.getValueAt(1, 5));

    // Removing row 1 leaves 27/1 and 12/1 in the cart, giving 25 + 8 = 33,00.
    SwingUtilities.invokeAndWait(() -> {
      f.tblEntries.setRowSelectionInterval(1, 1);
      f.btnRemoveCartEntry.doClick();
    });
    assertEquals(2, f.bookModel.cartEntries.size());
    assertEquals("33,00", f.tfSum.getText());
  }

  @Test
  void emptyCartMenuClearsTheCart() throws Exception
  {
    open();
    // The "Warenkorb leeren" item in the second menu is disabled while the cart is empty.
    assertFalse(Gui.button(f.getJMenuBar().getMenu(1).getPopupMenu(), "Warenkorb leeren").isEnabled());
    book(f, "12", "1", "");
    run(menu(f, "Warenkorb leeren"));
    assertEquals(0, f.bookModel.cartEntries.size());
    assertEquals("Warenkorb geleert", f.lblMessage.getText());
    assertEquals("", f.tfSum.getText());
  }

  @Test
  void cashingBooksTheCartIntoTheJournal() throws Exception
  {
    open();
    book(f, "12", "1", "");
    book(f, "12", "2", "");
    // 8,00 + 3,50 = 11,50; with 20 given, 8,50 is returned.
    assertEquals("11,50", f.tfSum.getText());
    SwingUtilities.invokeAndWait(() -> f.tfGiven.setText("20"));
    assertEquals("8,50", f.tfReturn.getText());
    cash();

    assertEquals("11,50 EUR", f.lblLastPrice.getText());
    assertEquals("nächster Kunde", f.lblMessage.getText());
    assertEquals("", f.tfGiven.getText());
    String journal = Gui.read(JOURNAL);
    // Entries are written newest first, with their attributes in alphabetical order, prices
    // without trailing zeros and today's timestamp.
    assertTrue(journal.matches("(?s).*<Entry itemnum=\"2\" number=\"12\" soldident=\"K1\" soldprice=\"3.5\" soldts=\""
        + LocalDate.now() + " [0-9:]{8}\"/><Entry itemnum=\"1\" number=\"12\" soldident=\"K1\" soldprice=\"8\".*"), journal);
  }

  @Test
  void journalThatCannotBeWrittenAsksForAnExport() throws Exception
  {
    open();
    // Points the journal into a folder that does not exist, so writing it fails. Cashing then
    // shows a message and offers an export named after the event date and ident. Cancelling the
    // export still keeps the booking in memory.
    f.bookModel.journal = new File(EVENT_DIR, "fehlt/LorreVikJournal.ubj");
    book(f, "12", "1", "");
    run(() -> f.btnCash.doClick(), click("OK"), choose(null));
    assertTrue(shown.get(shown.size() - 2).startsWith("Beim Schreiben des Kassenbuches ist ein Problem aufgetreten!"));
    assertEquals("UBKassenbuch20260613K1.ubj", shown.get(shown.size() - 1));
    assertEquals(1, f.bookModel.bookedEntries.size());
  }

  @Test
  void newSellerNumberCanBeBooked() throws Exception
  {
    open();
    // Number 88 is not in the event. Closing the new-number dialog changes nothing, while
    // confirming it unlocks 88 so the same booking succeeds.
    book(f, "88", "1", "5");
    assertEquals("Nummer 88 ist nicht vergeben", f.lblMessage.getText());
    run(menu(f, "Neue Verkäufer-Nummer ..."), w -> {
      ((NewNumberDialog)w).tfNumber.setText("88");
      Gui.close(w);
    });
    assertEquals("Nummer 88 ist nicht vergeben", f.lblMessage.getText());
    run(menu(f, "Neue Verkäufer-Nummer ..."), w -> {
      ((NewNumberDialog)w).tfNumber.setText("88");
      ((NewNumberDialog)w).btnOk.doClick();
    });
    assertEquals("Verkäufer-Nummer 88 freigeschaltet", f.lblMessage.getText());
    book(f, "88", "1", "5");
    assertEquals("88/1", f.tblEntries.getValueAt(0, 0));
  }

  @Test
  void journalDialogSumsSearchesAndCancels() throws Exception
  {
    open();
    book(f, "12", "1", "");
    book(f, "12", "2", "");
    book(f, "27", "1", "");
    cash();
    // seen collects values from the journal dialog, which becomes the top dialog again after each
    // storno message is answered. That is why the same dialog is answered three times.
    List<Object> seen = new ArrayList<>();
    run(menu(f, "Kassenbuch anzeigen ..."), w -> {
      JournalDialog d = (JournalDialog)w;
      seen.add(d.lblSummation.getText());
      seen.add(d.tblEntries.getValueAt(0, 1));
      d.tblEntries.setRowSelectionInterval(0, 0);
      d.btnStorno.doClick();
    }, click("OK"), w -> {
      JournalDialog d = (JournalDialog)w;
      d.tfText.setText("JACKE");
      d.btnSearch.doClick();
      seen.add(d.tblEntries.getRowCount());
      d.tfText.setText("");
      d.tfNumber.setText("12");
      d.btnSearch.doClick();
      seen.add(d.tblEntries.getRowCount());
      d.tfPrice.setText("3,5");
      d.btnSearch.doClick();
      seen.add(d.tfPrice.getText());
      seen.add(d.tblEntries.getValueAt(0, 1));
      d.tblEntries.setRowSelectionInterval(0, 0);
      d.btnStorno.doClick();
    }, click("OK"), w -> {
      seen.add(((JournalDialog)w).lblSummation.getText());
      ((JournalDialog)w).btnOk.doClick();
    });
    // The totals are 8 + 3,50 + 25 = 36,50 over three bookings. After 27/1 and 12/2 are cancelled,
    // 8,00 is left over one booking. The search "JACKE" matches Kinderjacke regardless of case.
    // Number 12 finds two rows, and the price 3,5 is reformatted to 3,50 and finds 12/2.
    assertEquals(List.of("Gesamt 3 Buchungen, Summe: 36,50\u00a0€", "27/1", 1, 2, "3,50", "12/2", "Gesamt 1 Buchungen, Summe: 8,00\u00a0€"), seen);
    assertEquals(List.of("Buchung 27/1 storniert", "Buchung 12/2 storniert"), shown.subList(shown.size() - 2, shown.size()));
    assertEquals(1, f.bookModel.bookedEntries.size());
    // both cancellations are in the journal file, not only in memory
    String journal = Gui.read(JOURNAL);
    // Splitting on "<Entry " gives one more part than there are entries, so exactly one entry is
    // left.
    assertEquals(1, journal.split("<Entry ").length - 1);
    assertTrue(journal.contains("<Entry itemnum=\"1\" number=\"12\""));
  }

  @Test
  void journalExportOffersNameAndAsksBeforeOverwriting(@TempDir File tmp) throws Exception
  {
    open();
    book(f, "12", "1", "");
    // The export is refused while the cart still holds entries.
    run(menu(f, "Kassenbuch-Datei schreiben ..."), click("OK"));
    assertEquals("Es sind noch Einträge im Warenkorb. Bitte schließen Sie zuerst den Warekorb ab.", shown.get(shown.size() - 1));
    cash();

    File dest = new File(tmp, "export.ubj");
    run(menu(f, "Kassenbuch-Datei schreiben ..."), choose(dest), click("OK"));
    // The chooser offers a name built from the event date and the ident, and the export holds the
    // cashed sale.
    assertEquals("UBKassenbuch20260613K1.ubj", shown.get(shown.size() - 2));
    assertTrue(Gui.read(dest).contains("<Entry itemnum=\"1\" number=\"12\" soldident=\"K1\""));

    // Overwriting an existing file must be confirmed. "Nein" keeps the old content, while "Ja"
    // writes the file and reports its absolute path.
    Files.writeString(dest.toPath(), "alt");
    run(menu(f, "Kassenbuch-Datei schreiben ..."), choose(dest), click("Nein"));
    assertEquals("alt", Gui.read(dest));
    run(menu(f, "Kassenbuch-Datei schreiben ..."), choose(dest), click("Ja"), click("OK"));
    assertTrue(shown.get(shown.size() - 1).endsWith(dest.getAbsolutePath()));
    assertTrue(Gui.read(dest).contains("<Entry"));
  }

  @Test
  void tillMenuBeepAboutManualAndClose() throws Exception
  {
    open();
    // The beep menu item turns the sound off, after which soundEnabled returns false for both
    // arguments.
    assertTrue(f.soundEnabled(true));
    run(menu(f, "Beep-Ton bei Warnung"));
    assertFalse(f.soundEnabled(true));
    assertFalse(f.soundEnabled(false));
    SwingUtilities.invokeAndWait(() -> f.soundOk.setSelected(true));
    // Swaps the default uncaught-exception handler while a booking with soundOk selected plays its
    // sound. Any failure on any thread within 500 ms is collected, and the old handler is restored
    // in finally.
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    List<Throwable> failed = new ArrayList<>();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> failed.add(e));
    try
    {
      book(f, "12", "1", "");
      Thread.sleep(500);
    } finally
    {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
    assertEquals(List.of(), failed);

    run(menu(f, "Über Unser Basar - Kasse ..."), click("OK"));
    assertTrue(shown.get(shown.size() - 1).contains("<p>Version 2022.1.2</p>"));
    run(menu(f, "Handbuch ..."));

    // Quitting asks first: "Nein" keeps the frame, while "Ja" disposes it.
    run(menu(f, "Programm beenden"), click("Nein"));
    assertTrue(f.isDisplayable());
    run(menu(f, "Programm beenden"), click("Ja"));
    assertFalse(f.isDisplayable());
  }
}
