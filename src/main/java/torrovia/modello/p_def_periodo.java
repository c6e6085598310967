/*
 * The caller fills the fields, then sendMsg inserts one t_periodo row. The SQL puts id_periodo
 * before id_paziente, opposite to the field order; the argument list follows the SQL, as
 * positional binding needs.
 */
package torrovia.modello;

import centrosistemi.utility.CSSession;

import java.sql.SQLException;

// Inserisce un periodo del giorno del paziente
public class p_def_periodo
{
  public int id_paziente;
  public int id_periodo;
  public String ora_inizio;
  public String ora_fine;
  public String desc_periodo;
  public String pre_pasto;

  public void sendMsg(CSSession workSession) throws SQLException
  {
    Comando.esegui(workSession, "insert into t_periodo (id_periodo, id_paziente, ora_inizio, ora_fine, desc_periodo,"
        + " pre_pasto) values (?,?,?,?,?,?)", id_periodo, id_paziente, ora_inizio, ora_fine, desc_periodo, pre_pasto);
  }
}
