/*
 * Keeps a static table of decoded images keyed by source string, where each image may be a
 * vertical strip of animation frames, and draws one frame of it per call. loadImage routes a
 * source by its first character. '$' sources come from RecordCache. Sources starting "ht" get a
 * placeholder entry at once, while run downloads the bytes on a new thread and re-initialises that
 * same object. '~' sources are decoded inline without caching, and anything else loads a bundled
 * PNG. Entries not drawn for ten minutes are dropped by a sweep that runs at most once every three
 * minutes.
 */
package app.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.media.ixteza.PageLoader;

public final class ImageCache
implements Runnable {
  /**
   * Created with capacity 150 by cinitclone and set to null by clears; every access sits in a try
   * block, so a null table makes lookups return null and stores do nothing.
   */
  private static Hashtable cache;
  /**
   * The expiry sweep in loadImage is skipped until the clock passes this time.
   */
  private static long lastExpiry;
  /**
   * Loaded lazily in loadImage; isPlaceholder compares against it by reference.
   */
  private static Image placeholder;
  /**
   * Created lazily by scaleImage or scaleTo, held as Object and cast to ImageScaler on every use.
   */
  private static Object renderer;
  /**
   * Target frame height at quality 100: scaleImage divides scale * quality by the frame height to
   * get a percentage.
   */
  private static int scale;
  private String source = null;
  private Image image;
  private int width;
  private int height;
  private int frameCount = 1;
  /**
   * Each entry is a row index into the frame strip, one per animation step; "1,2,0" shows rows 1,
   * 2, 0 in turn.
   */
  private int[] frameDelays = { 0 };
  /**
   * 0 makes draw follow its frame argument; a positive value stops on step 0 after that many
   * loops; any other value loops without end.
   */
  private int repeat;
  private int frameIndex = -1;
  private int loopCount;
  /**
   * Refreshed by init, draw and useSoundPlaceholder; the sweep in loadImage drops entries older
   * than ten minutes.
   */
  private long lastUsed;
  private int quality = 100;
  public ImageCache (Image image, String delayDesc, String repeatText, int quality) {
    init(image, delayDesc, repeatText, quality);
  }
  /**
   * Shared by the constructor, run and cacheBytes, so new content replaces the old in place and
   * every holder of this object sees it; a quality of 0 or less keeps the previous quality.
   */
  private void init (Image image, String delayDesc, String repeatText, int quality) {
    this.frameCount = 1;
    if (quality > 0) {
      this.quality = quality;
    } 
    this.frameDelays = new int[1];
    this.frameDelays[0] = 0;
    this.image = image;
    this.lastUsed = System.currentTimeMillis ();
    try {
      // An unparsable repeat text leaves repeat unchanged (0 for a new object).
      this.repeat = Integer.parseInt (repeatText);
    } 
     catch (Exception exception) {
    } 
    if (delayDesc.length () > 0) {
      String[] parts = StringUtil.split (delayDesc , ',');
      this.frameDelays = new int[parts.length];
      for (int i = 0; i < parts.length; ++i) {
        try {
          this.frameDelays[i] = Integer.parseInt (parts[i]);
        } 
         catch (Exception exception) {
          this.frameDelays[i] = 0;
        } 
        // frameCount ends as the largest index plus one; "0,1,3" gives 4, so each frame is a
        // quarter of the image height.
        if (this.frameCount <= this.frameDelays[i]) {
          this.frameCount = this.frameDelays[i] + 1;
        } 
      } 
    } 
    this.width = this.image.getWidth ();
    this.height = this.image.getHeight () / this.frameCount;
  }
  public static ImageCache loadImage (String source) {
    return loadImage(source, 100);
  }
  /**
   * The loop only repeats for sound records, which retry with source "$sound$"; an empty source
   * returns null.
   */
  private static ImageCache loadImage (String source, int quality) {
    while (true) {
      ImageCache imageCache = null;
      if (source.length () <= 0) {
        return imageCache;
      } 
      // If the resource fails to load, placeholder stays null and the load is retried on the next
      // call.
      if (placeholder == null) {
        try {
          placeholder = Image.createImage ("/time.png");
        } 
         catch (IOException io) {
        } 
      } 
      long time = System.currentTimeMillis ();
      // Example: a sweep at time T schedules the next one for T + 180000 ms and removes entries
      // whose lastUsed is before T - 600000 ms.
      if (time > lastExpiry) {
        lastExpiry = time + 180000L;
        long expired = time - 600000L;
        try {
          Enumeration elements = cache.elements ();
          while (elements.hasMoreElements ()) {
            imageCache = (ImageCache)elements.nextElement ();
            if (imageCache.lastUsed < expired) {
              cache.remove (imageCache.source);
            } 
          } 
        } 
         catch (Exception exception) {
        } 
        System.gc();
      } 
      char first = source.charAt (0);
      // '$' names a stored resource, "ht..." a URL loaded in the background
      if (first == '$') {
        // '$' entries are cached under the extracted key, not under the full source string.
        String key = RecordCache.extractKey (source);
        imageCache = find(key);
        if (imageCache != null) return imageCache;
        CacheEntry entry = RecordCache.load (key);
        // A missing record is cached as a three-step placeholder, so later loads return it until
        // cacheBytes or useSoundPlaceholder replaces its content.
        if (entry == null) {
          imageCache = new ImageCache (placeholder, "1,2,0", "0", 100);
        } else if (entry.version == 1) {
          // For version 1 records, entry.key supplies the frame list and entry.category the repeat
          // text.
          Image image = createScaled(entry.data , 0, entry.data.length, countFrames(entry.key), 100);
          imageCache = new ImageCache (image , entry.key, entry.category, 100);
        } else if (entry.version == 2) {
          PageLoader.playSound (key , "", 1, null);
          // sound entries are shown with the shared "$sound$" image
          source = "$sound$";
          continue;
        } 
        putImage(key, imageCache);
        return imageCache;
      } 
      // A source starting with 'h' but not "ht" falls through to the bundled-resource path below.
      if (first == 'h') {
        if (source.startsWith ("ht")) {
          imageCache = find(source);
          if (imageCache == null) {
            try {
              // putImage runs before the thread starts because it sets this.source, the URL that
              // run opens.
              imageCache = new ImageCache (placeholder, "1,2,0", "0", 100);
              putImage(source, imageCache);
              Thread thread = new Thread (imageCache);
              thread.start ();
            } 
             catch (Exception exception) {
            } 
          } 
          return imageCache;
        } 
      } else {
        // An inline '~' image is never cached; decoding failure returns null.
        if (first == '~') {
          try {
            byte[] bytes = StringUtil.parseBytes (source , '~');
            Image image = Image.createImage (bytes , 0, bytes.length);
            return new ImageCache (image, "0", "0", 100);
          } 
           catch (Exception exception) {
          } 
          return null;
        } 
      } 
      imageCache = find(source);
      if (imageCache != null) return imageCache;
      try {
        // A failed load caches nothing and returns null, so the next call tries again.
        Image image = Image.createImage(new StringBuffer().append("/").append(source).append(".png").toString());
        image = scaleImage(image , 1, 100);
        imageCache = new ImageCache (image, "0", "0", 100);
        putImage(source, imageCache);
      } 
       catch (IOException exception) {
      } 
      return imageCache;
    } 
  }
  /**
   * Advances the entry's animation state and draws its current frame.
   */
  public static void draw (ImageCache imageCache, boolean animate, int frame, Graphics g, int x, int y, int ignored) {
    if (imageCache == null) return;
    // Read once: a finished download may replace the delays while this frame is drawn.
    int[] frameDelays = imageCache.frameDelays;
    if (animate) {
      if (imageCache.repeat == 0) {
        // Step is frame modulo the number of steps; frame 7 with 3 steps gives step 1.
        imageCache.frameIndex = frame - (frame / frameDelays.length) * frameDelays.length;
      } else {
        // With repeat nonzero, each call moves one step and counts a loop on wrap-around.
        ++imageCache.frameIndex;
        if (imageCache.frameIndex >= frameDelays.length) {
          imageCache.frameIndex = 0;
          ++imageCache.loopCount;
        } 
        if (imageCache.repeat > 0 && imageCache.loopCount >= imageCache.repeat) {
          imageCache.frameIndex = 0;
        } 
      } 
    } else {
      imageCache.frameIndex = 0;
      imageCache.loopCount = 0;
    } 
    imageCache.lastUsed = System.currentTimeMillis ();
    // The caller's clip is saved here and restored after drawing.
    int clipY = g.getClipY ();
    int clipHeight = g.getClipHeight ();
    int clipX = g.getClipX ();
    int clipWidth = g.getClipWidth ();
    // Example: row 2 with a frame height of 16 draws the strip at y - 32, so row 2 lands inside
    // the clip.
    int yOffset = frameDelays[imageCache.frameIndex];
    // frames are stacked vertically; clip to one frame and shift the strip
    g.clipRect(x , y, imageCache.width, imageCache.height);
    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
    g.drawImage(imageCache.image, x, y - yOffset * imageCache.height, 20);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  public final int getWidth() {
    return this.width;
  }
  public final int getHeight() {
    return this.height;
  }
  /**
   * True while the entry still shows the shared placeholder, for example a pending download or a
   * missing record.
   */
  public final boolean isPlaceholder() {
    if (this.image == placeholder) {
      return true;
    } 
    return false;
  }
  /**
   * Removes the entry from the table but copies the "$sound$" image's fields into the existing
   * object, so holders of it now show the sound image.
   */
  public static void useSoundPlaceholder(String soundKey) {
    ImageCache imageCache = find(soundKey);
    if (imageCache != null) {
      cache.remove(soundKey);
      String soundPlaceholderKey = "$sound$";
      ImageCache soundPlaceholder = loadImage(soundPlaceholderKey, 100);
      imageCache.image = soundPlaceholder.image;
      imageCache.frameCount = soundPlaceholder.frameCount;
      imageCache.frameDelays = soundPlaceholder.frameDelays;
      imageCache.frameIndex = soundPlaceholder.frameIndex;
      imageCache.height = soundPlaceholder.height;
      imageCache.width = soundPlaceholder.width;
      imageCache.loopCount = soundPlaceholder.loopCount;
      imageCache.repeat = soundPlaceholder.repeat;
      imageCache.lastUsed = System.currentTimeMillis ();
    } 
  }
  /**
   * For an existing entry, rebuilds its image in place at the entry's quality, and write 0 then
   * drops it from the table. With no entry, only write 1 creates and caches one; any other value
   * does nothing. Exceptions are swallowed.
   */
  public static void cacheBytes (String source, String delayDesc, String repeatText, byte[] bytes, long write) {
    ImageCache imageCache = find(source);
    try {
      if (imageCache != null) {
        Image image = createScaled(bytes , 0, bytes.length, countFrames(delayDesc), imageCache.quality);
        imageCache.init(image, delayDesc, repeatText, 0);
        if (write == 0L) {
          cache.remove(source);
        } 
      } else if (write == 1L) {
        Image image = createScaled(bytes , 0, bytes.length, countFrames(delayDesc), 100);
        imageCache = new ImageCache (image, delayDesc, repeatText, 0);
        putImage(source, imageCache);
      } 
    } catch (Exception exception) {}
  }
  private static void putImage(String source, ImageCache imageCache) {
    try {
      // Recording the key lets the sweep remove the entry and lets run open it as a URL.
      imageCache.source = source;
      cache.put(source, imageCache);
    } 
     catch (Exception exception) {
    } 
  }
  private static ImageCache find(String source) {
    try {
      return (ImageCache)cache.get(source);
    } 
     catch (Exception exception) {
      return null;
    } 
  }
  /**
   * Reads the response in 1024-byte chunks, records each chunk's length (a read may return fewer
   * bytes) and then joins them into one array. Beyond 512 chunks, the index exception ends the
   * download and the entry keeps the placeholder.
   */
  public final void run() {
    HttpConnection http = null;
    InputStream input = null;
    try {
      http = (HttpConnection)Connector.open(this.source);
      input = http.openInputStream();
      int bufferIndex = 0;
      int total = 0;
      byte[][] chunks = new byte[512][];
      int[] sizes = new int[512];
      int read = 0;
      byte[] buffer = new byte[1024];
      while ((read = input.read(buffer)) >= 0) {
        chunks[bufferIndex] = buffer;
        sizes[bufferIndex] = read;
        total += read;
        ++bufferIndex;
        buffer = new byte[1024];
      } 
      byte[] bytes = new byte[total];
      total = 0;
      for (int i = 0; i < bufferIndex && total < bytes.length; ++i) {
        System.arraycopy(chunks[i], 0, bytes, total, sizes[i]);
        total += sizes[i];
        chunks[i] = null;
      } 
      Image image = Image.createImage(bytes, 0, bytes.length);
      // Replaces the placeholder in place as a single frame; the redraw request repaints screens
      // still showing it.
      init(image, "0", "0", 0);
      Loader.requestFullRedraw();
    } 
     catch (Exception exception) {
    } 
     finally {
      // input or http is null if opening failed; the resulting exception is caught.
      try {
        input.close();
      } 
       catch (Exception exception) {
      } 
      try {
        http.close();
      } 
       catch (Exception exception) {
      } 
    } 
  }
  public static void clearCache() {
    try {
      cache.clear();
      System.gc();
    } 
     catch (Exception exception) {
    } 
  }
  /**
   * Example: setScale(13) stores 16.
   */
  public static void setScale(int value) {
    scale = value + 3;
  }
  /**
   * Applies init's rule without building the entry: largest index plus one. An unparsable part
   * reuses the previous value, so "2,x" gives 3.
   */
  private static int countFrames(String desc) {
    int max = 1;
    int dx = 0;
    if (desc.length() > 0) {
      String[] parts = StringUtil.split(desc, ',');
      for (int i = 0; i < parts.length; ++i) {
        try {
          dx = Integer.parseInt(parts[i]);
        } 
         catch (Exception exception) {
        } 
        if (max <= dx) {
          max = dx + 1;
        } 
      } 
    } 
    return max;
  }
  /**
   * Example: scale 16, quality 100, a 20x32 frame gives 1600 / 32 = 50 percent. The frame is at
   * least 1.25 times as tall as wide, so this becomes 41. Each frame is then 32 * 41 / 100 = 13
   * pixels high and 8 wide.
   */
  public static Image scaleImage(Image image, int frames, int quality) {
    int scalePct = scale;
    int frameHeight = image.getHeight() / frames;
    int frameWidth = image.getWidth();
    int scale = (scalePct * quality) / frameHeight;
    // A raw percentage below 40 becomes 100, which the next band test returns unscaled.
    if (scale < 40) {
      scale = 100;
    } 
    if (scale < 100 && frameWidth > frameHeight * 3) {
      return image;
    } 
    if (scale > 84 && scale < 116) {
      return image;
    } 
    if (frameHeight >= frameWidth + (frameWidth / 4)) {
      scale = (scale * 100) / 120;
    } 
    // Per-frame height is truncated before multiplying, so every frame in the strip gets the same
    // whole-pixel height.
    int scaledHeight = frameHeight * scale / 100 * frames;
    int scaledWidth = frameWidth * scale / 100;
    // If either class lookup or the instantiation fails, ImageScaler is used instead.
    if (renderer == null) {
      try {
        Class scalerClass = Class.forName("javax.microedition.lcdui.game.GameCanvas");
        scalerClass = Class.forName("d");
        renderer = scalerClass.newInstance();
      } 
       catch (Exception exception) {
        renderer = new ImageScaler();
      } 
    } 
    image = ((ImageScaler)renderer).resize(image , scaledWidth, scaledHeight);
    return image;
  }
  private static Image createScaled(byte[] bytes, int offset, int length, int frames, int quality) {
    Image image = Image.createImage(bytes, 0, length);
    // Scaling uses the frame count so the size is judged per frame, not for the whole strip.
    return scaleImage(image, frames, quality);
  }
  public static Image scaleTo(Image image, int scale) {
    if (renderer == null) {
      try {
        Class scalerClass = Class.forName("javax.microedition.lcdui.game.GameCanvas");
        scalerClass = Class.forName("d");
        renderer = scalerClass.newInstance();
      } 
       catch (Exception exception) {
        renderer = new ImageScaler();
      } 
    } 
    return ((ImageScaler)renderer).scale(image, scale);
  }
  /**
   * Resets all static state; runs from the static initializer and through Static.cinitclones(1).
   */
  public static void cinitclone() {
    cache = new Hashtable(150);
    lastExpiry = 0L;
    placeholder = null;
    renderer = null;
    scale = 0;
  }
  public static void clears() {
    // After this, loadImage still returns entries but caches none, because every table access
    // fails inside a try block.
    cache = null;
    lastExpiry = 0L;
    placeholder = null;
    renderer = null;
    scale = 0;
  }

  static {
    // Registers id 1 so Static can dispatch cinitclone and clears to this class.
    Static.regClass(1);
    cinitclone(); 
  }
}
