package sylalin.core;

/**
 * Base class of the light nodes.
 */

public abstract class Light extends Node {

  /**
   * Used as the initial value of color, so a light starts white.
   */
  public final float[] defaultColor = {1.0f, 1.0f, 1.0f};

  public final StringArrayField affectedGroups =
          new StringArrayField(this, "affectedGroups", 0, null);

  /** The color field */
  public final FloatArrayField color =
    new FloatArrayField(this, "color", 5, defaultColor);

  /** The intensity field */
  public final FloatField intensity =
    new FloatField(this, "intensity", 27, 1f);

  /** The on field */
  public final BooleanField on =
    new BooleanField(this, "on", 0, true);

}
