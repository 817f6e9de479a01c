package sylalin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static sylalin.core.TestScenes.blue;
import static sylalin.core.TestScenes.green;
import static sylalin.core.TestScenes.red;

import org.junit.After;
import org.junit.Test;

/**
 * MultiMesh with MultiAppearance drawn through Shape and DefaultRenderer (default viewpoint at
 * z = 10, headlight). The unit square covers x 82..118, y 57..93; diagonal from lower left to upper
 * right. Texture blocks are sampled where u*(size-1) falls clearly inside a block.
 */
public class MultiMeshTest {
    private final TestScenes s = new TestScenes();

    /** Inside the upper left, upper right, lower left and lower right texture blocks. */
    private static final int[][] QUAD = { { 88, 62 }, { 112, 62 }, { 88, 88 }, { 112, 88 } };

    @After
    public void tearDown() {
        s.dispose();
    }

    private int at(int q) {
        return s.rgb(QUAD[q][0], QUAD[q][1]);
    }

    private static MultiMesh mesh(float[] points, int[] coordIndex) {
        MultiMesh m = new MultiMesh();
        Coordinate c = new Coordinate();
        c.point.setValue(points);
        m.coord.setValue(c);
        m.coordIndex.setValue(coordIndex);
        return m;
    }

    private static final float[] SQUARE = { -1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0 };

    /** The unit square with one TextureMapping: corners at (0,0), (1,0), (1,1), (0,1). */
    private static MultiMesh square() {
        MultiMesh m = mesh(SQUARE, new int[] { 0, 1, 2, 3, -1 });
        m.textureMappings.setValue(new Node[] { mapping() });
        return m;
    }

    private static TextureMapping mapping() {
        TextureMapping t = new TextureMapping();
        t.point.setValue(new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });
        return t;
    }

    /** Two quads rising to a ridge at x = 0, z = 1; each face is tilted 45 degrees. */
    private static MultiMesh tent() {
        return mesh(new float[] { -1, -1, 0, 0, -1, 1, 0, 1, 1, -1, 1, 0, 1, -1, 0, 1, 1, 0 },
                new int[] { 0, 1, 2, 3, -1, 1, 4, 5, 2, -1 });
    }

    private static MultiAppearance lit(float r, float g, float b) {
        Material m = new Material();
        m.diffuseColor.setValue(new float[] { r, g, b });
        MultiAppearance a = new MultiAppearance();
        a.material.setValue(m);
        return a;
    }

    private static Material material(MultiAppearance a) {
        return (Material) a.material.getValue();
    }

    /** size x size texture of four blocks: upper left, upper right, lower left, lower right. */
    private static PixelBasedTexture blocks(int size, int[] rgb) {
        byte[][] r = new byte[size][size], g = new byte[size][size], b = new byte[size][size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int c = rgb[(2 * y / size) * 2 + 2 * x / size];
                r[y][x] = (byte) (c >> 16);
                g[y][x] = (byte) (c >> 8);
                b[y][x] = (byte) c;
            }
        }
        PixelBasedTexture t = new PixelBasedTexture();
        t.setCustomPixels(size, size, r, g, b, null);
        return t;
    }

    private static final int[] RGBW = { 0xff0000, 0x00ff00, 0x0000ff, 0xffffff };

    private void show(Node geometry, Node appearance) {
        s.add(new Node[] { TestScenes.shape(geometry, appearance) });
        s.render();
    }

    @Test
    public void materialIsLitPerPixelWithSpecularAndEmissiveAdded() {
        MultiMesh m = tent();
        m.defaultFlatShaded.setValue(false);
        MultiAppearance a = lit(1, 0, 0);
        show(m, a);
        int ridge = s.rgb(100, 75), side = s.rgb(86, 75);
        assertTrue(Integer.toHexString(ridge), red(ridge) > 230 && green(ridge) == 0);
        assertTrue(Integer.toHexString(side), red(side) > 170 && red(side) < red(ridge) - 30);

        material(a).specularColor.setValue(new float[] { 1, 1, 1 });
        material(a).shininess.setValue(1);
        s.render();
        // a sharp highlight where the normal meets the headlight, none halfway down the face
        int hi = s.rgb(100, 75), near = s.rgb(95, 75), low = s.rgb(86, 75);
        assertTrue(Integer.toHexString(hi), red(hi) == 255 && green(hi) > 120 && blue(hi) > 120);
        assertTrue(Integer.toHexString(near), green(near) < green(hi) - 60);
        // there the per-pixel diffuse matches the vertex-lit colour
        assertTrue(Integer.toHexString(low), green(low) == 0 && Math.abs(red(low) - red(side)) < 12);

        material(a).emissiveColor.setValue(new float[] { 0, 0, 0.5f });
        s.render();
        assertTrue(Integer.toHexString(s.rgb(86, 75)), blue(s.rgb(86, 75)) >= 127 && green(s.rgb(86, 75)) == 0);
    }

    @Test
    public void diffuseMapFollowsTheTextureMappingAndItsOffset() {
        MultiAppearance a = lit(1, 1, 1);
        DiffuseMap d = new DiffuseMap();
        d.texture.setValue(blocks(4, RGBW));
        a.diffuseMap.setValue(d);
        MultiMesh m = square();
        show(m, a);
        assertEquals(0xff0000, at(0));
        assertEquals(0x00ff00, at(1));
        assertEquals(0x0000ff, at(2));
        assertEquals(0xffffff, at(3));

        // own index: each corner takes the next corner's coordinates, a quarter turn
        ((TextureMapping) m.textureMappings.nodes[0]).index.setValue(new int[] { 1, 2, 3, 0, -1 });
        s.render();
        assertEquals(0x0000ff, at(0));
        assertEquals(0xff0000, at(1));

        // an offset of half the map moves it along u, wrapping (per-pixel path)
        ((TextureMapping) m.textureMappings.nodes[0]).index.setValue(new int[0]);
        d.offset.setValue(new float[] { 0.5f, 0 });
        s.render();
        assertTrue(Integer.toHexString(at(0)), green(at(0)) > 240 && red(at(0)) == 0);
        assertTrue(Integer.toHexString(at(1)), red(at(1)) > 240 && green(at(1)) == 0);
    }

    @Test
    public void opacityMapBlendsWithWhatLiesBehind() {
        IndexedFaceSet back = TestScenes.faceSet(new float[] { -3, -3, -2, 3, -3, -2, 3, 3, -2, -3, 3, -2 },
                new int[] { 0, 1, 2, 3, -1 });
        MultiAppearance a = lit(1, 0, 0);
        OpacityLevelMap o = new OpacityLevelMap();
        o.texture.setValue(blocks(4, new int[] { 0xff0000, 0x800000, 0x000000, 0x400000 }));
        a.opacityLevelMap.setValue(o);
        s.add(new Node[] { TestScenes.shape(back, TestScenes.material(0, 1, 0)), TestScenes.shape(square(), a) });
        s.render();
        int behind = s.rgb(60, 75);
        assertTrue(Integer.toHexString(at(0)), red(at(0)) > 245 && green(at(0)) < 5);
        assertTrue(Integer.toHexString(at(2)), Math.abs(green(at(2)) - green(behind)) < 3 && red(at(2)) == 0);
        int half = at(1), quarter = at(3);
        assertTrue(Integer.toHexString(half), Math.abs(red(half) - 127) < 6 && Math.abs(green(half) - green(behind) / 2) < 6);
        assertTrue(Integer.toHexString(quarter), Math.abs(red(quarter) - 64) < 6
                && Math.abs(green(quarter) - green(behind) * 3 / 4) < 6);
    }

    @Test
    public void bumpMapTiltsTheNormalsItsGreenAndBlueOffset() {
        MultiAppearance a = lit(1, 1, 1);
        MultiMesh m = square();
        show(m, a);
        assertEquals(at(0), at(1));
        BumpLevelMap b = new BumpLevelMap();
        // centred (127) keeps the normal; 0xbf and 0x3f tilt it one way or the other
        b.texture.setValue(blocks(4, new int[] { 0x007f7f, 0x00bf7f, 0x007f3f, 0x005f9f }));
        a.bumpLevelMap.setValue(b);
        s.render();
        int flat = at(0);
        assertTrue(Integer.toHexString(flat), red(flat) > 250);
        for (int q = 1; q < 4; q++) {
            assertTrue(q + " " + Integer.toHexString(at(q)), red(at(q)) < red(flat) - 20 && red(at(q)) > 100);
        }
    }

    @Test
    public void environmentMapsReflectTheViewAboutTheNormal() {
        MultiAppearance a = lit(0, 0, 0);
        // sphere map: the straight-back reflection is its centre
        byte[][] r = new byte[5][5], g = new byte[5][5], b = new byte[5][5];
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                boolean centre = x > 0 && x < 4 && y > 0 && y < 4;
                (centre ? g : r)[y][x] = (byte) 255;
            }
        }
        PixelBasedTexture t = new PixelBasedTexture();
        t.setCustomPixels(5, 5, r, g, b, null);
        EnvironmentSphereMap sphere = new EnvironmentSphereMap();
        sphere.texture.setValue(t);
        sphere.strength.setValue(new float[] { 1, 0.5f, 1 });
        a.environmentMap.setValue(sphere);
        MultiMesh m = square();
        show(m, a);
        assertTrue(Integer.toHexString(s.centre()), red(s.centre()) == 0 && Math.abs(green(s.centre()) - 127) < 3);
        // a viewer of another size keeps eye tables of its own
        TestScenes small = new TestScenes();
        small.viewer.setSize(100, 75);
        small.renderer.setSize(100, 75);
        small.show(square(), a);
        small.dispose();
        s.render();
        assertTrue(Integer.toHexString(s.centre()), red(s.centre()) == 0 && Math.abs(green(s.centre()) - 127) < 3);

        // cube map: facing the viewer the mirror shows the back face (+z) ...
        EnvironmentCubeMap cube = new EnvironmentCubeMap();
        NodeField[] faces = { cube.left, cube.front, cube.right, cube.back, cube.top, cube.bottom };
        int[] colours = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff };
        for (int i = 0; i < 6; i++) {
            int c = colours[i];
            faces[i].setValue(blocks(4, new int[] { c, c, c, c }));
        }
        a.environmentMap.setValue(cube);
        s.render();
        assertEquals(0xffff00, s.centre());
        // ... turned 45 degrees towards +x it shows the right face (+x)
        float h = (float) Math.sqrt(0.5);
        ((Coordinate) m.coord.getValue()).point.setValue(new float[] { -h, -1, h, h, -1, -h, h, 1, -h, -h, 1, h });
        s.render();
        assertEquals(0x0000ff, s.centre());
        // a face without pixels shows the cube map's colour
        cube.right.setValue(null);
        cube.color.setValue(new float[] { 1, 1, 1 });
        s.render();
        assertEquals(0xffffff, s.centre());
    }

    @Test
    public void appearanceIndexPicksTheAppearanceOfEachPolygon() {
        MultiMesh m = mesh(new float[] { -2, -1, 0, 0, -1, 0, 2, -1, 0, -2, 1, 0, 0, 1, 0, 2, 1, 0 },
                new int[] { 0, 1, 4, 3, -1, 1, 2, 5, 4, -1 });
        m.appearanceIndex.setValue(new int[] { 1, 0 });
        Shape shape = TestScenes.shape(m, null);
        shape.appearance.setValue(new Node[] { lit(1, 0, 0), lit(0, 0, 1) });
        s.add(new Node[] { shape });
        s.render();
        assertTrue(Integer.toHexString(s.rgb(85, 75)), blue(s.rgb(85, 75)) > 240 && red(s.rgb(85, 75)) == 0);
        assertTrue(Integer.toHexString(s.rgb(115, 75)), red(s.rgb(115, 75)) > 240 && blue(s.rgb(115, 75)) == 0);
        // out of range folds back into the list: -1 becomes 1
        m.appearanceIndex.setValue(new int[] { 0, -1 });
        s.render();
        assertTrue(red(s.rgb(85, 75)) > 240 && blue(s.rgb(115, 75)) > 240);
        // an entry that is no MultiAppearance leaves its polygon plain white
        shape.appearance.setValue(new Node[] { lit(0, 1, 0), new Material(), lit(0, 0, 1) });
        m.appearanceIndex.setValue(new int[] { 1, 0 });
        s.render();
        assertEquals(0xffffff, s.rgb(85, 75));
        assertTrue(Integer.toHexString(s.rgb(115, 75)), green(s.rgb(115, 75)) > 240 && red(s.rgb(115, 75)) == 0);
    }

    @Test
    public void perPixelLightSumsFollowEachTriangleAndFrame() {
        MultiMesh m = mesh(new float[] { -2, -1, 0, 0, -1, 0, 2, -1, 0, -2, 1, 0, 0, 1, 0, 2, 1, 0 },
                new int[] { 0, 1, 4, 3, -1, 1, 2, 5, 4, -1 });
        m.appearanceIndex.setValue(new int[] { 1, 0 });
        MultiAppearance red = lit(1, 0, 0), blue = lit(0, 0, 1);
        // a faint specular colour makes both appearances light per pixel
        material(red).specularColor.setValue(new float[] { 0.1f, 0.1f, 0.1f });
        material(blue).specularColor.setValue(new float[] { 0.1f, 0.1f, 0.1f });
        Shape shape = TestScenes.shape(m, null);
        shape.appearance.setValue(new Node[] { red, blue });
        s.add(new Node[] { shape });
        s.render();
        assertTrue(Integer.toHexString(s.rgb(85, 75)), blue(s.rgb(85, 75)) > 240 && red(s.rgb(85, 75)) < 40);
        assertTrue(Integer.toHexString(s.rgb(115, 75)), red(s.rgb(115, 75)) > 240 && blue(s.rgb(115, 75)) < 40);
        // the next frame lights the changed material anew
        material(red).diffuseColor.setValue(new float[] { 0, 1, 0 });
        s.render();
        assertTrue(Integer.toHexString(s.rgb(115, 75)), green(s.rgb(115, 75)) > 240 && red(s.rgb(115, 75)) < 40);
    }

    @Test
    public void smoothingGroupsBlendOnlyFacesSharingAGroup() {
        MultiMesh m = tent();
        show(m, lit(1, 0, 0));
        // defaultFlatShaded: each face one colour, so the ridge is no brighter than the foot
        assertEquals(s.rgb(99, 75), s.rgb(85, 75));
        m.smoothingIndex.setValue(new int[] { 1, -1, 2, -1 });
        s.render();
        assertEquals(s.rgb(99, 75), s.rgb(85, 75));
        m.smoothingIndex.setValue(new int[] { 3, 1, -1, 1, -1 });
        s.render();
        assertTrue(red(s.rgb(99, 75)) > red(s.rgb(85, 75)) + 30);
        // without groups and without the flat default every shared vertex is blended
        m.smoothingIndex.setValue(new int[0]);
        m.defaultFlatShaded.setValue(false);
        s.render();
        assertTrue(red(s.rgb(99, 75)) > red(s.rgb(85, 75)) + 30);
        // the flat default on and off again brings the blended corners back
        m.defaultFlatShaded.setValue(true);
        s.render();
        assertEquals(s.rgb(99, 75), s.rgb(85, 75));
        m.defaultFlatShaded.setValue(false);
        s.render();
        assertTrue(red(s.rgb(99, 75)) > red(s.rgb(85, 75)) + 30);
        // fewer group lists than polygons: the groups are not used
        m.defaultFlatShaded.setValue(true);
        m.smoothingIndex.setValue(new int[] { 1, -1 });
        s.render();
        assertEquals(s.rgb(99, 75), s.rgb(85, 75));
    }

    @Test
    public void wireDrawsOnlyTheVisibleEdges() {
        MultiAppearance a = lit(1, 0, 0);
        material(a).specularColor.setValue(new float[] { 1, 1, 1 });
        a.wire.setValue(true);
        MultiMesh m = mesh(SQUARE, new int[] { 0, 1, 2, -1, 0, 2, 3, -1 });
        show(m, a);
        assertTrue(s.rgb(82, 75) != 0);
        assertTrue(s.rgb(118, 75) != 0);
        assertTrue(s.rgb(100, 75) != 0);
        assertEquals(0, s.rgb(91, 66));
        assertEquals(0, s.rgb(110, 85));
        // the diagonal is edge 2-0 of the first triangle and 0-2 of the second
        m.edgeVisibleIndex.setValue(new int[] { 1, 1, 0, -1, 0, 1, 1, -1 });
        s.render();
        assertTrue(s.rgb(82, 75) != 0 && s.rgb(118, 75) != 0);
        assertEquals(0, s.rgb(100, 75));
        // faces built anew for a longer point list keep the flags
        float[] five = new float[15];
        System.arraycopy(SQUARE, 0, five, 0, 12);
        ((Coordinate) m.coord.getValue()).point.setValue(five);
        s.render();
        assertTrue(s.rgb(82, 75) != 0);
        assertEquals(0, s.rgb(100, 75));
        // a last polygon of two indices gives no face and takes no flags
        m.edgeVisibleIndex.setValue(new int[] { 1, 1, 0, -1, 0, 1, 1, -1, 1, 1 });
        m.coordIndex.setValue(new int[] { 0, 1, 2, -1, 0, 2, 3, -1, 0, 2 });
        s.render();
        assertTrue(s.rgb(82, 75) != 0);
        assertEquals(0, s.rgb(100, 75));
        // without coordinates nothing is drawn
        m.coord.setValue(null);
        s.render();
        assertEquals(0, s.rgb(82, 75));
    }

    @Test
    public void plainAppearanceOnAMultiMeshIsConvertedOnce() {
        Appearance a = TestScenes.material(1, 1, 1);
        a.texture.setValue(blocks(4, RGBW));
        Shape shape = TestScenes.shape(square(), a);
        s.add(new Node[] { shape });
        s.render();
        assertEquals(0xff0000, at(0));
        assertEquals(0xffffff, at(3));
        Node made = shape.resolvedAppearances[0];
        assertTrue(made instanceof MultiAppearance);

        a.texture.setValue(null);
        ((Material) a.material.getValue()).diffuseColor.setValue(new float[] { 1, 0.5f, 0 });
        s.render();
        assertSame(made, shape.resolvedAppearances[0]);
        assertTrue(Integer.toHexString(at(0)), red(at(0)) > 240 && Math.abs(green(at(0)) - 127) < 5 && blue(at(0)) == 0);
        assertEquals(at(0), at(3));
    }

    @Test
    public void multiAppearanceOnAFaceSetDrawsThroughAMultiMesh() {
        IndexedFaceSet ifs = TestScenes.square();
        TextureCoordinate tc = new TextureCoordinate();
        tc.point.setValue(new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });
        ifs.texCoord.setValue(tc);
        MultiAppearance a = lit(1, 1, 1);
        DiffuseMap d = new DiffuseMap();
        d.texture.setValue(blocks(4, RGBW));
        d.offset.setValue(new float[] { 0.5f, 0 });
        a.diffuseMap.setValue(d);
        show(ifs, a);
        // the offset is a MultiAppearance feature: the map is moved by half along u
        assertTrue(Integer.toHexString(at(0)), green(at(0)) > 240 && red(at(0)) == 0);
        assertTrue(Integer.toHexString(at(2)), red(at(2)) > 240 && blue(at(2)) > 240);

        // the face set's own fields reach the mirror: half the square is left
        ifs.coordIndex.setValue(new int[] { 0, 1, 2, -1 });
        s.render();
        assertEquals(0, at(0));
        assertTrue(at(3) != 0);
    }
}
