/*
 * Socket transport: one persistent connection to the first enabled socket server that accepts
 * (fastest first). Logins and requests wait for their reply; posts only send, and their replies
 * arrive later as pushes. Pushes read while a call waits, or found by update, are handed to the
 * host in arrival order from update.
 */
package app.media;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class Network extends Updatable {
  private StreamConnection socket;
  private DataInputStream input;
  private DataOutputStream output;
  /** Time of the last frame received (or of opening). */
  private long lastReceived;
  /** Set while a call waits for its reply, so update does not block the UI thread. */
  private volatile boolean busy;
  /** Pushes not yet handed to the host: text, data, text, data, ... */
  private Vector pushes = new Vector();

  public Network() {
    group = 1;
  }

  private void open() throws IOException {
    if (socket != null) {
      return;
    }
    int[] order = serverOrder();
    for (int i = 0; i < order.length; i++) {
      try {
        socket = (StreamConnection) Connector.open(urls[group][order[i]]);
        input = socket.openDataInputStream();
        output = socket.openDataOutputStream();
        current = order[i];
        lastReceived = System.currentTimeMillis();
        return;
      } catch (Exception e) {
        close();
      }
    }
    throw new IOException();
  }

  public int login(String unused, String version, StringBuffer out, String id, boolean interactive) {
    // A login always starts on a new connection.
    close();
    return super.login(unused, version, out, id, interactive);
  }

  protected int call(int kind, String text, byte[] upload, StringBuffer out) {
    busy = true;
    try {
      synchronized (this) {
        long start = System.currentTimeMillis();
        open();
        writeFrame(output, kind, text, upload);
        while (true) {
          readFrame(input);
          lastReceived = System.currentTimeMillis();
          if (frameKind != 1) {
            break;
          }
          pushes.addElement(frameText);
          pushes.addElement(frameData);
        }
        timeout = System.currentTimeMillis() - start;
        host.recordTiming(current, timeout);
        return answer(out);
      }
    } catch (Exception e) {
      close();
      return NO_CONNECTION;
    } finally {
      busy = false;
    }
  }

  public synchronized int post(int unused, String msg, byte[] upload) {
    try {
      open();
      writeFrame(output, 2, msg, upload);
      return OK;
    } catch (Exception e) {
      close();
      return NO_CONNECTION;
    }
  }

  public synchronized void close() {
    try {
      if (input != null) {
        input.close();
      }
      if (output != null) {
        output.close();
      }
      if (socket != null) {
        socket.close();
      }
    } catch (Exception e) {
    }
    socket = null;
    input = null;
    output = null;
  }

  /**
   * Reads what has arrived and hands the pushes to the host; an error frame outside a call is
   * reported. A connection silent for longer than refreshMs is taken as dead and closed, so the
   * next call opens a new one.
   */
  public void update(long refreshMs) {
    if (busy) {
      return;
    }
    String error = null;
    synchronized (this) {
      try {
        while (input != null && input.available() > 0) {
          readFrame(input);
          lastReceived = System.currentTimeMillis();
          if (frameKind == 2) {
            error = frameText;
          } else {
            pushes.addElement(frameText);
            pushes.addElement(frameData);
          }
        }
        if (input != null && System.currentTimeMillis() - lastReceived > refreshMs) {
          close();
        }
      } catch (Exception e) {
        close();
      }
    }
    while (pushes.size() > 1) {
      String text = (String) pushes.elementAt(0);
      byte[] data = (byte[]) pushes.elementAt(1);
      pushes.removeElementAt(0);
      pushes.removeElementAt(0);
      host.sendPayload(text, data);
    }
    if (error != null) {
      reportError(REFUSED, error);
    }
  }
}
