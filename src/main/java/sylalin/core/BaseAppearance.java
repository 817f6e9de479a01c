package sylalin.core;

/** Common type of the appearance nodes a TriangleRenderer is given. */
public abstract class BaseAppearance extends Node {
  public BaseAppearance() {
    super();
  }
}
