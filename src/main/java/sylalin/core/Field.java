package sylalin.core;

import java.util.Vector;

/**
 * Base class of the node fields. Observers are kept in registration order, each with its data.
 */
public abstract class Field {
  public static boolean flipAlternateFlow = false;

  protected Node container;
  protected String name;
  protected int type;

  private Vector observers = new Vector();
  private Vector observerData = new Vector();

  public Field(Node container, String name, int type) {
    this.container = container;
    this.name = name;
    this.type = type;
    container.fieldTable.put(name, this);
  }

  public void addFieldObserver(FieldObserver observer, Object data) {
    observers.addElement(observer);
    observerData.addElement(data);
  }

  /** Drops the first registration of the observer; an unknown observer is ignored. */
  public void removeFieldObserver(FieldObserver observer) {
    int i = observers.indexOf(observer);
    if (i >= 0) {
      observers.removeElementAt(i);
      observerData.removeElementAt(i);
    }
  }

  /** Works on a copy, so an observer may add or remove observers while being notified. */
  protected void notifyObservers() {
    int n = observers.size();
    FieldObserver[] o = new FieldObserver[n];
    Object[] d = new Object[n];
    observers.copyInto(o);
    observerData.copyInto(d);
    for (int i = 0; i < n; i++) {
      o[i].onFieldChange(this, d[i]);
    }
  }
}
