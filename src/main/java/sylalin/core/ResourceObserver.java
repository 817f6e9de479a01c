package sylalin.core;

/** Observer registered with a ResourceListener. */
public interface ResourceObserver {
}
