// Stand-in for the centrosistemi library, which no registry serves: only the members that
// TorroVia calls.
package centrosistemi.lang;

import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;

public class CSDate
{
  // Data odierna
  public static java.sql.Date getDate()
  {
    return java.sql.Date.valueOf(LocalDate.now());
  }

  public static java.sql.Date getDateSql(java.util.Date date)
  {
    return date == null ? null : new java.sql.Date(date.getTime());
  }

  // Anni compiuti alla data indicata; 0 senza data di nascita
  public static int getAge(java.util.Date dt_nascita, java.util.Date data)
  {
    if (dt_nascita == null || data == null)
      return 0;
    return Period.between(_localDate(dt_nascita), _localDate(data)).getYears();
  }

  // Giorni dalla prima alla seconda data
  public static int getDays(java.util.Date da, java.util.Date a)
  {
    return (int) ChronoUnit.DAYS.between(_localDate(da), _localDate(a));
  }

  private static LocalDate _localDate(java.util.Date date)
  {
    return new java.sql.Date(date.getTime()).toLocalDate();
  }
}
