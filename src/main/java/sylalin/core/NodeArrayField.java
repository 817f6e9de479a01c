package sylalin.core;

/** Field holding an array of nodes. */
public class NodeArrayField extends ArrayField {
  protected boolean recursivelySearchable = true;

  public Node[] nodes;

  public NodeArrayField(Node container, String name, int type, Node[] nodes) {
    super(container, name, type);
    this.nodes = nodes;
  }

  public Node[] getValue() {
    return nodes;
  }

  public void setValue(Node[] newValue) {
    nodes = newValue;
    notifyObservers();
  }

  public int getLength() {
    return nodes == null ? 0 : nodes.length;
  }

  /** Sets whether the nodes of this field may be searched recursively. Default is true. */
  public void setRecursivelySearchable(boolean recursivelySearchable) {
    this.recursivelySearchable = recursivelySearchable;
  }

  public boolean isRecursivelySearchable() {
    return recursivelySearchable;
  }
}
