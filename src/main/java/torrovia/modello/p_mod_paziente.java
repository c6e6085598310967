/*
 * Writes all 24 columns from the inherited fields, so the caller must fill every field, not only
 * the changed ones. id_paziente selects the row and is bound last to match the WHERE clause.
 * cd_paziente and dt_registrazione are overwritten too.
 */
package torrovia.modello;

import centrosistemi.utility.CSSession;

import java.sql.SQLException;

// Aggiorna il paziente id_paziente con i campi di p_def_paziente
public class p_mod_paziente extends p_def_paziente
{
  @Override
  public void sendMsg(CSSession workSession) throws SQLException
  {
    Comando.esegui(workSession, "update t_paziente set cd_paziente=?, dt_registrazione=?, dt_modifica=?,"
        + " cognome=?, nome=?, dt_nascita=?, eta=?, sesso=?, telefono=?, cellulare=?, indirizzo=?, citta=?, cap=?,"
        + " provincia=?, email=?, nota_personali=?, medico_referente=?, diabete=?, trattamento=?, dt_diabete=?,"
        + " ob_hba1c=?, peso=?, altezza=?, nota_clinici=? where id_paziente=?",
        cd_paziente, dt_registrazione, dt_modifica, cognome, nome, dt_nascita, eta, sesso, telefono, cellulare,
        indirizzo, citta, cap, provincia, email, nota_personali, medico_referente, diabete, trattamento, dt_diabete,
        ob_hba1c, peso, altezza, nota_clinici, id_paziente);
  }
}
