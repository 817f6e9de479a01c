package sylalin.core;

import sylalin.core.awt.RenderDevice;

/** Creates render devices by class name. */
public class RenderDeviceFactory {

  /** A new instance of the named class if it is a RenderDevice, else null. */
  public static Object create(String className) {
    Object o = ClassFactory.create(className);
    return o instanceof RenderDevice ? o : null;
  }
}
