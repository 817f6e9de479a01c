package sylalin.core;

/**
 * Draws an IndexedFaceSet whose appearance is a MultiAppearance through a MultiMesh that mirrors
 * it. The mirror is handed back to the caller and passed in again on the next frame.
 */
public class AppearanceFactory {

  /**
   * Makes the mirror when cached is not one, copies the face set's field values to it where they
   * differ by reference (so its observers fire only on real changes), keeps its one
   * TextureMapping on texCoord and texCoordIndex, and draws it.
   */
  public static Node renderMultiAppearance(IndexedFaceSet ifs, DefaultRenderer r, Node cached) {
    MultiMesh mesh;
    if (cached instanceof MultiMesh) {
      mesh = (MultiMesh) cached;
    } else {
      mesh = new MultiMesh();
      mesh.textureMappings.setValue(new Node[] { new TextureMapping() });
    }
    if (mesh.coord.value != ifs.coord.value) {
      mesh.coord.setValue(ifs.coord.value);
    }
    if (mesh.coordIndex.values != ifs.coordIndex.values) {
      mesh.coordIndex.setValue(ifs.coordIndex.values);
    }
    if (mesh.ccw.value != ifs.ccw.value) {
      mesh.ccw.setValue(ifs.ccw.value);
    }
    if (mesh.solid.value != ifs.solid.value) {
      mesh.solid.setValue(ifs.solid.value);
    }
    if (mesh.color.value != ifs.color.value) {
      mesh.color.setValue(ifs.color.value);
    }
    if (mesh.colorIndex.values != ifs.colorIndex.values) {
      mesh.colorIndex.setValue(ifs.colorIndex.values);
    }
    if (mesh.colorPerVertex.value != ifs.colorPerVertex.value) {
      mesh.colorPerVertex.setValue(ifs.colorPerVertex.value);
    }
    boolean flat = !(ifs.creaseAngle.value > 0.00001f);
    if (mesh.defaultFlatShaded.value != flat) {
      mesh.defaultFlatShaded.setValue(flat);
    }

    TextureMapping mapping = (TextureMapping) mesh.textureMappings.nodes[0];
    float[] uv = ifs.texCoord.value instanceof TextureCoordinate
        ? ((TextureCoordinate) ifs.texCoord.value).point.values : null;
    if (mapping.point.values != uv) {
      mapping.point.setValue(uv);
    }
    if (mapping.index.values != ifs.texCoordIndex.values) {
      mapping.index.setValue(ifs.texCoordIndex.values);
    }

    mesh.render(r);
    return mesh;
  }
}
