package sylalin.core;

import java.awt.Graphics;

/**
 * Applies arbitrary processing to the pixels of the rendered scene.
 */
abstract public class PostRenderEffect extends Node {
  public final BooleanField enabled = new BooleanField(this, "enabled",
      0, true);

  /**
   * Default is false.
   */
  public boolean applyBeforeAlphaPrimitives() {
    return false;
  }

  /**
   * Called with the color buffer and the depth buffer of the rendered image.
   */
  abstract public void filter(Graphics g, int[] rgb, float depth[], int w, int h);

  /**
   * Registers this effect with the render device when it is enabled.
   */
  public void render(DefaultRenderer renderer) {
    // Registration happens on every render call while the effect is enabled. A disabled effect is
    // skipped for that frame.
    if (enabled.getValue()) {
      renderer.getRenderDevice().addEffect(this);
    }
  }

}
