package sylalin.core;

/** Holds the pixel map of a texture. */
public class TextureHolder {
  public ColorMap colorMap;
  protected Object source;

  public TextureHolder(Object source) {
    this.source = source;
  }
}
