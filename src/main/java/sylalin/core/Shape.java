/*
 * A scene node pairing one geometry with zero or more appearances. drawNodes moves the geometry's
 * local box into view space and culls it or flags clipping before calling render. render registers
 * the shape, renders each resolved appearance and then the geometry, so appearance state is set
 * before drawing. resolveAppearances converts appearances the geometry cannot use directly.
 */
package sylalin.core;

public class Shape extends Node {
  public final NodeArrayField appearance = new NodeArrayField(this, "appearance",
      3, null);
  public final NodeField geometry = new NodeField(this, "geometry",
      17, null);
  protected Node[] resolvedAppearances = null;

  protected void applyArrayAppearance(int j) {
    AppearanceArrays.convertAppearance(appearance, j, resolvedAppearances);
  }

  protected void applyMultiAppearance(int j) {
    AppearanceArrays.convertMultiAppearance(appearance, j, resolvedAppearances);
  }

  public void render(DefaultRenderer renderer) {
    // A missing geometry, or a value that is not a Geometry, renders nothing.
    if (geometry.value == null) {
      return;
    }
    if (geometry.value instanceof Geometry) {
      renderer.setShape(this);

      resolveAppearances();
      if (resolvedAppearances != null) {
        for (int i = 0; i < resolvedAppearances.length; i++) {
          if (resolvedAppearances[i] != null) {
            resolvedAppearances[i].render(renderer);
          }
        }
      }

      geometry.value.render(renderer);
    }
  }

  /**
   * The resolved array is reused when its length matches. Null nodes stay null. Non-simple-mesh
   * geometry converts Appearance nodes, geometry without multi-appearance support converts
   * MultiAppearance nodes, and other nodes pass through unchanged. The Geometry cast relies on
   * render's type check.
   */
  protected void resolveAppearances() {
    if (appearance.nodes == null) {
      resolvedAppearances = null;
      return;
    }

    if (resolvedAppearances == null
        || appearance.nodes.length != resolvedAppearances.length) {
      resolvedAppearances = new Node[appearance.nodes.length];
    }

    for (int i = 0; i < appearance.nodes.length; i++) {
      if (appearance.nodes[i] == null) {
        resolvedAppearances[i] = null;
      } else if (!((Geometry) geometry.value).isSimpleMesh()
          && appearance.nodes[i].isOfType("Appearance")) {
        applyArrayAppearance(i);
      } else if (!((Geometry) geometry.value).supportsMultiAppearance()
          && appearance.nodes[i].isOfType("MultiAppearance")) {
        applyMultiAppearance(i);
      } else {
        resolvedAppearances[i] = appearance.nodes[i];
      }
    }
  }

  protected void prepareRender(DefaultRenderer renderer) {
    if (geometry.value != null) {
      geometry.value.prepareRender(renderer);
    }
  }

  /**
   * Culls the shape when its box lies outside the view; a box crossing the view's sides sets
   * needsClipping, so the geometry clips its triangles.
   */
  protected void drawNodes(DefaultRenderer renderer) {
    float[] min = getLocalBBoxMin();
    float[] max = getLocalBBoxMax();
    if (min == null || max == null) {
      return;
    }
    float[] viewMin = new float[3];
    float[] viewMax = new float[3];
    Group.transformBox(renderer.getViewMatrix(), min, max, viewMin, viewMax);
    // 0 skips the shape; 2 turns clipping on; any other value turns it off.
    int v = renderer.testVisibility(viewMin, viewMax);
    if (v == 0) {
      return;
    }
    renderer.needsClipping = (v == 2);
    render(renderer);
  }

  public float[] getLocalBBoxMin() {
    return geometry.value == null ? null : geometry.value.getLocalBBoxMin();
  }

  public float[] getLocalBBoxMax() {
    return geometry.value == null ? null : geometry.value.getLocalBBoxMax();
  }

}
