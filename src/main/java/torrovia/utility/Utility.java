/*
 * Groups static helpers for a patient-measurement application, and most of them share one pattern:
 * take the Connection from a CSSession or a caller, build SQL by concatenation, and read one value
 * through DBUtils. The lookup helpers find the time slot (periodo) that an analysis time falls in,
 * decode unit-of-measure codes through v_decodifica, and read the number of decimals for an
 * analysis. checkInstallLanguage runs at startup and applies pending marker files in a fixed
 * order: locale.install, then um.install, then the saved locale file; it calls the
 * _change*Language helpers, which rely on the caller to commit. The rest compact duplicate patient
 * readings, build HTML marker icons and handle password values.
 */
package torrovia.utility;

import centrosistemi.db.DBUtils;
import centrosistemi.db.ResultSetWrapper;
import centrosistemi.db.SingleRecord;
import centrosistemi.db.client.CSSelect;
import centrosistemi.lang.CSDate;
import centrosistemi.lang.CSString;
import centrosistemi.utility.CSPasswordManager;
import centrosistemi.utility.CSPrjContext;
import centrosistemi.utility.CSSession;
import centrosistemi.utility.CSUtility;

import torrovia.modello.p_def_juser_pwd;
import torrovia.modello.p_mod_cs_juser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

/**
 * Holds only static members and no instance state, so each call depends only on its arguments and
 * the database it reaches.
 */
public class Utility
{
  public final static int DEFAULT_TENTATIVI = 3;
  public final static int NO_TENTATIVI = -1;
  public final static String PUBLIC_KEY = "ZCS - TorroVia - 2018";

  // Ritorna, in formato intero, l'indice della fascia di cui fa' parte il valore dell'information space ora_analisi
  // Se 0, la fascia non e' stata trovata
  static public int getPeriodo( CSSession workSession, int id_paziente, String ora_analisi)
  {

    Connection cnn = workSession.getConnection();

    int id_periodo = 0;
    // Matches two kinds of slot: a wrapped slot (ora_inizio > ora_fine) matches when the time is
    // at or after the start or before the end, and a normal slot matches start <= time < end. For
    // a 22:00–06:00 slot both 23:30 and 05:00 match; for 08:00–12:00 the time 12:00 does not,
    // because the end is exclusive. A slot whose start equals its end matches neither branch.
    String sql_periodo
        = "select * from v_periodo"
        + " where  "
        + "    id_paziente=" + id_paziente + " and"
        + " ( (ora_inizio>ora_fine"               // fascia "inverted"
        + "        and ("
        + CSUtility.sqls(ora_analisi) + ">=ora_inizio"
        + "               or "
        + CSUtility.sqls(ora_analisi) + " < ora_fine  )"
        + "     )"
        + " or  ("
        + CSUtility.sqls(ora_analisi) + " >= ora_inizio"
        + "       and "
        + CSUtility.sqls(ora_analisi) + " < ora_fine) )";

    SingleRecord sr_periodo = DBUtils.getSingleRecord(cnn, sql_periodo);
    // When no slot matches, id_periodo stays 0, which callers read as not found.
    if (sr_periodo != null)
      id_periodo = sr_periodo.getInt("id_periodo", 0);

    return id_periodo;
  }

  static public String getDescPeriodo( CSSession workSession, int id_paziente, int id_periodo)
  {
    String ret="";

    String sql_periodo
        = " select * from v_periodo"
        + " where      id_paziente = " + CSUtility.sqls(id_paziente)
        + " and id_periodo = "+ CSUtility.sqls(id_periodo );

    // prima cerco il periodo associato al paziente
    SingleRecord sr_periodo = DBUtils.getSingleRecord(workSession.getConnection(), sql_periodo);
    if (sr_periodo != null)
    {
      ret= CSString.trim(sr_periodo.getString("desc_periodo"));
    }
    else
    {
      // poi cerco un periodo associato all'anagrafica
      sql_periodo = " select * from v_periodo"
          + " where      id_paziente = "+CSUtility.sqls("-1")
          + " and id_periodo = "+ CSUtility.sqls(id_periodo );
      sr_periodo = DBUtils.getSingleRecord(workSession.getConnection(), sql_periodo);
      if( sr_periodo != null )
        ret= CSString.trim(sr_periodo.getString("desc_periodo"));
    }

    // An empty string is returned when neither the patient row nor the id_paziente = -1 row
    // exists.
    return ret ;
  }

  // Ritorna la decodifica della colonna "unita_misura" dell'analisi indicata
  static public String getUnitaMisuraAnalisi(CSSession workSession, int id_analisi)
  {

    // Two lookups: the raw code from v_analisi, then its 'UNITA' mapping, which is the same
    // decoding that getDescrizioneUnitaMisura performs for a code the caller already has.
    String sql_misura = "select unita_misura from v_analisi where id_analisi = "+id_analisi ;
    String unita_misura = CSString.trim(DBUtils.getSingleValue(workSession.getConnection(), sql_misura, "unita_misura"));
    String sql_desc_unita = "select mapping from v_decodifica where field_name = 'UNITA' and field_value="
        + CSUtility.sqls(unita_misura);
    unita_misura = CSString.trim(DBUtils.getSingleValue(workSession.getConnection(), sql_desc_unita, "mapping"));
    return unita_misura;
  }

   static public String getDescrizioneUnitaMisura(CSSession workSession , String unita_misura )
  {
    String sql_desc_unita = "select mapping from v_decodifica where field_name = 'UNITA' and field_value="
        + CSUtility.sqls(unita_misura);
    String desc_unita_misura= CSString.trim(DBUtils.getSingleValue(workSession.getConnection(), sql_desc_unita, "mapping"));
    return desc_unita_misura ;
  }
  // Ritorna il valore della colonna "unita_misura" dell'analisi indicata senza fare la decodifica
    static public String  getcodiceUnitaMisuraGlobale(CSSession workSession, int id_analisi )
  {

    // Unlike getUnitaMisuraAnalisi, this stops after the first query and returns the trimmed code
    // itself.
    String sql_misura = "select unita_misura from v_analisi where id_analisi = "+id_analisi ;
    String unita_misura = CSString.trim(DBUtils.getSingleValue(workSession.getConnection(), sql_misura, "unita_misura"));
   
    return unita_misura ;
  }


  // Ritorna il numero di "decimali" da considerare nella mostrazione del dato , per la analisi indicata
  static public int getDecimali(CSSession workSession, int id_analisi)
  {
    int decimali = 0;

    Connection cnn = workSession.getConnection();

    String sql_decimali = "select * from v_analisi where id_analisi=" + id_analisi;
    SingleRecord sr = DBUtils.getSingleRecord(cnn, sql_decimali);
    // A missing analysis row, or a missing decimale value read with getInt's default, both give 0
    // decimals.
    if (sr != null)
      decimali = sr.getInt("decimale", 0);

    return decimali;
  }

  // Legge il file "torrovia_path"/locale.install ed ottiene la localizzazione da adottare
  static public String checkInstallLanguage(CSPrjContext ctxt, String torrovia_path)
  {
    // Normalises the directory first, so every marker path below is built as "<dir>/name" with
    // exactly one slash.
    torrovia_path = _getTorroviaPath(torrovia_path);

    File f = new File(torrovia_path + "/locale.install");
    if (f.exists())
    {
      // The copy happens before the database work, so the third phase below reads the new locale
      // even if the updates that follow throw.
      CSUtility.copy(f, new File(torrovia_path + "/locale"));

      // cambio la lingua di installazione
      Connection cnn = null;
      try
      {
        BufferedReader br = new BufferedReader(new FileReader(f));
        // Only the first line of the marker file is used, trimmed.
        String f_locale = CSString.trim(br.readLine());
        CSSession workSession = new CSSession(ctxt, 1);
        workSession.setLocaleName(f_locale);       // forzo una rilettura della LangTable

        cnn = workSession.getConnection();

        // Rewrites every user with the new locale and keeps id, name, description and type as they
        // were read.
        ResultSetWrapper rsw = ResultSetWrapper.getInstance(cnn, "select * from cs_juser");
        while (rsw.next())
        {
          p_mod_cs_juser mod_cs_juser = new p_mod_cs_juser();

          mod_cs_juser.user_id = rsw.getInt("user_id", 0);
          mod_cs_juser.user_name = CSString.trim(rsw.getString("user_name"));
          mod_cs_juser.user_desc = CSString.trim(rsw.getString("user_desc"));
          mod_cs_juser.user_type = CSString.trim(rsw.getString("user_type"));
          mod_cs_juser.user_locale = f_locale;

          mod_cs_juser.sendMsg(workSession);
        }

        // Description translations are applied in the same session after the user updates; the
        // helpers do not commit themselves.
        _changeTestLanguage(workSession, f_locale);
        _changeDecodLanguage(workSession, f_locale);
        _changePeriodLanguage(workSession, f_locale);

        // One commit covers the user and translation updates, and the catch below rolls all of
        // them back together if any step throws.
        cnn.commit();

        br.close();
        // The marker is deleted only after a successful commit, so a failed run leaves
        // locale.install in place and the next call retries it.
        f.delete();
      }
      catch (Exception e)
      {
        try
        {
          if (cnn != null)
            cnn.rollback();
        }
        catch (Exception ex)
        {
        }
        e.printStackTrace();
      }
    }

    f = new File(torrovia_path + "/um.install");
    if (f.exists())
    {
      // cambio unita di misura
      Connection cnn = null;
      try
      {
        BufferedReader br = new BufferedReader(new FileReader(f));
        String um = CSString.trim(br.readLine());
        CSSession workSession = new CSSession(ctxt, 1);
        cnn = workSession.getConnection();
        Statement st = cnn.createStatement();
        // An empty first line changes nothing but still deletes the marker. The value "1" selects
        // the first update, and any other non-empty value selects the second.
        if (um.length() > 0)
        {
          String sqls = "";
          if (um.equals("1"))
          {
            sqls = "update t_analisi set unita_misura='1',decimale=0,livello_alto=120,livello_basso=60 where id_analisi=3";
          }
          else
          {
            sqls = "update t_analisi set unita_misura='2',decimale=1,livello_alto=6.6,livello_basso=3.3 where id_analisi=3";
          }
          st.execute(sqls);
          cnn.commit();
        }
        st.close();
        br.close();
        f.delete();
      }
      catch (Exception e)
      {
        try
        {
          if (cnn != null)
            cnn.rollback();
        }
        catch (Exception ex)
        {
        }
        e.printStackTrace();
      }
    }

    // "en" is kept when the locale file is missing or cannot be read.
    String f_locale = "en"; // default
    f = new File(torrovia_path + "/locale");
    if (f.exists())
    {
      try
      {
        BufferedReader br = new BufferedReader(new FileReader(f));
        f_locale = CSString.trim(br.readLine());
        br.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    return f_locale;
  }

  // archivio in locale, la localizzazione scelta dall'Autoinstaller
  static public void saveLocaleFile(String locale, String torrovia_path)
  {
    torrovia_path = _getTorroviaPath(torrovia_path);

    File f = new File(torrovia_path + "/locale");
    // Writes only when no locale file exists yet, so a value already there, including one copied
    // from locale.install, is never overwritten. The trailing CRLF is removed again by the trim
    // when checkInstallLanguage reads the file.
    if (!f.exists())
    {
      try
      {
        BufferedWriter bw = new BufferedWriter(new FileWriter(f));
        bw.write(locale + "\r\n");
        bw.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  protected static void _changeTestLanguage(CSSession workSession, String f_locale) throws Exception
  {

    Connection cnn = workSession.getConnection();

    // Reads through v_analisi and writes to t_analisi, one Statement per translated row.
    ResultSetWrapper rsw = ResultSetWrapper.getInstance(cnn, "select * from v_analisi");
    while (rsw.next())
    {
      int id_analisi = rsw.getInt("id_analisi", 0);
      String value = CSString.trim(workSession.getLocalString("analisi." + id_analisi));
      // An empty or "???" lookup result is skipped, so the existing description stays unchanged.
      if (value.length() > 0 && !value.equals("???"))
      {
        String cmd = " update t_analisi set descrizione=" + CSUtility.sqls(value) + " where id_analisi=" + id_analisi;
        Statement st = cnn.createStatement();
        st.execute(cmd);
        st.close();
      }
    }
  }

  protected static void _changeDecodLanguage(CSSession workSession, String f_locale) throws Exception
  {

    Connection cnn = workSession.getConnection();

    ResultSetWrapper rsw = ResultSetWrapper.getInstance(cnn, "select * from v_decodifica");
    while (rsw.next())
    {
      String field_name = CSString.trim(rsw.getString("field_name"));
      String field_value = CSString.trim(rsw.getString("field_value"));
      // The key lower-cases the field name and leaves the value as it is; for field_name "UNITA"
      // and field_value "2" the key is "decodifica.unita.2".
      String value = CSString.trim(workSession.getLocalString("decodifica." + field_name.toLowerCase() + "." + field_value));
      if (value.length() > 0 && !value.equals("???"))
      {
        String cmd = " update t_decodifica set mapping=" + CSUtility.sqls(value)
            + " where field_name=" + CSUtility.sqls(field_name)
            + " and field_value=" + CSUtility.sqls(field_value);
        Statement st = cnn.createStatement();
        st.execute(cmd);
        st.close();
      }
    }
  }

  protected static void _changePeriodLanguage(CSSession workSession, String f_locale) throws Exception
  {

    Connection cnn = workSession.getConnection();

    ResultSetWrapper rsw = ResultSetWrapper.getInstance(cnn, "select * from v_periodo");
    while (rsw.next())
    {
      int id_periodo = rsw.getInt("id_periodo", 0);
      // Keys take the form "periodo.<id_periodo>", with the same skip rule for empty or "???"
      // results as the other two helpers.
      String value = CSString.trim(workSession.getLocalString("periodo." + id_periodo));
      if (value.length() > 0 && !value.equals("???"))
      {
        String cmd = " update t_periodo set desc_periodo=" + CSUtility.sqls(value) + " where id_periodo=" + id_periodo;
        Statement st = cnn.createStatement();
        st.execute(cmd);
        st.close();
      }
    }
  }

  public static void changeUserType(CSPrjContext ctxt, String tipo)
  {
    // Opens its own session, so the update does not join any transaction the caller holds.
    CSSession workSession = new CSSession(ctxt, 1);
    Connection cnn = workSession.getConnection();

    String command = "update cs_option set opt_value=" + CSUtility.sqls(tipo) + " where opt_name='UTENTE'";

    DBUtils.execute(cnn, command, true);
  }

  private static String _getTorroviaPath(String torrovia_path)
  {
    // Example: "C:\torrovia\" becomes "C:/torrovia". Only one trailing slash is removed, and a
    // null argument throws a NullPointerException.
    torrovia_path = torrovia_path.replace('\\', '/');
    if (torrovia_path.endsWith("/"))
      torrovia_path = torrovia_path.substring(0, torrovia_path.length() - 1);
    return torrovia_path;
  }

  public static void compattaPaziente(Connection cnn, int id_paziente)
  {
    
    // Each group of readings with the same date, time and result keeps only its lowest id_accesso;
    // every other row of the patient is deleted by _deleteResults.
    CSSelect sel = new CSSelect("SELECT min(id_accesso) as id_accesso", "FROM v_accesso", 
                      "WHERE id_paziente="+id_paziente, "GROUP BY dt_analisi, ora_analisi, risultato");
    
    Statement st = null;
    ResultSet rs = null;
    
    Vector <String> validi=new Vector<String>();
    
    try
    {
      st = cnn.createStatement();
      rs = st.executeQuery(sel.getStmt());
      while ( rs.next() ){
        validi.addElement(""+rs.getInt("id_accesso"));
      }
      String cond = "";
      String subcond="";
      // Ids are split into several NOT IN lists joined with AND, which together exclude every kept
      // id. A chunk is flushed when i > 0 and i % 100 == 0, so the first list holds indices 0..100
      // (101 ids) and later lists hold 100 each. With 250 ids, lists are flushed at i=100 and
      // i=200, and the remaining 49 are added after the loop.
      for (int i=0; i<validi.size(); i++) {
        subcond += validi.elementAt(i)+",";
        if (i>0 && (i%100)==0) {
          cond += " AND id_accesso not in("+subcond.substring(0, subcond.length()-1)+")";
          subcond = "";
        }
      }
      // When the query returns no rows, both strings are empty and nothing is deleted. With
      // exactly 101 ids, subcond is empty but cond is set, so the delete still runs.
      if (subcond.length()>0 || cond.length()>0) {
        if (subcond.length()>0) {
          cond += " AND id_accesso not in("+subcond.substring(0, subcond.length()-1)+")"; 
        }
        _deleteResults(cnn, id_paziente, cond);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      CSUtility.close(rs, st);
    }
  }

  protected static void _deleteResults(Connection cnn, int id_paziente, String cond)
  {
    Statement st = null;
    try
    {
      st = cnn.createStatement();
      // cond is appended as raw SQL after the patient filter; compattaPaziente only calls this
      // with at least one NOT IN clause.
      st.execute("DELETE FROM t_accesso WHERE id_paziente="+id_paziente+" "+cond);
      // The method commits or rolls back on its own and only prints exceptions, so callers get no
      // failure signal.
      cnn.commit();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      try
      {
        cnn.rollback();
      }
      catch (Exception e)
      {
      }
    }
    finally
    {
      CSUtility.close(null, st);
    }
  }

  public static String getMarkerImage(int id_strumento, String fl_meal, String fl_premeal, String fl_postmeal, String fl_attivita, String fl_check, String fl_bedtime)
  {
    // prima determino se mostrare il "marker" di tipo pasto
    String imgMarker = "";
    // Flags match only the exact string "S", and a null flag throws. Tags are added in a fixed
    // order: meal, post-meal, pre-meal, activity, check, bedtime. id_strumento 14 picks different
    // pre- and post-meal images.
    if (fl_meal.equals("S"))
      imgMarker = "<img src=\"../images/forchetta.gif\" >";
    if (fl_postmeal.equals("S"))
    {
      if (id_strumento == 14)
        imgMarker += "<img src=\"../images/panino_post.gif\" >";
      else
        imgMarker += "<img src=\"../images/post_pasto.gif\" >";
    }
    if (fl_premeal.equals("S"))
    {
      if (id_strumento == 14)
        imgMarker += "<img src=\"../images/panino_pre.gif\">";
      else
        imgMarker += "<img src=\"../images/pre_pasto.gif\">";
    }

    // attivita' fisica
    if (fl_attivita.equals("S"))
      imgMarker += "<img valign=\"bottom\" src=\"../images/attivita_fisica.gif\">";

    // aggiungo l'imagine per il marker di tipo "check"
    if (fl_check.equals("S"))
      imgMarker += "<img valign=\"bottom\" src=\"../images/check.png\">";

    // aggiungo l'imagine per il marker di tipo "bedtime"
    if (fl_bedtime.equals("S"))
      imgMarker += "<img valign=\"bottom\" src=\"../images/moon.png\">";

    // Returns "&nbsp;" when no flag is set, so the caller always receives non-empty HTML.
    if (imgMarker.length() == 0)
      imgMarker = "&nbsp;";
    return imgMarker;
  }

  public static int parseInt(String stringa, int default_value)
  {
    int value = default_value;
    try
    {
      // The input is trimmed before parsing: " 42 " gives 42, while "4.2" or unparsable input
      // returns default_value.
      value = Integer.parseInt(CSString.trim(stringa));
    }
    catch (Exception ex)
    {
    }
    return value;
  }

  /**
   * Compone la password: GLU&lt;Major&gt;&lt;Minor&gt; seguita da mese e giorno della data corrente
   */
  public static String getSysadmPassword(String versione)
  {
    String adm_pwd="GLU";
    String [] sepa;
    // The version is split on dots and its first two parts are appended: "3.1" or "3.1.7" gives
    // "GLU31". A version with no dot adds nothing.
    sepa=versione.split("\\.");
    if(sepa.length>1)
    {
      adm_pwd+=sepa[0]+sepa[1];
    }
    String oggi=CSDate.getDate().toString();
    // The second and third '-'-separated parts of the current date's string form are appended only
    // when that string has at least three parts.
    sepa=oggi.split("-");
    if (sepa.length>2)
    {
      adm_pwd+=sepa[1]+sepa[2];
    }
    return adm_pwd;
  }

  /**
   * Genera una password temporanea.
   */
  public static String genTempPwd()
  {
    PasswordGenerator gen= new PasswordGenerator(8, 2, 3, 2, 2, 1, "@$*_^<>-!()");
    return gen.generatePassword();
  }
  /**
   * Fornisce il valore del parametro {@code fl_check_user} del database corrente.
   * @param cnn  connessione corrente al database
   * @return il valore del parametro, 0 in caso di errore
   */
  public static int getFlCheckUser(Connection cnn)
  {
    int fl_check_user=0;
    
    String sql_check_user="select valore_str from v_parametro where id_parametro='fl_check_user' ";
    // A missing parameter or a non-numeric value ends as 0, because the parse exception is
    // swallowed.
    String str_fl_check_user=CSString.trim(DBUtils.getSingleValue(cnn, sql_check_user, "valore_str"));
    if (str_fl_check_user != null)
    {
      try
      {
        fl_check_user=Integer.parseInt(str_fl_check_user);
      }
      catch (Exception ex)
      {
        
      }
    }
    return fl_check_user;
    
  }

  /**
   * Inserisce il nuovo valore della password nel database, secondo le politiche definite.
   *
   * <p>
   * Se il parametro {@code fl_check_user} vale 2, aggiunge la nuova password alla tabella {@code def_juser_pwd}.
   * <p>
   * Per tutti gli altri valori del parametro {@code fl_check_user}, il metodo aggiorna la password
   * tramite {@link CSPasswordManager}.
   *
   *
   * @param cnn connessione che punta al database
   * @param workSession sessione di lavoro
   * @param user_id identificativo dell'utente
   * @param new_encryption_pwd password nel nuovo formato cifrato
   * @param fl_check_user valore del parametro {@code fl_check_user}
   */
  public static void setUsedPassword(Connection cnn, CSSession workSession, int user_id, String new_encryption_pwd, int fl_check_user)
  {
    if (fl_check_user == 2)
    {
      p_def_juser_pwd def_juser_pwd=new p_def_juser_pwd();
      def_juser_pwd.data_evento=CSDate.getDate();
      def_juser_pwd.user_id=user_id;
      def_juser_pwd.user_passwd=new_encryption_pwd;

      try{
        def_juser_pwd.sendMsg(workSession);
        // The history row is committed right away. On failure it is rolled back and only printed,
        // so the caller is not told.
        cnn.commit();
      }catch (Exception exx)
      {
        try
        {
          cnn.rollback();
        }
        catch (Exception ex)
        {
        }
        exx.printStackTrace();
      }
    }
    else
    {
      // aggiorno la password nel database
      CSPasswordManager.setPasswordEU(workSession, user_id, new_encryption_pwd);

    }
  }
}
