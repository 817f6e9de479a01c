package sylalin.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sylalin.core.TestScenes.blue;
import static sylalin.core.TestScenes.green;
import static sylalin.core.TestScenes.red;

import org.junit.After;
import org.junit.Test;

import sylalin.core.geom.Point3;
import sylalin.math.MatUtil;

/**
 * IndexedFaceSet drawn through Shape and DefaultRenderer (default viewpoint at z = 10, headlight),
 * and the rules the meshes rest on. The square of TestScenes covers the frame centre +-18 pixels.
 */
public class MeshesTest {
    private final TestScenes s = new TestScenes();

    @After
    public void tearDown() {
        s.dispose();
    }

    /** Two unit-high quads side by side: polygon 0 left of x = 0, polygon 1 right of it. */
    private static IndexedFaceSet twoQuads() {
        return TestScenes.faceSet(new float[] { -2, -1, 0, 0, -1, 0, 2, -1, 0, -2, 1, 0, 0, 1, 0, 2, 1, 0 },
                new int[] { 0, 1, 4, 3, -1, 1, 2, 5, 4, -1 });
    }

    private static final float[] RGB3 = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

    @Test
    public void litFaceSetShowsDiffuseColourInsideItsOutlineOnly() {
        s.show(TestScenes.square(), TestScenes.material(1, 0.5f, 0));
        int c = s.centre();
        // facing the headlight: full diffuse colour
        assertTrue(Integer.toHexString(c), red(c) > 240 && green(c) > 115 && green(c) < 135 && blue(c) < 10);
        assertEquals(0, s.rgb(100, 20));
        assertEquals(0, s.rgb(40, 75));
    }

    @Test
    public void perFaceColoursFollowPolygonsOrColorIndex() {
        IndexedFaceSet ifs = twoQuads();
        ifs.colorPerVertex.setValue(false);
        ifs.color.setValue(TestScenes.colors(RGB3));
        s.show(ifs, null);
        assertEquals(0xff0000, s.rgb(85, 75));
        assertEquals(0x00ff00, s.rgb(115, 75));

        ifs.colorIndex.setValue(new int[] { 2, 0 });
        s.render();
        assertEquals(0x0000ff, s.rgb(85, 75));
        assertEquals(0xff0000, s.rgb(115, 75));
    }

    @Test
    public void perVertexColoursBlendCornersOrFollowColorIndex() {
        IndexedFaceSet ifs = TestScenes.square();
        ifs.color.setValue(TestScenes.colors(new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 1 }));
        s.show(ifs, null);
        // near corner 0 (lower left) red leads; near corner 2 (upper right) blue leads
        int ll = s.rgb(84, 88), ur = s.rgb(116, 62);
        assertTrue(Integer.toHexString(ll), red(ll) > 150 && red(ll) > green(ll) + 60 && red(ll) > blue(ll) + 60);
        assertTrue(Integer.toHexString(ur), blue(ur) > 150 && blue(ur) > red(ur) + 60 && blue(ur) > green(ur) + 60);

        ifs.colorIndex.setValue(new int[] { 1, 1, 1, 1, -1 });
        s.render();
        assertEquals(0x00ff00, s.rgb(84, 88));
        assertEquals(0x00ff00, s.rgb(116, 62));
    }

    /** A roof: two faces meeting at a ridge (x = 0, z = 2) at right angles. */
    private int[] roof(float creaseAngle) {
        IndexedFaceSet ifs = TestScenes.faceSet(
                new float[] { -2, -1, 0, 0, -1, 2, 2, -1, 0, -2, 1, 0, 0, 1, 2, 2, 1, 0 },
                new int[] { 0, 1, 4, 3, -1, 1, 2, 5, 4, -1 });
        ifs.creaseAngle.setValue(creaseAngle);
        s.show(ifs, TestScenes.material(1, 1, 1));
        // at the ridge and near the outer edge of the left face, on the middle row
        return new int[] { red(s.rgb(99, 75)), red(s.rgb(68, 75)) };
    }

    @Test
    public void creaseAngleAboveTheRidgeAngleSmoothsTheFaces() {
        int[] r = roof(2f);
        // the ridge takes the mean normal, facing the headlight; the outer edge keeps cos 45
        assertTrue(r[0] + " " + r[1], r[0] > 230 && r[1] < 200);
    }

    @Test
    public void creaseAngleBelowTheRidgeAngleKeepsTheEdge() {
        int[] r = roof(1f);
        // each face keeps its own normal, 45 degrees from the light: cos 45 = 0.71
        assertTrue(r[0] + " " + r[1], Math.abs(r[0] - r[1]) <= 2 && Math.abs(r[0] - 180) < 8);
    }

    /** A 2x2 texture: red, green on the top row; blue, white below. */
    private static Appearance texture(Appearance a) {
        byte f = (byte) 255;
        PixelBasedTexture t = new PixelBasedTexture();
        assertTrue(t.setCustomPixels(2, 2, new byte[][] { { f, 0 }, { 0, f } }, new byte[][] { { 0, f }, { 0, f } },
                new byte[][] { { 0, 0 }, { f, f } }, null));
        a.texture.setValue(t);
        return a;
    }

    private static IndexedFaceSet texturedSquare(float[] points) {
        IndexedFaceSet ifs = TestScenes.faceSet(points, new int[] { 0, 1, 2, 3, -1 });
        TextureCoordinate tc = new TextureCoordinate();
        tc.point.setValue(new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });
        ifs.texCoord.setValue(tc);
        return ifs;
    }

    /** The square turned 45 degrees about y. */
    private static final float[] TURNED = { -1, -1, -1, 1, -1, 1, 1, 1, 1, -1, 1, -1 };

    @Test
    public void textureWithoutMaterialIsDrawnUnlit() {
        IndexedFaceSet ifs = texturedSquare(TURNED);
        s.show(ifs, texture(new Appearance()));
        assertEquals(0xff0000, s.rgb(88, 62));
        assertEquals(0x00ff00, s.rgb(112, 62));
        assertEquals(0x0000ff, s.rgb(88, 88));
        assertEquals(0xffffff, s.rgb(112, 88));
        // faces built anew from other indices get their texture coordinates again
        ifs.coordIndex.setValue(new int[] { 1, 2, 3, 0, -1 });
        s.render();
        assertEquals(0xff0000, s.rgb(88, 62));
        assertEquals(0xffffff, s.rgb(112, 88));
    }

    @Test
    public void textureWithMaterialIsLit() {
        s.show(texturedSquare(TURNED), texture(TestScenes.material(0, 0, 1)));
        // the headlight meets the face at 45 degrees; the diffuse colour is not modulated in
        int c = s.rgb(112, 88);
        assertTrue(Integer.toHexString(c), Math.abs(red(c) - 180) < 8 && red(c) == green(c) && red(c) == blue(c));
        assertEquals(0, green(s.rgb(88, 62)));
    }

    /** An opaque green square behind a red one with the given transparency. */
    private int transparentOverGreen(float transparency) {
        IndexedFaceSet back = TestScenes.faceSet(new float[] { -2, -2, -1, 2, -2, -1, 2, 2, -1, -2, 2, -1 },
                new int[] { 0, 1, 2, 3, -1 });
        Appearance front = TestScenes.material(1, 0, 0);
        ((Material) front.material.getValue()).transparency.setValue(transparency);
        s.add(new Node[] { TestScenes.shape(back, TestScenes.material(0, 1, 0)),
                TestScenes.shape(TestScenes.square(), front) });
        s.render();
        return s.centre();
    }

    @Test
    public void fullyTransparentMaterialIsNotDrawn() {
        assertEquals(0x00ff00, transparentOverGreen(0.9995f));
    }

    @Test
    public void buildFacesMakesAFanPerPolygonInTheWindingOfCcw() {
        IndexedFaceSet ifs = new IndexedFaceSet();
        ifs.vertices = new Point3[6];
        for (int i = 0; i < 6; i++) {
            ifs.vertices[i] = new Point3(i, 0, 0);
        }
        int[] idx = { 0, 1, 2, 3, 4, -1, 5, 4, 3, -1 };
        assertTrue(ifs.buildFaces(idx, true));
        assertArrayEquals(new int[] { 0, 1, 2, 0, 0, 2, 3, 0, 0, 3, 4, 0, 5, 4, 3, 1 }, corners(ifs));
        assertTrue(ifs.buildFaces(idx, false));
        assertArrayEquals(new int[] { 0, 2, 1, 0, 0, 3, 2, 0, 0, 4, 3, 0, 5, 3, 4, 1 }, corners(ifs));
        // a last polygon of fewer than three indices makes no face
        assertTrue(ifs.buildFaces(new int[] { 0, 1, 2, -1, 3, 4 }, true));
        assertArrayEquals(new int[] { 0, 1, 2, 0 }, corners(ifs));
    }

    private static int[] corners(IndexedFaceSet ifs) {
        int[] r = new int[ifs.faces.length * 4];
        for (int i = 0; i < ifs.faces.length; i++) {
            Triangle t = ifs.faces[i];
            r[i * 4] = t.coordIndex0;
            r[i * 4 + 1] = t.coordIndex1;
            r[i * 4 + 2] = t.coordIndex2;
            r[i * 4 + 3] = t.polygon;
            assertTrue(t.coords[1] == ifs.vertices[t.coordIndex1]);
        }
        return r;
    }

    @Test
    public void triangleCrossingTheNearPlaneIsClippedToWhatLiesInFront() {
        // an unlit blue floor from far in front of the camera to behind it
        IndexedFaceSet floor = TestScenes.faceSet(new float[] { -50, -1, -40, 50, -1, -40, 50, -1, 40, -50, -1, 40 },
                new int[] { 0, 3, 2, 1, -1 });
        floor.colorPerVertex.setValue(false);
        floor.color.setValue(TestScenes.colors(new float[] { 0, 0, 1 }));
        s.show(floor, null);
        // the floor lies below the horizon; the sky above it stays empty
        for (int x = 10; x < 190; x += 30) {
            assertEquals("x " + x, 0, s.rgb(x, 60));
            assertEquals("x " + x, 0x0000ff, s.rgb(x, 90));
            assertEquals("x " + x, 0x0000ff, s.rgb(x, 125));
        }
    }

    @Test
    public void backFaceOfATwoSidedSetIsLitFromItsOwnSide() {
        IndexedFaceSet ifs = TestScenes.faceSet(new float[] { -1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0 },
                new int[] { 0, 3, 2, 1, -1 });
        ifs.solid.setValue(false);
        s.show(ifs, TestScenes.material(1, 0, 0));
        assertTrue(Integer.toHexString(s.centre()), red(s.centre()) > 240);

        ifs.solid.setValue(true);
        s.render();
        assertEquals(0, s.centre());
    }

    @Test
    public void matUtilInverseUndoesTheMatrixAndMultiplyAppliesTheRightOneFirst() {
        // rotate 90 degrees about z, scale x by 2, translate (1, 2, 3)
        float[] m = { 0, 2, 0, -1, 0, 0, 0, 0, 1, 1, 2, 3 };
        float[] inv = new float[12];
        MatUtil.setIdentity(inv);
        MatUtil.invert(m, inv);
        float[] id = new float[12];
        MatUtil.setIdentity(id);
        assertArrayEquals(id, MatUtil.multiply(m, inv), 1e-6f);
        assertArrayEquals(id, MatUtil.multiply(inv, m), 1e-6f);

        float[] t = { 1, 0, 0, 0, 1, 0, 0, 0, 1, 5, 0, 0 };
        float[] sc = { 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0 };
        // scale first, then translate: the translation stays 5
        assertEquals(5f, MatUtil.multiply(t, sc)[9], 0f);
        assertEquals(15f, MatUtil.multiply(sc, t)[9], 0f);

        // a singular matrix leaves the target as it was
        float[] before = inv.clone();
        MatUtil.invert(new float[12], inv);
        assertArrayEquals(before, inv, 0f);
    }
}
