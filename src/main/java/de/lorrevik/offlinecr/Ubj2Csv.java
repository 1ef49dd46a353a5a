/*
 * Converts a journal XML file into a semicolon-separated CSV file written beside it, optionally
 * comparing it with an existing CSV first. convert checks that the input exists, derives the
 * output path, and parses the XML with external entities and DTD loading disabled. readXML then
 * turns each Entry element into a JournalPos. If a comparison CSV is given, readCsv loads it by
 * header names and printMissing reports XML entries that are absent from it or listed under
 * another ident. Finally writeCsv writes a header and one line per entry in document order.
 */
package de.lorrevik.offlinecr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Konvertiert eine .ubj Datei
 * in eine .csv Datei.
 */
public class Ubj2Csv
{
  /**
   * One journal line. Fields hold raw attribute or CSV text; ident, ts and price may be empty when
   * read from XML, or null when read from a short CSV row.
   */
  private static class JournalPos
  {
    String number;
    String itemNum;
    String ident;
    String ts;
    String price;
  }

  public Ubj2Csv()
  {}

  public static void main(String[] args)
  {
    Ubj2Csv convert = new Ubj2Csv();

    try
    {
      // The second argument is the optional comparison CSV; a missing first argument throws
      // ArrayIndexOutOfBoundsException, which is caught and printed.
      String pathCsv = args.length > 1 ? args[1] : null;
      convert.convert(args[0], pathCsv);
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /** 
   * Convertiert die Datei.
   * Auch eine .csv Datei kann optional zum Vergleich geladen werden.
   *
   * @param pathUbj Pfad zur UBJ-Datei
   * @param pathCsv Pfad zur zum Vergleich zu ladenden CSV-Datei oder null
   */
  public void convert(String pathUbj, String pathCsv) throws Exception
  {
    File file = new File(pathUbj);
    if (! file.exists())
    {
      System.out.println("Datei " + pathUbj + " nicht gefunden");
      return;
    }
    // Output goes next to the input with the extension replaced: "/data/j.ubj" becomes
    // "/data/j.csv". A file name without a dot just gets ".csv" appended.
    String pathCsvNew = pathUbj;
    int pos = pathCsvNew.lastIndexOf('.');
    // The dot is cut only if it lies inside the file name, so "/a.b/j" keeps its directory's dot
    // and becomes "/a.b/j.csv"; a name starting with a dot also just gets ".csv" appended.
    if (pos > pathCsvNew.length() - file.getName().length())
    {
      pathCsvNew = pathCsvNew.substring(0, pos);
    }
    pathCsvNew  = pathCsvNew + ".csv";
    Document doc = parseXML(file);
    List<JournalPos> posXML = readXML(doc);
    // The comparison runs before writing, so its report appears even if writing later fails; the
    // XML entries are the reference list and the CSV is the list searched.
    if (pathCsv != null && ! pathCsv.isEmpty())
    {
      List<JournalPos> posCSV;
      try(BufferedReader inCsv = new BufferedReader(new FileReader(pathCsv)))
      {
        posCSV = readCsv(inCsv);
        printMissing(posCSV, posXML, null);
      }
    }
    // FileWriter replaces any existing file at this path.
    try(BufferedWriter out = new BufferedWriter(new FileWriter(pathCsvNew)))
    {
      writeCsv(posXML, out);
    }
  }

  protected Document parseXML(File file) throws Exception
  {
    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(file);
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

      factory.setNamespaceAware(true);
      factory.setValidating(false);
      // Keine externen Entities oder DTDs laden
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder db = factory.newDocumentBuilder();

      return db.parse(fis, ".");
    } finally
    {
      if (fis != null)
      {
        fis.close();
      }
    }
  }

  public void writeCsv(List<JournalPos> posList, BufferedWriter out) throws Exception
  {
    // These column names are the keys readCsv looks up, so a written file can be loaded back for
    // comparison.
    out.write("Nummer;Artikel-Nr.;Kasse;Zeit;Verkaufspreis");
    out.newLine();
    for (JournalPos pos : posList)
    {
      // Values are written unquoted, and empty XML attributes become empty fields.
      out.write(pos.number);
      out.write(";");

      out.write(pos.itemNum);
      out.write(";");

      out.write(pos.ident);
      out.write(";");

      out.write(pos.ts);
      out.write(";");

      out.write(pos.price);
      out.newLine();
    }
    
  }

  public List<JournalPos> readXML(Document doc) throws Exception
  {
    Element elemRoot = doc.getDocumentElement();
    // A root with any other name stops the conversion before any output file is created.
    if (! elemRoot.getTagName().equals("Journal"))
    {
      throw new Exception("Ung\u00fcltige Datei. Wurzelement '" + elemRoot.getTagName() + " <> 'Journal'");
    }

    List<JournalPos> ret = new ArrayList<JournalPos>();
    // Matches Entry elements at any depth below the root, in document order.
    NodeList nodes = elemRoot.getElementsByTagName("Entry");
    for (int i = 0; i < nodes.getLength(); ++i)
    {
      Element elem = (Element)nodes.item(i);
      JournalPos pos = new JournalPos();
      // getAttribute returns an empty string for a missing attribute, so the length check detects
      // absence; number and itemnum are required, while the other three may be empty.
      pos.number = elem.getAttribute("number");
      if (pos.number == null || pos.number.length() == 0)
      {
        throw new Exception("Fehlendes Attribut 'number' in 'Entry'");
      }
      pos.itemNum = elem.getAttribute("itemnum");
      if (pos.itemNum == null || pos.itemNum.length() == 0)
      {
        throw new Exception("Fehlendes Attribut 'itemnum' in 'Entry'");
      }
      pos.ident = elem.getAttribute("soldident");
      pos.price = elem.getAttribute("soldprice");
      pos.ts = elem.getAttribute("soldts");
      ret.add(pos);
    }
    return ret;
  }

  public List<JournalPos> readCsv(BufferedReader in) throws Exception
  {
    // Columns are found by header name, so their order may differ from writeCsv's.
    String line = in.readLine();
    String[] header = splitLine(line);
    List<JournalPos> ret = new ArrayList<JournalPos>();
    for (line = in.readLine(); line != null; line = in.readLine())
    {
      String[] words = splitLine(line);
      JournalPos pos = new JournalPos();
      pos.number = get(header, words, "Nummer");
      pos.itemNum = get(header, words, "Artikel-Nr.");
      pos.ident = get(header, words, "Kasse");
      pos.ts = get(header, words, "Zeit");
      pos.price = get(header, words, "Verkaufspreis");
      ret.add(pos);
    }
    return ret;
  }

  public String get(String[] header, String[] words, String key)
  {
    for (int i = 0; i < header.length; ++i)
    {
      // An unknown key yields null, and so does a row shorter than the header.
      if (header[i].equals(key))
      {
        // Leere Felder am Zeilenende fehlen in words
        return i < words.length ? words[i] : null;
      }
    }
    return null;
  }

  public String[] splitLine(String line)
  {
    List<String> list = new ArrayList<String>();
    int size = line.length();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < size; ++i)
    {
      char ch = line.charAt(i);
      if (ch == ';')
      {
        // Each ';' ends a field, so "a;;b" yields a, an empty field, and b.
        list.add(sb.toString());
        sb.setLength(0);
      } else
      {
        sb.append(ch);
      }
    }
    // Only the last empty field is dropped: "a;b;" gives two fields, which is why get checks
    // words.length.
    if (sb.length() > 0)
    {
      list.add(sb.toString());
    }
    return list.toArray(new String[0]);
  }

  public void printMissing(List<JournalPos> CRPosList, List<JournalPos> xmlPosList, String ident)
  {
    for (JournalPos posXML : xmlPosList)
    {
      // Wenn keine spezielle Kasse im Vergleich angegeben wurde, 
      // dann soll auf Existenz der gekauften Artikel gepr\u00fcft werden.
      if (ident != null && !posXML.ident.equals(ident))
      {
        continue;
      }
      boolean found = false;
      for (JournalPos posCR : CRPosList)
      {
        // Entries match on number plus itemNum, and the first match ends the search.
        if (posXML.number.equals(posCR.number)
           && posXML.itemNum.equals(posCR.itemNum)
           )
        {
          // Found.
          found = true;
          // A match listed under a different ident is reported but still counts as found.
          if (! posCR.ident.equals(posXML.ident))
          {
            System.out.println("Andere Kasse: " + posXML.number + "/" + posXML.itemNum
               + " (" + posCR.ident + " " + posCR.ts + ")");
          }
          break;
        }
      }
      if (!found)
      {
        System.out.println("Not found: " + posXML.number + "/" + posXML.itemNum);
      }
    }
  }

}
