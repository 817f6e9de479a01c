package sylalin.core;

import sylalin.math.MatUtil;

/**
 * A node with children. Each pass pushes this node on the renderer's node stack and hands on the
 * view matrix combined with getMatrix() to the children.
 */
public class Group extends Node {
  public final NodeArrayField children = new NodeArrayField(this, "children", 34, null);

  /** Bounding box in the parent's frame, set by prepareRender. */
  protected float[] bboxMin = new float[3], bboxMax = new float[3];

  /** Appends each non-null node that is not a child yet. */
  public void addChildren(Node[] add) {
    Node[] old = children.nodes == null ? new Node[0] : children.nodes;
    Node[] n = new Node[old.length + add.length];
    System.arraycopy(old, 0, n, 0, old.length);
    int count = old.length;
    next: for (int i = 0; i < add.length; i++) {
      if (add[i] == null) {
        continue;
      }
      for (int j = 0; j < count; j++) {
        if (n[j] == add[i]) {
          continue next;
        }
      }
      n[count++] = add[i];
    }
    Node[] result = new Node[count];
    System.arraycopy(n, 0, result, 0, count);
    children.setValue(result);
  }

  /** Drops every occurrence of the given nodes. */
  public void removeChildren(Node[] remove) {
    Node[] old = children.nodes == null ? new Node[0] : children.nodes;
    Node[] n = new Node[old.length];
    int count = 0;
    next: for (int i = 0; i < old.length; i++) {
      for (int j = 0; j < remove.length; j++) {
        if (old[i] == remove[j]) {
          continue next;
        }
      }
      n[count++] = old[i];
    }
    Node[] result = new Node[count];
    System.arraycopy(n, 0, result, 0, count);
    children.setValue(result);
  }

  /** Local-to-parent matrix, 12 floats in MatUtil layout. */
  public float[] getMatrix() {
    return new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0 };
  }

  /**
   * Unites the children's boxes (an empty group gives a zero box) and takes the result into the
   * parent's frame.
   */
  protected void prepareRender(DefaultRenderer r) {
    float[] min = null, max = null;
    Node[] c = children.nodes;
    r.pushNode(this);
    for (int i = 0; c != null && i < c.length; i++) {
      if (c[i] == null) {
        continue;
      }
      c[i].prepareRender(r);
      float[] cMin = c[i].getLocalBBoxMin();
      float[] cMax = c[i].getLocalBBoxMax();
      if (cMin == null || cMax == null) {
        continue;
      }
      if (min == null) {
        min = cMin.clone();
        max = cMax.clone();
      } else {
        for (int k = 0; k < 3; k++) {
          min[k] = Math.min(min[k], cMin[k]);
          max[k] = Math.max(max[k], cMax[k]);
        }
      }
    }
    r.popNode();
    if (min == null) {
      min = new float[3];
      max = new float[3];
    }
    transformBox(getMatrix(), min, max, bboxMin, bboxMax);
  }

  protected void collectNodes(DefaultRenderer r) {
    traverse(r, false);
  }

  protected void drawNodes(DefaultRenderer r) {
    traverse(r, true);
  }

  private void traverse(DefaultRenderer r, boolean draw) {
    Node[] c = children.nodes;
    r.pushNode(this);
    float[] saved = r.getViewMatrix();
    r.setViewMatrix(MatUtil.multiply(saved, getMatrix()));
    for (int i = 0; c != null && i < c.length; i++) {
      if (c[i] != null) {
        if (draw) {
          c[i].drawNodes(r);
        } else {
          c[i].collectNodes(r);
        }
      }
    }
    r.setViewMatrix(saved);
    r.popNode();
  }

  public float[] getLocalBBoxMin() {
    return bboxMin;
  }

  public float[] getLocalBBoxMax() {
    return bboxMax;
  }

  /** Axis-aligned box around the 8 corners of min..max taken through m. */
  static void transformBox(float[] m, float[] min, float[] max, float[] outMin, float[] outMax) {
    for (int i = 0; i < 3; i++) {
      float lo = m[9 + i], hi = m[9 + i];
      for (int j = 0; j < 3; j++) {
        float a = m[j * 3 + i] * min[j];
        float b = m[j * 3 + i] * max[j];
        lo += Math.min(a, b);
        hi += Math.max(a, b);
      }
      outMin[i] = lo;
      outMax[i] = hi;
    }
  }
}
