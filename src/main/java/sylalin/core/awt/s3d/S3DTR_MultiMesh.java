package sylalin.core.awt.s3d;

import sylalin.core.BaseAppearance;
import sylalin.core.MultiAppearance;

/**
 * Uses BC_MultiMesh. setAppearance and setInvCTM cast the cascade to that type.
 */
public class S3DTR_MultiMesh extends S3DTriangleRasterizer {
	boolean wireFrame = false;

	void createCascade() {
		this.blendingCascade = new BC_MultiMesh();
	}

	public void renderAsWireFrame(boolean wireframe) {
		wireFrame = wireframe;
	}

	public void setAppearance(BaseAppearance app) {
		if (this.blendingCascade != null)
			((BC_MultiMesh) this.blendingCascade).setNewAppearance((MultiAppearance) app);
	}

	void renderScanLine(int spanPixels) {
		if (!wireFrame) {
			super.renderScanLine(spanPixels);
			return;
		}

		// The cascade still begins the span so its state matches the filled path.
		this.blendingCascade.beginScanLine(this.spanLength);

		if (!this.hasLeftEdge && !this.hasRightEdge)
			return;

		// Only pixel 0 is visited. It is drawn when the left edge is flagged, or when the span is
		// one pixel wide and the right edge is flagged. At most one pixel is drawn per scanline.
		this.pixelIndex = 0;

		if (this.pixelIndex == 0 && this.hasLeftEdge || this.pixelIndex == this.spanLength - 1
				&& this.hasRightEdge) {
			this.renderDevice2.dirtyBounds[0] = this.leftEdge.xPixel < this.renderDevice2.dirtyBounds[0] ? this.leftEdge.xPixel : this.renderDevice2.dirtyBounds[0];
			this.renderDevice2.dirtyBounds[2] = this.rightEdge.xPixel > this.renderDevice2.dirtyBounds[2] ? this.rightEdge.xPixel : this.renderDevice2.dirtyBounds[2];
			if (renderDevice2.pendingCount >= 0
					&& renderDevice2.pendingCount <= renderDevice2.pixels.length - 1) {
				if (this.currentDepth > renderDevice2.depthBuffer[renderDevice2.pendingCount]) {
					renderDevice2.depthBuffer[renderDevice2.pendingCount] = this.currentDepth;
					if (this.blendingCascade.nextPixel(spanPixels))
						renderDevice2.pixels[renderDevice2.pendingCount] = this.blendingCascade.getPixelColor();
				} else {
					this.blendingCascade.skipPixel();
				}

				this.currentDepth += this.triangleGradient.dValueDx;
				renderDevice2.pendingCount++;
			}
		} else {
			this.blendingCascade.skipPixel();
		}
	}

	public void setInvCTM(int[] ctm) {
		if (this.blendingCascade != null)
			((BC_MultiMesh) this.blendingCascade).setInvCTM(ctm);
	}
}
