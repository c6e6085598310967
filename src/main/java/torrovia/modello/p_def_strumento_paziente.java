/*
 * The caller supplies id_paz_stru, because nothing here generates it. The SQL lists id_paz_stru
 * first and the arguments follow that order, which differs from the field order.
 */
package torrovia.modello;

import centrosistemi.utility.CSSession;

import java.sql.SQLException;

// Associa uno strumento al paziente
public class p_def_strumento_paziente
{
  public int id_paziente;
  public int id_strumento;
  public int id_paz_stru;
  public String num_seriale;

  public void sendMsg(CSSession workSession) throws SQLException
  {
    Comando.esegui(workSession, "insert into t_strumento_paziente (id_paz_stru, id_paziente, id_strumento, num_seriale)"
        + " values (?,?,?,?)", id_paz_stru, id_paziente, id_strumento, num_seriale);
  }
}
