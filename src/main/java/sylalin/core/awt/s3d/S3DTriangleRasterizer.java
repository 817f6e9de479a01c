/*
 * Scan-converts one triangle at a time into the render device's pixel and depth buffers.
 * drawTriangle rejects non-positive area, sorts the vertices by y and sets up two edges from the
 * top vertex. It walks scanlines down to the middle-height vertex, then rebuilds the short edge to
 * the bottom vertex and continues. renderScanLine depth-tests each pixel and asks the blending
 * cascade for its color; the subclass creates that cascade through createCascade. The device's
 * dirtyBounds are widened to cover the area walked.
 */
package sylalin.core.awt.s3d;

import sylalin.core.geom.Vertex;
import sylalin.core.awt.RenderDevice;
import sylalin.core.awt.S3DRenderDevice;
import sylalin.core.awt.TriangleRenderer;

public abstract class S3DTriangleRasterizer extends TriangleRenderer {
	S3DTriangleGradient triangleGradient;
	S3DTriangleEdge leftEdge;
	S3DTriangleEdge rightEdge;
	int leftStartVertex;
	int rightStartVertex;
	int middleVertex;
	int spanLength;
	int pixelIndex;
	BlendingCascade blendingCascade;
	float currentDepth;
	S3DRenderDevice device;
	boolean[] edgeFlags;
	boolean hasLeftEdge;
	boolean hasRightEdge;
	boolean leftFlagExtra;
	boolean rightFlagExtra;

	/**
	 * The device is cast to S3DRenderDevice and passed on only when a cascade exists; drawTriangle
	 * repeats this for every triangle.
	 */
	public void setRenderDevice(RenderDevice renderDevice) {
		this.rd = renderDevice;
		if (this.blendingCascade != null) {
			this.device = (S3DRenderDevice) this.rd;
			this.blendingCascade.setDevice(this.device);
		}
	}

	abstract void createCascade();

	public S3DTriangleRasterizer() {
		this.triangleGradient = new S3DTriangleGradient();
		this.leftEdge = new S3DTriangleEdge();
		this.rightEdge = new S3DTriangleEdge();
		this.edgeFlags = new boolean[3];
		// createCascade runs inside this constructor, before any subclass field initializers have
		// run.
		this.createCascade();
	}

	public BlendingCascade getBlendingCascade() {
		return this.blendingCascade;
	}

	void renderScanLine(int flags) {
		this.blendingCascade.beginScanLine(this.spanLength);
		// Clips the span at the right border; for example, xPixel 330 on a 320-wide device removes
		// 10 pixels.
		if (this.rightEdge.xPixel >= this.device.width)
			this.spanLength -= this.rightEdge.xPixel - this.device.width;
		this.pixelIndex = 0;

		while (this.pixelIndex < this.spanLength) {
			this.device.dirtyBounds[0] = this.leftEdge.xPixel < this.device.dirtyBounds[0] ? this.leftEdge.xPixel : this.device.dirtyBounds[0];
			this.device.dirtyBounds[2] = this.rightEdge.xPixel > this.device.dirtyBounds[2] ? this.rightEdge.xPixel : this.device.dirtyBounds[2];
			// pendingCount is the linear index into pixels and depthBuffer, and an index outside
			// the buffer ends the scanline.
			if (device.pendingCount >= 0
					&& device.pendingCount <= device.pixels.length - 1) {
				if (this.currentDepth > device.depthBuffer[device.pendingCount]) {
					device.depthBuffer[device.pendingCount] = this.currentDepth;
					if (this.blendingCascade.nextPixel(flags))
						device.pixels[device.pendingCount] = this.blendingCascade.getPixelColor();
				} else {
					this.blendingCascade.skipPixel();
				}

				this.currentDepth += this.triangleGradient.dValueDx;
				device.pendingCount++;
				++this.pixelIndex;
			} else {
				return;
			}
		}

	}

	protected boolean drawTriangle(Vertex v0, Vertex v1, Vertex v2,
			int flags) {
		if (this.blendingCascade == null)
			return false;

		// back-facing or degenerate triangles are skipped
		float area = (v1.x - v0.x)
				* (v2.y - v0.y)
				- (v2.x - v0.x)
				* (v1.y - v0.y);
		if (area <= 0.0F) {
			return true;
		}

		// Bits 64, 128 and 256 become edgeFlags 0 to 2. Each branch below maps them onto the left
		// edge, the right edge and the later short edge for the vertex order found.
		this.edgeFlags[0] = (flags & 64) > 0;
		this.edgeFlags[1] = (flags & 128) > 0;
		this.edgeFlags[2] = (flags & 256) > 0;
		this.hasLeftEdge = false;
		this.hasRightEdge = false;
		boolean swapEdges = false;
		// leftStartVertex receives the topmost vertex, rightStartVertex the one of middle y, and
		// middleVertex the lowest. Example: y values 5, 9, 2 give 2, 0, 1.
		if (v0.y < v1.y) {
			if (v2.y < v0.y) {
				this.leftStartVertex = 2;
				this.rightStartVertex = 0;
				this.middleVertex = 1;
				this.hasLeftEdge = this.edgeFlags[1];
				this.hasRightEdge = this.edgeFlags[2];
				this.rightFlagExtra = this.edgeFlags[0];

			} else {
				this.leftStartVertex = 0;
				if (v1.y < v2.y) {
					this.rightStartVertex = 1;
					this.middleVertex = 2;
					this.hasLeftEdge = this.edgeFlags[2];
					this.hasRightEdge = this.edgeFlags[0];
					this.rightFlagExtra = this.edgeFlags[1];
				} else {
					this.rightStartVertex = 2;
					this.middleVertex = 1;
					swapEdges = true;
					this.hasLeftEdge = this.edgeFlags[2];
					this.leftFlagExtra = this.edgeFlags[1];
					this.hasRightEdge = this.edgeFlags[0];
				}
			}
		} else if (v2.y < v1.y) {
			this.leftStartVertex = 2;
			this.rightStartVertex = 1;
			this.middleVertex = 0;
			swapEdges = true;
			this.hasLeftEdge = this.edgeFlags[1];
			this.leftFlagExtra = this.edgeFlags[0];
			this.hasRightEdge = this.edgeFlags[2];
		} else {
			this.leftStartVertex = 1;
			if (v0.y < v2.y) {
				this.rightStartVertex = 0;
				this.middleVertex = 2;
				swapEdges = true;
				this.hasLeftEdge = this.edgeFlags[0];
				this.leftFlagExtra = this.edgeFlags[2];
				this.hasRightEdge = this.edgeFlags[1];
			} else {
				this.rightStartVertex = 2;
				this.middleVertex = 0;
				this.hasLeftEdge = this.edgeFlags[0];
				this.hasRightEdge = this.edgeFlags[1];
				this.rightFlagExtra = this.edgeFlags[2];
			}
		}

		this.device = (S3DRenderDevice) this.rd;
		this.blendingCascade.setDevice(this.device);
		this.triangleGradient.computeGradients(v0, v1, v2);
		this.blendingCascade.setGradient(this.triangleGradient, v0, v1, v2);
		// the edge that is replaced when the middle vertex is reached
		S3DTriangleEdge secondEdge;
		// With swapEdges, the left edge runs from top to the middle-y vertex and is later
		// replaced; otherwise the right edge is. The other edge spans top to bottom for the whole
		// triangle.
		if (swapEdges) {
			this.leftEdge.setup(this.triangleGradient,
					this.leftStartVertex, this.rightStartVertex,
					this.rd.getWidth(), this.rd.getHeight());
			rightEdge.setup(this.triangleGradient,
					this.leftStartVertex, this.middleVertex,
					this.rd.getWidth(), this.rd.getHeight());
			this.blendingCascade.setLeftEdge(this.leftEdge,
					this.leftStartVertex, this.rightStartVertex);
			this.blendingCascade.setRightEdge(rightEdge,
					this.leftStartVertex, this.middleVertex);
			secondEdge = this.leftEdge;
		} else {
			this.leftEdge.setup(this.triangleGradient,
					this.leftStartVertex, this.middleVertex,
					this.rd.getWidth(), this.rd.getHeight());
			rightEdge.setup(this.triangleGradient,
					this.leftStartVertex, this.rightStartVertex,
					this.rd.getWidth(), this.rd.getHeight());
			this.blendingCascade.setLeftEdge(this.leftEdge,
					this.leftStartVertex, this.middleVertex);
			this.blendingCascade.setRightEdge(rightEdge,
					this.leftStartVertex, this.rightStartVertex);
			secondEdge = rightEdge;
		}

		boolean firstPart = true;

		// Runs at most twice: once for the upper part, and once after secondEdge is rebuilt from
		// the middle-y vertex to the bottom.
		while (true) {
			this.device.dirtyBounds[1] = secondEdge.yTop < device.dirtyBounds[1] ? secondEdge.yTop : device.dirtyBounds[1];
			this.device.dirtyBounds[3] = secondEdge.yBottom > device.dirtyBounds[3] ? secondEdge.yBottom : device.dirtyBounds[3];

			while (secondEdge.height > 0) {
				// The left edge's offset starts the span, and the right edge's offset minus it
				// gives the length; empty or inverted spans are skipped.
				this.device.pendingCount = this.leftEdge.offset;
				this.spanLength = rightEdge.offset - this.device.pendingCount;
				if (this.spanLength > 0) {
					this.currentDepth = this.leftEdge.invZ;
					this.renderScanLine(flags);
				}

				// The edges step first and their results go to the cascade, so its own edge
				// interpolators advance with them.
				this.blendingCascade.stepLeftEdge(this.leftEdge.step());
				this.blendingCascade.stepRightEdge(rightEdge.step());
			}

			if (!firstPart)
				return true;
			secondEdge.setup(this.triangleGradient, this.rightStartVertex, this.middleVertex, this.rd.getWidth(), this.rd.getHeight());
			firstPart = false;
			if (swapEdges) {
				this.blendingCascade.setLeftEdge(secondEdge, this.rightStartVertex, this.middleVertex);
				// The flag for the rebuilt short edge replaces the one used in the upper part.
				this.hasLeftEdge = this.leftFlagExtra;
			} else {
				this.blendingCascade.setRightEdge(secondEdge, this.rightStartVertex, this.middleVertex);
				this.hasRightEdge = this.rightFlagExtra;
			}
		}
	}
}
