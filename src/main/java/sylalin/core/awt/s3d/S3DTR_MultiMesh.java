/*
 * Triangle rasterizer that uses a BC_MultiMesh cascade and can draw in wireframe mode. In that
 * mode each scanline is stepped in full, but only pixels on flagged triangle edges are
 * depth-tested and written.
 */
package sylalin.core.awt.s3d;

import sylalin.core.BaseAppearance;
import sylalin.core.MultiAppearance;

public class S3DTR_MultiMesh extends S3DTriangleRasterizer {
	boolean wireFrame = false;

	void createCascade() {
		this.blendingCascade = new BC_MultiMesh();
	}

	public void renderAsWireFrame(boolean wireframe) {
		wireFrame = wireframe;
	}

	public void setAppearance(BaseAppearance app) {
		// Acts only once the cascade exists, and app must be a MultiAppearance or the cast throws.
		if (this.blendingCascade != null)
			((BC_MultiMesh) this.blendingCascade).setNewAppearance((MultiAppearance) app);
	}

	void renderScanLine(int flags) {
		if (!wireFrame) {
			super.renderScanLine(flags);
			return;
		}

		this.blendingCascade.beginScanLine(this.spanLength);

		if (!this.hasLeftEdge && !this.hasRightEdge)
			return;

		// Every pixel of the span is stepped as in the filled path, the right border clipped. The
		// first is drawn when the left edge is flagged, the last when the right edge is flagged.
		int lastPixel = this.spanLength - 1;
		// lastPixel is taken before clipping, so a right-edge pixel past the device width is never
		// reached.
		if (this.rightEdge.xPixel >= this.device.width)
			this.spanLength -= this.rightEdge.xPixel - this.device.width;
		this.pixelIndex = 0;

		while (this.pixelIndex < this.spanLength) {
			// An offset outside the pixel buffer ends the scanline at once.
			if (device.pendingCount < 0
					|| device.pendingCount > device.pixels.length - 1)
				return;
			if (this.pixelIndex == 0 && this.hasLeftEdge || this.pixelIndex == lastPixel
					&& this.hasRightEdge) {
				this.device.dirtyBounds[0] = this.leftEdge.xPixel < this.device.dirtyBounds[0] ? this.leftEdge.xPixel : this.device.dirtyBounds[0];
				this.device.dirtyBounds[2] = this.rightEdge.xPixel > this.device.dirtyBounds[2] ? this.rightEdge.xPixel : this.device.dirtyBounds[2];
				// The test keeps the greater invZ value.
				if (this.currentDepth > device.depthBuffer[device.pendingCount]) {
					device.depthBuffer[device.pendingCount] = this.currentDepth;
					if (this.blendingCascade.nextPixel(flags))
						device.pixels[device.pendingCount] = this.blendingCascade.getPixelColor();
				} else {
					this.blendingCascade.skipPixel();
				}
			} else {
				// Undrawn pixels still call skipPixel so the cascade's stepping stays aligned with
				// pixelIndex.
				this.blendingCascade.skipPixel();
			}

			this.currentDepth += this.triangleGradient.dValueDx;
			device.pendingCount++;
			++this.pixelIndex;
		}
	}

	public void setInvCTM(int[] ctm) {
		if (this.blendingCascade != null)
			((BC_MultiMesh) this.blendingCascade).setInvCTM(ctm);
	}
}
