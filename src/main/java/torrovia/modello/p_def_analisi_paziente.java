/*
 * The caller fills the public fields, then sendMsg inserts one t_analisi_paziente row. The
 * arguments follow the column list in order, because Comando binds by position.
 * p_mod_analisi_paziente reuses these same fields for its update.
 */
package torrovia.modello;

import centrosistemi.utility.CSSession;

import java.math.BigDecimal;
import java.sql.SQLException;

// Inserisce i livelli di un'analisi del paziente
public class p_def_analisi_paziente
{
  public int id_paziente;
  public int id_analisi;
  public BigDecimal livello_alto;
  public BigDecimal livello_basso;
  public BigDecimal livello_pre_pasto;

  public void sendMsg(CSSession workSession) throws SQLException
  {
    Comando.esegui(workSession, "insert into t_analisi_paziente (id_paziente, id_analisi, livello_alto,"
        + " livello_basso, livello_pre_pasto) values (?,?,?,?,?)",
        id_paziente, id_analisi, livello_alto, livello_basso, livello_pre_pasto);
  }
}
