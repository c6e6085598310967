/*
 * Keeps the session and the patient id given to the constructor. Each method deletes all of one
 * table's rows for that patient through Comando. Which tables are cleared, in what order, and when
 * to commit is up to the caller.
 */
package torrovia.utility;

import centrosistemi.utility.CSSession;

import torrovia.modello.Comando;

import java.sql.SQLException;

/**
 * Cancella le righe dipendenti di un paziente sulla connessione della sessione, senza commit.
 */
public class CancellaPaziente
{
  private int id_paziente;
  private CSSession workSession;

  public CancellaPaziente(CSSession workSession, int id_paziente)
  {
    this.workSession = workSession;
    this.id_paziente = id_paziente;
  }

  /**
   * Removes every therapy row of the patient; with no rows it does nothing.
   */
  public void cancTerapia() throws SQLException
  {
    Comando.esegui(workSession, "delete from t_terapia where id_paziente=?", id_paziente);
  }

  public void cancPeriodi() throws SQLException
  {
    Comando.esegui(workSession, "delete from t_periodo where id_paziente=?", id_paziente);
  }
}
