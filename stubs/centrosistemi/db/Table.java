// Stand-in for the centrosistemi library, which no registry serves: only the members that
// TorroVia calls.
package centrosistemi.db;

import java.util.List;

// Le righe di una interrogazione, in memoria
public class Table
{
  private final List<SingleRecord> righe;

  Table(List<SingleRecord> righe)
  {
    this.righe = righe;
  }

  public int size()
  {
    return righe.size();
  }

  public SingleRecord getSingleRecord(int index)
  {
    return righe.get(index);
  }
}
