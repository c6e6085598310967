/*
 * Works on a fresh database and the pazienteConLetture data for each test. It builds the day chart
 * and the trend chart over a three-day range and checks the series, colours, tooltips, markers and
 * mean series, then renders each chart to PNG. It also checks Periodo's boundary logic directly,
 * including periods that cross midnight. Rebuilding a chart from the same object must give the
 * same result as the first build.
 */
package torrovia.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import centrosistemi.utility.CSSession;

import torrovia.DatiProva;
import torrovia.chart.report.GraficoGiorno;
import torrovia.chart.report.GraficoTrend;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.Layer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GraficiTest
{
  CSSession ws;
  int id;
  Date da = Date.valueOf("2026-12-01");
  Date a = Date.valueOf("2026-12-03");
  Hashtable<Integer, Color> colori = new Hashtable<Integer, Color>();
  /**
   * The same HH.mm.ss format Periodo uses, so the series points compare directly with the stored
   * times.
   */
  SimpleDateFormat ora = new SimpleDateFormat("HH.mm.ss");

  @BeforeEach
  void letture() throws Throwable
  {
    ws = new CSSession(DatiProva.contesto());
    id = DatiProva.pazienteConLetture(ws);
    // Every key gets a distinct colour, red 30 to 210, so assertSame can tie a series to its day
    // key.
    for (int giorno = 1; giorno <= 7; giorno++)
      colori.put(giorno, new Color(giorno * 30, 0, 0));
  }

  // Ore e valori della serie, come "07.30.00=100.0"
  String punti(TimeSeries ts)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < ts.getItemCount(); i++)
      sb.append(i > 0 ? " " : "").append(ora.format(ts.getTimePeriod(i).getStart())).append("=").append(ts.getValue(i));
    return sb.toString();
  }

  void disegnaPng(JFreeChart chart) throws Exception
  {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // Writing the PNG and reading back its width proves rendering completes without an exception.
    ChartUtilities.writeChartAsPNG(png, chart, 640, 400);
    assertEquals(640, ImageIO.read(new ByteArrayInputStream(png.toByteArray())).getWidth());
  }

  @Test
  void graficoGiornoSerieMarkerEMedie() throws Exception
  {
    GraficoGiorno grafico = new GraficoGiorno(ws, da, a, id);
    JFreeChart chart = grafico.buildChart(colori, true, true, true);
    XYPlot plot = chart.getXYPlot();
    TimeSeriesCollection tsc = (TimeSeriesCollection) plot.getDataset();
    XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
    // martedi, mercoledi, giovedi; poi tutti i giorni; poi la media
    assertEquals(5, tsc.getSeriesCount());
    String[] giorni = new String[3];
    for (int i = 0; i < 3; i++)
    {
      giorni[i] = tsc.getSeries(i).getDescription();
      assertSame(colori.get(Integer.parseInt(giorni[i])), renderer.getSeriesPaint(i));
    }
    Arrays.sort(giorni);
    // Sorted because only the set of days is fixed, not their order.
    assertEquals("[3, 4, 5]", Arrays.toString(giorni));
    // The discarded -1 and 999 readings are absent; the 5.0 reading appears as 90, as the fixture
    // describes.
    assertEquals("02.00.00=90.0 07.30.00=100.0 08.30.00=140.0 12.00.00=200.0 15.00.00=60.0", punti(tsc.getSeries(3)));
    // The mean at 08.00.00 is (100 + 140) / 2 = 120. 20.00.00 has no readings and gives NaN.
    // 23.00.00 and 03.00.00 both carry the night reading of 90.
    assertEquals("03.00.00=90.0 08.00.00=120.0 12.00.00=200.0 16.00.00=60.0 20.00.00=NaN 23.00.00=90.0",
        punti(tsc.getSeries(4)));
    assertTrue(renderer.getSeriesVisible(4));
    // A reading's tooltip shows that reading's own day and time, not the axis time of today.
    assertEquals("02/12/2026 02:00 - 90 mg/dl", renderer.getSeriesToolTipGenerator(3).generateToolTip(tsc, 3, 0));
    // A mean point's tooltip shows only the value and the unit.
    assertEquals("90 mg/dl", renderer.getSeriesToolTipGenerator(4).generateToolTip(tsc, 4, 0));
    assertEquals(5, plot.getDomainMarkers(Layer.FOREGROUND).size());
    assertEquals(2, plot.getRangeMarkers(Layer.FOREGROUND).size());
    disegnaPng(chart);
    // un secondo grafico dallo stesso oggetto riparte da zero
    plot = grafico.buildChart(colori, true, true, true).getXYPlot();
    assertEquals(Color.GREEN, ((XYLineAndShapeRenderer) plot.getRenderer()).getSeriesPaint(4));
    assertEquals(punti(tsc.getSeries(4)), punti(((TimeSeriesCollection) plot.getDataset()).getSeries(4)));

    GraficoGiorno colazione = new GraficoGiorno(ws, da, a, id, 3);
    colazione.setPeriodo(1);
    tsc = (TimeSeriesCollection) colazione.buildChart(colori, false, false, false).getXYPlot().getDataset();
    // Restricted to period 1, the first day keeps only its 07.30.00 reading.
    assertEquals("07.30.00=100.0", punti(tsc.getSeries(0)));
    // The all-days series adds the 08.30.00 reading from the second day.
    assertEquals("07.30.00=100.0 08.30.00=140.0", punti(tsc.getSeries(1)));
  }

  @Test
  void graficoTrendUnaSerieAlGiorno() throws Exception
  {
    DatiProva.lettura(ws.getConnection(), id, 3, "2026-12-01", "08.30.00", "150", "1");
    GraficoTrend grafico = new GraficoTrend(ws, da, a, id);
    JFreeChart chart = grafico.buildChart(colori, true, true, true);
    TimeSeriesCollection tsc = (TimeSeriesCollection) chart.getXYPlot().getDataset();
    XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) chart.getXYPlot().getRenderer();
    // Three day series plus the mean; the trend chart has no all-days series.
    assertEquals(4, tsc.getSeriesCount());
    StringBuilder giorni = new StringBuilder();
    for (int i = 0; i < 3; i++)
    {
      assertSame(colori.get(Integer.parseInt(tsc.getSeries(i).getDescription())), renderer.getSeriesPaint(i));
      giorni.append(tsc.getSeries(i).getDescription()).append(":").append(punti(tsc.getSeries(i))).append(";");
    }
    // la lettura delle 08.30.00 del giorno dopo resta nella serie del suo giorno
    for (String serie : new String[] { "3:07.30.00=100.0 08.30.00=150.0 12.00.00=200.0;",
        "4:02.00.00=90.0 08.30.00=140.0;", "5:15.00.00=60.0;" })
      assertTrue(giorni.toString().contains(serie), giorni.toString());
    // The range axis must take in both the lowest value, 60, and the highest, 200.
    assertTrue(chart.getXYPlot().getRangeAxis().getRange().contains(60) && chart.getXYPlot().getRangeAxis().getRange().contains(200));
    // With the extra reading, the mean at 08.00.00 becomes (100 + 150 + 140) / 3 = 130; the other
    // points match the day chart.
    assertEquals("03.00.00=90.0 08.00.00=130.0 12.00.00=200.0 16.00.00=60.0 20.00.00=NaN 23.00.00=90.0",
        punti(tsc.getSeries(3)));
    assertEquals(5, chart.getXYPlot().getDomainMarkers(Layer.FOREGROUND).size());
    disegnaPng(chart);
    renderer = (XYLineAndShapeRenderer) grafico.buildChart(colori, true, true, true).getXYPlot().getRenderer();
    // Rebuilding resets the mean series, now at index 3, to green.
    assertEquals(Color.GREEN, renderer.getSeriesPaint(3));

    GraficoTrend notte = new GraficoTrend(ws, da, a, id);
    // Period 5 is the one that crosses midnight, checked at the end of the next test; only the
    // 02.00.00 reading falls in it.
    notte.setPeriodo(5);
    tsc = (TimeSeriesCollection) notte.buildChart(colori, true, true, false).getXYPlot().getDataset();
    assertEquals(2, tsc.getSeriesCount());
    assertEquals("02.00.00=90.0", punti(tsc.getSeries(0)));
  }

  @Test
  void periodiAttraversoLaMezzanotte() throws Exception
  {
    // The package-private constructor is reachable because the test is in the same package.
    Periodo giorno = new Periodo(1, "06.00.00", "22.00.00");
    Periodo notte = new Periodo(2, "22.00.00", "06.00.00");
    assertFalse(giorno.containsMidnight());
    assertTrue(notte.containsMidnight());
    // The start is included and the end excluded, on both sides of midnight.
    assertTrue(notte.isValid("22.00.00") && notte.isValid("23.59.59") && notte.isValid("00.00.00") && notte.isValid("05.59.59"));
    assertFalse(notte.isValid("06.00.00") || notte.isValid("21.59.59"));
    assertTrue(giorno.isValid("06.00.00") && giorno.isValid("21.59.59"));
    assertFalse(giorno.isValid("22.00.00") || giorno.isValid("05.59.59"));

    assertSame(notte, Periodo.cercaPeriodo(ora.parse("03.00.00"), Arrays.asList(giorno, notte)));
    // 06.00.00 is the excluded end of notte, so it falls in giorno.
    assertSame(giorno, Periodo.cercaPeriodo(ora.parse("06.00.00"), Arrays.asList(giorno, notte)));
    // With no period covering the time, the result is null.
    assertNull(Periodo.cercaPeriodo(ora.parse("03.00.00"), Arrays.asList(giorno)));

    // For 06.00.00 to 22.00.00 the midpoint is 06.00.00 plus 8 hours, which is 14.00.00.
    assertEquals("14.00.00", ora.format(giorno.getTempoMedio()));
    assertEquals("02.00.00", ora.format(notte.getTempoMedio()));
    assertEquals("23.00.00 03.00.00", ora.format(notte.getTempiMedi()[0]) + " " + ora.format(notte.getTempiMedi()[1]));
    // Only the time comes from the period; the date part is today's.
    assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + " 06.00.00",
        new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(giorno.getOraInizio()));

    // Index 4 in the list returned for this patient must be period 5, which crosses midnight.
    Periodo p = Periodo.getPeriodi(ws, id).get(4);
    assertNotNull(p);
    assertEquals(5, p.id_periodo);
    assertTrue(p.containsMidnight());
  }
}
