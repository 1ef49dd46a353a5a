/*
 * Runs Ubj2Csv.main as a command-line tool with System.out captured. The tests check the CSV it
 * writes beside a journal and the report it prints when comparing that journal with another CSV of
 * sales.
 */
package de.lorrevik.offlinecr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Ubj2CsvTest
{
  /**
   * Redirects System.out into a buffer for the call and restores it in finally, even if main
   * throws, so later tests still print normally.
   */
  static String main(String... args)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try
    {
      Ubj2Csv.main(args);
    } finally
    {
      System.setOut(out);
    }
    return buf.toString();
  }

  @Test
  void writesCsvBesideTheJournalAndComparesWithAnother(@TempDir File tmp) throws Exception
  {
    File journal = new File(tmp, "UBKassenbuch20260613K1.ubj");
    Files.writeString(journal.toPath(), "<Journal eventdate='2026-06-13'>"
        + "<Entry number='12' itemnum='1' soldprice='8' soldident='K1' soldts='2026-06-13 10:00:00'/>"
        + "<Entry number='12' itemnum='2' soldprice='3.5' soldident='K1' soldts='2026-06-13 10:05:00'/>"
        + "<Entry number='27' itemnum='1' soldprice='25' soldident='K1' soldts='2026-06-13 10:06:00'/></Journal>");
    File compare = new File(tmp, "online.csv");
    // The comparison file matches 12/1 on the same till and has 27/1 sold by K2. It lacks 12/2 and
    // ends with a blank line.
    Files.writeString(compare.toPath(), "Zeit;Kasse;Nummer;Artikel-Nr.\n2026-06-13 10:00:00;K1;12;1\n2026-06-13 09:00:00;K2;27;1\n\n");

    String out = main(journal.getPath(), compare.getPath());

    // 12/2 is reported as not found, and 27/1 as sold on another till with that till's time. The
    // matching 12/1 gives no line. \r is stripped so the check also holds with Windows line ends.
    assertEquals("Not found: 12/2\nAndere Kasse: 27/1 (K2 2026-06-13 09:00:00)\n", out.replace("\r", ""));
    // The CSV takes the journal's name with .csv and uses its own column order. Prices are copied
    // as the journal writes them, for example 3.5 and 25.
    assertEquals("Nummer;Artikel-Nr.;Kasse;Zeit;Verkaufspreis\n12;1;K1;2026-06-13 10:00:00;8\n"
        + "12;2;K1;2026-06-13 10:05:00;3.5\n27;1;K1;2026-06-13 10:06:00;25\n",
        Gui.read(new File(tmp, "UBKassenbuch20260613K1.csv")).replace("\r", ""));
  }

  @Test
  void missingJournalIsReported(@TempDir File tmp)
  {
    String path = new File(tmp, "fehlt.ubj").getPath();
    // A missing journal is reported on standard output rather than thrown.
    assertEquals("Datei " + path + " nicht gefunden\n", main(path).replace("\r", ""));
  }
}
