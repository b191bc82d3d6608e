package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;


/**
 * The HTTP connection: each call is one POST whose body is the client frame and
 * whose response body is the server frame. HTTP brings no pushes.
 */
public class HttpHandler extends ProtocolHandler {
  private static String method;
  private static String contentType;

  static {
    Static.regClass(9);
    cinitclone();
  }

  protected int exchange(String url, int kind, String text, byte[] attachment, StringBuffer out, int timeout)
      throws IOException {
    HttpConnection conn = (HttpConnection) Connector.open(url);
    try {
      conn.setRequestMethod(method);
      conn.setRequestProperty("Content-Type", contentType);
      DataOutputStream os = conn.openDataOutputStream();
      writeFrame(os, kind, text, attachment);
      os.close();
      DataInputStream is = conn.openDataInputStream();
      Object[] frame = readFrame(is);
      is.close();
      out.append((String) frame[1]);
      this.data = frame[2];
      return ((Integer) frame[0]).intValue();
    } finally {
      conn.close();
    }
  }

  public static void cinitclone() {
    method = HttpConnection.POST;
    contentType = "application/octet-stream";
  }

  public static void clears() {
    method = null;
    contentType = null;
  }
}
