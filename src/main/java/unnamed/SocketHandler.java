package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;


/**
 * The socket connection: one persistent link opened by the login. A reader thread takes the replies
 * for the waiting call and keeps the pushes (kind 1) until update hands them to the session.
 */
public class SocketHandler extends ProtocolHandler implements Runnable {
  private StreamConnection conn;
  private DataInputStream in;
  private DataOutputStream out;
  private Object[] reply;
  private volatile boolean waiting;
  private volatile boolean lost;
  private final Vector pushes = new Vector();
  private long lastSent;

  protected int exchange(String url, int kind, String text, byte[] attachment, StringBuffer buffer, int timeout)
      throws IOException {
    if (kind == 0) {
      open(url);
    }
    Object[] frame;
    synchronized (this) {
      this.reply = null;
      this.waiting = true;
      try {
        write(kind, text, attachment);
        long end = System.currentTimeMillis() + timeout * 1000L;
        long left;
        while ((this.reply == null) && (this.in != null) && ((left = end - System.currentTimeMillis()) > 0L)) {
          wait(left);
        }
      } catch (InterruptedException e) {
      } finally {
        this.waiting = false;
      }
      frame = this.reply;
      this.reply = null;
    }
    if (frame == null) {
      throw new IOException();
    }
    buffer.append((String) frame[1]);
    this.data = frame[2];
    return ((Integer) frame[0]).intValue();
  }

  // Posts without waiting (kind 2); the reply comes back later as a push.
  public int send(int timeout, String text, byte[] attachment) {
    try {
      write(2, text, attachment);
      return successCode;
    } catch (IOException e) {
      disconnect();
      return failureCode;
    }
  }

  // Hands over the pushes (not while a call waits: they are shown after its reply), reports error
  // frames that came outside a call and a broken link, and keeps the link alive when nothing was
  // sent for tickDelay ms.
  public void update(long tickDelay) {
    if (this.lost) {
      this.lost = false;
      this.session.sendStatus(failureCode, "");
      return;
    }
    while (!this.waiting && (this.pushes.size() > 0)) {
      Object[] frame = (Object[]) this.pushes.elementAt(0);
      this.pushes.removeElementAt(0);
      if (((Integer) frame[0]).intValue() == 2) {
        this.session.sendStatus(refusedCode, (String) frame[1]);
      } else {
        this.session.sendPayload((String) frame[1], (byte[]) frame[2]);
      }
    }
    if ((this.out != null) && (System.currentTimeMillis() - this.lastSent > tickDelay)) {
      send(0, "15|", null);
    }
  }

  public synchronized void disconnect() {
    try {
      this.out.close();
      this.in.close();
      this.conn.close();
    } catch (Exception e) {
    }
    this.conn = null;
    this.in = null;
    this.out = null;
    notifyAll();
  }

  private void open(String url) throws IOException {
    disconnect();
    this.lost = false;
    this.pushes.removeAllElements();
    StreamConnection c = (StreamConnection) Connector.open(url);
    synchronized (this) {
      this.conn = c;
      this.out = c.openDataOutputStream();
      this.in = c.openDataInputStream();
    }
    new Thread(this).start();
  }

  private void write(int kind, String text, byte[] attachment) throws IOException {
    DataOutputStream os = this.out;
    if (os == null) {
      throw new IOException();
    }
    synchronized (os) {
      writeFrame(os, kind, text, attachment);
    }
    this.lastSent = System.currentTimeMillis();
  }

  public void run() {
    DataInputStream is = this.in;
    try {
      while (true) {
        Object[] frame = readFrame(is);
        synchronized (this) {
          // A reply or error frame answers the waiting call; outside a call it is kept like a push.
          if ((((Integer) frame[0]).intValue() != 1) && this.waiting) {
            this.reply = frame;
            notifyAll();
          } else {
            this.pushes.addElement(frame);
          }
        }
      }
    } catch (Exception e) {
      synchronized (this) {
        // Only a link that is still the current one counts as lost; a call waiting on it fails itself.
        if ((is == this.in) && (is != null)) {
          this.lost = !this.waiting;
          disconnect();
        }
      }
    }
  }
}
