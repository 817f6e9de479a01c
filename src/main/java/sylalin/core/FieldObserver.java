package sylalin.core;

/** Notified when an observed field changes. */
public interface FieldObserver {
  public void onFieldChange(Field field, Object data);
}
