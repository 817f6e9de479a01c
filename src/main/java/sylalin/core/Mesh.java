/*
 * Gives mesh geometries a helper that finds where an edge from pt1 to pt2 crosses a clip plane
 * selected by the PLANE_* codes. It returns the parameter along that edge, and the tilted plane
 * normals come from static ColorMap values.
 */
package sylalin.core;

import sylalin.core.geom.Vertex;

public abstract class Mesh extends Geometry {
  final static int PLANE_Z = 1;

  final static int PLANE_X_POS = 2;

  final static int PLANE_Y_POS = 3;

  final static int PLANE_X_NEG = 4;

  final static int PLANE_Y_NEG = 5;

  final static int PLANE_OTHER = 6;

  /**
   * Returns -val1 divided by the edge's change along the plane normal; for PLANE_Z with deltaZ 4,
   * the denominator is -4 and val1 2 gives 0.5. PLANE_OTHER and unknown codes keep denominator 1,
   * and an edge almost parallel to the plane returns 1.
   */
  protected float computeIntersectionParam(int plane_type, Vertex pt1,
      float val1, Vertex pt2, float val2) {
    float denominator = 1.0f;
    float deltaX = pt2.x - pt1.x;
    float deltaY = pt2.y - pt1.y;
    float deltaZ = pt2.z - pt1.z;
    if (plane_type == PLANE_X_POS)
      denominator = ColorMap.sideNormalX * deltaX - ColorMap.sideNormalZ * deltaZ;
    else if (plane_type == PLANE_Y_POS)
      denominator = ColorMap.verticalNormalY * deltaY - ColorMap.verticalNormalZ * deltaZ;
    else if (plane_type == PLANE_Z)
      denominator = -deltaZ;
    else if (plane_type == PLANE_X_NEG)
      denominator = -ColorMap.sideNormalX * deltaX - ColorMap.sideNormalZ * deltaZ;
    else if (plane_type == PLANE_Y_NEG)
      denominator = -ColorMap.verticalNormalY * deltaY - ColorMap.verticalNormalZ * deltaZ;
    // avoid dividing by a nearly zero denominator
    if (denominator > -1.0E-6f && denominator < 1.0E-6f) {
      return 1f;
    }
    return -val1 / denominator;
  }

}
