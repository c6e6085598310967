/*
 * Binds each value by position with setObject, so value i goes to placeholder i+1 and the count
 * must match the placeholders. The statement is closed after the update; the connection stays open
 * and uncommitted.
 */
package torrovia.modello;

import centrosistemi.utility.CSSession;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Esegue un comando sulla connessione della sessione, con i valori come parametri e senza commit:
 * conferma o annullamento spettano al chiamante.
 */
public class Comando
{
  public static void esegui(CSSession workSession, String sql, Object... valori) throws SQLException
  {
    try (PreparedStatement st = workSession.getConnection().prepareStatement(sql))
    {
      for (int i = 0; i < valori.length; i++)
        st.setObject(i + 1, valori[i]);
      st.executeUpdate();
    }
  }
}
