package sylalin.core;

import java.util.Hashtable;

/**
 * Base class of every scene node. The fields of a node enter fieldTable from the Field
 * constructor, keyed by field name. Traversal runs in three passes: prepareRender (bounds),
 * collectNodes (lights) and drawNodes (drawing).
 */
public abstract class Node {
  protected Hashtable fieldTable = new Hashtable();

  public static boolean flowFlag = false, alternateFlow = false;

  private String defName;
  private SylaLinViewer viewer;

  public int getNumFields() {
    return fieldTable.size();
  }

  public String getDEFName() {
    return defName;
  }

  public void setDEFName(String defName) {
    this.defName = defName;
  }

  /** Unqualified class name, e.g. "Transform". */
  public String getTypeName() {
    return typeName(getClass());
  }

  /** True when this class or one of its superclasses has the unqualified name t. */
  public boolean isOfType(String t) {
    for (Class c = getClass(); c != null; c = c.getSuperclass()) {
      if (typeName(c).equals(t)) {
        return true;
      }
    }
    return false;
  }

  private static String typeName(Class c) {
    String name = c.getName();
    return name.substring(name.lastIndexOf('.') + 1);
  }

  public void setViewer(SylaLinViewer viewer) {
    this.viewer = viewer;
  }

  public SylaLinViewer getViewer() {
    return viewer;
  }

  public void render(DefaultRenderer r) {
  }

  protected void prepareRender(DefaultRenderer r) {
  }

  protected void collectNodes(DefaultRenderer r) {
  }

  protected void drawNodes(DefaultRenderer r) {
    render(r);
  }

  /** null when the node has no extent. */
  public float[] getLocalBBoxMin() {
    return null;
  }

  public float[] getLocalBBoxMax() {
    return null;
  }
}
