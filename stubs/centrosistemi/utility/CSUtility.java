// Stand-in for the centrosistemi library, which no registry serves: only the members that
// TorroVia calls.
package centrosistemi.utility;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CSUtility
{
  // Letterale SQL di testo
  public static String sqls(Object value)
  {
    return "'" + String.valueOf(value).replace("'", "''") + "'";
  }

  // Letterale SQL di data
  public static String sqld(java.util.Date date)
  {
    return "DATE '" + new java.sql.Date(date.getTime()) + "'";
  }

  public static void copy(File from, File to)
  {
    try
    {
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  public static void close(ResultSet rs, Statement st)
  {
    try
    {
      if (rs != null)
        rs.close();
      if (st != null)
        st.close();
    }
    catch (SQLException e)
    {
    }
  }

  /**
   * Nuovo valore del contatore indicato (tabella t_contatore), sulla connessione della sessione e
   * senza commit: un rollback lo restituisce.
   */
  public static int getnewtid(CSSession workSession, String nome) throws SQLException
  {
    Connection cnn = workSession.getConnection();
    try (PreparedStatement upd = cnn.prepareStatement("update t_contatore set valore=valore+1 where nome=?"))
    {
      upd.setString(1, nome);
      if (upd.executeUpdate() == 0)
      {
        try (PreparedStatement ins = cnn.prepareStatement("insert into t_contatore (nome, valore) values (?, 1)"))
        {
          ins.setString(1, nome);
          ins.executeUpdate();
        }
      }
    }
    try (PreparedStatement sel = cnn.prepareStatement("select valore from t_contatore where nome=?"))
    {
      sel.setString(1, nome);
      try (ResultSet rs = sel.executeQuery())
      {
        rs.next();
        return rs.getInt(1);
      }
    }
  }
}
