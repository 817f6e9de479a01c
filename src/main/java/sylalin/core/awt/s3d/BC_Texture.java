package sylalin.core.awt.s3d;

import sylalin.core.ColorMap;
import sylalin.core.geom.Vertex;

/**
 * Samples texture unit 0 with coordinate set 0, nearest texel. Flag 0x10 clamps u and 0x20
 * clamps v; otherwise they wrap. Maps with alpha (formats 2 and 4) blend over the frame buffer.
 */
public class BC_Texture extends BC_TexCoord {
	ColorMap texture;
	boolean hasAlpha;
	int texelU;
	int texelV;
	int texel;
	int texelAlpha = 255;

	public void setGradient(S3DTriangleGradient gradient, Vertex v0,
			Vertex v1, Vertex v2) {
		super.setGradient(gradient, v0, v1, v2);
		// unit 0, which flushQueue restores for sorted batches
		this.texture = this.device.getTexture(0);
		this.hasAlpha = this.texture.format == 2 || this.texture.format == 4;
		this.setTextureCoords(v0, v1, v2, 0, this.texture.width, this.texture.height);
	}

	boolean nextPixel(int flags) {
		this.stepPixel();
		this.texelU = this.texCoordOut[0] >> 16;
		this.texelV = this.texCoordOut[1] >> 16;
		if ((flags & 0x10) != 0) {
			this.texelU = this.texelU < 0 ? 0 : this.texelU > this.texWidthMinus1 ? this.texWidthMinus1 : this.texelU;
		} else {
			this.texelU %= this.texture.width;
			if (this.texelU < 0)
				this.texelU += this.texture.width;
		}
		if ((flags & 0x20) != 0) {
			this.texelV = this.texelV < 0 ? 0 : this.texelV > this.texHeightMinus1 ? this.texHeightMinus1 : this.texelV;
		} else {
			this.texelV %= this.texture.height;
			if (this.texelV < 0)
				this.texelV += this.texture.height;
		}
		this.texel = (this.texture.red[this.texelV][this.texelU] & 255) << 16
				| (this.texture.green[this.texelV][this.texelU] & 255) << 8
				| this.texture.blue[this.texelV][this.texelU] & 255;
		if (this.hasAlpha)
			this.texelAlpha = this.texture.alpha[this.texelV][this.texelU] & 255;
		return true;
	}

	int getPixelColor() {
		if (!this.hasAlpha)
			return 0xff000000 | this.texel;
		return this.blend(this.texel >> 16 & 255, this.texel >> 8 & 255, this.texel & 255, this.texelAlpha);
	}

	/**
	 * Blends over the frame buffer pixel by a (BC_Color's arithmetic), clamps and packs.
	 */
	int blend(int r, int g, int b, int a) {
		if (a != 255) {
			int dest = this.device.pixels[this.device.pendingCount];
			int inverse = 255 - a;
			r = (inverse * (dest >> 16 & 255) >> 8) + (a * r >> 8);
			g = (inverse * (dest >> 8 & 255) >> 8) + (a * g >> 8);
			b = (inverse * (dest & 255) >> 8) + (a * b >> 8);
		}
		return 0xff000000
				+ ((r < 0 ? 0 : r > 255 ? 255 : r) << 16)
				+ ((g < 0 ? 0 : g > 255 ? 255 : g) << 8)
				+ (b < 0 ? 0 : b > 255 ? 255 : b);
	}
}
