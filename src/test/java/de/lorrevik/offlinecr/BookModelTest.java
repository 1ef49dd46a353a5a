/*
 * Unit tests for BookModel and NumberDocument that run without any window. Event files and
 * journals are written as XML strings, parsed into DOM documents and passed to init and
 * readJournal. Numbering, cart and cashing rules are then checked directly on the model. Most
 * tests start from example(), which loads the bundled example event, so the numbers used below
 * (12, 27 and three sellers) come from that file.
 */
package de.lorrevik.offlinecr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class BookModelTest
{
  /**
   * Parses the text as UTF-8, so inline XML in the tests may contain umlauts.
   */
  static Document xml(String text) throws Exception
  {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Loads example/Sommerbasar.ubo under the name Sommerbasar.ubo, which is the name that shows up
   * in the model's messages.
   */
  static BookModel example() throws Exception
  {
    BookModel model = new BookModel();
    model.init("Sommerbasar.ubo", xml(Gui.read(Gui.example())));
    return model;
  }

  @Test
  void initRefusesFilesItCannotRead()
  {
    List<String> errors = new java.util.ArrayList<>();
    // Each string breaks one rule: wrong root element, version 2 (too old), version 4 (too new),
    // missing date, non-ISO date, non-numeric seller number and non-numeric price. Every one must
    // throw.
    for (String event : List.of("<Journal/>", "<Event version='2' date='2026-06-13'/>", "<Event version='4' date='2026-06-13'/>",
        "<Event version='3'/>", "<Event date='13.06.2026'/>", "<Event date='2026-06-13'><Number num='x'/></Event>",
        "<Event date='2026-06-13'><Number num='1'><Item itemnum='1' price='abc'/></Number></Event>"))
    {
      // Collects each message so all seven can be compared in order in one assertion.
      errors.add(assertThrows(Exception.class, () -> new BookModel().init("e.ubo", xml(event))).getMessage());
    }
    assertEquals(List.of("Ungültige Datei e.ubo Wurzelement 'Journal <> 'Event'",
        "Veraltete Datei e.ubo.  Version='2' erwartet wird '3'.\nBitte erneut downloaden",
        "Datei e.ubo in Version='4' kann nicht verarbeitet werden.\nBitte das Kassenprogramm updaten.",
        "Fehlendes Attribut 'date' in 'Event'", "Ungültiges Attribut 'date' in 'Event' 13.06.2026",
        "Ungültiges Attribut 'num' in 'Number' x", "Ungültiges Attribut 'price' in 'Item' abc"), errors);
  }

  @Test
  void readJournalLinksEventItemsKeepsUnknownOnesAndRefusesAnotherDate() throws Exception
  {
    BookModel model = example();
    // Entry 27/1 exists in the example event and is linked to it. Entry 99/3 does not exist, yet
    // it is still kept as the second booked entry.
    model.readJournal(xml("<Journal eventdate='2026-06-13'><Entry number='27' itemnum='1' soldprice='20' soldident='K9'/>"
        + "<Entry number='99' itemnum='3' soldprice='1.5'/></Journal>"));
    BookEntry linked = model.bookedEntries.get(0);
    // assertSame means the booked entry is the very object findEntry returns for 27/1.
    assertSame(model.findEntry(27, 1), linked);
    assertEquals("K9", linked.ident);
    // The journal's soldprice '20' comes back with two decimals, 20.00, so BigDecimal.equals
    // matches only at that scale.
    assertEquals(new BigDecimal("20.00"), linked.soldPrice);
    assertEquals("M", model.bookedEntries.get(1).checksum);

    // A journal dated 2026-06-14 against the 2026-06-13 event is refused, and the message shows
    // both dates.
    Exception e = assertThrows(Exception.class, () -> example().readJournal(xml("<Journal eventdate='2026-06-14'/>")));
    assertEquals("Abweichendes Datum in Journal-Datei '2026-06-14 <> 2026-06-13", e.getMessage());
    // An entry without itemnum must also make readJournal throw.
    assertThrows(Exception.class, () -> example().readJournal(xml("<Journal eventdate='2026-06-13'><Entry number='12'/></Journal>")));
  }

  @Test
  void numbersAreCheckedAgainstRangeAndEventData() throws Exception
  {
    BookModel empty = new BookModel();
    // A model without event data accepts any number from 1 to 999. Numbers 1000 and 0 fall outside
    // that range.
    empty.checkNumber(999);
    assertEquals("Nummer 1000 ist nicht vergeben", assertThrows(Exception.class, () -> empty.checkNumber(1000)).getMessage());
    assertThrows(Exception.class, () -> empty.checkNumber(0));
    // For a number with no event data, findEntry still returns an entry carrying the requested
    // item number.
    assertEquals(1, empty.findEntry(500, 1).itemNum);

    BookModel model = example();
    // The example event has three numbers. Number 13 is refused until allowNumber adds it, which
    // raises the count to 4; its items have no price.
    assertEquals(3, model.getCountNumbers());
    assertThrows(Exception.class, () -> model.checkNumber(13));
    model.allowNumber(13);
    assertEquals(4, model.getCountNumbers());
    assertNull(model.findEntry(13, 5).price);
    // Item number 0 is refused, even for the known number 12.
    assertThrows(Exception.class, () -> model.findEntry(12, 0));
  }

  @Test
  void cashingSkipsEntriesWithoutPriceAndBooksAnItemOnlyOnce(@TempDir File tmp) throws Exception
  {
    BookModel model = example();
    // The journal goes into the temp folder with ident K1, so cashing writes there rather than to
    // the work folder.
    model.open(new File(tmp, "j.ubj"), null, "K1");
    model.addCartEntry(model.findEntry(12, 1), null);
    model.addCartEntry(model.findEntry(12, 3), null);
    assertNull(model.getValueAt(0, 5));
    // Item 12/3 has no price, so cashing books only 12/1 at 8.00. Item 12/3 stays unsold, with
    // tsSold still null.
    assertEquals(new BigDecimal("8.00"), model.cashEntries());
    assertEquals(1, model.bookedEntries.size());
    assertNull(model.findEntry(12, 3).tsSold);

    model.addCartEntry(model.findEntry(27, 1), null);
    // Item 12/1 is added again at 6.00 after it was booked. The sum 31.00 is 25.00 for 27/1 plus
    // 6.00.
    model.addCartEntry(model.findEntry(12, 1), new BigDecimal("6.00"));
    assertEquals(new BigDecimal("31.00"), model.getCartSum());
    model.cashEntries();
    // Item 12/1 still appears only once among the bookings, and the file holds the new price 6, so
    // re-cashing replaces the earlier booking instead of adding a second one.
    assertEquals(List.of("12/1", "27/1"), model.bookedEntries.stream().map(b -> b.number + "/" + b.itemNum).toList());
    assertTrue(Gui.read(new File(tmp, "j.ubj")).contains("soldprice=\"6\""));
  }

  @Test
  void numberDocumentKeepsDigitsCommaAndSlashUpToItsLimit() throws Exception
  {
    // Limit 5 with comma allowed: letters, dot, minus and slash are dropped from "1a2.3,4-5/6",
    // giving "123,4". That is already five characters, so the later "9" is refused.
    NumberDocument price = new NumberDocument(5, true, false);
    price.insertString(0, "1a2.3,4-5/6", null);
    assertEquals("123,4", price.getText(0, price.getLength()));
    price.insertString(0, "9", null);
    assertEquals("123,4", price.getText(0, price.getLength()));

    // With limit 0 and slash mode, minus becomes a slash and the comma is dropped. "12-3,4/5"
    // becomes "12/34/5", and all seven characters are kept.
    NumberDocument number = new NumberDocument(0, false, true);
    number.insertString(0, "12-3,4/5", null);
    assertEquals("12/34/5", number.getText(0, number.getLength()));
  }
}
