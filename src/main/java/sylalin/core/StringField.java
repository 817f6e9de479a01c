/*
 * Holds one string for a node field; setValue notifies the field's observers, while assigning
 * value directly does not.
 */
package sylalin.core;

/** String field class. */
public class StringField extends Field {
  public String value;

  public StringField(Node container, String name, int type, String value) {
    super(container, name, type);
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String newValue) {
    value = newValue;
    notifyObservers();
  }
}
