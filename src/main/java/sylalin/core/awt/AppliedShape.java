/*
 * Holds a renderer with its own copy of a 9-entry inverse transform, an appearance and a
 * wire-frame flag. invoke pushes all three settings into that renderer and does nothing when it is
 * null.
 */
package sylalin.core.awt;

import sylalin.core.MultiAppearance;

public class AppliedShape implements RenderCallback
{
    public TriangleRenderer shape;
    public int[] invCtm=new int[9];
    public MultiAppearance appearance;
    public boolean wireFrame;

    public void invoke()
    {

        if (shape!=null)
        {
            shape.renderAsWireFrame(wireFrame);
            shape.setInvCTM(invCtm);
            shape.setAppearance(appearance);
        }
    }

    public AppliedShape(boolean wireFrame,
                        TriangleRenderer shape,
                        int[] invCtm,MultiAppearance appearance)
    {
		this.wireFrame=wireFrame;
		this.shape=shape;
		// Only the first 9 entries are copied, so invCtm needs at least 9, and later edits to the
		// caller's array do not reach this object.
		System.arraycopy(invCtm,0,this.invCtm,0,9);
		this.appearance=appearance;
    }
}
