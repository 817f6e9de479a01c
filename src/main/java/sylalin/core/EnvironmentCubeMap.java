package sylalin.core;

/**
 * A reflection looked up in six square faces of one size, seen from inside the cube: left (-x),
 * front (-z), right (+x), back (+z), top (+y), bottom (-y). A face without pixels shows color.
 * mode 0 adds the reflection, 1 multiplies it in, 2 lets the map light the surface; strength
 * scales R, G and B; filter blends the four nearest texels.
 */
public class EnvironmentCubeMap extends BaseMap {
  public final NodeField left = new NodeField(this, "left", 12, null);
  public final NodeField front = new NodeField(this, "front", 12, null);
  public final NodeField right = new NodeField(this, "right", 12, null);
  public final NodeField back = new NodeField(this, "back", 12, null);
  public final NodeField top = new NodeField(this, "top", 12, null);
  public final NodeField bottom = new NodeField(this, "bottom", 12, null);
  public final FloatArrayField color = new FloatArrayField(this, "color", 5,
      new float[] { 0f, 0f, 0f });
  public final IntField mode = new IntField(this, "mode", 3, 0);
  public final FloatArrayField strength = new FloatArrayField(this, "strength", 5,
      new float[] { 1f, 1f, 1f });
  public final BooleanField filter = new BooleanField(this, "filter", 0, false);

  public boolean bind(DefaultRenderer r, MultiAppearance a) {
    // In the face order BC_MultiMesh picks faces by.
    NodeField[] faces = { left, front, right, back, top, bottom };
    if (a.cubeFaces == null) {
      a.cubeFaces = new ColorMap[6];
      a.cubeFaceUsable = new boolean[6];
    }
    int size = 0;
    for (int i = 0; i < 6; i++) {
      a.cubeFaces[i] = pixelsOf(faces[i]);
      if (size == 0 && a.cubeFaces[i] != null) {
        size = a.cubeFaces[i].width;
      }
    }
    if (size == 0) {
      return false;
    }
    for (int i = 0; i < 6; i++) {
      a.cubeFaceUsable[i] = a.cubeFaces[i] != null
          && a.cubeFaces[i].width == size && a.cubeFaces[i].height == size;
    }
    a.cubeMapped = true;
    a.sphereMapped = false;
    a.cubeColorRed = (int) (color.values[0] * 255);
    a.cubeColorGreen = (int) (color.values[1] * 255);
    a.cubeColorBlue = (int) (color.values[2] * 255);
    a.cubeFilter = filter.value;
    // Filtered lookups take the 0..4095 face coordinate in texels of 1 << cubeTexelShift units and
    // bring the remainder to a 0..15 blend step.
    a.cubeTexelShift = log2(4096, size);
    a.cubeHalfTexel = 1 << a.cubeTexelShift;
    a.cubeBlendShiftRight = a.cubeTexelShift > 4;
    a.cubeBlendShift = Math.abs(a.cubeTexelShift - 4);
    bindEnvironment(a, mode, strength, size);
    return true;
  }
}
