/*
 * Holds one mesh triangle's data for rendering. That data covers its indices in the mesh and its
 * polygon, per-corner coordinates, vertices and normals, and neighbouring triangles listed per
 * corner. It also holds the plane normal with its offset and the lighting and facing flags. print
 * is its only behaviour; it writes the indices, corner coordinates, plane and neighbours'
 * coordinate indices to standard output.
 */
package sylalin.core;

import sylalin.core.geom.Color2;
import sylalin.core.geom.Point3;
import sylalin.core.geom.Vertex;

public class Triangle {
    // Indexed triangle data
    public int polygon;
    public int triangleIndex;
    public int coordIndex0, coordIndex1, coordIndex2;
    /**
     * The three coordinate slots start null, while vertices starts with three fresh Vertex
     * objects.
     */
    public Point3[] coords = new Point3[3];
    public Vertex[] vertices = { new Vertex(), new Vertex(), new Vertex() };
    public Triangle[][] neighbors;
    public int[][] neighborIndices;
    public Triangle[] adjacentTriangles;
    /**
     * All three edges start visible.
     */
    public boolean[] edgeVisible = { true, true, true };
    // Geometric data
    public Point3 normal;
    public float normalOffset;
    public Point3 viewNormal;
    public float area;
    public Point3[] cornerNormals = new Point3[3];
    public Point3[] viewCornerNormals = new Point3[3];
    public boolean smooth;
    public int[] projectionAxes = new int[2];
    int[] smoothingGroups = null;
    // Rendering flags
    public boolean perCornerMaterials;
    public boolean twoSided;
    public boolean frontFacing;
    public boolean degenerate;
    public boolean inverted;
    public boolean needsLighting;
    public Color2[] materials;
    public int[] normalCounts = new int[3];

    /**
     * Needs coords, normal and three neighbors entries, each holding non-null triangles; a null
     * anywhere ends the dump with a NullPointerException.
     */
    public void print() {

        System.out.println("\n--- TRIANGLE ---");
        System.out.println("index of triangle in mesh " + triangleIndex);

        System.out.println("");
        System.out.println(
                "coord index " + coordIndex0 + " " + coordIndex1 + " " + coordIndex2);
        System.out.println("coord 0 " + coords[0].x + " " + coords[0].y + " " + coords[0].z);
        System.out.println("coord 1 " + coords[1].x + " " + coords[1].y + " " + coords[1].z);
        System.out.println("coord 2 " + coords[2].x + " " + coords[2].y + " " + coords[2].z);

        System.out.println("");
        System.out.println("normal " + normal.x + " " + normal.y + " " + normal.z + " "
                + normalOffset);

        System.out.println("");
        System.out.println("--- neighboring triangles ---");
        int i = 0;
        // The do-while visits corners 0, 1 and 2.
        do {
            Triangle tt[] = neighbors[i];
            System.out.println("  for vertex " + i);
            for (int n = 0; n < tt.length; n++) {
                System.out.println("    " + tt[n].coordIndex0 + " " + tt[n].coordIndex1 + " "
                        + tt[n].coordIndex2);
            }
        } while (++i < 3);
    }
}
