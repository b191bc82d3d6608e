package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import ixteza.BrowserMidlet;

/**
 * The connection to the content server. Every call is one frame each way:
 * int kind, int length + UTF-8 text, int length + binary data. HttpHandler carries the frames over
 * HTTP, SocketHandler over one persistent socket that also brings pushes.
 */
public abstract class ProtocolHandler {
  // Result codes: 111 is what BrowserMidlet takes as success; a failure code is the index of its
  // text in the string table.
  public static final int successCode = 111;
  // No server of the list could be reached, or the link broke.
  protected static final int failureCode = 33;
  // The server answered with an error frame; its text goes to handleError.
  protected static final int refusedCode = 34;
  // Seconds a login waits for its reply (requests get theirs from the caller).
  protected static final int loginTimeout = 11;
  // Bytes sent and received by all connections of this run, frames included (getSessionInfo).
  private static long bytesSent;
  private static long bytesReceived;

  // Progress length for a request that uploads data: the duration of the last such request.
  public long estimatedTime = 8100L;
  protected BrowserMidlet session;
  protected String[] messages;
  private String[][] urls;
  private boolean[][] enabled;
  private boolean http;
  // Index of the server in use in the current list, -1 before a login.
  protected int slot = -1;
  protected Object data;

  static {
    Static.regClass(10);
    cinitclone();
  }

  public void init(BrowserMidlet session, String[] messages) {
    this.session = session;
    this.messages = messages;
  }

  // [0] holds the HTTP servers, [1] the socket servers; the flags mark the enabled ones.
  public void setUrls(String[][] urls, boolean[][] enabled, boolean http) {
    this.urls = urls;
    this.enabled = enabled;
    this.http = http;
  }

  // Sends version|account|login|password (the stored credentials); the reply is the start page
  // script. The first argument (always "") and interactive are not used by the connection.
  public int login(String unused, String version, StringBuffer out, String account, boolean interactive) {
    disconnect();
    this.slot = -1;
    return call(0, version + '|' + account + '|' + Settings.loadLogin() + '|' + Settings.loadPassword(), null,
        out, loginTimeout);
  }

  // The buffer holds the request and receives the reply script.
  public int request(int timeout, StringBuffer buffer, byte[] attachment) {
    String text = buffer.toString();
    buffer.delete(0, buffer.length());
    return call(1, text, attachment, buffer, timeout);
  }

  // A post without waiting; over HTTP the reply is handed over at once, as a push would be.
  public int send(int timeout, String text, byte[] attachment) {
    StringBuffer reply = new StringBuffer(text);
    int result = request(timeout, reply, attachment);
    if (result == successCode) {
      Object payload = getData();
      setData(null);
      this.session.sendPayload(reply.toString(), (byte[]) payload);
    }
    return result;
  }

  public Object getData() {
    return this.data;
  }

  public void setData(Object data) {
    this.data = data;
  }

  // Shows the server's message, or the connection failure text, as an error notice (-117).
  public void handleError(int code, String text) {
    if (text.length() == 0) {
      text = this.messages[code];
    }
    this.session.sendPayload("0|115|0||0|0|0||0|||-117=" + text + "=", null);
  }

  public void disconnect() {}

  // Server in use, traffic and the last response time: "url sent/received ms".
  public String getSessionInfo() {
    if (this.slot < 0) {
      return " " + bytesSent + "/" + bytesReceived + " 0";
    }
    return this.urls[this.http ? 0 : 1][this.slot] + " " + bytesSent + "/" + bytesReceived + " "
        + this.session.getResponseTime(this.slot);
  }

  public void update(long tickDelay) {}

  // Sends one frame and reads the reply frame; kind 0 (login) opens the link. Throws when the server
  // cannot be reached or does not answer in time.
  protected abstract int exchange(String url, int kind, String text, byte[] attachment, StringBuffer out, int timeout)
      throws IOException;

  // A login tries the enabled servers, fastest first (untimed ones count as fastest, so each gets
  // measured); a request goes to the server in use. Each answer is timed for its server slot.
  private int call(int kind, String text, byte[] attachment, StringBuffer out, int timeout) {
    int list = this.http ? 0 : 1;
    int count = this.urls[list].length;
    boolean[] tried = new boolean[count];
    for (int n = 0; n < count; n++) {
      int s = this.slot;
      if ((kind == 0) || (s < 0)) {
        s = -1;
        for (int i = 0; i < count; i++) {
          if (this.enabled[list][i] && !tried[i]
              && ((s < 0) || (this.session.getResponseTime(i) < this.session.getResponseTime(s)))) {
            s = i;
          }
        }
      } else if (n > 0) {
        s = -1;
      }
      if (s < 0) {
        break;
      }
      tried[s] = true;
      long start = System.currentTimeMillis();
      try {
        out.delete(0, out.length());
        int reply = exchange(this.urls[list][s], kind, text, attachment, out, timeout);
        long elapsed = System.currentTimeMillis() - start;
        this.slot = s;
        this.session.recordResponseTime(s, elapsed);
        if (attachment != null) {
          this.estimatedTime = elapsed + 100L;
        }
        return reply == 2 ? refusedCode : successCode;
      } catch (Exception e) {
        disconnect();
      }
    }
    this.slot = -1;
    return failureCode;
  }

  // The frame is built first and written in one piece, so the socket sends it as one packet.
  protected static void writeFrame(DataOutputStream out, int kind, String text, byte[] attachment) throws IOException {
    byte[] bytes = text.getBytes("UTF-8");
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(12 + bytes.length);
    DataOutputStream frame = new DataOutputStream(buffer);
    frame.writeInt(kind);
    frame.writeInt(bytes.length);
    frame.write(bytes);
    frame.writeInt(attachment == null ? 0 : attachment.length);
    if (attachment != null) {
      frame.write(attachment);
    }
    out.write(buffer.toByteArray());
    out.flush();
    bytesSent += buffer.size();
  }

  // Returns {Integer kind, String text, byte[] data or null}.
  protected static Object[] readFrame(DataInputStream in) throws IOException {
    int kind = in.readInt();
    byte[] bytes = new byte[in.readInt()];
    in.readFully(bytes);
    byte[] payload = null;
    int m = in.readInt();
    if (m > 0) {
      payload = new byte[m];
      in.readFully(payload);
    }
    bytesReceived += 12 + bytes.length + m;
    return new Object[] { new Integer(kind), new String(bytes, "UTF-8"), payload };
  }

  public static void cinitclone() {
    bytesSent = 0L;
    bytesReceived = 0L;
  }

  public static void clears() {
    bytesSent = 0L;
    bytesReceived = 0L;
  }
}
