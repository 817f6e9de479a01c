package sylalin.core;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;

/**
 * Panel showing a scene. It binds the scene's first NavigationInfo (or a default one, for the
 * headlight), Viewpoint and Background, and while it is shown a frame thread renders the scene.
 */
public class SylaLinViewer extends Panel implements Runnable {
  protected DefaultRenderer renderer;
  protected Transform scene;
  private Thread frameThread;
  private int lastWidth = -1, lastHeight = -1;

  public SylaLinViewer() {
    renderer = new DefaultRenderer(this, null, 0, 0);
  }

  /** The enclosing Applet, or the viewer itself when there is none. */
  public Component getComponent() {
    for (Container p = getParent(); p != null; p = p.getParent()) {
      if (p instanceof Applet) {
        return p;
      }
    }
    return this;
  }

  public Renderer getRenderer() {
    return renderer;
  }

  public Group getScene() {
    return scene;
  }

  public synchronized void setScene(Transform root) {
    scene = root;
    if (root == null) {
      return;
    }
    NodeSearcher searcher = new NodeSearcher();
    searcher.setType("NavigationInfo");
    Node[] path = searcher.searchFirst(root);
    NavigationInfo nav = path == null ? new NavigationInfo(this)
        : (NavigationInfo) path[path.length - 1];
    nav.setViewer(this);
    renderer.setNavigation(root, nav);

    searcher.setType("Viewpoint");
    path = searcher.searchFirst(root);
    if (path == null) {
      renderer.setViewpoint(null);
    } else {
      renderer.setViewpointWithNodes((Viewpoint) path[path.length - 1], path);
    }

    searcher.setType("Background");
    path = searcher.searchFirst(root);
    Background background = path == null ? null : (Background) path[path.length - 1];
    if (background != null) {
      background.setViewer(this);
    }
    renderer.setBackground(background);
    renderer.setBackgroundDirty(true);
  }

  public void addNotify() {
    super.addNotify();
    if (frameThread == null) {
      frameThread = new Thread(this);
      frameThread.setDaemon(true);
      frameThread.start();
    }
  }

  public void removeNotify() {
    frameThread = null;
    super.removeNotify();
  }

  /** Renders a frame about every 20 ms while the viewer is on screen. */
  public void run() {
    Thread thread = Thread.currentThread();
    while (frameThread == thread) {
      if (isShowing()) {
        Dimension d = getSize();
        if (d.width != lastWidth || d.height != lastHeight) {
          lastWidth = d.width;
          lastHeight = d.height;
          renderer.setSize(d.width, d.height);
          // the device's buffers are made anew, so the background is applied again
          renderer.setBackgroundDirty(true);
        }
        synchronized (this) {
          renderer.render(scene);
        }
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /** Paints over the frame without clearing it first. */
  public void update(Graphics g) {
    paint(g);
  }
}
