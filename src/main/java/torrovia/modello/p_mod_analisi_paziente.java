/*
 * Reuses the inherited fields. The three levels are bound first and the two keys last, matching
 * the SET and WHERE order; if no row matches, nothing is updated.
 */
package torrovia.modello;

import centrosistemi.utility.CSSession;

import java.sql.SQLException;

// Aggiorna i livelli dell'analisi id_analisi del paziente id_paziente
public class p_mod_analisi_paziente extends p_def_analisi_paziente
{
  @Override
  public void sendMsg(CSSession workSession) throws SQLException
  {
    Comando.esegui(workSession, "update t_analisi_paziente set livello_alto=?, livello_basso=?, livello_pre_pasto=?"
        + " where id_paziente=? and id_analisi=?",
        livello_alto, livello_basso, livello_pre_pasto, id_paziente, id_analisi);
  }
}
