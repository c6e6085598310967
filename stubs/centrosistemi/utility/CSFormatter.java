// Stand-in for the centrosistemi library, which no registry serves: only the members that
// TorroVia calls.
package centrosistemi.utility;

import java.text.DecimalFormat;

public class CSFormatter
{
  // Formato con il numero di decimali indicato, senza separatore delle migliaia
  public static DecimalFormat getDecimalFormat(int decimali)
  {
    return new DecimalFormat(decimali > 0 ? "0." + "0".repeat(decimali) : "0");
  }
}
