/*
 * Supplies rows to a JasperReports report listing one patient analysis reading per row. The
 * constructor runs a single query that joins analysis rows with instrument readings, filtered by
 * analysis id, an optional date range, an optional patient and an extra condition, and loads the
 * whole result into an in-memory table. Each next() call turns the current record into a map from
 * lowercase field names to display strings, plus localized labels, and getFieldValue reads from
 * that map. For analysis "3" it converts units, flags values outside the patient's levels and
 * computes readings per day; for "4" it compares the value with ob_hba1c.
 */
package torrovia.reports;

import centrosistemi.db.DBUtils;
import centrosistemi.db.ResultSetWrapper;
import centrosistemi.db.SingleRecord;
import centrosistemi.db.Table;
import centrosistemi.db.client.CSSelect;
import centrosistemi.lang.CSDate;
import centrosistemi.lang.CSString;
import centrosistemi.utility.CSFormatter;
import centrosistemi.utility.CSSession;
import centrosistemi.utility.CSUtility;
import centrosistemi.utility.Decodifica;

import torrovia.utility.Utility;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Row-by-row data source: getData fills table once, next() walks it with index and rebuilds dati,
 * and getFieldValue only reads dati, so all state belongs to one report fill.
 */
public class JRListaRisultati implements JRDataSource, Serializable {
    static final long serialVersionUID = 159690672752012265L;
    CSSession session;
    ResultSetWrapper rsw;
    Table table;
    Connection con;
    /**
     * Display date pattern taken from the session in the constructor; used for every date written
     * into dati.
     */
    SimpleDateFormat sdf = null;
    /**
     * Patient levels read by _fillDati for each row from the analysis 3 record of that row's
     * patient; all three become 0 when the patient has no such record.
     */
    double livello_alto = 0;
    double livello_basso = 0;
    double livello_pre_pasto = 0;
    /**
     * Latest and earliest analysis dates of the current row's patient, written by _fillDati from
     * v_accesso and used for the day count and the min/max fields.
     */
    Date max_dt_analisi;
    Date min_dt_analisi;
    /**
     * Optional range; when da_data is non-null both bounds go into a SQL "between", so a_data is
     * expected as well.
     */
    Date da_data;
    Date a_data;
    Decodifica decod_diabete;
    Decodifica decod_tratt;
    Decodifica decod_evento;
    /**
     * Kept as text because it is spliced into SQL and compared with "3" and "4"; the constructor
     * also parses it as an int, so it must be numeric.
     */
    String id_analisi;
    /**
     * df uses the analysis-specific number of decimals; df2 always uses one decimal and only
     * formats media_gli.
     */
    DecimalFormat df = null;
    DecimalFormat df2 = null;
    DecimalFormatSymbols dfs = new DecimalFormatSymbols();

    /**
     * Same as the full constructor with no extra condition and no date range.
     */
    public JRListaRisultati(final CSSession session, final String id_paziente,
                            final String id_analisi) {
        this(session, id_paziente, id_analisi, "");
    }

    /**
     * Same as the full constructor without a date range.
     */
    public JRListaRisultati(final CSSession session, final String id_paziente,
                            final String id_analisi, final String condAcc) {
        this(session, id_paziente, id_analisi, condAcc, null, null);
    }

    /**
     * Order matters: formats and decoders are prepared before getData, and getData must run before
     * the report calls next().
     */
    public JRListaRisultati(final CSSession session, final String id_paziente,
                            final String id_analisi, final String condAcc, final Date da_data,
                            final Date a_data) {
        this.session = session;
        this.id_analisi = id_analisi;
        this.da_data = da_data;
        this.a_data = a_data;
        this.sdf = session.lib.date.getDateFormat("displayDateFormat");
        this.decod_diabete = new Decodifica("diabete", session);
        this.decod_tratt = new Decodifica("trattamento", session);
        this.decod_evento = new Decodifica("evento", session);

        // Integer.parseInt throws NumberFormatException if id_analisi is not numeric, before any
        // query runs.
        final int decimale = Utility.getDecimali(session, Integer.parseInt(id_analisi));
        this.df = CSFormatter.getDecimalFormat(decimale);
        this.df2 = CSFormatter.getDecimalFormat(1);
        // Forces '.' as decimal separator whatever the locale, so 5.5 is never printed as 5,5.
        this.dfs.setDecimalSeparator('.');
        this.df.setDecimalFormatSymbols(this.dfs);
        this.df2.setDecimalFormatSymbols(this.dfs);
        this.getData(id_paziente, condAcc);
    }

    /**
     * Builds and runs the main query and keeps both the wrapper and the fully loaded table; next()
     * only reads table.
     */
    private void getData(final String id_paziente, final String condAcc) {
        this.con = this.session.getConnection();
        // condAcc is appended right after the previous condition with no connector, so it must
        // start with its own " and ..."; an empty id_paziente means all patients. Example:
        // id_analisi "3", id_paziente " 12", no dates, empty condAcc gives "where v1.id_analisi=3
        // and v1.id_paziente=12". Rows are grouped by patient, newest reading first.
        final CSSelect sel = new CSSelect("select * ",
                "from v_ana_ana v1 left outer join v_lettura_str_paz v2 on v1.id_lettura=v2.id_lettura",
                "where v1.id_analisi=" + this.id_analisi + ((this.da_data != null) ? (" and dt_analisi between "
                        + CSUtility.sqld(this.da_data) + " and " + CSUtility.sqld(this.a_data)) : "") + ((id_paziente
                        .length() > 0) ? (" and v1.id_paziente=" + Integer.parseInt(id_paziente.trim())) : "")
                        + ((condAcc.length() > 0) ? condAcc : ""),
                "order by v1.id_paziente, dt_analisi desc, ora_analisi desc");
        this.rsw = ResultSetWrapper.getInstance(this.con, sel.getStmt());

        // getTable(true) loads every row up front; later code reads the table by position.
        this.table = this.rsw.getTable(true);

    }

    /**
     * Converts one record into a fresh dati map, running two extra lookups per row for the
     * patient's levels and date span.
     */
    void _fillDati(final SingleRecord sr) {
        final int id_paziente = sr.getInt("id_paziente", 0);
        final Date dt_nascita = sr.getDate("dt_nascita");
        final Date dt_registrazione = sr.getDate("dt_registrazione");
        final Date dt_modifica = sr.getDate("dt_modifica");
        final Date dt_diabete = sr.getDate("dt_diabete");
        final Date dt_accesso = sr.getDate("dt_accesso");
        final Date dt_analisi = sr.getDate("dt_analisi");
        final String diabete = CSString.trim(sr.getString("diabete"));
        final String trattamento = CSString.trim(sr.getString("trattamento"));
        final String evento = CSString.trim(sr.getString("evento"));
        final String fl_meal = CSString.trim(sr.getString("fl_meal"));
        final String fl_premeal = CSString.trim(sr.getString("fl_premeal"));
        final String fl_postmeal = CSString.trim(sr.getString("fl_postmeal"));
        final String fl_attivita = CSString.trim(sr.getString("fl_attivita"));
        // Always "N"; no column is read for it.
        final String fl_hypo = "N";
        final String fl_check = CSString.trim(sr.getString("fl_check"));
        final String fl_bedtime = CSString.trim(sr.getString("fl_bedtime"));
        final int id_strumento = sr.getInt("id_strumento", 0);
        // The "0" prefix turns an empty or missing code into 0; for example "2" becomes "02",
        // which parses as 2. A non-digit value throws NumberFormatException.
        final int unita_misura = Integer.parseInt("0" + CSString.trim(sr.getString("unita_misura")));
        final Integer unita_misura_old = Integer.parseInt("0" + CSString.trim(sr.getString("unita_misura_old")));
        final double ob_hba1c = sr.getDouble("ob_hba1c", 0);
        final short meal_level = sr.getShort("meal_level", (short) 0);
        final short meal_elapsed_time = sr.getShort("meal_elapsed_time", (short) 0);

        // Levels always come from analysis 3 for the row's patient, whatever analysis this report
        // lists.
        SingleRecord sr2 = DBUtils.getSingleRecord(this.con,
                "select * from v_analisi_paziente where id_analisi=3 and id_paziente=" + id_paziente);
        if (sr2 != null) {
            livello_alto = sr2.getDouble("livello_alto", 0);
            livello_basso = sr2.getDouble("livello_basso", 0);
            livello_pre_pasto = sr2.getDouble("livello_pre_pasto", 0);
        } else {
            livello_alto = 0;
            livello_basso = 0;
            livello_pre_pasto = 0;
        }
        // Earliest and latest dates of this patient's analyses in v_accesso, limited to the same
        // analysis and date range as the main query.
        sr2 = DBUtils.getSingleRecord(
                this.con,
                " select max(dt_analisi) as max_dt_analisi, min(dt_analisi) as min_dt_analisi from v_accesso  where id_paziente="
                        + id_paziente
                        + " and id_analisi="
                        + this.id_analisi
                        + (this.da_data != null ? (" and dt_analisi between " + CSUtility.sqld(this.da_data) + " and " + CSUtility.sqld(this.a_data))
                        : ""));
        if (sr2 != null) {
            this.max_dt_analisi = sr2.getDate("max_dt_analisi");
            this.min_dt_analisi = sr2.getDate("min_dt_analisi");
        }

        // Empty results are treated as 0 so the parse does not fail; text that is not a number
        // still throws NumberFormatException.
        String ris = CSString.trim(sr.getString("risultato"));
        String ris_old = CSString.trim(sr.getString("risultato_old"));
        if (ris.length() == 0) {
            ris = "0";
        }
        if (ris_old.length() == 0) {
            ris_old = "0";
        }
        double risultato = Double.parseDouble(ris);
        double risultato_old = Double.parseDouble(ris_old);

        String flag_val_nor = "";
        if (this.id_analisi.equals("3")) {
            // The stored reading is in unita_misura, while the report shows the global unit for
            // analysis 3. Unit 1 is divided by 18 to reach unit 2 and unit 2 is multiplied by 18
            // to reach unit 1; for example 180 stored in unit 1 with global unit 2 becomes 10.
            final int unita_misura_glicemia = Integer.parseInt(Utility.getcodiceUnitaMisuraGlobale(this.session, 3));
            // -1 and 999 are out-of-range markers and are never converted
            if (risultato != -1 && risultato != 999) {

                if (unita_misura == 1 && unita_misura_glicemia == 2) {
                    risultato = risultato / 18;
                } else if (unita_misura == 2 && unita_misura_glicemia == 1) {
                    risultato = risultato * 18;
                }
            }

            // Compared after conversion; with no level record both limits are 0, so any positive
            // reading is flagged ">" and the -1 marker is flagged "<".
            if (risultato < livello_basso) {
                flag_val_nor = "<";
            } else if (risultato > livello_alto) {
                flag_val_nor = ">";
            }
        } else if (this.id_analisi.equals("4")) {

            // Only a positive target is checked, and only a value above it is flagged; nothing is
            // flagged below.
            if (ob_hba1c > 0) {
                if (risultato > ob_hba1c) {
                    flag_val_nor = ">";
                }
            }
        }

        String risultato_str = "";
        String risultato_old_str = "";
        String media_gli = "";
        int giorni = 0;
        // giorni is one more than CSDate.getDays between the patient's first and last date, and
        // letture counts the loaded rows of the same patient. For example, if getDays gives 9,
        // giorni is 10, and 25 readings give media_gli "2.5". The count scans the whole table once
        // for every row.
        if (this.id_analisi.equals("3") && this.min_dt_analisi != null && this.max_dt_analisi != null) {
            giorni = CSDate.getDays(this.min_dt_analisi, this.max_dt_analisi) + 1;
            // le letture del solo paziente della riga
            int letture = 0;
            for (int i = 0; i < this.table.size(); i++)
                if (this.table.getSingleRecord(i).getInt("id_paziente", 0) == id_paziente)
                    letture++;
            media_gli = this.df2.format((double) letture / giorni);
        }
        // Marker values print as range text in the global unit; risultato_old is checked for
        // markers only in this branch, otherwise both values go through df.
        if (this.id_analisi.equals("3") && (risultato == -1 || risultato == 999)) {
            final int unita_misura_glicemia = Integer.parseInt(Utility.getcodiceUnitaMisuraGlobale(this.session, 3));
            risultato_str = _parseRisultato(risultato, unita_misura_glicemia);
            if(risultato_old != -1 && risultato_old != 999){
                risultato_old_str = this.df.format(risultato_old);
            }else {
                risultato_old_str = _parseRisultato(risultato_old, unita_misura_glicemia);
            }
        } else {
            risultato_str = this.df.format(risultato);
            risultato_old_str = this.df.format(risultato_old);
        }

        // Marker precedence is meal, then post-meal, then pre-meal, with instrument 14 using its
        // own images; a bedtime flag replaces whichever was chosen.
        String imgMarker = "";
        String imgAttivita = "";
        String imgCheck = "";
        if (fl_meal.equals("S")) {
            imgMarker = "forchetta.gif";
        } else if (fl_postmeal.equals("S")) {
            if (id_strumento == 14) {
                imgMarker = "panino_post.gif";
            } else {
                imgMarker = "post_pasto.gif";
            }
        } else if (fl_premeal.equals("S")) {
            if (id_strumento == 14) {
                imgMarker = "panino_pre.gif";
            } else {
                imgMarker = "pre_pasto.gif";
            }
        }
        if(fl_bedtime.equals("S")){
            imgMarker = "moon.png";
        }

        if (fl_attivita.equals("S")) {
            imgAttivita = "attivita_fisica.gif";
        }

        if (fl_check.equals("S")) {
            imgCheck = "check.png";
        }

        // A new map per row keeps a previous row's values out of the current one; keys are
        // lowercase to match the lookup in getFieldValue.
        this.dati = new Hashtable();
        // "data" is today's date, not the date of the reading.
        this.dati.put("data", this.sdf.format(CSDate.getDate()));
        this.dati.put("id_paziente", "" + id_paziente);
        this.dati.put("cd_paziente", CSString.trim(sr.getString("cd_paziente")));
        this.dati.put("cognome", CSString.trim(sr.getString("cognome")));
        this.dati.put("nome", CSString.trim(sr.getString("nome")));
        this.dati.put("dt_nascita", dt_nascita != null ? this.sdf.format(dt_nascita) : "");
        // Age is computed against today, not against the analysis date.
        this.dati.put("eta", dt_nascita != null ? ("" + CSDate.getAge(dt_nascita, CSDate.getDate())) : "");
        this.dati.put("sesso", CSString.trim(sr.getString("sesso")));
        this.dati.put("dt_registrazione", dt_registrazione != null ? this.sdf.format(dt_registrazione) : "");
        this.dati.put("dt_modifica", dt_modifica != null ? this.sdf.format(dt_modifica) : "");
        this.dati.put("telefono", CSString.trim(sr.getString("telefono")));
        this.dati.put("cellulare", CSString.trim(sr.getString("cellulare")));
        this.dati.put("indirizzo", CSString.trim(sr.getString("indirizzo")));
        this.dati.put("cap", CSString.trim(sr.getString("cap")));
        this.dati.put("citta", CSString.trim(sr.getString("citta")));
        this.dati.put("provincia", CSString.trim(sr.getString("provincia")));
        this.dati.put("email", CSString.trim(sr.getString("email")));
        this.dati.put("mod_glucosio", CSString.trim(sr.getString("mod_glucosio")));
        this.dati.put("nota_personali", CSString.trim(sr.getString("nota_personali")));
        this.dati.put("medico_referente", CSString.trim(sr.getString("medico_referente")));
        // The decoder is called only for a non-empty code; an empty code gives an empty field.
        this.dati.put("diabete", diabete.length() > 0 ? this.decod_diabete.getDecodifica(diabete) : "");
        this.dati.put("dt_diabete", dt_diabete != null ? this.sdf.format(dt_diabete) : "");
        this.dati.put("trattamento", trattamento.length() > 0 ? this.decod_tratt.getDecodifica(trattamento) : "");
        this.dati.put("ob_hba1c", "" + ob_hba1c);
        this.dati.put("altezza", "" + sr.getDouble("altezza", 0));
        this.dati.put("peso", "" + sr.getDouble("peso", 0));
        this.dati.put("nota_clinici", CSString.trim(sr.getString("nota_clinici")));
        this.dati.put("dt_accesso", dt_accesso != null ? this.sdf.format(dt_accesso) : "");
        this.dati.put("ora_accesso", CSString.trim(sr.getString("ora_accesso")));
        this.dati.put("id_analisi", "" + sr.getInt("id_analisi", 0));
        this.dati.put("desc_analisi", CSString.trim(sr.getString("descrizione")));
        this.dati.put("dt_analisi", dt_analisi != null ? this.sdf.format(dt_analisi) : "");
        this.dati.put("ora_analisi", CSString.trim(sr.getString("ora_analisi")));
        this.dati.put("risultato", risultato_str);
        this.dati.put("risultato_old", risultato_old_str);
        this.dati.put("dose", this.df.format(sr.getDouble("dose", 0)));
        this.dati.put("fl_modifica", CSString.trim(sr.getString("fl_modifica")));
        this.dati.put("evento", evento.length() > 0 ? this.decod_evento.getDecodifica(evento) : "");
        this.dati.put("ignora", CSString.trim(sr.getString("ignora")));
        this.dati.put("nota", CSString.trim(sr.getString("nota")));
        // Levels use the analysis decimals and are never converted, unlike risultato.
        this.dati.put("livello_alto", this.df.format(livello_alto));
        this.dati.put("livello_basso", this.df.format(livello_basso));
        this.dati.put("livello_pre_pasto", this.df.format(livello_pre_pasto));
        this.dati.put("min_dt_analisi", this.min_dt_analisi != null ? this.sdf.format(this.min_dt_analisi) : "");
        this.dati.put("max_dt_analisi", this.max_dt_analisi != null ? this.sdf.format(this.max_dt_analisi) : "");
        this.dati.put("flag_val_nor", flag_val_nor);
        this.dati.put("fl_meal", fl_meal);
        this.dati.put("fl_premeal", fl_premeal);
        this.dati.put("fl_postmeal", fl_postmeal);
        this.dati.put("fl_attivita", fl_attivita);
        this.dati.put("media_gli", media_gli);
        this.dati.put("giorni", "" + giorni);
        this.dati.put("id_strumento", "" + id_strumento);
        this.dati.put("meal_level", "" + meal_level);
        this.dati.put("meal_elapsed_time", "" + meal_elapsed_time);
        this.dati.put("fl_hypo", fl_hypo);
        this.dati.put("fl_bedtime", fl_bedtime);
        this.dati.put("img_marker", imgMarker);
        this.dati.put("img_attivita", imgAttivita);
        this.dati.put("img_check", imgCheck);

        // Localized labels are looked up again for every row, so each row carries its own copy of
        // the captions.
        this.dati.put("titolo_lista_risultati", this.session.getLocalString("listaRisultati.titolo_lista_risultati"));
        this.dati.put("intervallo_label", this.session.getLocalString("listaRisultati.intervallo_label"));
        this.dati.put("id_paziente_label", this.session.getLocalString("listaRisultati.id_paziente_label"));
        this.dati.put("cd_paziente_label", this.session.getLocalString("listaRisultati.cd_paziente_label"));
        this.dati.put("cognome_label", this.session.getLocalString("listaRisultati.cognome_label"));
        this.dati.put("nome_label", this.session.getLocalString("listaRisultati.nome_label"));
        this.dati.put("dt_nascita_label", this.session.getLocalString("listaRisultati.dt_nascita_label"));
        this.dati.put("eta_label", this.session.getLocalString("listaRisultati.eta_label"));
        this.dati.put("sesso_label", this.session.getLocalString("listaRisultati.sesso_label"));
        this.dati.put("dt_registrazione_label", this.session.getLocalString("listaRisultati.dt_registrazione_label"));
        this.dati.put("dt_modifica_label", this.session.getLocalString("listaRisultati.dt_modifica_label"));
        this.dati.put("telefono_label", this.session.getLocalString("listaRisultati.telefono_label"));
        this.dati.put("cellulare_label", this.session.getLocalString("listaRisultati.cellulare_label"));
        this.dati.put("indirizzo_label", this.session.getLocalString("listaRisultati.indirizzo_label"));
        this.dati.put("cap_label", this.session.getLocalString("listaRisultati.cap_label"));
        this.dati.put("citta_label", this.session.getLocalString("listaRisultati.citta_label"));
        this.dati.put("provincia_label", this.session.getLocalString("listaRisultati.provincia_label"));
        this.dati.put("email_label", this.session.getLocalString("listaRisultati.email_label"));
        this.dati.put("mod_glucosio_label", this.session.getLocalString("listaRisultati.mod_glucosio_label"));
        this.dati.put("nota_personali_label", this.session.getLocalString("listaRisultati.nota_personali_label"));
        this.dati.put("medico_referente_label", this.session.getLocalString("listaRisultati.medico_referente_label"));
        this.dati.put("diabete_label", this.session.getLocalString("listaRisultati.diabete_label"));
        this.dati.put("dt_diabete_label", this.session.getLocalString("listaRisultati.dt_diabete_label"));
        this.dati.put("trattamento_label", this.session.getLocalString("listaRisultati.trattamento_label"));
        this.dati.put("ob_hba1c_label", this.session.getLocalString("listaRisultati.ob_hba1c_label"));
        this.dati.put("altezza_label", this.session.getLocalString("listaRisultati.altezza_label"));
        this.dati.put("peso_label", this.session.getLocalString("listaRisultati.peso_label"));
        this.dati.put("nota_clinici_label", this.session.getLocalString("listaRisultati.nota_clinici_label"));
        this.dati.put("dt_accesso_label", this.session.getLocalString("listaRisultati.dt_accesso_label"));
        this.dati.put("ora_accesso_label", this.session.getLocalString("listaRisultati.ora_accesso_label"));
        this.dati.put("id_analisi_label", this.session.getLocalString("listaRisultati.id_analisi_label"));
        this.dati.put("desc_analisi_label", this.session.getLocalString("listaRisultati.desc_analisi_label"));
        this.dati.put("dt_analisi_label", this.session.getLocalString("listaRisultati.dt_analisi_label"));
        this.dati.put("ora_analisi_label", this.session.getLocalString("listaRisultati.ora_analisi_label"));
        this.dati.put("risultato_label", this.session.getLocalString("listaRisultati.risultato_label"));
        this.dati.put("risultato_old_label", this.session.getLocalString("listaRisultati.risultato_old_label"));
        this.dati.put("dose_label", this.session.getLocalString("listaRisultati.dose_label"));
        this.dati.put("fl_modifica_label", this.session.getLocalString("listaRisultati.fl_modifica_label"));
        this.dati.put("evento_label", this.session.getLocalString("listaRisultati.evento_label"));
        this.dati.put("ignora_label", this.session.getLocalString("listaRisultati.ignora_label"));
        this.dati.put("nota_label", this.session.getLocalString("listaRisultati.nota_label"));
        this.dati.put("livello_alto_label", this.session.getLocalString("listaRisultati.livello_alto_label"));
        this.dati.put("livello_basso_label", this.session.getLocalString("listaRisultati.livello_basso_label"));
        this.dati.put("livello_pre_pasto_label", this.session.getLocalString("listaRisultati.livello_pre_pasto_label"));
        this.dati.put("max_dt_analisi_label", this.session.getLocalString("listaRisultati.max_dt_analisi_label"));
        this.dati.put("min_dt_analisi_label", this.session.getLocalString("listaRisultati.min_dt_analisi_label"));
        this.dati.put("media_gli_label", this.session.getLocalString("listaRisultati.media_gli_label"));
        this.dati.put("giorni_label", this.session.getLocalString("listaRisultati.giorni_label"));
    }

    /**
     * Once set, next() returns false on every later call.
     */
    boolean uscito = false;
    /**
     * Current row values; empty until the first successful next().
     */
    Hashtable dati = new Hashtable();
    /**
     * Position of the next record to read from table.
     */
    int index = 0;

    /**
     * Normal path: while index is below the table size it fills dati from that record, advances
     * and returns true; when index reaches the size, or the table is empty, it sets uscito and
     * returns false.
     */
    @Override
    public boolean next() throws JRException {
        if (this.uscito) {
            return false;
        }

        if (this.table.size() != 0 && this.index != this.table.size()) {
            if (this.index < this.table.size()) {
                _fillDati(this.table.getSingleRecord(this.index));
                this.index++;
                return true;
            } else if (this.rsw == null) {
                this.uscito = true;
                return false;
            }
            this.uscito = true;
            return true;
        } else {
            this.uscito = true;
        }
        return false;
    }

    @Override
    public Object getFieldValue(final JRField jrField) throws JRException {
        return this.dati.get(jrField.getName() != null ? jrField.getName().toLowerCase() : "");
    }

    /**
     * True when no wrapper exists or the query returned no rows.
     */
    public boolean isEmpty() {
        return this.rsw == null || this.table.size() == 0;
    }

    /**
     * Turns the markers -1 and 999 into below-range and above-range text for unit 1 or 2; any
     * other value or unit gives "".
     */
    String _parseRisultato(double risultato, int unita_misura) {
        String ris = "";
        if (risultato == -1) {
            if (unita_misura == 1) {
                ris = "<20";
            } else if (unita_misura == 2) {
                ris = "<1.1";
            }
        } else if (risultato == 999) {
            if (unita_misura == 1) {
                ris = ">600";
            } else if (unita_misura == 2) {
                ris = ">33.3";
            }
        }
        return ris;
    }
}
