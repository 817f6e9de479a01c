package sylalin.core;

/** Camera at position, turned by orientation (axis and angle); it looks down its -z axis. */
public class Viewpoint extends Bindable {
  public final FloatField fieldOfView = new FloatField(this, "fieldOfView", 27, 0.785398f);
  public final FloatArrayField position = new FloatArrayField(this, "position", 5,
      new float[] { 0, 0, 10 });
  public final FloatArrayField orientation = new FloatArrayField(this, "orientation", 5,
      new float[] { 0, 0, 1, 0 });

  public Viewpoint(SylaLinViewer viewer) {
    super(viewer);
  }

  /** World to camera: the transposed rotation, translation -R^T * position. */
  public float[] getInverseMatrix() {
    float[] r = Transform.rotationMatrix(orientation.values);
    float[] p = position.values;
    float[] m = new float[12];
    for (int col = 0; col < 3; col++) {
      for (int row = 0; row < 3; row++) {
        m[col * 3 + row] = r[row * 3 + col];
      }
    }
    for (int i = 0; i < 3; i++) {
      m[9 + i] = -(m[i] * p[0] + m[3 + i] * p[1] + m[6 + i] * p[2]);
    }
    return m;
  }
}
