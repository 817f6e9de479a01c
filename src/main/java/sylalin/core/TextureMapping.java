package sylalin.core;

/**
 * Texture coordinates for the faces of a MultiMesh: point holds u,v pairs, index picks them per
 * polygon corner, -1 separated like coordIndex; an empty index uses coordIndex.
 */
public class TextureMapping extends Node implements FieldObserver {
  public final FloatArrayField point = new FloatArrayField(this, "point", 5, new float[0]);
  public final IntArrayField index = new IntArrayField(this, "index", 18, new int[0]);

  /** Per face 6 floats: u,v of corners 0, 1 and 2, v stored as 1 - v. */
  protected float[] faceCoords;
  protected boolean dirty = true;
  protected int[] builtIndex;
  protected boolean builtCcw;

  public TextureMapping() {
    point.addFieldObserver(this, null);
    index.addFieldObserver(this, null);
  }

  public void onFieldChange(Field field, Object data) {
    dirty = true;
  }

  /** Per-frame hook; changes of the own fields are already noted by onFieldChange. */
  public void prepare(DefaultRenderer r) {
  }

  /**
   * Builds the corner coordinates of faceCount faces by the fan walk of S3DMesh.buildFaces, with
   * corners 1 and 2 swapped when ccw is false. Runs again only when something it reads changed.
   */
  public void build(int faceCount, IntArrayField coordIndex, BooleanField ccw) {
    int[] idx = index.values != null && index.values.length > 0 ? index.values
        : coordIndex.values;
    if (!dirty && faceCoords != null && faceCoords.length == faceCount * 6
        && idx == builtIndex && ccw.value == builtCcw) {
      return;
    }
    dirty = false;
    builtIndex = idx;
    builtCcw = ccw.value;
    if (faceCoords == null || faceCoords.length != faceCount * 6) {
      faceCoords = new float[faceCount * 6];
    }
    if (idx == null) {
      return;
    }
    float[] uv = point.values;
    int face = 0;
    for (int i = 0; i < idx.length && face < faceCount; i++) {
      if (i + 2 >= idx.length || idx[i] == -1 || idx[i + 1] == -1 || idx[i + 2] == -1) {
        continue;
      }
      int first = i;
      for (; i < idx.length && idx[i] != -1 && face < faceCount; i++) {
        if (i + 2 >= idx.length || idx[i + 1] == -1 || idx[i + 2] == -1) {
          continue;
        }
        // A triangle with a pair index outside point keeps its old coordinates.
        if (isPair(idx[first], uv) && isPair(idx[i + 1], uv) && isPair(idx[i + 2], uv)) {
          setCorner(face, 0, idx[first], uv);
          setCorner(face, ccw.value ? 1 : 2, idx[i + 1], uv);
          setCorner(face, ccw.value ? 2 : 1, idx[i + 2], uv);
        }
        face++;
      }
    }
  }

  private static boolean isPair(int i, float[] uv) {
    return uv != null && i >= 0 && i < (uv.length >> 1);
  }

  private void setCorner(int face, int corner, int i, float[] uv) {
    faceCoords[face * 6 + corner * 2] = uv[i << 1];
    faceCoords[face * 6 + corner * 2 + 1] = 1.0f - uv[(i << 1) + 1];
  }

  /** Gives the three corners of t the coordinates of face faceIndex in texture set set. */
  public void apply(Triangle t, int faceIndex, int set) {
    int o = faceIndex * 6;
    t.vertices[0].setTexCoord(faceCoords[o], faceCoords[o + 1], set);
    t.vertices[1].setTexCoord(faceCoords[o + 2], faceCoords[o + 3], set);
    t.vertices[2].setTexCoord(faceCoords[o + 4], faceCoords[o + 5], set);
  }
}
