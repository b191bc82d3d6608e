/*
 * Base of the two transports (HttpConnection, Network). Both speak one frame format in both
 * directions: int kind, int n + n bytes of UTF-8 text, int m + m bytes of binary data. The client
 * sends kind 0 (login), 1 (request) and 2 (post); the server answers with kind 0 (reply), 1 (push
 * or late reply to a post) and 2 (error, text shown to the user). Every call returns 111 on
 * success, otherwise the string table index of the failure text.
 */
package app.media;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.media.ixteza.PageLoader;

public abstract class Updatable {
  /** Result of a call that got its reply. */
  public static final int OK = 111;
  /** No server of the list could be reached, or the connection broke. */
  public static final int NO_CONNECTION = 33;
  /** The server answered with an error frame; its text is the message. */
  public static final int REFUSED = 34;

  /** Bytes sent and received by all connections of this run (frames included), for getInfo. */
  private static long bytesSent;
  private static long bytesReceived;

  protected PageLoader host;
  protected String[] messages;
  protected String[][] urls;
  protected boolean[][] enabled;
  /** Server list used: 0 HTTP, 1 socket. */
  protected int group;
  /** Slot in urls[group] of the server that answered last, or -1. */
  protected int current = -1;
  /** Duration in ms of the last exchange; the host shows it as the length of an upload. */
  public long timeout = 8000L;
  private Object data;

  /** Kind, text and data of the last frame read by readFrame. */
  protected int frameKind;
  protected String frameText;
  protected byte[] frameData;

  static {
    Static.regClass(10);
    cinitclone();
  }

  public void init(PageLoader host, String[] messages) {
    this.host = host;
    this.messages = messages;
  }

  /** Each transport uses its own list (group), whichever mode the host is in. */
  public void setServers(String[][] urls, boolean[][] enabled, boolean httpMode) {
    this.urls = urls;
    this.enabled = enabled;
  }

  /** Sends text with kind and data, puts the reply text in out and its data in getData. */
  protected abstract int call(int kind, String text, byte[] upload, StringBuffer out);

  public int login(String unused, String version, StringBuffer out, String id, boolean interactive) {
    return call(0, version + "|" + id + "|" + Config.getUserId() + "|" + Config.getPassword(), null, out);
  }

  public int request(int unused, StringBuffer inOut, byte[] upload) {
    String text = inOut.toString();
    inOut.delete(0, inOut.length());
    return call(1, text, upload, inOut);
  }

  /** Without pushes (HTTP) a post is a request whose reply goes straight to the host. */
  public int post(int unused, String msg, byte[] upload) {
    StringBuffer reply = new StringBuffer();
    int result = call(1, msg, upload, reply);
    if (result == OK) {
      Object replyData = data;
      data = null;
      host.sendPayload(reply.toString(), (byte[]) replyData);
    }
    return result;
  }

  public Object getData() {
    return data;
  }

  public void setData(Object data) {
    this.data = data;
  }

  /**
   * Shows the failure as the host's error notice (local command -117 run through a code 115
   * entry; the notice unescapes the text); an empty text is replaced by the string table entry
   * that the code names.
   */
  public void reportError(int code, String text) {
    if (text == null || text.length() == 0) {
      text = messages[code];
    }
    host.sendPayload("0|115|0||0|0|0||0|||-117=" + StringUtil.escape(text, '~') + "=", null);
  }

  public abstract void close();

  /** Server, traffic and last time: "url bytesSent/bytesReceived timeMs". */
  public String getInfo() {
    return (current < 0 ? "" : urls[group][current]) + " " + bytesSent + "/" + bytesReceived + " " + timeout;
  }

  public abstract void update(long refreshMs);

  /**
   * Enabled slots of urls[group], fastest first by the host's recorded times; a slot without a
   * time yet (0) comes first, so each server gets measured.
   */
  protected int[] serverOrder() {
    String[] list = urls[group];
    int[] order = new int[list.length];
    int n = 0;
    for (int i = 0; i < list.length; i++) {
      if (enabled[group][i] && list[i] != null && list[i].length() > 0) {
        int j = n++;
        while (j > 0 && host.getTiming(order[j - 1]) > host.getTiming(i)) {
          order[j] = order[j - 1];
          j--;
        }
        order[j] = i;
      }
    }
    int[] result = new int[n];
    System.arraycopy(order, 0, result, 0, n);
    return result;
  }

  /** Takes the last frame read as the answer: 111 for a reply, REFUSED for an error frame. */
  protected int answer(StringBuffer out) {
    out.append(frameText);
    if (frameKind == 2) {
      return REFUSED;
    }
    data = frameData;
    return OK;
  }

  protected static void writeFrame(DataOutputStream out, int kind, String text, byte[] upload) throws IOException {
    byte[] bytes = text.getBytes("UTF-8");
    int length = upload == null ? 0 : upload.length;
    out.writeInt(kind);
    out.writeInt(bytes.length);
    out.write(bytes);
    out.writeInt(length);
    if (length > 0) {
      out.write(upload);
    }
    out.flush();
    bytesSent += 12 + bytes.length + length;
  }

  protected void readFrame(DataInputStream in) throws IOException {
    frameKind = in.readInt();
    byte[] bytes = new byte[in.readInt()];
    in.readFully(bytes);
    frameText = new String(bytes, "UTF-8");
    int length = in.readInt();
    frameData = null;
    if (length > 0) {
      frameData = new byte[length];
      in.readFully(frameData);
    }
    bytesReceived += 12 + bytes.length + length;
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
