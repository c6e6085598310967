/*
 * Checks the two report data sources, JRDiarioRisultati and JRListaRisultati, over a patient that
 * DatiProva creates with seven glucose readings across three days and limits of 130 and 70. Each
 * test moves a source forward with next and reads named fields of the current row through campi,
 * comparing them as one joined string. Where a test first rewrites flags, unit, decimals or limits
 * in the database, it then builds a new source to see the change.
 */
package torrovia.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import centrosistemi.db.DBUtils;
import centrosistemi.db.ResultSetWrapper;
import centrosistemi.utility.CSSession;

import torrovia.DatiProva;

import java.sql.Connection;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReportTest
{
  CSSession ws;
  Connection cnn;
  int id;

  @BeforeEach
  void letture() throws Throwable
  {
    ws = new CSSession(DatiProva.contesto());
    cnn = ws.getConnection();
    id = DatiProva.pazienteConLetture(ws);
  }

  // I campi indicati della riga corrente, separati da |
  static String campi(JRDataSource ds, String... nomi) throws Exception
  {
    // Each name is looked up through a throwaway JRDesignField, the way JRDataSource.getFieldValue
    // expects a field, and values are joined with | so an empty field shows as two adjacent
    // separators.
    StringBuilder sb = new StringBuilder();
    for (String nome : nomi)
    {
      JRDesignField f = new JRDesignField();
      f.setName(nome);
      sb.append(sb.length() > 0 ? "|" : "").append(ds.getFieldValue(f));
    }
    return sb.toString();
  }

  ResultSetWrapper accessi()
  {
    // A fresh wrapper on every call, oldest reading first, so each data source gets rows nobody
    // has read yet.
    return ResultSetWrapper.getInstance(cnn,
        "select * from v_accesso where id_analisi=3 and id_paziente=" + id + " order by dt_analisi, ora_analisi");
  }

  @Test
  void diarioCompressoUnaRigaAlGiorno() throws Exception
  {
    // The true argument selects the compressed diary: one row per day, newest first, with period p
    // in the columns suffixed p-1, so period 1 is _0 and period 5 is _4.
    JRDiarioRisultati ds = new JRDiarioRisultati(ws, "" + id, accessi(), true);
    String[] colonne = { "dt_analisi", "risultato_0", "flag_val_nor_0", "risultato_1", "flag_val_nor_1",
        "risultato_2", "flag_val_nor_2", "risultato_4", "flag_val_nor_4" };
    assertTrue(ds.next());
    // 60 is below 70 and gets <, while 140 and 200 exceed 130 and get >; the out-of-range readings
    // stored as -1 and 999 leave their cells blank in this view.
    assertEquals("03/12/2026|||||60|<||", campi(ds, colonne));
    assertTrue(ds.next());
    assertEquals("02/12/2026|140|>|||||90|", campi(ds, colonne));
    assertTrue(ds.next());
    assertEquals("01/12/2026|100||200|>||||", campi(ds, colonne));
    // Totals use the five in-range readings: (100+200+90+140+60)/5 = 118 and deviation sqrt(2336)
    // ≈ 48; period 1 holds 100 and 140, giving mean 120, deviation 20 and count 2, while period 4
    // has no readings and stays blank.
    assertEquals("118|48|120|20|2|200|0|1||||3|01/12/2026|03/12/2026",
        campi(ds, "media_tot", "ds_tot", "media_0", "ds_0", "num_0", "media_1", "ds_1", "num_1", "media_3",
            "num_3", "ds_3", "giorni", "min_dt_analisi", "max_dt_analisi"));
    assertEquals("Rossi|Type 1|Insulin|130|70|Surname|Overall count",
        campi(ds, "cognome", "diabete", "trattamento", "livello_alto", "livello_basso", "cognome_label", "num_tot_label"));
    assertFalse(ds.next());
    assertFalse(ds.next());
  }

  @Test
  void diarioNonCompressoUnaRigaALettura() throws Exception
  {
    // These flags should show up as marker image names on the 07.30.00 and 02.00.00 readings,
    // which are the first and fourth rows below.
    DBUtils.execute(cnn, "update t_accesso set fl_premeal='S', fl_attivita='S' where ora_analisi='07.30.00'", true);
    DBUtils.execute(cnn, "update t_accesso set fl_bedtime='S', fl_check='S' where ora_analisi='02.00.00'", true);
    // The false argument gives one row per reading, oldest first, seven in all, with the summary
    // fields already set on the first row.
    JRDiarioRisultati ds = new JRDiarioRisultati(ws, "" + id, accessi(), false);
    String[] colonne = { "dt_analisi", "risultato_0", "img_marker_0", "img_marker2_0", "risultato_4", "flag_val_nor_4",
        "img_marker_4", "img_marker3_4" };
    assertTrue(ds.next());
    assertEquals("01/12/2026|100|panino_pre.gif|attivita_fisica.gif||||", campi(ds, colonne));
    assertEquals("118|48", campi(ds, "media_tot", "ds_tot"));
    int righe = 1;
    while (ds.next())
    {
      if (++righe == 4)
        assertEquals("02/12/2026||||90||moon.png|check.png", campi(ds, colonne));
    }
    assertEquals(7, righe);

    // in mmol/l -1 e 999 restano segnalini fuori scala, non convertiti
    DBUtils.execute(cnn, "update t_analisi set unita_misura='2', decimale=1 where id_analisi=3", true);
    DBUtils.execute(cnn, "update t_analisi_paziente set livello_alto=7.2, livello_basso=3.9 where id_paziente=" + id, true);
    ds = new JRDiarioRisultati(ws, "" + id, accessi(), false);
    StringBuilder valori = new StringBuilder();
    while (ds.next())
      valori.append(campi(ds, "dt_analisi", "risultato_0", "flag_val_nor_0", "risultato_4", "flag_val_nor_4")).append(";");
    assertEquals("01/12/2026|5.6|||;01/12/2026||||;01/12/2026|||-1.0|<;02/12/2026|||5.0|;02/12/2026|999.0|>||;"
        + "02/12/2026|7.8|>||;03/12/2026||||;", valori.toString());

    // una lettura vuota lascia vuota la sua cella
    DatiProva.lettura(cnn, id, 3, "2026-12-04", "09.00.00", "", "1");
    // The added reading is the newest, so it is the last row read.
    ds = new JRDiarioRisultati(ws, "" + id, accessi(), false);
    String ultima = "";
    while (ds.next())
      ultima = campi(ds, "dt_analisi", "risultato_0", "flag_val_nor_0");
    assertEquals("04/12/2026||", ultima);
  }

  @Test
  void listaRisultatiGlicemia() throws Throwable
  {
    // One row per reading, newest day first and later times first within a day, with the
    // out-of-range markers shown as <20 and >600.
    JRListaRisultati ds = new JRListaRisultati(ws, "" + id, "3");
    StringBuilder righe = new StringBuilder();
    while (ds.next())
      righe.append(campi(ds, "ora_analisi", "risultato", "flag_val_nor")).append(";");
    assertEquals("15.00.00|60|<;08.30.00|140|>;08.00.00|>600|>;02.00.00|90|;23.30.00|<20|<;12.00.00|200|>;07.30.00|100|;",
        righe.toString());

    DBUtils.execute(cnn, "update t_analisi set unita_misura='2', decimale=1 where id_analisi=3", true);
    ds = new JRListaRisultati(ws, "" + id, "3");
    righe.setLength(0);
    while (ds.next())
      righe.append(campi(ds, "risultato")).append(";");
    // The same division by 18 turns 60 into 3.3 and the bounds into <1.1 and >33.3.
    assertEquals("3.3;7.8;>33.3;5.0;<1.1;11.1;5.6;", righe.toString());

    // su piu' pazienti ogni riga ha le letture al giorno e i livelli del suo paziente, anche senza livelli
    int altro = DatiProva.pazienteConLetture(ws);
    DBUtils.execute(cnn, "delete from t_analisi_paziente where id_paziente=" + altro, true);
    // An empty patient id lists both patients; media_gli 2.3 is seven readings over three days,
    // and livello_alto reads 0.0 for altro.
    ds = new JRListaRisultati(ws, "", "3");
    righe.setLength(0);
    while (ds.next())
      righe.append(campi(ds, "id_paziente", "livello_alto", "media_gli")).append(";");
    assertEquals((id + "|130.0|2.3;").repeat(7) + (altro + "|0.0|2.3;").repeat(7), righe.toString());
  }

  @Test
  void listaRisultatiEmoglobinaControObiettivo() throws Exception
  {
    DatiProva.lettura(cnn, id, 4, "2026-11-01", "09.00.00", "6.5", "3");
    DatiProva.lettura(cnn, id, 4, "2026-12-01", "09.00.00", "8.1", "3");
    // The newer HbA1c reading comes first, and only 8.1 exceeds the 7.0 target in ob_hba1c, so 6.5
    // has no flag.
    JRListaRisultati ds = new JRListaRisultati(ws, "" + id, "4");
    assertTrue(ds.next());
    assertEquals("01/12/2026|8.1|>|HbA1c|7.0", campi(ds, "dt_analisi", "risultato", "flag_val_nor", "desc_analisi", "ob_hba1c"));
    assertTrue(ds.next());
    assertEquals("6.5|", campi(ds, "risultato", "flag_val_nor"));
    assertFalse(ds.next());
  }
}
