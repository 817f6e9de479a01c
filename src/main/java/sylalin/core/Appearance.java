package sylalin.core;

/** Material and texture of a Shape. */
public class Appearance extends Node {
  public final NodeField material = new NodeField(this, "material", 20, null);
  public final NodeField texture = new NodeField(this, "texture", 12, null);
}
