package sylalin.core.awt.s3d;

/**
 * Triangles textured by unit 0, without colour.
 */
public class S3DTR_Tex1 extends S3DTriangleRasterizer {
	void createCascade() {
		this.blendingCascade = new BC_Texture();
	}
}
