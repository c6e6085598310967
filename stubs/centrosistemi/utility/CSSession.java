// Stand-in for the centrosistemi library, which no registry serves: only the members that
// TorroVia calls.
package centrosistemi.utility;

import centrosistemi.web.I18nUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

// Sessione di lavoro: una connessione al database e la lingua dell'utente
public class CSSession
{
  public final Lib lib = new Lib();
  private final CSPrjContext ctxt;
  private Connection cnn;

  public CSSession(CSPrjContext ctxt)
  {
    this.ctxt = ctxt;
    setLocaleName(ctxt.getDefaultLocale());
  }

  // Sessione per conto dell'utente indicato: stessa connessione e lingua di default
  public CSSession(CSPrjContext ctxt, int user_id)
  {
    this(ctxt);
  }

  // La connessione della sessione, aperta al primo uso, con auto-commit disattivato
  public synchronized Connection getConnection()
  {
    try
    {
      if (cnn == null || cnn.isClosed())
        cnn = ctxt.openConnection();
      return cnn;
    }
    catch (SQLException e)
    {
      throw new IllegalStateException(e);
    }
  }

  // Carica la tabella di lingua del locale
  public void setLocaleName(String locale)
  {
    lib.i18n = new I18nUtils(ctxt.getLangTable(locale));
    lib.date = new DateLib(new Locale(locale));
  }

  public String getLocalString(String key)
  {
    return lib.i18n.getLocalString(key);
  }

  public class Lib
  {
    public I18nUtils i18n;
    public DateLib date;
  }

  // Date nei formati della tabella di lingua
  public class DateLib
  {
    private final Locale locale;

    DateLib(Locale locale)
    {
      this.locale = locale;
    }

    // Formato che la tabella di lingua tiene sotto la chiave
    public SimpleDateFormat getDateFormat(String key)
    {
      return new SimpleDateFormat(lib.i18n.getLocalString(key), locale);
    }

    // Data scritta nel formato displayDateFormat
    public java.util.Date parseDate(String text) throws ParseException
    {
      SimpleDateFormat sdf = getDateFormat("displayDateFormat");
      sdf.setLenient(false);
      return sdf.parse(text);
    }
  }
}
