/*
 * Computes x and y gradients, truncated to int, of an integer value given at a triangle's three
 * vertices, using the determinant and edge deltas of an S3DTriangleGradient; equal values give
 * zero gradients without evaluating the formula.
 */
package sylalin.core.awt.s3d;

public class S3DIntegerGradient {
	boolean hasVariation;
	protected int gradientX;
	protected int gradientY;

	public void setGradient(S3DTriangleGradient triangle, int p0, int p1, int p2) {
		hasVariation = p0 != p1 || p0 != p2 || p1 != p2;
		if (hasVariation) {
			gradientX = (int) (triangle.invDeterminant * ((p1 - p2)
					* triangle.edgeDy1 - (p0 - p2)
					* triangle.edgeDy2));
			gradientY = (int) (triangle.negInvDeterminant * ((p1 - p2)
					* triangle.edgeDx2 - (p0 - p2)
					* triangle.edgeDx1));
		} else {
			this.gradientX = 0;
			this.gradientY = 0;
		}
	}
}
