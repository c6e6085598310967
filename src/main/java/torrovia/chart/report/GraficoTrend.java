/*
 * Builds a time-of-day trend chart of one patient's analysis "3" readings between two dates, with
 * every reading placed on a single day so that readings from different dates line up by clock
 * time. The constructor loads the patient's periods, the low and high levels and the result
 * format. buildChart then calls _buildData, which queries the readings, converts units, fills
 * series per week and weekday through addData, and gathers values per period for an average
 * series. The Calendar field current is shared: _buildData writes each reading's time of day into
 * it, and buildChart uses its date for the axis range. setPeriodo must be called before buildChart
 * for its filter to apply.
 */
package torrovia.chart.report;

import centrosistemi.db.DBUtils;
import centrosistemi.db.ResultSetWrapper;
import centrosistemi.db.SingleRecord;
import centrosistemi.lang.CSString;
import centrosistemi.utility.CSSession;
import centrosistemi.utility.CSUtility;

import torrovia.chart.Periodo;
import torrovia.chart.report.support.MySecond;
import torrovia.utility.Utility;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.general.SeriesException;
import org.jfree.data.time.TimePeriodAnchor;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

public class GraficoTrend {

    CSSession workSession;
    Date da_data, a_data;
    /**
     * serie_dayz counts the day series put into the collection by _buildData; buildChart uses it
     * as the index of the first series after them.
     */
    int id_paziente, serie_dayz = 0, serie_all = 0;
    /**
     * Calendar.DAY_OF_WEEK values (Sunday = 1); only readings on these weekdays get a day series.
     */
    HashSet<Integer> dayz;
    Vector<Periodo> periodi;
    /**
     * Null means no period filter, so readings at any time of day are plotted.
     */
    Periodo p_sel = null;
    
    SimpleDateFormat sdf_ora = new SimpleDateFormat("HH.mm.ss"),
            sdf_ora_label, sdf_tooltip;
    
    /**
     * Low and high levels drawn as horizontal markers; they stay 0 when the level query returns no
     * row.
     */
    double min, max;
    
    /**
     * Each period maps to the readings that fall in it; _buildData grows the arrays and reads the
     * key set back to draw averages.
     */
    Hashtable<Periodo, Double[]> medie = null;
    Vector<ValueMarker> vm_periodi = null;
    /**
     * Its date is fixed when the object is built, and its time of day is overwritten by each
     * parsed reading, so all plotted points share that one date.
     */
    Calendar current = null;
    String um;
    DecimalFormat df_result;

    public GraficoTrend(CSSession workSession, Date da_data, Date a_data, int id_paziente) {
        // The default list covers DAY_OF_WEEK values 1 to 7, so every weekday is plotted.
        this(workSession, da_data, a_data, id_paziente, 0, 2, 3, 4, 5, 6, 7, 1);
    }

    /**
     * Formats carbohydrate and insulin amounts with at most two decimals, e.g. 12.5 gives "12.5"
     * and 3.0 gives "3"; the constructor sets its separator to '.'.
     */
    DecimalFormat str_dosi = new DecimalFormat("0.##");
    DecimalFormatSymbols dfs = new DecimalFormatSymbols();

    public GraficoTrend(CSSession workSession, Date da_data, Date a_data, int id_paziente, Integer... giorni) {
        this.workSession = workSession;
        this.da_data = da_data;
        this.a_data = a_data;
        this.id_paziente = id_paziente;

        this.sdf_ora_label = workSession.lib.date.getDateFormat("report.formato_ora_graf");
        dfs.setDecimalSeparator('.');
        str_dosi.setDecimalFormatSymbols(dfs);

        // Duplicate day numbers collapse in the set.
        this.dayz = new HashSet<Integer>(Arrays.asList(giorni));

        this.periodi = new Vector<Periodo>(Periodo.getPeriodi(workSession, id_paziente));
        this.vm_periodi = new Vector<ValueMarker>();
        this.medie = new Hashtable<Periodo, Double[]>();
        
        ValueMarker vm;
        
        // Each period gets a vertical marker at its start time, labelled with that time, and an
        // empty array of readings.
        for (Periodo p : periodi) {
        	vm = new ValueMarker(p.getOraInizio().getTime());
            vm.setLabel(" " + sdf_ora_label.format(p.getOraInizio()));
            vm_periodi.add(vm);
            medie.put(p, new Double[0]);
        }
        
        String sql_livelli =
        		"select * from v_analisi_paziente where" +
        		"      id_paziente=" + CSUtility.sqls(id_paziente) + 
        		" and id_analisi=" + CSUtility.sqls("3");
        
        ResultSetWrapper rsw_livelli = 
        		ResultSetWrapper.getInstance(workSession.getConnection(), sql_livelli);
        
        // Only the first row is read.
        if(rsw_livelli.next()){
        	min = rsw_livelli.getDouble("livello_basso", 0);
        	max = rsw_livelli.getDouble("livello_alto", 0);
        }

        this.current = Calendar.getInstance();
        
        //Settaggio formato risultati
        SingleRecord sr_analisi = DBUtils.getSingleRecord(workSession.getConnection(),
        		"select unita_misura, decimale from v_analisi " +
        		"where id_analisi = '3'");
        
        // The pattern gets one '0' per stored decimal, e.g. decimale 2 gives "0.00", so 7.456 is
        // shown as "7.46".
        String pattern = "0.";
        
        if(sr_analisi != null){
        	um = CSString.trim(sr_analisi.getString("unita_misura"));
        	um = Utility.getDescrizioneUnitaMisura(workSession, um);
        	
        	int decimali = sr_analisi.getInt("decimale", 0);
        	
        	for(int i=0; i < decimali; i++)
        		pattern += "0";
        }
        
        // With zero decimals or no analysis record, the bare "0." becomes "0" and results print as
        // integers.
        if(pattern.endsWith(".")){
        	pattern = "0";
        }
        
        df_result = new DecimalFormat(pattern);
        
        // A local that shadows the field of the same name; it sets the '.' separator for the
        // result format only.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df_result.setDecimalFormatSymbols(dfs);

        sdf_tooltip = workSession.lib.date.getDateFormat("displayDateTimeFormat");
    }

    /**
     * Selects the first period with this id; an unknown id leaves the previous selection in place.
     */
    public void setPeriodo(int id_periodo) {
        for (Periodo p : periodi)
            if (p.id_periodo == id_periodo) {
                this.p_sel = p;
                break;
            }
    }

    /**
     * Builds a fresh dataset on each call, because _buildData resets the counters and the
     * averages. The x axis spans one day and shows time of day only.
     */
    public JFreeChart buildChart(Hashtable<Integer, Color> colori_giorni, boolean collega_tutti, boolean unisci_punti, boolean show_tendenza) {

        TimeSeriesCollection tsc = _buildData();

        JFreeChart jfc = ChartFactory.createTimeSeriesChart(
                "",
                workSession.getLocalString("report.ora"),
                um,
                tsc,
                false,
                true,
                false
                );
        jfc.setBackgroundPaint(Color.WHITE);

        XYPlot plot = (XYPlot) jfc.getPlot();
        plot.setBackgroundPaint(Color.WHITE);

        // The axis runs from 00:00:00 to 23:59:59 on the date held in current, which is the same
        // date _buildData gives every point.
        current.set(Calendar.HOUR_OF_DAY, 0);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.SECOND, 0);
        double lower_day = current.getTimeInMillis();

        current.set(Calendar.HOUR_OF_DAY, 23);
        current.set(Calendar.MINUTE, 59);
        current.set(Calendar.SECOND, 59);
        double upper_day = current.getTimeInMillis();

        ((DateAxis) plot.getDomainAxis()).setRange(lower_day, upper_day);

        // Level lines: blue for the low level and red-brown for the high level, both 2 px wide.
        ValueMarker min_mkr = new ValueMarker(min),
                max_mkr = new ValueMarker(max);

        min_mkr.setPaint(Color.decode("#336699"));
        min_mkr.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        max_mkr.setPaint(Color.decode("#993300"));
        max_mkr.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        plot.addRangeMarker(min_mkr);
        plot.addRangeMarker(max_mkr);

        for (ValueMarker vm : vm_periodi) {
            vm.setLabelAnchor(RectangleAnchor.BOTTOM_LEFT);
            vm.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
            vm.setPaint(Color.decode("#444444"));
            vm.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1f, new float[] {7.0f, 4.0f}, 0.0f));

            plot.addDomainMarker(vm);
        }

        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinesVisible(false);

        // When points are not joined, the series lines are dashed 10 on, 4 off; otherwise the
        // lines are solid.
        BasicStroke stroke = (!unisci_punti) ?
                new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1f, new float[] {10.0f, 4.0f}, 0.0f)
                :
                new BasicStroke(1.0f)
                ;

        // The base tip is the y value formatted by df_result plus the unit. The tip is prefixed
        // with the reading's real date and time, because the plotted x uses the shared chart date.
        // Any carbohydrate, insulin or note text follows on a new line.
        StandardXYToolTipGenerator ttip = new StandardXYToolTipGenerator("{2} " + um, sdf_tooltip, df_result) {
            @Override
            public String generateToolTip(XYDataset dataset, int series, int item) {
                String generated = super.generateToolTip(dataset, series, item);

                String mine = ((MySecond) ((TimeSeriesCollection) dataset).getSeries(series).getDataItem(item).getPeriod()).getToolTipFixedString(),
                        comment = ((MySecond) ((TimeSeriesCollection) dataset).getSeries(series).getDataItem(item).getPeriod()).getToolTipFixedCommentString();

                return mine + generated + ((comment != null && comment.length() > 0) ? "\t\r\n" + comment : "");
            }
        };

        XYItemRenderer xyitemrenderer = plot.getRenderer();
        if (xyitemrenderer instanceof XYLineAndShapeRenderer) {
            XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) xyitemrenderer;

            // Day series come first in the collection, so indexes 0 to serie_dayz-1 get the colour
            // of their weekday, parsed from the series description.
            int last = 0;
            for (; last < serie_dayz; last++) {
                renderer.setSeriesPaint(last, colori_giorni.get(Integer.parseInt(tsc.getSeries(last).getDescription())));
                renderer.setSeriesShape(last, new Rectangle(-2, -2, 4, 4));
                renderer.setSeriesStroke(last, stroke);
                renderer.setSeriesShapesVisible(last, true);
                renderer.setSeriesShapesFilled(last, true);
                renderer.setSeriesLinesVisible(last, true);
                renderer.setSeriesToolTipGenerator(last, ttip);
            }
            // With no other series between them, index serie_dayz is the average series, drawn in
            // green and shown only when show_tendenza is true.
            renderer.setSeriesPaint(last, Color.GREEN);
            renderer.setSeriesShape(last, new Rectangle(-2, -2, 4, 4));
            renderer.setSeriesStroke(last, stroke);
            renderer.setSeriesShapesVisible(last, true);
            renderer.setSeriesShapesFilled(last, true);
            renderer.setSeriesLinesVisible(last, true);
            renderer.setSeriesVisible(last, show_tendenza);
            renderer.setSeriesToolTipGenerator(last, ttip);
        }

        ((DateAxis) plot.getDomainAxis()).setDateFormatOverride(sdf_ora_label);

        return jfc;
    }

    private TimeSeriesCollection _buildData() {

        Vector<TimeSeries> data = new Vector<TimeSeries>();
        // Keyed by week of year and weekday; each value holds one or more series for that day.
        Hashtable<String, Vector<TimeSeries>> ts_dayz = new Hashtable<String, Vector<TimeSeries>>();
        // Ogni grafico riparte da zero: contatori delle serie e valori delle medie
        serie_dayz = 0;
        serie_all = 0;
        for (Periodo p : periodi)
            medie.put(p, new Double[0]);

        //correzione automatica
        int unita_misura_glicemia =
        		Integer.parseInt(Utility.getcodiceUnitaMisuraGlobale(workSession, 3));
        
        // Rows come in date, then time order, so series and duplicate checks see readings
        // chronologically.
        String sql_accesso =
        		"select * from v_accesso" +
           	    " where     id_paziente=" + CSUtility.sqls(id_paziente) +
           	    " and id_analisi=" + CSUtility.sqls("3") +
           	    " and dt_analisi <= " + CSUtility.sqld(a_data) +
           	    " and dt_analisi >= " + CSUtility.sqld(da_data) +
           	    " order by dt_analisi, ora_analisi";
        
        ResultSetWrapper rsw_accesso = 
           	ResultSetWrapper.getInstance(workSession.getConnection(), sql_accesso);

        double res;
        String risultato, nota, tp_insulina, um_carboidrati;
        double carboidrati, dose;
        Date cur_date;
        String ora_ana;
        Double[] d, nd;
        
        
        Calendar current_day = Calendar.getInstance();
        // Remembers each real date and time already plotted; MySecond resolves to the second.
        TreeMap<MySecond, String> duplicati = new TreeMap<MySecond, String>();
        while (rsw_accesso.next()) {
        	risultato = CSString.trim(rsw_accesso.getString("risultato"));
        	carboidrati = rsw_accesso.getDouble("carboidrati", 0);
        	um_carboidrati = CSString.trim(rsw_accesso.getString("um_carboidrati"));
        	tp_insulina = CSString.trim(rsw_accesso.getString("tp_insulina"));
        	dose = rsw_accesso.getDouble("dose", 0);
        	nota = CSString.trim(rsw_accesso.getString("nota"));
        	
        	// Rows with an empty result are skipped before parsing.
        	if(risultato.length() == 0){
        		continue;
        	}
        	
            res = Double.parseDouble(risultato);
            
            //correzione automatica
            if(res != -1 && res != 999){
            	// Results of -1 or 999 never enter this block, so they are neither averaged nor
            	// plotted. With a factor of 18, a reading of 180 stored in unit 1 becomes 10 when
            	// the global unit is 2.
            	int unita_misura = 
            			Integer.parseInt(CSString.trim(rsw_accesso.getString("unita_misura")));
            	if (unita_misura == 1 && unita_misura_glicemia == 2){
            		res /= 18; //da mg/dl in mmol/l
            	}else if (unita_misura == 2 && unita_misura_glicemia == 1){
            		res *= 18; //da mmol/l a mg/dl
            	}
            
            	cur_date = rsw_accesso.getDate("dt_analisi");
	            
	            ora_ana = CSString.trim(rsw_accesso.getString("ora_analisi"));
	            // Times are "HH.mm.ss". The period filter applies only here, and a time with no
	            // dot leaves current holding the previous reading's time.
	            if (ora_ana.indexOf('.') != -1) {
	                if (p_sel != null) {
	                    if (!p_sel.isValid(ora_ana)) {
	                        continue;
	                    }
	                }
	                String[] arr = ora_ana.split("\\.");
	                current.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arr[0]));
	                current.set(Calendar.MINUTE, Integer.parseInt(arr[1]));
	                current.set(Calendar.SECOND, Integer.parseInt(arr[2]));
	            }
	            
	            // current_day joins the reading's real date with its time; it drives the tooltip,
	            // the duplicate check and the weekday.
	            current_day.setTime(cur_date);
	            current_day.set(Calendar.HOUR_OF_DAY, current.get(Calendar.HOUR_OF_DAY));
	            current_day.set(Calendar.MINUTE, current.get(Calendar.MINUTE));
	            current_day.set(Calendar.SECOND, current.get(Calendar.SECOND));
	            
	            // Built from current, so the point sits at its time of day on the shared chart
	            // date.
	            MySecond sec = new MySecond(current.getTime());
	            sec.setToolTipFixedString(sdf_tooltip.format(current_day.getTime()) + " - ");
	            
	            String ins;
	            String desc_insulina = "";
	            // Looks up the insulin description only when a dose is present, with one query per
	            // such reading.
	            if(dose > 0){
	            	ins = "select mapping from v_decodifica " +
	            		  "where field_name='INSULINA' and " +
	            		  "field_value=" + CSUtility.sqls(tp_insulina);
	            	
	            	desc_insulina = CSString.trim(DBUtils.getSingleValue(workSession.getConnection(), ins, 1));
	            }
	            
	            // Each part of the comment appears only when present. Carbohydrates and insulin
	            // each end with a line break; the note has none.
	            sec.setToolTipFixedCommentString(
	            		((carboidrati > 0) ? workSession.getLocalString("lista.carboidrati") + ": " + str_dosi.format(carboidrati) +
	                            " " + um_carboidrati + "\t\r\n" : "") +
	                    ((dose > 0) ? workSession.getLocalString("lista.insulina") + ": " +
	                            desc_insulina + " " + str_dosi.format(dose) +"\t\r\n": "") +
	                    ((nota.length() > 0) ? workSession.getLocalString("lista.commento") + ": " + nota : "")
	            );
	            
	            // Values are added to their period's average before the duplicate and weekday
	            // checks, so the averages include readings that are not plotted.
	            Periodo p = Periodo.cercaPeriodo(current.getTime(), medie.keySet());
	            d = medie.get(p);
	            nd = new Double[d.length + 1];
	            System.arraycopy(d, 0, nd, 0, d.length);
	            nd[d.length] = res;
	            medie.put(p, nd);
	            
	            // Duplicates are keyed on the reading's real date and time: a reading stored twice
	            // reaches its day series once.
	            if(duplicati.containsKey(new MySecond(current_day.getTime())))
	            	continue;
	            
	            duplicati.put(new MySecond(current_day.getTime()), "ok");
	
	            //serie per singoli giorni (se il giorno è compreso in dayz)
	            if (!dayz.contains(current_day.get(Calendar.DAY_OF_WEEK)))
	                continue;
	
	            // E.g. Tuesday of week 12 uses the key "12_3".
	            if (ts_dayz.get(current_day.get(Calendar.WEEK_OF_YEAR) + "_" + current_day.get(Calendar.DAY_OF_WEEK)) == null) {
	                ts_dayz.put(current_day.get(Calendar.WEEK_OF_YEAR) + "_" + current_day.get(Calendar.DAY_OF_WEEK), new Vector<TimeSeries>());
	            }
	
	            // The description is the weekday number, which buildChart parses to look up the
	            // series colour.
	            addData(ts_dayz.get(current_day.get(Calendar.WEEK_OF_YEAR) + "_" + current_day.get(Calendar.DAY_OF_WEEK)), sec, res, current_day.get(Calendar.DAY_OF_WEEK) + "");
            }
        }

        // Series order here is what buildChart's renderer indexes depend on.
        TimeSeriesCollection tsc = new TimeSeriesCollection(TimeZone.getDefault());

        for (Vector<TimeSeries> vts : ts_dayz.values()) {
            for (TimeSeries ts : vts) {
                tsc.addSeries(ts);
                serie_dayz++;
            }
        }

        for (TimeSeries tss : data) {
            tsc.addSeries(tss);
            serie_all++;
        }

        TimeSeries ts_media = new TimeSeries(workSession.getLocalString("report.media"), MySecond.class);
        double media;
        // Each period's mean is the sum divided by the count; a period with no readings gives 0/0,
        // which is NaN.
        for (Periodo p : medie.keySet()) {
            media = 0;
            for (double _d : this.medie.get(p))
                media += _d;
            media = media / this.medie.get(p).length;

            // A period spanning midnight gets two points, one at each of its two mean times, both
            // with the same value.
            if (p.containsMidnight()) {
                Date[] tempi = p.getTempiMedi();
                ts_media.addOrUpdate(new MySecond(tempi[0]), media);
                ts_media.addOrUpdate(new MySecond(tempi[1]), media);
            } else
                ts_media.addOrUpdate(new MySecond(p.getTempoMedio()), media);
        }
        tsc.addSeries(ts_media);
        // Points are placed at the start of their second.
        tsc.setXPosition(TimePeriodAnchor.START);

        return tsc;
    }

    /**
     * Puts the value into the first series that does not yet hold this second. TimeSeries.add
     * throws SeriesException for a period already present, and that moves the loop on to the next
     * series.
     */
    private void addData(Vector<TimeSeries> series, MySecond time, double value, String description) {
        boolean found = false;
        for (TimeSeries tss : series) {
            try {
                tss.add(time, value);
                found = true;
                break;
            } catch (SeriesException se) {
                continue;
            }
        }
        // When every series already holds this second, a new series named "Risultati_" plus its
        // index is created; the weekday number becomes its description for colouring.
        if (!found) {
            TimeSeries cur_ts = new TimeSeries("Risultati_" + series.size(), MySecond.class);
            if (!description.equals("")) {
                cur_ts.setDescription(description);
            }
            cur_ts.add(time, value);
            series.add(cur_ts);
        }
    }

}
