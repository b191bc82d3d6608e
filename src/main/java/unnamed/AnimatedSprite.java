/*
 * Loads, caches and draws sprites whose frames are stacked vertically in one image, with a frame
 * sequence choosing which cell is shown. load resolves a key by its first character: '$' reads a
 * record cache entry, '~' decodes inline bytes, "ht" starts a background download that shows a
 * placeholder until run fills it in, and anything else loads a bundled PNG. Cached sprites are
 * shared objects that update, copyFromSound and run change in place, so a caller holding one sees
 * the new image at its next draw.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixteza.BrowserMidlet;

public final class AnimatedSprite implements Runnable {

  /**
   * Maps each key to its sprite. After clears it is null, and find, store and clearCache then fail
   * quietly inside their catch blocks.
   */
  private static Hashtable cache;
  /**
   * Time after which the next load sweeps the cache; 0 makes the first load sweep.
   */
  private static long cacheCleanTime;
  /**
   * Loaded once from /time.png and shown with sequence 1,2,0, so it is split into three cells;
   * isPlaceholder compares against it by identity.
   */
  private static Image placeholderImage;
  private String url;
  private int width;
  private int height;
  private Image image;
  /**
   * One more than the largest index in the frame sequence; height is the image height divided by
   * it.
   */
  private int frameCount;
  private int[] frameSequence;
  /**
   * Position in frameSequence, not a cell number; -1 at construction so the first counted draw
   * steps to 0.
   */
  private int frameIndex;
  private int loopCount;
  /**
   * 0 cycles by the caller's tick forever; a positive value stops on the first entry after that
   * many passes.
   */
  private int maxLoops;
  private long lastUsed;
  private static Object scaler;
  private int scalePercent;
  /**
   * Target cell height used by scaleForDevice; setScaleHint stores its argument plus 3.
   */
  private static int scaleHint;

  static {
    // Registers index 1, the case that Static.cinitclones and Static.clears send to this class.
    Static.regClass(1);
    cinitclone();
  }

  public AnimatedSprite(Image inImage, String seq, String maxLps, int sc) {
    url = null;
    frameCount = 1;
    frameIndex = -1;
    scalePercent = 100;
    init(inImage, seq, maxLps, sc);
  }

  /**
   * Called again on a live sprite by update and run, so it resets the sequence but keeps maxLoops
   * when the string does not parse and keeps scalePercent when sc is 0 or less. Example: seq
   * "1,2,0" gives frameSequence {1,2,0} and frameCount 3, so a 48-pixel-high image yields 16-pixel
   * cells; an unparsable entry becomes cell 0.
   */
  private void init(Image inImage, String seq, String maxLps, int sc) {
    frameCount = 1;
    if (sc > 0) scalePercent = sc;
    frameSequence = new int[1];
    frameSequence[0] = 0;
    image = inImage;
    lastUsed = System.currentTimeMillis();
    try {
      maxLoops = Integer.parseInt(maxLps);
    } catch (Exception ignored) {
    }
    if (seq.length() > 0) {
      String[] parts = StringUtil.split(seq, ',');
      frameSequence = new int[parts.length];
      for (int i = 0; i < parts.length; i++) {
        try {
          frameSequence[i] = Integer.parseInt(parts[i]);
        } catch (Exception ignored) {
          frameSequence[i] = 0;
        }
        if (frameCount <= frameSequence[i]) {
          frameCount = frameSequence[i] + 1;
        }
      }
    }
    width = image.getWidth();
    height = image.getHeight() / frameCount;
  }

  public static AnimatedSprite get(String key) {
    return load(key, 100);
  }

  private static AnimatedSprite load(String key, int defaultScale) {
    while (true) {
      AnimatedSprite sprite = null;
      // An empty key returns null before the sweep runs.
      if (key.length() <= 0) return null;

      if (placeholderImage == null) {
        try {
          placeholderImage = Image.createImage("/time.png");
        } catch (IOException ignored) {
        }
      }

      // every three minutes, evict entries unused for ten minutes
      long now;
      if ((now = System.currentTimeMillis()) > cacheCleanTime) {
        cacheCleanTime = now + 180000L;
        now -= 600000L;
        try {
          Enumeration e = cache.elements();
          while (e.hasMoreElements()) {
            AnimatedSprite entry;
            if ((entry = (AnimatedSprite) e.nextElement()).lastUsed < now) {
              cache.remove(entry.url);
            }
          }
        } catch (Exception ignored) {
        }
        System.gc();
      }

      switch (key.charAt(0)) {
      case '$':
        if ((sprite = find(key = RecordCache.extractKey(key))) == null) {
          CacheEntry entry;
          if ((entry = RecordCache.get(key)) == null) {
            // With no record the placeholder is cached under the key, so the record store is not
            // asked again until that entry is evicted.
            sprite = new AnimatedSprite(placeholderImage, "1,2,0", "0", 100);
          } else if (entry.kind == 1) {
            // Kind 1 entries hold image bytes; the title serves as the frame sequence and the
            // author field as the loop limit.
            Image img = decodeScaled(entry.data, 0, entry.data.length, countFrames(entry.title), 100);
            sprite = new AnimatedSprite(img, entry.title, entry.author, 100);
          } else if (entry.kind == 2) {
            BrowserMidlet.playSound(key, "", 1, null);
            key = "$sound$";
            defaultScale = 100;
            // Restarts the loop, so the sprite returned is whatever "$sound$" resolves to.
            continue;
          }
          // For any other kind the sprite is still null; store's catch swallows the failure, so
          // nothing is cached and null is returned.
          store(key, sprite);
        }
        break;
      case '~':
        try {
          byte[] bytes = StringUtil.decodeBytes(key, '~');
          Image img = Image.createImage(bytes, 0, bytes.length);
          // Inline images are not cached; a decode failure returns null.
          return new AnimatedSprite(img, "0", "0", 100);
        } catch (Exception e) {
          return sprite;
        }
      case 'h':
        // Only keys starting with "ht" take this path; other 'h' keys fall through to the resource
        // case.
        if (key.startsWith("ht")) {
          if ((sprite = find(key)) == null) {
            try {
              sprite = new AnimatedSprite(placeholderImage, "1,2,0", "0", 100);
              // Cached before the thread starts so that repeat requests share this placeholder
              // while run downloads into it.
              store(key, sprite);
              (new Thread(sprite)).start();
            } catch (Exception ignored) {
            }
          }
          return sprite;
        }
      default:
        if ((sprite = find(key)) == null) {
          try {
            // Only an IOException is caught, so a missing resource returns null and is tried again
            // on the next call.
            Image scaled = scaleForDevice(Image.createImage("/" + key + ".png"), 1, defaultScale);
            sprite = new AnimatedSprite(scaled, "0", "0", defaultScale);
            store(key, sprite);
          } catch (IOException ignored) {
          }
        }
        break;
      }
      return sprite;
    }
  }

  public static void draw(AnimatedSprite sprite, boolean animate, int tick, Graphics g, int x, int y, int anchor) {
    if (sprite == null) return;
    // Read once: a finished download may replace the sequence while this frame is drawn.
    int[] sequence = sprite.frameSequence;
    if (animate) {
      if (sprite.maxLoops == 0) {
        // Looping forever: the entry is tick modulo the sequence length, e.g. tick 7 with three
        // entries shows entry 1.
        sprite.frameIndex = tick - tick / sequence.length * sequence.length;
      } else {
        // Counted mode steps once per draw; after maxLoops wraps it stays on entry 0 while
        // loopCount keeps growing.
        sprite.frameIndex++;
        if (sprite.frameIndex >= sequence.length) {
          sprite.frameIndex = 0;
          sprite.loopCount++;
        }
        if (sprite.maxLoops > 0 && sprite.loopCount >= sprite.maxLoops) {
          sprite.frameIndex = 0;
        }
      }
    } else {
      // Not animating shows the first entry and restarts the loop count.
      sprite.frameIndex = 0;
      sprite.loopCount = 0;
    }
    sprite.lastUsed = System.currentTimeMillis();
    int prevClipY = g.getClipY();
    int prevClipH = g.getClipHeight();
    int prevClipX = g.getClipX();
    int prevClipW = g.getClipWidth();
    int frame = sequence[sprite.frameIndex];
    // The clip exposes one cell; e.g. cell 2 with 16-pixel cells draws the image 32 pixels above y
    // so that cell's rows fall inside the clip, after which the caller's clip is restored.
    g.clipRect(x, y, sprite.width, sprite.height);
    // always drawn with top-left anchoring
    g.drawImage(sprite.image, x, y - frame * sprite.height, 20);
    g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  public final boolean isPlaceholder() {
    return image == placeholderImage;
  }

  /**
   * Copies the "$sound$" sprite's state into the sprite cached under key and drops key from the
   * cache, so existing holders show the sound image while the next lookup of key loads afresh.
   */
  public static void copyFromSound(String key) {
    AnimatedSprite target;
    if ((target = find(key)) != null) {
      cache.remove(key);
      AnimatedSprite source = load("$sound$", 100);
      target.image = source.image;
      target.frameCount = source.frameCount;
      target.frameSequence = source.frameSequence;
      target.frameIndex = source.frameIndex;
      target.height = source.height;
      target.width = source.width;
      target.loopCount = source.loopCount;
      target.maxLoops = source.maxLoops;
      target.lastUsed = System.currentTimeMillis();
    }
  }

  /**
   * An existing sprite is re-decoded at its own scale and reinitialised in place, then uncached
   * when replace is 0; with no cached sprite, only replace 1 creates and caches a new one at 100
   * percent. Failures are swallowed.
   */
  public static void update(String url, String sequence, String maxLoops, byte[] imageData, long replace) {
    AnimatedSprite existing = find(url);
    try {
      Image img;
      if (existing != null) {
        img = decodeScaled(imageData, 0, imageData.length, countFrames(sequence), existing.scalePercent);
        existing.init(img, sequence, maxLoops, 0);
        if (replace == 0L) {
          cache.remove(url);
        }
      } else if (replace == 1L) {
        img = decodeScaled(imageData, 0, imageData.length, countFrames(sequence), 100);
        store(url, new AnimatedSprite(img, sequence, maxLoops, 0));
      }
    } catch (Exception ignored) {
    }
  }

  private static void store(String key, AnimatedSprite sprite) {
    try {
      // The key is kept on the sprite so the sweep can remove it by key and run can open it as a
      // URL.
      sprite.url = key;
      cache.put(key, sprite);
    } catch (Exception ignored) {
    }
  }

  private static AnimatedSprite find(String key) {
    try {
      return (AnimatedSprite) cache.get(key);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Runs on the thread started by load for "ht" keys: it downloads url, decodes the data as a
   * single-frame image, reinitialises this shared sprite with its scale kept, then calls
   * MainController.markDirty. On any failure the placeholder remains.
   */
  public final void run() {
    HttpConnection conn = null;
    InputStream in = null;
    try {
      conn = (HttpConnection) Connector.open(this.url);
      in = conn.openInputStream();
      // Reads 1024-byte chunks into at most 512 slots; a longer response overflows the arrays, the
      // exception is caught and the placeholder stays.
      final int maxChunks = 512;
      int total = 0;
      int totalLen = 0;
      int idx = 0;
      byte[][] chunks = new byte[maxChunks][];
      int[] chunkLens = new int[maxChunks];
      byte[] buf = new byte[1024];
      int read;
      while ((read = in.read(buf)) >= 0) {
        chunks[idx] = buf;
        chunkLens[idx] = read;
        total += read;
        idx++;
        buf = new byte[1024];
      }
      // Joins the chunks in order into one array of the exact total length, dropping each chunk
      // once it is copied.
      byte[] data = new byte[total];
      int offset = 0;
      for (int i = 0; i < idx && offset < total; i++) {
        System.arraycopy(chunks[i], 0, data, offset, chunkLens[i]);
        offset += chunkLens[i];
        chunks[i] = null;
      }
      Image img = Image.createImage(data, 0, data.length);
      this.init(img, "0", "0", 0);
      MainController.markDirty();
    } catch (Exception ignored) {
    } finally {
      // Each close has its own catch, so a null or failing stream still lets the connection close.
      try {
        in.close();
      } catch (Exception ignored) {
      }
      try {
        conn.close();
      } catch (Exception ignored) {
      }
    }
  }

  public static void clearCache() {
    try {
      cache.clear();
      System.gc();
    } catch (Exception ignored) {
    }
  }

  public static void setScaleHint(int v) {
    scaleHint = v + 3;
  }

  /**
   * Uses the same largest-plus-one rule as init to learn the cell count before decoding, but an
   * unparsable entry repeats the previous number instead of counting as 0. Example: "0,1,3" gives
   * 4.
   */
  private static int countFrames(String sequence) {
    int count = 1;
    if (sequence.length() > 0) {
      String[] parts = StringUtil.split(sequence, ',');
      int idx = 0;
      for (int i = 0; i < parts.length; i++) {
        try {
          idx = Integer.parseInt(parts[i]);
        } catch (Exception ignored) {
        }
        if (count <= idx) count = idx + 1;
      }
    }
    return count;
  }

  /**
   * Scales a strip so one cell's height approaches scaleHint times scalePercent over 100. Example:
   * scaleHint 24, scalePercent 100, 16-pixel cells and width 16 give 150 percent, so a three-frame
   * strip becomes 24 wide and 72 high.
   */
  public static Image scaleForDevice(Image src, int frameCount, int scalePercent) {
    int cellH;
    int w;
    int adjustedPct;
    cellH = src.getHeight() / frameCount;
    w = src.getWidth();
    // A result under 40 percent, including any result when scaleHint is 0, is treated as 100 and
    // leaves the image unchanged.
    if ((adjustedPct = scaleHint * scalePercent / cellH) < 40) {
      adjustedPct = 100;
    }
    // Strips wider than three cell heights are not shrunk.
    if (adjustedPct < 100 && w > cellH * 3) {
      return src;
    }
    // Within 15 percent of full size the source is returned as it is.
    if (adjustedPct > 84 && adjustedPct < 116) {
      return src;
    } else {
      // Cells at least a quarter taller than they are wide get 1/1.2 of the factor, e.g. 150
      // becomes 125.
      if (cellH >= w + w / 4) {
        adjustedPct = adjustedPct * 100 / 120;
      }
      // The cell is scaled before multiplying by the frame count, so the new height stays a whole
      // multiple of the cell height.
      int newH = cellH * adjustedPct / 100 * frameCount;
      int newW = w * adjustedPct / 100;
      if (scaler == null) {
        // use the "d" scaler where GameCanvas is available, else the basic one
        try {
          Class.forName("javax.microedition.lcdui.game.GameCanvas");
          scaler = Class.forName("d").newInstance();
        } catch (Exception e) {
          scaler = new ImageScaler();
        }
      }
      return ((ImageScaler) scaler).scale(src, newW, newH);
    }
  }

  private static Image decodeScaled(byte[] data, int off, int len, int frameCount, int scalePercent) {
    Image src = Image.createImage(data, 0, len);
    return scaleForDevice(src, frameCount, scalePercent);
  }

  /**
   * Shares the lazily created scaler with scaleForDevice.
   */
  public static Image scaleByFactor(Image image, int factor) {
    if (scaler == null) {
      try {
        Class.forName("javax.microedition.lcdui.game.GameCanvas");
        scaler = Class.forName("d").newInstance();
      } catch (Exception ignored) {
        scaler = new ImageScaler();
      }
    }
    return ((ImageScaler) scaler).scale(image, factor);
  }

  public static void cinitclone() {
    // Resets every static field; the Hashtable starts with room for 150 entries.
    cache = new Hashtable(150);
    cacheCleanTime = 0L;
    placeholderImage = null;
    scaler = null;
    scaleHint = 0;
  }

  /**
   * Drops the cache and placeholder; cinitclone must run again before caching works.
   */
  public static void clears() {
    cache = null;
    cacheCleanTime = 0L;
    placeholderImage = null;
    scaler = null;
    scaleHint = 0;
  }
}
