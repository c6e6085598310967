/*
 * Creates a patient record and its linked rows from submitted form data inside one database
 * transaction. inserimento draws a new patient id, then writes the patient, one analysis row,
 * therapies, glucose periods and instruments, in that order, then commits. If any step throws, it
 * rolls back and rethrows. The therapy, period and instrument methods are public and do not
 * commit, so another class can build this object with an existing id and call them inside its own
 * transaction.
 */
package torrovia.utility;

import centrosistemi.db.DBUtils;
import centrosistemi.lang.CSDate;
import centrosistemi.lang.CSString;
import centrosistemi.utility.CSSession;
import centrosistemi.utility.CSUtility;

import torrovia.modello.p_def_analisi_paziente;
import torrovia.modello.p_def_paziente;
import torrovia.modello.p_def_periodo;
import torrovia.modello.p_def_strumento_paziente;
import torrovia.modello.p_def_terapia;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Map;

public class InserisciPaziente{
    /**
     * Patient id stamped on every row written. It comes either from the three-argument constructor
     * or from inserimento.
     */
    private int id_paziente;
    /**
     * Form fields by name, normally as String[] as in servlet parameter maps; repeated rows arrive
     * as parallel arrays under separate keys.
     */
    private Map dati;
    private CSSession workSession;
    
    /**
     * Reads a single-valued field: for a String[] only element 0 is used, and any other object is
     * trimmed as it is.
     */
    private String getParameter(String key)
    {
        Object obj = dati.get(key);
        if (obj instanceof String[])
            return CSString.trim(((String[])obj)[0]);
        return CSString.trim(obj);
    }        
    
    private String[] getParameterArray(String key)
    {
        return (String[])dati.get(key);
    }        
    
    /**
     * Casts the value to String[] and reads element 0, so a missing key throws
     * NullPointerException; an empty string yields a null date instead of a parse attempt.
     */
    private Date getParameterDate(String key) throws Throwable
    {
        String data = ((String[])dati.get(key))[0];
        if(!data.equals(""))
            return CSDate.getDateSql(workSession.lib.date.parseDate(data));
        else
            return null;
        
    }
    
    /**
     * Used when rows must be attached to a patient that already exists, skipping id generation.
     */
    public InserisciPaziente(CSSession workSession,Map dati,int id_paziente)
    {
        this.id_paziente=id_paziente;
        this.dati=dati;
        this.workSession=workSession;
    }
    
    /**
     * Leaves id_paziente at 0 until inserimento assigns it.
     */
    public InserisciPaziente(CSSession workSession,Map dati)
    {
        this.dati=dati;
        this.workSession=workSession;
    }
    
    /**
     * Returns the newly drawn patient id after commit. The order matters, because the patient row
     * is written before the rows that reference id_paziente.
     */
    public int inserimento()throws Throwable
    {
        try
        {
            this.id_paziente=CSUtility.getnewtid(workSession,"id_paziente");
            this.nuovoPaziente();
            this.analisiPaziente();
            this.nuovaTerapia();
            this.nuoviPeriodi();
            this.nuoviStrumenti();
            workSession.getConnection().commit();
            return id_paziente;
        }
        catch(Throwable t)
        {
            try
            {
                // Undoes every row sent so far in this transaction; a rollback failure is only
                // printed so that the original error is still the one rethrown.
                workSession.getConnection().rollback();
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
            }
            // The caller receives the original Throwable, not the rollback error.
            throw t;
        }
    }
    
    private void nuovoPaziente()throws Throwable
    {
        // cifre is the total length of an automatic patient code, including the prefix.
        String cifre=CSString.trim((Object)DBUtils.getSingleValue(workSession.getConnection(),"select valore_str from v_parametro where id_parametro = 'cifre' ",1));
        String prefisso=CSString.trim((Object)DBUtils.getSingleValue(workSession.getConnection(),"select valore_str from v_parametro where id_parametro = 'pref_id_paziente' ",1));
        String id_automatico=(String)Parametro.getValore(workSession,"automatico");
        System.out.println("auto->"+id_automatico);
        int pref_size=prefisso.length();
        // Example: cifre "8" and prefix "PZ" give numero 6 digits for the counter part.
        int numero=Integer.parseInt(cifre)-pref_size;
        // A prefix longer than cifre would make numero negative, so 9 counter digits are used
        // instead.
        if(numero<0)
            numero=9;
            
        String cd_paziente= prefisso;
        // A null automatico value throws NullPointerException here; only "S" in either case
        // selects automatic codes.
        if(id_automatico.equalsIgnoreCase("S"))
        {
            // The counter is appended to sixteen zeros before being cut to numero characters, so
            // short counters are zero-padded to a fixed width.
            cd_paziente=cd_paziente+CSString.right("0000000000000000"+CSUtility.getnewtid(workSession,"cod_paziente"),numero);
        }
        else
            cd_paziente=getParameter("cd_paziente");
        // Codes, whether automatic or typed, are capped at 16 characters.
        if(cd_paziente.length()>16)
            cd_paziente=cd_paziente.substring(0,16);
        p_def_paziente def_paziente=new p_def_paziente();
        def_paziente.id_paziente=id_paziente;
        def_paziente.cd_paziente=cd_paziente;
        def_paziente.dt_registrazione=CSDate.getDate();
        def_paziente.dt_modifica=CSDate.getDate();
        def_paziente.cognome=getParameter("cognome");
        def_paziente.nome=getParameter("nome");
        def_paziente.dt_nascita=getParameterDate("dt_nascita");
        // Age is computed from the birth date at the moment of insertion.
        def_paziente.eta=CSDate.getAge(def_paziente.dt_nascita,CSDate.getDate());
        def_paziente.sesso=getParameter("sesso");
        def_paziente.telefono=getParameter("telefono");
        def_paziente.cellulare=getParameter("cellulare");
        def_paziente.indirizzo=getParameter("indirizzo");
        def_paziente.citta=getParameter("citta");
        def_paziente.cap=getParameter("cap");
        def_paziente.provincia=getParameter("provincia");
        def_paziente.email=getParameter("email");
        def_paziente.nota_personali=getParameter("nota_personali");
        def_paziente.medico_referente=getParameter("medico_referente");
        def_paziente.diabete=getParameter("diabete");
        def_paziente.trattamento=getParameter("trattamento");
        def_paziente.dt_diabete=getParameterDate("dt_diabete");
        // The leading "0" turns an empty field into zero ("" to "0") and leaves a value unchanged
        // ("72.5" to "072.5"); a signed input such as "-1" becomes "0-1" and throws
        // NumberFormatException.
        def_paziente.ob_hba1c=new BigDecimal("0"+getParameter("ob_emoglobina"));
        def_paziente.peso=new BigDecimal("0"+getParameter("peso"));
        def_paziente.altezza=new BigDecimal("0"+getParameter("altezza"));
        def_paziente.nota_clinici=getParameter("nota_clinici");
        def_paziente.sendMsg(workSession);
    }
    
    private void analisiPaziente()throws Throwable
    {
        p_def_analisi_paziente def_analisi_paziente=new p_def_analisi_paziente();
        def_analisi_paziente.id_paziente=id_paziente;
        // Analysis type 3 is fixed; ModificaPaziente looks up and updates the same id_analisi.
        def_analisi_paziente.id_analisi=3;
        def_analisi_paziente.livello_alto=new BigDecimal("0"+getParameter("livello_alto"));
        def_analisi_paziente.livello_basso=new BigDecimal("0"+getParameter("livello_basso"));
        def_analisi_paziente.livello_pre_pasto=new BigDecimal("0"+getParameter("livello_pre_pasto"));
        def_analisi_paziente.sendMsg(workSession);
    
    }
    
    public void nuovaTerapia()throws Throwable
    {
        // insulina, dose and ora are parallel: row i uses element i of each, so dose and ora must
        // be at least as long as insulina.
        String[] insulina = getParameterArray("insulina");
        String[] dose = getParameterArray("dose");
        String[] ora = getParameterArray("ora");
        // With no insulina field, no therapy rows are written and the other arrays are not
        // touched.
        if(insulina!=null)
        for(int i = 0;i<insulina.length;i++)
        {
            p_def_terapia def_terapia=new p_def_terapia();
            def_terapia.id_paziente=id_paziente;
            // Each therapy row gets its own id from the shared counter.
            def_terapia.id_terapia=CSUtility.getnewtid(workSession,"id_terapia");
            def_terapia.tp_insulina=insulina[i];
            // No "0" prefix here, so an empty dose throws NumberFormatException and aborts the
            // whole transaction.
            def_terapia.dose=new BigDecimal(dose[i]);
            def_terapia.ora=ora[i];
            def_terapia.sendMsg(workSession);
        }
    }
    
    public void nuoviPeriodi()throws Throwable
    {
        String[] ora_inizio=getParameterArray("ora_inizio");
        String[] ora_fine=getParameterArray("ora_fine");
        String[] periodo=getParameterArray("desc_periodo");
        String[] pre_pasto=getParameterArray("pre_pasto");
        // ora_inizio sets the row count; the other three arrays are indexed by the same i.
        if(ora_inizio!=null)        
        for(int i=0;i<ora_inizio.length;i++)
        {
            p_def_periodo def_periodo=new p_def_periodo();
            def_periodo.id_paziente=id_paziente;
            // Each period draws a fresh id.
            def_periodo.id_periodo=CSUtility.getnewtid(workSession,"id_periodo");
            def_periodo.ora_inizio=ora_inizio[i];
            def_periodo.ora_fine=ora_fine[i];
            def_periodo.desc_periodo=periodo[i];
            def_periodo.pre_pasto=pre_pasto[i];
            def_periodo.sendMsg(workSession);
        }
    }
    
    public void nuoviStrumenti()throws Throwable
    {
        String[] strumenti = getParameterArray("id_strumento");
        String[] num_seriale =  getParameterArray("num_seriale");
        // strumenti drives the loop; num_seriale must have a matching entry per row.
        if(strumenti!=null)
        for(int i =0;i<strumenti.length;i++)
        {
            p_def_strumento_paziente def_strumento_paziente=new p_def_strumento_paziente();
            def_strumento_paziente.id_paziente=id_paziente;
            // The instrument id must be numeric, otherwise NumberFormatException rolls back
            // everything.
            def_strumento_paziente.id_strumento=Integer.parseInt(strumenti[i]);
            def_strumento_paziente.id_paz_stru=CSUtility.getnewtid(workSession,"id_paz_stru");
            def_strumento_paziente.num_seriale=num_seriale[i];
            def_strumento_paziente.sendMsg(workSession);
        }
    }
}
