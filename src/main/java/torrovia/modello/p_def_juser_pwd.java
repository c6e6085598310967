/*
 * The caller sets the fields, then each sendMsg call adds one more history row. The argument order
 * follows the SQL column list, not the field order.
 */
package torrovia.modello;

import centrosistemi.utility.CSSession;

import java.sql.Date;
import java.sql.SQLException;

// Aggiunge una password allo storico delle password dell'utente
public class p_def_juser_pwd
{
  public Date data_evento;
  public int user_id;
  public String user_passwd;

  public void sendMsg(CSSession workSession) throws SQLException
  {
    Comando.esegui(workSession, "insert into t_juser_pwd (user_id, data_evento, user_passwd) values (?,?,?)",
        user_id, data_evento, user_passwd);
  }
}
