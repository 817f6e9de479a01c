package sylalin.core;

/** Base class of the nodes a viewer binds: NavigationInfo, Viewpoint, Background. */
public abstract class Bindable extends Node implements FieldObserver {

  public Bindable(SylaLinViewer viewer) {
    setViewer(viewer);
  }

  public void onFieldChange(Field field, Object data) {
  }
}
