package sylalin.core;

/**
 * Builds a mesh's colour array from its Color node, in faces order: three floats (RGB) a
 * triangle when colorPerVertex is false, nine (corners 0, 1, 2) when it is true.
 */
class ColorArrays {

	static float[] build(S3DMesh mesh, float[] reuse) {
		float[] rgb = mesh.texCoords == null ? null : mesh.texCoords.values;
		Triangle[] faces = mesh.faces;
		if (rgb == null || rgb.length < 3 || faces == null) {
			mesh.hasColorArray = mesh.perVertexColors = false;
			return null;
		}
		boolean perVertex = mesh.colorPerVertex.getValue();
		int[] ci = mesh.colorIndex.getValue();
		boolean indexed = ci != null && ci.length > 0;
		int size = faces.length * (perVertex ? 9 : 3);
		float[] out = reuse != null && reuse.length == size ? reuse : new float[size];

		if (!perVertex) {
			// one colour a polygon: colorIndex[p], else p itself
			for (int t = 0; t < faces.length; t++) {
				int p = faces[t].polygon;
				copyColor(rgb, indexed ? (p < ci.length ? ci[p] : -1) : p, out, t * 3);
			}
		} else {
			// walk coordIndex with the fan of buildFaces; corners 1 and 2 swap when ccw is false
			int[] idx = mesh.coordIndex.getValue();
			boolean ccw = mesh.ccw.getValue();
			int t = 0;
			int i = 0;
			while (idx != null && i < idx.length && t < faces.length) {
				if (i + 2 >= idx.length || idx[i] == -1 || idx[i + 1] == -1 || idx[i + 2] == -1) {
					i++;
					continue;
				}
				int first = i;
				for (; i < idx.length && idx[i] != -1 && t < faces.length; i++) {
					if (i + 2 >= idx.length || idx[i + 1] == -1 || idx[i + 2] == -1) {
						continue;
					}
					int o = t++ * 9;
					copyColor(rgb, colorAt(idx, ci, indexed, first), out, o);
					copyColor(rgb, colorAt(idx, ci, indexed, ccw ? i + 1 : i + 2), out, o + 3);
					copyColor(rgb, colorAt(idx, ci, indexed, ccw ? i + 2 : i + 1), out, o + 6);
				}
				i++;
			}
		}
		mesh.perVertexColors = perVertex;
		mesh.hasColorArray = true;
		return out;
	}

	private static int colorAt(int[] idx, int[] ci, boolean indexed, int pos) {
		return indexed ? (pos < ci.length ? ci[pos] : -1) : idx[pos];
	}

	/** An index outside the colour array gives white. */
	private static void copyColor(float[] rgb, int c, float[] out, int o) {
		if (c < 0 || c * 3 + 2 >= rgb.length) {
			out[o] = out[o + 1] = out[o + 2] = 1f;
		} else {
			out[o] = rgb[c * 3];
			out[o + 1] = rgb[c * 3 + 1];
			out[o + 2] = rgb[c * 3 + 2];
		}
	}
}
