/*
 * Changes only the serial number; the row is found by id_paz_stru, which is bound second to match
 * the SQL.
 */
package torrovia.modello;

import centrosistemi.utility.CSSession;

import java.sql.SQLException;

// Aggiorna il numero di serie dello strumento id_paz_stru
public class p_mod_strumento_paziente
{
  public int id_paz_stru;
  public String num_seriale;

  public void sendMsg(CSSession workSession) throws SQLException
  {
    Comando.esegui(workSession, "update t_strumento_paziente set num_seriale=? where id_paz_stru=?",
        num_seriale, id_paz_stru);
  }
}
