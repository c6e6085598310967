/*
 * Checks that InserisciPaziente and ModificaPaziente turn a web-form map into a patient with its
 * levels, therapies, periods and instruments. The map is built by DatiProva.modulo and holds every
 * field as a String array. It also checks that Utility.compattaPaziente removes repeated readings.
 * Writes go through the session connection cnn while checks read through verifica, a second
 * session's connection, so every assertion also shows the work was committed; the failure test
 * relies on this to show that nothing partial survives.
 */
package torrovia.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import centrosistemi.db.DBUtils;
import centrosistemi.db.SingleRecord;
import centrosistemi.lang.CSDate;
import centrosistemi.utility.CSPrjContext;
import centrosistemi.utility.CSSession;

import torrovia.DatiProva;

import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PazienteTest
{
  CSSession ws;
  Connection cnn;
  Connection verifica; // di un'altra sessione: vede solo quanto e' confermato

  @BeforeEach
  void database() throws Exception
  {
    CSPrjContext ctxt = DatiProva.contesto();
    ws = new CSSession(ctxt);
    cnn = ws.getConnection();
    verifica = new CSSession(ctxt).getConnection();
  }

  /**
   * Returns the first column of the first row, read through verifica, as a string.
   */
  String valore(String sql)
  {
    return DBUtils.getSingleValue(verifica, sql, 1);
  }

  @Test
  void inserimentoScriveIlPazienteETutteLeSueRighe() throws Throwable
  {
    Map<String, Object> form = DatiProva.modulo();
    // Element i of ora_inizio, ora_fine, desc_periodo and pre_pasto together describe period i, so
    // this form defines two periods, the second crossing midnight.
    form.put("ora_inizio", new String[] { "07.00.00", "21.00.00" });
    form.put("ora_fine", new String[] { "21.00.00", "07.00.00" });
    form.put("desc_periodo", new String[] { "Giorno", "Notte" });
    form.put("pre_pasto", new String[] { "S", "N" });
    int id = new InserisciPaziente(ws, form).inserimento();

    SingleRecord p = DBUtils.getSingleRecord(verifica, "select * from v_paziente where id_paziente=" + id);
    // With automatic codes on, the first patient gets TV000001; eta is derived from the birth date
    // against today, and the registration date is today.
    assertEquals("TV000001", p.getString("cd_paziente"));
    assertEquals("1970-03-15", p.getDate("dt_nascita").toString());
    assertEquals(CSDate.getAge(java.sql.Date.valueOf("1970-03-15"), CSDate.getDate()), p.getInt("eta", -1));
    assertEquals(72.5, p.getDouble("peso", 0));
    assertEquals(CSDate.getDate(), p.getDate("dt_registrazione"));
    SingleRecord a = DBUtils.getSingleRecord(verifica, "select * from v_analisi_paziente where id_analisi=3 and id_paziente=" + id);
    assertEquals("130.00 70.00 100.00", a.getString("livello_alto") + " " + a.getString("livello_basso") + " "
        + a.getString("livello_pre_pasto"));
    // Each therapy, period and instrument entry of the form becomes its own row, and the first new
    // period is numbered 6.
    assertEquals("2", valore("select count(distinct id_terapia) from t_terapia where id_paziente=" + id));
    assertEquals("2", valore("select count(distinct id_periodo) from v_periodo where id_paziente=" + id));
    assertEquals("6", valore("select min(id_periodo) from v_periodo where id_paziente=" + id));
    assertEquals("SN-1", valore("select num_seriale from v_strumento_paziente where id_strumento=14 and id_paziente=" + id));

    // il secondo codice automatico segue il contatore
    int id2 = new InserisciPaziente(ws, DatiProva.modulo()).inserimento();
    assertEquals("TV000002", valore("select cd_paziente from v_paziente where id_paziente=" + id2));
  }

  @Test
  void codiceDigitatoTagliatoA16Caratteri() throws Throwable
  {
    // With automatico set to N the typed code is kept, trimmed and then cut to its first 16
    // characters.
    DBUtils.execute(cnn, "update t_parametro set valore_str='N' where id_parametro='automatico'", true);
    Map<String, Object> form = DatiProva.modulo();
    form.put("cd_paziente", new String[] { " ABCDEFGHIJKLMNOPQRST " });
    int id = new InserisciPaziente(ws, form).inserimento();
    assertEquals("ABCDEFGHIJKLMNOP", valore("select cd_paziente from v_paziente where id_paziente=" + id));
  }

  @Test
  void unErroreNonLasciaNessunaRiga() throws Throwable
  {
    Map<String, Object> form = DatiProva.modulo();
    form.put("peso", new String[] { "settanta" });
    // A non-numeric weight makes inserimento throw NumberFormatException; the four tables stay
    // empty and the id_paziente counter has no value, so the counter step and all inserts were
    // undone together.
    assertThrows(NumberFormatException.class, () -> new InserisciPaziente(ws, form).inserimento());
    for (String t : new String[] { "t_paziente", "t_analisi_paziente", "t_terapia", "t_strumento_paziente" })
      assertEquals("0", valore("select count(*) from " + t));
    assertNull(valore("select valore from t_contatore where nome='id_paziente'"));
  }

  @Test
  void modificaAggiornaESostituisceLeRighe() throws Throwable
  {
    Map<String, Object> form = DatiProva.modulo();
    form.put("id_strumento", new String[] { "14", "15" });
    form.put("num_seriale", new String[] { "SN-1", "SN-2" });
    int id = new InserisciPaziente(ws, form).inserimento();
    // The row id of instrument 14 is kept so the edit can point at that exact row.
    String stru14 = valore("select id_paz_stru from v_strumento_paziente where id_strumento=14");
    // Removing the levels row checks that modifica creates it again when it is missing.
    DBUtils.execute(cnn, "delete from t_analisi_paziente where id_paziente=" + id, true);

    form.put("cognome", new String[] { "Verdi" });
    form.put("livello_alto", new String[] { "150" });
    form.put("insulina", new String[] { "2" });
    form.put("dose", new String[] { "8" });
    form.put("ora", new String[] { "13.00.00" });
    form.put("ora_inizio", new String[] { "08.00.00" });
    form.put("ora_fine", new String[] { "20.00.00" });
    form.put("desc_periodo", new String[] { "Giorno" });
    form.put("pre_pasto", new String[] { "S" });
    // id_paz_stru matches form entries to rows: the known id updates instrument 14 in place, nuovo
    // adds instrument 16, and instrument 15, left out of the form, is dropped; therapies and
    // periods become just the single ones given.
    form.put("id_paz_stru", new String[] { stru14, "nuovo" });
    form.put("id_strumento", new String[] { "14", "16" });
    form.put("num_seriale", new String[] { "SN-1B", "SN-3" });
    new ModificaPaziente(ws, form, "" + id).modifica();

    SingleRecord p = DBUtils.getSingleRecord(verifica, "select * from v_paziente where id_paziente=" + id);
    assertEquals("Verdi", p.getString("cognome"));
    assertEquals("2020-01-01", p.getDate("dt_registrazione").toString());
    assertEquals("150.00", valore("select livello_alto from v_analisi_paziente where id_analisi=3 and id_paziente=" + id));
    assertEquals("1 2", valore("select count(*) || ' ' || max(tp_insulina) from t_terapia where id_paziente=" + id));
    assertEquals("1 Giorno", valore("select count(*) || ' ' || max(desc_periodo) from v_periodo where id_paziente=" + id));
    // The row id is appended only for instrument 14, proving it is the same row as before the
    // edit.
    assertEquals("14 SN-1B " + stru14 + ",16 SN-3", valore("select listagg(id_strumento || ' ' || num_seriale || "
        + "case when id_strumento=14 then ' ' || id_paz_stru else '' end, ',') within group (order by id_strumento)"
        + " from v_strumento_paziente where id_paziente=" + id));

    // un secondo livello alto non raddoppia la riga dei livelli
    form.put("livello_alto", new String[] { "160" });
    new ModificaPaziente(ws, form, "" + id).modifica();
    assertEquals("1 160.00", valore("select count(*) || ' ' || max(livello_alto) from v_analisi_paziente where id_paziente=" + id));
  }

  @Test
  void compattaPazienteCancellaSoloLeLettureRipetute() throws Throwable
  {
    int id = new InserisciPaziente(ws, DatiProva.modulo()).inserimento();
    int altro = new InserisciPaziente(ws, DatiProva.modulo()).inserimento();
    // The readings take ids 1 to 7 in the order written: 1, 2 and 7 are identical readings of id,
    // 5 differs only in value, 6 only in date, and 3 and 4 belong to altro.
    for (int paziente : new int[] { id, id, altro, altro })
      DatiProva.lettura(cnn, paziente, 3, "2026-12-01", "08.00.00", "110", "1");
    DatiProva.lettura(cnn, id, 3, "2026-12-01", "08.00.00", "111", "1");
    DatiProva.lettura(cnn, id, 3, "2026-12-02", "08.00.00", "110", "1");
    DatiProva.lettura(cnn, id, 3, "2026-12-01", "08.00.00", "110", "1");
    Utility.compattaPaziente(cnn, id);

    // Only exact repeats go, and the lowest id of each is kept, so 1, 5 and 6 remain; altro's
    // identical pair is untouched because only the given patient is compacted.
    assertEquals("1,5,6", valore("select listagg(id_accesso, ',') within group (order by id_accesso) from t_accesso"
        + " where id_paziente=" + id));
    assertEquals("2", valore("select count(*) from t_accesso where id_paziente=" + altro));
  }
}
