package sylalin.core;

/**
 * The colour map: lit colour times texel, or the texel alone without lighting. Coordinates come
 * from the mesh's TextureMapping number textureMappingIndex; offset shifts the map by a fraction
 * of its size; filter blends the four nearest texels; the texture's repeatS and repeatT wrap,
 * otherwise clamp.
 */
public class DiffuseMap extends BaseMap {
  public final NodeField texture = new NodeField(this, "texture", 12, null);
  public final IntField textureMappingIndex = new IntField(this, "textureMappingIndex", 3, 0);
  public final FloatArrayField offset = new FloatArrayField(this, "offset", 5,
      new float[] { 0f, 0f });
  public final BooleanField filter = new BooleanField(this, "filter", 0, false);

  public boolean bind(DefaultRenderer r, MultiAppearance a) {
    ColorMap pixels = pixelsOf(texture);
    if (pixels == null) {
      return false;
    }
    bindMapping(a, textureMappingIndex, pixels);
    a.diffuseMapData = pixels;
    a.diffuseOffsetU = texelOffset(offset.values[0], pixels.width);
    a.diffuseOffsetV = texelOffset(offset.values[1], pixels.height);
    a.diffuseFilter = filter.value;
    a.diffuseRepeatS = repeatS(texture);
    a.diffuseRepeatT = repeatT(texture);
    return true;
  }
}
