// Stand-in for the centrosistemi library, which no registry serves: only the members that
// TorroVia calls.
package centrosistemi.utility;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class CSPasswordManager
{
  // Registra la password, gia' cifrata, dell'utente e la conferma
  public static void setPasswordEU(CSSession workSession, int user_id, String encrypted_pwd)
  {
    Connection cnn = workSession.getConnection();
    try (PreparedStatement st = cnn.prepareStatement("update cs_juser set user_passwd=? where user_id=?"))
    {
      st.setString(1, encrypted_pwd);
      st.setInt(2, user_id);
      st.executeUpdate();
      cnn.commit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
