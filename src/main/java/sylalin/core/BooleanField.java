/*
 * Holds one boolean of a node; setValue stores the value and then notifies every observer, even
 * when it is unchanged.
 */
package sylalin.core;

/** boolean field class. */
public class BooleanField extends Field {
  public boolean value;

  public BooleanField(Node container, String name, int type, boolean value) {
    super(container, name, type);
    this.value = value;
  }

  public boolean getValue() {
    return value;
  }

  public void setValue(boolean newValue) {
    value = newValue;
    notifyObservers();
  }
}
