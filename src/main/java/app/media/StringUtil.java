package app.media;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.media.ixteza.PageLoader;

/**
 * Static string, resource and factory helpers. Values that must survive script splitting are
 * escaped as the escape character followed by two hex digits of the character code.
 */
public final class StringUtil {
  private static final String SEPARATORS = "|&^=~";
  /** Result of the optional API probe: 0 not probed yet, 1 available, 2 not available. */
  private static int optionalApis;

  static {
    Static.regClass(6);
    cinitclone();
  }

  /**
   * Splits on sep, keeping empty fields including a trailing one; "" gives no fields.
   */
  public static String[] split(String s, char sep) {
    return split(s, sep, Integer.MAX_VALUE);
  }

  /**
   * As split(String, char), with at most max fields; the last one keeps the rest of the text.
   */
  public static String[] split(String s, char sep, int max) {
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
    if (s.indexOf(esc) < 0) {
      return s;
    }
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
   * Decodes byte values written in decimal and separated by sep, for example "~137~80~78";
   * empty fields are skipped.
   */
  public static byte[] parseBytes(String s, char sep) {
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
   * Parses "index=escapedValue" fields into a table of n entries; missing indices stay null.
   */
  public static String[] decodeStrings(String s, int n, char fieldSep, char keySep, char esc) {
    String[] table = new String[n];
    String[] fields = split(s, fieldSep);
    for (int i = 0; i < fields.length; i++) {
      String[] pair = split(fields[i], keySep, 2);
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
   * Loads the string table "strings.txt" next to the MIDlet class, applies the overrides that
   * Config.save stored and puts the two stored code 118 parts into request and response.
   */
  public static String[] loadMessages(Class midletClass, StringBuffer request, StringBuffer response, int n) {
    String text = "";
    try {
      InputStream in = midletClass.getResourceAsStream("strings.txt");
      ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
      int c;
      while ((c = in.read()) >= 0) {
        out.write(c);
      }
      in.close();
      text = new String(out.toByteArray(), "UTF-8");
    } catch (Exception e) {
    }
    String[] table = decodeStrings(text, n, '|', '=', '~');
    String[] saved = Config.getSaved();
    String[] overrides = decodeStrings(saved[2], n, '|', '=', '~');
    for (int i = 0; i < n; i++) {
      if (overrides[i] != null) {
        table[i] = overrides[i];
      } else if (table[i] == null) {
        table[i] = "";
      }
    }
    request.append(saved[0]);
    response.append(saved[1]);
    return table;
  }

  public static Image loadImage(String name) {
    try {
      return Image.createImage("/" + name + ".png");
    } catch (Exception e) {
      return Image.createImage(1, 1);
    }
  }

  public static Object createCanvas() {
    return new AppCanvas();
  }

  /**
   * The socket transport, or null where the platform has no socket connections.
   */
  public static Updatable createSocketConnection() {
    try {
      Class.forName("javax.microedition.io.SocketConnection");
      return new Network();
    } catch (Exception e) {
      return null;
    }
  }

  public static SoundPlayer createSoundPlayer() {
    return new SoundPlayer();
  }

  /**
   * The optional screens need a MIDP 2 profile; the probe runs once.
   */
  public static boolean supportsOptionalApis() {
    if (optionalApis == 0) {
      String profiles = System.getProperty("microedition.profiles");
      optionalApis = profiles != null && profiles.indexOf("MIDP-2") >= 0 ? 1 : 2;
    }
    return optionalApis == 1;
  }

  /**
   * An application (JAD) property, or def when it is not set.
   */
  public static String lookup(PageLoader host, String name, String def) {
    String value = host.getAppProperty(name);
    return value == null ? def : value;
  }

  /**
   * Drops the cached resources (the record store and the image cache), so they are fetched again.
   */
  public static void reloadResources() {
    RecordCache.closeStore();
    try {
      RecordStore.deleteRecordStore("CachedObjects");
    } catch (Exception e) {
    }
    RecordCache.cinitclone();
    ImageCache.clearCache();
  }

  public static void cinitclone() {
    optionalApis = 0;
  }

  public static void clears() {
    optionalApis = 0;
  }
}
