package sylalin.core;

/** Draws a scene. */
public interface Renderer {
  public void render(Node root);
}
