package sylalin.core.awt;

import static org.junit.Assert.*;
import static sylalin.core.TestScenes.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

import sylalin.core.Appearance;
import sylalin.core.Background;
import sylalin.core.ColorMap;
import sylalin.core.LoadingInfo;
import sylalin.core.Material;
import sylalin.core.Node;
import sylalin.core.PixelBasedTexture;
import sylalin.core.PostRenderEffect;
import sylalin.core.TestScenes;
import sylalin.core.Transform;
import sylalin.core.Viewpoint;
import sylalin.core.awt.filter.AntiAliaseFilter_orig;

/**
 * The render device as DefaultRenderer drives it: the depth sorted queue, backgrounds, the load
 * progress overlay, post render effects, the quality modes and the watermark of an unregistered
 * frame.
 */
public class DeviceTest {
    private TestScenes t;

    @After
    public void tearDown() {
        if (t != null) {
            t.dispose();
        }
    }

    private static Transform at(float z, Node shape) {
        Transform tr = new Transform();
        tr.translation.setValue(new float[] { 0, 0, z });
        tr.addChildren(new Node[] { shape });
        return tr;
    }

    private static Appearance seeThrough(float r, float g, float b) {
        Appearance a = material(r, g, b);
        ((Material) a.material.getValue()).transparency.setValue(0.5f);
        return a;
    }

    /** A viewpoint so near the square that it covers the whole view. */
    private static Viewpoint close() {
        Viewpoint vp = new Viewpoint(null);
        vp.position.setValue(new float[] { 0, 0, 1 });
        return vp;
    }

    private static ColorMap map(int w, int h, int format, int[] argb) {
        ColorMap m = new ColorMap();
        m.width = w;
        m.height = h;
        m.format = format;
        m.red = new byte[h][w];
        m.green = new byte[h][w];
        m.blue = new byte[h][w];
        m.alpha = format == 4 ? new byte[h][w] : null;
        for (int i = 0; i < argb.length; i++) {
            m.red[i / w][i % w] = (byte) (argb[i] >> 16);
            m.green[i / w][i % w] = (byte) (argb[i] >> 8);
            m.blue[i / w][i % w] = (byte) argb[i];
            if (m.alpha != null) {
                m.alpha[i / w][i % w] = (byte) (argb[i] >>> 24);
            }
        }
        return m;
    }

    /** Through the queue: two half transparent squares, given front first, blend back to front. */
    @Test
    public void transparentShapesBlendBackToFront() {
        t = new TestScenes();
        t.add(new Node[] { at(1, shape(square(), seeThrough(0, 0, 1))),
                at(0, shape(square(), seeThrough(1, 0, 0))) });
        t.render();
        int c = t.centre();
        // blue over (red over black): blue 1/2, red 1/4
        assertEquals(255 / 2, blue(c), 10);
        assertEquals(255 / 4, red(c), 10);
        assertEquals(0, t.device().queueSize);
    }

    /**
     * The sky colour fills empty pixels; an image is stretched behind the scene.
     * The device starts each frame from its background before the renderer applies a change, so
     * a change shows from the next frame on.
     */
    @Test
    public void backgroundColourAndImage() {
        t = new TestScenes();
        Background bg = new Background(t.viewer);
        bg.skyColor.setValue(new float[] { 0, 0, 1 });
        t.add(new Node[] { bg, shape(square(), material(1, 1, 1)) });
        t.render();
        t.render();
        assertEquals(0x0000ff, t.rgb(2, 2));
        assertEquals(0xffffff, t.centre());

        // a 2 by 2 image, not repeated: stretched into four quadrants
        PixelBasedTexture tex = new PixelBasedTexture();
        byte[][] on = { { (byte) 255, 0 }, { 0, 0 } };
        byte[][] off = { { 0, 0 }, { 0, (byte) 255 } };
        tex.setCustomPixels(2, 2, on, new byte[2][2], off, null);
        tex.repeatS.setValue(false);
        bg.texture.setValue(tex);
        t.render();
        t.render();
        assertEquals(0xff0000, t.rgb(2, 2));
        assertEquals(0x000000, t.rgb(TestScenes.WIDTH - 3, 2));
        assertEquals(0x0000ff, t.rgb(TestScenes.WIDTH - 3, TestScenes.HEIGHT - 3));
        assertEquals(0xffffff, t.centre());
    }

    /** The four filters: the map's size and format choose composite, copy, tile or stretch. */
    @Test
    public void backgroundFiltersByMapSizeAndFormat() {
        t = new TestScenes();
        t.render();
        S3DRenderDevice d = t.device();
        d.setClearColor(0xff0000ff);
        int w = d.width, h = d.height;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            px[i] = (i % 3 == 0 ? 0x00 : 0xff) << 24 | 0xff0000 | i & 0xff;
        }
        // same size with alpha: a clear texel shows the clear colour
        d.setBackground(map(w, h, 4, px), false);
        assertTrue(d.backgroundFilter instanceof sylalin.core.awt.filter.Background0);
        assertEquals(0xff0000ff, d.backPixels[0]);
        assertEquals(0xffff0001, d.backPixels[1]);
        // same size, opaque: copied with alpha set
        d.setBackground(map(w, h, 3, px), false);
        assertEquals(0xffff0000, d.backPixels[0]);
        assertEquals(0xffff0000 | (w + 1) & 0xff, d.backPixels[w + 1]);
        // half transparent texel over the blue clear colour
        ColorMap half = map(1, 1, 4, new int[] { 0x80ffffff });
        d.setBackground(half, true);
        assertEquals(0xff8080ff, d.backPixels[5 * w + 7]);
        // other size: tiled with wrap, stretched without
        ColorMap two = map(2, 1, 3, new int[] { 0xff0000, 0x00ff00 });
        d.setBackground(two, true);
        assertEquals(0xff00ff00, d.backPixels[3]);
        d.setBackground(two, false);
        assertEquals(0xffff0000, d.backPixels[3]);
        assertEquals(0xff00ff00, d.backPixels[w - 1]);
    }

    /** a LoadingInfo frame draws the box with the bar at its fraction. */
    @Test
    public void loadProgressBar() {
        t = new TestScenes();
        LoadingInfo info = new LoadingInfo();
        info.fractionLoaded.setValue(0.5f);
        info.message.setValue("Loading");
        t.renderer.render(info);
        assertEquals(0.5f, t.device().context.fractionLoaded, 0);
        BufferedImage img = (BufferedImage) t.device().offscreenImage;
        int cx = (TestScenes.WIDTH - 198) / 2, cy = (TestScenes.HEIGHT - 36) / 2;
        assertEquals(0xff0000, img.getRGB(cx + 3 + 40, cy + 28) & 0xffffff);
        assertEquals(0x000000, img.getRGB(cx + 3 + 150, cy + 28) & 0xffffff);
        // the overlay state is cleared after the call
        assertEquals(0, t.device().context.intParams[3]);

        // after a resize the bar is drawn into the new offscreen image
        t.viewer.setSize(160, 120);
        t.renderer.setSize(160, 120);
        info.fractionLoaded.setValue(1f);
        t.renderer.render(info);
        img = (BufferedImage) t.device().offscreenImage;
        assertEquals(160, img.getWidth());
        assertEquals(0xff0000, img.getRGB((160 - 198) / 2 + 3 + 150, (120 - 36) / 2 + 28) & 0xffffff);
    }

    static class Probe extends PostRenderEffect {
        int calls;
        int[] rgb;
        float[] depth;
        int w, h;

        public void filter(Graphics g, int[] rgb, float[] depth, int w, int h) {
            calls++;
            this.rgb = rgb;
            this.depth = depth;
            this.w = w;
            this.h = h;
            rgb[0] = 0xff00ff00;
        }
    }

    /** an enabled effect filters every frame's pixels and depth; a disabled one is skipped. */
    @Test
    public void postRenderEffectGetsPixelsUnlessDisabled() {
        t = new TestScenes();
        Probe p = new Probe();
        t.add(new Node[] { p, shape(square(), material(1, 1, 1)) });
        int[] px = t.render();
        t.render();
        assertEquals(2, p.calls);
        assertSame(px, p.rgb);
        assertSame(t.device().depthBuffer, p.depth);
        assertEquals(t.device().width, p.w);
        assertEquals(t.device().height, p.h);
        assertEquals(0x00ff00, t.rgb(0, 0));
        assertTrue(p.depth[px.length / 2 + p.w / 2] > 0);

        p.enabled.setValue(false);
        t.render();
        assertEquals(2, p.calls);
        assertEquals(0, t.rgb(0, 0));
    }

    /** half size frames are doubled, by blocks or interpolated. */
    @Test
    public void halfSizeFramesAreDoubled() {
        t = new TestScenes();
        t.add(new Node[] { shape(square(), material(1, 1, 1)) });
        t.renderer.setFlags(true, false);
        int[] px = t.render();
        S3DRenderDevice d = t.device();
        assertEquals(TestScenes.WIDTH / 2, d.width);
        int w2 = d.width * 2;
        for (int y = 0; y < d.height; y++) {
            for (int x = 0; x < d.width; x++) {
                int p = px[y * d.width + x] & 0xffffff;
                int i = 2 * y * w2 + 2 * x;
                assertEquals(p, d.doubledPixels[i] & 0xffffff);
                assertEquals(p, d.doubledPixels[i + 1 + w2] & 0xffffff);
            }
        }

        t.renderer.setFlags(true, true);
        px = t.render();
        int y = d.height / 2, x = 0;
        while ((px[y * d.width + x] & 0xffffff) == 0) {
            x++;
        }
        // the pixel left of the square's edge is the mean of black and white
        int i = 2 * y * w2 + 2 * (x - 1);
        assertEquals(0, d.doubledPixels[i] & 0xffffff);
        assertEquals(0x7f7f7f, d.doubledPixels[i + 1] & 0xffffff);
    }

    /** the dithered mode softens edges found in the depth buffer, not face interiors. */
    @Test
    public void ditheredFrameSoftensEdges() {
        t = new TestScenes();
        t.add(new Node[] { shape(square(), material(1, 1, 1)) });
        int[] plain = t.render().clone();
        t.renderer.setDithered(true);
        int[] soft = t.render();
        int w = t.device().width, y = t.device().height / 2;
        int x = 0;
        while ((plain[y * w + x] & 0xffffff) == 0) {
            x++;
        }
        assertEquals(0x333333, soft[y * w + x - 1] & 0xffffff);
        assertEquals(0xcccccc, soft[y * w + x] & 0xffffff);
        assertEquals(plain[y * w + w / 2], soft[y * w + w / 2]);
        assertEquals(plain[0], soft[0]);
    }

    /** A crease inside one mesh counts as an edge; a tilted plane does not. */
    @Test
    public void antiAliasFindsDepthCreases() {
        int w = 6, h = 3;
        int[] rgb = new int[w * h];
        float[] depth = new float[w * h];
        for (int i = 0; i < rgb.length; i++) {
            int x = i % w;
            rgb[i] = x < 3 ? 0xff000000 : 0xffffffff;
            // a roof: rising to x = 3, then falling
            depth[i] = x <= 3 ? 1 + x * 0.1f : 1.3f - (x - 3) * 0.1f;
        }
        AntiAliaseFilter_orig.apply(rgb, depth, w, h);
        assertEquals(0xff000000, rgb[w + 1]);
        assertEquals(0xff000000, rgb[w + 2]);
        assertEquals(0xffcccccc, rgb[w + 3]);
        assertEquals(0xffffffff, rgb[w + 4]);
        // outer frame untouched
        assertEquals(0xffffffff, rgb[3]);
    }

    private BufferedImage shownAfterTwoFrames(TestScenes s) {
        s.add(new Node[] { close(), shape(square(), material(1, 1, 1)) });
        s.render();
        BufferedImage shown = new BufferedImage(TestScenes.WIDTH, TestScenes.HEIGHT, BufferedImage.TYPE_INT_RGB);
        s.device().graphics = shown.getGraphics();
        s.render();
        s.render();
        return shown;
    }

    private static void assertBadges(BufferedImage shown) {
        // the band across the bottom, the red badge in the lower right, the scene above
        assertEquals(0x000000, shown.getRGB(10, TestScenes.HEIGHT - 30) & 0xffffff);
        assertEquals(0xff0000, shown.getRGB(TestScenes.WIDTH - 16, TestScenes.HEIGHT - 27) & 0xffffff);
        assertEquals(0xffffff, shown.getRGB(10, 10) & 0xffffff);
    }

    /** without a registration code the frame shows the watermark. */
    @Test
    public void unregisteredFrameShowsBadges() {
        t = new TestScenes();
        BufferedImage shown = shownAfterTwoFrames(t);
        assertEquals(101, t.device().context.intParams[4]);
        assertEquals("http://www.sylalin.com", t.device().context.parameters[4]);
        assertBadges(shown);
    }

    /** a wrong code from the enclosing applet fails the check; the badges show. */
    @Test
    public void wrongRegistrationCodeShowsBadges() {
        final Applet applet = new Applet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() {
                try { return new URL("http://www.example.com/x.html"); } catch (Exception e) { return null; }
            }
            public URL getCodeBase() { return getDocumentBase(); }
            public String getParameter(String name) {
                return "regcode".equals(name) ? "ABCDE0123456789" : "regname".equals(name) ? "Someone" : null;
            }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        t = new TestScenes();
        t.frame.remove(t.viewer);
        applet.setLayout(null);
        applet.add(t.viewer);
        applet.setBounds(0, 0, TestScenes.WIDTH, TestScenes.HEIGHT);
        t.frame.add(applet);
        BufferedImage shown = shownAfterTwoFrames(t);
        assertEquals("example", t.device().context.parameters[2]);
        assertEquals(100, t.device().context.intParams[4]);
        assertEquals(0, t.device().context.intParams[5]);
        assertBadges(shown);
    }
}
