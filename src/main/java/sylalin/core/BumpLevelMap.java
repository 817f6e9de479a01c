package sylalin.core;

/**
 * Normal offsets per texel: green and blue, centred on 127, tilt the normal. Coordinates come from
 * the mesh's TextureMapping number textureMappingIndex; offset shifts the map by a fraction of its
 * size; filter blends the four nearest texels; the texture's repeatS and repeatT wrap, otherwise
 * clamp.
 */
public class BumpLevelMap extends BaseMap {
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
    a.bumpMapData = pixels;
    a.bumpOffsetU = texelOffset(offset.values[0], pixels.width);
    a.bumpOffsetV = texelOffset(offset.values[1], pixels.height);
    a.bumpFilter = filter.value;
    a.bumpRepeatS = repeatS(texture);
    a.bumpRepeatT = repeatT(texture);
    return true;
  }
}
