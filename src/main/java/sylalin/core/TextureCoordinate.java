package sylalin.core;

/** Texture coordinates, u,v pairs. */
public class TextureCoordinate extends Node {
  public final FloatArrayField point = new FloatArrayField(this, "point", 5, new float[0]);
}
