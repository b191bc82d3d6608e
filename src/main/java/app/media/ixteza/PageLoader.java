/*
 * Loads the saved server lists, per-server timings and user settings from Config when the app
 * starts, builds the Loader UI, and writes the same data back when the app is destroyed. connect
 * and send pass each request through schedule, which starts a thread that runs run(). run() steps
 * through states for login, page fetch, background fetch, post and error against an Updatable,
 * which is either a socket connection or an HttpConnection. Server lists are two parallel groups
 * of URLs, labels and flags: group 0 is used in HTTP mode and group 1 in socket mode. startApp
 * must run before any other call, because it creates the UI and the shared buffers.
 */
package app.media.ixteza;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.media.Static;
import app.media.Loader;
import app.media.StringUtil;
import app.media.Config;
import app.media.RecordCache;
import app.media.HttpConnection;
import app.media.Updatable;
import app.media.SoundPlayer;


public class PageLoader extends MIDlet implements Runnable {
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static boolean vibrationAvailable;

	public boolean partialRepaint;
	public boolean httpMode;
	/**
	 * Transport in use before the first login failure switched it, so the second failure can
	 * restore it.
	 */
	private boolean savedHttpMode;
	/**
	 * True while the next failed interactive login may still try the other transport once.
	 */
	private boolean swapPending;
	public static boolean reverseOrder;
	private boolean started;
	/**
	 * Indexed 0 when httpMode is set and 1 otherwise; for each group, urls, labels and flags are
	 * parallel arrays of equal length.
	 */
	private String[][] urls;
	public String[][] labels;
	public boolean[][] flags;
	/**
	 * Running averages kept by recordTiming, one slot per server index, grown on demand and stored
	 * as '|'-joined numbers.
	 */
	private long[] timings;
	/**
	 * Latest averaged timing; getTimeout adds 100 to it for the progress display.
	 */
	private long timeout;
	private Display display;
	private Updatable connection;
	public StringBuffer requestUrl;
	public StringBuffer responseBuffer;
	private String[] messages;
	public String version;
	private static SoundPlayer soundPlayer;
	public static boolean soundAvailable;
	private Loader ui;
	public int fontSize;
	public int fontFace;
	/**
	 * pendingUrl, requestCode, requestType and payload pass one request from schedule to run, read
	 * under the monitor.
	 */
	private String pendingUrl;
	private int requestCode;
	private int requestType;
	private byte[] payload;
	/**
	 * A background (state 110) response held back while a foreground request runs; states 105 and
	 * 120 deliver it after their own response.
	 */
	private Object savedPayload;
	private String savedMessage;

	static {
		Static.regClass(0);
		cinitclone();
	}

	public PageLoader() {
		partialRepaint = false;
		httpMode = false;
		savedHttpMode = false;
		// Starts true, so the first failed interactive login can switch transport.
		swapPending = true;
		started = false;
		urls = new String[2][];
		labels = new String[2][];
		flags = new boolean[2][];
		// Timeout used until recordTiming stores a measured value.
		timeout = 8000L;
		version = "2.3.2";
	}

	private void loadSettings() {
		// keepFirst is false here, so the lists come only from the stored string.
		String urlConfig = Config.getUrls();
		this.parseUrls(urlConfig, false);
		// A non-numeric stored timing throws NumberFormatException.
		String[] timingParts = StringUtil.split(Config.getTimings(), '|');
		this.timings = new long[timingParts.length];

		for(int i = 0; i < timingParts.length; ++i) {
			this.timings[i] = Long.parseLong(timingParts[i]);
		}

		// Field order is partialRepaint|soundEnabled|fontSize|fontFace|httpMode|reverseOrder, with an optional
		// vibrationEnabled. destroyApp writes the same order. Fewer than six fields throw here.
		String[] settings = StringUtil.split(Config.getSettings(), '|');
		this.partialRepaint = settings[0].compareTo("true") == 0;
		soundEnabled = settings[1].compareTo("true") == 0;
		this.httpMode = settings[4].compareTo("true") == 0;
		reverseOrder = settings[5].compareTo("true") == 0;
		// Sound stays off once the player has been found unavailable.
		if(!soundAvailable) {
			soundEnabled = false;
		}

		this.fontSize = Integer.parseInt(settings[2]);
		this.fontFace = Integer.parseInt(settings[3]);
		if(settings.length > 6) {
			vibrationEnabled = settings[6].compareTo("true") == 0;
		}

	}

	public void startApp() {
		if(!this.started) {
			this.display = Display.getDisplay(this);
			Config.open();
			// Both buffers must exist before loadMessages, which receives them.
			this.requestUrl = new StringBuffer();
			this.responseBuffer = new StringBuffer();
			this.timings = new long[0];
			this.messages = StringUtil.loadMessages(this.getClass(), this.requestUrl, this.responseBuffer, 150);
			this.loadSettings();
			// The UI is created last because it takes the loaded messages and this instance.
			this.ui = new Loader(this.display, this.messages, this);
			this.started = true;
		}

	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Stops the UI before the settings are persisted and the store is closed.
		this.ui.running = false;
		Config.setUrls(this.serializeUrls());
		StringBuffer timingBuffer = new StringBuffer();

		// Each value is prefixed with '|' and the first '|' is removed, so {120, 80, 0} becomes
		// "120|80|0".
		for(int i = 0; i < this.timings.length; ++i) {
			timingBuffer.append('|').append(this.timings[i]);
		}

		timingBuffer.deleteCharAt(0);
		Config.setTimings(timingBuffer.toString());
		// Same field order that loadSettings reads; vibration is always written as the seventh
		// field.
		StringBuffer settings = (new StringBuffer()).append(this.partialRepaint ? "true" : "false").append('|').append(soundEnabled ? "true" : "false").append('|').append(this.fontSize).append('|').append(this.fontFace).append('|').append(this.httpMode ? "true" : "false").append('|').append(reverseOrder ? "true" : "false").append('|').append(vibrationEnabled ? "true" : "false");
		Config.setSettings(settings.toString());
		Config.close();
		RecordCache.closeStore();
		this.started = false;
		this.notifyDestroyed();
	}

	// Weighted running average; all entries are reset once one grows past 9000.
	public final void recordTiming(int index, long elapsed) {
		if(index >= 0) {
			int length = this.timings.length;
			if(index >= length) {
				// New slots start at 0 and the old values are copied over.
				long[] grown = new long[index + 1];
				System.arraycopy(this.timings, 0, grown, 0, length);
				this.timings = grown;
			}

			// For example, an old value of 100 with elapsed 600 gives (400 + 600) / 5 = 200.
			this.timings[index] = (4L * this.timings[index] + elapsed) / 5L;
			// For example, an old value of 9000 with elapsed 10000 gives 9200, so every slot is
			// zeroed and this one restarts at 10.
			if(this.timings[index] > 9000L) {
				for(int i = 0; i < length; ++i) {
					this.timings[i] = 0L;
				}

				this.timings[index] = 10L;
			}

			// The timeout follows whichever slot was recorded last.
			this.timeout = this.timings[index];
		}

	}

	public final void resetTimings() {
		this.timings = new long[3];
	}

	public final long getTiming(int index) {
		// An index past the end reads as 0 rather than throwing.
		return index >= this.timings.length?0L:this.timings[index];
	}

	private long getTimeout() {
		return this.timeout + 100L;
	}

	public final void connect(String url, int type) {
		// Type 1 always forces a fresh connection.
		if(type == 1 && this.connection != null) {
			this.connection.close();
			this.connection = null;
		}

		if(this.connection == null) {
			// A socket connection is tried unless HTTP mode is set; if none can be created, HTTP
			// mode is switched on and an HttpConnection is used.
			if(!this.httpMode) {
				this.connection = StringUtil.createSocketConnection();
			}

			if(this.connection == null) {
				this.httpMode = true;
				this.connection = new HttpConnection();
			}

			this.connection.init(this, this.messages);
			this.connection.setServers(this.urls, this.flags, this.httpMode);
		}

		// Type 6 schedules code 400, which run has no case for, so it stops after one pass; all
		// other types start at login state 10.
		schedule(url, null, type == 6?400:10, type);
	}

	/**
	 * Hands the request to a new thread through fields. run() copies them into locals first, and
	 * this call waits until it has done so, so another call cannot overwrite them before.
	 */
	public final synchronized void schedule(String url, byte[] data, int code, int type) {
		this.pendingUrl = url;
		this.requestCode = code;
		this.requestType = type;
		this.payload = data;
		// run() calls notify inside a synchronized block, which it can enter only once wait
		// releases the monitor, so the notify cannot come before the wait.
		new Thread(this).start();

		try {
			this.wait();
		} catch (InterruptedException e) {
			;
		}

	}

	public final void send(int id, String message, byte[] data) {
		this.ui.requestPending = true;
		// Clears any held-back background response so it is not replayed after this request.
		this.savedPayload = null;
		this.savedMessage = null;
		if(this.connection != null) {
			StringBuffer request = new StringBuffer();
			// For example, id 3 with message "x" gives "3|x".
			request.append("").append(id).append('|').append(message);
			// HTTP mode starts at 100 (progress, wait, then fetch in 105); socket mode posts
			// directly in 120.
			schedule(request.toString(), data, this.httpMode?100:120, 0);
		}

	}

	/**
	 * Runs one request, pausing 25 ms per pass; result keeps the last status, and state 500
	 * reports it.
	 */
	public void run() {
		try {
			String url;
			int state;
			int type;
			byte[] payload;
			synchronized(this) {
				url = this.pendingUrl;
				state = this.requestCode;
				type = this.requestType;
				payload = this.payload;
				this.notify();
			}
			int background = 0;
			// Request code 110 runs in the background and uses ui.loading; all others use
			// ui.requestPending. The matching flag is cleared after the loop.
			if(state == 110) {
				this.ui.loading = true;
				background = 1;
			} else {
				this.ui.requestPending = true;
			}

			int result = 0;
			boolean interactive = true;
			boolean running = true;
			StringBuffer buffer = new StringBuffer();

			while(running) {
				// The buffer is kept on entry to 500 so the error report can include the last
				// response text.
				if(state != 500) {
					buffer.delete(0, buffer.length());
				}

				switch(state) {
				case 10:
					// A stored user id longer than 2 characters and a password longer than 1 make
					// the login silent, with no progress dialog.
					if(Config.getUserId().length() > 2 && Config.getPassword().length() > 1) {
						interactive = false;
					}

					state = 15;
					break;
				case 15:
					if(interactive) {
						this.ui.showProgress(this.getTimeout(), this.messages[32]);
					}

					result = this.connection.login("", this.version, buffer, this.requestUrl.toString(), interactive);
					state = 17;
					if(interactive) {
						this.ui.hideProgress();
					}

					if(result != Updatable.OK) {
						if(interactive) {
							// First failure: retry once with the other transport.
							if(this.swapPending) {
								this.savedHttpMode = this.httpMode;
								this.swapPending = false;
								this.httpMode = !this.httpMode;
								// The running flag is cleared, so the loop ends without reaching
								// 500; connect then schedules a new run from state 10.
								running = false;
								this.connect(url, type);
							} else {
								// The second failure restores the original transport and re-arms
								// the swap for later.
								this.swapPending = true;
								this.httpMode = this.savedHttpMode;
							}
						}

						state = 500;
						break;
					}

					// On success the login response is opened as a script and the loop goes on to
					// state 17.
					this.ui.openFromScript(true, null, buffer.toString());
					break;
				case 17:
					// Type 1 goes on to the page fetch; types below 5 show progress and keep
					// looping, while types 5 and above end here.
					if(type == 1) {
						state = 40;
					}

					if(type == 7) {
						this.ui.dispatch(-41, 511, "", null, null);
					}

					if(type == 5) {
						this.ui.dispatch(-41, 533, "", null, null);
					}

					if(type < 5) {
						this.ui.showProgress(this.getTimeout(), this.messages[32]);
					} else {
						running = false;
					}
					break;
				case 40:
					// The fetch request is "1|" followed by the URL.
					buffer.append(new StringBuffer().append("1|").append(url).toString());
					result = this.connection.request(11, buffer, null);
					this.ui.hideProgress();
					if(result != Updatable.OK) {
						state = 500;
					} else {
						this.ui.dismissDialog();
						this.ui.openFromScript(true, null, buffer.toString());
						running = false;
					}
					break;
				case 100:
					state = 102;
					// An upload uses the connection's own timeout instead of the averaged one.
					this.ui.showProgress(payload == null?this.getTimeout():this.connection.timeout, this.messages[35]);
					break;
				case 102:
					// Waits, in 25 ms passes, until no background load or redraw is pending, so
					// this fetch never overlaps state 110.
					if(!this.ui.loading && !this.ui.needsRedraw) {
						state = 105;
					} else {
						state = 102;
					}
					break;
				case 105:
					buffer.append(new StringBuffer().append("").append(url).toString());
					result = this.connection.request(11, buffer, payload);
					this.ui.hideProgress();
					if(result != Updatable.OK) {
						state = 500;
					} else {
						// The data is moved to the UI and cleared on the connection so the next
						// request does not see it again.
						this.ui.payload = this.connection.getData();
						this.connection.setData(null);
						this.ui.openFromScript(true, null, buffer.toString());
						// A background response that arrived during this fetch is shown after this
						// one.
						if(this.savedMessage != null) {
							this.ui.payload = this.savedPayload;
							this.savedPayload = null;
							this.ui.openFromScript(true, null, this.savedMessage);
							this.savedMessage = null;
						}

						running = false;
					}
					break;
				case 110:
					buffer.append(new StringBuffer().append("").append(url).toString());
					result = this.connection.request(11, buffer, null);
					if(result != Updatable.OK) {
						state = 500;
					} else {
						// Keep the response until the foreground request has finished.
						if(this.ui.requestPending) {
							this.savedPayload = this.connection.getData();
							this.savedMessage = buffer.toString();
						} else {
							this.savedPayload = null;
							this.savedMessage = null;
							this.ui.payload = this.connection.getData();
							this.ui.openFromScript(true, null, buffer.toString());
						}

						this.connection.setData(null);
						running = false;
					}
					break;
				case 120:
					// The URL string itself is sent as the message, along with the payload.
					result = this.connection.post(11, url, payload);
					if(result != Updatable.OK) {
						state = 500;
					} else {
						if(this.savedMessage != null) {
							this.ui.payload = this.savedPayload;
							this.savedPayload = null;
							this.ui.openFromScript(true, null, this.savedMessage);
							this.savedMessage = null;
						}

						running = false;
					}
					break;
				case 500:
					this.ui.runCommand(-1, "0");
					this.ui.dialogOpen = true;
					running = false;
					this.sendCommand(result, buffer.toString());
					break;
				default:
					// No other state is handled, so the request ends here.
					running = false;
				}

				try {
					Thread.sleep(25L);
				} catch (InterruptedException e) {
					;
				}
			}

			// Clears only the flag this run set at the start.
			if(background != 0) {
				this.ui.loading = false;
			} else {
				this.ui.requestPending = false;
			}
		} catch (Exception e) {
			;
		}

	}

	public final void sendPayload(String message, byte[] data) {
		this.ui.payload = data;
		this.ui.openFromScript(true, null, message);
	}

	/**
	 * Resets the UI in the same way as state 500, then passes the status code and text to the
	 * connection.
	 */
	public final void sendCommand(int code, String message) {
		this.ui.runCommand(-1, "0");
		this.ui.dialogOpen = true;
		this.connection.reportError(code, message);
	}

	public static void playSound(String name, String type, int kind, byte[] data) {
		if(soundEnabled) {
			// The player is created once. If it is unavailable, sound is switched off for the
			// rest of the run.
			if(soundPlayer == null) {
				soundPlayer = StringUtil.createSoundPlayer();
				soundAvailable = soundPlayer.isAvailable();
			}

			if(soundAvailable) {
				soundPlayer.play(name, type, kind, data);
			} else {
				soundEnabled = false;
			}
		}

	}

	/**
	 * Keeps entry 0 of each group, which setUrl may have set, and stores the merged lists at once.
	 */
	public final void navigate(String urlConfig) {
		this.parseUrls(urlConfig, true);
		Config.setUrls(this.serializeUrls());
	}

	public final Updatable getConnection() {
		return this.connection;
	}

	private void parseUrls(String urlConfig, boolean keepFirst) {
		String[] groups;
		// Acts only when the string splits into exactly two '^' groups; otherwise the lists stay
		// unchanged.
		if((groups = StringUtil.split(urlConfig, '^')).length == 2) {
			for(int group = 0; group < 2; ++group) {
				String[] entries;
				int count = (entries = StringUtil.split(groups[group], ',')).length;
				int offset = keepFirst?1:0;
				String[] newUrls = new String[count + offset];
				String[] newLabels = new String[count + offset];
				boolean[] newFlags = new boolean[count + offset];
				if(keepFirst) {
					newUrls[0] = this.urls[group][0];
					newLabels[0] = this.labels[group][0];
					newFlags[0] = this.flags[group][0];
				}

				if(count > 0) {
					for(int i = 0; i < count; ++i) {
						// An entry has the form url=flag=label, for example "h=1=H".
						String[] parts = StringUtil.split(entries[i], '=');
						newUrls[i + offset] = parts[0];
						newLabels[i + offset] = parts[2];
						int flagValue;
						if((flagValue = Integer.parseInt(parts[1])) == 1) {
							newFlags[i + offset] = true;
						} else if(flagValue == 0) {
							newFlags[i + offset] = false;
						} else {
							// Any other value keeps the previous flag if the same URL is already at this slot.
							newFlags[i + offset] = true;
							if(i + offset < this.urls[group].length && this.urls[group][i + offset] != null && newUrls[i + offset] != null && this.urls[group][i + offset].compareTo(newUrls[i + offset]) == 0) {
								newFlags[i + offset] = this.flags[group][i + offset];
							} else if(i + offset < this.timings.length) {
								this.timings[i + offset] = 0L;
							}
						}
					}
				}

				this.urls[group] = newUrls;
				this.labels[group] = newLabels;
				this.flags[group] = newFlags;
				// When a group is longer, timings is reallocated and every average restarts at 0.
				if(this.timings.length < newUrls.length) {
					this.timings = new long[newUrls.length];
				}
			}

			// Hands the new lists to an existing connection so it uses them at once.
			if(this.connection != null) {
				this.connection.setServers(this.urls, this.flags, this.httpMode);
			}

			this.serializeUrls();
		}

	}

	private String serializeUrls() {
		StringBuffer buffer = new StringBuffer(128);

		// For example, group 0 ("h", on, "H") and group 1 ("s", off, "S") give "h=1=H^s=0=S".
		for(int group = 0; group < 2; ++group) {
			if(group == 1) {
				buffer.append('^');
			}

			int length = this.urls[group].length;

			for(int i = 0; i < length; ++i) {
				if(i > 0) {
					buffer.append(',');
				}

				buffer.append(this.urls[group][i]);
				buffer.append('=');
				buffer.append(this.flags[group][i]?"1":"0");
				buffer.append('=');
				buffer.append(this.labels[group][i]);
			}
		}

		return buffer.toString();
	}

	public final String getLabel() {
		// Label of entry 0 in the group for the current transport.
		return this.labels[this.httpMode?0:1][0];
	}

	public final void setUrl(String url) {
		if(this.httpMode) {
			// The prefix match ignores case; an HTTP URL must have at least 11 characters and a
			// socket URL at least 13.
			if(url.length() < 11 || url.substring(0, 7).toUpperCase().compareTo("HTTP://") != 0) {
				return;
			}
		} else if(url.length() < 13 || url.substring(0, 9).toUpperCase().compareTo("SOCKET://") != 0) {
			return;
		}

		// Replaces entry 0 of the active group, enables it and restarts slot 0's average.
		this.urls[this.httpMode?0:1][0] = url;
		this.labels[this.httpMode?0:1][0] = url;
		this.flags[this.httpMode?0:1][0] = true;
		this.timings[0] = 0L;
	}

	public final boolean isHttpMode() {
		return this.httpMode;
	}

	public final void saveSettings() {
		// Stores only the server lists; timings and the other settings are written in destroyApp.
		Config.setUrls(this.serializeUrls());
	}



	/* cinit */
	public static void cinitclone() {
		// soundAvailable stays true until playSound finds that the player is unavailable.
		PageLoader.vibrationEnabled = true;
		PageLoader.vibrationAvailable = true;
		PageLoader.reverseOrder = false;
		PageLoader.soundAvailable = true;
	}



	/* clears */
	public static void clears() {
		// Every static is set to false, and the player is dropped so the next playSound creates a
		// new one.
		PageLoader.soundEnabled = false;
		PageLoader.vibrationEnabled = false;
		PageLoader.vibrationAvailable = false;
		PageLoader.reverseOrder = false;
		PageLoader.soundPlayer = null;
		PageLoader.soundAvailable = false;
	}
}
