/*
 * Builds a throwaway installation folder in a temporary directory. It writes properties with a
 * free port and a csj.ini on an in-memory H2 database, copies zip.sfx from the project, and adds a
 * prefs.js and an icon. It then starts the real launcher and requests pages over HTTP. The tests
 * look at session attributes through Jetty's session handler, at the version.properties the splash
 * page writes, and at the archive download.jsp returns. The server, the address and a direct
 * database connection are static and shared by all tests.
 */
package norrania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import centrosistemi.db.DBUtils;
import centrosistemi.utility.CSPrjContext;
import centrosistemi.utility.CSSession;

import torrovia.Avvio;
import torrovia.DatiProva;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Le pagine servite dal launcher, da una cartella di installazione di prova
class PagineTest
{
  /**
   * Static, so one folder serves every test in the class and is deleted when they end.
   */
  @TempDir
  static Path dir;
  static Server server;
  static String indirizzo;
  static Connection cnn;

  @BeforeAll
  static void avvia() throws Exception
  {
    int porta;
    // Binding port 0 lets the operating system pick a free port; it is released here and handed to
    // the launcher through torrovia.properties.
    try (ServerSocket s = new ServerSocket(0))
    {
      porta = s.getLocalPort();
    }
    // print.port 8081 is the value the splash page must put in its close link.
    Files.writeString(dir.resolve("torrovia.properties"), "server.port=" + porta + "\nprint.port=8081\n");
    Path webInf = Files.createDirectories(dir.resolve("tjws/webapps/torrovia/WEB-INF"));
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after creaDatabase closes its
    // connection, so the server and this test share the same data.
    String ini = DatiProva.csjIni("jdbc:h2:mem:pagine;DB_CLOSE_DELAY=-1");
    Files.writeString(webInf.resolve("csj.ini"), ini);
    // The path is relative to the project, so the tests must run from the project root.
    Files.copy(Path.of("tjws/webapps/torrovia/WEB-INF/zip.sfx"), webInf.resolve("zip.sfx"));
    // prefs.js and the icon are the files the download test expects to find inside the archive.
    Files.writeString(Files.createDirectories(dir.resolve("Prism/defaults")).resolve("prefs.js"), "pref();");
    Files.writeString(dir.resolve("torrovia.ico"), "icona");

    server = Avvio.avvia(dir.toFile());
    indirizzo = "http://localhost:" + porta + "/torrovia/";
    // This separate connection on the same ini lets tests change cs_option directly.
    cnn = new CSSession(new CSPrjContext(new StringReader(ini), PagineTest.class.getClassLoader())).getConnection();
  }

  @AfterAll
  static void ferma() throws Exception
  {
    server.stop();
  }

  /**
   * A new client for every request sends no cookies, so each page request starts a new session.
   */
  static HttpResponse<byte[]> get(String pagina) throws Exception
  {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(indirizzo + pagina)).build(),
        HttpResponse.BodyHandlers.ofByteArray());
  }

  /**
   * Checks for status 200 before decoding the body as UTF-8.
   */
  static String testo(String pagina) throws Exception
  {
    HttpResponse<byte[]> r = get(pagina);
    assertEquals(200, r.statusCode());
    return new String(r.body(), "UTF-8");
  }

  static Properties properties(byte[] dati) throws Exception
  {
    Properties p = new Properties();
    p.load(new ByteArrayInputStream(dati));
    return p;
  }

  @Test
  void splashConTipoUtenteEVersione() throws Exception
  {
    HttpResponse<byte[]> r = get("splash.jsp");
    String html = new String(r.body(), "UTF-8");
    assertTrue(html.contains("images/banner_loginsx_P.jpg") && html.contains("images/banner_logindx_P.jpg"), html);
    // Keeps the part of the Set-Cookie value after JSESSIONID= and before the first dot or
    // semicolon, which is the id the session handler looks up.
    String id = r.headers().firstValue("Set-Cookie").get().replaceAll("JSESSIONID=([^.;]+).*", "$1");
    // The session is read on the server side, since the page does not show its attributes.
    HttpSession session = ((ServletContextHandler) server.getHandler()).getSessionHandler().getSession(id);
    // These values come from the initial data created by the SQL script.
    assertEquals("P 1 USER", session.getAttribute("UTENTE") + " " + session.getAttribute("user_id") + " "
        + session.getAttribute("user_name"));
    assertTrue(session.getAttribute("workSession") instanceof CSSession);
    // Colour map key 3 must be pure red.
    assertEquals(Color.decode("#FF0000"), ((Map<?, ?>) session.getAttribute("colori")).get(3));
    assertTrue(html.contains("http://127.0.0.1:8081/torrovia/closeSplash?JSESSIONID="), html);
    // The splash page writes version.properties into the installation folder.
    Properties version = properties(Files.readAllBytes(dir.resolve("version.properties")));
    assertEquals("3.1 P", version.getProperty("version") + " " + version.getProperty("tipo"));

    // Switching the UTENTE option to M must switch both the banner and the tipo in
    // version.properties.
    DBUtils.execute(cnn, "update cs_option set opt_value='M' where opt_name='UTENTE'", true);
    assertTrue(testo("splash.jsp").contains("images/banner_loginsx_M.jpg"));
    assertEquals("M", properties(Files.readAllBytes(dir.resolve("version.properties"))).getProperty("tipo"));
    // With cambia=y the page shows the P banner again.
    assertTrue(testo("splash.jsp?cambia=y").contains("images/banner_loginsx_P.jpg"));
  }

  @Test
  void senzaOpzioneUtenteRimandaANoSplash() throws Exception
  {
    // Setting dt_cancel on the UTENTE option makes the page redirect to no_splash.jsp without a
    // banner. The finally block clears it again, because the database is shared with the other
    // tests.
    DBUtils.execute(cnn, "update cs_option set dt_cancel=current_date where opt_name='UTENTE'", true);
    try
    {
      String html = testo("splash.jsp");
      assertTrue(html.contains("document.location = \"no_splash.jsp\""), html);
      assertFalse(html.contains("banner_loginsx"), html);
    }
    finally
    {
      DBUtils.execute(cnn, "update cs_option set dt_cancel=null where opt_name='UTENTE'", true);
    }
  }

  @Test
  void downloadDelClient() throws Exception
  {
    // The body is read as a zip: each entry's bytes are stored under its name so specific files
    // can be checked.
    HttpResponse<byte[]> r = get("download.jsp");
    assertEquals("attachment; filename=\"TorroVia.exe\"", r.headers().firstValue("Content-Disposition").get());
    Map<String, byte[]> voci = new HashMap<String, byte[]>();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body())))
    {
      for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
        voci.put(e.getName(), zip.readAllBytes());
    }
    assertEquals("pref();", new String(voci.get("Prism/defaults/prefs.js")));
    assertEquals("icona", new String(voci.get("torrovia.ico")));
    assertTrue(voci.containsKey("client.exe") && voci.containsKey("torrovia.jar"), voci.keySet().toString());
    Properties prop = properties(voci.get("torrovia.properties"));
    // server.address is the page address without its trailing slash, so it ends in /torrovia.
    assertEquals(indirizzo.substring(0, indirizzo.length() - 1), prop.getProperty("server.address"));
    // The expected port is taken from the address by the same kind of regex: the digits after the
    // last colon and before the next slash.
    assertEquals(indirizzo.replaceAll(".*:(\\d+)/.*", "$1"), prop.getProperty("server.port"));
    assertEquals("Server", prop.getProperty("server.tipo"));

    // un file del direttorio che non si puo' leggere non da' un installatore incompleto
    Path rotto = Files.createSymbolicLink(dir.resolve("Prism/defaults/rotto.js"), dir.resolve("assente.js"));
    try
    {
      assertEquals(500, get("download.jsp").statusCode());
    }
    finally
    {
      // The link is removed so the shared folder is left as the other tests expect it.
      Files.delete(rotto);
    }
  }
}
