/*
 * Single-method callback that flushQueue invokes just before drawing its queued batch.
 */
package sylalin.core.awt;

public interface RenderCallback {

    public abstract void invoke ();

}
