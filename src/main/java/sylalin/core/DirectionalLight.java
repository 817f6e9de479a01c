package sylalin.core;

/** Light shining along direction; off lights are not collected. */
public class DirectionalLight extends Light {
  public final FloatArrayField direction = new FloatArrayField(this, "direction", 5,
      new float[] { 0, 0, -1 });

  /** The headlight shines along view -z whatever its place in the scene. */
  public boolean isHeadlight = false;
  /** Normalised direction in view space, set by collectNodes. */
  public float[] viewDirection = new float[3];
  /** color * intensity, set by collectNodes. */
  public float[] scaledColor = new float[3];

  protected void collectNodes(DefaultRenderer r) {
    if (!on.value) {
      return;
    }
    float[] d = direction.values;
    float x = d[0], y = d[1], z = d[2];
    if (!isHeadlight) {
      float[] m = r.getViewMatrix();
      x = m[0] * d[0] + m[3] * d[1] + m[6] * d[2];
      y = m[1] * d[0] + m[4] * d[1] + m[7] * d[2];
      z = m[2] * d[0] + m[5] * d[1] + m[8] * d[2];
    }
    float len = (float) Math.sqrt(x * x + y * y + z * z);
    viewDirection[0] = x / len;
    viewDirection[1] = y / len;
    viewDirection[2] = z / len;
    for (int i = 0; i < 3; i++) {
      scaledColor[i] = color.values[i] * intensity.value;
    }
    r.sortedNodes.addElement(this);
  }
}
