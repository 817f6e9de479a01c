/*
 * Checks scene graph behaviour by building small scenes, rendering them into a TestScenes fixture
 * and reading pixel colours or renderer state back. Tests that render keep their fixture in t so
 * tearDown can dispose it even after a failed assertion; the transform, cube and counting helpers
 * build the nodes the scenes share.
 */
package sylalin.core;

import static org.junit.Assert.*;
import static sylalin.core.TestScenes.*;

import java.awt.Panel;

import org.junit.After;
import org.junit.Test;

import sylalin.core.awt.S3DRenderDevice;

/**
 * Scene graph, traversal, lights, observers, searching and fields, through SylaLinViewer,
 * DefaultRenderer and S3DRenderDevice.
 */
public class CoreTest {
  /**
   * Stays null in tests that never render, such as nodeSearcher, so tearDown skips it.
   */
  private TestScenes t;

  @After
  public void tearDown() {
    if (t != null) {
      t.dispose();
    }
  }

  /**
   * A null translation or rotation leaves that field at its default; children are always added.
   */
  private static Transform transform(float[] translation, float[] rotation, Node[] children) {
    Transform tr = new Transform();
    if (translation != null) {
      tr.translation.setValue(translation);
    }
    if (rotation != null) {
      tr.rotation.setValue(rotation);
    }
    tr.addChildren(children);
    return tr;
  }

  /**
   * The same eight corners and six quads as the cube in CubeExample.
   */
  private static IndexedFaceSet cube() {
    return faceSet(new float[] { -1, -1, -1, 1, -1, -1, 1, 1, -1, -1, 1, -1, -1, -1, 1, 1, -1, 1,
        1, 1, 1, -1, 1, 1 }, new int[] { 4, 5, 6, 7, -1, 0, 3, 2, 1, -1, 1, 2, 6, 5, -1, 0, 4, 7,
        3, -1, 3, 7, 6, 2, -1, 0, 1, 5, 4, -1 });
  }

  /** a cube turned 0.5 rad about y faces the headlight at cos(0.5), so it is shaded. */
  @Test
  public void viewSceneShowsLitCube() {
    t = new TestScenes();
    t.add(new Node[] { transform(null, new float[] { 0, 1, 0, 0.5f },
        new Node[] { shape(cube(), material(0.9f, 0.5f, 0.1f)) }) });
    t.render();
    int c = t.centre();
    // cos(0.5) is about 0.878, so lit is about 224 and the expected channels are about 201, 112
    // and 22, each within 12.
    float lit = (float) Math.cos(0.5) * 255;
    assertEquals(0.9f * lit, red(c), 12);
    assertEquals(0.5f * lit, green(c), 12);
    assertEquals(0.1f * lit, blue(c), 12);

    // a renderer built on a plain Panel draws the same picture
    Panel panel = new Panel();
    t.frame.add(panel);
    panel.setBounds(0, 0, WIDTH, HEIGHT);
    DefaultRenderer plain = new DefaultRenderer(panel, null, 0, 0);
    plain.setSize(WIDTH, HEIGHT);
    Transform root = transform(null, null, new Node[] { transform(null, new float[] { 0, 1, 0, 0.5f },
        new Node[] { shape(cube(), material(0.9f, 0.5f, 0.1f)) }) });
    plain.setNavigation(root, new NavigationInfo());
    plain.render(root);
    // The device pixel at row HEIGHT/2, column WIDTH/2 is the frame centre; masking with 0xffffff
    // drops the alpha byte so it can match the fixture's RGB value.
    assertEquals(c, ((S3DRenderDevice) plain.getRenderDevice()).pixels[HEIGHT / 2 * WIDTH + WIDTH / 2] & 0xffffff);
  }

  /** nested Transforms and the Viewpoint place the square; the default view misses it. */
  @Test
  public void viewpointAndTransformsPlaceShapes() {
    t = new TestScenes();
    Transform placed = transform(new float[] { 1, 0, 0 }, null, new Node[] {
        transform(new float[] { 2, 0, 0 }, null, new Node[] { shape(square(), material(1, 1, 1)) }) });
    t.add(new Node[] { placed });
    t.render();
    // The two translations add to x = 3, so with the default view the square misses the centre and
    // the pixel is black.
    assertEquals(0, t.centre());

    Viewpoint vp = new Viewpoint(null);
    // Moving the camera to x = 3 centres it on the square again.
    vp.position.setValue(new float[] { 3, 0, 10 });
    t.add(new Node[] { vp });
    assertSame(vp, t.renderer.getViewpoint());
    t.render();
    assertTrue(green(t.centre()) > 150);

    // a narrower field of view makes the square cover the whole view
    vp.fieldOfView.setValue(0.1f);
    t.render();
    // At field of view 0.1 the square fills the frame, so even pixel (5, 5) near the corner is
    // green.
    assertTrue(green(t.rgb(5, 5)) > 150);
    // This fixture is disposed here because t is replaced next and tearDown only disposes the last
    // one.
    t.dispose();

    // a Viewpoint under a Transform is placed by that Transform too
    t = new TestScenes();
    Viewpoint moved = new Viewpoint(null);
    moved.position.setValue(new float[] { 0, 0, 10 });
    // The square and the Viewpoint are each shifted by 3 in x, so they line up and the centre is
    // lit, while the corner pixel stays black at the default field of view.
    t.add(new Node[] { transform(new float[] { 3, 0, 0 }, null, new Node[] { shape(square(), material(1, 1, 1)) }),
        transform(new float[] { 3, 0, 0 }, null, new Node[] { moved }) });
    t.render();
    assertTrue(green(t.centre()) > 150);
    assertEquals(0, t.rgb(5, 5));
  }

  /**
   * Records how often render is called and whether the renderer asked for clipping on the latest
   * call.
   */
  static class CountingShape extends Shape {
    int renders;
    boolean clipped;

    public void render(DefaultRenderer r) {
      renders++;
      // Read before super.render so it reflects the renderer's decision for this shape.
      clipped = r.needsClipping;
      super.render(r);
    }
  }

  private static CountingShape counting(Node geometry) {
    CountingShape s = new CountingShape();
    s.geometry.setValue(geometry);
    s.appearance.setValue(new Node[] { material(1, 1, 1) });
    return s;
  }

  /** a shape outside the view is culled; one crossing its sides is drawn clipped. */
  @Test
  public void shapesOutsideAreCulledCrossingAreClipped() {
    t = new TestScenes();
    CountingShape inside = counting(square());
    CountingShape outside = counting(square());
    CountingShape behind = counting(square());
    CountingShape crossing = counting(square());
    Transform big = transform(null, null, new Node[] { crossing });
    // Scaled by 20 the square spans 40 units across and crosses the sides of the view, so it must
    // be drawn clipped.
    big.scale.setValue(new float[] { 20, 20, 1 });
    // outside sits 50 units to the side and behind is moved to z = 20 past the camera; neither may
    // reach render.
    t.add(new Node[] { inside, big, transform(new float[] { 50, 0, 0 }, null, new Node[] { outside }),
        transform(new float[] { 0, 0, 20 }, null, new Node[] { behind }) });
    t.render();
    assertEquals(1, inside.renders);
    assertFalse(inside.clipped);
    assertEquals(1, crossing.renders);
    assertTrue(crossing.clipped);
    assertEquals(0, outside.renders);
    assertEquals(0, behind.renders);
  }

  /** DirectionalLights and the headlight light the square; off lights are left out. */
  @Test
  public void directionalLightsAndHeadlightToggle() {
    t = new TestScenes();
    NavigationInfo nav = new NavigationInfo();
    DirectionalLight red = new DirectionalLight();
    red.color.setValue(new float[] { 1, 0, 0 });
    t.add(new Node[] { nav, red, shape(square(), material(0.8f, 0.8f, 0.8f)) });
    t.render();
    int c = t.centre();
    // Red light plus headlight saturates red at 255, while green gets only the headlight: 0.8
    // times 255 is 204.
    assertEquals(255, red(c), 2);
    assertEquals(204, green(c), 6);

    red.on.setValue(false);
    t.render();
    c = t.centre();
    assertEquals(204, red(c), 6);
    assertEquals(204, green(c), 6);

    red.on.setValue(true);
    // Headlight off, red light on: red stays near 204 and green drops near zero.
    nav.headlight.setValue(false);
    t.render();
    c = t.centre();
    assertEquals(204, red(c), 6);
    assertTrue(green(c) < 10);

    // turned away by its Transform, the light shines on the back of the square
    nav.headlight.setValue(true);
    t.root.removeChildren(new Node[] { red });
    // Rotating the light by pi about y makes its view direction point along +z, so it falls on the
    // back of the square; red equal to green shows it adds nothing to the front.
    t.add(new Node[] { transform(null, new float[] { 0, 1, 0, (float) Math.PI }, new Node[] { red }) });
    t.render();
    c = t.centre();
    assertEquals(red(c), green(c), 6);
    assertEquals(1, red.viewDirection[2], 1e-5);
  }

  /**
   * onPostRender asserts that exactly one onPreRender came before it, so pre and post calls must
   * alternate.
   */
  static class Observer extends Node implements RenderObserver {
    int pre, post;
    Object data;

    public void onPreRender(DefaultRenderer r, Object d) {
      pre++;
      data = d;
    }

    public void onPostRender(DefaultRenderer r, Object d) {
      assertEquals(pre, post + 1);
      post++;
    }
  }

  /** render observers around every frame; removal; stale observers dropped. */
  @Test
  public void renderObservers() {
    t = new TestScenes();
    Observer o = new Observer();
    Observer inScene = new Observer();
    Observer stale = new Observer();
    t.add(new Node[] { inScene });
    // o and stale are registered but not in the scene; inScene is both registered and a child of
    // the root.
    t.renderer.addRenderObserver(o, "data");
    t.renderer.addRenderObserver(inScene, null);
    t.renderer.addRenderObserver(stale, null);
    t.render();
    t.render();
    assertEquals(2, o.pre);
    assertEquals(2, o.post);
    assertEquals("data", o.data);

    t.renderer.removeRenderObserver(o);
    // Drops observers not found under the root: stale stops at 2 calls while inScene reaches a
    // third frame.
    t.renderer.removeStaleObservers(t.root);
    t.render();
    assertEquals(2, o.pre);
    assertEquals(3, inScene.post);
    assertEquals(2, stale.pre);
  }

  /** NodeSearcher by node, DEF name and type, with paths from the root. */
  @Test
  public void nodeSearcher() {
    Shape a = shape(square(), null);
    Shape b = shape(square(), material(1, 0, 0));
    Transform arm = transform(null, null, new Node[] { a });
    arm.setDEFName("arm");
    Transform root = transform(null, null, new Node[] { arm, b });

    NodeSearcher s = new NodeSearcher();
    s.setNode(a);
    // searchFirst returns the path from the root down to the match, inclusive.
    assertArrayEquals(new Node[] { root, arm, a }, s.searchFirst(root));
    s.setNode(null);
    s.setDefName("arm");
    assertArrayEquals(new Node[] { root, arm }, s.searchFirst(root));
    s.setDefName(null);
    s.setType("Shape");
    assertEquals(2, s.searchAll(root).length);
    s.setType("Group");
    // Both Transforms match the type Group.
    assertEquals(2, s.searchAll(root).length);
    s.setType("Material");
    // a has no Appearance, so the first Material is under b: root, b, its Appearance, the
    // Material.
    Node[] path = s.searchFirst(root);
    assertEquals(4, path.length);
    assertSame(b, path[1]);
    s.setType("Viewpoint");
    assertNull(s.searchFirst(root));

    // children are still found, but not searched into
    root.children.setRecursivelySearchable(false);
    s.setType("Shape");
    assertEquals(1, s.searchAll(root).length);
  }

  static class Recorder implements FieldObserver {
    int calls;
    Field field;
    Object data;

    public void onFieldChange(Field f, Object d) {
      calls++;
      field = f;
      data = d;
    }
  }

  /** observers notified and removed; IntField and IntArrayField by string; set1Value. */
  @Test
  public void fieldObserversAndStrings() throws Exception {
    Material m = new Material();
    Recorder r = new Recorder();
    // The observer gets the field and the data object passed here on each notified change.
    m.shininess.addFieldObserver(r, "d");
    m.shininess.setValue(0.5f);
    assertEquals(1, r.calls);
    assertSame(m.shininess, r.field);
    assertEquals("d", r.data);
    m.shininess.removeFieldObserver(r);
    m.shininess.setValue(0.7f);
    assertEquals(1, r.calls);

    IndexedFaceSet mesh = square();
    IntField f = new IntField(mesh, "n", 0, 3);
    f.addFieldObserver(r, null);
    // A valid string sets 12; the unparseable x leaves 12 in place, and only one of the two calls
    // reaches the observer.
    f.setValueByString("12");
    assertEquals(12, f.getValue());
    f.setValueByString("x");
    assertEquals(12, f.getValue());
    assertEquals(2, r.calls);

    IntArrayField a = mesh.coordIndex;
    a.addFieldObserver(r, null);
    // Commas, tabs and spaces all separate numbers and the brackets are dropped; getValueByString
    // writes single spaces.
    a.setValueByString("[1, 2\t3 ,-1]");
    assertArrayEquals(new int[] { 1, 2, 3, -1 }, a.getValue());
    assertEquals("1 2 3 -1", a.getValueByString());
    assertEquals(3, r.calls);
    a.set1Value(3, 7);
    assertEquals(7, a.getValue()[3]);
    try {
      // Index 4 is past the end of the four-element array and throws; only the successful
      // set1Value notifies, so calls goes from 3 to 4.
      a.set1Value(4, 0);
      fail();
    } catch (SylaLinException e) {
    }
    assertEquals(4, r.calls);
    assertSame(a, mesh.fieldTable.get("coordIndex"));
    assertEquals(mesh.fieldTable.size(), mesh.getNumFields());
  }

  @Test
  public void fieldParserRules() {
    // Empty text and bare brackets give empty arrays, a doubled comma is skipped, null formats as
    // an empty string, and a decimal throws NumberFormatException.
    assertEquals(0, FieldParser.parseIntArray("").length);
    assertEquals(0, FieldParser.parseIntArray(" [ ] ").length);
    assertArrayEquals(new int[] { 4, -5 }, FieldParser.parseIntArray("4,,-5"));
    assertEquals("", FieldParser.formatIntArray(null));
    try {
      FieldParser.parseIntArray("1 2.5");
      fail();
    } catch (NumberFormatException e) {
    }
  }

  /**
   * Applies a 3x4 column-major matrix, the layout of MatUtil, to the point (x, y, z).
   */
  private static float[] apply(float[] m, float x, float y, float z) {
    return new float[] { m[0] * x + m[3] * y + m[6] * z + m[9], m[1] * x + m[4] * y + m[7] * z + m[10],
        m[2] * x + m[5] * y + m[8] * z + m[11] };
  }

  /** Transform is T*R*S; the Viewpoint inverse takes world to camera; Group boxes are in the parent frame. */
  @Test
  public void transformAndViewpointMatrices() {
    // Scale (2, 3, 4), then a quarter turn about z (the axis need not be unit length), then
    // translation (1, 2, 3): (1, 0, 0) becomes (2, 0, 0), then (0, 2, 0), then (1, 4, 3).
    Transform tr = transform(new float[] { 1, 2, 3 }, new float[] { 0, 0, 2, (float) Math.PI / 2 }, new Node[0]);
    tr.scale.setValue(new float[] { 2, 3, 4 });
    assertArrayEquals(new float[] { 1, 4, 3 }, apply(tr.getMatrix(), 1, 0, 0), 1e-5f);
    assertArrayEquals(new float[] { -2, 2, 3 }, apply(tr.getMatrix(), 0, 1, 0), 1e-5f);
    assertArrayEquals(new float[] { 1, 2, 7 }, apply(tr.getMatrix(), 0, 0, 1), 1e-5f);

    Viewpoint vp = new Viewpoint(null);
    vp.orientation.setValue(new float[] { 0, 1, 0, (float) Math.PI / 2 });
    // Relative to a camera at (0, 0, 10), (-5, 0, 10) is (-5, 0, 0); undoing the quarter turn
    // about y puts it 5 straight ahead on -z.
    assertArrayEquals(new float[] { 0, 0, -5 }, apply(vp.getInverseMatrix(), -5, 0, 10), 1e-5f);
    assertArrayEquals(new float[] { 0, 1, 0 }, apply(vp.getInverseMatrix(), 0, 1, 10), 1e-5f);

    t = new TestScenes();
    Transform placed = transform(new float[] { 3, 0, 0 }, null, new Node[] { shape(square(), null) });
    placed.scale.setValue(new float[] { 2, 2, 2 });
    t.add(new Node[] { placed });
    t.render();
    // The square's box of -1..1 scaled by 2 and moved 3 in x gives x 1..5 and y -2..2, read from
    // the root after a render.
    assertArrayEquals(new float[] { 1, -2, 0 }, t.root.getLocalBBoxMin(), 1e-5f);
    assertArrayEquals(new float[] { 5, 2, 0 }, t.root.getLocalBBoxMax(), 1e-5f);
  }
}
