/*
 * Builds a JFreeChart time-of-day plot of one patient's blood glucose readings over a date range,
 * with every reading placed on the same day so that different days overlay each other. The
 * constructor loads the periods of the day, the low and high reference levels and the number
 * format from the database. buildChart first calls _buildData, which queries the readings, fills
 * the per-day series, the all-days series and the per-period averages, and records how many series
 * of each kind it made. buildChart then styles each series by its position in that order, so the
 * two methods share the counters and the medie table.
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

public class GraficoGiorno {

	/**
	 * Mutable calendar whose date stays the one it was created with; only its hour, minute and
	 * second are rewritten, so every plotted point falls on that single day.
	 */
	CSSession workSession;
	Date da_data;
	Date a_data;
	int id_paziente;
	/**
	 * Calendar.DAY_OF_WEEK values whose readings get their own coloured series; readings from
	 * other weekdays still feed the all-days series and the averages.
	 */
	HashSet<Integer> dayz;
	Vector<Periodo> periodi;
	Periodo p_sel = null;
	SimpleDateFormat sdf_ora = new SimpleDateFormat("HH.mm.ss");
	SimpleDateFormat sdf_ora_label;
	SimpleDateFormat sdf_tooltip;
	double min, max;
	
	// Valori glicemici raggruppati per periodo, usati per calcolare la media
	Hashtable<Periodo, Double[]> medie = null;
	Vector<ValueMarker> vm_periodi = null;
	Calendar current = null;
	
	/**
	 * Counts of per-day and all-days series set by _buildData; buildChart uses them as renderer
	 * index boundaries, and the average series sits at index serie_dayz + serie_all.
	 */
	int serie_dayz = 0;
	int serie_all = 0;
	String um;
	DecimalFormat df_result;
	
	/**
	 * The default weekday list covers all seven DAY_OF_WEEK values 1 to 7, so every day gets its
	 * own series.
	 */
	public GraficoGiorno(CSSession workSession, Date da_data, Date a_data, int id_paziente) {
		this(workSession, da_data, a_data, id_paziente, 0, 2, 3, 4, 5, 6, 7, 1);
	}
	
	/**
	 * Formats carbohydrate amounts and insulin doses with at most two decimals and a '.'
	 * separator, e.g. 12.5 stays "12.5" and 4.0 becomes "4".
	 */
	DecimalFormat str_dosi = new DecimalFormat("0.##");
	DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	public GraficoGiorno(CSSession workSession, Date da_data, Date a_data, int id_paziente, Integer ... giorni) {
		this.workSession = workSession;
		this.da_data = da_data;
		this.a_data = a_data;
		this.id_paziente = id_paziente;
		// Format used both for the period marker labels and for the hour labels on the time axis.
		this.sdf_ora_label = this.workSession.lib.date.getDateFormat("report.formato_ora_graf");
		
		dfs.setDecimalSeparator('.');
		str_dosi.setDecimalFormatSymbols(dfs);
		
		this.dayz = new HashSet<Integer>(Arrays.asList(giorni));
		this.periodi = new Vector<Periodo>(Periodo.getPeriodi(workSession, id_paziente));
		
		// Crea gli indicatori per i vari periodi del giorno
		this.vm_periodi = new Vector<ValueMarker>();
		this.medie = new Hashtable<Periodo, Double[]>();
		for(Periodo p:this.periodi) {
			// One dashed vertical marker per period, drawn at the period's start time.
			ValueMarker vm = new ValueMarker(p.getOraInizio().getTime());
			vm.setLabel(" " + this.sdf_ora_label.format(p.getOraInizio()));
			this.vm_periodi.add(vm);
			this.medie.put(p, new Double[0]);
		}
		
		String sql_livelli = "select * from v_analisi_paziente where " +
							 "     id_paziente=" + CSUtility.sqls(id_paziente) +
							 " and id_analisi=" + CSUtility.sqls("3"); // glicemia
		ResultSetWrapper rsw_livelli = ResultSetWrapper.getInstance(this.workSession.getConnection(), sql_livelli);
		// If the patient has no row for this analysis, min and max stay 0.0 and both reference
		// lines are drawn at zero.
		if(rsw_livelli.next()) {
			this.min = rsw_livelli.getDouble("livello_basso", 0);
			this.max = rsw_livelli.getDouble("livello_alto", 0);
		}
		this.current = Calendar.getInstance();
		
		SingleRecord sr_analisi = DBUtils.getSingleRecord(this.workSession.getConnection(),
														  "select unita_misura, decimale from v_analisi where id_analisi = '3'");
		String pattern = "0.";
		if(sr_analisi != null) {
			um = CSString.trim(sr_analisi.getString("unita_misura"));
			um = Utility.getDescrizioneUnitaMisura(workSession, um);
			int decimali = sr_analisi.getInt("decimale", 0);
			// The pattern gets one '0' per stored decimal, e.g. decimale 2 gives "0.00".
			for(int i=0; i<decimali; i++)
				pattern += "0";
		}
		if(pattern.endsWith(".")) // In caso non ci siano decimali, tolgo il punto
			pattern = "0";
		df_result = new DecimalFormat(pattern);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df_result.setDecimalFormatSymbols(dfs);
		sdf_tooltip = this.workSession.lib.date.getDateFormat("displayDateTimeFormat");
	}
	
	// Rappresenta la fetta oraria di valori glicemici da prendere in considerazione
	public void setPeriodo(int id_periodo) {
		for(Periodo p:this.periodi) {
			if(p.id_periodo == id_periodo) {
				this.p_sel = p;
				break;
			}
		}
	}
	
	public JFreeChart buildChart(Hashtable<Integer, Color> colori_giorni, boolean collega_tutti, boolean unisci_punti, boolean show_tendenza) {
		TimeSeriesCollection tsc = this._buildData();
		
        JFreeChart jfc = ChartFactory.createTimeSeriesChart("",
        													this.workSession.getLocalString("report.ora"),
        													um,
        													tsc,
        													false,
        													true,
        													false);
        
        jfc.setBackgroundPaint(Color.WHITE);
        
        XYPlot plot = (XYPlot)jfc.getPlot();
		plot.setBackgroundPaint(Color.WHITE);
		
		// 00.00.00 - 23.59.59
        this.current.set(Calendar.HOUR_OF_DAY, 0);
        this.current.set(Calendar.MINUTE, 0);
        this.current.set(Calendar.SECOND, 0);
        double lower_day = this.current.getTimeInMillis();
        this.current.set(Calendar.HOUR_OF_DAY, 23);
        this.current.set(Calendar.MINUTE, 59);
        this.current.set(Calendar.SECOND, 59);
        double upper_day = this.current.getTimeInMillis();
        
		((DateAxis)plot.getDomainAxis()).setRange(lower_day, upper_day);
		
		ValueMarker min_mkr = new ValueMarker(this.min);
		ValueMarker max_mkr = new ValueMarker(this.max);
		min_mkr.setPaint(Color.decode("#336699"));
		min_mkr.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		max_mkr.setPaint(Color.decode("#993300"));
		max_mkr.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		plot.addRangeMarker(min_mkr);
		plot.addRangeMarker(max_mkr);
		
		for(ValueMarker vm:this.vm_periodi) {
			vm.setLabelAnchor(RectangleAnchor.BOTTOM_LEFT);
			vm.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
			vm.setPaint(Color.decode("#444444"));
			vm.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1f, new float [] { 7f, 4f } , 0f));
			plot.addDomainMarker(vm);
		}
		
		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinesVisible(false);
		
		// Only the average series draws lines, so the dashed or solid stroke is visible only
		// there.
		BasicStroke stroke = !unisci_punti ?
							 new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1f, new float [] { 10f, 4f } , 0f) :
							 new BasicStroke(1);
		// "Labels" in the tooltips
		StandardXYToolTipGenerator ttip = new StandardXYToolTipGenerator("{2} " + this.um,
																		 this.sdf_tooltip,
																		 df_result) {
			
			// Prepends the reading's real date and time and appends the carbohydrate, insulin and
			// note text, all stored on the MySecond period of the data item; the middle part is
			// the y value formatted with df_result plus the unit.
			@Override
			public String generateToolTip(XYDataset dataset, int series, int item) {
				String generated = super.generateToolTip(dataset, series, item);
				String mine = ((MySecond)((TimeSeriesCollection)dataset)
						.getSeries(series)
						.getDataItem(item)
						.getPeriod())
						.getToolTipFixedString();
				String comment = ((MySecond)((TimeSeriesCollection)dataset)
						.getSeries(series)
						.getDataItem(item)
						.getPeriod())
						.getToolTipFixedCommentString();
				return mine + generated + (comment != null && comment.length() > 0 ? "\t\r\n" + comment : "");
			}
			
		};
		XYItemRenderer xyitemrenderer = plot.getRenderer();
        if(xyitemrenderer instanceof XYLineAndShapeRenderer) {
            XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)xyitemrenderer;
            // Relies on _buildData's order: day series first, then all-days series, then the
            // single average series at the final index.
            int last = 0;
            for(;last<this.serie_dayz;last++) { // Serie dei singoli giorni
            	// The day series description holds its DAY_OF_WEEK number as text, which is parsed
            	// to look up the colour; colori_giorni needs an entry for each weekday that has
            	// readings.
            	renderer.setSeriesPaint(last, colori_giorni.get(Integer.parseInt(tsc.getSeries(last).getDescription())));
            	renderer.setSeriesShape(last, new Rectangle(-2, -2, 4, 4));
            	renderer.setSeriesStroke(last, stroke);
            	renderer.setSeriesShapesVisible(last, true);
            	renderer.setSeriesShapesFilled(last, true);
            	renderer.setSeriesLinesVisible(last, false);
            	renderer.setSeriesToolTipGenerator(last, ttip);
            }
            for(;last<this.serie_dayz + this.serie_all;last++) {
            	// All-days series are drawn in black and shown only when collega_tutti is set.
            	renderer.setSeriesVisible(last, collega_tutti);
            	renderer.setSeriesPaint(last, Color.BLACK);
            	renderer.setSeriesShape(last, new Rectangle(-2, -2, 4, 4));
            	renderer.setSeriesStroke(last, stroke);
            	renderer.setSeriesShapesVisible(last, true);
            	renderer.setSeriesShapesFilled(last, true);
            	renderer.setSeriesLinesVisible(last, false);
            	renderer.setSeriesToolTipGenerator(last, ttip);
            }
            // The remaining index is the average line, the only series with lines visible, toggled
            // by show_tendenza.
            renderer.setSeriesPaint(last, Color.GREEN);
        	renderer.setSeriesShape(last, new Rectangle(-2, -2, 4, 4));
        	renderer.setSeriesStroke(last, stroke);
        	renderer.setSeriesShapesVisible(last, true);
        	renderer.setSeriesShapesFilled(last, true);
        	renderer.setSeriesLinesVisible(last, true);
            renderer.setSeriesVisible(last, show_tendenza);
            renderer.setSeriesToolTipGenerator(last, ttip);
        }
        
        ((DateAxis)plot.getDomainAxis()).setDateFormatOverride(this.sdf_ora_label);
        
		return jfc;
	}
	
	/** Genera la collection di serie: prima quelle dei giorni scelti, poi quelle con i risultati
	 * di tutti i giorni, infine la linea delle medie per periodo.
	 */
	private TimeSeriesCollection _buildData() {
		Vector<TimeSeries> data = new Vector<TimeSeries>();
		Hashtable<Integer, Vector<TimeSeries>> ts_dayz = new Hashtable<Integer, Vector<TimeSeries>>();
		// Ogni grafico riparte da zero: contatori delle serie e valori delle medie
		this.serie_dayz = 0;
		this.serie_all = 0;
		for(Periodo p:this.periodi)
			this.medie.put(p, new Double[0]);
		
		// Display unit for the glucose analysis; readings stored in the other unit are converted
		// below.
		int unita_misura_glicemia = Integer.parseInt(Utility.getcodiceUnitaMisuraGlobale(workSession, 3));
		String sql_accesso = "select * from v_accesso where " +
							 "     id_paziente=" + CSUtility.sqls(id_paziente) +
							 " and id_analisi=" + CSUtility.sqls("3") +
							 " and dt_analisi <= " + CSUtility.sqld(a_data) +
							 " and dt_analisi >= " + CSUtility.sqld(da_data) +
							 " order by dt_analisi, ora_analisi";
		ResultSetWrapper rsw_accesso = ResultSetWrapper.getInstance(workSession.getConnection(), sql_accesso);
		Calendar current_day = Calendar.getInstance();
		while(rsw_accesso.next()) {
			String risultato = CSString.trim(rsw_accesso.getString("risultato"));
			double carboidrati = rsw_accesso.getDouble("carboidrati", 0);
			String um_carboidrati = CSString.trim(rsw_accesso.getString("um_carboidrati"));
			String tp_insulina = CSString.trim(rsw_accesso.getString("tp_insulina"));
			double dose = rsw_accesso.getDouble("dose", 0);
			String nota = CSString.trim(rsw_accesso.getString("nota"));
			if(risultato.length()==0)
				continue;
			// Non-numeric text makes parseDouble throw NumberFormatException, which is not caught
			// here.
			double res = Double.parseDouble(risultato);
			if(res!=-1 && res!=999) { // Esclude i valori -1 e 999
				int unita_misura = Integer.parseInt(CSString.trim(rsw_accesso.getString("unita_misura")));
				// Factor 18 between the two unit codes, e.g. a stored 180 under code 1 shown under
				// code 2 becomes 10, and 10 under code 2 shown under code 1 becomes 180.
				if(unita_misura==1 && unita_misura_glicemia==2)
					res = res/18;
				else if(unita_misura==2 && unita_misura_glicemia==1)
					res = res*18;
				
				Date cur_date = rsw_accesso.getDate("dt_analisi");
				String ora_ana = CSString.trim(rsw_accesso.getString("ora_analisi"));
				// Times are expected as HH.mm.ss; with a dot present, the split needs three parts.
				// Without a dot, current keeps the time left by the previous row.
				if(ora_ana.indexOf('.')!=-1) {
					// Scarto i valori fuori dal range orario prescelto
					if(this.p_sel!=null && !this.p_sel.isValid(ora_ana))
						continue;
					String[] arr = ora_ana.split("\\.");
					this.current.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arr[0]));
					this.current.set(Calendar.MINUTE, Integer.parseInt(arr[1]));
					this.current.set(Calendar.SECOND, Integer.parseInt(arr[2]));
				}
				
				// current_day carries the real date of the reading, used for the tooltip text and
				// to pick the weekday, while current gives the plotted time of day.
				current_day.setTime(cur_date);
				current_day.set(Calendar.HOUR_OF_DAY, this.current.get(Calendar.HOUR_OF_DAY));
				current_day.set(Calendar.MINUTE, this.current.get(Calendar.MINUTE));
				current_day.set(Calendar.SECOND, this.current.get(Calendar.SECOND));
				
				MySecond sec = new MySecond(this.current.getTime());
				sec.setToolTipFixedString(this.sdf_tooltip.format(current_day.getTime()) + " - ");
				String desc_insulina = "";
				if(dose>0)
					desc_insulina = CSString.trim(DBUtils.getSingleValue(this.workSession.getConnection(), 
																		 "select mapping from v_decodifica where field_name='INSULINA' and field_value=" + CSUtility.sqls(tp_insulina),
																		 1));
				sec.setToolTipFixedCommentString((carboidrati > 0 ? workSession.getLocalString("lista.carboidrati") + ": " + this.str_dosi.format(carboidrati) + " " + um_carboidrati + "\t\r\n" : "") +
												 (dose > 0 ? workSession.getLocalString("lista.insulina") + ": " + desc_insulina + " " + str_dosi.format(dose) + "\t\r\n" : "") +
												 (nota.length() > 0 ? workSession.getLocalString("lista.commento") + ": " +nota : "")
												);
				// Popola la media anche per i giorni non scelti (serve per la linea della media)
				Periodo p = Periodo.cercaPeriodo(this.current.getTime(), this.medie.keySet());
				Double[] d = this.medie.get(p);
				Double[] nd = new Double[d.length + 1];
				System.arraycopy(d, 0, nd, 0, d.length);
				nd[d.length] = res;
				this.medie.put(p, nd);

				// Each reading goes into the all-days series first; only readings on a chosen
				// weekday also reach a per-day series.
				this.addData(data, sec, res, "");
				if(!dayz.contains(current_day.get(Calendar.DAY_OF_WEEK)))
					continue;
				// Series vectors are created lazily per weekday, so weekdays without readings
				// produce no series.
				if(ts_dayz.get(current_day.get(Calendar.DAY_OF_WEEK))==null)
					ts_dayz.put(current_day.get(Calendar.DAY_OF_WEEK), new Vector<TimeSeries>());
				this.addData(ts_dayz.get(current_day.get(Calendar.DAY_OF_WEEK)),
							 sec,
							 res,
							 "" + current_day.get(Calendar.DAY_OF_WEEK));
			}
		}
		
		TimeSeriesCollection tsc = new TimeSeriesCollection(TimeZone.getDefault());
		// Prima i giorni
		for(Vector<TimeSeries> vts:ts_dayz.values()) {
			for(TimeSeries ts:vts) {
				tsc.addSeries(ts);
				this.serie_dayz++;
			}
		}
		// Post i risultati "grezzi" di tutti i giorni
		for(TimeSeries tss:data) {
			tsc.addSeries(tss);
			this.serie_all++;
		}
		// Infine la linea delle medie
		TimeSeries ts_media = new TimeSeries(this.workSession.getLocalString("report.media"), MySecond.class);
		for(Periodo p:this.medie.keySet()) {
			double media = 0;
			for(double d:this.medie.get(p))
				media += d;
			// A period with no readings divides 0 by 0, giving NaN as its average.
			media = media/this.medie.get(p).length;
			// A period spanning midnight gets a point near each end of the day, from getTempiMedi,
			// so the line reaches both edges of the axis.
			if(p.containsMidnight()) { // Periodo a cavallo del giorno nuovo: 2 punti!
				Date[] d = p.getTempiMedi();
				ts_media.addOrUpdate(new MySecond(d[0]), media);
				ts_media.addOrUpdate(new MySecond(d[1]), media);
			}
			else
				ts_media.addOrUpdate(new MySecond(p.getTempoMedio()), media);
		}
		tsc.addSeries(ts_media);
		// Points are placed at the start of each one-second period.
		tsc.setXPosition(TimePeriodAnchor.START);
		
		return tsc;
	}
	
	/**
	 * Puts the value into the first series that accepts it. TimeSeries.add throws SeriesException
	 * when the series already holds that period, so readings at the same time of day on different
	 * days spill into later series. For example, two readings at 08.00.00 on different dates land
	 * in Risultati_0 and Risultati_1.
	 */
	private void addData(Vector<TimeSeries> series, MySecond time, double value, String description) {
		boolean found = false;
		for(TimeSeries tss:series) {
			try {
				tss.add(time, value);
				found = true;
				break;
			} catch(SeriesException se) {
				continue;
			}
		}
		
		if(!found) {
			// The new series is named from the current count, so names are unique within one
			// vector; the description is set only for per-day series, where buildChart needs the
			// weekday.
			TimeSeries cur_ts = new TimeSeries("Risultati_" + series.size(), MySecond.class);
			if(!description.equals(""))
				cur_ts.setDescription(description);
			cur_ts.add(time, value);
			series.add(cur_ts);
		}
	}
}
