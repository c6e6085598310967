/*
 * The caller supplies id_terapia along with the other fields, because no id is generated here. The
 * argument list follows the SQL order, with id_terapia before id_paziente.
 */
package torrovia.modello;

import centrosistemi.utility.CSSession;

import java.math.BigDecimal;
import java.sql.SQLException;

// Inserisce una terapia del paziente
public class p_def_terapia
{
  public int id_paziente;
  public int id_terapia;
  public String tp_insulina;
  public BigDecimal dose;
  public String ora;

  public void sendMsg(CSSession workSession) throws SQLException
  {
    Comando.esegui(workSession, "insert into t_terapia (id_terapia, id_paziente, tp_insulina, dose, ora)"
        + " values (?,?,?,?,?)", id_terapia, id_paziente, tp_insulina, dose, ora);
  }
}
