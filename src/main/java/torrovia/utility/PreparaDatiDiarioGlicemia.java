package torrovia.utility;

import centrosistemi.db.DBUtils;
import centrosistemi.db.ResultSetWrapper;
import centrosistemi.db.SingleRecord;
import centrosistemi.lang.CSString;
import centrosistemi.utility.CSSession;
import centrosistemi.utility.CSUtility;

import java.sql.Connection;
import java.sql.Date;
import java.util.Collections;
import java.util.TreeMap;
import java.util.Vector;

public class PreparaDatiDiarioGlicemia {

	/**
	 * Uses the shared id_paziente=-1 periods only when the patient has no periods of their own.
	 * The result is ordered by ora_inizio.
	 */
	public static ResultSetWrapper periodi(CSSession workSession, String id_paziente) {
		Connection cnn = workSession.getConnection();
		String sql_periodo;
		ResultSetWrapper rsw_periodo;
		sql_periodo = "select * from v_periodo where id_paziente=" + idNumerico(id_paziente) + " order by ora_inizio";
		rsw_periodo = ResultSetWrapper.getInstance(cnn, sql_periodo);
		if (rsw_periodo.getTable(true).size() == 0) {
			sql_periodo = "select * from v_periodo where id_paziente=-1 order by ora_inizio";
			rsw_periodo = ResultSetWrapper.getInstance(cnn, sql_periodo);
		}
		return rsw_periodo;
	}

	/**
	 * Parsing to long means only digits reach the SQL text; leading zeros are dropped (" 007"
	 * becomes "7"). Throws NumberFormatException for a blank or non-numeric id.
	 */
	private static String idNumerico(String id_paziente) {
		return String.valueOf(Long.parseLong(CSString.trim(id_paziente)));
	}

	// calcola numero risultati ( relazione medico paziente )
	public static int numeroRisultati(CSSession workSession, ResultSetWrapper rsw_accesso) {
		int num_tot = 0;
		// Counts every non-blank result, including "999" and "-1", so the count can exceed the
		// number of values averaged by mediaRisultati.
		while (rsw_accesso.next()) {
		    String risultato = CSString.trim(rsw_accesso.getString("risultato"));
			if (!CSString.trim(risultato).equals("")) {
				num_tot++;
			}
		}
		return num_tot;
	}

	// calcola media giornaliera ( relazione medico paziente )
	public static double mediaRisultati(CSSession workSession, ResultSetWrapper rsw_accesso, int unita_misura_glicemia) {
		double media_tot = 0;
		double ris_numerico;
		int num_tot = 0;
		int unita_misura;
		while (rsw_accesso.next()) {
			String risultato = CSString.trim(rsw_accesso.getString("risultato"));
			String unita_misura_str = CSString.trim(rsw_accesso.getString("unita_misura"));
			// Results "999", "-1" and blank, and rows with a blank unit, are left out of the mean.
			// Any other non-numeric text makes parseDouble throw.
			if (!risultato.equals("999") && !risultato.equals("-1") && !risultato.equals("") && !unita_misura_str.equals("")) {
				ris_numerico = Double.parseDouble(risultato);
				unita_misura = Integer.parseInt(unita_misura_str);
				if (unita_misura == 1 && unita_misura_glicemia == 2) { // converti da mg/dl a mmol/l
					// Unit 1 is mg/dl and unit 2 is mmol/l, with factor 18: 180 mg/dl becomes 10
					// mmol/l. Any other pair of unit codes is left unconverted.
					ris_numerico /= 18;
				} else if (unita_misura == 2 && unita_misura_glicemia == 1) { // converti da mmol/l a mg/dl
					ris_numerico *= 18;
				}
				media_tot += ris_numerico;
				num_tot++;
			}
		}
		// With no valid rows this is 0/0, which returns NaN instead of throwing. Like
		// numeroRisultati, this reads from the current cursor position and never restarts it.
		return (media_tot / num_tot);
	}

	
	// calcola media per periodo ( relazione medico paziente )
	public static TreeMap mediaPeriodo(CSSession workSession, String id_paziente, ResultSetWrapper rsw_accesso, Vector nome_periodo, int unita_misura_glicemia) {
		int periodo, unita_misura;
		double ris_numerico;
		TreeMap media_periodo = new TreeMap();
		Object[] accesso;
		// elenco dei possibili periodi
		for (int j = 0; j < nome_periodo.size(); j++) {
			// Every entry in nome_periodo must be a numeric string. Preloading the periods makes
			// those with no readings still appear with a zero count.
			periodo = Integer.parseInt((String) nome_periodo.get(j));
			accesso = (Object[]) media_periodo.get(periodo);
			if (accesso == null) { // periodo non esistente
				accesso = new Object[3];
				accesso[0] = periodo; // id_ periodo
				accesso[1] = 0.0; // media_periodo
				accesso[2] = 0; // num_ valori_periodo
				media_periodo.put(periodo, accesso);
			}
		}
		// aggiorna elenco periodi con risultati databank
		rsw_accesso.restart();
		while (rsw_accesso.next()) {
			String ora_analisi = CSString.trim(rsw_accesso.getString("ora_analisi"));
			// calcolo da quale periodo inizia e termina periodo (default) del paziente
			periodo = appartieneAlPeriodo(workSession, id_paziente, ora_analisi);
			// cerca periodo dell'analisi
			accesso = (Object[]) media_periodo.get(periodo);
			if (accesso == null) { // periodo non esistente (fuori default)
				accesso = new Object[3];
				// Slot 0 stays "" until a valid reading arrives, at which point the update below
				// overwrites it with the int period.
				accesso[0] = ""; // id_ periodo
				accesso[1] = 0.0; // media_periodo
				accesso[2] = 0; // num_ valori_periodo
				media_periodo.put(periodo, accesso);
			}
			// aggiorna media e dati periodo
		    String risultato = CSString.trim(rsw_accesso.getString("risultato"));
			String unita_misura_str = CSString.trim(rsw_accesso.getString("unita_misura"));
			if (!risultato.equals("999") && !risultato.equals("-1") && !risultato.equals("") && !unita_misura_str.equals("")) {
				ris_numerico = Double.parseDouble(risultato);
				unita_misura = Integer.parseInt(unita_misura_str);
				if (unita_misura == 1 && unita_misura_glicemia == 2) { // converti da mg/dl a mmol/l
					ris_numerico /= 18;
				} else if (unita_misura == 2 && unita_misura_glicemia == 1) { // converti da mmol/l a mg/dl
					ris_numerico *= 18;
				}
				accesso[0] = periodo; // id_ periodo
				// Slot 1 holds a running sum, not a mean. The caller must divide it by the count
				// in slot 2.
				accesso[1] = (double) accesso[1] + ris_numerico; // media_periodo
				accesso[2] = (Integer) accesso[2] + 1; // num_ valori_periodo
				media_periodo.put(periodo, accesso);
			}
		}
		return media_periodo;
	}

	// calcola deviazione standard dei risultati ( relazione medico paziente )
	public static double devStandardRisultati(CSSession workSession, double media_tot, ResultSetWrapper rsw_accesso, int unita_misura_glicemia) {
		double dev_tot = 0;
		double ris_numerico;
		int num_tot = 0;
		int unita_misura;
		while (rsw_accesso.next()) {
		    String risultato = CSString.trim(rsw_accesso.getString("risultato"));
			String unita_misura_str = CSString.trim(rsw_accesso.getString("unita_misura"));
			if (!risultato.equals("999") && !risultato.equals("-1") && !risultato.equals("") && !unita_misura_str.equals("")) {
				ris_numerico = Double.parseDouble(risultato);
				unita_misura = Integer.parseInt(unita_misura_str);
				if (unita_misura == 1 && unita_misura_glicemia == 2) { // converti da mg/dl a mmol/l
					ris_numerico /= 18;
				} else if (unita_misura == 2 && unita_misura_glicemia == 1) { // converti da mmol/l a mg/dl
					ris_numerico *= 18;
				}
				// Divides by n, not n-1, so this is the population standard deviation. media_tot
				// must already be in the unit given by unita_misura_glicemia.
				dev_tot += ((ris_numerico - media_tot) * (ris_numerico - media_tot));
				num_tot++;
			}
		}
		return Math.sqrt(dev_tot / num_tot);
	}


	// calcola deviazione standard per periodo ( relazione medico paziente )
	public static TreeMap devStandardPeriodo(CSSession workSession, double media, String id_paziente, ResultSetWrapper rsw_accesso, Vector nome_periodo, int unita_misura_glicemia) {
		int periodo, unita_misura;
		double ris_numerico;
		TreeMap deviazione = new TreeMap();
		Object[] accesso;
		// elenco dei possibili periodi
		for (int j = 0; j < nome_periodo.size(); j++) {
			periodo = Integer.parseInt((String) nome_periodo.get(j));
			accesso = (Object[]) deviazione.get(periodo);
			if (accesso == null) { // periodo non esistente
				accesso = new Object[3];
				accesso[0] = periodo; // id_ periodo
				accesso[1] = 0.0; // devstand_periodo
				accesso[2] = 0; // num_ valori_periodo
				deviazione.put(periodo, accesso);
			}
		}
		// aggiorna elenco periodi con risultati databank
		rsw_accesso.restart();
		while (rsw_accesso.next()) {
			String ora_analisi = CSString.trim(rsw_accesso.getString("ora_analisi"));
			// calcolo da quale periodo inizia e termina periodo (default) del paziente
			periodo = appartieneAlPeriodo(workSession, id_paziente, ora_analisi);
			// cerca periodo dell'analisi
			accesso = (Object[]) deviazione.get(periodo);
			if (accesso == null) { // periodo non esistente (fuori default)
				accesso = new Object[3];
				accesso[0] = ""; // id_ periodo
				accesso[1] = 0.0; // dev_standard_periodo
				accesso[2] = 0; // num_ valori_periodo
				deviazione.put(periodo, accesso);
			}
			// aggiorna somma dei quadrati degli scarti e dati periodo
		    String risultato = CSString.trim(rsw_accesso.getString("risultato"));
			String unita_misura_str = CSString.trim(rsw_accesso.getString("unita_misura"));
			if (!risultato.equals("999") && !risultato.equals("-1") && !risultato.equals("") && !unita_misura_str.equals("")) {
				ris_numerico = Double.parseDouble(risultato);
				unita_misura = Integer.parseInt(unita_misura_str);
				if (unita_misura == 1 && unita_misura_glicemia == 2) { // converti da mg/dl a mmol/l
					ris_numerico /= 18;
				} else if (unita_misura == 2 && unita_misura_glicemia == 1) { // converti da mmol/l a mg/dl
					ris_numerico *= 18;
				}
				accesso[0] = periodo; // id_ periodo
				double nuovo_valore = ris_numerico;
				// Deviations are taken from the overall mean passed in, not from each period's own
				// mean. Slot 1 ends as a sum of squares, which the caller must divide by slot 2
				// and square-root.
				nuovo_valore = (nuovo_valore - media) * (nuovo_valore - media);
				accesso[1] = (double) accesso[1] + nuovo_valore; // dev_standard_periodo
				accesso[2] = (Integer) accesso[2] + 1; // num_ valori_periodo
				deviazione.put(periodo, accesso);
			}
		}
		return deviazione;
	}

	
	
	// calcola a quale periodo del paziente appartiene l'ora dell'analisi ( relazione medico paziente )
	public static int appartieneAlPeriodo(CSSession workSession, String id_paziente, String ora_analisi) {
		Connection cnn = workSession.getConnection();
		String sql_periodo;
		int id_periodo = 0;
		// Periods whose ora_inizio is greater than ora_fine wrap past midnight: one from 22:00 to
		// 06:00 matches both 23:00 and 05:00. The start is inclusive and the end exclusive. Times
		// are compared as text in SQL, so they only order correctly if every time has the same
		// fixed-width format.
		SingleRecord sr_periodo;
		// cerca in match periodi del paziente
		sql_periodo = "select * from v_periodo "
		    + "where      id_paziente=" + idNumerico(id_paziente)
		    + " and ( (ora_inizio>ora_fine"
		    + "        and (" + CSUtility.sqls(ora_analisi) + ">=ora_inizio"
		    + "               or " + CSUtility.sqls(ora_analisi) + " < ora_fine  )"
		    + "     )"
		    + " or  (" + CSUtility.sqls(ora_analisi) + " >= ora_inizio"
		    + "       and " + CSUtility.sqls(ora_analisi) + " < ora_fine) )";
		sr_periodo = DBUtils.getSingleRecord(cnn, sql_periodo);
		if (sr_periodo != null) {
			id_periodo = sr_periodo.getInt("id_periodo", 0);
		}
		// Non trova match per l'analisi,utilizza i periodi default
		else {
			sql_periodo = "select * from v_periodo "
			    + "where  id_paziente=-1 "
			    + "and ((ora_inizio>ora_fine"
			    + "        and (" + CSUtility.sqls(ora_analisi) + ">=ora_inizio"
			    + "               or " + CSUtility.sqls(ora_analisi) + " < ora_fine  )"
			    + "     )"
			    + " or  (" + CSUtility.sqls(ora_analisi) + " >= ora_inizio"
			    + "       and " + CSUtility.sqls(ora_analisi) + " < ora_fine) )";
			sr_periodo = DBUtils.getSingleRecord(cnn, sql_periodo);
			if (sr_periodo != null) {
				id_periodo = sr_periodo.getInt("id_periodo", 0);
			}
		}
		// Returns 0 when neither the patient's own periods nor the shared id_paziente=-1 periods
		// cover the time. Callers then group that reading under key 0.
		return id_periodo;
	}

	// elenco risultati raggruppati per giorno ( relazione medico paziente )
	public static TreeMap risultati(CSSession workSession, String id_paziente, ResultSetWrapper rsw_accesso, int unita_misura_glicemia) {
		return risultati(workSession,id_paziente,rsw_accesso,unita_misura_glicemia,"");
	}
	
	public static TreeMap risultati(CSSession workSession, String id_paziente, ResultSetWrapper rsw_accesso, int unita_misura_glicemia, String order) {
		// struttura
		// elenco_accessi -> es. (22-01-1990) Object[2]; <dt_analisi>,Treemap(id_periodo)
		// -> Object[2]; <id_periodo>, Vector(risultati normalizzati)
		// ordine decrescente per "down" o ordine vuoto, altrimenti crescente
		TreeMap elenco_accessi = new TreeMap( ((!order.equals("down")) && (order.length()!=0))?null:  Collections.reverseOrder());
		Date dt_analisi;
		String ora_analisi, risultato, unita_misura_str;
		int periodo, unita_misura, id_periodo;
		double ris_numerico;
		Object[] accesso, ris;
		ResultSetWrapper elenco_periodi;
		// Loaded once and rewound for each new day, so every day lists all the patient's periods
		// even when a period has no readings.
		elenco_periodi = periodi(workSession, id_paziente);
		while (rsw_accesso.next()) {
			// legge riga databank
			dt_analisi = rsw_accesso.getDate("dt_analisi");
			ora_analisi = CSString.trim(rsw_accesso.getString("ora_analisi"));
			// calcolo da quale periodo inizia e termina periodo (default) del paziente
			periodo = appartieneAlPeriodo(workSession, id_paziente, ora_analisi);
			// cerca riga dt analisi
			accesso = (Object[]) elenco_accessi.get(dt_analisi);
			if (accesso == null) { // riga non esistente
				accesso = new Object[2];
				accesso[0] = ""; // data analisi
				accesso[1] = new TreeMap(); // elenco risultati per periodi
				// aggiunge tutti i possibili periodi del paziente
				// predisponendo i dati dell'accesso periodo
				elenco_periodi.restart();
				while (elenco_periodi.next()) {
					id_periodo = elenco_periodi.getInt("id_periodo", 0); // id_ periodo
					ris = (Object[]) ((TreeMap) accesso[1]).get(id_periodo);
					if (ris == null) {
						ris = new Object[2];
						ris[0] = id_periodo; // id_ periodo
						ris[1] = new Vector(); // elenco risultati
						((TreeMap) accesso[1]).put(id_periodo, ris);
					}
				}
				// carica nell'elenco
				elenco_accessi.put(dt_analisi, accesso);
			}
			// aggiorna data analisi
			accesso[0] = dt_analisi;
			// cerca periodo dell'analisi
			ris = (Object[]) ((TreeMap) accesso[1]).get(periodo);
			// Holds periods outside the patient's list, including key 0 for times that matched no
			// period.
			if (ris == null) { // periodo non esistente (fuori default)
				ris = new Object[2];
				ris[0] = periodo; // id_ periodo
				ris[1] = new Vector(); // elenco risultati
				((TreeMap) accesso[1]).put(periodo, ris);
			}
			// aggiorna risultati
		    risultato = CSString.trim(rsw_accesso.getString("risultato"));
			unita_misura_str = CSString.trim(rsw_accesso.getString("unita_misura"));
			// The day and period slots are created before this filter, so a day whose results are
			// all discarded still appears, with empty vectors.
			if (!risultato.equals("999") && !risultato.equals("-1") && !risultato.equals("") && !unita_misura_str.equals("")) {
				ris_numerico = Double.parseDouble(risultato);
				unita_misura = Integer.parseInt(unita_misura_str);
				if (unita_misura == 1 && unita_misura_glicemia == 2) { // converti da mg/dl a mmol/l
					ris_numerico /= 18;
				} else if (unita_misura == 2 && unita_misura_glicemia == 1) { // converti da mmol/l a mg/dl
					ris_numerico *= 18;
				}
				// risultato normalizzato nella stessa unita' di misura del paziente
				((Vector) ris[1]).add(ris_numerico);
				((TreeMap) accesso[1]).put(periodo, ris);
			}
			elenco_accessi.put(dt_analisi, accesso);
		}
		return elenco_accessi;
	}
	
	
	


	
	
	// elenco risultati raggruppati per giorno e periodo ( relazione medico paziente )
	public Risultati risultatiNonCompressi(CSSession workSession, String id_paziente, ResultSetWrapper rsw_accesso, int unita_misura_glicemia) {
		// struttura
		// elenco_righe.elenco -> dt_analisi -> Riga -> periodi -> id_periodo -> Vector(Risultato)
		Risultati elenco_righe = new Risultati();
		while (rsw_accesso.next()) {
			// legge riga databank
			int id_accesso = rsw_accesso.getInt("id_accesso", 0);
			String ora_analisi = CSString.trim(rsw_accesso.getString("ora_analisi"));
			String fl_meal = CSString.trim(rsw_accesso.getString("fl_meal"));
			String fl_postmeal = CSString.trim(rsw_accesso.getString("fl_postmeal"));
			String fl_premeal = CSString.trim(rsw_accesso.getString("fl_premeal"));
			String fl_attivita = CSString.trim(rsw_accesso.getString("fl_attivita"));
			String fl_check = CSString.trim(rsw_accesso.getString("fl_check"));
			String fl_bedtime = CSString.trim(rsw_accesso.getString("fl_bedtime"));
			int id_strumento = rsw_accesso.getInt("id_strumento", 0);
			String risultato = CSString.trim(rsw_accesso.getString("risultato"));
			String unita_misura_str = CSString.trim(rsw_accesso.getString("unita_misura"));
			Date dt_analisi = rsw_accesso.getDate("dt_analisi");
			// calcolo da quale periodo inizia e termina periodo (default) del paziente
			int periodo = appartieneAlPeriodo(workSession, id_paziente, ora_analisi);
			// i risultati vuoti, -1 e 999 vengono scartati
			if (risultato.length() != 0 && !risultato.equals("-1") && !risultato.equals("999")) {
				Riga riga_data = elenco_righe.elenco.get(dt_analisi);
				Risultato ris = new Risultato();
				ris.ora_analisi = ora_analisi;
				ris.fl_meal = fl_meal;
				ris.fl_postmeal = fl_postmeal;
				ris.fl_premeal = fl_premeal;
				ris.fl_attivita = fl_attivita;
				ris.fl_check = fl_check;
				ris.fl_bedtime = fl_bedtime;
				ris.id_strumento = id_strumento;
				ris.risultato = risultato;
				ris.unita_misura_str = unita_misura_str;
				ris.id_accesso = id_accesso;
				// Only periods that received at least one kept result get a key, unlike risultati,
				// which preloads every period.
				if (riga_data == null) {
					riga_data = new Riga();
				}
				if (riga_data.periodi.get(periodo) == null) {
					riga_data.periodi.put(periodo, new Vector<Risultato>());
				}
				riga_data.periodi.get(periodo).add(ris);
				elenco_righe.elenco.put(dt_analisi, riga_data);
			}
		}
		return elenco_righe;
	}

	/**
	 * The period map is ordered by ascending period id.
	 */
	public class Riga {
		public TreeMap<Integer, Vector<Risultato>> periodi;

		public Riga() {
			super();
			periodi = new TreeMap<Integer, Vector<Risultato>>();
		}
	}

	public class Risultato {
		public int id_accesso;
		public String ora_analisi, fl_meal, fl_postmeal, fl_premeal, fl_attivita, fl_check, fl_bedtime, risultato, unita_misura_str;
		public java.sql.Date dt_analisi;
		public int id_strumento;
		public int periodo;
	}

	public class Risultati {
		public TreeMap<Date,Riga> elenco;

		public Risultati() {
			super();
			// Days are kept newest first.
			elenco = new TreeMap<Date,Riga>(Collections.reverseOrder());
		}
	}
}
