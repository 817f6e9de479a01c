/*
 * Computes, for one triangle, its snapped screen coordinates, its edge deltas and inverse
 * determinant in pixel units, and the per-pixel x and y gradients of 1/z. S3DPCTextureGradient and
 * S3DIntegerGradient read these fields.
 */
package sylalin.core.awt.s3d;

import sylalin.core.geom.Vertex;

public class S3DTriangleGradient {
	float[] vertexValues;
	float dValueDx;
	float dValueDy;
	float invDeterminant;
	float negInvDeterminant;
	float spare;
	float edgeDx1;
	float edgeDy1;
	float edgeDx2;
	float edgeDy2;
	int[] vertexCoords;

	public S3DTriangleGradient() {
		this.vertexValues = new float[3];
		this.vertexCoords = new int[6];
	}

	void computeGradients(Vertex v0, Vertex v1, Vertex v2) {
		// screen coordinates in 1/16 pixel fixed point
		this.vertexCoords[0] = (int) ((v0.x * 16.0F)
				+ 0.49999F);
		this.vertexCoords[1] = (int) ((v0.y * 16.0F)
				+ 0.49999F);
		this.vertexCoords[2] = (int) ((v1.x * 16.0F)
				+ 0.49999F);
		this.vertexCoords[3] = (int) ((v1.y * 16.0F)
				+ 0.49999F);
		this.vertexCoords[4] = (int) ((v2.x * 16.0F)
				+ 0.49999F);
		this.vertexCoords[5] = (int) ((v2.y * 16.0F)
				+ 0.49999F);

		// Rounding example: x = 10.03 gives 160.48 + 0.49999, truncated to 160.
		this.edgeDx1 = (this.vertexCoords[2] - this.vertexCoords[4]);
		this.edgeDy1 = (this.vertexCoords[1] - this.vertexCoords[5]);
		this.edgeDx2 = (this.vertexCoords[0] - this.vertexCoords[4]);
		this.edgeDy2 = (this.vertexCoords[3] - this.vertexCoords[5]);
		// Deltas are still in 1/16 units, so this equals 256 / (dx1*dy1 - dx2*dy2), which is one
		// over the determinant in whole pixels.
		this.invDeterminant = 16.0F
				/ (this.edgeDx1
						* this.edgeDy1
						/ 16.0F - this.edgeDx2
						* this.edgeDy2
						/ 16.0F);
		this.negInvDeterminant = -this.invDeterminant;

		this.vertexValues[0] = v0.invZ;
		this.vertexValues[1] = v1.invZ;
		this.vertexValues[2] = v2.invZ;

		// Deltas become whole pixels only after the determinant, so the gradients below are per
		// pixel.
		this.edgeDx1 *= 0.0625F;
		this.edgeDy1 *= 0.0625F;
		this.edgeDx2 *= 0.0625F;
		this.edgeDy2 *= 0.0625F;

		this.dValueDx = this.invDeterminant
				* ((this.vertexValues[1] - this.vertexValues[2])
						* this.edgeDy1 - (this.vertexValues[0] - this.vertexValues[2])
						* this.edgeDy2);
		this.dValueDy = this.negInvDeterminant
				* ((this.vertexValues[1] - this.vertexValues[2])
						* this.edgeDx2 - (this.vertexValues[0] - this.vertexValues[2])
						* this.edgeDx1);
	}
}
