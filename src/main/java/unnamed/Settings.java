package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * The settings store: one record per value in the record store "Settings". open reads them and
 * every setter writes its record at once; a missing record gives the default.
 */
public final class Settings {
  private static final int URLS = 0;
  private static final int TIMINGS = 1;
  private static final int OPTIONS = 2;
  private static final int LOGIN = 3;
  private static final int PASSWORD = 4;
  private static final int ACCOUNT = 5;
  private static final int SECOND = 6;
  private static final int TABLE = 7;
  private static final int COUNT = 8;

  private static RecordStore store;
  private static String[] values;

  static {
    Static.regClass(7);
    cinitclone();
  }

  /**
   * Options are partialRepaint|sound|fontSize|fontFace|http|rtl|vibration; the server list comes from
   * the bundled /servers.txt.
   */
  private static String[] defaults() {
    return new String[] { readResource("/servers.txt"), "0", "false|true|0|0|false|false|true",
        "", "", "", "", "" };
  }

  private static String readResource(String name) {
    try {
      InputStream in = Settings.class.getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream(256);
      int c;
      while ((c = in.read()) >= 0) {
        out.write(c);
      }
      in.close();
      return new String(out.toByteArray(), "UTF-8").trim();
    } catch (Exception e) {
      return "";
    }
  }

  public static void open() {
    values = defaults();
    try {
      store = RecordStore.openRecordStore("Settings", true);
      for (int i = 0; i < COUNT && i < store.getNumRecords(); i++) {
        byte[] record = store.getRecord(i + 1);
        // an empty record (added to fill a lower slot) keeps the default
        if (record != null) {
          values[i] = new String(record, "UTF-8");
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Everything is already written by the setters, so this only closes the store.
   */
  public static void flush() {
    try {
      store.closeRecordStore();
    } catch (Exception e) {
    }
    store = null;
  }

  /**
   * Records are numbered from 1 in slot order, so missing lower slots are added first.
   */
  private static void write(int slot, String value) {
    values[slot] = value;
    try {
      while (store.getNumRecords() <= slot) {
        store.addRecord(null, 0, 0);
      }
      byte[] record = value.getBytes("UTF-8");
      store.setRecord(slot + 1, record, 0, record.length);
    } catch (Exception e) {
    }
  }

  public static String loadUrlSettings() {
    return values[URLS];
  }

  public static void saveUrlSettings(String urls) {
    write(URLS, urls);
  }

  public static String loadTimings() {
    return values[TIMINGS];
  }

  public static void saveTimings(String timings) {
    write(TIMINGS, timings);
  }

  public static String loadOptions() {
    return values[OPTIONS];
  }

  public static void saveOptions(String options) {
    write(OPTIONS, options);
  }

  public static String loadLogin() {
    return values[LOGIN];
  }

  public static String loadPassword() {
    return values[PASSWORD];
  }

  /**
   * Stores the credentials that code 120 hands over, for a silent login at the next start.
   */
  public static void saveLogin(String login, String password) {
    write(LOGIN, login);
    write(PASSWORD, password);
  }

  /**
   * Keeps the code 118 account parts and the string table overrides ("index=value|...").
   */
  public static void saveAccount(String account, String second, String table) {
    write(ACCOUNT, account);
    write(SECOND, second);
    write(TABLE, table);
  }

  /**
   * The values saved by saveAccount, in its argument order.
   */
  static String[] loadAccount() {
    return new String[] { values[ACCOUNT], values[SECOND], values[TABLE] };
  }

  public static void cinitclone() {
    store = null;
    values = defaults();
  }

  public static void clears() {
    store = null;
    values = null;
  }
}
