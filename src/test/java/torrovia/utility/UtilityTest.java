/*
 * Checks the Utility helpers that read period, unit and decimal settings, apply installation
 * language and unit files, switch the user type, build and store passwords, and render reading
 * markers as HTML. Database writes go through the session connection and checks through verifica,
 * a second session that sees only committed rows. The installation test runs in a JUnit temporary
 * directory, so its files start out absent.
 */
package torrovia.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import centrosistemi.db.DBUtils;
import centrosistemi.lang.CSDate;
import centrosistemi.utility.CSPrjContext;
import centrosistemi.utility.CSSession;

import torrovia.DatiProva;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilityTest
{
  CSPrjContext ctxt;
  CSSession ws;
  Connection cnn;
  Connection verifica; // di un'altra sessione: vede solo quanto e' confermato

  @BeforeEach
  void database() throws Exception
  {
    ctxt = DatiProva.contesto();
    ws = new CSSession(ctxt);
    cnn = ws.getConnection();
    verifica = new CSSession(ctxt).getConnection();
  }

  String valore(String sql)
  {
    return DBUtils.getSingleValue(verifica, sql, 1);
  }

  @Test
  void periodoDiUnOraEDescrizione() throws Throwable
  {
    Map<String, Object> form = DatiProva.modulo();
    form.put("ora_inizio", new String[] { "07.00.00", "21.00.00" });
    form.put("ora_fine", new String[] { "21.00.00", "07.00.00" });
    form.put("desc_periodo", new String[] { "Giorno", "Notte" });
    form.put("pre_pasto", new String[] { "S", "N" });
    int id = new InserisciPaziente(ws, form).inserimento();

    // The patient's two periods are 6 (07.00 to 21.00) and 7 (21.00 to 07.00 over midnight), with
    // starts inclusive and ends exclusive.
    assertEquals(6, Utility.getPeriodo(ws, id, "07.00.00"));
    assertEquals(6, Utility.getPeriodo(ws, id, "20.59.59"));
    assertEquals(7, Utility.getPeriodo(ws, id, "21.00.00"));
    assertEquals(7, Utility.getPeriodo(ws, id, "02.30.00"));
    assertEquals(7, Utility.getPeriodo(ws, id, "06.59.59"));
    // A patient with no periods yields 0.
    assertEquals(0, Utility.getPeriodo(ws, id + 1, "12.00.00"));
    assertEquals("Notte", Utility.getDescPeriodo(ws, id, 7));
    // un periodo che il paziente non ha viene cercato fra quelli comuni
    assertEquals("Afternoon", Utility.getDescPeriodo(ws, id, 3));
  }

  @Test
  void unitaDiMisuraEDecimali()
  {
    assertEquals("mg/dl", Utility.getUnitaMisuraAnalisi(ws, 3));
    assertEquals("mmol/l", Utility.getDescrizioneUnitaMisura(ws, "2"));
    assertEquals("1", Utility.getcodiceUnitaMisuraGlobale(ws, 3));
    assertEquals(0, Utility.getDecimali(ws, 3));
    assertEquals(1, Utility.getDecimali(ws, 4));
  }

  @Test
  void fileDellaLinguaEUnitaDiInstallazione(@TempDir Path dir) throws Exception
  {
    // With no locale file in the directory the language defaults to en.
    assertEquals("en", Utility.checkInstallLanguage(ctxt, dir.toString()));
    Utility.saveLocaleFile("it", dir + "/");
    // Only the call whose directory string ends in a separator writes dir/locale, so after both
    // calls the file still holds it.
    Utility.saveLocaleFile("en", dir.toString());
    assertEquals("it", Files.readString(dir.resolve("locale")).trim());
    assertEquals("it", Utility.checkInstallLanguage(ctxt, dir.toString()));

    // Install files are read with the line ending trimmed, applied, then deleted: the language
    // rewrites descriptions, mappings, period names and the user locale, and unit 2 switches
    // analysis 3 to one decimal with limits 6.60 and 3.30.
    Files.writeString(dir.resolve("locale.install"), "it\r\n");
    Files.writeString(dir.resolve("um.install"), "2\r\n");
    assertEquals("it", Utility.checkInstallLanguage(ctxt, dir.toString()));
    assertTrue(!new File(dir.toFile(), "locale.install").exists() && !new File(dir.toFile(), "um.install").exists());
    assertEquals("Glicemia 2 1 6.60 3.30", valore("select descrizione || ' ' || unita_misura || ' ' || decimale || ' '"
        + " || livello_alto || ' ' || livello_basso from t_analisi where id_analisi=3"));
    assertEquals("Emoglobina glicata", valore("select descrizione from t_analisi where id_analisi=4"));
    assertEquals("Ipoglicemizzanti orali", valore("select mapping from t_decodifica where field_name='TRATTAMENTO' and field_value='2'"));
    assertEquals("Notte", valore("select desc_periodo from t_periodo where id_periodo=5"));
    assertEquals("it", valore("select user_locale from cs_juser where user_name='USER'"));

    // A later unit file of 1 restores code 1, no decimals and limits 120 and 60.
    Files.writeString(dir.resolve("um.install"), "1");
    Utility.checkInstallLanguage(ctxt, dir.toString());
    assertEquals("1 0 120.00 60.00", valore("select unita_misura || ' ' || decimale || ' ' || livello_alto || ' '"
        + " || livello_basso from t_analisi where id_analisi=3"));
  }

  @Test
  void cambioTipoUtente()
  {
    Utility.changeUserType(ctxt, "M");
    assertEquals("M", valore("select opt_value from cs_option where opt_name='UTENTE'"));
  }

  @Test
  void passwordTemporaneaEDiSistema()
  {
    // Two hundred runs sample the random generator; each password must be 8 long with at least 3
    // lower-case letters, 2 upper-case letters, 2 digits and 1 of the listed symbols, and no
    // character more than twice.
    for (int i = 0; i < 200; i++)
    {
      String pwd = Utility.genTempPwd();
      assertEquals(8, pwd.length(), pwd);
      assertTrue(pwd.chars().filter(Character::isLowerCase).count() >= 3, pwd);
      assertTrue(pwd.chars().filter(Character::isUpperCase).count() >= 2, pwd);
      assertTrue(pwd.chars().filter(Character::isDigit).count() >= 2, pwd);
      assertTrue(pwd.chars().filter(c -> "@$*_^<>-!()".indexOf(c) >= 0).count() >= 1, pwd);
      assertTrue(pwd.chars().allMatch(c -> pwd.chars().filter(d -> d == c).count() <= 2), pwd);
    }
    // con una sola ripetizione ammessa le scelte rifiutate vengono ripetute fino alla lunghezza
    PasswordGenerator senzaRipetizioni = new PasswordGenerator(20, 1, 1, 1, 1, 1, "@$*_^<>-!()");
    for (int i = 0; i < 50; i++)
      assertEquals(20, senzaRipetizioni.generatePassword().chars().distinct().count());
    String oggi = CSDate.getDate().toString();
    // Built from GLU, the version with its dot removed, and today's month and day as two digits
    // each, taken from the ISO form of the date.
    assertEquals("GLU31" + oggi.substring(5, 7) + oggi.substring(8, 10), Utility.getSysadmPassword("3.1"));
  }

  @Test
  void storicoOPasswordSecondoFlCheckUser()
  {
    // The flag reads 0 when the parameter is missing or not a number.
    assertEquals(0, Utility.getFlCheckUser(cnn));
    DBUtils.execute(cnn, "update t_parametro set valore_str='due' where id_parametro='fl_check_user'", true);
    assertEquals(0, Utility.getFlCheckUser(cnn));
    DBUtils.execute(cnn, "update t_parametro set valore_str='2' where id_parametro='fl_check_user'", true);
    assertEquals(2, Utility.getFlCheckUser(cnn));

    // With flag 2 the encrypted password goes to the history table with today's date and cs_juser
    // gets no password; with flag 1 it is written to cs_juser and the history gets no new row.
    Utility.setUsedPassword(cnn, ws, 1, "cifrata-1", 2);
    assertEquals("1 cifrata-1 " + CSDate.getDate(), valore("select user_id || ' ' || user_passwd || ' ' || data_evento from t_juser_pwd"));
    assertEquals(null, valore("select user_passwd from cs_juser where user_id=1"));

    Utility.setUsedPassword(cnn, ws, 1, "cifrata-2", 1);
    assertEquals("cifrata-2", valore("select user_passwd from cs_juser where user_id=1"));
    assertEquals("1", valore("select count(*) from t_juser_pwd"));

    DBUtils.execute(cnn, "delete from t_parametro where id_parametro='fl_check_user'", true);
    assertEquals(0, Utility.getFlCheckUser(cnn));
  }

  @Test
  void immaginiDeiMarkerENumeri()
  {
    assertEquals("&nbsp;", Utility.getMarkerImage(1, "N", "N", "N", "N", "N", "N"));
    // Each S flag adds one img tag, and the images and their order depend on the first argument as
    // well as on the flags.
    assertEquals("<img src=\"../images/forchetta.gif\" ><img src=\"../images/post_pasto.gif\" >"
        + "<img valign=\"bottom\" src=\"../images/check.png\">",
        Utility.getMarkerImage(1, "S", "N", "S", "N", "S", "N"));
    assertEquals("<img src=\"../images/panino_post.gif\" ><img src=\"../images/panino_pre.gif\">"
        + "<img valign=\"bottom\" src=\"../images/attivita_fisica.gif\"><img valign=\"bottom\" src=\"../images/moon.png\">",
        Utility.getMarkerImage(14, "N", "S", "S", "S", "N", "S"));
    // parseInt trims before parsing and returns the default when the text is not a number.
    assertEquals(12, Utility.parseInt(" 12 ", 7));
    assertEquals(7, Utility.parseInt("dodici", 7));
  }
}
