package sylalin.core;

/**
 * Load progress node; fraction_loaded starts at 0.
 */
public class LoadingInfo extends Node {

  /** The fractionLoaded field */
  public final FloatField fractionLoaded =
    new FloatField(this, "fraction_loaded", 27, 0f);

  /** The message field */
  public final StringField message =
    new StringField(this, "message", 0, "");

}
