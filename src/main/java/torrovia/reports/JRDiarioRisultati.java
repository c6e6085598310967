/*
 * Supplies rows and fields to a JasperReports report of one patient's results. The constructor
 * runs getData, which loads thresholds, the reading date range, the patient's periods and personal
 * data, and precomputes per-period and overall mean, standard deviation and count from the given
 * result set. next then walks either the grouped entries from PreparaDatiDiarioGlicemia.risultati
 * (comprimi true) or every row of the result-set table (comprimi false), calling _fillDati each
 * step to rebuild the dati map. getFieldValue reads that map, so a value always reflects the row
 * most recently loaded by next.
 */
package torrovia.reports;

import centrosistemi.db.DBUtils;
import centrosistemi.db.ResultSetWrapper;
import centrosistemi.db.SingleRecord;
import centrosistemi.db.Table;
import centrosistemi.lang.CSDate;
import centrosistemi.lang.CSString;
import centrosistemi.utility.CSFormatter;
import centrosistemi.utility.CSSession;
import centrosistemi.utility.CSUtility;
import centrosistemi.utility.Decodifica;

import torrovia.utility.PreparaDatiDiarioGlicemia;
import torrovia.utility.Utility;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class JRDiarioRisultati implements JRDataSource, Serializable {

	static final long serialVersionUID = 159690672752012265L;

	CSSession session;
	ResultSetWrapper rsw;
	

	Connection con;

	SimpleDateFormat sdf = null;

	/**
	 * Stays 0 when no threshold row exists, and a zero high threshold makes every positive reading
	 * get the ">" flag.
	 */
	double livello_alto = 0;

	double livello_basso = 0;
	
	double livello_pre_pasto = 0;

	/**
	 * Both remain null when there are no matching readings, which leaves giorni at 0 and media_gli
	 * empty.
	 */
	Date max_dt_analisi;

	Date min_dt_analisi;
	
	Date da_data;
	
	Date a_data;

	Decodifica decod_diabete;

	Decodifica decod_tratt;

	String id_paziente;

	/**
	 * Keyed by the row counter as a string ("0", "1", ...), so the TreeMap orders keys as text;
	 * each value is {id_periodo, start HH:MM, end HH:MM, description}.
	 */
	TreeMap elencoPeriodi = new TreeMap();
	
	TreeMap risultati = new TreeMap();

	TreeMap mediaPeriodo = new TreeMap();

	/**
	 * One String[3] per entry of nome_periodo, in the same order: formatted mean, formatted
	 * standard deviation, count, or three empty strings when the period has no readings.
	 */
	Vector medie = new Vector();

	Date dt_nascita;

	Date dt_registrazione;

	Date dt_modifica;

	Date dt_diabete;

	String diabete;

	String trattamento;

	String cd_paziente;

	String cognome;

	String nome;

	String eta;

	String sesso;

	String telefono;

	String cellulare;

	String indirizzo;

	String cap;

	String citta;

	String provincia;

	String email;

	String mod_glucosio;

	String nota_personali;

	String medico_referente;

	String ob_hba1c;

	String altezza;

	String peso;

	String nota_clinici;

	String num_tot;

	String str_media_tot;

	String str_dev_tot;

	/**
	 * Holds exactly eight period ids as strings, "-1" for each slot with no period, and fixes the
	 * column index used for every risultato_N, media_N and fl_*_N key.
	 */
	Vector nome_periodo = new Vector();

	DecimalFormat df = null; // format del carattere //

	DecimalFormat df2 = null; // format del carattere //

	DecimalFormatSymbols dfs = new DecimalFormatSymbols();

	boolean comprimi;

	/**
	 * Row snapshot of rsw taken at the end of getData; next reads it by index when comprimi is
	 * false.
	 */
	Table table;
	
	/**
	 * Global unit code that every reading is converted to before averaging, flagging and display.
	 */
	int unita_misura_glicemia;

	public JRDiarioRisultati(CSSession session, String id_paziente, ResultSetWrapper rsw,
			boolean comprimi) {
		// Null dates mean getData applies no date filter to the count and range query.
		this(session,id_paziente,rsw,comprimi,null,null);
	}

	public JRDiarioRisultati(CSSession session, String id_paziente, ResultSetWrapper rsw,
			boolean comprimi, Date da_data,Date a_data) {
		this.session=session;
		this.id_paziente=id_paziente;
		this.comprimi=comprimi;
		this.da_data=da_data;
		this.a_data=a_data;
		// All data is loaded here, inside construction, so next and getFieldValue need no setup
		// call; the formatters must be ready before getData because it already formats values.
		sdf = session.lib.date.getDateFormat("displayDateFormat");
		decod_diabete = new Decodifica("diabete",session);
		decod_tratt = new Decodifica("trattamento",session);
		int decimale=Utility.getDecimali(session,3);
		
		df = CSFormatter.getDecimalFormat(decimale);
		df2 = CSFormatter.getDecimalFormat(1);
		// parseInt da string a int
		unita_misura_glicemia=Integer.parseInt(Utility.getcodiceUnitaMisuraGlobale(session,3));
		// Forcing '.' as the separator keeps every number in the report in the same form whatever
		// the default locale.
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		df2.setDecimalFormatSymbols(dfs);
		this.rsw = rsw;
		getData(id_paziente, rsw);
	}

	int giorni=0;

	String media_gli="";

	private void getData(String id_paziente, ResultSetWrapper rsw) {

		// Every query in getData shares this one session connection; the id goes through
		// idNumerico first so the SQL text receives the parsed number rather than the raw string.
		con = session.getConnection();

		String id_paziente_sql = idNumerico(id_paziente);

		SingleRecord sr = DBUtils
				.getSingleRecord(
						con,
						"select * from v_analisi_paziente where id_analisi=3"
								+ " and id_paziente=" + id_paziente_sql);

		if (sr != null) {
			livello_alto = sr.getDouble("livello_alto", 0);

			livello_basso = sr.getDouble("livello_basso", 0);
			
			livello_pre_pasto = sr.getDouble("livello_pre_pasto", 0);

		}

		// With da_data set the count, first and last date cover only that interval; otherwise they
		// cover all of the patient's rows for id_analisi 3.
		sr = DBUtils
				.getSingleRecord(
						con,
						" select count(*) as num_ana, max(dt_analisi) as max_dt_analisi, min(dt_analisi) as min_dt_analisi from v_accesso "
								+ " where id_paziente=" + id_paziente_sql+
								" and id_analisi=3"+
								(da_data!=null?
										" and dt_analisi between "+CSUtility.sqld(da_data)+" and "+CSUtility.sqld(a_data):
											"")
											);

		double num_ana=0;
		
		if (sr != null) {
			max_dt_analisi = sr.getDate("max_dt_analisi");
			min_dt_analisi = sr.getDate("min_dt_analisi");
			
			num_ana=sr.getDouble("num_ana",0);
		}
		
		if(max_dt_analisi!=null && min_dt_analisi!=null){
			
			// Days are counted inclusively: if CSDate.getDays returns 9 for dates nine days apart,
			// giorni is 10, and 25 readings give media_gli "2.5", formatted with one decimal by
			// df2.
			giorni=CSDate.getDays(min_dt_analisi,max_dt_analisi)+1;
			media_gli=df2.format(num_ana/giorni);
		}

		// periodi corrispondenti al paziente
		 ResultSetWrapper rsw_periodo=PreparaDatiDiarioGlicemia.periodi(session, id_paziente);
		int cont = 0;
		while (rsw_periodo.next()) {

			Object[] periodo = (Object[]) elencoPeriodi.get("" + cont);
			if (periodo == null) {
				periodo = new Object[4];
				periodo[0] = CSString.trim(rsw_periodo.getString("id_periodo"));
				// Keeps the first five characters, so "07:30:00" becomes "07:30"; a stored time
				// shorter than five characters throws StringIndexOutOfBoundsException.
				periodo[1] = CSString.trim(rsw_periodo.getString("ora_inizio"))
						.substring(0, 5);
				periodo[2] = CSString.trim(rsw_periodo.getString("ora_fine"))
						.substring(0, 5);
				periodo[3] = CSString.trim(rsw_periodo.getString("desc_periodo"));
				elencoPeriodi.put("" + cont, periodo);
			}
			cont++;
		}

		// Always yields eight entries, so later loops over nome_periodo run eight times even when
		// the patient has fewer periods.
		for (int j = 0; j < 8; j++) {// xchè i periodi possibili sono compresi
										// fra 0 ed 8
			Object[] periodo = null;
			if (elencoPeriodi.get("" + j) != null)
				periodo = (Object[]) elencoPeriodi.get("" + j);

			nome_periodo.add(periodo != null ? periodo[0] : "-1");

		}

		SingleRecord sr_paz = DBUtils.getSingleRecord(con,
				"select * from v_paziente where id_paziente=" + id_paziente_sql);

		if (sr_paz != null) {
			dt_nascita = sr_paz.getDate("dt_nascita");
			dt_registrazione = sr_paz.getDate("dt_registrazione");
			dt_modifica = sr_paz.getDate("dt_modifica");
			dt_diabete = sr_paz.getDate("dt_diabete");
			diabete = CSString.trim(sr_paz.getString("diabete"));
			trattamento = CSString.trim(sr_paz.getString("trattamento"));
			cd_paziente = CSString.trim(sr_paz.getString("cd_paziente"));
			cognome = CSString.trim(sr_paz.getString("cognome"));
			nome = CSString.trim(sr_paz.getString("nome"));
			// Age is computed against the current date at construction time, not at render time.
			eta = dt_nascita != null ? "" + CSDate.getAge(dt_nascita, CSDate.getDate()) : "";
			sesso = CSString.trim(sr_paz.getString("sesso"));
			telefono = CSString.trim(sr_paz.getString("telefono"));
			cellulare = CSString.trim(sr_paz.getString("cellulare"));
			indirizzo = CSString.trim(sr_paz.getString("indirizzo"));
			cap = CSString.trim(sr_paz.getString("cap"));
			citta = CSString.trim(sr_paz.getString("citta"));
			provincia = CSString.trim(sr_paz.getString("provincia"));
			email = CSString.trim(sr_paz.getString("email"));
			mod_glucosio = CSString.trim(sr_paz.getString("mod_glucosio"));
			nota_personali = CSString.trim(sr_paz.getString("nota_personali"));
			medico_referente = CSString.trim(sr_paz.getString("medico_referente"));
			// Empty codes stay empty instead of being looked up; non-empty codes are replaced by
			// their decoded text.
			diabete = diabete.length() > 0 ? decod_diabete.getDecodifica(diabete)
					: "";
			trattamento = trattamento.length() > 0 ? decod_tratt
					.getDecodifica(trattamento) : "";
			ob_hba1c = "" + sr_paz.getDouble("ob_hba1c", 0);
			altezza = "" + sr_paz.getDouble("altezza", 0);
			peso = "" + sr_paz.getDouble("peso", 0);
			nota_clinici = CSString.trim(sr_paz.getString("nota_clinici"));
		}
		// First pass over rsw; the iterator taken next is what next() walks in compressed mode, in
		// the TreeMap's key order.
		risultati = PreparaDatiDiarioGlicemia.risultati(session, id_paziente, rsw,unita_misura_glicemia);

		it = risultati.values().iterator();

		// Each PreparaDatiDiarioGlicemia helper reads rsw through, so it is restarted before every
		// following pass.
		rsw.restart();

		mediaPeriodo = PreparaDatiDiarioGlicemia.mediaPeriodo(session, id_paziente,
				rsw, nome_periodo,unita_misura_glicemia);

		// Runs once per entry of nome_periodo, including "-1" slots, which are looked up under key
		// -1.
		for (int j = 0; j < nome_periodo.size(); j++) {
			String s[] = new String[3]; // 0 media 1 dev. stand. 2 numero di risultati //
			Object[] media_periodo = (Object[]) mediaPeriodo.get(Integer
					.parseInt((String) nome_periodo.get(j))); // [1]: valore somma, [2]: numero di risultati
			
			if (((Integer) media_periodo[2]).intValue() == 0) {
				s[0] = "";
				s[1] = "";
				s[2] = "";
			} else {
				// Mean is the period sum over its count, e.g. readings 100 and 120 give 220 / 2 =
				// 110.
				double valore_media = ((Double) media_periodo[1]).doubleValue()
						/ ((Integer) media_periodo[2]).intValue();

				TreeMap deviazione = PreparaDatiDiarioGlicemia.devStandardPeriodo(
						session, valore_media, id_paziente, rsw,
						nome_periodo,unita_misura_glicemia);
				Object[] deviazione_periodo = (Object[]) deviazione.get(Integer
						.parseInt((String) nome_periodo.get(j)));
				// Square root of the per-period value divided by the count; if that value is the
				// sum of squared deviations, readings 100 and 120 give sqrt(200 / 2) = 10.
				double valore_deviazione = Math
						.sqrt(((Double) deviazione_periodo[1]).doubleValue()
								/ ((Integer) media_periodo[2]).intValue());

				s[0] = df.format(valore_media);
				s[1] = df.format(valore_deviazione);
				s[2] = ((Integer) media_periodo[2]).intValue() + "";
			}

			medie.addElement(s);
		}

		rsw.restart();

		num_tot = "" + PreparaDatiDiarioGlicemia.numeroRisultati(session, rsw);

		rsw.restart();

		double media_tot = PreparaDatiDiarioGlicemia.mediaRisultati(session, rsw,unita_misura_glicemia);

		str_media_tot = df.format(media_tot);
		

		rsw.restart();

		double dev_tot = PreparaDatiDiarioGlicemia.devStandardRisultati(session,
				media_tot, rsw,unita_misura_glicemia);

		str_dev_tot = df.format(dev_tot);

		rsw.restart();

		// Materialises the rows after the final restart so non-compressed paging works by index
		// instead of consuming rsw.
		table = rsw.getTable(true);

	}

	/**
	 * A null, blank or non-numeric id throws NumberFormatException; leading zeros vanish, so "
	 * 0042 " becomes "42".
	 */
	private static String idNumerico(String id) {
		return Long.toString(Long.parseLong(id == null ? "" : id.trim()));
	}

	/**
	 * Builds the field map for one report row: acc is used when comprimi is true, sr_acc when it
	 * is false. The per-period vectors are filled in nome_periodo order so index N matches period
	 * slot N.
	 */
	void _fillDati(Object acc[],SingleRecord sr_acc) {

		Date dt_analisi=null;

		Vector flagValNor = new Vector();

		Vector ris = new Vector();
		
		Vector meal = new Vector();

		Vector premeal = new Vector();

		Vector postmeal = new Vector();

		Vector attivita = new Vector();

		Vector hypo = new Vector();

		Vector bedtime = new Vector();

		Vector img_marker = new Vector();
		
		Vector img_marker2 = new Vector();
		
		Vector img_marker3 = new Vector();

		if (comprimi) {

			dt_analisi = (Date)acc[0];

			TreeMap aiuto = (TreeMap) acc[1];

			for (int j = 0; j < nome_periodo.size(); j++) {
				String s = "";

				String flag_val_nor = "";

				// Slots marked "-1" add an empty result and flag, keeping ris and flagValNor at
				// eight entries.
				if (nome_periodo.get(j) != null && !nome_periodo.get(j).equals("-1")) {

					Object[] acc_aiuto = (Object[]) aiuto.get(Integer
							.parseInt((String) nome_periodo.get(j)));

					double risultato = 0;

					Vector lista_ris = (Vector) acc_aiuto[1];

					if (lista_ris.size() != 0) {
						// Empty, "-1" and "999" entries add nothing to the sum but still count in
						// the divisor: ["120", "-1", "100"] gives 220 / 3 = 73.33.
						for (int c = 0; c < lista_ris.size(); c++) {
							String risul = CSString.trim(lista_ris.get(c));
							if (risul.length() == 0 || risul.equals("-1") || risul.equals("999"))
								continue;
							risultato = risultato + Double.parseDouble(risul);
						}
						risultato = risultato / lista_ris.size();
					}

					// A zero average gives neither a flag nor a printed value; a value equal to
					// either threshold gets no flag.
					if (risultato != 0) {
						if (risultato < livello_basso) {
							flag_val_nor = "<";
						} else if (risultato > livello_alto) {
							flag_val_nor = ">";

						}
					}

					s = risultato == 0 ? "" : df.format(risultato);
				}
				ris.addElement(s);
				flagValNor.addElement(flag_val_nor);

			}

		}
		else{

			dt_analisi=sr_acc.getDate("dt_analisi");
			
			String ora_analisi=CSString.trim(sr_acc.getString("ora_analisi"));
			
			
			
			// The reading's time decides the single column it is shown in; the other columns of
			// this row stay blank.
			int periodo = PreparaDatiDiarioGlicemia.appartieneAlPeriodo(
					session, id_paziente,ora_analisi);
			

			String st_risultato = CSString.trim(sr_acc.getString("risultato"));

			String fl_meal = CSString.trim(sr_acc.getString("fl_meal"));

			String fl_premeal = CSString.trim(sr_acc.getString("fl_premeal"));

			String fl_postmeal = CSString.trim(sr_acc.getString("fl_postmeal"));

			String fl_attivita = CSString.trim(sr_acc.getString("fl_attivita"));

			String fl_hypo = "N";

			String fl_bedtime = CSString.trim(sr_acc.getString("fl_bedtime"));
			
			String fl_check = CSString.trim(sr_acc.getString("fl_check"));

			int id_strumento= sr_acc.getInt("id_strumento",0);
			

			// Accepts a comma as decimal mark, so "5,6" parses as 5.6.
			st_risultato = st_risultato.replace(',', '.');

			String flag_val_nor = "";

			for (int j = 0; j < nome_periodo.size(); j++) {

				flag_val_nor = "";
				
				int num_periodo= Integer.parseInt((String)nome_periodo.get(j));
				
				if (num_periodo == periodo) {
					
					// se è impostata la visualizzazione differente dell'unità di misura mg/dl, effettua una conversione
					int unita_misura=Integer.parseInt(CSString.trim(sr_acc.getString("unita_misura")));
					double res=st_risultato.length() == 0 ? 0 : Double.parseDouble(st_risultato);
					// Factor 18 between unit codes 1 and 2: 180 stored under code 1 is shown as 10
					// when the global code is 2, and 10 under code 2 becomes 180 under code 1.
					// Equal codes leave the value as read; -1 and 999 are out-of-range markers and are
					// never converted.
					if (res != -1 && res != 999 && unita_misura==1 && unita_misura_glicemia==2){
						res=res/18;						
					}else if (res != -1 && res != 999 && unita_misura==2 && unita_misura_glicemia==1){
						res=res*18;
					}
					if (res != 0) {
					if (res < livello_basso) {
							flag_val_nor = "<";
						} else if (res > livello_alto) {
							flag_val_nor = ">";

						}
					}
					
					String imgMarker="";
					String imgMarker2="";
					String imgMarker3="";
					
					// Meal outranks post-meal, which outranks pre-meal, for the first marker; a
					// bedtime flag then overrides any of them, and id_strumento 14 picks the
					// alternative pre and post images.
					if(fl_meal.equals("S")){
						imgMarker="forchetta.gif";
					} else if(fl_postmeal.equals("S")){
						if(id_strumento==14){
							imgMarker="panino_post.gif";
						} 
						else{
							imgMarker="post_pasto.gif";
						}
					} else if(fl_premeal.equals("S")){
						if(id_strumento==14){
							imgMarker="panino_pre.gif";
						} 
						else{
								imgMarker="pre_pasto.gif";
							}
					}
					if(fl_bedtime.equals("S")){
						imgMarker="moon.png";
					}
					if(fl_attivita.equals("S")){
						imgMarker2="attivita_fisica.gif";
					} 
					
					if(fl_check.equals("S")){
						imgMarker3="check.png";
					} 
					
					
					
					// All eleven vectors grow together in both branches, so each fl_*_N and
					// img_marker*_N key exists for every slot in this mode.
					ris.addElement(res == 0 ? "" : df.format(res));
					flagValNor.addElement(flag_val_nor);
					meal.addElement(fl_meal);
					premeal.addElement(fl_premeal);
					postmeal.addElement(fl_postmeal);
					attivita.addElement(fl_attivita);
					hypo.addElement(fl_hypo);
					bedtime.addElement(fl_bedtime);
					img_marker.addElement(imgMarker);
					img_marker2.addElement(imgMarker2);
					img_marker3.addElement(imgMarker3);
				}
				else{
					ris.addElement("");
					flagValNor.addElement("");
					meal.addElement("");
					premeal.addElement("");
					postmeal.addElement("");
					attivita.addElement("");
					hypo.addElement("");
					bedtime.addElement("");
					img_marker.addElement("");
					img_marker2.addElement("");
					img_marker3.addElement("");
				}

			}

		}

		// A new map per row, so values from the previous row never carry over; in compressed mode
		// no fl_* or img_marker* keys are set and those fields read as null.
		dati = new Hashtable();
		
		// data attuale
		dati.put("data", sdf.format(CSDate.getDate()));

		// dati relativi al paziente //

		dati.put("cd_paziente", cd_paziente);

		dati.put("cognome", cognome);

		dati.put("nome", nome);

		dati.put("dt_nascita", dt_nascita != null ? sdf.format(dt_nascita) : "");

		dati.put("eta", eta);

		dati.put("sesso", sesso);

		dati.put("dt_registrazione", dt_registrazione != null ? sdf
				.format(dt_registrazione) : "");

		dati.put("dt_modifica", dt_modifica != null ? sdf.format(dt_modifica)
				: "");

		dati.put("telefono", telefono);

		dati.put("cellulare", cellulare);

		dati.put("indirizzo", indirizzo);

		dati.put("cap", cap);

		dati.put("citta", citta);

		dati.put("provincia", provincia);

		dati.put("email", email);

		dati.put("mod_glucosio", mod_glucosio);

		dati.put("nota_personali", nota_personali);

		dati.put("medico_referente", medico_referente);

		dati.put("diabete", diabete);

		dati.put("dt_diabete", dt_diabete != null ? sdf.format(dt_diabete)
				: "");

		dati.put("trattamento", trattamento);

		dati.put("ob_hba1c", ob_hba1c);

		dati.put("altezza", altezza);

		dati.put("peso", peso);

		dati.put("nota_clinici", nota_clinici);
		
		// dati relativi all'accesso //
		
		dati.put("dt_analisi",dt_analisi != null ? sdf.format(dt_analisi)
				: "");

		

		
		// Keys risultato_0 to risultato_7 and flag_val_nor_0 to flag_val_nor_7, matching the eight
		// period slots.
		for (int j = 0; j < ris.size(); j++) {// i periodi
			dati.put("risultato_" + j, ris.elementAt(j));
			dati.put("flag_val_nor_" + j, flagValNor.elementAt(j));
		}

		for (int j = 0; j < meal.size(); j++) {// i periodi
			dati.put("fl_meal_" + j, meal.elementAt(j));
			dati.put("fl_premeal_" + j, premeal.elementAt(j));
			dati.put("fl_postmeal_" + j, postmeal.elementAt(j));
			dati.put("fl_attivita_" + j, attivita.elementAt(j));
			dati.put("fl_hypo_" + j, hypo.elementAt(j));
			dati.put("fl_bedtime_" + j, bedtime.elementAt(j));
			dati.put("img_marker_" + j, img_marker.elementAt(j));
			dati.put("img_marker2_" + j, img_marker2.elementAt(j));
			dati.put("img_marker3_" + j, img_marker3.elementAt(j));
		}
		

		// Per-period statistics are the same on every row because medie is fixed in getData.
		for (int j = 0; j < medie.size(); j++) { // i periodi

			String s[] = (String[]) medie.elementAt(j);
			dati.put("media_" + j, s[0]);
			dati.put("ds_" + j, s[1]);
			dati.put("num_" + j, s[2]);
		}

		dati.put("media_tot", str_media_tot);

		dati.put("ds_tot", str_dev_tot);

		dati.put("num_tot", num_tot);

		dati.put("livello_alto", df.format(livello_alto));

		dati.put("livello_basso", df.format(livello_basso));
		
		dati.put("livello_pre_pasto", df.format(livello_pre_pasto));

		dati.put("min_dt_analisi", min_dt_analisi != null ? sdf
				.format(min_dt_analisi) : "");

		dati.put("max_dt_analisi", max_dt_analisi != null ? sdf
				.format(max_dt_analisi) : "");
		
		dati.put("media_gli",media_gli);
		
		dati.put("giorni",""+giorni);
		
		dati.put("titolo_lista_risultati", session.getLocalString("diarioRisultati.titolo_lista_risultati"));
		
		dati.put("intervallo_label", session.getLocalString("diarioRisultati.intervallo_label"));

		dati.put("cd_paziente_label", session.getLocalString("diarioRisultati.cd_paziente_label"));

		dati.put("cognome_label", session.getLocalString("diarioRisultati.cognome_label"));

		dati.put("nome_label",session.getLocalString("diarioRisultati.nome_label"));

		dati.put("dt_nascita_label", session.getLocalString("diarioRisultati.dt_nascita_label"));

		dati.put("eta_label", session.getLocalString("diarioRisultati.eta_label"));

		dati.put("sesso_label", session.getLocalString("diarioRisultati.sesso_label"));

		dati.put("dt_registrazione_label", session.getLocalString("diarioRisultati.dt_registrazione_label"));

		dati.put("dt_modifica_label", session.getLocalString("diarioRisultati.dt_modifica_label"));

		dati.put("telefono_label", session.getLocalString("diarioRisultati.telefono_label"));

		dati.put("cellulare_label", session.getLocalString("diarioRisultati.cellulare_label"));

		dati.put("indirizzo_label", session.getLocalString("diarioRisultati.indirizzo_label"));

		dati.put("cap_label", session.getLocalString("diarioRisultati.cap_label"));

		dati.put("citta_label", session.getLocalString("diarioRisultati.citta_label"));

		dati.put("provincia_label", session.getLocalString("diarioRisultati.provincia_label"));

		dati.put("email_label", session.getLocalString("diarioRisultati.email_label"));

		dati.put("mod_glucosio_label", session.getLocalString("diarioRisultati.mod_glucosio_label"));

		dati.put("nota_personali_label", session.getLocalString("diarioRisultati.nota_personali_label"));
		
		dati.put("medico_referente_label", session.getLocalString("diarioRisultati.medico_referente_label"));

		dati.put("diabete_label", session.getLocalString("diarioRisultati.diabete_label"));

		dati.put("dt_diabete_label", session.getLocalString("diarioRisultati.dt_diabete_label"));

		dati.put("trattamento_label", session.getLocalString("diarioRisultati.trattamento_label"));

		dati.put("ob_hba1c_label", session.getLocalString("diarioRisultati.ob_hba1c_label"));

		dati.put("altezza_label", session.getLocalString("diarioRisultati.altezza_label"));

		dati.put("peso_label", session.getLocalString("diarioRisultati.peso_label"));

		dati.put("nota_clinici_label", session.getLocalString("diarioRisultati.nota_clinici_label"));
		
		
		dati.put("dt_analisi_label", session.getLocalString("diarioRisultati.dt_analisi_label"));
		
		dati.put("livello_alto_label", session.getLocalString("diarioRisultati.livello_alto_label"));

		dati.put("livello_basso_label", session.getLocalString("diarioRisultati.livello_basso_label"));
		
		dati.put("livello_pre_pasto_label", session.getLocalString("diarioRisultati.livello_pre_pasto_label"));

		dati.put("max_dt_analisi_label", session.getLocalString("diarioRisultati.max_dt_analisi_label"));

		dati.put("min_dt_analisi_label", session.getLocalString("diarioRisultati.min_dt_analisi_label"));
		
		dati.put("media_label", session.getLocalString("diarioRisultati.media_label"));
		
		dati.put("ds_label", session.getLocalString("diarioRisultati.ds_label"));
		
		dati.put("conteggio_label", session.getLocalString("diarioRisultati.conteggio_label"));

		dati.put("media_tot_label", session.getLocalString("diarioRisultati.media_tot_label"));

		dati.put("ds_tot_label", session.getLocalString("diarioRisultati.ds_tot_label"));

		dati.put("num_tot_label", session.getLocalString("diarioRisultati.conteggio_tot_label"));

		// Puts the whole period TreeMap itself in the map, not a formatted string.
		dati.put("elenco_periodi", elencoPeriodi);
		
		dati.put("media_gli_label", session.getLocalString("diarioRisultati.media_gli_label"));
		
		dati.put("giorni_label", session.getLocalString("diarioRisultati.giorni_label"));
	}

	/**
	 * Latches end of data: once set, next returns false on every later call.
	 */
	boolean uscito=false;
	
	/**
	 * Map keys are lowercase; getFieldValue lowercases the requested name, so a field "Cognome"
	 * finds "cognome".
	 */
	Hashtable dati=new Hashtable();
	
	/**
	 * Created in getData over risultati's values; next depends on construction having run.
	 */
	Iterator it;

	int index=0;

	/**
	 * Returns true after loading one more row into dati through _fillDati, advancing the iterator
	 * or index; it returns false and sets uscito once the source is empty or exhausted.
	 */
	public boolean next() throws JRException {

		if(uscito)
			return false;

		if (comprimi) {

			if (risultati.size() == 0 || !it.hasNext()) {
			    uscito=true;
				return false;
			}
		} 
		else{

			// index equal to table.size() means every row has been loaded.
			if (table.size() == 0||index==table.size()){
				uscito=true;
				return false;
			}
			
		}

			
			if (comprimi) {
				if (it.hasNext()) {
					_fillDati((Object[]) it.next(),null);
					return true;
				}
			}else
			{
				if (index<table.size()){
				
					_fillDati(null,table.getSingleRecord(index));
					
					index++;
				  return true;
				
				}
			}
		if (rsw == null){
			uscito=true;
			return false;
		}
		
		uscito=true;
		return true;
	}

	public Object getFieldValue(JRField jrField) throws JRException {
		// A null field name looks up the empty-string key; an unknown name returns null.
		return dati.get(jrField.getName() != null ? jrField.getName().toLowerCase()
				: "");
	}

	/**
	 * Uses the same emptiness tests that make next stop on its first call for each mode.
	 */
	public boolean isEmpty()
	{
		
		if (comprimi) {
			return risultati.size()==0;
		} else {
			return rsw == null || table.size()==0;
		}
		
	}

}
