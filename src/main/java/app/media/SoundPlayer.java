package app.media;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays sounds through the platform media player. Only one sound plays at a time.
 */
public class SoundPlayer {
  private static Player player;

  static {
    Static.regClass(14);
    cinitclone();
  }

  public boolean isAvailable() {
    try {
      Class.forName("javax.microedition.media.Manager");
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Plays data, or without data the RecordCache entry stored under name. Without a type, a MIDI
   * header ("MThd") means audio/midi and anything else is taken as WAV.
   */
  public void play(String name, String type, int n, byte[] data) {
    try {
      if (data == null) {
        CacheEntry entry = RecordCache.load(name);
        if (entry == null) {
          return;
        }
        data = entry.data;
      }
      if (player != null) {
        player.close();
      }
      if (type.length() == 0) {
        type = new String(data, 0, 4).equals("MThd") ? "audio/midi" : "audio/x-wav";
      }
      player = Manager.createPlayer(new ByteArrayInputStream(data), type);
      player.start();
    } catch (Exception e) {
    }
  }

  public static void cinitclone() {
    player = null;
  }

  public static void clears() {
    if (player != null) {
      player.close();
    }
    player = null;
  }
}
