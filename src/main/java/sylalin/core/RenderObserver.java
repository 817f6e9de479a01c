package sylalin.core;

/** Called by DefaultRenderer before and after each frame. */
public interface RenderObserver {
  public void onPreRender(DefaultRenderer renderer, Object data);

  public void onPostRender(DefaultRenderer renderer, Object data);
}
