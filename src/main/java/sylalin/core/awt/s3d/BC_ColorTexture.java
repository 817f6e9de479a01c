package sylalin.core.awt.s3d;

import sylalin.core.awt.S3DRenderDevice;
import sylalin.core.geom.Vertex;

/**
 * Texture unit 0 multiplied by the Gouraud colour. A BC_Color and a BC_Texture run in step; an
 * unlit face has black vertex colours, so its texture renders black. BC_Color's added colour
 * follows, then the triangle's opacity, scaled by the texel's alpha, blends the result.
 */
public class BC_ColorTexture extends BlendingCascade {
	BC_Color color = new BC_Color();
	BC_Texture texture = new BC_Texture();

	public void setDevice(S3DRenderDevice renderDevice) {
		super.setDevice(renderDevice);
		this.color.setDevice(renderDevice);
		this.texture.setDevice(renderDevice);
	}

	void skipPixel() {
		this.color.skipPixel();
		this.texture.skipPixel();
	}

	void setGradient(S3DTriangleGradient gradient, Vertex v0, Vertex v1, Vertex v2) {
		this.color.setGradient(gradient, v0, v1, v2);
		this.texture.setGradient(gradient, v0, v1, v2);
	}

	void setLeftEdge(S3DTriangleEdge edge, int fromVertex, int toVertex) {
		this.color.setLeftEdge(edge, fromVertex, toVertex);
		this.texture.setLeftEdge(edge, fromVertex, toVertex);
	}

	void setRightEdge(S3DTriangleEdge edge, int fromVertex, int toVertex) {
		this.color.setRightEdge(edge, fromVertex, toVertex);
		this.texture.setRightEdge(edge, fromVertex, toVertex);
	}

	void stepLeftEdge(boolean stepped) {
		this.color.stepLeftEdge(stepped);
		this.texture.stepLeftEdge(stepped);
	}

	void stepRightEdge(boolean stepped) {
		this.color.stepRightEdge(stepped);
		this.texture.stepRightEdge(stepped);
	}

	void beginScanLine(int length) {
		this.color.beginScanLine(length);
		this.texture.beginScanLine(length);
	}

	boolean nextPixel(int flags) {
		this.color.nextPixel(flags);
		this.texture.nextPixel(flags);
		return true;
	}

	/**
	 * texel * (colour + 1) >> 8 keeps white on white at 255 and black at 0.
	 */
	int getPixelColor() {
		int r = (this.texture.texel >> 16 & 255) * (this.color.spareB + 1) >> 8;
		int g = (this.texture.texel >> 8 & 255) * (this.color.spareC + 1) >> 8;
		int b = (this.texture.texel & 255) * (this.color.spareD + 1) >> 8;
		if (this.color.hasColorDelta) {
			r += this.color.redDelta;
			g += this.color.greenDelta;
			b += this.color.blueDelta;
		}
		return this.texture.blend(r, g, b, this.color.alpha2 * this.texture.texelAlpha / 255);
	}
}
