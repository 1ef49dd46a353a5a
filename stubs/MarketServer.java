/*
 * Stand-in for the bazaar's web server (www.market.example), not part of the till.
 * It answers the till's download (cashdeskdata.php, offlinedatatest.php) and upload
 * (cashdeskjournal.php) requests from event files (*.ubo) and codes.properties in a data folder.
 *
 * Start: java stubs/MarketServer.java <data folder> [port, default 443] [keystore, default stubs/market.p12]
 * A missing keystore is made with keytool: self-signed for www.market.example, password changeit,
 * its certificate readable without the password, so the till can take it as its trustStore.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class MarketServer
{
  static final char[] STORE_PW = "changeit".toCharArray();

  File dataDir;

  public static void main(String[] args) throws Exception
  {
    MarketServer server = new MarketServer();
    server.dataDir = new File(args[0]);
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
    File keyStore = new File(args.length > 2 ? args[2] : "stubs/market.p12");
    if (! keyStore.exists())
    {
      createKeyStore(keyStore);
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStore))
    {
      ks.load(in, STORE_PW);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, STORE_PW);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/", server::handle);
    https.start();
    System.out.println("MarketServer bereit auf 127.0.0.1:" + port + " mit Daten aus " + server.dataDir);
  }

  static void createKeyStore(File keyStore) throws Exception
  {
    File parent = keyStore.getAbsoluteFile().getParentFile();
    parent.mkdirs();
    String keytool = System.getProperty("java.home") + "/bin/keytool";
    Process p = new ProcessBuilder(keytool, "-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-genkeypair", "-alias", "market", "-keyalg", "RSA",
       "-keysize", "2048", "-validity", "3650", "-dname", "CN=www.market.example",
       "-ext", "SAN=dns:www.market.example", "-storetype", "PKCS12",
       "-keystore", keyStore.getPath(), "-storepass", new String(STORE_PW), "-keypass", new String(STORE_PW))
       .inheritIO().start();
    if (p.waitFor() != 0)
    {
      throw new Exception("keytool fehlgeschlagen");
    }
  }

  void handle(HttpExchange ex) throws java.io.IOException
  {
    int status = 200;
    String answer;
    try
    {
      if (! ex.getRequestMethod().equals("POST"))
      {
        status = 405;
        answer = "Nur POST";
      } else
      {
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String name = ex.getRequestURI().getPath();
        if (name.equals("/cashdeskdata.php") || name.equals("/offlinedatatest.php"))
        {
          answer = Files.readString(findEvent(form).toPath(), StandardCharsets.UTF_8);
        } else if (name.equals("/cashdeskjournal.php"))
        {
          answer = upload(findEvent(form), form.get("journal"));
        } else
        {
          status = 404;
          answer = "Unbekannte Seite " + name;
        }
      }
    } catch (Exception e)
    {
      answer = "ERROR " + e.getMessage();
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", (answer.startsWith("<") ? "text/xml" : "text/plain") + "; charset=UTF-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody())
    {
      out.write(bytes);
    }
  }

  static Map<String, String> parseForm(String body)
  {
    Map<String, String> form = new HashMap<String, String>();
    for (String pair : body.split("&"))
    {
      int pos = pair.indexOf('=');
      if (pos > 0)
      {
        form.put(URLDecoder.decode(pair.substring(0, pos), StandardCharsets.UTF_8),
                 URLDecoder.decode(pair.substring(pos + 1), StandardCharsets.UTF_8));
      }
    }
    return form;
  }

  /** Event-Datei zu Basar-K\u00fcrzel und Sicherheits-Code. */
  File findEvent(Map<String, String> form) throws Exception
  {
    String path = form.get("path");
    Properties codes = new Properties();
    try (InputStream in = new FileInputStream(new File(dataDir, "codes.properties")))
    {
      codes.load(in);
    }
    File[] files = dataDir.listFiles((dir, n) -> n.endsWith(".ubo"));
    for (File file : files == null ? new File[0] : files)
    {
      if (parse(Files.readAllBytes(file.toPath())).getDocumentElement().getAttribute("path").equals(path))
      {
        if (! codes.getProperty(path, "").equals(form.get("code")))
        {
          throw new Exception("Falscher Sicherheits-Code");
        }
        return file;
      }
    }
    throw new Exception("Unbekannter Basar '" + path + "'");
  }

  /** Bucht das Kassenbuch gegen die Event-Datei und liefert das Ergebnis als XML. */
  String upload(File eventFile, String journal) throws Exception
  {
    Element event = parse(Files.readAllBytes(eventFile.toPath())).getDocumentElement();
    Set<String> items = new HashSet<String>();
    NodeList nl = event.getElementsByTagName("Item");
    for (int i = 0; i < nl.getLength(); ++i)
    {
      Element item = (Element)nl.item(i);
      items.add(((Element)item.getParentNode()).getAttribute("num") + "/" + item.getAttribute("itemnum"));
    }
    if (journal == null)
    {
      throw new Exception("Kein Kassenbuch gesendet");
    }
    Element root = parse(journal.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
    if (! root.getTagName().equals("Journal"))
    {
      throw new Exception("Kein Kassenbuch");
    }
    Document result = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element res = result.createElement("UploadResult");
    result.appendChild(res);
    NumberFormat numFormat = NumberFormat.getInstance(Locale.US);
    int count = 0;
    int errors = 0;
    BigDecimal sum = BigDecimal.ZERO;
    NodeList entries = root.getElementsByTagName("Entry");
    for (int i = 0; i < entries.getLength(); ++i)
    {
      Element entry = (Element)entries.item(i);
      String key = entry.getAttribute("number") + "/" + entry.getAttribute("itemnum");
      if (! items.contains(key))
      {
        ++errors;
        Element error = result.createElement("Error");
        error.setTextContent("Artikel " + key + " ist im Basar nicht vorhanden");
        res.appendChild(error);
      } else if (! entry.getAttribute("soldprice").isEmpty())
      {
        ++count;
        sum = sum.add(new BigDecimal(numFormat.parse(entry.getAttribute("soldprice")).toString()));
      }
    }
    res.setAttribute("name", event.getAttribute("name"));
    res.setAttribute("date", event.getAttribute("date"));
    res.setAttribute("booked-count", String.valueOf(count));
    res.setAttribute("booked-sum", sum.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
    res.setAttribute("error-count", String.valueOf(errors));
    java.io.StringWriter w = new java.io.StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(result), new StreamResult(w));
    return w.toString();
  }

  static Document parse(byte[] xml) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }
}
