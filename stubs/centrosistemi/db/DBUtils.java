// Stand-in for the centrosistemi library, which no registry serves: only the members that
// TorroVia calls.
package centrosistemi.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class DBUtils
{
  // Prima riga dell'interrogazione, null se non ce ne sono
  public static SingleRecord getSingleRecord(Connection cnn, String sql)
  {
    Table table = ResultSetWrapper.getInstance(cnn, sql).getTable(true);
    return table.size() > 0 ? table.getSingleRecord(0) : null;
  }

  // Valore della colonna indicata (da 1) nella prima riga, null se non ce ne sono
  public static String getSingleValue(Connection cnn, String sql, int column)
  {
    try (Statement st = cnn.createStatement(); ResultSet rs = st.executeQuery(sql))
    {
      return rs.next() ? rs.getString(column) : null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }

  public static String getSingleValue(Connection cnn, String sql, String column)
  {
    SingleRecord sr = getSingleRecord(cnn, sql);
    return sr == null ? null : sr.getString(column);
  }

  // Esegue il comando e, se richiesto, lo conferma; in caso di errore annulla la transazione
  public static void execute(Connection cnn, String sql, boolean commit)
  {
    try (Statement st = cnn.createStatement())
    {
      st.execute(sql);
      if (commit)
        cnn.commit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      try
      {
        cnn.rollback();
      }
      catch (Exception ex)
      {
      }
    }
  }
}
