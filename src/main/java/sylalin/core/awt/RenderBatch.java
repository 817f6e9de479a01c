/*
 * Records one queued draw: its callback, pipeline and renderer ids, flags, its own vertex array
 * and up to eight textures. It also stores maxDepth, the largest vertex z, floored at 0.
 */
package sylalin.core.awt;

import sylalin.core.ColorMap;
import sylalin.core.geom.Vertex;

class RenderBatch
{

	float maxDepth;
	int pipeline;
	int rendererId;
	int flags;
	Vertex[] vertices;
	ColorMap[] textures=new ColorMap[8];
     RenderCallback callback;


	/**
	 * Copies the array but shares the Vertex objects. maxDepth stays 0 for an empty array or
	 * non-positive z.
	 */
	RenderBatch(RenderCallback callback,int pipeline,
				int rendererId,
				Vertex[] vertices,int flags)
	{
				this.callback=callback;
				this.pipeline=pipeline;
				this.rendererId=rendererId;
				this.vertices=new Vertex[vertices.length];
				System.arraycopy(vertices,0,this.vertices,0,vertices.length);
				this.flags=flags;
				maxDepth=0.0f;
				for (int i=0;i<this.vertices.length;i++)
				{
					maxDepth=maxDepth>this.vertices[i].z
					? maxDepth: this.vertices[i].z;
				}
	}
	/**
	 * Slots past map.length keep their earlier textures. A map with more than 8 entries throws
	 * ArrayIndexOutOfBoundsException.
	 */
	void setTextures(ColorMap[] map)
	{
		for (int l=0;l<map.length;l++)
		textures[l]=map[l];
	}
}
