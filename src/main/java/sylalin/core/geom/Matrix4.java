package sylalin.core.geom;

/** A 4x4 matrix stored column-major: values[12], [13], [14] hold the translation. */
public class Matrix4 {
	public float[] values = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

	/** dst = this * src with w = 1; the w row is ignored. src and dst may be the same point. */
	public void transform(Point3 src, Point3 dst) {
		float x = src.x, y = src.y, z = src.z;
		dst.x = values[0] * x + values[4] * y + values[8] * z + values[12];
		dst.y = values[1] * x + values[5] * y + values[9] * z + values[13];
		dst.z = values[2] * x + values[6] * y + values[10] * z + values[14];
	}
}
