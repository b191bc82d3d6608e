/*
 * Stand-in for the outside content server, for trying and testing the two client MIDlets on this
 * machine. It listens on 127.0.0.1 only: a socket port and an HTTP port (arguments; defaults 7001
 * and 7002). It answers a login with a start page, each request with a page script built from
 * what was sent, pushes data over the socket, and serves the images named by http URLs in its
 * pages on its HTTP port (GET /img/NAME.png).
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=server.ContentServer -Dexec.args="7001 7002"
 *
 * The protocol (fixed for both client trees):
 *
 * One frame format for both transports and both directions (java.io.DataInput/DataOutput,
 * big-endian):
 *
 *     int32 kind
 *     int32 n, then n bytes: the text, UTF-8
 *     int32 m, then m bytes: binary data (m = 0: none)
 *
 * Client -> server kinds: 0 = login, 1 = request (the client waits for the reply), 2 = post
 * (socket only: no waiting; the reply arrives later like a push).
 * Server -> client kinds: 0 = reply (to a login or request), 1 = push / asynchronous reply to a
 * post (socket only), 2 = error (text = message shown to the user; the call fails).
 *
 * Login text (kind 0): version|account|login|password (account = the client's requestUrl / id
 * argument of login; login/password = the stored credentials, empty when none). The reply text
 * is the start page script. Request text (kind 1/2) is exactly what the client's request()/post()
 * gets ("1|w=h", "15|" keep-alive, "code|vars[|params]"), binary upload in the data part; the
 * reply is a page script in the text, binary data (getData) in the data part.
 *
 * Transports:
 * - socket://HOST:PORT : one persistent TCP connection; frames in both directions. A reader
 *   (driven from update(long) or a thread) hands kind-1 frames to host.sendPayload(text, data).
 * - http://HOST:PORT/ : each call is one POST of a client frame as the body (Content-Type
 *   application/octet-stream); the response body is one server frame. No pushes.
 * Default stand-in ports: socket 127.0.0.1:7001, http 127.0.0.1:7002 (server args: socketPort
 * httpPort). The client's default server list comes from a setting (a resource file shipped with
 * the main code) pointing at those loopback addresses; the code itself names no IP.
 *
 * Page scripts: entries joined by '&', fields by '|'. Short form (12 fields):
 * id|kind|flags|title|k|dismiss|key1Code|key1Label|key2Code|key2Label|icon|data. Long form (16):
 * id|kind|wi|so|srcMenuId|params|pending|title|k|dismiss|key1Code|key1Label|key2Code|key2Label|
 * icon|data. Kinds above 100 are actions whose data is the last field.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ContentServer {
  private static final char CR = 13;
  private final ServerSocket sockets;
  private final HttpServer http;
  /** Texts of all frames received, for tests: "kind:text". */
  public final Vector<String> received = new Vector<String>();

  /** One client: a socket connection, or all HTTP calls together. */
  class Session {
    String account = "";
    String login = "";
    DataOutputStream out;
  }

  private final Session httpSession = new Session();
  /** Set by main: every frame received is logged to stdout. */
  private boolean verbose;

  public ContentServer(int socketPort, int httpPort) throws IOException {
    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    sockets = new ServerSocket(socketPort, 10, loopback);
    http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 10);
    http.createContext("/", this::serveHttp);
  }

  public int socketPort() {
    return sockets.getLocalPort();
  }

  public int httpPort() {
    return http.getAddress().getPort();
  }

  public void start() {
    http.start();
    Thread acceptor = new Thread(() -> {
      while (!sockets.isClosed()) {
        try {
          Socket client = sockets.accept();
          new Thread(() -> serveSocket(client)).start();
        } catch (IOException e) {
          // closed
        }
      }
    });
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public void stop() throws IOException {
    sockets.close();
    http.stop(0);
  }

  public static void main(String[] args) throws IOException {
    int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 7001;
    int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 7002;
    ContentServer server = new ContentServer(socketPort, httpPort);
    server.verbose = true;
    server.start();
    System.out.println("content server stand-in: socket 127.0.0.1:" + socketPort + ", http 127.0.0.1:" + httpPort);
  }

  // ---- transports ----

  static final class Frame {
    int kind;
    String text;
    byte[] data;

    Frame(int kind, String text, byte[] data) {
      this.kind = kind;
      this.text = text;
      this.data = data;
    }
  }

  static Frame read(DataInputStream in) throws IOException {
    int kind = in.readInt();
    byte[] text = new byte[in.readInt()];
    in.readFully(text);
    byte[] data = new byte[in.readInt()];
    in.readFully(data);
    return new Frame(kind, new String(text, "UTF-8"), data.length == 0 ? null : data);
  }

  static void write(DataOutputStream out, Frame f) throws IOException {
    synchronized (out) {
      byte[] text = f.text.getBytes("UTF-8");
      out.writeInt(f.kind);
      out.writeInt(text.length);
      out.write(text);
      out.writeInt(f.data == null ? 0 : f.data.length);
      if (f.data != null) {
        out.write(f.data);
      }
      out.flush();
    }
  }

  private void serveSocket(Socket client) {
    Session session = new Session();
    try {
      DataInputStream in = new DataInputStream(client.getInputStream());
      session.out = new DataOutputStream(client.getOutputStream());
      while (true) {
        Frame f = read(in);
        Frame reply = answer(session, f);
        // A post (kind 2) is answered later, as a push.
        if (f.kind == 2 && reply.kind == 0) {
          reply.kind = 1;
        }
        write(session.out, reply);
      }
    } catch (IOException e) {
      // client gone
    } finally {
      try {
        client.close();
      } catch (IOException e) {
      }
    }
  }

  private void serveHttp(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/img/")) {
        byte[] png = png(path.substring(5).replace(".png", ""), 16);
        if (verbose) {
          System.out.println(time() + " http GET " + path);
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        ex.getResponseBody().write(png);
        return;
      }
      Frame reply = answer(httpSession, read(new DataInputStream(ex.getRequestBody())));
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      write(new DataOutputStream(body), reply);
      ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
      ex.sendResponseHeaders(200, body.size());
      ex.getResponseBody().write(body.toByteArray());
    } catch (IOException e) {
      ex.sendResponseHeaders(400, -1);
    } finally {
      ex.close();
    }
  }

  // ---- pages ----

  private Frame answer(Session s, Frame f) {
    received.add(f.kind + ":" + f.text);
    if (verbose) {
      System.out.println(time() + " " + (s == httpSession ? "http" : "socket") + " kind " + f.kind + ": " + f.text
          + (f.data == null ? "" : " +" + f.data.length + " bytes"));
    }
    String[] p = f.text.split("\\|", -1);
    if (f.kind == 0) {
      s.account = p.length > 1 ? p[1] : "";
      s.login = p.length > 2 ? p[2] : "";
      return new Frame(0, startPage(s), null);
    }
    int code;
    try {
      code = Integer.parseInt(p[0]);
    } catch (NumberFormatException e) {
      return new Frame(2, "Unknown request " + f.text, null);
    }
    return page(s, code, p.length > 1 ? p[1] : "", f);
  }

  private String startPage(Session s) {
    String who = s.login.length() > 0 ? s.login : "guest";
    return join(
        action(110, 0, "30"),
        ticker("Welcome, " + who + "=FFFFFF=0000AA"),
        status(who),
        s12(900, 5, 1, "Stand-in server", 0, 0, 1, "OK", 0, "", "info",
            "Logged in as " + who + (s.account.length() > 0 ? " (account " + s.account + ")" : "") + "."));
  }

  private String home() {
    String rows = "1=Text kinds==info^2=Lists==icon^3=Input==icon^4=Soft keys==icon^5=Bars and menus==icon"
        + "^6=Sound and vibration==sound^7=Timers and properties==icon^8=Server list==icon^9=Cache and images==$logo$"
        + "^10=Local command==icon^11=Optional kinds==excl^12=Account==male^13=Session info==info^14=Push==icon"
        + "^15=Pop two==icon^16=Server error==excl";
    return join(
        s12(100, 33, 1, "Stand-in pages", 0, 0, 200, "Open", 1, "Back", "first", rows),
        s12(100, 1, 1, "Stand-in pages", 0, 0, 200, "Open", 1, "Back", "first", rows),
        s16(11, 30, "1", "", 0, 0, 1, "", 0, 0, -20, "Pages", -40, "More", "",
            "0^1=2EBB03=icon=Pages=Open the page list=0=0^5=0066CC=$logo$=Bars=Bars and menus=0=0"),
        s12(85, 31, 1, "More", 0, 0, 200, "", 1, "", "", "13=Session info=info^14=Push=icon^12=Account=male"),
        ticker("Pages of the stand-in server=FFFFFF=006600"),
        action(114, 0, cacheEntry("$logo$", 1, png("logo", 16))));
  }

  private Frame page(Session s, int code, String vars, Frame f) {
    switch (code) {
      case 1:
        return reply(home());
      case 15:
        return reply(status(s.login.length() > 0 ? s.login : "guest"));
      case 200:
        return demo(s, Integer.parseInt(vars.trim()));
      case 530:
        return reply(pushKeys(vars));
      case 260:
      case 261:
        // The soft-key bars stay until the server closes them.
        return reply(join(action(101, 0, "1"), notice(760, "Soft keys", code == 260 ? "Left key" : "Right key")));
      case 262:
        // closes the bars page: its notice and the progress strip under it
        return reply(action(101, 0, "2"));
      case 536:
        return reply(ticker("Screen size now " + vars.replace('=', 'x') + "=FFFFFF=880000"));
      default:
        break;
    }
    String shown = "You sent code " + code + ": " + unescape(f.text.substring(f.text.indexOf('|') + 1));
    if (f.data != null) {
      shown += CR + "with " + f.data.length + " bytes";
    }
    return reply(notice(700 + code % 100, "Reply", shown));
  }

  private Frame demo(Session s, int n) {
    switch (n) {
      case 1:
        return reply(join(
            s12(301, 15, 1, "Full screen text (15)", 0, 0, 1, "Back", 0, "", "",
                "Kind 15 fills the screen." + CR + "Press Back to see the next kind."),
            s12(302, 11, 1, "Scrolled text (11)", 0, 0, 1, "Back", 0, "", "",
                lines("Line", 30)),
            s12(303, 6, 1, "Text (6)", 0, 0, 1, "Back", 0, "", "", "Kind 6 is a plain text box."),
            s12(304, 5, 1, "Status (5)", 0, 0, 1, "OK", 0, "", "info", "Kind 5 is updated in place."),
            notice(305, "Notice (2)", "Kind 2 is a notice with an icon. Close it to see the other text kinds.")));
      case 2:
        return reply(join(
            s16(311, 7, "1", "fruit", 0, 0, 0, "List (7)", 0, 0, 250, "Pick", 1, "Back", "",
                "Apples^Pears^Plums"),
            s12(312, 1, 1, "Choices (1)", 0, 0, 250, "Pick", 1, "Back", "info",
                "1=Red=on=^2=Green=off=^3=Blue=on=")));
      case 3:
        return reply(join(
            s12(321, 13, 1, "Password (13)", 0, 0, 1, "Cancel", 300, "Send", "", "=12="),
            s12(322, 12, 1, "Your name (12)", 0, 0, 1, "Cancel", 300, "Send", "", "Ann=20=")));
      case 4:
        return reply(join(
            s12(331, 18, 1, "Soft keys (18)", 0, 0, 260, "Yes", 261, "No", "", "Kind 18: choose Yes or No."),
            s12(332, 17, 1, "Soft keys (17)", 0, 0, 260, "Left", 261, "Right", "", "Kind 17: press a soft key.")));
      case 5:
        return reply(join(
            s16(11, 30, "1", "", 0, 0, 1, "", 0, 0, -20, "Pages", -40, "More", "",
                "0^1=2EBB03=icon=Pages=Open the page list=0=0^5=0066CC=$logo$=Bars=Bars and menus=0=0^2=CC6600=info=Lists=Lists=0=0"),
            s12(501, 32, 1, "", 0, 0, 0, "", 0, "", "", "Bars^" + time()),
            ticker("First ticker line=FFFFFF=000000^Second line=FFFF00=000000=1"),
            s12(344, 31, 1, "", 0, 0, 270, "", 1, "", "", "1=Icons=icon^2=Info=info^3=Sound=sound"),
            s12(345, 24, 1, "Working...", 0, 0, 0, "", 0, "", "", "3000"),
            s12(341, 2, 1, "Menus (34, 35)", 0, 0, 262, "Close", -30, "Icons", "info",
                "Left and right open the two attached menus, Icons the icon bar."),
            s12(342, 34, 1, "", 0, 0, 270, "", 0, "", "", "1=First=icon^2=Second=info"),
            s12(343, 35, 1, "", 0, 0, 271, "", 0, "", "", "1=Third=sound^2=Fourth=excl")));
      case 6:
        return new Frame(0, join(
            action(107, 0, "audio/x-wav"),
            action(108, 0, "200=80"),
            action(102, 0, "$beep$"),
            notice(361, "Sound", "A tone plays (107), the phone vibrates (108) and the cached sound plays (102).")),
            wav(660, 300));
      case 7:
        return reply(join(
            action(109, 0, "60"),
            action(110, 0, "30"),
            action(111, 0, "5"),
            action(112, 612, "0=MIDlet-Name^1=microedition.platform^2=fixed")));
      case 8:
        return reply(join(
            action(113, 0, "http://127.0.0.1:" + httpPort() + "/=1=Stand-in HTTP^socket://127.0.0.1:" + socketPort() + "=1=Stand-in socket"),
            notice(381, "Servers", "A second server was added to each list (see Settings, servers).")));
      case 9:
        return reply(join(
            action(114, 0, cacheEntry("$logo$", 1, png("logo", 16)) + "^" + cacheEntry("$sound$", 1, png("sound", 16))
                + "^" + cacheEntry("$beep$", 2, wav(880, 200))),
            s12(391, 1, 1, "Images", 0, 0, 250, "Pick", 1, "Back", "$logo$",
                "1=Cached image==$logo$^2=Pushed on request==$star$^3=From HTTP==http://127.0.0.1:" + httpPort() + "/img/globe.png^4=Cached sound==$beep$")));
      case 10:
        return reply(action(115, 0, "-60=2=" + escape(s12(401, 1, 1, "Opened locally", 0, 0, 250, "Pick", 1, "Back", "",
            "1=One==^2=Two==^3=Three=="))));
      case 11:
        return reply(join(
            s12(411, 14, 1, "Video (14)", 0, 0, 1, "", 0, "", "", ""),
            s12(412, 16, 1, "Browser (16)", 0, 0, 1, "Close", 0, "", "", "x=Kind 16 fell back to a text screen."),
            s12(414, 26, 1, "Player (26)", 0, 0, 1, "", 0, "", "", ""),
            action(116, 0, ""),
            action(117, 0, ""),
            // Last: its fallback sends a request at once. Over HTTP that request shows a progress
            // strip and later pops the top screen, so no screen of this page may come after it.
            s12(413, 19, 1, "Message (19)", 0, 0, 1, "", 250, "", "", "123=hi=19")));
      case 12:
        return reply(join(
            s16(0, 118, "0", "", 0, 0, 0, "", 0, 0, 0, "", 0, "", "", "demo^Demo account^" + table()),
            action(120, 0, "demo=secret"),
            notice(421, "Account", "Account and login stored: the next start logs in silently as demo.")));
      case 13:
        return reply(action(121, 621, "info"));
      case 14:
        if (s.out != null) {
          DataOutputStream out = s.out;
          new Thread(() -> {
            try {
              Thread.sleep(2000);
              write(out, new Frame(1, join(ticker("Pushed at " + time() + "=FFFFFF=AA0000"),
                  notice(441, "Push", "This notice was pushed by the server at " + time() + ".")), null));
            } catch (Exception e) {
              // client gone
            }
          }).start();
          return reply(notice(440, "Push", "A push follows in two seconds."));
        }
        return reply(notice(440, "Push", "Pushes need the socket connection."));
      case 15:
        return reply(action(101, 0, "2"));
      case 16:
        return new Frame(2, "Stand-in server error", null);
      default:
        return reply(notice(499, "Reply", "No page " + n));
    }
  }

  /** Answers the pending-key request: each '$key$' gets an image, $beep$ a sound. */
  private String pushKeys(String keys) {
    StringBuilder b = new StringBuilder();
    for (String key : keys.split(",")) {
      if (key.length() == 0) {
        continue;
      }
      if (b.length() > 0) {
        b.append('^');
      }
      // "$sound$" is the icon the client shows for sound entries, so it must stay an image.
      boolean sound = key.equals("$beep$");
      b.append(cacheEntry(key, sound ? 2 : 1, sound ? wav(880, 200) : png(key.replace("$", ""), 16)));
    }
    return action(114, 0, b.toString());
  }

  // ---- script building ----

  static String s12(int id, int kind, int flags, String title, int k, int dismiss, int key1, String l1, int key2,
      String l2, String icon, String data) {
    return id + "|" + kind + "|" + flags + "|" + title + "|" + k + "|" + dismiss + "|" + key1 + "|" + l1 + "|" + key2
        + "|" + l2 + "|" + icon + "|" + data;
  }

  static String s16(int id, int kind, String wi, String so, int srcMenuId, int params, int pending, String title, int k,
      int dismiss, int key1, String l1, int key2, String l2, String icon, String data) {
    return id + "|" + kind + "|" + wi + "|" + so + "|" + srcMenuId + "|" + params + "|" + pending + "|" + title + "|" + k
        + "|" + dismiss + "|" + key1 + "|" + l1 + "|" + key2 + "|" + l2 + "|" + icon + "|" + data;
  }

  /** An action entry (kinds 101-121); replyCode is the code 112 and 121 answer with. */
  static String action(int kind, int replyCode, String data) {
    return s12(0, kind, 0, "", 0, 0, replyCode, "", 0, "", "", data);
  }

  static String notice(int id, String title, String text) {
    return s16(id, 2, "1", "", 0, 0, 0, title, 0, 0, 1, "Close", 0, "", "info", text);
  }

  static String ticker(String lines) {
    return s12(23, 23, 1, "", 0, 0, 4, "", 0, "", "", lines);
  }

  static String status(String who) {
    return s12(501, 32, 1, "", 0, 0, 0, "", 0, "", "", who + "^" + time());
  }

  static Frame reply(String script) {
    return new Frame(0, script, null);
  }

  static String join(String... entries) {
    return String.join("&", entries);
  }

  static String time() {
    return new SimpleDateFormat("HH:mm:ss").format(new Date());
  }

  static String lines(String word, int n) {
    StringBuilder b = new StringBuilder();
    for (int i = 1; i <= n; i++) {
      b.append(word).append(' ').append(i).append(CR);
    }
    return b.toString();
  }

  /** One code 114 cache entry: key=type=lifetime=frames=repeat=bytes (decimal, '~'-separated). */
  static String cacheEntry(String key, int type, byte[] bytes) {
    StringBuilder b = new StringBuilder(key).append('=').append(type).append("=3600=0=0=");
    for (byte x : bytes) {
      b.append('~').append(x & 255);
    }
    return b.toString();
  }

  static String escape(String s) {
    StringBuilder b = new StringBuilder();
    for (char c : s.toCharArray()) {
      if ("~|&^=".indexOf(c) >= 0) {
        b.append('~').append(String.format("%02X", (int) c));
      } else {
        b.append(c);
      }
    }
    return b.toString();
  }

  static String unescape(String s) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '~' && i + 2 < s.length()) {
        b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        b.append(c);
      }
    }
    return b.toString();
  }

  /**
   * The client's string table (code 118 replaces every entry), read from the client's resource,
   * with the main menu title (entry 72) naming the account.
   */
  static String table() {
    String text = "";
    for (String name : new String[] {"/app/media/ixteza/strings.txt", "/ixteza/messages.txt"}) {
      try (InputStream in = ContentServer.class.getResourceAsStream(name)) {
        if (in != null) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          int c;
          while ((c = in.read()) >= 0) {
            out.write(c);
          }
          text = new String(out.toByteArray(), "UTF-8").trim();
          break;
        }
      } catch (IOException e) {
        // next
      }
    }
    StringBuilder b = new StringBuilder();
    for (String field : text.split("\\|")) {
      field = field.replaceFirst("^\\s+", "");
      if (field.startsWith("72=")) {
        field = "72=Menu (demo)";
      }
      if (field.length() > 0) {
        b.append(b.length() > 0 ? "|" : "").append(field.replace("&", "~26").replace("^", "~5E"));
      }
    }
    return b.toString();
  }

  // ---- media ----

  /** A small generated PNG: a coloured disc with the name's first letter. */
  static byte[] png(String name, int size) {
    try {
      BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 255) / 255f, 0.7f, 0.9f)));
      g.fillOval(0, 0, size - 1, size - 1);
      g.setColor(Color.WHITE);
      g.drawString(name.length() > 0 ? name.substring(0, 1).toUpperCase() : "?", size / 3, size * 3 / 4);
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "png", out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A short sine tone as an 8 kHz 8-bit mono WAV. */
  static byte[] wav(int hz, int ms) {
    int n = 8 * ms;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    try {
      out.writeBytes("RIFF");
      out.writeInt(Integer.reverseBytes(36 + n));
      out.writeBytes("WAVEfmt ");
      out.writeInt(Integer.reverseBytes(16));
      out.writeShort(Short.reverseBytes((short) 1));
      out.writeShort(Short.reverseBytes((short) 1));
      out.writeInt(Integer.reverseBytes(8000));
      out.writeInt(Integer.reverseBytes(8000));
      out.writeShort(Short.reverseBytes((short) 1));
      out.writeShort(Short.reverseBytes((short) 8));
      out.writeBytes("data");
      out.writeInt(Integer.reverseBytes(n));
      for (int i = 0; i < n; i++) {
        out.write(128 + (int) (90 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return b.toByteArray();
  }
}
