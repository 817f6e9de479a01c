/*
 * Turns a multi-map appearance into per-frame shading state. render clears its flags and takes the
 * Material from the material field. It passes itself to each map node's bind for the diffuse,
 * opacity, specular, bump and environment slots. It then chooses between a diffuse-only path and
 * per-light lookup tables, and last sets the self-illumination mode. buildLightTables relies on
 * render having set cachedMaterial and modulateDiffuse first. The public fields are shared state
 * written here and left for other rendering code, and the static Node.alternateFlow flag switches
 * several steps.
 */
package sylalin.core;

import sylalin.core.geom.Point3;

public class MultiAppearance extends BaseAppearance {
  public final NodeField material = new NodeField(this, "material",
      20, null);
  public final NodeField diffuseMap = new NodeField(this, "diffuseMap",
      12, null);
  public final NodeField bumpLevelMap = new NodeField(this, "bumpLevelMap",
      4, null);
  public final NodeField environmentMap = new NodeField(this, "environmentMap",
      14, null);
  public final NodeField opacityLevelMap = new NodeField(this,
      "opacityLevelMap", 1, null);
  public final NodeField specularLevelMap = new NodeField(this,
      "specularLevelMap", 33, null);
  public final BooleanField wire = new BooleanField(this, "wire", 0,
      false);
  public final BooleanField selfIlluminate = new BooleanField(this,
      "selfIlluminate", 0, false);
  /**
   * Set by render only when the material field holds a Material and null otherwise;
   * buildLightTables is called only while materialActive is true.
   */
  public Material cachedMaterial;
  public boolean materialActive;
  public boolean materialBound;
  public boolean translucent;
  public boolean fullyTransparent;
  public boolean specularEnabled;
  public boolean environmentLighting;
  public int textureMappingIndex;
  public int mapWidth;
  public int mapHeight;
  public ColorMap diffuseMapData;
  public boolean hasDiffuseMap;
  public boolean diffuseRepeatS;
  public boolean diffuseRepeatT;
  public int diffuseOffsetU;
  public int diffuseOffsetV;
  public ColorMap specularMapData;
  public boolean hasSpecularMap;
  public boolean specularRepeatT;
  public boolean opacityRepeatT;
  public int specularOffsetU;
  public int specularOffsetV;
  public int specularLevel;
  public ColorMap bumpMapData;
  public boolean hasBumpMap;
  public boolean bumpRepeatS;
  public boolean bumpRepeatT;
  public int opacityOffsetU;
  public int opacityOffsetV;
  public ColorMap opacityMapData;
  public boolean hasOpacityMap;
  public boolean specularRepeatS;
  public boolean opacityRepeatS;
  public int bumpOffsetU;
  public int bumpOffsetV;
  public ColorMap environmentMapData;
  public boolean hasEnvironmentMap;
  public boolean cubeMapped;
  public boolean sphereMapped;
  public int environmentLastTexel;
  public int environmentMode;
  public int environmentStrengthRed;
  public int environmentStrengthGreen;
  public int environmentStrengthBlue;
  public boolean cubeBlendShiftRight;
  public int environmentTexelShift;
  public int cubeTexelShift;
  public int cubeBlendShift;
  public int cubeHalfTexel;
  public ColorMap[] cubeFaces;
  public boolean[] cubeFaceUsable;
  public int cubeColorRed;
  public int cubeColorGreen;
  public int cubeColorBlue;
  /**
   * Three fixed-point ints per light: each unit-vector component is scaled by 16384, reduced by
   * one and rounded, so 1.0 becomes 16383 and 0 stays 0.
   */
  public int[] halfVectorsInt;
  public int[] lightDirectionsInt;
  /**
   * One row per light with 128 diffuse entries indexed by shade 0..127, each stored as a byte:
   * light color × intensity (× diffuse color when modulateDiffuse) × shade × 2, rounded. For white
   * light at intensity 1 and diffuse 0.8, shade 64 gives 0.8 × 128 = 102.
   */
  public byte[][] redTable;
  public byte[][] greenTable;
  public byte[][] blueTable;
  /**
   * Rows of 257 per light, allocated only while specular lighting is on; odd indices 1..255 hold
   * shades 0..127, each even index below holds the midpoint of its neighbors, and index 0 repeats
   * index 1.
   */
  public byte[][] redSpecularTable;
  public byte[][] greenSpecularTable;
  public byte[][] blueSpecularTable;
  /**
   * Material opacity on 0..255, with transparencyLevel as its complement; both are set at the end
   * of buildLightTables.
   */
  public int opacityLevel;
  public int transparencyLevel;
  public boolean hasEmissive;
  public boolean modulateDiffuse;
  public int[] emissiveRgb = new int[3];
  public int lightSourceCount;
  public boolean diffuseFilter;
  public boolean opacityFilter;
  public boolean specularFilter;
  public boolean bumpFilter;
  public boolean cubeFilter;
  public boolean selfIlluminateMaterial;
  public boolean selfIlluminateTexture;
  public boolean selfIlluminateWhite;

  boolean diffuseOnly;

  protected Point3 tempVector = new Point3(0f, 0f, 0f);

  /**
   * Shininess scaled to 0..128 and rounded; the default 0.2 gives 26.
   */
  int cachedShininess;
  float specularScale;
  float ambientScale;
  float diffuseScale;

  public int[] diffuseRgb;
  public int[] specularRgb;

  /**
   * 128 entries of 1024 × x^cachedShininess for x = i / 127.5, a 10-bit fixed-point power curve
   * that the specular tables shift back down by 10.
   */
  protected int[] shininessTable;

  public MultiAppearance() {
    super();
    diffuseRgb = new int[3];
    specularRgb = new int[3];
  }

  /**
   * The order matters: maps are bound before the diffuse-only test reads hasDiffuseMap and the
   * diffuse offsets, and tables are built before the self-illumination block may clear
   * materialActive.
   */
  public void render(DefaultRenderer r) {
    boolean alternateFlow = Node.alternateFlow;

    materialActive = false;
    cachedMaterial = null;
    bumpMapData = null;

    materialBound = false;
    textureMappingIndex = -1;
    hasBumpMap = false;
    hasEnvironmentMap = false;
    environmentLighting = false;
    opacityOffsetV = 0;
    opacityOffsetU = 0;

    selfIlluminateWhite = false;
    selfIlluminateTexture = false;
    selfIlluminateMaterial = false;
    modulateDiffuse = false;

    // Only a Material value enables lighting; with any other node or none, materialActive stays
    // false and no tables are built.
    if (material != null && material.getValue() != null
        && material.getValue() instanceof Material) {
      cachedMaterial = (Material) material.getValue();
      materialActive = true;
      materialBound = true;
      modulateDiffuse = true;
    }
    // A slot counts only when its node's type name matches exactly; a node of the wrong kind is
    // ignored rather than rejected.
    hasDiffuseMap = loadMapNode(r, diffuseMap.getValue(), "DiffuseMap");
    hasOpacityMap = loadMapNode(r, opacityLevelMap.getValue(),
        "OpacityLevelMap");
    hasSpecularMap = loadMapNode(r, specularLevelMap.getValue(),
        "SpecularLevelMap");
    hasBumpMap = loadMapNode(r, bumpLevelMap.getValue(), "BumpLevelMap");
    hasEnvironmentMap = loadMapNode(r, environmentMap.getValue(),
        "EnvironmentCubeMap");

    // The environment slot accepts a cube map, or failing that a sphere map.
    if (!hasEnvironmentMap) {
      hasEnvironmentMap = loadMapNode(r, environmentMap.getValue(),
          "EnvironmentSphereMap");
    }

    if (materialActive) {

      // Colors go from 0..1 to 0..255 by truncation, so 0.8 gives 204.
      diffuseRgb[0] = (int) (cachedMaterial.diffuseColor.getValue()[0] * 255f);
      diffuseRgb[1] = (int) (cachedMaterial.diffuseColor.getValue()[1] * 255f);
      diffuseRgb[2] = (int) (cachedMaterial.diffuseColor.getValue()[2] * 255f);

      // With self-illumination on, the emissive color is ignored unless alternateFlow is set.
      // hasEmissive needs a channel that survives truncation, so 0.003 counts as black.
      if (!selfIlluminate.getValue() || alternateFlow) {
        emissiveRgb[0] = (int) (cachedMaterial.emissiveColor.getValue()[0] * 255f);
        emissiveRgb[1] = (int) (cachedMaterial.emissiveColor.getValue()[1] * 255f);
        emissiveRgb[2] = (int) (cachedMaterial.emissiveColor.getValue()[2] * 255f);
        hasEmissive = emissiveRgb[0] != 0 || emissiveRgb[1] != 0
            || emissiveRgb[2] != 0;
      } else {
        hasEmissive = false;
      }
    }

    diffuseOnly = false;

    // The diffuse-only path applies when the device lacks extended maps. It also applies when
    // there are no extra maps, every specular component is under 0.05, and any diffuse map has
    // both offsets zero.
    if (!r.getRenderDevice().supportsExtendedMaps()
        || (!hasOpacityMap
        && !hasSpecularMap
        && !hasBumpMap
        && !hasEnvironmentMap
        // with a material, its specular color must be nearly black
        && (materialActive ? cachedMaterial.specularColor.values[0] < 0.05
            && cachedMaterial.specularColor.values[1] < 0.05
            && cachedMaterial.specularColor.values[2] < 0.05 : true)
        && (hasDiffuseMap ? (diffuseOffsetU == 0 && diffuseOffsetV == 0)
            : true))) {
      diffuseOnly = true;
    }
    // Without a material there is nothing to build; on the diffuse-only path the tables are
    // skipped unless alternateFlow forces them.
    if ((!diffuseOnly || alternateFlow) && materialActive) {
      buildLightTables(r);
    }

    // Exactly one mode is chosen: texture first, then material, then plain white. The texture mode
    // clears materialActive, so the material's lighting is dropped.
    if (selfIlluminate.getValue()) {
      if (hasDiffuseMap) {
        selfIlluminateTexture = true;
        materialActive = false;
      } else if (materialActive) {
        selfIlluminateMaterial = true;
      } else {
        selfIlluminateWhite = true;
      }
    }
  }

  /**
   * Fills the per-light arrays for each node in r.sortedNodes, each cast to DirectionalLight, then
   * derives opacity and returns true. The arrays are reallocated only when the light count
   * changes; otherwise rows are overwritten in place.
   */
  protected boolean buildLightTables(DefaultRenderer r) {
    int specularRed = 0;
    int specularGreen = 0;
    int specularBlue = 0;
    boolean alternateFlow = Node.alternateFlow;
    lightSourceCount = r.sortedNodes.size();
    if (redTable == null || redTable.length != lightSourceCount) {
      redTable = new byte[lightSourceCount][127 + 1];
      greenTable = new byte[lightSourceCount][127 + 1];
      blueTable = new byte[lightSourceCount][127 + 1];
      halfVectorsInt = new int[3 * lightSourceCount];
      lightDirectionsInt = new int[3 * lightSourceCount];
    }
    float[] diffuse = cachedMaterial.diffuseColor.getValue();
    float[] specular = cachedMaterial.specularColor.getValue();

    // Kept so the table is rebuilt only when the rounded exponent changes.
    int oldShininess = cachedShininess;

    // Specular work needs some channel above zero; alternateFlow or selfIlluminate turns it off
    // again after the table is ready.
    if (!(specular[0] > 0f || specular[1] > 0f || specular[2] > 0f)) {
      specularEnabled = false;
    } else {
      cachedShininess = (int) (cachedMaterial.shininess.getValue() * 128 + .4999f);
      if (shininessTable == null || oldShininess != cachedShininess) {
        // create and fill the shininess table
        // 2^10 = 1024
        shininessTable = new int[128];
        // Exponent 0 is raised to 1; pow would otherwise give 1024 at every entry.
        if (cachedShininess == 0) {
          cachedShininess = 1;
        }

        int i = 0;
        do {
          float x = (i / 127.5f);// x ranges from 0 to just under 1
          // With exponent 1, i 64 gives 1024 × 0.502 = 514.
          shininessTable[i] = (int) (1024f * ((float) Math.pow(x, cachedShininess)));
        } while (++i < 128);
      }
      specularEnabled = true;

      if (alternateFlow) {
        specularEnabled = false;
      }
    }

    if (selfIlluminate.getValue()) {
      specularEnabled = false;
    }

    specularRgb[0] = (int) (specular[0] * 255f + .499f);
    specularRgb[1] = (int) (specular[1] * 255f + .499f);
    specularRgb[2] = (int) (specular[2] * 255f + .499f);

    if (specularEnabled
        && (redSpecularTable == null || redSpecularTable.length != lightSourceCount)) {
      redSpecularTable = new byte[lightSourceCount][256 + 1];
      greenSpecularTable = new byte[lightSourceCount][256 + 1];
      blueSpecularTable = new byte[lightSourceCount][256 + 1];
    }

    int i = 0;
    int j = 0;
    int k = 0;
    // With alternateFlow false, the bound is tested at the top of each pass. While lights remain,
    // the next pass fetches light i; once i reaches the count, opacity is computed and the method
    // returns.
    boolean testLightBound = !alternateFlow;
    do {
      Object o;
      if (testLightBound) {
        if (i < lightSourceCount) {
          testLightBound = false;
          continue;
        }
        // Rounded 0..255 opacity. For example, transparency 0 gives 255, with transparencyLevel 0.
        opacityLevel = (int) ((1f - cachedMaterial.transparency.getValue()) * 255f + 0.499f);
        transparencyLevel = 255 - opacityLevel;
        o = this;
        if (!alternateFlow) {
          // opacityLevel 0 is the only fully transparent value, and translucency starts below 254,
          // so transparency 0.005 (opacity 254) is still opaque.
          fullyTransparent = opacityLevel < 1;
          translucent = opacityLevel < 254;

          // When Field.flipAlternateFlow is set, each completed build toggles the global
          // Node.alternateFlow, so the next call takes the other flow.
          if (Field.flipAlternateFlow) {
            Node.alternateFlow = !alternateFlow;
          }

          return true;
        }
      } else {
        o = r.sortedNodes.elementAt(i);
      }
      DirectionalLight dir = (DirectionalLight) o;

      float[] lightDir = dir.viewDirection;
      float lightRed = dir.color.getValue()[0] * dir.intensity.getValue();
      float lightGreen = dir.color.getValue()[1] * dir.intensity.getValue();
      float lightBlue = dir.color.getValue()[2] * dir.intensity.getValue();
      if (modulateDiffuse) {
        lightRed *= diffuse[0];
        lightGreen *= diffuse[1];
        lightBlue *= diffuse[2];
      }

      if (specularEnabled) {
        // Per-light specular strength on 0..255; specular 0.2 under white light at intensity 1
        // gives 51.
        specularRed = (int) (specular[0] * dir.color.getValue()[0]
            * dir.intensity.getValue() * 255f + .499f);
        specularGreen = (int) (specular[1] * dir.color.getValue()[1]
            * dir.intensity.getValue() * 255f + .499f);
        specularBlue = (int) (specular[2] * dir.color.getValue()[2]
            * dir.intensity.getValue() * 255f + .499f);
      }
      // Half vector of the negated light direction and the +z view direction, normalized before
      // the fixed-point conversion.
      tempVector.x = -lightDir[0];
      tempVector.y = -lightDir[1];
      tempVector.z = 1f - lightDir[2];
      tempVector.normalize();
      halfVectorsInt[j++] = (int) (tempVector.x * 16384f - 1.0f + .4999f);
      halfVectorsInt[j++] = (int) (tempVector.y * 16384f - 1.0f + .4999f);
      halfVectorsInt[j++] = (int) (tempVector.z * 16384f - 1.0f + .4999f);
      lightDirectionsInt[k++] = (int) (lightDir[0] * 16384f - 1.0f + .4999f);
      lightDirectionsInt[k++] = (int) (lightDir[1] * 16384f - 1.0f + .4999f);
      lightDirectionsInt[k++] = (int) (lightDir[2] * 16384f - 1.0f + .4999f);

      int previousRed = 0;
      int previousGreen = 0;
      int previousBlue = 0;
      int shade = 0;
      int entry = 1;
      // Same loop shape as the light loop: the bound test lets shades 0..127 through and breaks at
      // 128.
      boolean testShadeBound = !alternateFlow;
      do {
        if (testShadeBound) {
          if (shade >= 128) {
            break;
          }
          testShadeBound = false;
          continue;
        }

        float scale = shade * 2f;
        redTable[i][shade] = (byte) (lightRed * scale + .4999f);
        greenTable[i][shade] = (byte) (lightGreen * scale + .4999f);
        blueTable[i][shade] = (byte) (lightBlue * scale + .4999f);
        if (specularEnabled) {
          int currentRed = shininessTable[shade] * specularRed;
          int currentGreen = shininessTable[shade] * specularGreen;
          int currentBlue = shininessTable[shade] * specularBlue;
          // shininessTable entries stay below 1024, so the shift by 10 brings the product back
          // within the specular strength; 514 × 51 = 26214 gives 25.
          redSpecularTable[i][entry] = (byte) (currentRed >> 10);
          greenSpecularTable[i][entry] = (byte) (currentGreen >> 10);
          blueSpecularTable[i][entry] = (byte) (currentBlue >> 10);

          if (entry == 1) {
            redSpecularTable[i][entry - 1] = redSpecularTable[i][entry];
            greenSpecularTable[i][entry - 1] = greenSpecularTable[i][entry];
            blueSpecularTable[i][entry - 1] = blueSpecularTable[i][entry];
          }
          // Even entries take the midpoint of the previous and current products before the shift,
          // because + binds tighter than the shift by 10.
          if (entry > 1) {
            redSpecularTable[i][entry - 1] = (byte) (previousRed
                + ((currentRed - previousRed) >> 1) >> 10);
            greenSpecularTable[i][entry - 1] = (byte) (previousGreen
                + ((currentGreen - previousGreen) >> 1) >> 10);
            blueSpecularTable[i][entry - 1] = (byte) (previousBlue
                + ((currentBlue - previousBlue) >> 1) >> 10);
          }
          previousRed = currentRed;
          previousGreen = currentGreen;
          previousBlue = currentBlue;
          entry += 2;
        }
        shade++;
        testShadeBound = true;
      } while (true);
      i++;
      testLightBound = true;
    } while (true);
  }

  /**
   * Null or a node with another type name gives false; otherwise the node is cast to BaseMap, and
   * its bind result, with this appearance passed in, decides the flag.
   */
  boolean loadMapNode(DefaultRenderer renderer, Node map, String typeName) {
    if (map == null || !map.getTypeName().equals(typeName)) {
      return false;
    }

    return ((BaseMap) map).bind(renderer, this);
  }
}
