/*
 * Draws a triangle list by passing each run of three vertices, taken directly or through an index
 * array, to the subclass's drawTriangle. The three setters do nothing here.
 */
package sylalin.core.awt;

import sylalin.core.BaseAppearance;
import sylalin.core.geom.Vertex;

public abstract class TriangleRenderer extends PrimitiveRenderer {

    public void renderAsWireFrame (boolean status) {}

    public void setAppearance(BaseAppearance ap) {}

    public void setInvCTM(int[] m) {}

    protected abstract boolean drawTriangle (Vertex a, Vertex b, Vertex c, int depth);

    public boolean drawPrimitive (Vertex[] v, int depth) {
        boolean status = true;
        // v.length must be a multiple of three, or the last group reads past the array and throws.
        for (int i=0; i < v.length; i+=3) {
            // Using &= rather than stopping early still draws every triangle, and returns false if
            // any one fails.
            status &= drawTriangle (v[i],v[i+1],v[i+2],depth);
        }
        return status;
    }

    public boolean drawIndexedPrimitive (Vertex[] v, int[] i, int d) {
        boolean status = true;
        for (int j=0; j < i.length; j+=3) {
            status &= drawTriangle (v[i[j]],v[i[j+1]],v[i[j+2]],d);
        }
        return status;
    }

}
