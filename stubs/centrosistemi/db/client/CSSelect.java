// Stand-in for the centrosistemi library, which no registry serves: only the members that
// TorroVia calls.
package centrosistemi.db.client;

// Interrogazione composta dalle sue clausole
public class CSSelect
{
  private final String stmt;

  public CSSelect(String select, String from, String where, String order)
  {
    stmt = select + " " + from + " " + where + " " + order;
  }

  public String getStmt()
  {
    return stmt;
  }
}
