package sylalin.core.geom;

/**
 * A triangle corner: view-space position before projection, screen x, y and depth z after it, with
 * 1/w in invZ. It carries two colour slots (0: ARGB shade, 1: RGB added) and two texture
 * coordinate sets. setFormat records how many of them are in use; storage is always there.
 */
public class Vertex extends Point3 {
	public float invZ;

	int[] colors = new int[2];
	float[] u = new float[2];
	float[] v = new float[2];
	int textureCount;
	int colorMode;

	public void setAttribute(int argb, int slot) {
		colors[slot] = argb;
	}

	public int getColor(int slot) {
		return colors[slot];
	}

	public void setTexCoord(float s, float t, int set) {
		u[set] = s;
		v[set] = t;
	}

	public void setS(float s, int set) {
		u[set] = s;
	}

	public void setT(float t, int set) {
		v[set] = t;
	}

	public float texU(int set) {
		return u[set];
	}

	public float texV(int set) {
		return v[set];
	}

	public void setFormat(int textureCount, int colorMode) {
		this.textureCount = textureCount;
		this.colorMode = colorMode;
	}

	public int getTextureCount() {
		return textureCount;
	}

	public int getColorMode() {
		return colorMode;
	}

	public void setColorMode(int colorMode) {
		this.colorMode = colorMode;
	}

	/**
	 * Writes x, y, z and the used texture sets to f[off..] and the used colour slots to n[off..].
	 * Returns the offset after the floats written, which are never fewer than the ints.
	 */
	public int save(float[] f, int[] n, int off) {
		int i = off;
		f[i++] = x;
		f[i++] = y;
		f[i++] = z;
		for (int k = 0; k < textureCount; k++) {
			f[i++] = u[k];
			f[i++] = v[k];
		}
		for (int k = 0; k < colorMode; k++) {
			n[off + k] = colors[k];
		}
		return i;
	}

	/** Reads back what save wrote at the same offset. */
	public void restore(float[] f, int[] n, int off) {
		int i = off;
		x = f[i++];
		y = f[i++];
		z = f[i++];
		for (int k = 0; k < textureCount; k++) {
			u[k] = f[i++];
			v[k] = f[i++];
		}
		for (int k = 0; k < colorMode; k++) {
			colors[k] = n[off + k];
		}
	}

	/** this = a + t(b - a) for the position, used texture sets and each channel of used colours. */
	public void interpolate(Vertex a, Vertex b, float t) {
		x = a.x + t * (b.x - a.x);
		y = a.y + t * (b.y - a.y);
		z = a.z + t * (b.z - a.z);
		for (int k = 0; k < textureCount; k++) {
			u[k] = a.u[k] + t * (b.u[k] - a.u[k]);
			v[k] = a.v[k] + t * (b.v[k] - a.v[k]);
		}
		for (int k = 0; k < colorMode; k++) {
			int ca = a.colors[k], cb = b.colors[k], c = 0;
			for (int shift = 0; shift < 32; shift += 8) {
				int ch = ca >>> shift & 255;
				c |= ((int) (ch + t * ((cb >>> shift & 255) - ch)) & 255) << shift;
			}
			colors[k] = c;
		}
	}

	public Vertex duplicate() {
		Vertex d = new Vertex();
		d.x = x;
		d.y = y;
		d.z = z;
		d.invZ = invZ;
		d.textureCount = textureCount;
		d.colorMode = colorMode;
		System.arraycopy(colors, 0, d.colors, 0, 2);
		System.arraycopy(u, 0, d.u, 0, 2);
		System.arraycopy(v, 0, d.v, 0, 2);
		return d;
	}
}
