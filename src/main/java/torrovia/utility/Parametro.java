/*
 * Looks up one parameter value in v_parametro through a prepared statement on the session's
 * connection, and trims it. A missing parameter gives an empty string instead of null. If more
 * than one row matches, only the first row read is used.
 */
package torrovia.utility;

import centrosistemi.lang.CSString;
import centrosistemi.utility.CSSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Parametro
{
  // Ritorna il valore del parametro indicato, "" se non esiste
  public static String getValore(CSSession workSession, String id_parametro) throws SQLException
  {
    try (PreparedStatement st = workSession.getConnection().prepareStatement(
        "select valore_str from v_parametro where id_parametro=?"))
    {
      st.setString(1, id_parametro);
      try (ResultSet rs = st.executeQuery())
      {
        return rs.next() ? CSString.trim(rs.getString(1)) : "";
      }
    }
  }
}
