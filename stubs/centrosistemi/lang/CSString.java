// Stand-in for the centrosistemi library, which no registry serves: only the members that
// TorroVia calls.
package centrosistemi.lang;

public class CSString
{
  // Testo dell'oggetto senza spazi iniziali e finali; "" per null
  public static String trim(Object obj)
  {
    return obj == null ? "" : obj.toString().trim();
  }

  // Ultimi n caratteri della stringa (tutta, se piu' corta)
  public static String right(String s, int n)
  {
    return s.length() <= n ? s : s.substring(s.length() - n);
  }
}
