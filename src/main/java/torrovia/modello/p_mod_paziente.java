package torrovia.modello;

import centrosistemi.utility.CSSession;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;

// Aggiorna il paziente id_paziente
public class p_mod_paziente
{
  public int id_paziente;
  public String cd_paziente;
  public Date dt_registrazione;
  public Date dt_modifica;
  public String cognome;
  public String nome;
  public Date dt_nascita;
  public int eta;
  public String sesso;
  public String telefono;
  public String cellulare;
  public String indirizzo;
  public String citta;
  public String cap;
  public String provincia;
  public String email;
  public String nota_personali;
  public String medico_referente;
  public String diabete;
  public String trattamento;
  public Date dt_diabete;
  public BigDecimal ob_hba1c;
  public BigDecimal peso;
  public BigDecimal altezza;
  public String nota_clinici;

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
