package sylalin.core.awt.s3d;

import sylalin.core.*;
import org.junit.Test;
import java.awt.image.BufferedImage;
import java.io.File;

public class RasterScratch {
    static void dump(TestScenes s, String name) throws Exception {
        int w = s.device().width, h = s.device().height;
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        im.setRGB(0, 0, w, h, s.device().pixels, 0, w);
        BufferedImage big = new BufferedImage(w * 3, h * 3, BufferedImage.TYPE_INT_RGB);
        big.getGraphics().drawImage(im, 0, 0, w * 3, h * 3, null);
        javax.imageio.ImageIO.write(big, "png", new File("/tmp/raster_" + name + ".png"));
    }
    @Test
    public void pervertex() throws Exception {
        TestScenes s = new TestScenes();
        IndexedFaceSet ifs = TestScenes.square();
        Color c = new Color();
        c.color.setValue(new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 1 });
        ifs.color.setValue(c);
        s.add(new Node[] { TestScenes.shape(ifs, null) });
        s.render();
        dump(s, "pv");
        s.dispose();
    }
    @Test
    public void side() throws Exception {
        TestScenes s = new TestScenes();
        s.add(new Node[] { TestScenes.shape(TestScenes.faceSet(new float[] { -3, -1, 0, 8, -1, 0, 8, 1, 0, -3, 1, 0 },
                new int[] { 0, 1, 2, 3, -1 }), TestScenes.material(0, 0, 1)) });
        s.render();
        dump(s, "side");
        s.dispose();
    }
    @Test
    public void floor() throws Exception { System.setProperty("rdbg","1");
        TestScenes s = new TestScenes();
        s.add(new Node[] { TestScenes.shape(TestScenes.faceSet(new float[] { -50, -1, -40, 50, -1, -40, 50, -1, 40, -50, -1, 40 },
                new int[] { 0, 3, 2, 1, -1 }), TestScenes.material(0, 0, 1)) });
        s.render();
        dump(s, "floor");
        s.dispose();
    }

    static PixelBasedTexture tex(int n, boolean alpha) {
        byte[][] r = new byte[n][n], g = new byte[n][n], b = new byte[n][n], a = alpha ? new byte[n][n] : null;
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            r[y][x] = (byte) (x * 255 / (n - 1)); g[y][x] = (byte) (y * 255 / (n - 1)); b[y][x] = (byte) (((x + y) & 1) * 255);
            if (alpha) a[y][x] = (byte) (x * 255 / (n - 1));
        }
        PixelBasedTexture t = new PixelBasedTexture();
        t.setCustomPixels(n, n, r, g, b, a);
        return t;
    }
    void texScene(String name, float uvmax, boolean repeat, boolean mat, boolean alpha) throws Exception {
        TestScenes s = new TestScenes();
        IndexedFaceSet ifs = TestScenes.faceSet(new float[] { -1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0 }, new int[] { 0, 1, 2, 3, -1 });
        TextureCoordinate tc = new TextureCoordinate();
        tc.point.setValue(new float[] { 0, 0, uvmax, 0, uvmax, uvmax, 0, uvmax });
        ifs.texCoord.setValue(tc);
        Appearance a = mat ? TestScenes.material(1, 1, 1) : new Appearance();
        PixelBasedTexture t = tex(4, alpha);
        t.repeatS.setValue(repeat); t.repeatT.setValue(repeat);
        a.texture.setValue(t);
        Node[] nodes = new Node[] { TestScenes.shape(ifs, a) };
        if (alpha) nodes = new Node[] { TestScenes.shape(TestScenes.faceSet(new float[] { -2, -0.3f, -1, 2, -0.3f, -1, 2, 0.3f, -1, -2, 0.3f, -1 }, new int[] { 0, 1, 2, 3, -1 }), TestScenes.material(0,1,0)), nodes[0] };
        s.add(nodes);
        s.render();
        dump(s, name);
        s.dispose();
    }
    @Test public void t1() throws Exception { texScene("tex", 1, true, false, false); }
    @Test public void t2() throws Exception { texScene("texrep", 2, true, false, false); }
    @Test public void t3() throws Exception { texScene("texclamp", 2, false, false, false); }
    @Test public void t4() throws Exception { texScene("texmat", 1, true, true, false); }
    @Test public void t5() throws Exception { texScene("texalpha", 1, true, true, true); }
    @Test public void t6() throws Exception { texScene("texalpha2", 1, true, false, true); }
}
