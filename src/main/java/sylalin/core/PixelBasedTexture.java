/*
 * A texture whose pixels live as per-channel byte rows in a ColorMap inside pixelData.
 * setCustomPixels checks the sizes and stores the caller's arrays as given, getChannel reads one
 * channel back either as is or deep-copied, and getWidth and getHeight report 0 without data.
 * repeatS and repeatT default to true.
 */
package sylalin.core;

public class PixelBasedTexture extends Texture {
  public final BooleanField repeatS = new BooleanField(this, "repeatS",
      0, true);
  public final BooleanField repeatT = new BooleanField(this, "repeatT",
      0, true);
  public TextureHolder pixelData;
  public static final int RED = 0;
  public static final int GREEN = 1;
  public static final int BLUE = 2;
  public static final int ALPHA = 3;

  public PixelBasedTexture() {
    this(null);
  }

  public PixelBasedTexture(SylaLinViewer viewer) {
    setViewer(viewer);
  }

  /**
   * i selects RED..ALPHA (0..3). Another index, or no pixel data, gives null. With deepCopy true the
   * rows are deep-copied; otherwise the stored arrays themselves are returned.
   */
  public byte[][] getChannel(int i, boolean deepCopy) {
    byte[][] channel = null;
    if (pixelData != null && pixelData.colorMap != null) {
      switch (i) {
        case RED:
          channel = pixelData.colorMap.red;
          break;

        case GREEN:
          channel = pixelData.colorMap.green;
          break;

        case BLUE:
          channel = pixelData.colorMap.blue;
          break;

        case ALPHA:
          channel = pixelData.colorMap.alpha;
          break;
      }
    }
    // The copy sizes every row by row 0 and fills rows from last to first.
    if (deepCopy && channel != null) {
      byte[][] copy = new byte[channel.length][channel[0].length];
      int j = channel.length;
      do {
        if (--j < 0) {
          break;
        }
        System.arraycopy(channel[j], 0, copy[j], 0, channel[0].length);
      } while (true);
      return copy;
    } else {
      return channel;
    }
  }

  /**
   * Rows index y: red, green and blue must each hold height rows of width bytes, so width 2 and
   * height 3 need three rows of two. Any failed check clears pixelData, so earlier pixels are
   * dropped too. Format is 3 without alpha and 4 with it.
   */
  public boolean setCustomPixels(int width, int height, byte[][] red,
      byte[][] green, byte[][] blue, byte[][] alpha) {
    if (width <= 0 || height <= 0 || red == null || green == null
        || blue == null || red.length != height || green.length != height
        || blue.length != height || (alpha != null && alpha.length != height)) {
      pixelData = null;
      return false;
    }
    for (int i = red.length; --i >= 0;) {
      if (red[i].length != width || green[i].length != width
          || blue[i].length != width || (alpha != null && alpha[i].length != width)) {
        pixelData = null;
        return false;
      }
    }

    ColorMap colorMap = new ColorMap();
    colorMap.width = width;
    colorMap.height = height;
    colorMap.format = alpha == null ? 3 : 4;
    colorMap.red = red;
    colorMap.green = green;
    colorMap.blue = blue;
    colorMap.alpha = alpha;

    pixelData = new TextureHolder(null);
    pixelData.colorMap = colorMap;

    return true;
  }

  /**
   * 0 when there is no pixel data or no color map.
   */
  public int getHeight() {
    if (pixelData == null) {
      return 0;
    }
    if (pixelData.colorMap == null) {
      return 0;
    }
    return pixelData.colorMap.height;
  }

  public int getWidth() {
    if (pixelData == null) {
      return 0;
    }
    if (pixelData.colorMap == null) {
      return 0;
    }
    return pixelData.colorMap.width;
  }

}
