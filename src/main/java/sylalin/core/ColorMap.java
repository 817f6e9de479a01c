package sylalin.core;

import java.util.Vector;

/**
 * A map of texels stored as one byte array per channel, indexed [row][col]. format is the
 * component count: 1 gray, 2 gray and alpha, 3 RGB, 4 RGBA. Gray maps repeat the gray value in
 * red, green and blue; alpha is only present for formats 2 and 4.
 */
public class ColorMap {

    public int width;
    public int height;
    public int format;

    public byte[][] red;
    public byte[][] green;
    public byte[][] blue;
    public byte[][] alpha;

    // Clip plane normals: cos and sin of half the horizontal and vertical field of view, set by
    // RenderDevice.setFrustum every frame.
    public static float sideNormalX;
    public static float sideNormalZ;
    public static float verticalNormalY;
    public static float verticalNormalZ;

    // The DirectionalLights of the current frame, handed on by DefaultRenderer.
    public static Vector lights = new Vector();
}
