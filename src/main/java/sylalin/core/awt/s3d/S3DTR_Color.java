package sylalin.core.awt.s3d;

/**
 * Flat and Gouraud shaded triangles.
 */
public class S3DTR_Color extends S3DTriangleRasterizer {
	void createCascade() {
		this.blendingCascade = new BC_Color();
	}
}
