/*
 * The caller sets the public key field, then sendMsg deletes the matching row through Comando; if
 * no row matches, nothing happens.
 */
package torrovia.modello;

import centrosistemi.utility.CSSession;

import java.sql.SQLException;

// Cancella lo strumento id_paz_stru del paziente
public class p_canc_strumento_paziente
{
  public int id_paz_stru;

  public void sendMsg(CSSession workSession) throws SQLException
  {
    Comando.esegui(workSession, "delete from t_strumento_paziente where id_paz_stru=?", id_paz_stru);
  }
}
