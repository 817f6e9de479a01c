package sylalin.core;

/** Point coordinates, x,y,z triples. */
public class Coordinate extends Node {
  public final FloatArrayField point = new FloatArrayField(this, "point", 5, new float[0]);
}
