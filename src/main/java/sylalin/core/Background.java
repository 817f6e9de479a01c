package sylalin.core;

/**
 * Sky colour and an optional image behind the scene. Applied to the device only when the
 * renderer's backgroundDirty is set: by the viewer on binding, and by changes of these fields.
 */
public class Background extends Bindable {
  public final FloatArrayField skyColor = new FloatArrayField(this, "skyColor", 5,
      new float[] { 0, 0, 0 });
  /** A PixelBasedTexture. */
  public final NodeField texture = new NodeField(this, "texture", 36, null);

  public Background(SylaLinViewer viewer) {
    super(viewer);
    skyColor.addFieldObserver(this, null);
    texture.addFieldObserver(this, null);
  }

  public void onFieldChange(Field field, Object data) {
    if (getViewer() != null) {
      ((DefaultRenderer) getViewer().getRenderer()).setBackgroundDirty(true);
    }
  }

  public void apply(DefaultRenderer r) {
    if (!r.backgroundDirty) {
      return;
    }
    float[] c = skyColor.values;
    r.getRenderDevice().setClearColor(0xff000000 | (int) (c[0] * 255) << 16
        | (int) (c[1] * 255) << 8 | (int) (c[2] * 255));
    if (texture.value instanceof PixelBasedTexture) {
      PixelBasedTexture t = (PixelBasedTexture) texture.value;
      if (t.pixelData != null && t.pixelData.colorMap != null) {
        r.getRenderDevice().setBackground(t.pixelData.colorMap, t.repeatS.getValue());
      }
    }
    r.backgroundDirty = false;
  }
}
