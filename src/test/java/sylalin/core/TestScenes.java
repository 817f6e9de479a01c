package sylalin.core;

import java.awt.Frame;

import sylalin.core.awt.S3DRenderDevice;

/**
 * Test harness: a SylaLinViewer inside a Frame whose peers exist but which is never shown, so the
 * viewer's own frame loop stays idle and each test renders its frames on its own thread through
 * DefaultRenderer, as the viewer does, then reads the device's pixels. The registration check is
 * left as it is: the watermark badges sit in the lower right corner and the bottom band.
 */
public class TestScenes {
    public static final int WIDTH = 200, HEIGHT = 150;

    public final Frame frame = new Frame();
    public final SylaLinViewer viewer = new SylaLinViewer();
    public final DefaultRenderer renderer = (DefaultRenderer) viewer.getRenderer();
    public final Transform root = new Transform();

    public TestScenes() {
        frame.setLayout(null);
        frame.add(viewer);
        viewer.setBounds(0, 0, WIDTH, HEIGHT);
        frame.addNotify();
        renderer.setSize(WIDTH, HEIGHT);
    }

    /** Adds the nodes under the root and binds the scene to the viewer. */
    public TestScenes add(Node[] nodes) {
        root.addChildren(nodes);
        viewer.setScene(root);
        return this;
    }

    /** Adds a Shape of the geometry and appearance and renders a frame. */
    public void show(Node geometry, Node appearance) {
        add(new Node[] { shape(geometry, appearance) });
        render();
    }

    /** Renders one frame of the root and returns the device's pixels. */
    public int[] render() {
        synchronized (viewer) {
            renderer.render(root);
        }
        return device().pixels;
    }

    public S3DRenderDevice device() {
        return (S3DRenderDevice) renderer.getRenderDevice();
    }

    /** RGB of the pixel at x, y of the last frame. */
    public int rgb(int x, int y) {
        S3DRenderDevice d = device();
        return d.pixels[y * d.width + x] & 0xffffff;
    }

    public int centre() {
        return rgb(device().width / 2, device().height / 2);
    }

    public void dispose() {
        frame.dispose();
    }

    public static Shape shape(Node geometry, Node appearance) {
        Shape s = new Shape();
        s.geometry.setValue(geometry);
        if (appearance != null) {
            s.appearance.setValue(new Node[] { appearance });
        }
        return s;
    }

    public static IndexedFaceSet faceSet(float[] points, int[] coordIndex) {
        IndexedFaceSet ifs = new IndexedFaceSet();
        Coordinate c = new Coordinate();
        c.point.setValue(points);
        ifs.coord.setValue(c);
        ifs.coordIndex.setValue(coordIndex);
        return ifs;
    }

    /** A square of side 2 in the z = 0 plane, facing +z. */
    public static IndexedFaceSet square() {
        return faceSet(new float[] { -1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0 }, new int[] { 0, 1, 2, 3, -1 });
    }

    public static Color colors(float[] rgb) {
        Color c = new Color();
        c.color.setValue(rgb);
        return c;
    }

    public static Appearance material(float r, float g, float b) {
        Material m = new Material();
        m.diffuseColor.setValue(new float[] { r, g, b });
        Appearance a = new Appearance();
        a.material.setValue(m);
        return a;
    }

    public static int red(int rgb) {
        return (rgb >> 16) & 0xff;
    }

    public static int green(int rgb) {
        return (rgb >> 8) & 0xff;
    }

    public static int blue(int rgb) {
        return rgb & 0xff;
    }
}
