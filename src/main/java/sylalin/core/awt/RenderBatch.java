package sylalin.core.awt;

import sylalin.core.ColorMap;
import sylalin.core.geom.Vertex;

class RenderBatch
{

	float maxWeight;
	int width;
	int height;
	int depth;
	Vertex[] primitives;
	ColorMap[] targets=new ColorMap[8];
     RenderCallback owner;


	/**
	 * Copies the array but shares the Vertex objects. maxWeight stays 0 for an empty array or
	 * non-positive weights.
	 */
	RenderBatch(RenderCallback f,int width,
				int height,
				Vertex[] primitives,int depth)
	{
				owner=f;
				this.width=width;
				this.height=height;
				this.primitives=new Vertex[primitives.length];
				System.arraycopy(primitives,0,this.primitives,0,primitives.length);
				this.depth=depth;
				maxWeight=0.0f;
				for (int l0=0;l0<this.primitives.length;l0++)
				{
					maxWeight=maxWeight>this.primitives[l0].z
					? maxWeight: this.primitives[l0].z;
				}
	}
	/**
	 * A map longer than 8 throws ArrayIndexOutOfBoundsException.
	 */
	void setTargets(ColorMap[] map)
	{
		for (int l=0;l<map.length;l++)
		targets[l]=map[l];
	}
}
