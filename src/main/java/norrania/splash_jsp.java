/*
 * Renders a splash page that reads the installed user type from the database, prepares the HTTP
 * session for the rest of the application and then sends the browser on. When the servlet starts,
 * init builds one shared project context from an ini resource and publishes it, with a date
 * formatter, as servlet-context attributes. Each request sets UTF-8, creates a per-request work
 * session and looks up the UTENTE option. If a row is found, the page stores the user type, user
 * data, work session and a day-to-colour map in the session, writes a properties file and shows
 * branded banners before moving to index.jsp. If no row is found, the page only emits a script
 * that loads no_splash.jsp.
 */
package norrania;

import centrosistemi.db.DBUtils;
import centrosistemi.db.SingleRecord;
import centrosistemi.lang.CSString;
import centrosistemi.utility.CSPrjContext;
import centrosistemi.utility.CSSession;
import centrosistemi.web.I18nUtils;

import torrovia.utility.Utility;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * Because it implements SingleThreadModel, the container never runs two requests through one
 * instance at the same time.
 */
public final class splash_jsp extends HttpJspBase
    implements JspSourceDependent, SingleThreadModel {
    
  
  /**
   * Created once in init and reused by every request for the language check, the user-type change
   * and each new work session.
   */
  CSPrjContext ctxt;
  CSSession appSession;
  /**
   * Set to true in init and to false in jspDestroy.
   */
  boolean isRunning;
  String cli = "";
  String db_versione = "";
  /**
   * GenericServlet calls this no-argument init from init(ServletConfig) after storing the config,
   * so getServletContext works here and runs once before any request. If the ini resource is
   * missing, getResourceAsStream returns null and building the InputStreamReader throws, so
   * initialisation fails.
   */
  public void init()
  {
    isRunning = true;
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
    ctxt = new CSPrjContext(new InputStreamReader(getServletContext().getResourceAsStream("/WEB-INF/csj.ini")),getClass().getClassLoader());
    // Servlet-context attributes are visible to every page of the application, so other pages can
    // read this context and formatter without rebuilding them.
    getServletContext().setAttribute("prjContext",ctxt);
    getServletContext().setAttribute("dateFormat",sdf);
  }
  
  public void jspDestroy()
  {
    isRunning = false;
  }
  
private static List jspDependants;
  

  /**
   * The JSP container can read this list of source dependencies when it decides whether to
   * recompile the page.
   */
  public Object getDependants() {
    return jspDependants;
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // The arguments mean no error page URL, a session is required (so session below is never
      // null), an 8192-byte buffer and auto-flush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("  \r\n\r\n");
      // The content type is changed after getOut without harm because output is still buffered and
      // no headers have been sent. Setting the request encoding here takes effect because no
      // parameter has been read yet; the first read is cambia below.
      response.setContentType("text/html;charset=UTF-8");
      response.setCharacterEncoding("UTF-8");
      request.setCharacterEncoding("UTF-8");

// Both values come from servlet-context attributes set outside this page. printPort is written
// into the local callback URL in the script, and torroviaPath is the folder that receives
// version.properties.
String printPort = CSString.trim(getServletContext().getAttribute("printPort"));
String torroviaPath = CSString.trim(getServletContext().getAttribute("torroviaPath"));

      // Clears any mode left from an earlier visit so that the pages after the splash start
      // without it.
      session.removeAttribute("modalita");
      
      String cambia = CSString.trim(request.getParameter("cambia"));
      // The match is exact and case-sensitive after trimming, so only cambia=y (or " y ") triggers
      // the change.
      if(cambia.equals("y"))
      {
        // Runs before the UTENTE option is queried, so anything this call changes is already in
        // place when the rest of the request runs.
        Utility.changeUserType(ctxt,"P");
      }
      
      Utility.checkInstallLanguage(ctxt,torroviaPath);
      
      // A new work session is built on every request, but it is kept only when the UTENTE row
      // exists; on the no_splash path it is dropped when the request ends.
      CSSession workSession = new CSSession(ctxt);
      // The value is in seconds: 86400 keeps an idle session alive for 24 hours.
      session.setMaxInactiveInterval(86400);
      I18nUtils i18n = workSession.lib.i18n;

      // onload runs checkBrowser and then closeSplash. checkBrowser looks for a token in the user
      // agent. closeSplash asks for a browser privilege and makes a synchronous request to a
      // loopback port, passing this session's id.
      out.write("\r\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\r\n\"http://www.w3.org/TR/html4/loose.dtd\">\r\n<html>\r\n<head>\r\n  <script src=\"./lib/httpt.js\"></script>\r\n  <script>\r\n    var prismBrowser = true;\r\n    function checkBrowser()\r\n    {\r\n      if(navigator.userAgent.toLowerCase().indexOf(\"prism\")==-1)\r\n      {\r\n        prismBrowser = false;  \r\n        document.getElementById(\"client\").style.visibility=\"visible\";\r\n      }\r\n    }\r\n\r\n    function closeSplash()\r\n    {\r\n      try\r\n      {\r\n        netscape.security.PrivilegeManager.enablePrivilege (\"UniversalBrowserRead\");\r\n        var j = new JSURL(\"http://127.0.0.1:");
      out.print(printPort);
      out.write("/torrovia/closeSplash?JSESSIONID=");
      // The id is URL-encoded so that it stays a single, valid query-string value inside the
      // emitted script.
      out.print(URLEncoder.encode(session.getId(),"UTF-8"));
      // The catch block is empty, so a browser that refuses the privilege or cannot reach the
      // local port still loads the rest of the page.
      out.write("\",false);\r\n        j.ResponseXML();\r\n      } \r\n      catch (e) \r\n      {");
      out.write("\r\n      }\r\n    }\r\n  </script>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\r\n<title>TorroVia</title>\r\n<link href=\"glugosoft_style.css\" rel=\"stylesheet\" type=\"text/css\">\r\n\r\n</head>\r\n<body onload=\"checkBrowser();closeSplash();\">\r\n");

      Connection cnn = workSession.getConnection();
      // Only rows with a null dt_cancel count, so a cancelled UTENTE option behaves as if no
      // option existed.
      String sql_utente = "select * from cs_option where opt_name='UTENTE' and dt_cancel is null";
      SingleRecord sr = DBUtils.getSingleRecord(cnn,sql_utente);
      String UTENTE = "P";
      // A null record means no active UTENTE option, and the else branch below then redirects to
      // no_splash.jsp.
      if(sr!=null)
      {
        // The trimmed value becomes the suffix of the banner image names; for example "P" produces
        // images/banner_loginsx_P.jpg, banner_logincent_P.gif and banner_logindx_P.jpg.
        UTENTE = CSString.trim(sr.getString("opt_value"));
        session.setAttribute("UTENTE",UTENTE);
        // An empty torroviaPath skips the export entirely.
        if(torroviaPath.length()>0)
        {
          // export version and user type to the install folder
          File f_version = new File(torroviaPath,"version.properties");
          Properties prop = new Properties();
          prop.put("version",CSString.trim(DBUtils.getSingleValue(cnn,"select opt_value from cs_option where opt_name='version'",1)));
          prop.put("tipo",UTENTE);
          // Passing false to FileWriter replaces any earlier file. try-with-resources closes the
          // writer even if store fails, and an IOException goes to the page's catch block.
          try (BufferedWriter versionWriter = new BufferedWriter(new FileWriter(f_version,false)))
          {
            // With an empty comment, store writes a bare "#" line, then a timestamp comment, then
            // the version and tipo entries.
            prop.store(versionWriter,"");
          }
        }
        // Looks for the account named exactly 'USER'. If there is none, user_id, user_name and the
        // locale are left unset, but the work session and colours are still stored.
        SingleRecord sr_user = DBUtils.getSingleRecord(cnn,"select * from cs_juser where user_name='USER'");
        if(sr_user!=null)
        {
          int user_id = sr_user.getInt("user_id",0);
          String user_name = CSString.trim(sr_user.getString("user_name"));
          String locale = CSString.trim(sr_user.getString("user_locale"));
          // The int is autoboxed, so the session attribute holds an Integer.
          session.setAttribute("user_id",user_id);
          // Only a non-empty locale overrides the work session's locale. This happens before the
          // work session is stored in the session at the next step, so later pages see the chosen
          // locale.
          if(locale.length()>0) workSession.setLocaleName(locale);
          session.setAttribute("user_name",user_name);
        }
        session.setAttribute("workSession",workSession);
        // The keys 1 to 7 match Calendar DAY_OF_WEEK values, with 1 for Sunday and 2 for Monday,
        // as the inline day names show.
        Hashtable<Integer,Color> colori_giorni = new Hashtable<Integer,Color>();
        // Color.decode reads the hex string as RGB: #336699 gives red 0x33=51, green 0x66=102 and
        // blue 0x99=153.
        colori_giorni.put(2,Color.decode("#336699")); // lunedi
        colori_giorni.put(3,Color.decode("#FF0000")); // martedi
        colori_giorni.put(4,Color.decode("#009933")); // mercoledi
        colori_giorni.put(5,Color.decode("#0099CC")); // giovedi
        colori_giorni.put(6,Color.decode("#CC6600")); // venerdi
        colori_giorni.put(7,Color.decode("#CC66FF")); // sabato
        colori_giorni.put(1,Color.decode("#666666")); // domenica
        session.setAttribute("colori",colori_giorni);
        out.write("\r\n<div align=\"center\">\r\n  <table width=\"700\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" class=\"riquadro_grigio\">\r\n    <tr>\r\n      <td height=\"496\" align=\"center\" valign=\"top\" bgcolor=\"#FFFFFF\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n        <tr>\r\n          <td height=\"150\" align=\"left\" valign=\"top\"><img src=\"images/TorroVia.gif\" alt=\"TorroVia&reg;\" width=\"400\" height=\"150\"></td>\r\n        </tr>\r\n        <tr>\r\n          <td height=\"68\">&nbsp;</td>\r\n        </tr>\r\n        <tr>\r\n          <td height=\"165\" align=\"left\" valign=\"top\" class=\"linea_down\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n            <tr>\r\n              <td width=\"147\" height=\"27\" class=\"linea_down\">&nbsp;</td>\r\n              <td width=\"143\" height=\"27\" valign=\"bottom\" class=\"linea_down\">&nbsp;</td>\r\n              <td height=\"27\" valign=\"bottom\" class=\"linea_down\">&nbsp;</td>\r\n            </tr>\r\n            <tr>\r\n              <td width=\"151\" height=\"137\"><img src=\"images/banner_loginsx_");
        out.print(UTENTE);
        out.write(".jpg\" width=\"151\" height=\"137\"></td>\r\n              <td width=\"143\"><img src=\"images/banner_logincent_");
        out.print(UTENTE);
        out.write(".gif\" width=\"143\" height=\"137\"></td>\r\n              <td height=\"137\" align=\"right\" valign=\"middle\" background=\"images/banner_logindx_");
        out.print(UTENTE);
        out.write(".jpg\">&nbsp;</td>\r\n            </tr>\r\n          </table></td>\r\n        </tr>\r\n        <tr>\r\n          <td height=\"110\" align=\"center\" valign=\"middle\"><table width=\"100%\"  border=\"0\" cellspacing=\"2\" cellpadding=\"0\">\r\n");
        out.write("\r\n\r\n\r\n            <tr valign=\"middle\">\r\n              <td width=\"20%\" height=\"48\" align=\"center\"><img src=\"images/Logo_GlucMen_LXPlus.gif\" alt=\"\" width=\"123\" height=\"30\"></td>\r\n              <td width=\"20%\" align=\"center\"><img src=\"images/logo_GlucocardMX.gif\" alt=\"\" width=\"110\" height=\"26\" vspace=\"2\"></td>\r\n              <td width=\"20%\" align=\"center\"><img src=\"images/logo_glucofixID.gif\" alt=\"\" width=\"110\" height=\"16\"></td>\r\n              <td width=\"20%\" align=\"center\"><img src=\"images/logo_gluco_men_gm.gif\" alt=\"\" width=\"110\" height=\"25\" vspace=\"2\"></td>\r\n            </tr>\r\n            <tr valign=\"middle\">\r\n              <td width=\"20%\" height=\"48\" align=\"center\"><img src=\"images/logo_GlucoMenLX2.png\" alt=\"\" width=\"120\" height=\"30\"></td>\r\n              <td width=\"20%\" align=\"center\"><img src=\"images/logo_glucocard_sm.png\" alt=\"\" width=\"120\" height=\"15\"></td>\r\n              <td width=\"20%\" align=\"center\"><img src=\"images/logo_GlucofixPremium.gif\" alt=\"\" width=\"120\" height=\"21\"></td>\r\n              <td width=\"20%\" align=\"center\"><img src=\"images/LogoGlucoMen_Ready.png\" alt=\"\" width=\"90\" height=\"32\"></td>\r\n");
        // The rows inside the <!-- --> block are sent to the browser but not displayed.
        out.write("            </tr>\r\n            <tr valign=\"middle\">\r\n              <td width=\"20%\" height=\"48\" align=\"center\"><img src=\"images/Logo_GlucoMen-areo.jpg\" alt=\"\" width=\"110\" height=\"37\"></td>\r\n              <td width=\"20%\" align=\"center\"><img src=\"images/logo_GlucoMenAreo2K.png\" alt=\"\" width=\"120\" height=\"34\"></td>\r\n              <td width=\"20%\" align=\"center\"><img src=\"images/LogoGLUCOFIX_TECH.png\" alt=\"\" width=\"99\" height=\"24\"></td>\r\n              <td width=\"20%\" align=\"center\"><img src=\"images/LogoGLUCOFIXTECH2K.jpg\" width=\"120\" height=\"24\"></td>\r\n            </tr>\r\n\r\n           <!--   <tr valign=\"middle\">\r\n              <td height=\"48\" align=\"center\"><img src=\"images/logo_gpiu_meter.gif\" width=\"78\" height=\"27\" hspace=\"10\"></td>\r\n              <td height=\"48\" align=\"center\"><img src=\"images/logoGlucoMenPC.gif\" width=\"102\" height=\"21\" hspace=\"10\"></td>\r\n              <td height=\"48\" align=\"center\"><img src=\"images/logo_glucofixMioPlus.gif\" width=\"110\" height=\"19\"></td>\r\n              <td height=\"48\" align=\"center\"><img src=\"images/Logo_GlucMen_LXPlus.gif\" width=\"123\" height=\"30\"></td>              \r\n");
        out.write("              <td height=\"48\" align=\"center\"><img src=\"images/LogoGlucoMen_Ready.png\" width=\"90\" height=\"32\"></td>\r\n            </tr>\r\n            <tr valign=\"middle\">\r\n              <td height=\"48\" align=\"center\"><img src=\"images/logo_g_meter.gif\" width=\"83\" height=\"31\" hspace=\"10\"></td>\r\n              <td height=\"48\" align=\"center\"><img src=\"images/logo_glucoMenVisio.gif\" width=\"73\" height=\"32\"></td>\r\n              <td height=\"48\" align=\"center\"><img src=\"images/logo_gluco_men_gm.gif\" width=\"110\" height=\"25\"></td>\r\n              <td height=\"48\" align=\"center\"><img src=\"images/logo_GlucocardMX.gif\" ></td>\r\n              <td height=\"48\" align=\"center\"><img src=\"images/LogoMendor.png\" alt=\"\" width=\"110\" height=\"21\"></td>\r\n            </tr>\r\n            <tr valign=\"middle\">\r\n              <td height=\"48\" align=\"center\"><img src=\"images/logo_xmeter.gif\" width=\"99\" height=\"24\"></td>\r\n              <td height=\"48\" align=\"center\"><img src=\"images/logo_glucofixID.gif\" width=\"110\" height=\"16\" hspace=\"10\"></td>\r\n              <td height=\"48\" align=\"center\"><img src=\"images/logo_glucoMenLX.gif\" width=\"105\" height=\"26\"></td>\r\n");
        out.write("              <td height=\"48\" align=\"center\"><img src=\"images/logo_GlucofixPremium.gif\" ></td>\r\n              <td height=\"48\" align=\"center\"><img src=\"images/Logo_GlucoMen-areo.jpg\" alt=\"\" width=\"110\" height=\"37\"></td>\r\n            </tr>\r\n            <tr valign=\"middle\">\r\n              <td height=\"48\" align=\"center\"><img src=\"images/logo_g_memoryPC.gif\" width=\"78\" height=\"32\"></td>\r\n              <td height=\"48\" align=\"center\"><img src=\"images/logo_glucofixMio.gif\" width=\"100\" height=\"22\" hspace=\"10\">&nbsp;</td>\r\n              <td height=\"48\" align=\"center\"><img src=\"images/LogoGLUCOFIX_TECH.png\" width=\"100\" height=\"22\" hspace=\"10\">&nbsp;</td>\r\n              <td height=\"48\" align=\"center\"><img src=\"images/logo_GlucoMenLX2\".png\" width=\"100\" height=\"22\" hspace=\"10\">&nbsp;</td>\r\n              <td height=\"40\" align=\"center\"><img src=\"images/logo_glucocard_sm.png\" width=\"100\">&nbsp;</td>\r\n              <td height=\"40\" align=\"center\" valign=\"middle\">&nbsp;</td>\r\n            </tr>\r\n            <tr valign=\"middle\">\r\n              <td height=\"48\" align=\"center\"><img src=\"images/logo_GlucoMenAreo2K.png\" width=\"100\" height=\"22\" hspace=\"10\">&nbsp;</td>\r\n");
        out.write("              <td height=\"40\" align=\"center\" valign=\"middle\">&nbsp;</td>\r\n            </tr>-->\r\n      </table></td>\r\n    </tr>\r\n  </table>\r\n  <table width=\"700\" height=\"35\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n    <tr>\r\n      <td height=\"19\" valign=\"middle\" bgcolor=\"#EBECF0\" class=\"riquadro_grigio\" style=\"border-top:1px solid black;\">\r\n        <table width=\"100%\" height=\"19\"  border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n          <tr>\r\n            <td width=\"50%\" align=\"left\" valign=\"middle\" class=\"font_piccolo\">&nbsp;&copy; copyright - All rights reserved</td>\r\n            <td width=\"50%\" align=\"right\" valign=\"middle\"><img src=\"images/logo_amd.gif\" alt=\"Acme Medical\"></td>\r\n          </tr>\r\n        </table>\r\n      </td>\r\n    </tr>\r\n    <tr>\r\n      <td height=\"6\" valign=\"top\" bgcolor=\"#002E66\" class=\"riquadro_grigio\"><img src=\"images/tra.gif\" width=\"10\" height=\"6\"></td>\r\n    </tr>\r\n    <tr>\r\n      <td height=\"6\" valign=\"top\" bgcolor=\"#007D45\" class=\"riquadro_grigio\"><img src=\"images/tra.gif\" width=\"10\" height=\"6\"></td>\r\n");
        // After 1000 ms the timer evaluates start('P') (for user type P). start goes to index.jsp
        // whatever user_type it receives.
        out.write("    </tr>\r\n  </table>\r\n</div>\r\n   <script>\r\n      function start(user_type)\r\n      {\r\n        document.location = \"index.jsp\";    \r\n      }\r\n      \r\n      setTimeout(\"start('");
        out.print(UTENTE);
        out.write("')\",1000);\r\n    </script>        \r\n");
      }
      else
      {
              // This branch stores nothing in the session. It only emits a script that moves the
              // browser to no_splash.jsp.
              out.write("    \r\n    <script>\r\n      document.location = \"no_splash.jsp\";\r\n    </script>\r\n");
      }

      // Both branches end with this closing markup, so the document is always closed.
      out.write("\r\n</body>\r\n</html>\r\n");
    } catch (Throwable t) {
      // SkipPageException is only a signal to stop rendering, so it is ignored rather than
      // reported.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // Unsent buffered output is discarded so that a half-rendered page is not mixed with the
        // error output.
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        // The page context handles the error according to the page's error settings; no error page
        // URL was given when it was created.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path and gives the page context back to the factory, which also flushes the
      // remaining output.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
