package app.media;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Persistent settings, one record per value in the record store "Settings". open reads them and
 * every setter writes its record at once; a missing record gives the default.
 */
public final class Config {
  private static final int URLS = 0;
  private static final int TIMINGS = 1;
  private static final int SETTINGS = 2;
  private static final int LOGIN = 3;
  private static final int PASSWORD = 4;
  private static final int REQUEST = 5;
  private static final int RESPONSE = 6;
  private static final int TABLE = 7;
  private static final int COUNT = 8;

  private static RecordStore store;
  private static String[] values;

  static {
    Static.regClass(7);
    cinitclone();
  }

  /**
   * Field order partialRepaint|soundEnabled|fontSize|fontFace|httpMode|reverseOrder|vibrationEnabled; the server
   * list comes from the bundled /servers.txt.
   */
  private static String[] defaults() {
    return new String[] { readResource("/servers.txt"), "0", "false|true|0|0|false|false|true",
        "", "", "", "", "" };
  }

  private static String readResource(String name) {
    try {
      InputStream in = Config.class.getResourceAsStream(name);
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

  public static void close() {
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

  public static String getUrls() {
    return values[URLS];
  }

  public static void setUrls(String urls) {
    write(URLS, urls);
  }

  public static String getTimings() {
    return values[TIMINGS];
  }

  public static void setTimings(String timings) {
    write(TIMINGS, timings);
  }

  public static String getSettings() {
    return values[SETTINGS];
  }

  public static void setSettings(String settings) {
    write(SETTINGS, settings);
  }

  public static String getUserId() {
    return values[LOGIN];
  }

  public static String getPassword() {
    return values[PASSWORD];
  }

  /**
   * Stores the credentials that code 120 sends as "login=password".
   */
  public static void putSetting(String login, String password) {
    write(LOGIN, login);
    write(PASSWORD, password);
  }

  /**
   * Keeps the code 118 parts and the string table overrides ("index=value|...").
   */
  public static void save(String request, String response, String table) {
    write(REQUEST, request);
    write(RESPONSE, response);
    write(TABLE, table);
  }

  /**
   * The values saved by save, in its argument order.
   */
  public static String[] getSaved() {
    return new String[] { values[REQUEST], values[RESPONSE], values[TABLE] };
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
