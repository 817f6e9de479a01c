/*
 * Abstract per-pixel shading stage driven by a triangle rasterizer. It receives the triangle's
 * gradient and its two active edges, is stepped along edges and scanlines, and for each pixel
 * either yields a color through nextPixel and getPixelColor or only advances through skipPixel.
 */
package sylalin.core.awt.s3d;

import sylalin.core.geom.Vertex;
import sylalin.core.awt.S3DRenderDevice;

public abstract class BlendingCascade implements S3DRENDERSTATEFLAGS {
	public S3DRenderDevice device;
	public int spareB;
	public int spareC;
	public int spareD;
	public int alpha = 255;

	static int instanceCount;

	abstract void skipPixel();

	abstract void setGradient(S3DTriangleGradient gradient, Vertex v0,
			Vertex v1, Vertex v2);

	abstract void setLeftEdge(S3DTriangleEdge edge, int fromVertex, int toVertex);

	abstract void setRightEdge(S3DTriangleEdge edge, int fromVertex, int toVertex);

	abstract int getPixelColor();

	abstract void stepLeftEdge(boolean stepped);

	abstract void stepRightEdge(boolean stepped);

	abstract void beginScanLine(int length);

	abstract boolean nextPixel(int flags);

	public void setDevice(S3DRenderDevice renderDevice) {
		this.device = renderDevice;
	}

}
