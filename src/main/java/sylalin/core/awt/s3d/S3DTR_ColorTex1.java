package sylalin.core.awt.s3d;

/**
 * Triangles textured by unit 0 and multiplied by the Gouraud colour.
 */
public class S3DTR_ColorTex1 extends S3DTriangleRasterizer {
	void createCascade() {
		this.blendingCascade = new BC_ColorTexture();
	}
}
