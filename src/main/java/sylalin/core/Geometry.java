package sylalin.core;

/** Base class of the geometry nodes a Shape draws. */
public abstract class Geometry extends Node {
  protected DefaultRenderer currentRenderer;

  /** Local bounding box; null when empty. */
  protected float[] bboxMin, bboxMax;

  /** Whether the geometry draws a plain Appearance itself. */
  protected boolean isSimpleMesh() {
    return true;
  }

  public boolean supportsMultiAppearance() {
    return true;
  }

  /** The geometry is brought up to date before its bounds are taken. */
  protected void prepareRender(DefaultRenderer r) {
    updateGeometry();
    updateBounds(r);
  }

  protected void updateGeometry() {
  }

  protected void updateBounds(DefaultRenderer r) {
  }

  public float[] getLocalBBoxMin() {
    return bboxMin;
  }

  public float[] getLocalBBoxMax() {
    return bboxMax;
  }
}
