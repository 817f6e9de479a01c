package sylalin.core;

/** Field holding an array of floats; the given array is kept, not copied. */
public class FloatArrayField extends ArrayField {
  public float[] values;

  public FloatArrayField(Node container, String name, int type, float[] values) {
    super(container, name, type);
    this.values = values;
  }

  public float[] getValue() {
    return values;
  }

  public void setValue(float[] newValue) {
    values = newValue;
    notifyObservers();
  }

  public int getLength() {
    return values == null ? 0 : values.length;
  }
}
