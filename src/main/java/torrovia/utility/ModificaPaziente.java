/*
 * Updates an existing patient and its linked rows from submitted form data in one transaction.
 * modifica updates the patient, updates or creates analysis row 3, runs the CancellaPaziente calls
 * for therapies and periods before re-inserting them from the form through InserisciPaziente, then
 * reconciles instruments row by row. All of this shares the session's connection, so the single
 * commit at the end, or the rollback on any Throwable, covers every step.
 */
package torrovia.utility;

import centrosistemi.db.DBUtils;
import centrosistemi.db.ResultSetWrapper;
import centrosistemi.db.SingleRecord;
import centrosistemi.lang.CSDate;
import centrosistemi.lang.CSString;
import centrosistemi.utility.CSSession;
import centrosistemi.utility.CSUtility;

import torrovia.modello.p_canc_strumento_paziente;
import torrovia.modello.p_def_analisi_paziente;
import torrovia.modello.p_def_strumento_paziente;
import torrovia.modello.p_mod_analisi_paziente;
import torrovia.modello.p_mod_paziente;
import torrovia.modello.p_mod_strumento_paziente;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ModificaPaziente{
    /**
     * Id of the patient being edited, parsed once in the constructor and passed to the helper
     * objects.
     */
    private int id_paziente;
    /**
     * Same form map layout as InserisciPaziente, with String[] values and parallel arrays for
     * repeated rows.
     */
    private Map dati;
    private CSSession workSession;
    private static SimpleDateFormat sdf_anno=new SimpleDateFormat("yyyy");
    
    /**
     * Reads only element 0 of a String[] value; other values are trimmed as they are.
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
     * A missing key fails with NullPointerException on the index; an empty string means no date
     * and returns null.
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
     * The id arrives as text; a non-numeric value throws NumberFormatException before any database
     * work.
     */
    public ModificaPaziente(CSSession workSession,Map dati,String id_paziente)
    {
        this.dati=dati;
        this.id_paziente=Integer.parseInt(id_paziente);
        this.workSession=workSession;
    }
    
    /**
     * The helpers are built with this patient's id and the same session, so their writes join this
     * transaction.
     */
    public void modifica()throws Throwable
    {
        InserisciPaziente ins=new InserisciPaziente(workSession,dati,id_paziente);        
        CancellaPaziente canc=new CancellaPaziente(workSession,id_paziente);
        try
        {
           this.modificaPaziente();
           this.modificaAnalisiPaziente();
           // cancTerapia runs before nuovaTerapia, and cancPeriodi before nuoviPeriodi, so the
           // form's rows are written after each cancellation call instead of being merged with old
           // ids.
           canc.cancTerapia();
           ins.nuovaTerapia();
           canc.cancPeriodi();
           ins.nuoviPeriodi();
           this.modificaStrumento();
           // Nothing from the helpers is committed until every step has succeeded.
           workSession.getConnection().commit();
        }
        catch(Throwable t)
        {
            try
            {
                // A failure at any step undoes all prior writes; a rollback error is only printed
                // so the original Throwable is rethrown.
                workSession.getConnection().rollback();
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
            }
            throw t;
        }
    }
    
    /**
     * Unlike insertion, the patient code and registration date come from the form rather than
     * being generated; only dt_modifica is set to now.
     */
    private void modificaPaziente()throws Throwable
    {
        p_mod_paziente mod_paziente=new p_mod_paziente();
        mod_paziente.id_paziente=id_paziente;
        mod_paziente.cd_paziente=getParameter("cd_paziente");
        mod_paziente.dt_registrazione=getParameterDate("dt_registrazione");
        mod_paziente.dt_modifica=CSDate.getDate();
        mod_paziente.cognome=getParameter("cognome");
        mod_paziente.nome=getParameter("nome");
        mod_paziente.dt_nascita=getParameterDate("dt_nascita");
        // Age is recalculated from the possibly edited birth date at each save.
        mod_paziente.eta=CSDate.getAge(mod_paziente.dt_nascita,CSDate.getDate());
        mod_paziente.sesso=getParameter("sesso");
        mod_paziente.telefono=getParameter("telefono");
        mod_paziente.cellulare=getParameter("cellulare");
        mod_paziente.indirizzo=getParameter("indirizzo");
        mod_paziente.citta=getParameter("citta");
        mod_paziente.cap=getParameter("cap");
        mod_paziente.provincia=getParameter("provincia");
        mod_paziente.email=getParameter("email");
        mod_paziente.nota_personali=getParameter("nota_personali");
        mod_paziente.medico_referente=getParameter("medico_referente");
        mod_paziente.diabete=getParameter("diabete");
        mod_paziente.trattamento=getParameter("trattamento");
        mod_paziente.dt_diabete=getParameterDate("dt_diabete");
        // The "0" prefix maps an empty field to zero; "80" becomes "080", which parses as 80.
        mod_paziente.ob_hba1c=new BigDecimal("0"+getParameter("ob_emoglobina"));
        mod_paziente.peso=new BigDecimal("0"+getParameter("peso"));
        mod_paziente.altezza=new BigDecimal("0"+getParameter("altezza"));
        mod_paziente.nota_clinici=getParameter("nota_clinici");
        mod_paziente.sendMsg(workSession);
    }
    
    private void modificaAnalisiPaziente()throws Throwable
    {
        // Checks whether analysis row 3 exists for this patient, so the method works for patients
        // saved before that row was present.
        SingleRecord sr=DBUtils.getSingleRecord(workSession.getConnection(),"select * from v_analisi_paziente where id_paziente="+id_paziente+" and id_analisi=3");
        // A found row is updated; otherwise a new one is defined with the same values, so the
        // result is the same row either way.
        if(sr!=null)
        {
            p_mod_analisi_paziente mod_analisi_paziente=new p_mod_analisi_paziente();
            mod_analisi_paziente.id_paziente=id_paziente;
            mod_analisi_paziente.id_analisi=3;
            mod_analisi_paziente.livello_alto=new BigDecimal("0"+getParameter("livello_alto"));
            mod_analisi_paziente.livello_basso=new BigDecimal("0"+getParameter("livello_basso"));
            mod_analisi_paziente.livello_pre_pasto=new BigDecimal("0"+getParameter("livello_pre_pasto"));
            mod_analisi_paziente.sendMsg(workSession);
        }
        else
        {
            p_def_analisi_paziente def_analisi_paziente=new p_def_analisi_paziente();
            def_analisi_paziente.id_paziente=id_paziente;
            def_analisi_paziente.id_analisi=3;
            def_analisi_paziente.livello_alto=new BigDecimal("0"+getParameter("livello_alto"));
            def_analisi_paziente.livello_basso=new BigDecimal("0"+getParameter("livello_basso"));
            def_analisi_paziente.livello_pre_pasto=new BigDecimal("0"+getParameter("livello_pre_pasto"));
            def_analisi_paziente.sendMsg(workSession);
        }
    
    }
    
    /**
     * Reconciles stored instruments with the form. Example: stored ids 10 and 11, with form rows
     * "10" and "nuovo", update 10, insert a new row and delete 11.
     */
    public void modificaStrumento()throws Throwable
    {
        // Holds the id_paz_stru of every instrument currently stored for this patient; entries
        // still left after the form loop are the ones to delete.
        TreeMap associati=new TreeMap();
        String sql_strumento_paziente="select * from v_strumento_paziente  where id_paziente="+id_paziente;
        ResultSetWrapper rsw_strumento_paziente=ResultSetWrapper.getInstance(workSession.getConnection(),sql_strumento_paziente);
        while(rsw_strumento_paziente.next())
        {
            String chiave=rsw_strumento_paziente.getString("id_paz_stru");
            associati.put(chiave,chiave);
        }
        
        String[] id_paz_stru = getParameterArray("id_paz_stru");
        String[] strumenti = getParameterArray("id_strumento");
        String[] num_seriale =  getParameterArray("num_seriale");
        if(id_paz_stru!=null)
        for(int i =0;i<id_paz_stru.length;i++)
        {
            // The marker "nuovo" identifies a row added in the form, which has no id yet and gets
            // a fresh one.
            if(id_paz_stru[i].equals("nuovo"))
            {
                p_def_strumento_paziente def_strumento_paziente=new p_def_strumento_paziente();
                def_strumento_paziente.id_paziente=id_paziente;
                def_strumento_paziente.id_strumento=Integer.parseInt(strumenti[i]);
                def_strumento_paziente.id_paz_stru=CSUtility.getnewtid(workSession,"id_paz_stru");
                def_strumento_paziente.num_seriale=num_seriale[i];
                def_strumento_paziente.sendMsg(workSession);
            }
            else if(associati.containsKey(id_paz_stru[i]))
            {
                p_mod_strumento_paziente mod_strumento_paziente=new p_mod_strumento_paziente();
                // Only the serial number is updated; the instrument type of an existing link is
                // not changed.
                mod_strumento_paziente.id_paz_stru=Integer.parseInt(id_paz_stru[i]);
                mod_strumento_paziente.num_seriale=num_seriale[i];
                mod_strumento_paziente.sendMsg(workSession);
                
                // Removing the key marks it as kept, so the delete pass below skips it.
                associati.remove(id_paz_stru[i]);
            }
        }
        
        // strumenti non più presenti nel form: vengono cancellati
        Iterator it=associati.keySet().iterator();
        while(it.hasNext())
        {
            String key=(String)it.next();
            p_canc_strumento_paziente canc_strumento_paziente=new p_canc_strumento_paziente();
            // Keys are the text read from the database, parsed back to int for the delete.
            canc_strumento_paziente.id_paz_stru=Integer.parseInt(key);
            canc_strumento_paziente.sendMsg(workSession);
        }
    }
}
