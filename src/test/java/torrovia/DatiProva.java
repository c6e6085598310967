/*
 * Helpers for the tests. contesto gives each caller a fresh, separately named in-memory H2
 * database, initialized by Avvio.creaDatabase as on a first start. modulo returns a new-patient
 * form map shaped like a servlet parameter map. lettura inserts one instrument reading and commits
 * it. pazienteConLetture combines these into the fixed data set that the chart tests check exact
 * values against.
 */
package torrovia;

import centrosistemi.utility.CSPrjContext;
import centrosistemi.utility.CSSession;

import torrovia.utility.InserisciPaziente;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

// Database di prova e dati come li passano le pagine e gli scarichi degli strumenti
public class DatiProva
{
  /**
   * Gives the database names prova1, prova2 and so on, so databases from different tests never
   * share data; DB_CLOSE_DELAY=-1 keeps each one alive after its connections close.
   */
  private static int n = 0;

  public static String csjIni(String url)
  {
    // The same three keys as the installed csj.ini; a test can turn the result into a file or read
    // it with a StringReader.
    return "db.url=" + url + "\nlocale=en\nlangtable=torrovia/lingua\n";
  }

  // Contesto su un nuovo database in memoria, creato come al primo avvio
  public static CSPrjContext contesto() throws Exception
  {
    CSPrjContext ctxt = new CSPrjContext(new StringReader(csjIni("jdbc:h2:mem:prova" + (++n) + ";DB_CLOSE_DELAY=-1")),
        DatiProva.class.getClassLoader());
    Avvio.creaDatabase(ctxt);
    return ctxt;
  }

  // Il modulo di un nuovo paziente, come lo passa la pagina: valori String[]
  public static Map<String, Object> modulo()
  {
    Map<String, Object> m = new HashMap<String, Object>();
    // Dates use dd/MM/yyyy, the format the pages send. cd_paziente is left empty.
    String[][] campi = { { "cd_paziente", "" }, { "cognome", "Rossi" }, { "nome", "Mario" },
        { "dt_nascita", "15/03/1970" }, { "sesso", "M" }, { "telefono", "011 123456" }, { "cellulare", "" },
        { "indirizzo", "Via Roma 1" }, { "citta", "Torino" }, { "cap", "10100" }, { "provincia", "TO" },
        { "email", "mario@example.org" }, { "nota_personali", "" }, { "medico_referente", "Dr. Bianchi" },
        { "diabete", "1" }, { "trattamento", "3" }, { "dt_diabete", "01/06/2001" }, { "ob_emoglobina", "7" },
        { "peso", "72.5" }, { "altezza", "178" }, { "nota_clinici", "" }, { "livello_alto", "130" },
        { "livello_basso", "70" }, { "livello_pre_pasto", "100" }, { "dt_registrazione", "01/01/2020" } };
    for (String[] c : campi)
      m.put(c[0], new String[] { c[1] });
    // Three parallel arrays of two values each, one position per therapy row, as a form with two
    // therapy lines sends them.
    m.put("insulina", new String[] { "1", "3" });
    m.put("dose", new String[] { "6", "12.5" });
    m.put("ora", new String[] { "08.00.00", "22.00.00" });
    m.put("id_strumento", new String[] { "14" });
    m.put("num_seriale", new String[] { "SN-1" });
    return m;
  }

  // Una lettura come la scrive lo scarico di uno strumento
  public static void lettura(Connection cnn, int id_paziente, int id_analisi, String data, String ora,
      String risultato, String unita) throws Exception
  {
    // id_strumento is fixed at 14 and every fl_ flag is 'N'; only the patient, analysis, date,
    // time, result and unit vary.
    try (PreparedStatement st = cnn.prepareStatement("insert into t_accesso (id_paziente, id_analisi, id_strumento,"
        + " dt_analisi, ora_analisi, risultato, unita_misura, fl_meal, fl_premeal, fl_postmeal, fl_attivita, fl_check,"
        + " fl_bedtime) values (?, ?, 14, ?, ?, ?, ?, 'N', 'N', 'N', 'N', 'N', 'N')"))
    {
      st.setInt(1, id_paziente);
      st.setInt(2, id_analisi);
      // data must be yyyy-mm-dd for Date.valueOf; ora is stored as HH.mm.ss text.
      st.setDate(3, java.sql.Date.valueOf(data));
      st.setString(4, ora);
      st.setString(5, risultato);
      st.setString(6, unita);
      st.executeUpdate();
    }
    // Each reading is committed at once, so callers need no commit of their own.
    cnn.commit();
  }

  /**
   * Un paziente (livelli 70-130 mg/dl, periodi comuni) con letture di tre giorni: valide 100,
   * 200, 90 (5.0 mmol/l dopo la mezzanotte, nel periodo notte), 140 e 60 mg/dl; scartate -1 e 999.
   */
  public static int pazienteConLetture(CSSession ws) throws Throwable
  {
    // The patient gets the levels and periods created from modulo and the initial data, which the
    // chart assertions depend on.
    int id = new InserisciPaziente(ws, modulo()).inserimento();
    Connection cnn = ws.getConnection();
    lettura(cnn, id, 3, "2026-12-01", "07.30.00", "100", "1");
    lettura(cnn, id, 3, "2026-12-01", "12.00.00", "200", "1");
    lettura(cnn, id, 3, "2026-12-01", "23.30.00", "-1", "1");
    lettura(cnn, id, 3, "2026-12-02", "02.00.00", "5.0", "2");
    lettura(cnn, id, 3, "2026-12-02", "08.00.00", "999", "1");
    lettura(cnn, id, 3, "2026-12-02", "08.30.00", "140", "1");
    lettura(cnn, id, 3, "2026-12-03", "15.00.00", "60", "1");
    return id;
  }
}
