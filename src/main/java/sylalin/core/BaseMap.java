package sylalin.core;

/**
 * A map of a MultiAppearance. bind writes what BC_MultiMesh reads for the map into the appearance
 * and returns true when the map has pixels to draw with.
 */
public abstract class BaseMap extends Node {

  public abstract boolean bind(DefaultRenderer r, MultiAppearance a);

  /** The pixels of the PixelBasedTexture in the field, or null when it has none. */
  static ColorMap pixelsOf(NodeField texture) {
    if (!(texture.value instanceof PixelBasedTexture)) {
      return null;
    }
    TextureHolder holder = ((PixelBasedTexture) texture.value).pixelData;
    if (holder == null || holder.colorMap == null || holder.colorMap.width <= 0
        || holder.colorMap.height <= 0) {
      return null;
    }
    return holder.colorMap;
  }

  /**
   * The planar maps share one texture mapping and one size: textureMappingIndex picks the mapping,
   * mapWidth and mapHeight are the width and height the coordinates are scaled by.
   */
  static void bindMapping(MultiAppearance a, IntField mapping, ColorMap pixels) {
    a.textureMappingIndex = mapping.value;
    a.mapWidth = pixels.width;
    a.mapHeight = pixels.height;
  }

  /** An offset in map units (1 = the whole map) as a 16.16 texel offset. */
  static int texelOffset(float offset, int size) {
    return (int) (offset * (size - 1) * 65536);
  }

  /** True to wrap along u (repeatS), false to clamp. */
  static boolean repeatS(NodeField texture) {
    return ((PixelBasedTexture) texture.value).repeatS.value;
  }

  static boolean repeatT(NodeField texture) {
    return ((PixelBasedTexture) texture.value).repeatT.value;
  }

  /**
   * What both environment maps write: the R, G, B strength times 256, the mode (0 adds the
   * reflection, 1 multiplies it in, 2 lets the map light the surface), the last texel index and
   * the shift from the 0..8190 lookup range to a texel.
   */
  static void bindEnvironment(MultiAppearance a, IntField mode, FloatArrayField strength,
      int size) {
    a.environmentStrengthRed = (int) (strength.values[0] * 256);
    a.environmentStrengthGreen = (int) (strength.values[1] * 256);
    a.environmentStrengthBlue = (int) (strength.values[2] * 256);
    a.environmentMode = mode.value;
    a.environmentLighting = mode.value == 2;
    a.environmentLastTexel = size - 1;
    a.environmentTexelShift = log2(8192, size);
  }

  /** The smallest n with size << n >= range: log2(range / size) for powers of two. */
  static int log2(int range, int size) {
    int n = 0;
    while ((size << n) < range) {
      n++;
    }
    return n;
  }
}
