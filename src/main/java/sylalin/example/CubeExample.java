/*
 * Builds a cube mesh with an orange-ish diffuse Material, nests it under a rotating Transform and
 * a plain root Transform, hands the root to a SylaLinViewer, and shows that viewer in a 400 by 400
 * AWT window. Closing the window disposes it and ends the program.
 */
package sylalin.example;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import sylalin.core.Appearance;
import sylalin.core.Coordinate;
import sylalin.core.IndexedFaceSet;
import sylalin.core.Material;
import sylalin.core.Node;
import sylalin.core.Shape;
import sylalin.core.SylaLinViewer;
import sylalin.core.Transform;

/**
 * Opens a window showing a turned cube lit by the headlight.
 */
public class CubeExample {

  public static void main(String[] args) {
    Coordinate coordinate = new Coordinate();
    // Eight corners, three floats each, of the cube spanning -1 to 1 on every axis; index i in
    // coordIndex picks floats 3i to 3i+2.
    coordinate.point.setValue(new float[] { -1, -1, -1, 1, -1, -1, 1, 1, -1, -1, 1, -1,
        -1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1 });
    IndexedFaceSet cube = new IndexedFaceSet();
    cube.coord.setValue(coordinate);
    // Six quads of four corner indices, each closed by -1; the first is the z = 1 face, corners 4,
    // 5, 6, 7.
    cube.coordIndex.setValue(new int[] { 4, 5, 6, 7, -1, 0, 3, 2, 1, -1, 1, 2, 6, 5, -1,
        0, 4, 7, 3, -1, 3, 7, 6, 2, -1, 0, 1, 5, 4, -1 });

    Material material = new Material();
    material.diffuseColor.setValue(new float[] { 0.9f, 0.5f, 0.1f });
    Appearance appearance = new Appearance();
    appearance.material.setValue(material);

    Shape shape = new Shape();
    shape.geometry.setValue(cube);
    shape.appearance.setValue(new Node[] { appearance });

    Transform turn = new Transform();
    // Axis (1, 1, 0) then angle 0.6 rad, so two faces and an edge between them turn towards the
    // viewer.
    turn.rotation.setValue(new float[] { 1, 1, 0, 0.6f });
    turn.addChildren(new Node[] { shape });
    Transform root = new Transform();
    root.addChildren(new Node[] { turn });

    SylaLinViewer viewer = new SylaLinViewer();
    viewer.setScene(root);

    final Frame frame = new Frame("SylaLin cube");
    frame.add(viewer);
    frame.setSize(400, 400);
    // Without this listener the AWT window would ignore the close button; exit is needed because
    // the AWT thread keeps the program alive.
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        frame.dispose();
        System.exit(0);
      }
    });
    frame.setVisible(true);
  }
}
