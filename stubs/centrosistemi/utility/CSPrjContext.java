// Stand-in for the centrosistemi library, which no registry serves: only the members that
// TorroVia calls.
package centrosistemi.utility;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Impostazioni del progetto lette da csj.ini: db.url, db.user, db.password (connessione JDBC),
 * locale (lingua di default) e langtable (nome base delle tabelle di lingua nel class path,
 * seguito da _&lt;locale&gt;.properties).
 */
public class CSPrjContext
{
  private final Properties ini = new Properties();
  private final ClassLoader loader;
  private final Hashtable<String, Properties> langTables = new Hashtable<String, Properties>();

  public CSPrjContext(Reader csj_ini, ClassLoader loader)
  {
    this.loader = loader;
    try (Reader r = csj_ini)
    {
      ini.load(r);
    }
    catch (Exception e)
    {
      throw new IllegalStateException("csj.ini non leggibile", e);
    }
  }

  // Nuova connessione al database del progetto, con auto-commit disattivato
  Connection openConnection() throws SQLException
  {
    Connection cnn = DriverManager.getConnection(ini.getProperty("db.url"), ini.getProperty("db.user", ""),
        ini.getProperty("db.password", ""));
    cnn.setAutoCommit(false);
    return cnn;
  }

  String getDefaultLocale()
  {
    return ini.getProperty("locale", "en");
  }

  // Tabella di lingua del locale indicato; vuota se non esiste
  synchronized Properties getLangTable(String locale)
  {
    Properties table = langTables.get(locale);
    if (table == null)
    {
      table = new Properties();
      InputStream in = loader.getResourceAsStream(ini.getProperty("langtable") + "_" + locale + ".properties");
      if (in != null)
      {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8))
        {
          table.load(r);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      langTables.put(locale, table);
    }
    return table;
  }
}
