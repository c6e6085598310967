/*
 * Loads the day periods through PreparaDatiDiarioGlicemia.periodi and decides which period an
 * HH.mm.ss time belongs to by plain string comparison. This works because the times are
 * fixed-width and zero-padded. Period boundaries and midpoints are turned into Date values on
 * today's date for the charts' time axis. cercaPeriodo returns the first match, so with
 * overlapping periods the order of the collection decides.
 */
package torrovia.chart;

import centrosistemi.db.ResultSetWrapper;
import centrosistemi.lang.CSString;
import centrosistemi.utility.CSSession;

import torrovia.utility.PreparaDatiDiarioGlicemia;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

/**
 * Fascia oraria del giorno (ore nel formato HH.mm.ss), dall'inizio compreso alla fine esclusa; se
 * l'inizio segue la fine la fascia scavalca la mezzanotte. Gli orari restituiti cadono nella data
 * odierna, come l'asse dei grafici.
 */
public class Periodo
{
  public int id_periodo;
  /**
   * Stored trimmed by getPeriodi, because a stray blank would break the string comparisons in
   * isValid.
   */
  String ora_inizio;
  String ora_fine;

  Periodo(int id_periodo, String ora_inizio, String ora_fine)
  {
    this.id_periodo = id_periodo;
    this.ora_inizio = ora_inizio;
    this.ora_fine = ora_fine;
  }

  // Periodi del paziente, altrimenti quelli comuni (id_paziente=-1), in ordine di inizio
  public static Vector<Periodo> getPeriodi(CSSession workSession, int id_paziente)
  {
    Vector<Periodo> periodi = new Vector<Periodo>();
    // The ordering, including the fallback to the common periods, comes from that query.
    ResultSetWrapper rsw = PreparaDatiDiarioGlicemia.periodi(workSession, "" + id_paziente);
    while (rsw.next())
      periodi.add(new Periodo(rsw.getInt("id_periodo", 0), CSString.trim(rsw.getString("ora_inizio")),
          CSString.trim(rsw.getString("ora_fine"))));
    return periodi;
  }

  // Il periodo a cui appartiene l'ora del giorno, null se nessuno
  public static Periodo cercaPeriodo(Date ora, Collection<Periodo> periodi)
  {
    // The time is formatted in the default time zone, the same zone _oggi uses to build period
    // times.
    String ora_analisi = new SimpleDateFormat("HH.mm.ss").format(ora);
    for (Periodo p : periodi)
    {
      if (p.isValid(ora_analisi))
        return p;
    }
    return null;
  }

  // Vero se l'ora (HH.mm.ss) cade nel periodo
  public boolean isValid(String ora_analisi)
  {
    // For 22.00.00 to 06.00.00, the time 03.00.00 fails the start test but passes the end test, so
    // the OR accepts it. The time 06.00.00 fails both, so the end stays exclusive.
    if (containsMidnight())
      return ora_analisi.compareTo(ora_inizio) >= 0 || ora_analisi.compareTo(ora_fine) < 0;
    return ora_analisi.compareTo(ora_inizio) >= 0 && ora_analisi.compareTo(ora_fine) < 0;
  }

  public boolean containsMidnight()
  {
    // When start equals end the result is false, so the range is empty and isValid is false for
    // every time.
    return ora_inizio.compareTo(ora_fine) > 0;
  }

  public Date getOraInizio()
  {
    return _oggi(_secondi(ora_inizio));
  }

  // Ora centrale del periodo
  public Date getTempoMedio()
  {
    int inizio = _secondi(ora_inizio);
    // Adding 86400 before the modulo keeps the duration positive across midnight. For 22.00.00 to
    // 06.00.00: (21600 - 79200 + 86400) % 86400 = 28800. The midpoint is (79200 + 14400) % 86400 =
    // 7200, which is 02.00.00.
    int durata = (_secondi(ora_fine) - inizio + 86400) % 86400;
    return _oggi((inizio + durata / 2) % 86400);
  }

  // Per un periodo che scavalca la mezzanotte: il centro della parte prima e di quella dopo
  public java.sql.Date[] getTempiMedi()
  {
    // The first value is the midpoint between the start and midnight: (79200 + 86400) / 2 = 82800,
    // which is 23.00.00. The second is the midpoint between midnight and the end: 21600 / 2 =
    // 10800, which is 03.00.00.
    return new java.sql.Date[] { new java.sql.Date(_oggi((_secondi(ora_inizio) + 86400) / 2).getTime()),
        new java.sql.Date(_oggi(_secondi(ora_fine) / 2).getTime()) };
  }

  private static int _secondi(String ora)
  {
    // The text must have three dot-separated numeric parts; otherwise this throws
    // ArrayIndexOutOfBoundsException or NumberFormatException.
    String[] arr = ora.split("\\.");
    return Integer.parseInt(arr[0]) * 3600 + Integer.parseInt(arr[1]) * 60 + Integer.parseInt(arr[2]);
  }

  private static Date _oggi(int secondi)
  {
    // Starts from the current instant and replaces only the time fields, so the date part is
    // always today in the default zone.
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, secondi / 3600);
    c.set(Calendar.MINUTE, secondi / 60 % 60);
    c.set(Calendar.SECOND, secondi % 60);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTime();
  }
}
