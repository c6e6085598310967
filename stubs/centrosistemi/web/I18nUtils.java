// Stand-in for the centrosistemi library, which no registry serves: only the members that
// TorroVia calls.
package centrosistemi.web;

import java.util.Properties;

// Testi della tabella di lingua di una sessione
public class I18nUtils
{
  private final Properties langTable;

  public I18nUtils(Properties langTable)
  {
    this.langTable = langTable;
  }

  // "???" per una chiave assente
  public String getLocalString(String key)
  {
    return langTable.getProperty(key, "???");
  }
}
