package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import ixteza.BrowserMidlet;

/**
 * Static string, resource and factory helpers. Values that must survive script splitting are
 * escaped as the escape character followed by two hex digits of the character code.
 */
public final class StringUtil {
  private static final String SEPARATORS = "|&^=~";

  static {
    Static.regClass(6);
    cinitclone();
  }

  /**
   * Splits on sep, keeping empty fields including a trailing one; "" gives no fields.
   */
  public static String[] split(String s, char sep) {
    return splitLimited(s, sep, Integer.MAX_VALUE);
  }

  /**
   * As split, with at most max fields; the last one keeps the rest of the text.
   */
  public static String[] splitLimited(String s, char sep, int max) {
    if (s.length() == 0) {
      return new String[0];
    }
    Vector parts = new Vector();
    int start = 0;
    int pos;
    while (parts.size() < max - 1 && (pos = s.indexOf(sep, start)) >= 0) {
      parts.addElement(s.substring(start, pos));
      start = pos + 1;
    }
    parts.addElement(s.substring(start));
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  public static String escape(String s, char esc) {
    StringBuffer out = new StringBuffer(s.length() + 8);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == esc || SEPARATORS.indexOf(c) >= 0) {
        out.append(esc);
        if (c < 16) {
          out.append('0');
        }
        out.append(Integer.toHexString(c).toUpperCase());
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  public static String unescape(String s, char esc) {
    StringBuffer out = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == esc && i + 2 < s.length()) {
        out.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Byte values in decimal separated by sep, for example "~137~80~78"; empty fields are skipped.
   */
  public static byte[] decodeBytes(String s, char sep) {
    String[] parts = split(s, sep);
    ByteArrayOutputStream out = new ByteArrayOutputStream(parts.length);
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].length() > 0) {
        out.write(Integer.parseInt(parts[i]));
      }
    }
    return out.toByteArray();
  }

  /**
   * "index=escapedValue" fields into a table of n entries; missing indices stay null.
   */
  public static String[] parseTable(String s, int n, char fieldSep, char keySep, char esc) {
    String[] table = new String[n];
    String[] fields = split(s, fieldSep);
    for (int i = 0; i < fields.length; i++) {
      String[] pair = splitLimited(fields[i], keySep, 2);
      if (pair.length == 2) {
        int index = Integer.parseInt(pair[0].trim());
        if (index >= 0 && index < n) {
          table[index] = unescape(pair[1], esc);
        }
      }
    }
    return table;
  }

  /**
   * The string table "messages.txt" next to the MIDlet class (one "index=value" line per entry),
   * overlaid with the table Settings.saveAccount stored; account and second get the two stored
   * account parts.
   */
  public static String[] loadMessages(Class owner, StringBuffer account, StringBuffer second, int n) {
    String text = "";
    try {
      InputStream in = owner.getResourceAsStream("messages.txt");
      ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
      int c;
      while ((c = in.read()) >= 0) {
        out.write(c);
      }
      in.close();
      text = new String(out.toByteArray(), "UTF-8");
    } catch (Exception e) {
    }
    String[] table = parseTable(text, n, '\n', '=', '~');
    String[] stored = Settings.loadAccount();
    String[] overrides = parseTable(stored[2], n, '|', '=', '~');
    for (int i = 0; i < n; i++) {
      if (overrides[i] != null) {
        table[i] = overrides[i];
      } else if (table[i] == null) {
        table[i] = "";
      }
    }
    account.append(stored[0]);
    second.append(stored[1]);
    return table;
  }

  public static String appProperty(BrowserMidlet session, String name, String def) {
    String value = session.getAppProperty(name);
    return value == null ? def : value;
  }

  public static Image loadImage(String name) {
    try {
      return Image.createImage("/" + name + ".png");
    } catch (IOException e) {
      return null;
    }
  }

  public static Object createCanvas() {
    return new AppCanvas();
  }

  /**
   * The socket connection, or null where the platform has no socket connections.
   */
  public static ProtocolHandler createSocketHandler() {
    try {
      Class.forName("javax.microedition.io.SocketConnection");
      return new SocketHandler();
    } catch (Exception e) {
      return null;
    }
  }

  public static SoundPlayer createSoundPlayer() {
    return new SoundPlayer();
  }

  /**
   * The optional screens are loaded by class name and need the MIDP 2 profile.
   */
  public static boolean optionalApisEnabled() {
    String profiles = System.getProperty("microedition.profiles");
    return profiles != null && profiles.indexOf("MIDP-2") >= 0;
  }

  /**
   * The server's resource stamp changed: the record cache and the cached images are dropped, so
   * they are fetched again.
   */
  public static void handleVersionChange() {
    RecordCache.close();
    try {
      RecordStore.deleteRecordStore("CachedObjects");
    } catch (Exception e) {
    }
    RecordCache.cinitclone();
    AnimatedSprite.clearCache();
  }

  public static void cinitclone() {
  }

  public static void clears() {
  }
}
