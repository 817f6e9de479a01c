package sylalin.core.awt;

import sylalin.core.geom.Vertex;

/**
 * The PrimitiveRenderer class provides common methods used by primitive
 * renderers.
 */
public abstract class PrimitiveRenderer {
    public RenderDevice rd;
    public void setRenderDevice(RenderDevice rd) {
        this.rd = rd;
    }
    /**
     * state and d are passed through unchanged, and TriangleRenderer treats them as depth.
     */
    public abstract boolean drawPrimitive(Vertex[] v,int state);
    public abstract boolean drawIndexedPrimitive(Vertex[] v, int[] i,int d);
}
