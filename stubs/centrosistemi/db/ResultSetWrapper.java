// Stand-in for the centrosistemi library, which no registry serves: only the members that
// TorroVia calls.
package centrosistemi.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Risultato di una interrogazione letto per intero, da scorrere con next() e riavvolgere con
// restart()
public class ResultSetWrapper
{
  private final Table table;
  private int index = -1;

  private ResultSetWrapper(Table table)
  {
    this.table = table;
  }

  // Un errore SQL viene stampato e da' un risultato vuoto
  public static ResultSetWrapper getInstance(Connection cnn, String sql)
  {
    List<SingleRecord> righe = new ArrayList<SingleRecord>();
    try (Statement st = cnn.createStatement(); ResultSet rs = st.executeQuery(sql))
    {
      ResultSetMetaData md = rs.getMetaData();
      while (rs.next())
      {
        Map<String, Object> valori = new HashMap<String, Object>();
        for (int i = 1; i <= md.getColumnCount(); i++)
          valori.putIfAbsent(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
        righe.add(new SingleRecord(valori));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return new ResultSetWrapper(new Table(righe));
  }

  public boolean next()
  {
    if (index + 1 >= table.size())
      return false;
    index++;
    return true;
  }

  public void restart()
  {
    index = -1;
  }

  // Tutte le righe; con restart la lettura riparte dalla prima
  public Table getTable(boolean restart)
  {
    if (restart)
      restart();
    return table;
  }

  public String getString(String name)
  {
    return table.getSingleRecord(index).getString(name);
  }

  public int getInt(String name, int default_value)
  {
    return table.getSingleRecord(index).getInt(name, default_value);
  }

  public double getDouble(String name, double default_value)
  {
    return table.getSingleRecord(index).getDouble(name, default_value);
  }

  public java.sql.Date getDate(String name)
  {
    return table.getSingleRecord(index).getDate(name);
  }
}
