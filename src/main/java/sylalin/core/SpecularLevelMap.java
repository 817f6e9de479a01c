package sylalin.core;

/**
 * Specular level per texel, read from the red channel and scaled by level. Coordinates come from
 * the mesh's TextureMapping number textureMappingIndex; offset shifts the map by a fraction of its
 * size; filter blends the four nearest texels; the texture's repeatS and repeatT wrap, otherwise
 * clamp.
 */
public class SpecularLevelMap extends BaseMap {
  public final NodeField texture = new NodeField(this, "texture", 12, null);
  public final IntField textureMappingIndex = new IntField(this, "textureMappingIndex", 3, 0);
  public final FloatArrayField offset = new FloatArrayField(this, "offset", 5,
      new float[] { 0f, 0f });
  public final BooleanField filter = new BooleanField(this, "filter", 0, false);
  public final FloatField level = new FloatField(this, "level", 27, 1f);

  public boolean bind(DefaultRenderer r, MultiAppearance a) {
    ColorMap pixels = pixelsOf(texture);
    if (pixels == null) {
      return false;
    }
    bindMapping(a, textureMappingIndex, pixels);
    a.specularMapData = pixels;
    a.specularOffsetU = texelOffset(offset.values[0], pixels.width);
    a.specularOffsetV = texelOffset(offset.values[1], pixels.height);
    a.specularFilter = filter.value;
    a.specularRepeatS = repeatS(texture);
    a.specularRepeatT = repeatT(texture);
    a.specularLevel = (int) (level.value * 256);
    return true;
  }
}
