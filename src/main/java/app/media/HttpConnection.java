/*
 * HTTP transport: each call is one POST whose body is a client frame and whose response body is
 * one server frame. It is tried on the enabled HTTP servers, fastest first, until one answers.
 * There are no pushes, so update has nothing to do.
 */
package app.media;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;

public class HttpConnection extends Updatable {
  /** Request method and body type of every call. */
  private static String method;
  private static String contentType;

  static {
    Static.regClass(9);
    cinitclone();
  }

  public HttpConnection() {
    group = 0;
  }

  protected int call(int kind, String text, byte[] upload, StringBuffer out) {
    int[] order = serverOrder();
    for (int i = 0; i < order.length; i++) {
      javax.microedition.io.HttpConnection http = null;
      DataOutputStream output = null;
      DataInputStream input = null;
      long start = System.currentTimeMillis();
      try {
        http = (javax.microedition.io.HttpConnection) Connector.open(urls[group][order[i]]);
        http.setRequestMethod(method);
        http.setRequestProperty("Content-Type", contentType);
        output = http.openDataOutputStream();
        writeFrame(output, kind, text, upload);
        input = http.openDataInputStream();
        readFrame(input);
        current = order[i];
        timeout = System.currentTimeMillis() - start;
        host.recordTiming(current, timeout);
        return answer(out);
      } catch (Exception e) {
        // This server did not answer: the next one is tried.
      } finally {
        try {
          if (output != null) {
            output.close();
          }
          if (input != null) {
            input.close();
          }
          if (http != null) {
            http.close();
          }
        } catch (Exception e) {
        }
      }
    }
    return NO_CONNECTION;
  }

  public void close() {
    current = -1;
  }

  public void update(long refreshMs) {
  }

  public static void cinitclone() {
    method = javax.microedition.io.HttpConnection.POST;
    contentType = "application/octet-stream";
  }

  public static void clears() {
    method = null;
    contentType = null;
  }
}
