package sylalin.core.awt.s3d;

/**
 * u/z and v/z followed down a triangle edge, on the same pixel as the edge's xPixel and invZ.
 */
public class S3DPCTextureEdge {
	float uOverZ;
	float vOverZ;
	float uRowStep;
	float vRowStep;
	float uCarryStep;
	float vCarryStep;

	void setup(S3DTriangleEdge edge, S3DPCTextureGradient tg, int vertex) {
		this.uOverZ = tg.uValues[vertex] + edge.dx * tg.dudx + edge.dy * tg.dudy;
		this.vOverZ = tg.vValues[vertex] + edge.dx * tg.dvdx + edge.dy * tg.dvdy;
		this.uRowStep = tg.dudy + edge.xStep * tg.dudx;
		this.vRowStep = tg.dvdy + edge.xStep * tg.dvdx;
		this.uCarryStep = tg.dudx;
		this.vCarryStep = tg.dvdx;
	}

	void step(boolean extra) {
		this.uOverZ += this.uRowStep;
		this.vOverZ += this.vRowStep;
		if (extra) {
			this.uOverZ += this.uCarryStep;
			this.vOverZ += this.vCarryStep;
		}
	}
}
