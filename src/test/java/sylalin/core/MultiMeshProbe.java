package sylalin.core;

import org.junit.Test;

public class MultiMeshProbe {
    static MultiMesh square() {
        MultiMesh m = new MultiMesh();
        Coordinate c = new Coordinate();
        c.point.setValue(new float[] { -1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0 });
        m.coord.setValue(c);
        m.coordIndex.setValue(new int[] { 0, 1, 2, 3, -1 });
        TextureMapping tm = new TextureMapping();
        tm.point.setValue(new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });
        m.textureMappings.setValue(new Node[] { tm });
        return m;
    }
    /** 4x4 texture, quadrants: top-left red, top-right green, bottom-left blue, bottom-right white. */
    static PixelBasedTexture quadrants(int[] q) {
        byte[][] r = new byte[4][4], g = new byte[4][4], b = new byte[4][4];
        for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) {
            int c = q[(y / 2) * 2 + x / 2];
            r[y][x] = (byte) (c >> 16); g[y][x] = (byte) (c >> 8); b[y][x] = (byte) c;
        }
        PixelBasedTexture t = new PixelBasedTexture();
        t.setCustomPixels(4, 4, r, g, b, null);
        return t;
    }
    static void q(TestScenes s, String label) {
        System.out.println(label + String.format(" TL %06x TR %06x BL %06x BR %06x C %06x", s.rgb(82, 57), s.rgb(118, 57), s.rgb(82, 93), s.rgb(118, 93), s.centre()));
    }
    static MultiAppearance lit(float r, float g, float b) {
        MultiAppearance ma = new MultiAppearance();
        Material mat = new Material();
        mat.diffuseColor.setValue(new float[] { r, g, b });
        ma.material.setValue(mat);
        return ma;
    }
    static void line(TestScenes s, String label, int y) {
        StringBuilder b = new StringBuilder(label + " ");
        for (int x = 56; x < 146; x += 1) if (s.rgb(x, y) != 0) b.append(x + ":" + String.format("%06x ", s.rgb(x, y)));
        System.out.println(b);
    }
    static MultiMesh tent() {
        MultiMesh m = new MultiMesh();
        Coordinate c = new Coordinate();
        c.point.setValue(new float[] { -1, -1, 0, 0, -1, 1, 0, 1, 1, -1, 1, 0, 1, -1, 0, 1, 1, 0 });
        m.coord.setValue(c);
        m.coordIndex.setValue(new int[] { 0, 1, 2, 3, -1, 1, 4, 5, 2, -1 });
        return m;
    }
    @Test
    public void probe4() {
        TestScenes s = new TestScenes();
        MultiAppearance ma = lit(1, 0, 0);
        MultiMesh m = tent();
        s.add(new Node[] { TestScenes.shape(m, ma) });
        s.render();
        line(s, "tent flat", 75);
        m.defaultFlatShaded.setValue(false);
        s.render();
        line(s, "tent smooth", 75);
        m.smoothingIndex.setValue(new int[] { 1, -1, 2, -1 });
        s.render();
        line(s, "tent groups 1 2", 75);
        m.smoothingIndex.setValue(new int[] { 1, -1, 1, -1 });
        s.render();
        line(s, "tent groups 1 1", 75);
        ((Material) ma.material.getValue()).specularColor.setValue(new float[] { 1, 1, 1 });
        s.render();
        line(s, "tent spec", 75);
        ((Material) ma.material.getValue()).shininess.setValue(1);
        s.render();
        line(s, "tent spec1", 75);
        ma.wire.setValue(true);
        s.render();
        line(s, "wire", 75);
        line(s, "wire", 60);
        m.edgeVisibleIndex.setValue(new int[] { 1, 1, 0, 1, -1, 1, 1, 1, 1, -1 });
        s.render();
        line(s, "wire e", 75);
        line(s, "wire e", 60);
        s.dispose();
    }
    @Test
    public void probe2() {
        TestScenes s = new TestScenes();
        MultiAppearance ma = lit(1, 1, 1);
        BumpLevelMap bm = new BumpLevelMap();
        bm.texture.setValue(quadrants(new int[] { 0x007f7f, 0x00ff7f, 0x007fff, 0x00007f }));
        ma.bumpLevelMap.setValue(bm);
        MultiMesh m = square();
        s.add(new Node[] { TestScenes.shape(m, ma) });
        s.render();
        q(s, "bump");
        ma.bumpLevelMap.setValue(null);
        ma.material.value = null; ma.material.setValue(lit(0,0,0).material.getValue());
        EnvironmentSphereMap sm = new EnvironmentSphereMap();
        byte[][] cr = new byte[3][3], cg = new byte[3][3], cb = new byte[3][3]; cr[1][1] = -1; cg[0][0] = -1; cb[2][2] = -1;
        PixelBasedTexture st = new PixelBasedTexture(); st.setCustomPixels(3, 3, cr, cg, cb, null);
        sm.texture.setValue(st);
        ma.environmentMap.setValue(sm);
        s.render();
        q(s, "sphere");
        EnvironmentCubeMap cm = new EnvironmentCubeMap();
        NodeField[] f = { cm.left, cm.front, cm.right, cm.back, cm.top, cm.bottom };
        int[] cols = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff };
        for (int i = 0; i < 6; i++) f[i].setValue(quadrants(new int[] { cols[i], cols[i], cols[i], cols[i] }));
        ma.environmentMap.setValue(cm);
        s.render();
        q(s, "cube");
        ma.environmentMap.setValue(null);
        ma.material.setValue(lit(1,1,1).material.getValue());
        m.defaultFlatShaded.setValue(false);
        s.render();
        q(s, "smooth");
        ma.wire.setValue(true);
        s.render();
        line(s, "wire y75", 75);
        line(s, "wire y60", 60);
        m.edgeVisibleIndex.setValue(new int[] { 1, 1, 0, 1, -1 });
        s.render();
        line(s, "wire e y75", 75);
        line(s, "wire e y60", 60);
        s.dispose();
    }
    @Test
    public void probe3() {
        TestScenes s = new TestScenes();
        s.add(new Node[] { TestScenes.shape(square(), TestScenes.material(1, 0.5f, 0)) });
        s.render();
        q(s, "plain on MM");
        s.dispose();
        s = new TestScenes();
        MultiAppearance ma = lit(0, 1, 0);
        ((Material) ma.material.getValue()).specularColor.setValue(new float[] { 0.5f, 0, 0 });
        s.add(new Node[] { TestScenes.shape(TestScenes.square(), ma) });
        s.render();
        q(s, "MA on IFS");
        s.dispose();
    }
    @Test
    public void probe() {
        TestScenes s = new TestScenes();
        MultiAppearance ma = new MultiAppearance();
        Material mat = new Material();
        mat.diffuseColor.setValue(new float[] { 1, 1, 1 });
        ma.material.setValue(mat);
        DiffuseMap dm = new DiffuseMap();
        dm.texture.setValue(quadrants(new int[] { 0xff0000, 0x00ff00, 0x0000ff, 0xffffff }));
        ma.diffuseMap.setValue(dm);
        s.add(new Node[] { TestScenes.shape(square(), ma) });
        s.render();
        q(s, "diffuse simple");
        dm.offset.setValue(new float[] { 0.5f, 0 });
        s.render();
        q(s, "diffuse offset");
        dm.offset.setValue(new float[] { 0f, 0 });
        mat.specularColor.setValue(new float[] { 0.3f, 0.3f, 0.3f });
        s.render();
        q(s, "diffuse spec");
        ma.material.setValue(null);
        mat.specularColor.setValue(new float[] { 0f, 0f, 0f });
        s.render();
        q(s, "tex only");
        ma.material.setValue(mat);
        OpacityLevelMap om = new OpacityLevelMap();
        om.texture.setValue(quadrants(new int[] { 0xff0000, 0x800000, 0x000000, 0x400000 }));
        ma.opacityLevelMap.setValue(om);
        s.render();
        q(s, "opacity");
        s.dispose();
    }
}
