/*
 * Reads torrovia.properties from the installation folder and makes sure the database exists, using
 * the webapp's WEB-INF/csj.ini. It then builds a Jetty context with sessions that serves two
 * precompiled JSP servlets and starts the server. main uses the working directory as the
 * installation folder and blocks on join. avvia returns the started server so a caller such as a
 * test can inspect it and stop it. The context attributes torroviaPath and printPort are how the
 * pages receive the folder and the print port.
 */
package torrovia;

import centrosistemi.utility.CSPrjContext;
import centrosistemi.utility.CSSession;

import norrania.download_jsp;
import norrania.splash_jsp;

import java.io.File;
import java.io.FileReader;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Avvia TorroVia dalla cartella di installazione: crea il database al primo avvio e serve le
 * pagine del contesto /torrovia sulla porta server.port di torrovia.properties.
 */
public class Avvio
{
  public static void main(String[] args) throws Exception
  {
    // new File("").getAbsoluteFile() resolves to the current working directory, so the launcher
    // must be started from the installation folder; join keeps main alive until the server stops.
    avvia(new File("").getAbsoluteFile()).join();
  }

  public static Server avvia(File torroviaPath) throws Exception
  {
    Properties prop = new Properties();
    try (FileInputStream in = new FileInputStream(new File(torroviaPath, "torrovia.properties")))
    {
      prop.load(in);
    }
    File webapp = new File(torroviaPath, "tjws/webapps/torrovia");
    // The schema is created before the server starts accepting requests, so no page ever runs
    // against an empty database.
    creaDatabase(new CSPrjContext(new FileReader(new File(webapp, "WEB-INF/csj.ini")), Avvio.class.getClassLoader()));

    // Jasper-compiled JSP servlets get their page context from the default JspFactory, so it must
    // be registered before the first request reaches splash_jsp or download_jsp.
    JspFactory.setDefaultFactory(new JspFactoryImpl());
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/torrovia");
    // Static resources such as the banner images are served from the webapp folder on disk.
    context.setResourceBase(webapp.getPath());
    context.addServlet(splash_jsp.class, "/splash.jsp");
    context.addServlet(download_jsp.class, "/download.jsp");
    context.setAttribute("torroviaPath", torroviaPath.getPath());
    // Passed as the raw property text; it is null when print.port is missing.
    context.setAttribute("printPort", prop.getProperty("print.port"));

    // trim tolerates trailing blanks in the file; a missing server.port throws
    // NullPointerException and a non-numeric one throws NumberFormatException, both before any
    // server exists.
    Server server = new Server(Integer.parseInt(prop.getProperty("server.port").trim()));
    server.setHandler(context);
    server.start();
    return server;
  }

  // Crea tabelle, viste e dati iniziali se il database e' nuovo
  public static void creaDatabase(CSPrjContext ctxt) throws Exception
  {
    Connection cnn = new CSSession(ctxt).getConnection();
    // The CS_OPTION table is the marker of an initialized database. The name is upper case because
    // H2, which the runscript command belongs to, stores unquoted identifiers in upper case.
    try (ResultSet rs = cnn.getMetaData().getTables(null, null, "CS_OPTION", null))
    {
      if (!rs.next())
      {
        // Runs the whole SQL script from the classpath in one statement; the commit that follows
        // makes its tables and data durable for other connections.
        cnn.createStatement().execute("runscript from 'classpath:/torrovia/torrovia.sql' charset 'UTF-8'");
        cnn.commit();
      }
    }
    finally
    {
      // The connection is closed in finally, so it is released even when the script fails.
      cnn.close();
    }
  }
}
