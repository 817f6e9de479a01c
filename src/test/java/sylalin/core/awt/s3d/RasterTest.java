package sylalin.core.awt.s3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sylalin.core.TestScenes.blue;
import static sylalin.core.TestScenes.green;
import static sylalin.core.TestScenes.red;

import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

import sylalin.core.Appearance;
import sylalin.core.IndexedFaceSet;
import sylalin.core.Material;
import sylalin.core.Node;
import sylalin.core.PixelBasedTexture;
import sylalin.core.TestScenes;
import sylalin.core.TextureCoordinate;
import sylalin.core.awt.S3DRenderDevice;
import sylalin.core.geom.Vertex;

/**
 * Triangles through DefaultRenderer and S3DRenderDevice (S3DTR_Color, S3DTR_Tex1, S3DTR_ColorTex1),
 * then the rules under them, driven on the device directly: edge walk and span coverage, the
 * depth test, and perspective-correct texture coordinates. TestScenes' square faces the camera
 * and is centred on the frame.
 */
public class RasterTest {
    private final TestScenes s = new TestScenes();

    @After
    public void tearDown() {
        s.dispose();
    }

    /** Bounds {left, top, right, bottom} (inclusive) of the pixels that are not black. */
    private int[] drawnBounds() {
        int[] b = { 1000, 1000, -1, -1 };
        for (int y = 0; y < TestScenes.HEIGHT - 20; y++) {
            for (int x = 0; x < TestScenes.WIDTH - 40; x++) {
                if (s.rgb(x, y) != 0) {
                    b[0] = Math.min(b[0], x);
                    b[1] = Math.min(b[1], y);
                    b[2] = Math.max(b[2], x);
                    b[3] = Math.max(b[3], y);
                }
            }
        }
        return b;
    }

    @Test
    public void flatSquareFillsAWholeRectangleCentredOnTheFrame() {
        IndexedFaceSet ifs = TestScenes.square();
        ifs.colorPerVertex.setValue(false);
        ifs.color.setValue(TestScenes.colors(new float[] { 1, 0.5f, 0 }));
        s.show(ifs, null);
        int[] b = drawnBounds();
        // pixel centres sit at integer coordinates and the view axis at (100, 75)
        assertEquals(TestScenes.WIDTH, b[0] + b[2]);
        assertEquals(TestScenes.HEIGHT, b[1] + b[3]);
        assertTrue(b[2] - b[0] > 20);
        // both triangles together leave no pixel out, and the constant colour never drifts
        for (int y = b[1]; y <= b[3]; y++) {
            for (int x = b[0]; x <= b[2]; x++) {
                assertEquals(x + "," + y, 0xff7f00, s.rgb(x, y));
            }
        }
    }

    @Test
    public void gouraudSquareInterpolatesLinearlyAcrossTheSpan() {
        IndexedFaceSet ifs = TestScenes.square();
        // corners: lower left red, lower right green, upper right blue, upper left white
        ifs.color.setValue(TestScenes.colors(new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 1 }));
        s.show(ifs, null);
        // the centre lies on the shared diagonal: half red, half blue
        int c = s.centre();
        assertTrue(Integer.toHexString(c), Math.abs(red(c) - 127) <= 3 && green(c) <= 3 && Math.abs(blue(c) - 127) <= 3);
        int[] b = drawnBounds();
        float step = 255f / (b[2] - b[0]);
        // right half of the middle row: red falls evenly, blue stays at half
        for (int x = TestScenes.WIDTH / 2 + 1; x < b[2] - 1; x++) {
            int p = s.rgb(x, TestScenes.HEIGHT / 2), q = s.rgb(x + 1, TestScenes.HEIGHT / 2);
            assertTrue(x + " " + Integer.toHexString(p), Math.abs(red(p) - red(q) - step) <= 1.1f);
            assertTrue(x + " " + Integer.toHexString(p), Math.abs(blue(p) - 127) <= 3);
        }
    }

    /** 4x4 texture, texel (x, y) = rgb(40 + 60x, 40 + 60y, 200), alpha 60x + 15 when asked. */
    private static PixelBasedTexture texture(boolean repeat, boolean alpha) {
        byte[][] r = new byte[4][4], g = new byte[4][4], b = new byte[4][4], a = alpha ? new byte[4][4] : null;
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                r[y][x] = (byte) (40 + 60 * x);
                g[y][x] = (byte) (40 + 60 * y);
                b[y][x] = (byte) 200;
                if (alpha) {
                    a[y][x] = (byte) (x == 3 ? 255 : 60 * x + 15);
                }
            }
        }
        PixelBasedTexture t = new PixelBasedTexture();
        assertTrue(t.setCustomPixels(4, 4, r, g, b, a));
        t.repeatS.setValue(repeat);
        t.repeatT.setValue(repeat);
        return t;
    }

    private static int texel(int x, int y) {
        return (40 + 60 * x) << 16 | (40 + 60 * y) << 8 | 200;
    }

    /** The square with texture coordinates 0..uv (IndexedFaceSet flips v). */
    private void showTextured(float uv, Appearance a, PixelBasedTexture t) {
        IndexedFaceSet ifs = TestScenes.square();
        TextureCoordinate tc = new TextureCoordinate();
        tc.point.setValue(new float[] { 0, 0, uv, 0, uv, uv, 0, uv });
        ifs.texCoord.setValue(tc);
        a.texture.setValue(t);
        s.show(ifs, a);
    }

    /** Pixel at fractions fx, fy of the drawn square (0 = left/top, 1 = right/bottom). */
    private int at(int[] b, float fx, float fy) {
        return s.rgb(Math.round(b[0] + fx * (b[2] - b[0])), Math.round(b[1] + fy * (b[3] - b[1])));
    }

    @Test
    public void textureRepeatsOrClampsPerAxis() {
        // coordinates 0..2 scaled by size - 1 give 0..6 texels: u 4 wraps to 0, u 6 to 2; t runs 3..-3
        showTextured(2, new Appearance(), texture(true, false));
        int[] b = drawnBounds();
        assertEquals(texel(0, 2), at(b, 0.02f, 0.78f));
        assertEquals(texel(0, 2), at(b, 0.67f, 0.78f));
        assertEquals(texel(2, 2), at(b, 0.98f, 0.78f));
        assertEquals(texel(2, 2), at(b, 0.98f, 0.17f));

        s.dispose();
        TestScenes c = new TestScenes();
        try {
            c.add(new Node[0]);
            IndexedFaceSet ifs = TestScenes.square();
            TextureCoordinate tc = new TextureCoordinate();
            tc.point.setValue(new float[] { 0, 0, 2, 0, 2, 2, 0, 2 });
            ifs.texCoord.setValue(tc);
            Appearance a = new Appearance();
            a.texture.setValue(texture(false, false));
            c.add(new Node[] { TestScenes.shape(ifs, a) });
            c.render();
            int w = b[2] - b[0], h = b[3] - b[1];
            assertEquals(texel(0, 2), c.rgb(Math.round(b[0] + 0.02f * w), Math.round(b[1] + 0.78f * h)));
            assertEquals(texel(3, 2), c.rgb(Math.round(b[0] + 0.67f * w), Math.round(b[1] + 0.78f * h)));
            assertEquals(texel(3, 0), c.rgb(Math.round(b[0] + 0.98f * w), Math.round(b[1] + 0.17f * h)));
        } finally {
            c.dispose();
        }
    }

    @Test
    public void materialColourMultipliesTheTexture() {
        Appearance a = TestScenes.material(1, 0.5f, 0);
        ((Material) a.material.getValue()).modulateTextureWithDiffuse.setValue(true);
        showTextured(1, a, texture(true, false));
        int[] b = drawnBounds();
        int p = at(b, 0.02f, 0.02f), t = texel(0, 0);
        // lit orange: red keeps the texel, green halves, blue goes to 0
        assertTrue(Integer.toHexString(p), Math.abs(red(p) - red(t)) <= 5 && Math.abs(green(p) - green(t) / 2) <= 5
                && blue(p) == 0);
    }

    @Test
    public void textureAlphaBlendsOverWhatLiesBehind() {
        IndexedFaceSet back = TestScenes.faceSet(new float[] { -3, -3, -1, 3, -3, -1, 3, 3, -1, -3, 3, -1 },
                new int[] { 0, 1, 2, 3, -1 });
        back.colorPerVertex.setValue(false);
        back.color.setValue(TestScenes.colors(new float[] { 0, 1, 0 }));
        s.add(new Node[] { TestScenes.shape(back, null) });
        showTextured(1, new Appearance(), texture(true, true));
        // the back quad fills the frame middle; find the textured square's left edge by its blue
        int l = TestScenes.WIDTH / 2, half, y;
        while (blue(s.rgb(l - 1, TestScenes.HEIGHT / 2)) != 0) {
            l--;
        }
        half = TestScenes.WIDTH / 2 - l;
        y = TestScenes.HEIGHT / 2 - half + Math.round(1.56f * half);
        // texel column 0 has alpha 15: (240 * dest >> 8) + (15 * texel >> 8) per channel
        int p = s.rgb(l + 1, y), t = texel(0, 2);
        assertEquals(15 * red(t) >> 8, red(p));
        assertEquals((240 * 255 >> 8) + (15 * green(t) >> 8), green(p));
        assertEquals(15 * blue(t) >> 8, blue(p));
        // column 3 is opaque
        assertEquals(texel(3, 2), s.rgb(TestScenes.WIDTH / 2 + half - 1, y));
    }

    // ---- the rules, on the device directly ----

    /** Counts how often each pixel is drawn. */
    static class Counter extends BlendingCascade {
        void skipPixel() {
        }

        void setGradient(S3DTriangleGradient g, Vertex v0, Vertex v1, Vertex v2) {
        }

        void setLeftEdge(S3DTriangleEdge e, int from, int to) {
        }

        void setRightEdge(S3DTriangleEdge e, int from, int to) {
        }

        int getPixelColor() {
            return device.pixels[device.pendingCount] + 1;
        }

        void stepLeftEdge(boolean stepped) {
        }

        void stepRightEdge(boolean stepped) {
        }

        void beginScanLine(int length) {
        }

        boolean nextPixel(int flags) {
            return true;
        }
    }

    static class Counting extends S3DTriangleRasterizer {
        void createCascade() {
            blendingCascade = new Counter();
        }
    }

    private S3DRenderDevice clearedDevice() {
        s.add(new Node[0]);
        s.render();
        S3DRenderDevice d = s.device();
        Arrays.fill(d.pixels, 0);
        Arrays.fill(d.depthBuffer, 0);
        return d;
    }

    private static Vertex vertex(float x, float y, float invZ, int argb) {
        Vertex v = new Vertex();
        v.x = x;
        v.y = y;
        v.invZ = invZ;
        v.setAttribute(argb, 0);
        return v;
    }

    @Test
    public void trianglesSharingEdgesCoverEachPixelOnceWithoutGaps() {
        S3DRenderDevice d = clearedDevice();
        Counting tr = new Counting();
        tr.setRenderDevice(d);
        // a grid of jittered points tiling the rectangle 10 <= x < 150, 20 <= y < 100; every
        // other point stays on whole pixels so some shared edges run through pixel centres
        int n = 7, m = 5;
        float[][] px = new float[n + 1][m + 1], py = new float[n + 1][m + 1];
        Random rnd = new Random(7);
        for (int i = 0; i <= n; i++) {
            for (int j = 0; j <= m; j++) {
                boolean jitter = i > 0 && i < n && j > 0 && j < m && (i + j) % 2 == 1;
                px[i][j] = 10 + i * 20 + (jitter ? rnd.nextFloat() * 12 - 6 : 0);
                py[i][j] = 20 + j * 16 + (jitter ? rnd.nextFloat() * 10 - 5 : 0);
            }
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                Vertex a = vertex(px[i][j], py[i][j], 1, -1), b = vertex(px[i + 1][j], py[i + 1][j], 1, -1);
                Vertex c = vertex(px[i][j + 1], py[i][j + 1], 1, -1), e = vertex(px[i + 1][j + 1], py[i + 1][j + 1], 1, -1);
                // alternate the diagonal; clear depth so only coverage decides
                Vertex[] tris = (i + j) % 2 == 0 ? new Vertex[] { a, b, c, b, e, c } : new Vertex[] { a, b, e, a, e, c };
                for (int k = 0; k < 6; k += 3) {
                    Arrays.fill(d.depthBuffer, 0);
                    tr.drawPrimitive(new Vertex[] { tris[k], tris[k + 1], tris[k + 2] }, 0);
                }
            }
        }
        for (int y = 0; y < d.height; y++) {
            for (int x = 0; x < d.width; x++) {
                int expected = x >= 10 && x < 150 && y >= 20 && y < 100 ? 1 : 0;
                assertEquals(x + "," + y, expected, d.pixels[y * d.width + x]);
            }
        }
    }

    @Test
    public void nearerDepthWinsInEitherOrderAndAlongAnIntersection() {
        S3DRenderDevice d = clearedDevice();
        S3DTR_Color tr = new S3DTR_Color();
        tr.setRenderDevice(d);
        int red = 0xffff0000, blue = 0xff0000ff;
        // a flat red rectangle at 1/z = 0.5; a blue one whose 1/z rises from 0.25 at x = 20 to 0.75 at x = 180
        Vertex[] flat = { vertex(20, 30, 0.5f, red), vertex(180, 30, 0.5f, red), vertex(20, 120, 0.5f, red),
                vertex(180, 30, 0.5f, red), vertex(180, 120, 0.5f, red), vertex(20, 120, 0.5f, red) };
        Vertex[] tilted = { vertex(20, 30, 0.25f, blue), vertex(180, 30, 0.75f, blue), vertex(20, 120, 0.25f, blue),
                vertex(180, 30, 0.75f, blue), vertex(180, 120, 0.75f, blue), vertex(20, 120, 0.25f, blue) };
        for (int order = 0; order < 2; order++) {
            Arrays.fill(d.pixels, 0);
            Arrays.fill(d.depthBuffer, 0);
            tr.drawPrimitive(order == 0 ? flat : tilted, 0);
            tr.drawPrimitive(order == 0 ? tilted : flat, 0);
            for (int y = 30; y < 120; y += 7) {
                for (int x = 20; x < 180; x++) {
                    if (Math.abs(x - 100) > 1) {
                        assertEquals(order + ": " + x + "," + y, x < 100 ? red : blue, d.pixels[y * d.width + x]);
                    }
                }
            }
        }
    }

    /** Records the 16.16 u of texture set 0 at each pixel it shades. */
    static class TexCoordProbe extends BC_TexCoord {
        float[] u = new float[TestScenes.WIDTH * TestScenes.HEIGHT];

        public void setGradient(S3DTriangleGradient g, Vertex v0, Vertex v1, Vertex v2) {
            super.setGradient(g, v0, v1, v2);
            setTextureCoords(v0, v1, v2, 0, 257, 257);
        }

        boolean nextPixel(int flags) {
            super.nextPixel(flags);
            u[device.pendingCount] = texCoordOut[0] / 65536f;
            return true;
        }
    }

    @Test
    public void textureCoordinatesArePerspectiveCorrectAlongEdgesAndSpans() {
        S3DRenderDevice d = clearedDevice();
        final TexCoordProbe probe = new TexCoordProbe();
        S3DTriangleRasterizer tr = new S3DTriangleRasterizer() {
            void createCascade() {
                blendingCascade = probe;
            }
        };
        tr.setRenderDevice(d);
        // on the 1/16 grid, so the planes below are exact; the far corner is 4x deeper
        float[][] p = { { 12.5f, 8.25f, 1f, 0 }, { 190.75f, 60.5f, 0.25f, 1 }, { 30.0625f, 140.5f, 0.5f, 0.5f } };
        Vertex[] v = new Vertex[3];
        for (int i = 0; i < 3; i++) {
            v[i] = vertex(p[i][0], p[i][1], p[i][2], -1);
            v[i].setTexCoord(p[i][3], 0, 0);
        }
        tr.drawPrimitive(v, 0);
        int checked = 0;
        for (int y = 0; y < d.height; y++) {
            for (int x = 0; x < d.width; x++) {
                // barycentric weights of the pixel centre
                double det = (p[1][0] - p[0][0]) * (p[2][1] - p[0][1]) - (p[2][0] - p[0][0]) * (p[1][1] - p[0][1]);
                double b1 = ((x - p[0][0]) * (p[2][1] - p[0][1]) - (p[2][0] - p[0][0]) * (y - p[0][1])) / det;
                double b2 = ((p[1][0] - p[0][0]) * (y - p[0][1]) - (x - p[0][0]) * (p[1][1] - p[0][1])) / det;
                double b0 = 1 - b1 - b2;
                boolean inside = b0 > 1e-3 && b1 > 1e-3 && b2 > 1e-3;
                if (d.pixels[y * d.width + x] == 0 && inside) {
                    throw new AssertionError("not drawn " + x + "," + y);
                }
                if (!inside) {
                    continue;
                }
                double invZ = b0 * p[0][2] + b1 * p[1][2] + b2 * p[2][2];
                double uz = b0 * p[0][2] * p[0][3] + b1 * p[1][2] * p[1][3] + b2 * p[2][2] * p[2][3];
                // 256 texels across, plus the half-texel bias; blocks of 8 are linear in between
                double exact = uz / invZ * 256 + 0.5;
                assertEquals(x + "," + y, exact, probe.u[y * d.width + x], 0.75);
                checked++;
            }
        }
        assertTrue(checked > 5000);
    }
}
