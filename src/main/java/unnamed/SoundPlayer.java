package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays sounds through the platform media player. Only one sound plays at a time.
 */
public class SoundPlayer {
  private static Player player;

  static {
    Static.regClass(13);
    cinitclone();
  }

  /**
   * True where the platform has the media player.
   */
  public boolean isAvailable() {
    try {
      Class.forName("javax.microedition.media.Manager");
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Plays data with the content type; without data, the RecordCache entry stored under a '$' key,
   * or else the bundled resource name. An empty type lets the player find the content type itself.
   */
  public void play(String name, String type, int loops, byte[] data) {
    try {
      if (player != null) {
        player.close();
      }
      if (data == null && name.length() > 0 && name.charAt(0) == '$') {
        CacheEntry entry = RecordCache.get(name);
        if (entry == null) {
          return;
        }
        data = entry.data;
      }
      InputStream in = data == null ? SoundPlayer.class.getResourceAsStream(name) : new ByteArrayInputStream(data);
      player = Manager.createPlayer(in, type.length() > 0 ? type : null);
      player.setLoopCount(loops);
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
