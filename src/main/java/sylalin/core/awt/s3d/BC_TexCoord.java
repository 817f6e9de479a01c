/*
 * Produces perspective-correct texture coordinates along each scanline of a triangle, as 16.16
 * fixed-point values in texCoordOut. setGradient and then setTextureCoords build the texture plane
 * gradients. setLeftEdge and setRightEdge attach edge interpolators, which the rasterizer advances
 * with stepLeftEdge and stepRightEdge. For each span, beginScanLine splits the length into 8-pixel
 * blocks plus a tail. Each nextPixel or skipPixel call then steps one pixel, dividing by 1/z only
 * at block boundaries and adding linear steps in between. getPixelColor returns a constant and
 * does not read the coordinates.
 */
package sylalin.core.awt.s3d;

import sylalin.core.geom.Vertex;

public class BC_TexCoord extends BlendingCascade {
	/**
	 * Entry n holds 65536/n for n from 1 to 7, which turns the distance over a tail of n steps
	 * into a fixed-point step per pixel; entry 0 stays zero because the loop starts at 1.
	 */
	float[] reciprocalTable = new float[8];
	int texWidthMinus1;
	int texHeightMinus1;
	S3DPCTextureGradient texGradient = new S3DPCTextureGradient();
	S3DTriangleGradient triangleGradient;
	float[] textureCoords = new float[6];
	S3DPCTextureEdge leftEdgeGradient = new S3DPCTextureEdge();
	S3DPCTextureEdge rightEdgeGradient = new S3DPCTextureEdge();
	S3DTriangleEdge leftTriangleEdge;
	S3DTriangleEdge rightTriangleEdge;
	private int pixelX;
	private int pixelY;
	private int blockSize = 8;
	// integer division: fixed-point scale for stepping across one block
	private float blockScale = 65536
			/ this.blockSize;
	private float texU;
	private float texV;
	private float texW;
	private float prevInvW;
	private float srcU;
	private float srcV;
	private float invW;
	private float scaledU;
	private float scaledV;
	private int stepCount;
	private int spanCount;
	private int fixedU;
	private int fixedV;
	private int stepU;
	private int stepV;
	private int blockCount;
	private int remainder;
	boolean inSpan;
	boolean atSpanEnd;
	boolean inBlock;
	boolean blockStarted = true;
	/**
	 * Holds u and v for the pixel just stepped, since it is written before each increment.
	 */
	int[] texCoordOut = new int[2];
	int spareQ;
	int spareR;

	void skipPixel() {
		stepPixel();
	}

	public BC_TexCoord() {
		int rcp = 1;
		do {
			this.reciprocalTable[rcp] = 65536.0F / rcp;
		} while (++rcp < 8);
	}

	public void setGradient(S3DTriangleGradient gradient, Vertex v0,
			Vertex v1, Vertex v2) {
		this.triangleGradient = gradient;
	}

	void setLeftEdge(S3DTriangleEdge edge, int fromVertex, int toVertex) {
		this.leftTriangleEdge = edge;
		this.leftEdgeGradient.setup(this.leftTriangleEdge, this.texGradient,
				fromVertex);
	}

	void setRightEdge(S3DTriangleEdge edge, int fromVertex, int toVertex) {
		this.rightTriangleEdge = edge;
		this.rightEdgeGradient.setup(edge, this.texGradient,
				fromVertex);
	}

	// Perspective-correct stepping: exact coordinates every block of 8 pixels, linear in between
	void stepPixel() {
		if (!this.inSpan) {
			// At a block start, u/z and v/z one block ahead are divided by that point's 1/z to get
			// exact end coordinates. The step per pixel is (end - start) * 65536 / 8, and the
			// start gets the uStart/vStart rounding bias.
			if (!this.inBlock && this.blockCount > 0) {
				this.blockCount--;
				this.invW = 1.0F / this.texU;
				this.scaledU = this.invW * this.texV;
				this.scaledV = this.invW * this.texW;
				this.fixedU = (int) (this.srcU * 65536.0F + this.texGradient.uStart);
				this.fixedV = (int) (this.srcV * 65536.0F + this.texGradient.vStart);
				this.stepU = (int) ((this.scaledU - this.srcU) * this.blockScale);
				this.stepV = (int) ((this.scaledV - this.srcV) * this.blockScale);
				this.texCoordOut[0] = this.fixedU;
				this.texCoordOut[1] = this.fixedV;
				this.stepCount = 0;
				this.inBlock = true;
			}

			this.texCoordOut[0] = this.fixedU;
			this.texCoordOut[1] = this.fixedV;
			this.fixedU += this.stepU;
			this.fixedV += this.stepV;
			this.stepCount++;
			// After eight pixels the block's end values become the next start and the accumulators
			// advance one block. blockStarted is cleared so the tail below does not begin on this
			// same call.
			if (this.stepCount == this.blockSize) {
				this.blockStarted = false;
				this.prevInvW = this.invW;
				this.srcU = this.scaledU;
				this.srcV = this.scaledV;
				this.texU += this.texGradient.uBlockStep;
				this.texV += this.texGradient.uStepX;
				this.texW += this.texGradient.vStepX;
				this.inBlock = false;
				if (this.blockCount == 0) {
					this.atSpanEnd = true;
				}
			}
		}

		// The tail starts on the call after the last block ends. Its end point comes from the
		// right edge less one pixel of gradient and is reached in remainder-1 steps; for example,
		// remainder 5 gives steps scaled by reciprocalTable[4].
		if (this.atSpanEnd && this.blockStarted) {
			if (this.remainder != 0) {
				this.atSpanEnd = false;
				this.fixedU = (int) (this.srcU * 65536.0F + this.texGradient.uStart);
				this.fixedV = (int) (this.srcV * 65536.0F + this.texGradient.vStart);
				this.texCoordOut[0] = this.fixedU;
				this.texCoordOut[1] = this.fixedV;
				--this.remainder;
				if (this.remainder != 0) {
					this.invW = 1.0F / (this.rightTriangleEdge.invZ - this.triangleGradient.dValueDx);
					this.stepU = (int) ((this.invW * (this.rightEdgeGradient.uOverZ - this.texGradient.dudx) - this.srcU) * this.reciprocalTable[this.remainder]);
					this.stepV = (int) ((this.invW * (this.rightEdgeGradient.vOverZ - this.texGradient.dvdx) - this.srcV) * this.reciprocalTable[this.remainder]);
				}

				this.spanCount = 0;
				this.inSpan = true;
				this.fixedU += this.stepU;
				this.fixedV += this.stepV;
			}
		} else if (this.inSpan) {
			this.texCoordOut[0] = this.fixedU;
			this.texCoordOut[1] = this.fixedV;
			this.fixedU += this.stepU;
			this.fixedV += this.stepV;
			this.spanCount++;
		}

		this.blockStarted = true;
	}

	int getPixelColor() {
		return -16777216;
	}

	void stepLeftEdge(boolean stepped) {
		this.leftEdgeGradient.step(stepped);
	}

	void stepRightEdge(boolean stepped) {
		this.rightEdgeGradient.step(stepped);
	}

	void beginScanLine(int length) {
		this.texU = this.leftTriangleEdge.invZ + this.texGradient.uBlockStep;
		this.texV = this.leftEdgeGradient.uOverZ + this.texGradient.uStepX;
		this.texW = this.leftEdgeGradient.vOverZ + this.texGradient.vStepX;
		this.prevInvW = 1.0F / this.leftTriangleEdge.invZ;
		this.srcU = this.prevInvW * this.leftEdgeGradient.uOverZ;
		this.srcV = this.prevInvW * this.leftEdgeGradient.vOverZ;
		this.stepU = 0;
		this.stepV = 0;
		this.stepCount = 0;
		// Example: length 20 gives 2 blocks and a 4-pixel tail, while length 16 gives 1 block and
		// an 8-pixel tail, so the last pixels always run through the tail path.
		this.blockCount = length >> 3;
		this.remainder = length % 8;
		if (this.remainder == 0) {
			--this.blockCount;
			this.remainder = this.blockSize;
		}

		this.inSpan = false;
		this.inBlock = false;
		this.atSpanEnd = false;
		// Spans of eight pixels or fewer have no block and go straight to the tail.
		if (this.blockCount == 0) {
			this.atSpanEnd = true;
		}

	}

	boolean nextPixel(int flags) {
		this.stepPixel();
		return true;
	}

	void setTextureCoords(Vertex v0, Vertex v1, Vertex v2,
			int texIndex, int width, int height) {
		// Scales coordinates to texel units by size minus one. triangleGradient must already be
		// set by setGradient, because the texture gradient reads its 1/z values.
		this.texWidthMinus1 = width - 1;
		this.texHeightMinus1 = height - 1;
		this.textureCoords[0] = v0.texU(texIndex)
				* this.texWidthMinus1;
		this.textureCoords[1] = v0.texV(texIndex)
				* this.texHeightMinus1;
		this.textureCoords[2] = v1.texU(texIndex)
				* this.texWidthMinus1;
		this.textureCoords[3] = v1.texV(texIndex)
				* this.texHeightMinus1;
		this.textureCoords[4] = v2.texU(texIndex)
				* this.texWidthMinus1;
		this.textureCoords[5] = v2.texV(texIndex)
				* this.texHeightMinus1;
		this.texGradient.setGradient(this.triangleGradient, this.textureCoords);
	}
}
