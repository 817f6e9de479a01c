package sylalin.core;

/** Base class of the fields holding an array. */
public abstract class ArrayField extends Field {

  public ArrayField(Node container, String name, int type) {
    super(container, name, type);
  }

  public abstract int getLength();
}
