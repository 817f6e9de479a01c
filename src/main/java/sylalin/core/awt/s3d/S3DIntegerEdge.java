package sylalin.core.awt.s3d;

/**
 * A colour channel (value << 19) followed down a triangle edge, on the same pixel as the edge's
 * xPixel.
 */
public class S3DIntegerEdge {
	float value;
	float rowStep;
	int carryStep;

	void setup(S3DTriangleEdge edge, S3DIntegerGradient g, int start) {
		this.value = start + edge.dx * g.gradientX + edge.dy * g.gradientY;
		this.rowStep = g.gradientY + (float) edge.xStep * g.gradientX;
		this.carryStep = g.gradientX;
	}

	void step(boolean extra) {
		this.value += this.rowStep;
		if (extra)
			this.value += this.carryStep;
	}
}
