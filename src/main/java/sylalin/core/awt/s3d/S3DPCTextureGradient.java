/*
 * Builds the screen-space plane gradients of u/z and v/z for a triangle from its texel coordinates
 * and the 1/z values held by S3DTriangleGradient. It also sets fixed-point rounding biases and
 * per-8-pixel steps for the perspective-correct scanline stepper.
 */
package sylalin.core.awt.s3d;

public class S3DPCTextureGradient {
	float[] uValues;
	float[] vValues;
	float dudx;
	float dudy;
	float dvdx;
	float dvdy;
	long uStart;
	long vStart;
	long spareLongI;
	long spareLongJ;
	float uBlockStep;
	float spareL;
	float uStepX;
	float vStepX;
	float spareO;
	float spareP;

	public S3DPCTextureGradient() {
		uValues = new float[3];
		vValues = new float[3];
	}

	public void setGradient(S3DTriangleGradient triangle, float[] textureCoords) {
		int i = 3;
		// textureCoords holds a u,v pair per vertex, and each is multiplied by that vertex's 1/z
		// so the values vary linearly across the screen.
		while (--i >= 0) {
			this.uValues[i] = textureCoords[i << 1]
					* triangle.vertexValues[i];
			this.vValues[i] = textureCoords[(i << 1) + 1]
					* triangle.vertexValues[i];
		}

		// Same plane-gradient formula as the triangle's 1/z gradient, applied to u/z and v/z.
		this.dudx = triangle.invDeterminant
				* ((this.uValues[1] - this.uValues[2])
						* triangle.edgeDy1 - (this.uValues[0] - this.uValues[2])
						* triangle.edgeDy2);
		this.dvdx = triangle.invDeterminant
				* ((this.vValues[1] - this.vValues[2])
						* triangle.edgeDy1 - (this.vValues[0] - this.vValues[2])
						* triangle.edgeDy2);
		this.dudy = triangle.negInvDeterminant
				* ((this.uValues[1] - this.uValues[2])
						* triangle.edgeDx2 - (this.uValues[0] - this.uValues[2])
						* triangle.edgeDx1);
		this.dvdy = triangle.negInvDeterminant
				* ((this.vValues[1] - this.vValues[2])
						* triangle.edgeDx2 - (this.vValues[0] - this.vValues[2])
						* triangle.edgeDx1);
		// rounding bias for the fixed-point start values, chosen by gradient direction
		float rem = this.dudx * triangle.vertexValues[0] - this.uValues[0]
				* triangle.dValueDx;
		// The bias is 32768, half of the 65536 fixed-point unit, or 32767, just under it; when the
		// x-direction term is exactly zero, the y-direction term decides.
		if (rem > 0.0F) {
			this.uStart = 32768L;
		} else if (rem < 0.0F) {
			this.uStart = 32767L;
		} else if (this.dudy * triangle.vertexValues[0] - this.uValues[0]
				* triangle.dValueDy >= 0.0F) {
			this.uStart = 32768L;
		} else {
			this.uStart = 32767L;
		}

		rem = this.dvdx * triangle.vertexValues[0] - this.vValues[0]
				* triangle.dValueDx;
		if (rem > 0.0F) {
			this.vStart = 32768L;
		} else if (rem < 0.0F) {
			this.vStart = 32767L;
		} else if (this.dvdy * triangle.vertexValues[0] - this.vValues[0]
				* triangle.dValueDy >= 0.0F) {
			this.vStart = 32768L;
		} else {
			this.vStart = 32767L;
		}

		// Steps across one 8-pixel block: uBlockStep is for 1/z, uStepX for u/z and vStepX for
		// v/z.
		this.uBlockStep = triangle.dValueDx * 8.0F;
		this.uStepX = this.dudx * 8.0F;
		this.vStepX = this.dvdx * 8.0F;
	}
}
