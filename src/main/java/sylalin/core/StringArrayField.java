/*
 * Keeps the given string array as the field's values; getLength reports zero for a null array
 * instead of failing.
 */
package sylalin.core;

/** Field holding an array of strings. */
public class StringArrayField extends ArrayField {
  public String[] values;

  public StringArrayField(Node container, String name, int type, String[] values) {
    super(container, name, type);
    this.values = values;
  }

  public int getLength() {
    return values == null ? 0 : values.length;
  }
}
