package sylalin.core;

import java.util.Enumeration;

import sylalin.core.awt.RendererRegistry;
import sylalin.core.geom.Matrix4;
import sylalin.core.geom.Point3;

/**
 * IndexedFaceSet geometry node.
 */

public class IndexedFaceSet extends S3DMesh implements FieldObserver {

  /** The creaseAngle field */
  public final FloatField creaseAngle =
          new FloatField(this, "creaseAngle", 23, 0f);

  /** The texCoord field */
  public final NodeField texCoord =
          new NodeField(this, "texCoord", 36, null);

  /** The texCoordIndex field */
  public final IntArrayField texCoordIndex =
          new IntArrayField(this, "texCoordIndex", 18, new int[0]);


  /**
   * Point array of the current Coordinate node. This node observes the array itself, so edits to
   * the points mark the geometry dirty, not just a swap of the Coordinate node.
   */
  protected FloatArrayField coordPoints = null;
  protected FloatArrayField texCoordPoints = null;

  /** Geometric changes flags */
  protected boolean coordDirty, indexDirty, creaseDirty, texCoordDirty, solidDirty, normalsDirty;

  /** Set when the vertex colors must be applied to the faces again. */
  protected boolean needsUpdate;

  /** If true, the coordinates changed since the last prepareRender. */
  protected boolean geometryDirty = true;

  /** Set in onFieldChange -- used to avoid recalculating the cosine. */
  protected double cosCreaseAngle;

  protected Material material; // is null if the appearance has no material
  protected ColorMap texture;    // is null if the appearance has no usable texture
  protected int traceId = -1;

  protected int colorTrCode,   // Renderer tr class for shape with no texture
          texTrCode,   // Renderer tr class for shape with texture
          colorTexTrCode;  // Renderer tr class for shape with texture and colors

  /** Copied from the renderer; selects the clipping path when drawing. */
  protected boolean needsClipping;

  /** Whether the appearance has a usable texture and a material. */
  protected boolean hasTexture,
          hasMaterial;

  /** The shape's first appearance when it is an Appearance, else null. */
  protected Appearance appearance;

  /** Material colour modulates the faces; creaseAngle smoothing is on; every edge is smoothed. */
  protected boolean useMaterialColor, useCreaseAngle, smoothAll;

  protected boolean reuseFaces = true,
          reuseColors = true;

  /** Last diffuse color, emissive color and transparency applied to the faces. */
  protected float[] materialCache = {-1, -1, -1, -1, -1, -1, -1};

  Node appearanceNode = null;
  int[][] faceIndexTable = null;

  /**
   * The appearance node returned by AppearanceFactory is kept and passed back on the next call.
   */
  void updateMultiAppearance() {

    appearanceNode = AppearanceFactory.renderMultiAppearance(this, currentRenderer, appearanceNode);
  }

  /**
   * Constructor with no arguments.
   *
   * Register as an observer of all fields.
   */
  public IndexedFaceSet() {
    Field field;
    // Only declared fields are in fields. The point and color arrays of child nodes get their
    // observers in onFieldChange.
    Enumeration e = fieldTable.elements();
    while (e.hasMoreElements()) {
      field = (Field) e.nextElement();
      field.addFieldObserver(this, null);
    }
  }

  /**
   * Notification of a field change.
   *
   * @param field The field that changed.
   * @param context Optional context.
   */
  public void onFieldChange(Field field, Object context) {
    if (field == coord) {
      FloatArrayField newPoints = null;
      if (coord.value != null && coord.value instanceof Coordinate)
        newPoints = ((Coordinate) coord.value).point;
      // Compared by reference, so setting the same Coordinate again keeps exactly one observer.
      // The observer moves from the old array to the new one.
      if (newPoints != coordPoints) {
        if (coordPoints != null)
          coordPoints.removeFieldObserver(this);
        coordPoints = newPoints;
        if (coordPoints != null)
          coordPoints.addFieldObserver(this, null);
      }
      // Set even when the node was removed; updateGeometry then clears the vertices.
      coordDirty = true;
      geometryDirty = true;
    } else if (field == coordPoints) {
      coordDirty = true;
      geometryDirty = true;
    } else if (field == coordIndex) {
      indexDirty = true;
    } else if (field == texCoord) {
      FloatArrayField newPoints = null;
      if (texCoord.value != null && texCoord.value instanceof TextureCoordinate)
        newPoints = ((TextureCoordinate) texCoord.value).point;
      if (newPoints != texCoordPoints) {
        if (texCoordPoints != null)
          texCoordPoints.removeFieldObserver(this);
        texCoordPoints = newPoints;
        if (texCoordPoints != null)
          texCoordPoints.addFieldObserver(this, null);
      }
      texCoordDirty = true;
    } else if (field == texCoordPoints || field == texCoordIndex) {
      texCoordDirty = true;
    } else if (field == color) {
      FloatArrayField newColor = null;
      if (color.value != null && color.value instanceof Color)
        newColor = ((Color) color.value).color;
      // For a Color node, its color array is kept in texCoords and observed like the point arrays.
      if (newColor != texCoords) {
        if (texCoords != null)
          texCoords.removeFieldObserver(this);
        texCoords = newColor;
        if (texCoords != null)
          texCoords.addFieldObserver(this, null);
      }
      colorsDirty = true;
    } else if (field == texCoords || field == colorIndex || field == colorPerVertex) {
      colorsDirty = true;
    } else if (field == solid) {
      solidDirty = true;
    } else if (field == ccw) {
      indexDirty = true;  // the faces must be built again
    } else if (field == creaseAngle) {
      // Angles up to 0.00001 rad turn crease smoothing off, and cosCreaseAngle keeps its old
      // value. From 3.14 rad every edge is smoothed.
      if (creaseAngle.value > 0.00001f) {
        smoothAll = (creaseAngle.value >= 3.14);
        cosCreaseAngle = Math.cos(creaseAngle.value);
        creaseDirty = true;
        useCreaseAngle = true;
      } else {
        useCreaseAngle = false;
      }
    }
  }

  /** Rebuilds whatever the changed fields have invalidated. */
  protected void updateGeometry() {
    int i, j;
    if (coordDirty) {
      // With no coordinates, vertices become null and no later stage runs; coordDirty stays set.
      if (coordPoints == null
              || coordPoints.values == null
              || coordPoints.values.length == 0) {
        vertices = null;
        return;
      }

      // Points are x,y,z triples, so the length must be a multiple of 3; 12 floats give 4
      // vertices. Existing Point3 objects are reused while the count is unchanged.
      int numPoints = coordPoints.values.length / 3;
      if (vertices == null || vertices.length != numPoints) {
        vertices = new Point3[numPoints];
        // The currently built mesh (if any) has the wrong number of vertices;
        // therefore, the topology is certainly wrong too.
        indexDirty = true;
      }
      for (i = 0, j = 0; i < coordPoints.values.length; ++j) {
        if (vertices[j] == null)
          vertices[j] = new Point3();
        vertices[j].x = coordPoints.values[i++];
        vertices[j].y = coordPoints.values[i++];
        vertices[j].z = coordPoints.values[i++];
      }
      coordDirty = false;
      // Without faces there is nothing to renormal; a later face build sets normalsDirty itself.
      if (faces != null) {
        normalsDirty = true;

        if (useCreaseAngle)
          creaseDirty = true;
      }
    }
    if (indexDirty) {
      // If buildFaces fails, indexDirty stays set and the build is retried on the next render.
      if (buildFaces(coordIndex.getValue(), ccw.getValue())) {
        indexDirty = false;
        buildAdjacency();

        if (useCreaseAngle)
          creaseDirty = true;

        // New faces carry no colors, normals, texture coordinates or twoSided flags yet, so every
        // dependent stage runs again.
        colorsDirty = true;
        normalsDirty = true;
        texCoordDirty = true;

        solidDirty = true;
      }
    }
    if (solidDirty && faces != null) {
      for (i = 0; i < faces.length; ++i) {
        faces[i].twoSided = !solid.getValue();
      }
      solidDirty = false;
    }
    if (normalsDirty) {
      if (computeFaceNormals())
        normalsDirty = false;
    }
    if (creaseDirty) {
      if (smoothNormals(smoothAll, cosCreaseAngle))
        creaseDirty = false;
      // Raised even if smoothing failed, so colors are reapplied.
      needsUpdate = true;
    }
    if (colorsDirty) {
      needsUpdate = true;
      if (texCoords == null) {
        colorData = null;
        hasColorArray = perVertexColors = false;
      } else {
        colorData = buildColors();
      }
      // colorsDirty is cleared only once buildColors yields data. Without a color array it
      // stays set and raises needsUpdate every frame.
      if (colorData != null) {
        colorsDirty = false;
      }
    }
  }

  /**
   * Runs the inherited preparation only when the coordinates have changed.
   *
   * @param renderer The current renderer.
   */
  protected void prepareRender(DefaultRenderer renderer) {
    // geometryDirty is only set by coordinate changes. Index, color or crease changes skip the
    // inherited preparation.
    if (geometryDirty) {
      super.prepareRender(renderer);
      geometryDirty = false;
    }
  }


  public void render(DefaultRenderer renderer) {

    currentRenderer = renderer;

    Shape shapeNode = renderer.getShape();

    // A MultiAppearance in the first slot takes over the whole draw; nothing below runs.
    if (shapeNode.appearance.nodes != null &&
            shapeNode.appearance.nodes.length >= 1 &&
            shapeNode.appearance.nodes[0].isOfType("MultiAppearance")) {

      updateMultiAppearance();
      return;
    }

    // texture clamp bits
    int usedTr = 0;

    // Registered once, on the first render, against that renderer's device. Later renderers reuse
    // traceId. A device named "Abc" gives "sylalin.core.awt.abc.ABCTR_Color".
    if (traceId == -1) {
      RendererRegistry rr = new RendererRegistry();
      rr.setDevice(renderer.getRenderDevice());
      String className = renderer.getRenderDevice().getName().toUpperCase();
      String packName = className.toLowerCase();
      colorTrCode = rr.registerRenderer("sylalin.core.awt." + packName + "." + className + "TR_Color");
      colorTexTrCode = rr.registerRenderer("sylalin.core.awt." + packName + "." + className + "TR_ColorTex1");
      texTrCode = rr.registerRenderer("sylalin.core.awt." + packName + "." + className + "TR_Tex1");
      traceId = renderer.getRenderDevice().addPipeline(rr);
    }

    // Build/rebuild the mesh -- if necessary.
    updateGeometry();

    // Nothing to display without faces.
    if (faces == null || faces.length == 0 || faces[0] == null) {
      return;
    }

    // (Re)set these flags for each frame
    material = null;
    texture = null;
    useMaterialColor = false;

    Shape shape = renderer.getShape();

    appearance = shape.appearance != null &&
            shape.appearance.getValue() != null &&
            shape.appearance.getValue().length >= 1 &&
            shape.appearance.getValue()[0] instanceof Appearance ?
            (Appearance) shape.appearance.getValue()[0] : null;

    // updateGeometry may leave faces from earlier coordinates when these were cleared. This guard
    // keeps them from being drawn.
    if (coordPoints == null ||
            coordPoints.values == null ||
            coordPoints.values.length == 0) {
      return;


    } else {

      needsClipping = renderer.needsClipping;

      // nonzero if the shape needs blending
      int transparent = 0;

      if (appearance != null) {

        hasMaterial = appearance.material != null && appearance.material.getValue() != null;
        hasTexture = appearance.texture != null && appearance.texture.getValue() != null;

        if (hasMaterial) {
          material = (Material) appearance.material.getValue();
          useMaterialColor = true;

          float[] diffuse = material.diffuseColor.getValue();
          float[] emissive = material.emissiveColor.getValue();

          // Face colors are rewritten only when diffuse, emissive or transparency changed since
          // the last frame.
          if (materialCache[0] != diffuse[0] ||
                  materialCache[1] != diffuse[1] ||
                  materialCache[2] != diffuse[2] ||
                  materialCache[3] != emissive[0] ||
                  materialCache[4] != emissive[1] ||
                  materialCache[5] != emissive[2] ||
                  materialCache[6] != material.transparency.getValue()) {

            needsUpdate = true;

            System.arraycopy(diffuse, 0, materialCache, 0, 3);
            System.arraycopy(emissive, 0, materialCache, 3, 3);
            materialCache[6] = material.transparency.getValue();
          }

        }

        if (hasTexture) {
          PixelBasedTexture ptb = (PixelBasedTexture) appearance.texture.getValue();

          // The texture is dropped when pixel data is missing, its width or height is not
          // positive, or its format is 0 or less.
          if (ptb == null || ptb.pixelData == null || ptb.pixelData.colorMap == null || ptb.pixelData.colorMap.width <= 0 ||
                  ptb.pixelData.colorMap.height <= 0) {

            hasTexture = false;

          } else if (ptb.pixelData.colorMap.format <= 0) {

            hasTexture = false;

          }
        }

      }

      // fully transparent shapes are not drawn
      if (hasMaterial && material.transparency.getValue() > 0.999f) {
        return;
      }

      if (hasMaterial && material.transparency.getValue() > 0) {
        transparent = 1;
      }

      // useLighting is true only when the renderer has sorted nodes and the shape has a material.
      lit = (renderer.sortedNodes.size() > 0);
      useLighting = lit && hasMaterial;

      // do we have texture coordinates for this shape?
      if (texCoordPoints == null || texCoordPoints.values == null || texCoordPoints.values.length == 0) {
        // Even a usable image is not applied without texture coordinates.
        hasTexture = false;
      }

      if (hasTexture) {
        PixelBasedTexture ptb = (PixelBasedTexture) appearance.texture.getValue();

        texture = ptb.pixelData.colorMap;
        renderer.getRenderDevice().addTexture(texture);
        renderer.getRenderDevice().setTexture(texture, 0);

        // Texture formats 2 and 4 put the shape on the blending path.
        transparent |= (texture.format == 2 || texture.format == 4) ? 1 : 0;

        // repeatS off sets 0x10 and repeatT off sets 0x20. Both are ORed into the flags of every
        // draw call.
        if (!ptb.repeatS.getValue()) {
          usedTr |= 0x10;
        }
        if (!ptb.repeatT.getValue()) {
          usedTr |= 0x20;
        }

        // modulate texture & colors
        if (useMaterialColor) {
          useMaterialColor = material.modulateTextureWithDiffuse.getValue();
        }

      }

      int traceCode = colorTrCode;
      float alpha = 1f;
      int emissive = 0;
      float[] diffuseArray = null;

      if (hasMaterial) {
        diffuseArray = material.diffuseColor.getValue();
        // Packed as 0xRRGGBB: emissive (1, 0.5, 0) gives 255<<16 + 127<<8 + 0 = 0xFF7F00.
        emissive = ((int) (material.emissiveColor.getValue()[0] * 255) << 16) +
                ((int) (material.emissiveColor.getValue()[1] * 255) << 8) +
                (int) (material.emissiveColor.getValue()[2] * 255);

        // A transparency of 0.25 gives alpha 0.75.
        alpha = 1f - material.transparency.getValue();
      }

      if (hasMaterial && hasTexture) {

        // material colors and texture
        traceCode = colorTexTrCode;

        // 9 floats per triangle for per-vertex RGB (3 vertices x RGB), otherwise 3 per face. The
        // start index moves only when color data exists.
        int triColorStride = perVertexColors ? 9 : 3;
        int triColorStartIndex = 0;

        boolean triColorInit = false;

        for (int i = 0; i < faces.length; ++i) {

          Triangle triFace = faces[i];

          // the vertex format is checked on the first face only
          if (i == 0 &&
                  (triFace.vertices[0].getColorMode() != 2 ||
                          triFace.vertices[0].getTextureCount() != 1)) {

            needsUpdate = true;
            triColorInit = true;
          }

          if (triColorInit) {
            triFace.vertices[0].setFormat(1, 2);
            triFace.vertices[1].setFormat(1, 2);
            triFace.vertices[2].setFormat(1, 2);
          }

          // needsLighting holds the previous frame's useLighting. A change either way relights or
          // recolors the face.
          if (triFace.needsLighting && !useLighting) {
            lightFace(triFace, useMaterialColor);
          }

          if (!triFace.needsLighting && useLighting) {
            needsUpdate = true;
          }

          triFace.needsLighting = useLighting;
          triFace.smooth = useCreaseAngle;

          if (needsUpdate) {
            applyVertexColor(triFace, useCreaseAngle, hasMaterial, diffuseArray, emissive, alpha, triColorStartIndex);
          }
          if (perVertexColors || hasColorArray) {
            triColorStartIndex += triColorStride;
          }

        }

        // Texture coordinates are reassigned only when dirty; the flag stays set if the update
        // fails.
        if (texCoordDirty && updateTexCoords()) {
          texCoordDirty = false;
        }
        // Cleared only after every face got its colors.
        needsUpdate = false;

      } else if ((hasMaterial || hasColorArray || perVertexColors) && !(hasTexture)) {

        // colors without texture
        traceCode = colorTrCode;

        int triColorStride = perVertexColors ? 9 : 3;
        int triColorStartIndex = 0;

        boolean triColorInit = false;

        for (int i = 0; i < faces.length; ++i) {

          Triangle triFace = faces[i];

          if (triFace.needsLighting && !useLighting) {
            lightFace(triFace, useMaterialColor);
          }

          if (!triFace.needsLighting && useLighting) {
            needsUpdate = true;
          }

          triFace.needsLighting = useLighting;
          triFace.smooth = useCreaseAngle;

          // the vertex format is checked on the first face only
          if (i == 0 && triFace.vertices[0].getColorMode() != 2) {
            needsUpdate = true;
            triColorInit = true;
          }

          if (triColorInit) {
            triFace.vertices[0].setFormat(0, 2);
            triFace.vertices[1].setFormat(0, 2);
            triFace.vertices[2].setFormat(0, 2);
          }

          if (needsUpdate) {
            applyVertexColor(triFace, useCreaseAngle, hasMaterial, diffuseArray, emissive, alpha, triColorStartIndex);
          }

          if (perVertexColors || hasColorArray) {
            triColorStartIndex += triColorStride;
          }

        }

        needsUpdate = false;

      } else if (!hasMaterial && !hasColorArray && !perVertexColors && !hasTexture) {

        // neither colors nor texture
        traceCode = colorTrCode;
        boolean triColorInit = false;

        for (int i = 0; i < faces.length; ++i) {
          Triangle triFace = faces[i];

          // Every face is reset each frame, so no color state from a previous appearance remains.
          triFace.perCornerMaterials = false;
          triFace.needsLighting = false;

          if (i == 0 && triFace.vertices[0].getColorMode() != 2) {
            triColorInit = true;
          }

          if (triColorInit) {
            triFace.vertices[0].setFormat(0, 2);
            triFace.vertices[1].setFormat(0, 2);
            triFace.vertices[2].setFormat(0, 2);
          }


          triFace.vertices[0].setAttribute(-1, 0);
          triFace.vertices[1].setAttribute(-1, 0);
          triFace.vertices[2].setAttribute(-1, 0);

        }

      } else if (!hasMaterial && hasTexture) {

        // only texture
        traceCode = texTrCode;

        // Only the first face is checked; all faces switch to the texture-only format together.
        if (faces[0].vertices[0].getTextureCount() != 1) {

          for (int i = faces.length; --i >= 0; ) {
            faces[i].vertices[0].setFormat(1, 0);
            faces[i].vertices[1].setFormat(1, 0);
            faces[i].vertices[2].setFormat(1, 0);
          }

        }

        if (texCoordDirty) {
          if (updateTexCoords()) {
            texCoordDirty = false;
          }
        }
      }

      applyTransform(renderer);
      transformNormals(renderer);
      // Back-facing state is refreshed after this frame's transforms.
      updateBackFacing();

      if (useLighting) {
        for (int i = 0; i < faces.length; ++i) {
          // Same visibility test as the draw loop. Faces about to be drawn are lit again after
          // back-facing was updated.
          if ((faces[i].frontFacing || (!faces[i].frontFacing && faces[i].twoSided)) && faces[i].needsLighting) {
            lightFace(faces[i], useMaterialColor);
          }
        }
      }

      Matrix4 matrix = renderer.getRenderDevice().getProjection();
      boolean hardwareClipping = renderer.getRenderDevice().usesHardwareClipping();

      // 512 is added to the draw flags of shapes that need blending.
      int flip = transparent != 0 ? 512 : 0;

      for (int i = faces.length; --i >= 0; ) {
        boolean visible = faces[i].frontFacing || !faces[i].frontFacing && faces[i].twoSided;

        if (!visible) {
          continue;
        }

        // Marked faces swap vertices 1 and 2, which reverses their winding. vertexColors is one
        // scratch array reused for each face.
        if (faces[i].frontFacing) {
          vertexColors[0] = faces[i].vertices[0];
          vertexColors[2] = faces[i].vertices[1];
          vertexColors[1] = faces[i].vertices[2];
        } else {
          System.arraycopy(faces[i].vertices, 0, vertexColors, 0, 3);
        }

        // Without hardware clipping, the transparent pass clips in software; otherwise the
        // vertices are transformed in place and drawn directly.
        if (needsClipping && !hardwareClipping) {
          clipAndRender(matrix, renderer.getRenderDevice(), traceId, traceCode, vertexColors, usedTr | flip, null);
        } else {
          renderer.getRenderDevice().projectVertices(vertexColors, vertexColors, 3);

          renderer.getRenderDevice().submitPrimitive(traceId, traceCode, vertexColors, usedTr | flip, null);
        }
      }
    }
  }


  /**
   * Finalization method.
   *
   * Remove observer references.
   */
  protected void finalize() throws Throwable {
    // Observers were added to the child arrays as well as to the declared fields, so both sets are
    // removed.
    Field field;
    if (texCoords != null)
      texCoords.removeFieldObserver(this);
    if (coordPoints != null)
      coordPoints.removeFieldObserver(this);
    if (texCoordPoints != null)
      texCoordPoints.removeFieldObserver(this);
    Enumeration e = fieldTable.elements();
    while (e.hasMoreElements()) {
      field = (Field) e.nextElement();
      field.removeFieldObserver(this);
    }
    super.finalize();
  }

  /**
   * Uses texCoordIndex if non-empty, else coordIndex. Each polygon is split into a fan, and
   * triangle n of the walk writes faces[n]. Returns false only when there is no index list.
   */
  protected boolean updateTexCoords() {

    int[] idx = texCoordIndex.values != null &&
            texCoordIndex.values.length > 0 ? texCoordIndex.values : coordIndex.values;

    if (idx == null) {
      return false;
    }

    texCoordDirty = false;

    // A null array makes every triangle keep its old coordinates.
    float[] uv = texCoordPoints.values;

    int triCount = 0;
    int i = 0;
    while (i < idx.length) {

      // skip indices that cannot start a polygon
      if (i + 2 >= idx.length || idx[i] == -1 || idx[i + 1] == -1 || idx[i + 2] == -1) {
        i++;
        continue;
      }

      // the polygon is split into a fan of triangles around its first index
      int first = i;
      // Polygon 0 1 2 3 -1 yields triangles (0,1,2) and (0,2,3).
      for (; i < idx.length && idx[i] != -1; i++) {
        if (i + 2 >= idx.length || idx[i + 1] == -1 || idx[i + 2] == -1) {
          continue;
        }

        if (triCount >= faces.length) {
          break;
        }

        Triangle triFace = faces[triCount++];

        // A triangle with an out-of-range UV index still uses up its face slot and keeps its old
        // coordinates.
        if (!isUvIndex(idx[first], uv) || !isUvIndex(idx[i + 1], uv) || !isUvIndex(idx[i + 2], uv)) {
          continue;
        }

        // UVs are pairs, so index 3 reads uv[6] and uv[7]. V is flipped to 1 - v, and with ccw off
        // slots 1 and 2 swap to follow the face winding.
        triFace.vertices[0].setTexCoord(uv[idx[first] << 1], 1.0f - uv[(idx[first] << 1) + 1], 0);
        triFace.vertices[ccw.value ? 1 : 2].setTexCoord(uv[idx[i + 1] << 1], 1.0f - uv[(idx[i + 1] << 1) + 1], 0);
        triFace.vertices[ccw.value ? 2 : 1].setTexCoord(uv[idx[i + 2] << 1], 1.0f - uv[(idx[i + 2] << 1) + 1], 0);
      }

      // step past the -1 that ended the polygon
      i++;
    }

    return true;
  }

  private boolean isUvIndex(int index, float[] uv) {
    // The index must address a whole pair: 10 floats allow indices 0 to 4.
    return uv != null && index >= 0 && index < (uv.length >> 1);
  }
}
