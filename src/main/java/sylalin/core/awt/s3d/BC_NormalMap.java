/*
 * Interpolates texture coordinates scaled by 255 across a triangle, adds any pending bump offset,
 * and turns the result into a fixed-point normal with 16384 as unit length. The normal is
 * recomputed only when the integer coordinate changes.
 */
package sylalin.core.awt.s3d;

import sylalin.core.geom.Vertex;

public class BC_NormalMap extends BC_TexCoord {

	int normalX;
	int normalY;
	int normalZ;
	boolean hasPendingOffset;
	int offsetU;
	int offsetV;
	/**
	 * Set far outside the ±255 range by setGradient so each triangle's first pixel computes a
	 * normal.
	 */
	int lastU = -10000;
	int lastV = -10000;
	int mapU;
	int mapV;
	int lengthSquared;
	boolean hasChanged;

	void skipPixel() {
		this.stepPixel();
	}

	public void setGradient(S3DTriangleGradient gradient, Vertex v1, Vertex v2, Vertex v3) {
		this.triangleGradient = gradient;
		this.lastU = -10000;
		this.lastV = -10000;
		this.textureCoords[0] = v1.texU(0) * 255.0F;
		this.textureCoords[1] = v1.texV(0) * 255.0F;
		this.textureCoords[2] = v2.texU(0) * 255.0F;
		this.textureCoords[3] = v2.texV(0) * 255.0F;
		this.textureCoords[4] = v3.texU(0) * 255.0F;
		this.textureCoords[5] = v3.texV(0) * 255.0F;
		this.texGradient.setGradient(this.triangleGradient, this.textureCoords);
	}

	int getPixelColor() {
		return 0;
	}

	void setOffset(int u, int v) {
		this.offsetU = u;
		this.offsetV = v;
		this.hasPendingOffset = true;
	}

	boolean nextPixel(int flags) {

		this.stepPixel();
		this.mapU = this.texCoordOut[0] >> 16;
		this.mapV = this.texCoordOut[1] >> 16;
		if(this.hasPendingOffset){
			this.mapU += this.offsetU;
			this.mapV += this.offsetV;
			this.hasPendingOffset = false;
		}

		
		// When hasChanged is false, BC_MultiMesh reuses its cached lighting; the comparison uses
		// the coordinate before clamping.
		if(this.hasChanged = this.mapU != this.lastU || this.mapV != this.lastV) {
			this.lastU = this.mapU;
			this.lastV = this.mapV;
			// Clamping to ±255 keeps mapU << 23 within int range, since 255 << 23 is 2139095040.
			if(this.mapU < -255) {
				this.mapU = -255;
			} else if(this.mapU > 255) {
				this.mapU = 255;
			}

			if(this.mapV < -255) {
				this.mapV = -255;
			} else if(this.mapV > 255) {
				this.mapV = 255;
			}

			// Example: u = v = 0 gives lengthSquared 65025 and the normal (0, 0, -16384); 130050
			// is twice 65025.
			this.lengthSquared = this.mapU * this.mapU + this.mapV * this.mapV + 65025;
			this.normalX = (this.mapU << 23) / this.lengthSquared;
			this.normalY = (this.mapV << 23) / this.lengthSquared;
			this.normalZ = (this.lengthSquared - 130050 << 14) / this.lengthSquared;
		}

		return true;
	}
}
