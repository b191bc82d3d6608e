/*
 * Runs a MIDlet that keeps two persisted lists of server URLs (HTTP and socket), a smoothed
 * response time per list position and user options, then drives network requests on worker
 * threads. startApp loads everything once through Settings, and destroyApp writes it back in
 * matching formats. connect picks a socket or HTTP ProtocolHandler and calls startRequest, which
 * hands URL, data, start state and mode to a new thread running the run state machine through a
 * wait/notify handshake. Results reach MainController through its payload field and parseItems.
 * Its paused and suspended flags, plus savedData/savedPayload, coordinate a background request
 * with a foreground one.
 */
package ixteza;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;


import unnamed.ProtocolHandler;
import unnamed.MainController;
import unnamed.Settings;
import unnamed.RecordCache;
import unnamed.SoundPlayer;
import unnamed.StringUtil;
import unnamed.HttpHandler;
import unnamed.Static;

public class BrowserMidlet
  extends MIDlet
  implements Runnable
{
  /**
   * Static so that playSound, which is static, can switch sound off when no player is available;
   * the value is persisted as the second option field.
   */
  public static boolean soundEnabled;
  public static boolean vibrationEnabled;
  public static boolean vibrationAvailable;
  public boolean partialRepaint = false;
  public boolean httpMode = false;
  private boolean savedHttpMode = false;
  private boolean toggle = true;
  public static boolean rightToLeft;
  private boolean started = false;
  /**
   * Index 0 holds the HTTP list and index 1 the socket list, as chosen by httpMode in
   * getCurrentUrl; entry 0 of each list is the current server.
   */
  private String[][] urlNames = new String[2][];
  /**
   * Parallel to urlNames: the same list index and position describe one entry.
   */
  public String[][] urlValues = new String[2][];
  public boolean[][] urlFlags = new boolean[2][];
  /**
   * One smoothed time per URL position, persisted as numbers joined by '|'; applyUrls and
   * setCurrentUrl zero a slot when its entry changes.
   */
  private long[] responseTimes;
  /**
   * Seeds getTimeout before any response is recorded, so the first progress estimate is 8000 + 100
   * = 8100.
   */
  private long lastResponseTime = 8000L;
  
  private Display display;
  private ProtocolHandler protocolHandler;
  /**
   * Filled by loadMessages at startup; its text is later passed as a login argument in state 15.
   */
  public StringBuffer requestBuffer;
  public StringBuffer responseBuffer;
  private String[] messages;
  public String version = "2.3.2";
  
  private static SoundPlayer soundPlayer;
  public static boolean soundAvailable;
  
  private MainController queue;
  public int fontSize;
  public int fontFace;
  /**
   * Pending fields are written by startRequest and read exactly once by the new thread at the top
   * of run, under this object's monitor.
   */
  private String pendingUrl;
  private int state;
  private int pendingMode;
  private byte[] pendingData;
  /**
   * A result from a state 110 request that arrived while a foreground request held the queue
   * paused; states 105 and 120 replay it after their own result.
   */
  private Object savedData;
  private String savedPayload;
  
  /**
   * Resets the static option flags to their defaults before any instance loads stored options.
   */
  static
  {
    Static.regClass(0);
    cinitclone();
  }
  
  /**
   * Must run after responseTimes holds an array, because applyUrls indexes and may grow it. The
   * loaded timings then replace whatever applyUrls allocated. The option string needs at least six
   * '|' fields and numeric font values, or parsing throws.
   */
  private void loadSettings()
  {
    String str = Settings.loadUrlSettings();
    applyUrls(str, false);
    // Long.parseLong throws on any non-numeric field, so the stored timings must be exactly what
    // destroyApp wrote.
    String[] arrayOfString = StringUtil.split(Settings.loadTimings(), '|');
    this.responseTimes = new long[arrayOfString.length];
    for (int i = 0; i < arrayOfString.length; i++) {
      this.responseTimes[i] = Long.parseLong(arrayOfString[i]);
    }
    arrayOfString = StringUtil.split(Settings.loadOptions(), '|');
    // The field order here must match saveOptions in destroyApp: partial repaint, sound, font size,
    // font face, HTTP mode, right to left, vibration.
    this.partialRepaint = (arrayOfString[0].compareTo("true") == 0);
    
    soundEnabled = (arrayOfString[1].compareTo("true") == 0);
    this.httpMode = (arrayOfString[4].compareTo("true") == 0);
    rightToLeft = (arrayOfString[5].compareTo("true") == 0);
    // Sound stays off if the sound player could not be opened.
    if (!soundAvailable) {
      soundEnabled = false;
    }
    this
      .fontSize = Integer.parseInt(arrayOfString[2]);
    this
      .fontFace = Integer.parseInt(arrayOfString[3]);
    // A stored option string with only six fields leaves vibrationEnabled at its static default.
    if (arrayOfString.length > 6) {
      vibrationEnabled = (arrayOfString[6].compareTo("true") == 0);
    }
  }
  
  /**
   * The started guard keeps a resume after pauseApp from rebuilding the display, buffers and
   * controller. Settings.open and loadMessages come first because loadSettings and MainController
   * use their results.
   */
  public void startApp()
  {
    if (!this.started)
    {
      this.display = Display.getDisplay(this);
      Settings.open();
      this.requestBuffer = new StringBuffer();
      this.responseBuffer = new StringBuffer();
      this.responseTimes = new long[0];
      this.messages = StringUtil.loadMessages(getClass(), this.requestBuffer, this.responseBuffer, 150);
      
      loadSettings();
      this.queue = new MainController(this.display, this.messages, this);
      this.started = true;
    }
  }
  
  public void pauseApp() {}
  
  public void destroyApp(boolean unconditional)
  {
    // Stops the controller loop before state is written, so it does not keep running while the
    // MIDlet is destroyed.
    this.queue.running = false;
    
    Settings.saveUrlSettings(serializeUrls());
    
    StringBuffer localStringBuffer = new StringBuffer();
    // Each value is prefixed with '|', so deleteCharAt(0) below strips the leading separator; for
    // times 1200 and 0 the stored text is "1200|0".
    for (int i = 0; i < this.responseTimes.length; i++) {
      localStringBuffer.append('|').append(this.responseTimes[i]);
    }
    localStringBuffer.deleteCharAt(0);
    Settings.saveTimings(localStringBuffer
      .toString());
    
    // Written in the same field order loadSettings reads: partial repaint, sound, font size, font
    // face, HTTP mode, right to left, vibration.
    Settings.saveOptions(new StringBuffer().append(this.partialRepaint ? "true" : "false").append('|')
      .append(soundEnabled ? "true" : "false").append('|')
      .append(this.fontSize).append('|')
      .append(this.fontFace).append('|')
      .append(this.httpMode ? "true" : "false").append('|')
      .append(rightToLeft ? "true" : "false").append('|')
      .append(vibrationEnabled ? "true" : "false").toString());
    
    Settings.flush();
    RecordCache.close();
    this.started = false;
    notifyDestroyed();
  }
  
  // Keeps a smoothed average of response times per slot; resets all slots on overly slow responses.
  public final void recordResponseTime(int slot, long elapsed)
  {
    if (slot < 0) {
      return;
    }
    int i = this.responseTimes.length;
    if (slot >= i)
    {
      long[] grown = new long[slot + 1];
      System.arraycopy(this.responseTimes, 0, grown, 0, i);
      this.responseTimes = grown;
    }
    this.responseTimes[slot] = ((this.responseTimes[slot] * 4L + elapsed) / 5L);
    if (this.responseTimes[slot] > 9000L)
    {
      for (int j = 0; j < i; j++) {
        this.responseTimes[j] = 0L;
      }
      this.responseTimes[slot] = 10L;
    }
    this.lastResponseTime = this.responseTimes[slot];
  }
  
  /**
   * Drops all averages and leaves three zeroed slots.
   */
  public final void resetTimings()
  {
    this.responseTimes = new long[3];
  }
  
  /**
   * A slot past the end reports 0 instead of growing the array; only recordResponseTime grows it.
   */
  public final long getResponseTime(int slot)
  {
    if (slot >= this.responseTimes.length) {
      return 0L;
    }
    return this.responseTimes[slot];
  }
  
  /**
   * Progress estimate for the next request: the last recorded average plus 100.
   */
  private long getTimeout()
  {
    return this.lastResponseTime + 100L;
  }
  
  /**
   * Mode 1 always disconnects and rebuilds the handler, so a transport switch in run takes effect.
   * A handler is otherwise built once and reused, and it gets the URL lists at creation. Mode 6
   * starts at state 400, which run ends at once through its default branch; other modes start at
   * login state 10.
   */
  public final void connect(String url, int mode)
  {
    if ((mode == 1) && (this.protocolHandler != null))
    {
      this.protocolHandler.disconnect();
      this.protocolHandler = null;
    }
    if (this.protocolHandler == null)
    {
      // Falls back to HttpHandler and forces HTTP mode whenever no socket handler is available.
      if (!this.httpMode) {
        this.protocolHandler = StringUtil.createSocketHandler();
      }
      if (this.protocolHandler == null)
      {
        this.httpMode = true;
        this.protocolHandler = new HttpHandler();
      }
      this.protocolHandler.init(this, this.messages);
      this.protocolHandler.setUrls(this.urlNames, this.urlFlags, this.httpMode);
    }
    startRequest(url, null, mode == 6 ? 400 : 10, mode);
  }
  
  /**
   * Synchronized so wait() can release the monitor. run must enter its own synchronized block to
   * copy the pending fields and call notify, and only then does this call return. The caller
   * therefore blocks until the new thread has taken its arguments.
   */
  public final synchronized void startRequest(String url, byte[] data, int state, int mode)
  {
    this.pendingUrl = url;
    this.state = state;
    this.pendingMode = mode;
    this.pendingData = data;
    // The new thread reads the pending fields when it starts, and this call waits until it has
    // done so, so another call cannot overwrite them before.
    new Thread(this).start();
    try
    {
      wait();
    }
    catch (InterruptedException localInterruptedException) {}
  }
  
  /**
   * Clears any saved background result and builds the request text as code, '|', vars; code 3 and
   * vars "a" give "3|a". HTTP mode starts at state 100 with a progress display and a wait; socket
   * mode starts at state 120 and sends directly.
   */
  public final void sendData(int code, String vars, byte[] data)
  {
    this.queue.paused = true;
    this.savedData = null;
    this.savedPayload = null;
    if (this.protocolHandler == null) {
      return;
    }
    startRequest(new StringBuffer().append("").append(code).append('|')
      .append(vars).toString(), data, this.httpMode ? 100 : 120, 0);
  }
  
  // Request state machine; state 500 reports the failure and ends the loop.
  public void run()
  {
    try
    {
      String url;
      int state;
      int mode;
      byte[] data;
      synchronized (this)
      {
        url = this.pendingUrl;
        state = this.state;
        mode = this.pendingMode;
        data = this.pendingData;
        notify();
      }
      // A state 110 request marks the queue suspended instead of paused, and the same flag is
      // cleared when the loop ends, so a background and a foreground request each release only
      // their own flag.
      int background = 0;
      if (state == 110)
      {
        this.queue.suspended = true;
        background = 1;
      }
      else
      {
        this.queue.paused = true;
      }
      int result = 0;
      StringBuffer buffer = new StringBuffer();
      boolean interactive = true;
      int running = 1;
      while (running != 0)
      {
        // The buffer is not cleared when entering state 500, so sendStatus receives the text of
        // the failed response.
        if (state != 500) {
          buffer.delete(0, buffer.length());
        }
        switch (state)
        {
        case 110: 
          buffer.append(new StringBuffer().append("").append(url).toString());
          result = this.protocolHandler.request(11, buffer, null);
          if (result == ProtocolHandler.successCode)
          {
            // While a foreground request holds the queue, the result is parked and replayed after
            // that request succeeds, instead of being parsed mid-request.
            if (this.queue.paused)
            {
              this.savedData = this.protocolHandler.getData();
              this.savedPayload = buffer.toString();
            }
            else
            {
              this.savedData = null;
              this.savedPayload = null;
              this.queue.payload = this.protocolHandler.getData();
              this.queue.parseItems(true, null, buffer.toString());
            }
            this.protocolHandler.setData(null);
            running = 0;
          }
          else
          {
            state = 500;
          }
          break;
        case 10: 
          // A stored login longer than two characters and a password longer than one make the
          // login silent: no progress display and no retry with the other transport.
          if ((Settings.loadLogin().length() > 2) && (Settings.loadPassword().length() > 1)) {
            interactive = false;
          }
          state = 15;
          break;
        case 15: 
          if (interactive) {
            this.queue.showElapsed(getTimeout(), this.messages[32]);
          }
          result = this.protocolHandler.login("", this.version, buffer, this.requestBuffer
            .toString(), interactive);
          state = 17;
          if (interactive) {
            this.queue.popOne();
          }
          // On success the login response is parsed right away; state 17 then decides what follows
          // by mode.
          if (result == ProtocolHandler.successCode)
          {
            this.queue.parseItems(true, null, buffer.toString());
          }
          else
          {
            if (interactive)
            {
              // Retry once with the other transport before giving up
              if (this.toggle)
              {
                // On the first interactive failure, HTTP mode is flipped and connect starts a
                // fresh thread at state 10. Setting running to 0 ends this loop, so the state 500
                // below never runs for it. If that retry also fails, toggle is already false, so
                // the original mode is restored and the failure is reported.
                this.savedHttpMode = this.httpMode;
                this.toggle = false;
                this.httpMode = (!this.httpMode);
                running = 0;
                connect(url, mode);
              }
              else
              {
                this.toggle = true;
                this.httpMode = this.savedHttpMode;
              }
            }
            state = 500;
          }
          break;
        case 17: 
          // Mode 1 goes on to state 40. The progress display shown below for modes under 5 is
          // removed there by popOne.
          if (mode == 1) {
            state = 40;
          }
          if (mode == 7) {
            this.queue.dispatch(-41, 511, "", null, null);
          }
          if (mode == 5) {
            this.queue.dispatch(-41, 533, "", null, null);
          }
          if (mode < 5) {
            this.queue.showElapsed(getTimeout(), this.messages[32]);
          } else {
            running = 0;
          }
          break;
        case 40: 
          // Socket-mode page request: "1|" is prefixed to the URL; on success goBack runs before
          // the response is parsed.
          buffer.append(new StringBuffer().append("1|").append(url).toString());
          result = this.protocolHandler.request(11, buffer, null);
          this.queue.popOne();
          if (result == ProtocolHandler.successCode)
          {
            this.queue.goBack();
            this.queue.parseItems(true, null, buffer.toString());
            running = 0;
          }
          else
          {
            state = 500;
          }
          break;
        case 100: 
          state = 102;
          // An upload uses the handler's estimatedTime for the progress display; a plain request
          // uses getTimeout.
          this.queue.showElapsed(
            data == null ? getTimeout() : this.protocolHandler.estimatedTime, this.messages[35]);
          break;
        case 102: 
          // Polls every 25 ms until no background request holds the queue suspended and no redraw
          // is pending, so this request does not overlap a state 110 one.
          if ((this.queue.suspended) || (this.queue.needsRedraw))
          {
            state = 102;
          }
          else
          {
            state = 105;
          }
          break;
        case 105: 
          buffer.append(new StringBuffer().append("").append(url).toString());
          result = this.protocolHandler.request(11, buffer, data);
          this.queue.popOne();
          if (result == ProtocolHandler.successCode)
          {
            this.queue.payload = this.protocolHandler.getData();
            this.protocolHandler.setData(null);
            this.queue.parseItems(true, null, buffer.toString());
            // A background result parked during this request is applied after this request's own
            // result, so both reach the controller in arrival order.
            if (this.savedPayload != null)
            {
              this.queue.payload = this.savedData;
              this.savedData = null;
              this.queue.parseItems(true, null, this.savedPayload);
              this.savedPayload = null;
            }
            running = 0;
          }
          else
          {
            state = 500;
          }
          break;
        case 120: 
          // Socket-mode send shows no progress display and parses no response of its own; it only
          // replays a parked background result.
          result = this.protocolHandler.send(11, url, data);
          if (result == ProtocolHandler.successCode)
          {
            if (this.savedPayload != null)
            {
              this.queue.payload = this.savedData;
              this.savedData = null;
              this.queue.parseItems(true, null, this.savedPayload);
              this.savedPayload = null;
            }
            running = 0;
          }
          else
          {
            state = 500;
          }
          break;
        case 500: 
          // result still holds the last failing code from the request state that led here.
          this.queue.runAction(-1, "0");
          this.queue.menuOpen = true;
          running = 0;
          sendStatus(result, buffer.toString());
          break;
        default: 
          // No other state is handled, so the request ends here.
          running = 0;
        }
        try
        {
          // The 25 ms pause paces the polling in state 102 and each step of the state machine.
          Thread.sleep(25L);
        }
        catch (InterruptedException localInterruptedException1) {}
      }
      // Releases the same queue flag that was set before the loop.
      if (background != 0) {
        this.queue.suspended = false;
      } else {
        this.queue.paused = false;
      }
    }
    catch (Exception localException) {}
  }
  
  public final void sendPayload(String message, byte[] data)
  {
    this.queue.payload = data;
    this.queue.parseItems(true, null, message);
  }
  
  /**
   * Closes any open menu action, then lets the protocol handler report the code and text;
   * protocolHandler must already exist.
   */
  public final void sendStatus(int code, String message)
  {
    this.queue.runAction(-1, "0");
    this.queue.menuOpen = true;
    this.protocolHandler.handleError(code, message);
  }
  
  public static void playSound(String name, String type, int loops, byte[] data)
  {
    if (!soundEnabled) {
      return;
    }
    if (soundPlayer == null)
    {
      // The sound player is opened once on first use; if opening fails, sound is switched off
      // rather than retried on every call.
      soundPlayer = StringUtil.createSoundPlayer();
      // A player that reports unavailable also disables sound below, and that off value is
      // persisted by destroyApp.
      soundAvailable = soundPlayer.isAvailable();
    }
    if (!soundAvailable)
    {
      soundEnabled = false;
      return;
    }
    soundPlayer.play(name, type, loops, data);
  }
  
  /**
   * Applies a new list configuration and keeps the current server at position 0 of each list, then
   * persists the merged lists at once.
   */
  public final void navigate(String urlConfig)
  {
    applyUrls(urlConfig, true);
    Settings.saveUrlSettings(serializeUrls());
  }
  
  public final ProtocolHandler getProtocolHandler()
  {
    return this.protocolHandler;
  }
  
  /**
   * Expects two lists separated by '^', each a comma list of name=flag=value entries; any other
   * list count leaves everything unchanged. Flag 1 means true and 0 false. Any other flag is true,
   * unless the same name already sat at that position, in which case its old flag is kept;
   * otherwise that slot's time is zeroed. With keepFirst, parsed entries shift by one behind the
   * existing entry 0. For "a=0=x^b=1=y", the HTTP list holds a with false and the socket list
   * holds b with true.
   */
  private void applyUrls(String urlConfig, boolean keepFirst)
  {
    String[] arrayOfString2;
    if ((arrayOfString2 = StringUtil.split(urlConfig, '^')).length != 2) {
      return;
    }
    for (int k = 0; k < 2; k++)
    {
      String[] arrayOfString1;
      int m = (arrayOfString1 = StringUtil.split(arrayOfString2[k], ',')).length;
      int i = 0;
      if (keepFirst) {
        i = 1;
      }
      String[] arrayOfString3 = new String[m + i];
      String[] arrayOfString4 = new String[m + i];
      boolean[] arrayOfBoolean = new boolean[m + i];
      if (keepFirst)
      {
        arrayOfString3[0] = this.urlNames[k][0];
        arrayOfString4[0] = this.urlValues[k][0];
        arrayOfBoolean[0] = this.urlFlags[k][0];
      }
      if (m > 0)
      {
        for (int j = 0; j < m; j++)
        {
          String[] arrayOfString5 = StringUtil.split(arrayOfString1[j], '=');
          arrayOfString3[(j + i)] = arrayOfString5[0];
          arrayOfString4[(j + i)] = arrayOfString5[2];
          int n;
          if ((n = Integer.parseInt(arrayOfString5[1])) == 1) {
            arrayOfBoolean[(j + i)] = true;
          } else if (n == 0) {
            arrayOfBoolean[(j + i)] = false;
          } else {
            arrayOfBoolean[(j + i)] = true;
            // Keep the previous flag when the same name is still at this position
            if ((j + i < this.urlNames[k].length) && (this.urlNames[k][(j + i)] != null) && 
              (arrayOfString3[(j + i)] != null) && 
              (this.urlNames[k][(j + i)].compareTo(arrayOfString3[(j + i)]) == 0)) {
              arrayOfBoolean[(j + i)] = this.urlFlags[k][(j + i)];
            } else if (j + i < this.responseTimes.length) {
              this.responseTimes[(j + i)] = 0L;
            }
          }
        }
      }
      this.urlNames[k] = arrayOfString3;
      this.urlValues[k] = arrayOfString4;
      this.urlFlags[k] = arrayOfBoolean;
      // A list longer than the timing array gets a new zeroed array, so all stored averages are
      // lost, not just the new slots.
      if (this.responseTimes.length < arrayOfString3.length) {
        this.responseTimes = new long[arrayOfString3.length];
      }
    }
    // A live handler is told about the new lists at once; before connect has run, the handler
    // receives them on creation instead.
    if (this.protocolHandler != null) {
      this.protocolHandler.setUrls(this.urlNames, this.urlFlags, this.httpMode);
    }
    serializeUrls();
  }
  
  /**
   * Writes the format applyUrls reads: HTTP entries, '^', then socket entries, each as name=1 or
   * name=0=value. A flag read as another value comes back as 1 or 0.
   */
  private String serializeUrls()
  {
    StringBuffer localStringBuffer = new StringBuffer(128);
    for (int j = 0; j < 2; j++)
    {
      if (j == 1) {
        localStringBuffer.append('^');
      }
      int k = this.urlNames[j].length;
      for (int i = 0; i < k; i++)
      {
        if (i > 0) {
          localStringBuffer.append(',');
        }
        localStringBuffer.append(this.urlNames[j][i]);
        localStringBuffer.append('=');
        localStringBuffer.append(this.urlFlags[j][i] ? "1" : "0");
        localStringBuffer.append('=');
        localStringBuffer.append(this.urlValues[j][i]);
      }
    }
    return localStringBuffer.toString();
  }
  
  /**
   * The value at position 0 of the list chosen by the current transport.
   */
  public final String getCurrentUrl()
  {
    return this.urlValues[(this.httpMode ? 0 : 1)][0];
  }
  
  public final void setCurrentUrl(String url)
  {
    if (this.httpMode ? 
      (url.length() >= 11) && (url.substring(0, 7).toUpperCase().compareTo("HTTP://") == 0) : 
      (url.length() >= 13) && (url.substring(0, 9).toUpperCase().compareTo("SOCKET://") == 0))
    {
      this.urlNames[(this.httpMode ? 0 : 1)][0] = url;
      this.urlValues[(this.httpMode ? 0 : 1)][0] = url;
      this.urlFlags[(this.httpMode ? 0 : 1)][0] = true;
      // The new server starts without a measured time, so its slot is zeroed.
      this.responseTimes[0] = 0L;
    }
  }
  
  public final boolean isHttpMode()
  {
    return this.httpMode;
  }
  
  /**
   * Persists the lists, for example after setCurrentUrl, which changes them in memory only.
   */
  public final void saveUrls()
  {
    Settings.saveUrlSettings(serializeUrls());
  }
  
  /**
   * Defaults set on class load: vibration enabled and available, left to right, and sound assumed
   * available until a player is tried.
   */
  public static void cinitclone()
  {
    vibrationEnabled = true;
    vibrationAvailable = true;
    rightToLeft = false;
    soundAvailable = true;
  }
  
  /**
   * Turns every static option off and drops the sound player; playSound then returns early until
   * soundEnabled is set again.
   */
  public static void clears()
  {
    soundEnabled = false;
    vibrationEnabled = false;
    vibrationAvailable = false;
    rightToLeft = false;
    soundPlayer = null;
    soundAvailable = false;
  }
}
