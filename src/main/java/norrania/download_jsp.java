/*
 * Builds a self-extracting client installer and sends it as a download. _jspService first rewrites
 * a properties file with the server's address and port. It then packs whole directories through
 * zipDir and single files through insZipEntry into a temporary zip. Once the zip is closed,
 * makeSelfExtract writes the extractor module and then the zip bytes to the response. Between
 * steps, progress is stored as a percentage string in the session attribute "downloading".
 */
package norrania;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

public final class download_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Comprime un intero direttorio in uno zip file
   * 
   * @param dir2zip
   *            il nome del direttorio da comprimere
   * @param zos
   *            Lo stream di output su cui scrivere i dati compressi
   * @param radix
   *            Il radice da eliminare dal path dei files durante la compressione
   */
  public void zipDir(String dir2zip, ZipOutputStream zos, String radix) {
    try {
      // crea un nuovo File object basato sul dir.
      File zipDir = new File(dir2zip);
      // ottenere un listing dei files nel direttorio corrente
      String[] dirList = zipDir.list();
      // direttorio assente: nulla da comprimere
      if (dirList == null)
        return;
      byte[] readBuffer = new byte[2156];
      int bytesIn = 0;
      // iterazione attraverso tali file nel listing
      for (int i = 0; i < dirList.length; i++) {
        File f = new File(zipDir, dirList[i]);
        // Directories get no entry of their own, so an empty directory leaves nothing in the
        // archive. The recursive call keeps the same radix, so nested names stay relative to the
        // starting root.
        if (f.isDirectory()) {
          String filePath = f.getPath();
          // se il file è un altro direttorio rikiama zipDir() ricorsivamente
          zipDir(filePath, zos, radix);
          continue;
        }
        // se il file non è un direttorio verranno aggiunti al file zip
        FileInputStream fis = new FileInputStream(f);
        // crea uno zip entry, ed aggiungi l'entry all'output stream.
        ZipEntry anEntry = new ZipEntry(f.getPath().substring(radix.length()).replace(
            '\\', '/'));
        // putNextEntry also closes the previous entry, which is why the loop never calls
        // closeEntry. The entry name is the file path with the radix prefix cut off and
        // backslashes turned into slashes. For example, with radix "/opt/app/" and file
        // "/opt/app/Prism/lib/a.jar" the name is "Prism/lib/a.jar".
        zos.putNextEntry(anEntry);
  
        // leggi il file in byte array
        while ((bytesIn = fis.read(readBuffer)) != -1) {
          zos.write(readBuffer, 0, bytesIn);
        }
        // chiusura dell'input stream
        fis.close();
      }
    } catch (Exception e) {
      // un file non compresso renderebbe incompleto l'installatore
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Stores one file under a fixed entry name. The entry is opened before the file, so if the file
   * cannot be opened the archive still gains an empty entry with that name. The error is only
   * printed, and the caller carries on with the next file.
   */
  void insZipEntry(ZipOutputStream zos, String entry_name, String entry_file) {
    
    FileInputStream fis = null;
    try {
      zos.putNextEntry(new ZipEntry(entry_name));
      fis = new FileInputStream(entry_file);
      byte[] buffer = new byte[1024];
      int len = 0;
      while ((len = fis.read(buffer)) > 0)
        zos.write(buffer, 0, len);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        zos.closeEntry();
        fis.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Genera file sfx auto estraibile
   * 
   * @param zip_file
   *            file zip.
   * @param outputStream
   *            stream del file sfx.
   * @param sfx_file
   *            modulo self extract da anteporre allo zip.
   * @throws Exception
   */
  public void makeSelfExtract(String zip_file, OutputStream outputStream, InputStream sfx_file)
      throws Exception {
    // legge il modulo self extract
    byte b[] = new byte[512];

    // Copies the extractor module first and the zip afterwards, byte for byte, so the result is
    // the module with the archive appended after it.
    int i = 0;
    while ((i = sfx_file.read(b)) != -1)
      outputStream.write(b, 0, i);
    sfx_file.close();
    
    // append
    InputStream infile = new FileInputStream(zip_file);
    i = 0;
    while ((i = infile.read(b)) != -1)
      outputStream.write(b, 0, i);
    infile.close();

    outputStream.flush();
    // Closes the stream the caller passed in, here the response output, so nothing more can be
    // written to the response after this call.
    outputStream.close();
  }

  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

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
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

    // Generira il file self extracting file.

    response.setContentType("application/unknown");
    response.setHeader("Content-Disposition", "attachment; filename=\"TorroVia.exe\"");

    String sfxFile = "/WEB-INF/zip.sfx";

    // crea temporaneamente un file zip.
    File zipFileName = File.createTempFile("temp", ".zip");
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFileName));
    // The archive comment holds CRLF-separated key=value lines. It is stored in the zip's end
    // record, not inside any entry.
    zos.setComment("Path=c:\\glucolog\r\nSetup=client.exe\r\nOverwrite=1");

    // torrovia.properties file
    File f_prop = new File(application.getRealPath("/WEB-INF/"), "torrovia.properties");
    // An absent copy is created empty so the load below has a file to read. It receives its keys
    // from the writes further down.
    if (!f_prop.exists()) {
      f_prop.createNewFile();
    }

    // The install root is the absolute path up to the character before the last "tjws". For
    // example, "/srv/x/tjws/webapps/a/WEB-INF/torrovia.properties" gives "/srv/x". If "tjws" is
    // absent, the index is -1, substring throws, and the catch below handles the error.
    String torroviaPath = f_prop.getAbsolutePath().substring(0, f_prop.getAbsolutePath().lastIndexOf("tjws")-1);
    System.out.println("download torroviaPath->" + torroviaPath);
    
    // file di sistema inserire nel download
    String dirPath;
    
    // The properties file in the install root only supplies server.port. If that key is missing,
    // getProperty returns null, and setProperty below throws NullPointerException.
    File f_prop_orig = new File(torroviaPath, "torrovia.properties");
    Properties prop_orig = new Properties();
    FileInputStream fis_orig = new FileInputStream(f_prop_orig);
    prop_orig.load(fis_orig);
    fis_orig.close();
    
    Properties prop = new Properties();
    FileInputStream fis_prop = new FileInputStream(f_prop);
    prop.load(fis_prop);
    fis_prop.close();
    
    StringBuffer sb = request.getRequestURL();
    prop.setProperty("server.address", sb.substring(0,sb.lastIndexOf("/")) );
    prop.setProperty("server.port", prop_orig.getProperty("server.port"));
    prop.setProperty("server.tipo", "Server");
    
    // The file is written back before zipping because it is added as the last entry and must
    // already hold the new values.
    FileOutputStream fos_prop = new FileOutputStream(f_prop);
    prop.store(fos_prop, "");
    fos_prop.close();
    
    
    // Progress is kept as strings that rise from "10" to "100" as each group of files is added.
    session.setAttribute("downloading", "10");
    
    // comprime tutti i files nel direttorio "Prism"
    dirPath = torroviaPath + "/Prism";
    // Passing the root plus a slash as radix makes entry names start with the directory name, such
    // as "Prism/..." or "jre160/...".
    zipDir(dirPath, zos, torroviaPath + "/");

    session.setAttribute("downloading", "35");

    dirPath = torroviaPath + "/jre160";
    zipDir(dirPath, zos, torroviaPath + "/");

    session.setAttribute("downloading", "70");
    
    insZipEntry(zos, "torrovia.ico", torroviaPath + "/torrovia.ico");
    insZipEntry(zos, "torrovia.bat", torroviaPath + "/torrovia.bat");
    insZipEntry(zos, "RXTXcomm.jar", torroviaPath + "/RXTXcomm.jar");
    insZipEntry(zos, "rxtxSerial.dll", torroviaPath + "/rxtxSerial.dll");
    
    insZipEntry(zos, "client-print.jar", torroviaPath + "/client-print.jar");
    insZipEntry(zos, "client.exe", torroviaPath + "/client.exe");
    
    session.setAttribute("downloading", "80");
    
    insZipEntry(zos, "torrovia.jar", torroviaPath + "/torrovia.jar");
    insZipEntry(zos, "hid4java.jar", torroviaPath + "/hid4java.jar");
    insZipEntry(zos, "jna-4.1.0.jar", torroviaPath + "/jna-4.1.0.jar");
    insZipEntry(zos, "cpappend.bat", torroviaPath + "/cpappend.bat");
    insZipEntry(zos, "centrosistemi.jar", torroviaPath + "/centrosistemi.jar");
    insZipEntry(zos, "jr124.jar", torroviaPath + "/jr124.jar");
    insZipEntry(zos, "itext-1.3.1.jar", torroviaPath + "/itext-1.3.1.jar");
    
    insZipEntry(zos, "torrovia.properties", f_prop.getAbsolutePath());
    
    session.setAttribute("downloading", "100");
    
    // The zip must be closed before makeSelfExtract reads the temp file, because closing writes
    // the central directory and the archive comment.
    zos.flush();
    zos.close();

    // chiama il metodo per impacchettare il file self extract.

    OutputStream os = response.getOutputStream();
    makeSelfExtract(zipFileName.getAbsolutePath(), os, application.getResourceAsStream(sfxFile));

    // cancella i file temporanei.
    if (zipFileName.exists()) zipFileName.delete();
    
    // The attribute is removed only on success. An exception leaves the last progress value in the
    // session.
    session.removeAttribute("downloading");
    
  } catch (Throwable t) {
    // SkipPageException is ignored. Any other error discards buffered page output and is passed to
    // handlePageException.
    if (!(t instanceof SkipPageException)){
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
    }
  } finally {
    // Runs on success and on failure, returning the page context to the factory it came from.
    if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
  }
}
}
