/*
 * A field holding one Node reference. setValue notifies observers on every assignment, even of the
 * same node, while the constructor stores its value silently; copyValueTo ignores targets that are
 * not NodeFields.
 */
package sylalin.core;

public class NodeField extends Field {
  protected boolean recursivelySearchable = true;

  Node value;

  public void setValue(Node newValue) {
    value = newValue;
    notifyObservers();
  }

  public Node getValue() {
    return value;
  }

  public NodeField(Node container, String name, int type, Node value) {
    super(container, name, type);
    this.value = value;
  }

  protected void copyValueTo(Field field) {
    if (!(field instanceof NodeField)) {
      return;
    }
    ((NodeField) field).setValue(value);
  }

  /**
   * Sets whether the node of this field may be searched recursively. Default
   * is true.
   */
  public void setRecursivelySearchable(boolean recursivelySearchable) {
    this.recursivelySearchable = recursivelySearchable;
  }

  public boolean isRecursivelySearchable() {
    return recursivelySearchable;
  }
}
