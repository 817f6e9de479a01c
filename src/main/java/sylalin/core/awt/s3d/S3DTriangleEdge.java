package sylalin.core.awt.s3d;

/**
 * One triangle edge walked down the scanlines, from its upper to its lower vertex. x is followed
 * exactly in 1/16 pixel by an integer DDA. Row y is covered when top <= y < bottom, and xPixel is
 * the ceiling of the edge's x on the row, so a span covers [left.xPixel, right.xPixel): top-left
 * fill, and two triangles sharing an edge cover each pixel once.
 */
public class S3DTriangleEdge {
	int xPixel;
	int offset;
	float invZ;
	int yTop;
	int yBottom;
	int height;
	// whole pixels x moves per row (floor of the slope)
	int xStep;
	// distance in pixels from the from-vertex to the first pixel, read by the value edges
	float dx;
	float dy;
	// xPixel * denominator - 16 * ey * x, in [0, denominator); it drops by errorStep per row
	long error;
	long errorStep;
	long denominator;
	int rowStep;
	float invZStep;
	float dValueDx;

	/**
	 * Rows run from ceil(y_from) to ceil(y_to), clipped to 0..height. from and to index the
	 * gradient's vertexCoords (28.4) and vertexValues.
	 */
	void setup(S3DTriangleGradient g, int from, int to, int width, int height) {
		int x0 = g.vertexCoords[from << 1];
		int y0 = g.vertexCoords[(from << 1) + 1];
		int ex = g.vertexCoords[to << 1] - x0;
		int ey = g.vertexCoords[(to << 1) + 1] - y0;
		// (y + 15) >> 4 is ceil(y / 16), negative values included
		this.yTop = y0 + 15 >> 4;
		this.yBottom = y0 + ey + 15 >> 4;
		this.yTop = this.yTop < 0 ? 0 : this.yTop > height ? height : this.yTop;
		this.yBottom = this.yBottom < 0 ? 0 : this.yBottom > height ? height : this.yBottom;
		this.height = this.yBottom - this.yTop;

		if (ey > 0) {
			this.xStep = ex / ey;
			if (ex % ey < 0)
				this.xStep--;
			this.denominator = 16L * ey;
			this.errorStep = 16L * (ex - (long) this.xStep * ey);
			// 16 * ey times the edge's x in pixels on row yTop
			long n = (long) x0 * ey + (long) ((this.yTop << 4) - y0) * ex;
			this.xPixel = (int) (n / this.denominator);
			if (n % this.denominator > 0)
				this.xPixel++;
			this.error = this.xPixel * this.denominator - n;
		} else {
			// a horizontal edge covers no row
			this.xStep = 0;
			this.errorStep = 0;
			this.error = 0;
			this.xPixel = x0 + 15 >> 4;
		}

		this.offset = this.yTop * width + this.xPixel;
		this.rowStep = width + this.xStep;
		this.dx = this.xPixel - x0 * 0.0625F;
		this.dy = this.yTop - y0 * 0.0625F;
		this.dValueDx = g.dValueDx;
		this.invZ = g.vertexValues[from] + this.dx * g.dValueDx + this.dy * g.dValueDy;
		this.invZStep = this.xStep * g.dValueDx + g.dValueDy;
	}

	/**
	 * Moves down one row. Returns true when the error term carried x one pixel further than
	 * xStep; the cascades' edges take that as their extra x step.
	 */
	boolean step() {
		this.height--;
		this.xPixel += this.xStep;
		this.offset += this.rowStep;
		this.invZ += this.invZStep;
		this.error -= this.errorStep;
		if (this.error < 0) {
			this.error += this.denominator;
			this.xPixel++;
			this.offset++;
			this.invZ += this.dValueDx;
			return true;
		}
		return false;
	}
}
