/*
 * Holds one float of a node, read directly or through getValue.
 */
package sylalin.core;

/** float field class. */
public class FloatField extends Field {
  public float value;

  public FloatField(Node container, String name, int type, float value) {
    super(container, name, type);
    this.value = value;
  }

  public float getValue() {
    return value;
  }

  public void setValue(float newValue) {
    // Stored before notifying, so observers read the new value; they fire even when it is
    // unchanged.
    value = newValue;
    notifyObservers();
  }
}
