package sylalin.core;

/** Group placed by translation, rotation (axis and angle) and scale. */
public class Transform extends Group {
  public final FloatArrayField translation = new FloatArrayField(this, "translation", 5,
      new float[] { 0, 0, 0 });
  public final FloatArrayField rotation = new FloatArrayField(this, "rotation", 5,
      new float[] { 0, 0, 1, 0 });
  public final FloatArrayField scale = new FloatArrayField(this, "scale", 5,
      new float[] { 1, 1, 1 });

  /** T * R * S, computed on each call. */
  public float[] getMatrix() {
    float[] m = rotationMatrix(rotation.values);
    for (int col = 0; col < 3; col++) {
      for (int row = 0; row < 3; row++) {
        m[col * 3 + row] *= scale.values[col];
      }
    }
    m[9] = translation.values[0];
    m[10] = translation.values[1];
    m[11] = translation.values[2];
    return m;
  }

  /**
   * Rotation of r[3] radians about the axis r[0..2] (normalised; a zero axis gives identity), as
   * 12 floats m[col * 3 + row] with zero translation.
   */
  static float[] rotationMatrix(float[] r) {
    float[] m = { 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0 };
    float len = (float) Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
    if (len == 0) {
      return m;
    }
    float x = r[0] / len, y = r[1] / len, z = r[2] / len;
    float c = (float) Math.cos(r[3]), s = (float) Math.sin(r[3]), t = 1 - c;
    m[0] = t * x * x + c;
    m[1] = t * x * y + s * z;
    m[2] = t * x * z - s * y;
    m[3] = t * x * y - s * z;
    m[4] = t * y * y + c;
    m[5] = t * y * z + s * x;
    m[6] = t * x * z + s * y;
    m[7] = t * y * z - s * x;
    m[8] = t * z * z + c;
    return m;
  }
}
