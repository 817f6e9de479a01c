package sylalin.core;

/** Creates objects by class name. */
public class ClassFactory {

  /** A new instance of the named class, or null when it cannot be loaded or created. */
  public static Object create(String className) {
    try {
      return Class.forName(className).newInstance();
    } catch (Throwable t) {
      return null;
    }
  }
}
