// Stand-in for the centrosistemi library, which no registry serves: only the members that
// TorroVia calls.
package centrosistemi.utility;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

// Descrizioni dei valori di un campo, dalla vista v_decodifica
public class Decodifica
{
  private final Hashtable<String, String> mapping = new Hashtable<String, String>();

  public Decodifica(String field_name, CSSession workSession)
  {
    try (PreparedStatement st = workSession.getConnection().prepareStatement(
        "select field_value, mapping from v_decodifica where field_name=?"))
    {
      st.setString(1, field_name.toUpperCase());
      try (ResultSet rs = st.executeQuery())
      {
        while (rs.next())
          mapping.put(rs.getString(1), rs.getString(2));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // Il valore stesso se non ha descrizione
  public String getDecodifica(String field_value)
  {
    return mapping.getOrDefault(field_value, field_value);
  }
}
