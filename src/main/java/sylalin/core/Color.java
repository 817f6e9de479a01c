/*
 * Holds colours as one flat float array, three floats each, empty by default.
 */
package sylalin.core;

/** Colors, r,g,b triples. */
public class Color extends Node {
  public final FloatArrayField color = new FloatArrayField(this, "color", 5, new float[0]);
}
