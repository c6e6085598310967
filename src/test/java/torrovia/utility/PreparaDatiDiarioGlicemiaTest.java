/*
 * Checks the statistics helpers of PreparaDatiDiarioGlicemia on the shared seven-reading patient,
 * plus one empty reading on the last day that no average or count may include. For the mean and
 * period helpers the last argument is the unit code, 1 for mg/dl and 2 for mmol/l. Period results
 * come back as maps keyed by period id and are read through periodo.
 */
package torrovia.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import centrosistemi.db.DBUtils;
import centrosistemi.db.ResultSetWrapper;
import centrosistemi.utility.CSSession;

import torrovia.DatiProva;

import java.sql.Date;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PreparaDatiDiarioGlicemiaTest
{
  CSSession ws;
  String id;
  ResultSetWrapper rsw;
  Vector<String> periodi = new Vector<String>(Arrays.asList("1", "2", "3", "4", "5"));

  @BeforeEach
  void letture() throws Throwable
  {
    ws = new CSSession(DatiProva.contesto());
    id = "" + DatiProva.pazienteConLetture(ws);
    DatiProva.lettura(ws.getConnection(), Integer.parseInt(id), 3, "2026-12-03", "16.00.00", "", "1");
    rsw = ResultSetWrapper.getInstance(ws.getConnection(),
        "select * from v_accesso where id_analisi=3 and id_paziente=" + id + " order by dt_analisi, ora_analisi");
  }

  static Object[] periodo(TreeMap<?, ?> m, int id_periodo)
  {
    return (Object[]) m.get(id_periodo);
  }

  @Test
  void mediaEDeviazioneTotaliEPerPeriodo()
  {
    // Only the five in-range readings count: 590/5 = 118, leaving out -1, 999 and the empty value.
    double media = PreparaDatiDiarioGlicemia.mediaRisultati(ws, rsw, 1);
    assertEquals(118, media, 1e-9);
    rsw.restart();
    // The deviations -18, 82, -28, 22 and -58 square to a total of 11680, and dividing by the
    // count of five gives the variance 2336.
    assertEquals(Math.sqrt(2336), PreparaDatiDiarioGlicemia.devStandardRisultati(ws, media, rsw, 1), 1e-9);

    TreeMap<?, ?> medie = PreparaDatiDiarioGlicemia.mediaPeriodo(ws, id, rsw, periodi, 1);
    // Each entry is [id, sum, count], not a mean: period 1 has 100 and 140, period 4 has nothing.
    assertEquals("[1, 240.0, 2] [2, 200.0, 1] [3, 60.0, 1] [4, 0.0, 0] [5, 90.0, 1]",
        Arrays.toString(periodo(medie, 1)) + " " + Arrays.toString(periodo(medie, 2)) + " "
            + Arrays.toString(periodo(medie, 3)) + " " + Arrays.toString(periodo(medie, 4)) + " "
            + Arrays.toString(periodo(medie, 5)));
    TreeMap<?, ?> scarti = PreparaDatiDiarioGlicemia.devStandardPeriodo(ws, 120, id, rsw, periodi, 1);
    // Around the given mean 120, period 1 sums (100-120)² + (140-120)² = 800, again not divided by
    // the count.
    assertEquals(800.0, (Double) periodo(scarti, 1)[1], 1e-9);
  }

  @Test
  void conversioneInMmolL()
  {
    assertEquals(118 / 18.0, PreparaDatiDiarioGlicemia.mediaRisultati(ws, rsw, 2), 1e-9);
    TreeMap<?, ?> medie = PreparaDatiDiarioGlicemia.mediaPeriodo(ws, id, rsw, periodi, 2);
    // Unit 2 divides by 18, so period 5's single reading of 90 becomes 5.0.
    assertEquals(5.0, (Double) periodo(medie, 5)[1], 1e-9);
    assertEquals(200 / 18.0, (Double) periodo(medie, 2)[1], 1e-9);
  }

  @Test
  void periodiEPeriodoDiUnOra() throws Throwable
  {
    // Shared period 5 runs over midnight and ends exactly where period 1 starts.
    assertEquals(5, PreparaDatiDiarioGlicemia.appartieneAlPeriodo(ws, id, "23.59.59"));
    assertEquals(5, PreparaDatiDiarioGlicemia.appartieneAlPeriodo(ws, id, "05.59.59"));
    assertEquals(1, PreparaDatiDiarioGlicemia.appartieneAlPeriodo(ws, id, "06.00.00"));
    assertEquals(5, PreparaDatiDiarioGlicemia.periodi(ws, id).getTable(true).size());

    DBUtils.execute(ws.getConnection(), "insert into t_periodo values (9, " + id + ", '12.00.00', '13.00.00', 'Pranzo', 'S')", true);
    ResultSetWrapper propri = PreparaDatiDiarioGlicemia.periodi(ws, id);
    assertEquals(1, propri.getTable(true).size());
    propri.next();
    assertEquals(9, propri.getInt("id_periodo", 0));
    // fuori dai periodi propri vale il periodo comune
    assertEquals(9, PreparaDatiDiarioGlicemia.appartieneAlPeriodo(ws, id, "12.30.00"));
    // The end time is exclusive, so 13.00.00 already belongs to shared period 2.
    assertEquals(2, PreparaDatiDiarioGlicemia.appartieneAlPeriodo(ws, id, "13.00.00"));
  }

  @Test
  void risultatiPerGiornoEPeriodo()
  {
    TreeMap<?, ?> giorni = PreparaDatiDiarioGlicemia.risultati(ws, id, rsw, 1);
    // Days come newest first; each maps to an array whose second element is the period map, which
    // lists period 2 with no values on a day without one.
    assertEquals("[2026-12-03, 2026-12-02, 2026-12-01]", giorni.keySet().toString());
    TreeMap<?, ?> secondo = (TreeMap<?, ?>) ((Object[]) giorni.get(Date.valueOf("2026-12-02")))[1];
    assertEquals("[1, [140.0]] [5, [90.0]] [2, []]", Arrays.toString(periodo(secondo, 1)) + " "
        + Arrays.toString(periodo(secondo, 5)) + " " + Arrays.toString(periodo(secondo, 2)));

    rsw.restart();
    PreparaDatiDiarioGlicemia.Risultati righe = new PreparaDatiDiarioGlicemia().risultatiNonCompressi(ws, id, rsw, 1);
    assertEquals("[2026-12-03, 2026-12-02, 2026-12-01]", righe.elenco.keySet().toString());
    // The first day lists periods 1 and 2 only: its period-5 reading is the out-of-range -1, so
    // that period is left out.
    assertEquals("[1, 2]", righe.elenco.get(Date.valueOf("2026-12-01")).periodi.keySet().toString());
    PreparaDatiDiarioGlicemia.Risultato notte = righe.elenco.get(Date.valueOf("2026-12-02")).periodi.get(5).get(0);
    assertEquals("02.00.00 5.0 2", notte.ora_analisi + " " + notte.risultato + " " + notte.unita_misura_str);
  }
}
