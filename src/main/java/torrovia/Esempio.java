/*
 * Expects the relative path tjws/webapps/torrovia/WEB-INF/csj.ini, so it must run from the
 * installation folder. It walks through the application one step after another, sharing one
 * CSSession and its connection. First it creates the database if needed. Then it inserts a patient
 * through InserisciPaziente with a form map shaped like a servlet parameter map and updates that
 * patient through ModificaPaziente. Next it writes raw readings to t_accesso, commits them and
 * calls Utility.compattaPaziente. Finally it reads the results back through the two JasperReports
 * data sources and the two chart classes.
 */
package torrovia;

import centrosistemi.db.DBUtils;
import centrosistemi.db.ResultSetWrapper;
import centrosistemi.utility.CSPrjContext;
import centrosistemi.utility.CSSession;

import torrovia.chart.report.GraficoGiorno;
import torrovia.chart.report.GraficoTrend;
import torrovia.reports.JRDiarioRisultati;
import torrovia.reports.JRListaRisultati;
import torrovia.utility.InserisciPaziente;
import torrovia.utility.ModificaPaziente;
import torrovia.utility.Utility;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.jfree.chart.ChartUtilities;

/**
 * Esempio del README: sul database della cartella di installazione fa quello che fanno le altre
 * pagine dell'applicazione. Crea e modifica un paziente, registra alcune letture come uno scarico
 * dello strumento, le compatta, stampa le righe del diario e della lista risultati e salva i due
 * grafici in giorno.png e trend.png.
 */
public class Esempio
{
  public static void main(String[] args) throws Throwable
  {
    CSPrjContext ctxt = new CSPrjContext(new FileReader("tjws/webapps/torrovia/WEB-INF/csj.ini"), Esempio.class.getClassLoader());
    Avvio.creaDatabase(ctxt);
    CSSession ws = new CSSession(ctxt);
    Connection cnn = ws.getConnection();

    // Every value is a String[], like a request parameter map, with a single element per field
    // here.
    Map<String, String[]> form = new HashMap<String, String[]>();
    form.put("cognome", new String[] { "Rossi" });
    form.put("nome", new String[] { "Mario" });
    form.put("dt_nascita", new String[] { "15/03/1970" });
    form.put("dt_diabete", new String[] { "01/06/2001" });
    form.put("diabete", new String[] { "1" });
    form.put("livello_alto", new String[] { "130" });
    form.put("livello_basso", new String[] { "70" });
    form.put("id_strumento", new String[] { "14" });
    form.put("num_seriale", new String[] { "SN-1" });
    // inserimento returns the new patient id, which every later query and constructor uses.
    int id = new InserisciPaziente(ws, form).inserimento();
    System.out.println("paziente " + id + ": " + DBUtils.getSingleValue(cnn, "select cd_paziente from v_paziente where id_paziente=" + id, 1));

    // The same map is reused, so the modification sees all the insertion fields plus
    // dt_registrazione, a changed livello_alto of 140 and the id_paz_stru read back below.
    form.put("dt_registrazione", new String[] { "01/01/2020" });
    form.put("livello_alto", new String[] { "140" });
    // id_paz_stru is assigned during the insertion, so it is read back from v_strumento_paziente
    // before calling ModificaPaziente.
    form.put("id_paz_stru", new String[] { DBUtils.getSingleValue(cnn, "select id_paz_stru from v_strumento_paziente where id_paziente=" + id, 1) });
    new ModificaPaziente(ws, form, "" + id).modifica();

    // The rows imitate an instrument dump: a repeated 12.00.00 reading, a -1 value, and a 5.0
    // reading with unit code 2 after midnight, next to ordinary values.
    String[][] letture = { { "2026-12-01", "07.30.00", "100", "1" }, { "2026-12-01", "12.00.00", "200", "1" },
        { "2026-12-01", "12.00.00", "200", "1" }, { "2026-12-01", "23.30.00", "-1", "1" },
        { "2026-12-02", "02.00.00", "5.0", "2" }, { "2026-12-02", "08.30.00", "150", "1" },
        { "2026-12-03", "15.00.00", "60", "1" } };
    // id_analisi and id_strumento are fixed in the SQL; the five placeholders are the patient, the
    // date, the time text, the result text and the unit code.
    try (PreparedStatement st = cnn.prepareStatement("insert into t_accesso (id_paziente, id_analisi, id_strumento,"
        + " dt_analisi, ora_analisi, risultato, unita_misura) values (?, 3, 14, ?, ?, ?, ?)"))
    {
      for (String[] l : letture)
      {
        st.setInt(1, id);
        // Date.valueOf needs yyyy-mm-dd. The time is stored as HH.mm.ss text, the same format that
        // Periodo compares as a string.
        st.setDate(2, Date.valueOf(l[0]));
        st.setString(3, l[1]);
        st.setString(4, l[2]);
        st.setString(5, l[3]);
        st.executeUpdate();
      }
    }
    // The readings are committed before compaction runs on the same connection.
    cnn.commit();
    Utility.compattaPaziente(cnn, id);

    // The data source reads v_accesso rows for id_analisi 3, ordered by date and then time.
    JRDataSource diario = new JRDiarioRisultati(ws, "" + id, ResultSetWrapper.getInstance(cnn,
        "select * from v_accesso where id_analisi=3 and id_paziente=" + id + " order by dt_analisi, ora_analisi"), true);
    System.out.println("diario:");
    // The loop calls next and getFieldValue, the same way JasperReports drives a data source
    // during a fill.
    while (diario.next())
      System.out.println(campi(diario, "dt_analisi", "risultato_0", "risultato_1", "risultato_2", "risultato_3",
          "risultato_4", "media_tot", "ds_tot", "num_tot"));
    JRDataSource lista = new JRListaRisultati(ws, "" + id, "3");
    System.out.println("lista risultati:");
    while (lista.next())
      System.out.println(campi(lista, "dt_analisi", "ora_analisi", "risultato", "flag_val_nor"));

    // Keys 1 to 7 cover every day number the charts look up. The hue giorno/7 spreads them evenly:
    // 1 gives about 0.14, and 7 gives 1.0, which is red.
    Hashtable<Integer, Color> colori = new Hashtable<Integer, Color>();
    for (int giorno = 1; giorno <= 7; giorno++)
      colori.put(giorno, Color.getHSBColor(giorno / 7f, 0.8f, 0.7f));
    Date da = Date.valueOf("2026-12-01"), a = Date.valueOf("2026-12-03");
    // Both images are 800 by 500 pixels and are written to the working directory, over the same
    // three-day range.
    ChartUtilities.saveChartAsPNG(new File("giorno.png"), new GraficoGiorno(ws, da, a, id).buildChart(colori, true, true, true), 800, 500);
    ChartUtilities.saveChartAsPNG(new File("trend.png"), new GraficoTrend(ws, da, a, id).buildChart(colori, true, true, true), 800, 500);
    System.out.println("grafici: giorno.png, trend.png");
    cnn.close();
  }

  /**
   * Builds a JRDesignField for each name because getFieldValue looks fields up through a JRField.
   * The result has the form "name=value  " for each name, and a missing value prints as "null".
   */
  static String campi(JRDataSource ds, String... nomi) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    for (String nome : nomi)
    {
      JRDesignField f = new JRDesignField();
      f.setName(nome);
      sb.append(nome).append('=').append(ds.getFieldValue(f)).append("  ");
    }
    return sb.toString();
  }
}
