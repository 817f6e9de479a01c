/*
 * Viewpoint navigation settings with a headlight flag and a visibility limit. A headlight change
 * reapplies this node through setNavigation with the viewer's scene, but only while it is the
 * renderer's current NavigationInfo.
 */
package sylalin.core;

public class NavigationInfo extends Bindable {
  public final BooleanField headlight = new BooleanField(this, "headlight",
      0, true);
  public final FloatField visibilityLimit = new FloatField(this,
      "visibilityLimit", 23, 0f);

  public NavigationInfo() {
    this(null);
  }

  public NavigationInfo(SylaLinViewer viewer) {
    super(viewer);
    headlight.addFieldObserver(this, null);
  }

  public void onFieldChange(Field field, Object data) {
    super.onFieldChange(field, data);
    if (field == headlight) {
      if (getViewer() != null) {
        DefaultRenderer renderer = (DefaultRenderer) getViewer().getRenderer();
        if (renderer.getNavigationInfo() == this) {
          renderer.setNavigation(getViewer().getScene(), this);
        }
      }
    }
  }

  protected void finalize() throws Throwable {
    headlight.removeFieldObserver(this);
    super.finalize();
  }

}
