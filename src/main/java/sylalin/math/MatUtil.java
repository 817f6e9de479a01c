package sylalin.math;

/**
 * Matrix helpers. 12-float matrices are 3x4, column-major: x' = m0 x + m3 y + m6 z + m9,
 * y' = m1 x + m4 y + m7 z + m10, z' = m2 x + m5 y + m8 z + m11. 9-float matrices are the linear
 * part in the same layout.
 */
public class MatUtil {

	public static void setIdentity(float[] m) {
		for (int i = 0; i < 12; i++) {
			m[i] = 0;
		}
		m[0] = m[4] = m[8] = 1;
	}

	/** Product a*b as a new array: b is applied first. */
	public static float[] multiply(float[] a, float[] b) {
		float[] r = new float[12];
		for (int c = 0; c < 4; c++) {
			for (int row = 0; row < 3; row++) {
				r[c * 3 + row] = a[row] * b[c * 3] + a[3 + row] * b[c * 3 + 1] + a[6 + row] * b[c * 3 + 2]
						+ (c == 3 ? a[9 + row] : 0);
			}
		}
		return r;
	}

	/** Inverse of the linear part of m into dst; dst is left as is when m is singular. */
	public static boolean getInverse3x3(float[] m, float[] dst) {
		float c0 = m[4] * m[8] - m[7] * m[5];
		float c1 = m[7] * m[2] - m[1] * m[8];
		float c2 = m[1] * m[5] - m[4] * m[2];
		float det = m[0] * c0 + m[3] * c1 + m[6] * c2;
		if (det == 0 || det != det) {
			return false;
		}
		float s = 1 / det;
		dst[0] = c0 * s;
		dst[1] = c1 * s;
		dst[2] = c2 * s;
		dst[3] = (m[6] * m[5] - m[3] * m[8]) * s;
		dst[4] = (m[0] * m[8] - m[6] * m[2]) * s;
		dst[5] = (m[3] * m[2] - m[0] * m[5]) * s;
		dst[6] = (m[3] * m[7] - m[6] * m[4]) * s;
		dst[7] = (m[6] * m[1] - m[0] * m[7]) * s;
		dst[8] = (m[0] * m[4] - m[3] * m[1]) * s;
		return true;
	}

	/** Affine inverse of src into dst; dst is left as is when src is singular. */
	public static void invert(float[] src, float[] dst) {
		float[] l = new float[9];
		if (!getInverse3x3(src, l)) {
			return;
		}
		System.arraycopy(l, 0, dst, 0, 9);
		for (int row = 0; row < 3; row++) {
			dst[9 + row] = -(l[row] * src[9] + l[3 + row] * src[10] + l[6 + row] * src[11]);
		}
	}

	/** Copies the linear part (the first nine floats). */
	public static void extract3x3(float[] src, float[] dst) {
		System.arraycopy(src, 0, dst, 0, 9);
	}

	/** Scales v[0..2] to unit length in place and returns the old length; zero stays zero. */
	public static float normalize(float[] v) {
		float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		if (len > 0) {
			v[0] /= len;
			v[1] /= len;
			v[2] /= len;
		}
		return len;
	}

	/** Sorts keys[from..to) ascending, moving items[] in step. */
	public static void sort(float[] keys, Object[] items, int from, int to) {
		if (to - from < 2) {
			return;
		}
		float pivot = keys[(from + to) >>> 1];
		int i = from, j = to - 1;
		while (i <= j) {
			while (keys[i] < pivot) {
				i++;
			}
			while (keys[j] > pivot) {
				j--;
			}
			if (i <= j) {
				float k = keys[i];
				keys[i] = keys[j];
				keys[j] = k;
				Object o = items[i];
				items[i] = items[j];
				items[j] = o;
				i++;
				j--;
			}
		}
		sort(keys, items, from, j + 1);
		sort(keys, items, i, to);
	}
}
