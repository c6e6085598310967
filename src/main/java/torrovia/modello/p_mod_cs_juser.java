/*
 * The caller sets all four columns plus user_id. A field left null is bound as is, and the key
 * goes last to match the WHERE clause.
 */
package torrovia.modello;

import centrosistemi.utility.CSSession;

import java.sql.SQLException;

// Aggiorna l'utente user_id
public class p_mod_cs_juser
{
  public int user_id;
  public String user_name;
  public String user_desc;
  public String user_type;
  public String user_locale;

  public void sendMsg(CSSession workSession) throws SQLException
  {
    Comando.esegui(workSession, "update cs_juser set user_name=?, user_desc=?, user_type=?, user_locale=?"
        + " where user_id=?", user_name, user_desc, user_type, user_locale, user_id);
  }
}
