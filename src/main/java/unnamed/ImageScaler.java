package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Plain MIDP 2 image operations over getRGB/createRGBImage.
 */
public class ImageScaler {
  /**
   * Resamples to w x h (nearest pixel), keeping the alpha channel.
   */
  public Image scale(Image image, int w, int h) {
    int sw = image.getWidth();
    int sh = image.getHeight();
    int[] src = new int[sw * sh];
    image.getRGB(src, 0, sw, 0, 0, sw, sh);
    int[] dst = new int[w * h];
    for (int y = 0; y < h; y++) {
      int row = (y * sh / h) * sw;
      for (int x = 0; x < w; x++) {
        dst[y * w + x] = src[row + x * sw / w];
      }
    }
    return Image.createRGBImage(dst, w, h, true);
  }

  /**
   * The same image at percent of its opacity, for fading.
   */
  public Image scale(Image image, int percent) {
    int w = image.getWidth();
    int h = image.getHeight();
    int[] rgb = new int[w * h];
    image.getRGB(rgb, 0, w, 0, 0, w, h);
    for (int i = 0; i < rgb.length; i++) {
      int alpha = (rgb[i] >>> 24) * percent / 100;
      rgb[i] = (alpha << 24) | (rgb[i] & 0xFFFFFF);
    }
    return Image.createRGBImage(rgb, w, h, true);
  }
}
