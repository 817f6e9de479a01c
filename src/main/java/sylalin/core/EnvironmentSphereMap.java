package sylalin.core;

/**
 * A reflection looked up in a square sphere map. mode 0 adds the reflection, 1 multiplies it in,
 * 2 lets the map light the surface; strength scales R, G and B.
 */
public class EnvironmentSphereMap extends BaseMap {
  public final NodeField texture = new NodeField(this, "texture", 12, null);
  public final IntField mode = new IntField(this, "mode", 3, 0);
  public final FloatArrayField strength = new FloatArrayField(this, "strength", 5,
      new float[] { 1f, 1f, 1f });

  public boolean bind(DefaultRenderer r, MultiAppearance a) {
    ColorMap pixels = pixelsOf(texture);
    if (pixels == null) {
      return false;
    }
    a.sphereMapped = true;
    a.cubeMapped = false;
    a.environmentMapData = pixels;
    bindEnvironment(a, mode, strength, Math.min(pixels.width, pixels.height));
    return true;
  }
}
