package sylalin.core.geom;

/** A point or direction in three dimensions. */
public class Point3 {
	public float x, y, z;

	public Point3() {
	}

	public Point3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Scales to unit length in place; a zero vector is left unchanged. */
	public void normalize() {
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		if (len > 0) {
			x /= len;
			y /= len;
			z /= len;
		}
	}

	public float dot(Point3 p) {
		return x * p.x + y * p.y + z * p.z;
	}

	public void copyTo(Point3 dst) {
		dst.x = x;
		dst.y = y;
		dst.z = z;
	}

	public void add(Point3 p) {
		x += p.x;
		y += p.y;
		z += p.z;
	}

	public void divide(float d) {
		x /= d;
		y /= d;
		z /= d;
	}
}
