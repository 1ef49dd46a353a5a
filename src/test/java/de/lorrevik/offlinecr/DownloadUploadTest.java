/*
 * Tests downloading and uploading event data through the menus, against the MarketServer stub run
 * as a separate Java process for the whole class. Each test starts a fresh till logged in as K1.
 * It fills the download dialog with fill() and answers message dialogs with click(), which records
 * their texts in Gui.shown. The expected texts come from the example data the stub serves.
 */
package de.lorrevik.offlinecr;

import static de.lorrevik.offlinecr.Gui.click;
import static de.lorrevik.offlinecr.Gui.menu;
import static de.lorrevik.offlinecr.Gui.run;
import static de.lorrevik.offlinecr.Gui.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Download and upload against stubs/MarketServer.java, started on 127.0.0.1:443 with the example data. */
class DownloadUploadTest
{
  /**
   * One server process is shared by all tests in the class; it is started once before them and
   * destroyed after them.
   */
  static Process server;
  MainFrame f;

  @BeforeAll
  static void startServer() throws Exception
  {
    // Uses the launcher of the running JVM, falling back to "java" on the PATH, to run the stub
    // directly from its source file.
    String java = ProcessHandle.current().info().command().orElse("java");
    server = new ProcessBuilder(java, "stubs/MarketServer.java", "example", "443", "target/market.p12")
        .directory(Gui.BASE).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
    String line = out.readLine();
    // Echoes the server's output until its ready line. If the stream ends first, line is null and
    // the assertion below fails with "MarketServer startet nicht".
    for (; line != null && ! line.startsWith("MarketServer bereit"); line = out.readLine())
    {
      System.out.println(line);
    }
    assertTrue(line != null, "MarketServer startet nicht");
  }

  @AfterAll
  static void stopServer()
  {
    server.destroy();
  }

  @BeforeEach
  void setUp() throws Exception
  {
    // Closes every window and deletes the work folder, so no event stored by an earlier test is
    // reopened at start.
    Gui.reset();
    f = Gui.start(Gui.login("K1"));
  }

  @AfterEach
  void tearDown() throws Exception
  {
    Gui.reset();
  }

  /**
   * Builds an answer for the download dialog that types the event short name and security code,
   * then presses OK.
   */
  static Consumer<Window> fill(String path, String code)
  {
    return w -> {
      ((DownloadDialog)w).tfDomain.setText(path);
      ((DownloadDialog)w).pfKey.setText(code);
      ((DownloadDialog)w).btnOk.doClick();
    };
  }

  @Test
  void downloadReadsStoresAndOpensTheEvent() throws Exception
  {
    // The first attempt with empty fields is refused with a message. After its OK the same
    // download dialog is still open and receives the valid values.
    run(menu(f, "Basar-Daten herunterladen ..."), fill("", ""), click("OK"), fill("sommerbasar", "Flohmarkt-2026"), click("OK"));
    assertEquals("Bitte das Basar-Kürzel angeben", shown.get(0));
    assertTrue(shown.get(1).startsWith("Datei sommerbasar eingelesen.\n\nSommerbasar Lorrevik am 13.06.2026"));
    assertTrue(f.pMain.isVisible());
    // The downloaded event is stored under the work folder in a folder named after the event date.
    assertTrue(Gui.read(new File(Gui.WORK, "event20260613/LorreVikOffline.ubo")).contains("Kinderjacke"));
    // The code is kept in the model, so a later upload can offer it without asking again.
    assertEquals("Flohmarkt-2026", new String(f.bookModel.downloadPw));
  }

  @Test
  void wrongCodeShowsTheServersReason() throws Exception
  {
    run(menu(f, "Basar-Daten herunterladen ..."), fill("sommerbasar", "falsch"), click("OK"));
    // The server's reason is shown after the fixed prefix. The input panel stays hidden because no
    // event was opened.
    assertEquals(List.of("Fehler beim Herunterladen: Falscher Sicherheits-Code"), shown);
    assertFalse(f.pMain.isVisible());
  }

  @Test
  void uploadSendsTheJournalAndShowsWhatTheServerBooked() throws Exception
  {
    run(menu(f, "Basar-Daten herunterladen ..."), fill("sommerbasar", "Flohmarkt-2026"), click("OK"));
    // Item 12/1 exists on the server. Item 45/1 is booked locally at 4 but is unknown to the
    // server, which causes the single upload error below.
    Gui.book(f, "12", "1", "");
    Gui.book(f, "45", "1", "4");
    SwingUtilities.invokeAndWait(() -> f.btnCash.doClick());

    // The upload dialog comes prefilled with the short name and code from the download. The answer
    // records its title and fields before confirming.
    run(menu(f, "Kassenbuch-Daten hochladen ..."), w -> {
      DownloadDialog d = (DownloadDialog)w;
      shown.add(d.getTitle() + " " + d.tfDomain.getText() + " " + new String(d.pfKey.getPassword()));
      d.btnOk.doClick();
    }, click("OK"));
    assertEquals("Journal-Daten hochladen sommerbasar Flohmarkt-2026", shown.get(1));
    // The server reports only 12/1 as booked, at 8,00 EUR, and names 45/1 as the one error.
    assertEquals("Kassenbuch wurde hochgeladen:\nSommerbasar Lorrevik - 13.06.2026\n\nArtikel verbucht: 1"
        + "\nGesamtbetrag: 8,00 EUR\nAnzahl Fehler: 1\n\nFehler:\nArtikel 45/1 ist im Basar nicht vorhanden", shown.get(2));
  }
}
