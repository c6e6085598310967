// Stand-in for the centrosistemi library, which no registry serves: only the members that
// TorroVia calls.
package centrosistemi.db;

import centrosistemi.lang.CSString;

import java.util.Map;

// Una riga letta dal database: valori per nome di colonna, senza distinzione di maiuscole
public class SingleRecord
{
  private final Map<String, Object> valori;

  SingleRecord(Map<String, Object> valori)
  {
    this.valori = valori;
  }

  private Object get(String name)
  {
    return valori.get(name.toLowerCase());
  }

  public String getString(String name)
  {
    Object value = get(name);
    return value == null ? null : value.toString();
  }

  public int getInt(String name, int default_value)
  {
    return (int) getDouble(name, default_value);
  }

  public short getShort(String name, short default_value)
  {
    return (short) getDouble(name, default_value);
  }

  public double getDouble(String name, double default_value)
  {
    Object value = get(name);
    if (value instanceof Number)
      return ((Number) value).doubleValue();
    try
    {
      return Double.parseDouble(CSString.trim(value));
    }
    catch (NumberFormatException e)
    {
      return default_value;
    }
  }

  public java.sql.Date getDate(String name)
  {
    Object value = get(name);
    return value instanceof java.util.Date ? new java.sql.Date(((java.util.Date) value).getTime()) : null;
  }
}
