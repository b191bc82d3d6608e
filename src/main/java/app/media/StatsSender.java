package app.media;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays sounds through the platform media player. Only one sound plays at a time.
 */
public class StatsSender {
  private static Player player;

  static {
    Static.regClass(14);
    cinitclone();
  }

  public boolean isAvailable() {
    try {
      lib.Class.borName("javax.microedition.media.Manager");
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Plays data, or without data the RecordCache entry stored under name. An empty type lets the
   * player find the content type itself.
   */
  public void send(String name, String type, int n, byte[] data) {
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
      player = Manager.createPlayer(new ByteArrayInputStream(data), type.length() > 0 ? type : null);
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
