/*
 * Shades each pixel of a triangle by combining a lit or self-illuminated base colour with diffuse,
 * opacity, specular, bump and environment maps, then blending with the frame buffer and packing
 * the result as opaque ARGB. Two helpers interpolate per pixel: texCoord yields 16.16 texture
 * coordinates and normalMap yields a bump-perturbed normal. Triangle setup, edge, scan-line and
 * stepping calls are forwarded only to the helpers that setGradient enabled. setNewAppearance must
 * come before setGradient. For each pixel, nextPixel advances the helpers and hands bump offsets
 * to normalMap, and only then does getPixelColor read the fields it left; skipPixel advances
 * without shading.
 */
package sylalin.core.awt.s3d;

import sylalin.core.ColorMap;
import sylalin.core.MultiAppearance;
import sylalin.core.awt.S3DRenderDevice;
import sylalin.core.geom.Vertex;

public class BC_MultiMesh extends BlendingCascade {

	/**
	 * Set from bit 1 (value 2) of the flags passed to nextPixel.
	 */
	boolean pixelFlag = false;
	
  /**
   * Multiplied by 4 when the eye tables are built, so a unit direction is stored near 16384, which
   * matches the >> 14 steps of the reflection in getPixelColor.
   */
  private float lightScale = 4096.0F;

	int scaledLightX;
	int scaledLightY;

	int spareK;
	/**
	 * Clamped sphere-map texel indices for the current pixel.
	 */
	int lightTexU;
	int lightTexV;
	int spareN;
	int spareO;
	/**
	 * Number of lights both light loops run over; setNewAppearance sets it to zero when the
	 * material is inactive, so neither loop adds anything.
	 */
	int lightCount;
	/**
	 * Specular sums taken before the specular-map scale; only the specular-map path uses them.
	 */
	int specularR;
	int specularG;
	int specularB;
	/**
	 * Diffuse texel indices; with filtering, nextTexU and nextTexV hold the neighbours used by the
	 * bilinear blend.
	 */
	int texU;
	int texV;
	/**
	 * Opacity-map texel indices, with nextSecondU and nextSecondV as the filtered neighbours.
	 */
	int mapU;
	int mapV;
	/**
	 * Specular-map texel indices, with nextThirdU and nextThirdV as the filtered neighbours.
	 */
	int spotU;
	int spotV;
	/**
	 * Bump-map texel indices, with nextFourthU and nextFourthV as the filtered neighbours.
	 */
	int bumpU;
	int bumpV;
	/**
	 * Direction used for the environment lookup, in the fixed point where 16384 is one.
	 */
	int lightDirX;
	int lightDirY;
	int lightDirZ;
	MultiAppearance appearance;
	boolean isLit;
	BC_NormalMap normalMap;
  /**
   * Each instance keeps its own tables, built in setNewAppearance for its view size and read in
   * getPixelColor, where they are indexed by device.pendingCount.
   */
  private int[] normalTableX = null;
  private int[] normalTableY = null;
  private int[] normalTableZ = null;
	BC_TexCoord texCoord;
	/**
	 * Nine-element matrix applied to the reflection direction before a cube face is picked;
	 * getPixelColor returns -1 while it is null.
	 */
	int[] invCTM = null;
	/**
	 * Starts true so that the first material-bound setNewAppearance made with a device builds the
	 * eye tables.
	 */
	boolean needsRebuild = true;
	/**
	 * The eye tables are rebuilt when the device's field of view differs from lastFieldOfView.
	 */
	float fieldOfView;
	float lastFieldOfView;
	int viewWidth;
	int viewHeight;

	/**
	 * Chosen per triangle in setGradient; these flags decide which helpers receive the forwarded
	 * calls.
	 */
	boolean hasTexCoord;
	boolean hasNormal;

	/**
	 * Lit colour from the last pixel whose normal changed, reused while normalMap reports no
	 * change; it is stored before the diffuse texture multiply.
	 */
	int cachedR;
	int cachedG;
	int cachedB;
	/**
	 * Environment reflection colour for the current pixel.
	 */
	int resultR;
	int resultG;
	int resultB;
	/**
	 * Opacity-map sample 0..255 and its complement; both are set only when the appearance has an
	 * opacity map.
	 */
	int alphaValue;
	int invAlpha;
	/**
	 * Reflection direction after the invCTM transform; normDot holds the same values >> 12 as
	 * cube-face divisors, and absDot holds their magnitudes.
	 */
	int lightDotX;
	int lightDotY;
	int lightDotZ;
	int absDotX;
	int absDotY;
	int absDotZ;
	int normDotX;
	int normDotY;
	int normDotZ;
	/**
	 * Coordinates on the chosen cube face, clamped to -4095..4095 before sampling; faceIndex
	 * selects the map in cubeFaces.
	 */
	int faceU;
	int faceV;
	int faceIndex;
	/**
	 * Cube texel indices and their neighbours, which stop at environmentLastTexel.
	 */
	int cubeU;
	int cubeV;
	int cubeNextU;
	int cubeNextV;
	/**
	 * BLEND_TABLE rows for the current cube fractions, looked up once and shared by all three
	 * channels.
	 */
	int[] weightRowU;
	int[] weightRowV;
	ColorMap faceMap;
	int scaledSecondU;
	int scaledSecondV;
	int nextSecondU;
	int nextSecondV;
	int scaledFirstU;
	int scaledFirstV;
	int nextTexU;
	int nextTexV;
	int scaledThirdU;
	int scaledThirdV;
	int nextThirdU;
	int nextThirdV;
	/**
	 * Product of specularLevel and the specular-map texel, applied with >> 16.
	 */
	int intensityScale;
	/**
	 * 16.16 texture coordinate of the current pixel, copied from texCoord in nextPixel; each map
	 * adds its own offset before the >> 16.
	 */
	int pixelX;
	int pixelY;
	int unusedJ;
	int unusedK;
	int scaledFourthU;
	int scaledFourthV;
	int nextFourthU;
	int nextFourthV;

	/**
	 * Subtracted from the 16.16 coordinate of each filtered map before that coordinate is split
	 * into a texel index and a fraction.
	 */
	private static final int HALF_TEXEL_FIXED =
	  Math.round(32761.447F);
	private static final int TABLE_SHIFT = 4;
	private static final int TABLE_SIZE = 16;
	private static final float SCALE_FACTOR = 15.0F;
	private static final int BLOCK_SHIFT = 4;
	private static final int BLOCK_BITS = 12;
	/**
	 * Row f, column d + 255 holds d·f/15 rounded, so a 4-bit fraction f (0..15) scales a signed
	 * difference d of -255..255. Example: row 8 at difference 100 is column 355 and holds
	 * round(53.33) = 53, while row 15 gives the full difference.
	 */
	private static final int[][] BLEND_TABLE = new int[16][512];
	static {
	  int row = 0;

	  do {
	    int column = 0;

	    do {
	      BLEND_TABLE[row][column] = Math.round((float)(column - 255) * row / 15.0F);
	    } while(++column < 512);

	  } while(++row < 16);
	}

	private int tempR0;
	private int tempR1;
	private int tempR2;
	private int tempR3;
	private int blendTemp;
	private int blendWeightU;
	/**
	 * 4-bit fractions 0..15 that index BLEND_TABLE rows. Every filtered map writes them, and each
	 * interpolateTexel call uses whatever values were written last.
	 */
	private int blendFracU;
	private int blendFracV;

	/**
	 * Limits value to 0..max for maps that do not repeat: with max 63, 70 gives 63 and -3 gives 0.
	 */
	int clamp(int value, int max) {
	  if (value < 0) {
	    value = 0;
	  }

	  if (value > max) {
	    value = max;
	  }

	  return value;
	}

	/**
	 * Advances the enabled helpers by one pixel without shading, so their interpolation stays
	 * aligned with the scan line.
	 */
	public void skipPixel() {
	  if(hasNormal) {
	  	normalMap.skipPixel();
	  }

	  if(hasTexCoord) {
	  	texCoord.skipPixel();
	  }

	}

	/**
	 * Both helpers are created once and reused for every triangle.
	 */
	public BC_MultiMesh() {
	  normalMap = new BC_NormalMap();
	  texCoord = new BC_TexCoord();
	}

	/**
	 * Per-triangle setup; it reads appearance, so setNewAppearance must run first. Normal
	 * interpolation is enabled when the material is bound, and texture coordinates when
	 * textureMappingIndex is not negative.
	 */
	public void setGradient(S3DTriangleGradient gradient, Vertex v1, Vertex v2, Vertex v3) {
	  this.hasNormal = this.appearance.materialBound;
	  if(this.hasNormal) {
	  	this.normalMap.setGradient(gradient, v1, v2, v3);
	  }

	  // Cleared first so that a triangle without texture mapping does not inherit the previous
	  // triangle's setting.
	  this.hasTexCoord = false;
	  // The texWidthMinus1 and texHeightMinus1 of this helper bound every map lookup in
	  // getPixelColor and nextPixel.
	  if(this.appearance.textureMappingIndex > -1) {
	  	this.texCoord.setGradient(gradient, v1, v2, v3);
	  	this.texCoord.setTextureCoords(v1, v2, v3, 1, 
	  			this.appearance.mapWidth, this.appearance.mapHeight);
	  	this.hasTexCoord = true;
	  }

	}

	/**
	 * Forwards the edge to each helper enabled for the current triangle; setRightEdge,
	 * stepLeftEdge, stepRightEdge and beginScanLine follow the same pattern.
	 */
	public void setLeftEdge(S3DTriangleEdge edge, int fromVertex, int toVertex) {
	  if(this.hasNormal) {
	  	this.normalMap.setLeftEdge(edge, fromVertex, toVertex);
	  }

	  if(this.hasTexCoord) {
	  	this.texCoord.setLeftEdge(edge, fromVertex, toVertex);
	  }

	}

	public void setRightEdge(S3DTriangleEdge edge, int fromVertex, int toVertex) {
	  if(this.hasNormal) {
	  	this.normalMap.setRightEdge(edge, fromVertex, toVertex);
	  }

	  if(this.hasTexCoord) {
	  	this.texCoord.setRightEdge(edge, fromVertex, toVertex);
	  }

	}

	/**
	 * Wraps an index for repeating maps. A negative index becomes length + index % length, so -1
	 * with length 63 gives 62. An index above length becomes index % length, so 70 gives 7. Values
	 * from 0 to length pass unchanged.
	 */
	int wrapIndex(int index, int length) {
	  if(index < 0) {
	    index = length + index % length;
	  } else if(index > length) {
	    index %= length;
	  }

	  return index;
	}

	/**
	 * Bilinear sample of one 8-bit channel from the texels at (x0,y0), (x1,y0), (x0,y1) and
	 * (x1,y1), weighted by blendFracU and blendFracV, which the caller sets beforehand.
	 */
	private int interpolateTexel(byte[][] texture, int x0, int y0, int x1, int y1) {
	  this.tempR0 = texture[y0][x0] & 255;
	  this.tempR1 = texture[y0][x1] & 255;
	  this.tempR2 = texture[y1][x0] & 255;
	  this.tempR3 = texture[y1][x1] & 255;
	  // Four equal texels are returned directly, without any table lookups.
	  if(this.tempR0 == this.tempR1 && this.tempR1 == this.tempR2 && this.tempR2 == this.tempR3) {
	    return this.tempR0;
	  } else {
	    // Blends the top row along u. Example: texels 100 and 200 with fraction 8 give 100 + 53 =
	    // 153.
	    this.blendTemp = this.tempR0 + BLEND_TABLE[this.blendFracU][this.tempR1 - this.tempR0 + 255];
	    // Blends the bottom row the same way, then moves from the top result toward it by the v
	    // fraction; the + 255 shifts each signed difference into the table's column range.
	    return 
	      this.blendTemp + BLEND_TABLE[this.blendFracV][this.tempR2 + BLEND_TABLE[this.blendFracU][this.tempR3 - this.tempR2 + 255] - this.blendTemp + 255];
	  }
	}

	/**
	 * Shades the pixel that nextPixel prepared. Red, green and blue accumulate in spareB, spareC
	 * and spareD; they are clamped to 0..255 at the end and packed with alpha 255.
	 */
	public int getPixelColor() {
	  if(this.invCTM == null) {
	    return -1;
	  } else {
	    // Start colour is white or the diffuse colour when environment lighting is on, and black
	    // otherwise. Later terms are added to it or multiplied into it.
	    if(this.appearance.environmentLighting) {
	    	if(!this.appearance.hasDiffuseMap && !this.appearance.materialActive) {
	        this.spareB = 255;
	        this.spareC = 255;
	        this.spareD = 255;
	      } else if(this.appearance.environmentLighting && this.appearance.materialActive) {
	        this.spareB = this.appearance.diffuseRgb[0];
	        this.spareC = this.appearance.diffuseRgb[1];
	        this.spareD = this.appearance.diffuseRgb[2];
	      }
	    } else {
	      this.spareB = 0;
	      this.spareC = 0;
	      this.spareD = 0;
	    }

	    // Only texel indices are computed here; the diffuse texel is applied later, by the branch
	    // that matches the lighting mode.
	    if(this.appearance.hasDiffuseMap) {
	    	if(this.appearance.diffuseFilter) {
	        this.scaledFirstU = this.pixelX + this.appearance.diffuseOffsetU - HALF_TEXEL_FIXED;
	        this.scaledFirstV = this.pixelY + this.appearance.diffuseOffsetV - HALF_TEXEL_FIXED;
	        // The texel index is the coordinate >> 16, and the fraction is the next four bits
	        // down. Example: 0x38000 gives index 3 and fraction 0x38 - (3 << 4) = 8. Every
	        // filtered map splits its coordinate this way.
	        this.blendFracU =
	          (this.scaledFirstU >> 12) - ((this.texU = this.scaledFirstU >> 16) << 4);
	        this.blendFracV =
	          (this.scaledFirstV >> 12) - ((this.texV = this.scaledFirstV >> 16) << 4);
	        // Repeating maps wrap and the others clamp. Every map uses the bounds from texCoord.
	        this.texU = this.appearance.diffuseRepeatS ? 
	          this.wrapIndex(this.texU, this.texCoord.texWidthMinus1) : 
	          this.clamp(this.texU, this.texCoord.texWidthMinus1);
	        this.texV = this.appearance.diffuseRepeatT ? 
	          this.wrapIndex(this.texV, this.texCoord.texHeightMinus1) : 
	          this.clamp(this.texV, this.texCoord.texHeightMinus1);
	        // Neighbours are taken from the already bounded index, so a clamped map at its last
	        // texel samples that texel twice.
	        this.nextTexU = this.appearance.diffuseRepeatS ? 
	          this.wrapIndex(this.texU + 1, this.texCoord.texWidthMinus1) : 
	          this.clamp(this.texU + 1, this.texCoord.texWidthMinus1);
	        this.nextTexV = this.appearance.diffuseRepeatT ? 
	          this.wrapIndex(this.texV + 1, this.texCoord.texHeightMinus1) : 
	          this.clamp(this.texV + 1, this.texCoord.texHeightMinus1);
	      } else {
	        // Nearest texel only; + binds tighter than >>, so the offset is added before the
	        // shift.
	        this.texU = this.pixelX + this.appearance.diffuseOffsetU >> 16;
	        this.texV = this.pixelY + this.appearance.diffuseOffsetV >> 16;
	        this.texU = this.appearance.diffuseRepeatS ? 
	        	this.wrapIndex(this.texU, this.texCoord.texWidthMinus1) : 
	          this.clamp(this.texU, this.texCoord.texWidthMinus1);
	        this.texV = this.appearance.diffuseRepeatT ? 
	        	this.wrapIndex(this.texV, this.texCoord.texHeightMinus1) : 
	          this.clamp(this.texV, this.texCoord.texHeightMinus1);
	      }
	    }

	    if(this.appearance.hasOpacityMap) {
	    	if(this.appearance.opacityFilter) {
	        this.scaledSecondU = this.pixelX + this.appearance.opacityOffsetU - HALF_TEXEL_FIXED;
	        this.scaledSecondV = this.pixelY + this.appearance.opacityOffsetV - HALF_TEXEL_FIXED;
	        this.blendFracU =
	          (this.scaledSecondU >> 12) - ((this.mapU = this.scaledSecondU >> 16) << 4);
	        this.blendFracV =
	          (this.scaledSecondV >> 12) - ((this.mapV = this.scaledSecondV >> 16) << 4);
	        this.mapU = this.appearance.opacityRepeatS ? 
	          this.wrapIndex(this.mapU, this.texCoord.texWidthMinus1) : 
	          this.clamp(this.mapU, this.texCoord.texWidthMinus1);
	        this.mapV = this.appearance.opacityRepeatT ? 
	          this.wrapIndex(this.mapV, this.texCoord.texHeightMinus1) : 
	          this.clamp(this.mapV, this.texCoord.texHeightMinus1);
	        this.nextSecondU =
	          this.appearance.opacityRepeatS ? this.wrapIndex(this.mapU + 1, this.texCoord.texWidthMinus1) : 
	          this.clamp(this.mapU + 1, this.texCoord.texWidthMinus1);
	        this.nextSecondV = this.appearance.opacityRepeatT ? 
	           this.wrapIndex(this.mapV + 1, this.texCoord.texHeightMinus1) : 
	           this.clamp(this.mapV + 1, this.texCoord.texHeightMinus1);
	        // Opacity comes from the red channel of the opacity map.
	        this.alphaValue = this.interpolateTexel(
	          this.appearance.opacityMapData.red, this.mapU, this.mapV, this.nextSecondU, this.nextSecondV);
	      } else {
	        this.mapU = this.pixelX + this.appearance.opacityOffsetU >> 16;
	        this.mapV = this.pixelY + this.appearance.opacityOffsetV >> 16;
	        this.mapU = this.appearance.opacityRepeatS ? 
	          this.wrapIndex(this.mapU, this.texCoord.texWidthMinus1) : 
	          this.clamp(this.mapU, this.texCoord.texWidthMinus1);
	        this.mapV = this.appearance.opacityRepeatT ? 
	          this.wrapIndex(this.mapV, this.texCoord.texHeightMinus1) : 
	          this.clamp(this.mapV, this.texCoord.texHeightMinus1);
	        this.alphaValue = this.appearance.opacityMapData.red[this.mapV][this.mapU] & 255;
	      }

	      // invAlpha is used only by the blend for an opacity map without translucency, near the
	      // end.
	      this.invAlpha = 255 - this.alphaValue;
	    }

	    // Only indices are computed here; the specular texel is read later, by the specular and
	    // reflection steps.
	    if(this.appearance.hasSpecularMap) {
	    	if(this.appearance.specularFilter) {
	        this.scaledThirdU = this.pixelX + this.appearance.specularOffsetU - HALF_TEXEL_FIXED;
	        this.scaledThirdV = this.pixelY + this.appearance.specularOffsetV - HALF_TEXEL_FIXED;
	        this.blendFracU =
	          (this.scaledThirdU >> 12) - ((this.spotU = this.scaledThirdU >> 16) << 4);
	        this.blendFracV =
	          (this.scaledThirdV >> 12) - ((this.spotV = this.scaledThirdV >> 16) << 4);
	        this.spotU =  this.appearance.specularRepeatS ? 
	          this.wrapIndex(this.spotU, this.texCoord.texWidthMinus1) : 
	          this.clamp(this.spotU, this.texCoord.texWidthMinus1);
	        this.spotV = this.appearance.specularRepeatT ? 
	          this.wrapIndex(this.spotV, this.texCoord.texHeightMinus1) : 
	          this.clamp(this.spotV, this.texCoord.texHeightMinus1);
	        this.nextThirdU =
	          this.appearance.specularRepeatS ? this.wrapIndex(this.spotU + 1, this.texCoord.texWidthMinus1) : 
	          this.clamp(this.spotU + 1, this.texCoord.texWidthMinus1);
	        this.nextThirdV = this.appearance.specularRepeatT ? 
	          this.wrapIndex(this.spotV + 1, this.texCoord.texHeightMinus1) : 
	          this.clamp(this.spotV + 1, this.texCoord.texHeightMinus1);
	      } else {
	        this.spotU = this.pixelX + this.appearance.specularOffsetU >>  16;
	        this.spotV = this.pixelY + this.appearance.specularOffsetV >> 16;
	        this.spotU = this.appearance.specularRepeatS ? 
	          this.wrapIndex(this.spotU, this.texCoord.texWidthMinus1) : 
	          this.clamp(this.spotU, this.texCoord.texWidthMinus1);
	        this.spotV = this.appearance.specularRepeatT ? 
	        	this.wrapIndex(this.spotV, this.texCoord.texHeightMinus1) : 
	          this.clamp(this.spotV, this.texCoord.texHeightMinus1);
	      }
	    }

	    // Self-illumination modes replace lighting with a fixed colour. The diffuse light loop
	    // runs only with lights, an active material and environment lighting off.
	    if(this.appearance.selfIlluminateMaterial) {
	      this.spareB = this.appearance.diffuseRgb[0];
	      this.spareC = this.appearance.diffuseRgb[1];
	      this.spareD = this.appearance.diffuseRgb[2];
	    } else if(this.appearance.selfIlluminateWhite) {
	      this.spareB = 255;
	      this.spareC = 255;
	      this.spareD = 255;
	    } else if(!this.appearance.selfIlluminateTexture && this.lightCount > 0 && this.appearance.materialActive && !this.appearance.environmentLighting) {
	    	// The lit colour depends only on the normal, so the light sum is recomputed only when
	    	// normalMap found a new normal for this pixel; otherwise the cached sum is reused.
	    	if(this.normalMap.hasChanged) {
	        int lightNum = 0;

	        for(int light = 0; light < this.lightCount; ++light) {
	          // Dot product of the normal with the light direction, reduced by >> 20; each light
	          // uses three ints, read in x, y, z order.
	          int intensity =
	            (this.normalMap.normalX * this.appearance.lightDirectionsInt[lightNum++] + 
	            this.normalMap.normalY *
	            this.appearance.lightDirectionsInt[lightNum++] + 
	            this.normalMap.normalZ *
	            this.appearance.lightDirectionsInt[lightNum++]) >> 20;
	          // A positive result is capped at 255 and halved, giving index 0..127 into the
	          // light's colour tables; zero or negative uses entry 0. Example: 300 caps to 255 and
	          // reads entry 127.
	          if(intensity > 0) {
	            if(intensity > 255) {
	            	intensity = 255;
	            }

	            intensity >>= 1;
	            this.spareB += this.appearance.redTable[light][intensity] & 255;
	            this.spareC += this.appearance.greenTable[light][intensity] & 255;
	            this.spareD += this.appearance.blueTable[light][intensity] & 255;
	          } else {
	            this.spareB += this.appearance.redTable[light][0] & 255;
	            this.spareC += this.appearance.greenTable[light][0] & 255;
	            this.spareD += this.appearance.blueTable[light][0] & 255;
	          }
	        }

	        // Cached here so that pixels sharing this normal skip the loop.
	        this.cachedR = this.spareB;
	        this.cachedG = this.spareC;
	        this.cachedB = this.spareD;
	      } else {
	        this.spareB = this.cachedR;
	        this.spareC = this.cachedG;
	        this.spareD = this.cachedB;
	      }

	      // Modulates the light sum by the diffuse texel. Example: 200 * 128 >> 8 gives 100.
	      if(this.appearance.hasDiffuseMap) {
	      	if(this.appearance.diffuseFilter) {
	        	this.spareB = this.spareB
	          * this.interpolateTexel(this.appearance.diffuseMapData.red, 
	        		  this.texU, this.texV, this.nextTexU, this.nextTexV) >> 8;
	        	this.spareC = this.spareC
	          * this.interpolateTexel(this.appearance.diffuseMapData.green, 
	        		  this.texU, this.texV, this.nextTexU, this.nextTexV) >> 8;
	        	this.spareD = this.spareD
	          * this.interpolateTexel(this.appearance.diffuseMapData.blue, 
	        		  this.texU, this.texV, this.nextTexU, this.nextTexV) >> 8;
	      	} else {
	        	this.spareB = this.spareB * (this.appearance.diffuseMapData.red[this.texV][this.texU] & 255) >> 8;
	        	this.spareC = this.spareC * (this.appearance.diffuseMapData.green[this.texV][this.texU] & 255) >> 8;
	        	this.spareD = this.spareD * (this.appearance.diffuseMapData.blue[this.texV][this.texU] & 255) >> 8;
	      	}
	    	}
	    } else if(this.appearance.hasDiffuseMap) {
	    	// The test reduces to environmentLighting && materialActive. In that case the texel
	    	// modulates the start colour; in the branches below, the texel replaces the colour.
	    	if(this.appearance.environmentLighting && (!this.appearance.environmentLighting || this.appearance.materialActive)) {
	    		if(this.appearance.environmentLighting) {
	    			if(this.appearance.diffuseFilter) {
	    				this.spareB = this.spareB
	    						* this.interpolateTexel(this.appearance.diffuseMapData.red, 
	    								this.texU, this.texV, this.nextTexU, this.nextTexV) >> 8;
	    				this.spareC = this.spareC
	    						* this.interpolateTexel(this.appearance.diffuseMapData.green, 
	    								this.texU, this.texV, this.nextTexU, this.nextTexV) >> 8;
	    				this.spareD = this.spareD
	    						* this.interpolateTexel(this.appearance.diffuseMapData.blue, 
	    								this.texU, this.texV, this.nextTexU, this.nextTexV) >> 8;
	    			} else {
	    				this.spareB = this.spareB * (this.appearance.diffuseMapData.red[this.texV][this.texU] & 255) >> 8;
	    				this.spareC = this.spareC * (this.appearance.diffuseMapData.green[this.texV][this.texU] & 255) >> 8;
	    				this.spareD = this.spareD * (this.appearance.diffuseMapData.blue[this.texV][this.texU] & 255) >> 8;
	    			}
	    		}
	    	} else if(this.appearance.diffuseFilter) {
	    		// Unlit paths take the diffuse texel as the colour itself.
	    		this.spareB = this.interpolateTexel(this.appearance.diffuseMapData.red, 
	    				this.texU, this.texV, this.nextTexU, this.nextTexV);
	    		this.spareC = this.interpolateTexel(this.appearance.diffuseMapData.green, 
	    				this.texU, this.texV, this.nextTexU, this.nextTexV);
	    		this.spareD = this.interpolateTexel(this.appearance.diffuseMapData.blue, 
	    				this.texU, this.texV, this.nextTexU, this.nextTexV);
	    	} else {
	    		this.spareB = this.appearance.diffuseMapData.red[this.texV][this.texU] & 255;
	    		this.spareC = this.appearance.diffuseMapData.green[this.texV][this.texU] & 255;
	    		this.spareD = this.appearance.diffuseMapData.blue[this.texV][this.texU] & 255;
	    	}
	    }

	    // Specular is skipped under environment lighting. The dot product with each light's half
	    // vector is negated before the >> 20, capped at 255 and used directly as the table index;
	    // non-positive results add nothing.
	    if(this.appearance.specularEnabled && !this.appearance.environmentLighting) {
	    	if(this.appearance.hasSpecularMap) {
	    		// Only the specular-map path sums into specularR, specularG and specularB, so only
	    		// that path clears them.
	    		this.specularR = 0;
	    		this.specularG = 0;
	    		this.specularB = 0;
	    	}

	    	int dirIndex = 0;

    		for(int light = 0; light < this.lightCount; ++light) {
    			int intensity = -(this.normalMap.normalX * 
    					this.appearance.halfVectorsInt[dirIndex++] + 
    					this.normalMap.normalY *
    					this.appearance.halfVectorsInt[dirIndex++] + 
    					this.normalMap.normalZ *
    					this.appearance.halfVectorsInt[dirIndex++]) >> 20;
    			if(intensity > 0) {
    				if(intensity > 255) {
    					intensity = 255;
    				}
    				if(this.appearance.hasSpecularMap) {
    					this.specularR += this.appearance.redSpecularTable[light][intensity] & 255;
    					this.specularG += this.appearance.greenSpecularTable[light][intensity] & 255;
    					this.specularB += this.appearance.blueSpecularTable[light][intensity] & 255;
    				} else {
    					this.spareB += this.appearance.redSpecularTable[light][intensity] & 255;
    					this.spareC += this.appearance.greenSpecularTable[light][intensity] & 255;
    					this.spareD += this.appearance.blueSpecularTable[light][intensity] & 255;
    				}
    			}
    		}

    		if(this.appearance.hasSpecularMap) {
    			// The scale is specularLevel times an 8-bit map texel, and >> 16 divides the
    			// product back out.
    			this.intensityScale = this.appearance.specularLevel
    					* (this.appearance.specularFilter ? this.interpolateTexel(
    							this.appearance.specularMapData.red, this.spotU, this.spotV, this.nextThirdU,
    							this.nextThirdV) : this.appearance.specularMapData.red[this.spotV][this.spotU] & 255);
    			// Example: specularLevel 255 and texel 255 give 65025, so a sum of 100 adds 100 *
    			// 65025 >> 16 = 99.
    			this.spareB += this.specularR * this.intensityScale >> 16;
    			this.spareC += this.specularG * this.intensityScale >> 16;
    			this.spareD += this.specularB * this.intensityScale >> 16;
    		}
    	}

	    if(this.appearance.hasEnvironmentMap) {
	    	if(this.appearance.environmentLighting) {
	    	  // With environment lighting the negated normal is used directly, instead of a reflected eye
	    	  // vector.
	    	  this.lightDirX = -this.normalMap.normalX;
	      	this.lightDirY = -this.normalMap.normalY;
	      	this.lightDirZ = -this.normalMap.normalZ;
	    	} else {
	    		// reflect the per-pixel eye vector about the normal
	    		int eyeX = normalTableX[this.device.pendingCount];
	    		int eyeY = normalTableY[this.device.pendingCount];
	    		int eyeZ = normalTableZ[this.device.pendingCount];
	    		// Computes 2(N·E)N - E with 16384 as one: the dot product is reduced by >> 14 and
	    		// doubled, and each product is reduced by >> 14 again. The table index
	    		// device.pendingCount is the same one used for device.pixels below.
	    		int reflectDot =
	    		(this.normalMap.normalX * eyeX + this.normalMap.normalY * eyeY + this.normalMap.normalZ
	    				* eyeZ >> 14) << 1;
	    		this.lightDirX = (reflectDot * this.normalMap.normalX >> 14) - eyeX;
	    		this.lightDirY = (reflectDot * this.normalMap.normalY >> 14) - eyeY;
	    		this.lightDirZ = (reflectDot * this.normalMap.normalZ >> 14) - eyeZ;
	    	}

	    	// The cube path reads invCTM: x uses elements 0, 3 and 6, y uses 1, 4 and 7, and z
	    	// uses 2, 5 and 8, with y and z negated.
	    	if(this.appearance.cubeMapped) {
	    		this.lightDotX = this.lightDirX * this.invCTM[0] + this.lightDirY * this.invCTM[3]
	    				+ this.lightDirZ * this.invCTM[6];
	    		this.lightDotY = -(this.lightDirX * this.invCTM[1] + this.lightDirY * this.invCTM[4] + this.lightDirZ
	    				* this.invCTM[7]);
	    		this.lightDotZ = -(this.lightDirX * this.invCTM[2] + this.lightDirY * this.invCTM[5] + this.lightDirZ
	    				* this.invCTM[8]);
	    		this.normDotX = this.lightDotX >> 12;
	    		this.normDotY = this.lightDotY >> 12;
	    		this.normDotZ = this.lightDotZ >> 12;
	    		this.absDotX = this.lightDotX > 0 ? this.lightDotX : -this.lightDotX;
	    		this.absDotY = this.lightDotY > 0 ? this.lightDotY : -this.lightDotY;
	    		this.absDotZ = this.lightDotZ > 0 ? this.lightDotZ : -this.lightDotZ;
	    		// The axis with the largest magnitude picks the face, and the other two
	    		// components, divided by that axis value >> 12, give face coordinates of roughly
	    		// -4096..4096. Faces are +x 2, -x 0, +y 5, -y 4, z <= 0 3 and z > 0 1; ties favour
	    		// x, then y.
	    		if(this.absDotX >= this.absDotY && this.absDotX >= this.absDotZ) {
	    			this.faceU = -this.lightDotZ / this.normDotX;

	    			if(this.lightDotX >= 0) {
	    				this.faceV = this.lightDotY / this.normDotX;
	    				this.faceIndex = 2;
	    			} else {
	    				this.faceV = -this.lightDotY / this.normDotX;
	    				this.faceIndex = 0;
	    			}
	    		} else if(this.absDotY >= this.absDotX && this.absDotY >= this.absDotZ) {
	    			this.faceV = -this.lightDotZ / this.normDotY;

	    			if(this.lightDotY >= 0) {
	    				this.faceU = this.lightDotX / this.normDotY;
	    				this.faceIndex = 5;
	    			} else {
	    				this.faceU = -this.lightDotX / this.normDotY;
	    				this.faceIndex = 4;
	    			}
	    		} else {
	    			this.faceU = this.lightDotX / this.normDotZ;

	    			if(this.lightDotZ <= 0) {
	    				this.faceV = -this.lightDotY / this.normDotZ;
	    				this.faceIndex = 3;
	    			} else {
	    				this.faceV = this.lightDotY / this.normDotZ;
	    				this.faceIndex = 1;
	    			}
	    		}

	    		// A face without a map uses the fixed colour from cubeColorRed, cubeColorGreen and
	    		// cubeColorBlue.
	    		if(this.appearance.cubeFaceUsable[this.faceIndex]) {
	    			if(this.appearance.cubeFilter) {
	    				this.faceU -= this.appearance.cubeHalfTexel;
	    				this.faceV -= this.appearance.cubeHalfTexel;
	    			}

	    			// Keeps the coordinate inside -4095..4095 after cubeHalfTexel is subtracted
	    			// and after the division by a truncated divisor.
	    			if(this.faceU < -4095) {
	    				this.faceU = -4095;
	    			} else if(this.faceU > 4095) {
	    				this.faceU = 4095;
	    			}

	    			if(this.faceV < -4095) {
	    				this.faceV = -4095;
	    			} else if(this.faceV > 4095) {
	    				this.faceV = 4095;
	    			}

	    			if(this.appearance.cubeFilter) {
	    				// Shifts the face coordinate to 0..4095, then cubeTexelShift selects the
	    				// texel. The next texel stops at environmentLastTexel, which serves as the last
	    				// index.
	    				this.faceU = this.faceU + 4095 >> 1;
	    				this.faceV = this.faceV + 4095 >> 1;
	    				// Example: faceU 0 becomes 2047; with cubeTexelShift 6 that is texel 31
	    				// with remainder 63, and a right cubeBlendShift of 2 turns the remainder
	    				// into fraction 15.
	    				this.cubeU = this.faceU >> this.appearance.cubeTexelShift;
	    				this.cubeV = this.faceV >> this.appearance.cubeTexelShift;
	    				this.cubeNextU =
	    					this.cubeU < this.appearance.environmentLastTexel ? this.cubeU + 1 : this.cubeU;
	    				this.cubeNextV = 
	    					this.cubeV < this.appearance.environmentLastTexel ? this.cubeV + 1 : this.cubeV;
	    				if(this.appearance.cubeBlendShiftRight) {
	    					// The remainder below the texel is shifted right or left by
	    					// cubeBlendShift. The result must land in 0..15 to index BLEND_TABLE.
	    					this.blendFracU =
	    						this.faceU - (this.cubeU << this.appearance.cubeTexelShift) >> this.appearance.cubeBlendShift;
	    					this.blendFracV =
	    						this.faceV - (this.cubeV << this.appearance.cubeTexelShift) >> this.appearance.cubeBlendShift;
	    				} else {
	    					this.blendFracU =
	    						this.faceU - (this.cubeU << this.appearance.cubeTexelShift) << this.appearance.cubeBlendShift;
	    					this.blendFracV =
	    						this.faceV - (this.cubeV << this.appearance.cubeTexelShift) << this.appearance.cubeBlendShift;
	    				}

	    				this.faceMap = this.appearance.cubeFaces[this.faceIndex];
	    				// Inline bilinear blend per channel, using the same arithmetic as
	    				// interpolateTexel but with the BLEND_TABLE rows fetched once.
	    				this.tempR0 = this.faceMap.red[this.cubeV][this.cubeU] & 255;
	    				this.tempR2 =
	    					this.faceMap.red[this.cubeNextV][this.cubeU] & 255;
	    				this.weightRowU = BLEND_TABLE[this.blendFracU];
	    				this.weightRowV = BLEND_TABLE[this.blendFracV];
	    				this.blendTemp =
	    					this.tempR0 + this.weightRowU[(this.faceMap.red[this.cubeV][this.cubeNextU] & 255)
	    							- this.tempR0 + 255];
	    				this.resultR =
	    					this.blendTemp + this.weightRowV[this.tempR2
	    							+ this.weightRowU[(this.faceMap.red[this.cubeNextV][this.cubeNextU] & 255)
	    							- this.tempR2 + 255] - this.blendTemp + 255];
	    				this.tempR0 = this.faceMap.green[this.cubeV][this.cubeU] & 255;
	    				this.tempR2 = this.faceMap.green[this.cubeNextV][this.cubeU] & 255;
	    				this.blendTemp =
	    					this.tempR0 + this.weightRowU[(this.faceMap.green[this.cubeV][this.cubeNextU] & 255)
	    							- this.tempR0 + 255];
	    				this.resultG =
	    					this.blendTemp + this.weightRowV[this.tempR2
	    							+ this.weightRowU[(this.faceMap.green[this.cubeNextV][this.cubeNextU] & 255)
	    							- this.tempR2 + 255] - this.blendTemp + 255];
	    				this.tempR0 = this.faceMap.blue[this.cubeV][this.cubeU] & 255;
	    				this.tempR2 = this.faceMap.blue[this.cubeNextV][this.cubeU] & 255;
	    				this.blendTemp =
	    					this.tempR0 + this.weightRowU[(this.faceMap.blue[this.cubeV][this.cubeNextU] & 255)
	    							- this.tempR0 + 255];
	    				this.resultB =
	    					this.blendTemp + this.weightRowV[this.tempR2
	    							+ this.weightRowU[(this.faceMap.blue[this.cubeNextV][this.cubeNextU] & 255)
	    							- this.tempR2 + 255] - this.blendTemp + 255];
	    			} else {
	    					this.faceMap = this.appearance.cubeFaces[this.faceIndex];
	    					// Nearest texel: the 0..8190 coordinate shifted right by
	    					// environmentTexelShift.
	    					this.cubeU = this.faceU + 4095 >> this.appearance.environmentTexelShift;
	    					this.cubeV = this.faceV + 4095 >> this.appearance.environmentTexelShift;
	    					this.resultR = this.faceMap.red[this.cubeV][this.cubeU] & 255;
	    					this.resultG = this.faceMap.green[this.cubeV][this.cubeU] & 255;
	    					this.resultB = this.faceMap.blue[this.cubeV][this.cubeU] & 255;
	    			}
	    		} else {
	    			this.resultR = this.appearance.cubeColorRed;
	    			this.resultG = this.appearance.cubeColorGreen;
	    			this.resultB = this.appearance.cubeColorBlue;
	    		}
	    	} else if(this.appearance.sphereMapped) {
	    		if(this.appearance.environmentLighting) {
	    			// Scales x and y by 1024 ahead of the division by 16384 + z.
	    			this.scaledLightX = lightDirX << 10;
	      		this.scaledLightY = lightDirY << 10;
	      		// Nudges z when lightDirZ is -16384, so the divisor 16384 + z is never zero.
	      		if(16384 + lightDirZ == 0) {
	      			this.lightDirZ++;
	      		}
	      		// The shift binds last: (x * 1024 / (16384 + z) + 1024) >> (environmentTexelShift - 2).
	      		// Example: x = 0 gives 1024 >> (environmentTexelShift - 2).
	      		this.lightTexU =
	      			this.scaledLightX / (16384 + lightDirZ) + 1024 >> this.appearance.environmentTexelShift - 2;
	      		this.lightTexV =
	      			-(this.scaledLightY / (16384 + lightDirZ)) + 1024 >> this.appearance.environmentTexelShift - 2;
	    		} else {
	    			// u = x / m + 0.5, with m = 2·sqrt(x² + y² + (z + 1)²) on the unit direction,
	    			// scaled by environmentLastTexel; y is negated. Example: x = 0 gives half of
	    			// environmentLastTexel, truncated.
	    			float dirX = lightDirX / 16384.0F;
	        	float dirY = -lightDirY / 16384.0F;
	        	float dirZ = lightDirZ / 16384.0F;
	        	float norm = (float)Math.sqrt((dirX * dirX + dirY * dirY + (dirZ + 1.0F) * (dirZ + 1.0F))) * 2.0F;
	        	this.lightTexU = (int)((dirX / norm + 0.5F) * appearance.environmentLastTexel);
	        	this.lightTexV = (int)((dirY / norm + 0.5F) * appearance.environmentLastTexel);
	      	}

	      	// environmentLastTexel serves as the last valid index of the environment map.
	      	if(this.lightTexU < 0) {
	      		this.lightTexU = 0;
	      	} else if(this.lightTexU > this.appearance.environmentLastTexel) {
	      		this.lightTexU = this.appearance.environmentLastTexel;
	      	}

	      	if(this.lightTexV < 0) {
	      		this.lightTexV = 0;
	      	} else if(this.lightTexV > this.appearance.environmentLastTexel) {
	      		this.lightTexV = this.appearance.environmentLastTexel;
	      	}

	      	// Nearest texel of the sphere map, with no filtering.
	      	this.resultR = this.appearance.environmentMapData.red[this.lightTexV][this.lightTexU] & 255;
	      	this.resultG = this.appearance.environmentMapData.green[this.lightTexV][this.lightTexU] & 255;
	      	this.resultB = this.appearance.environmentMapData.blue[this.lightTexV][this.lightTexU] & 255;
	    	}

	    	if(this.appearance.environmentLighting) {
	    		// Environment lighting multiplies reflection, strength and start colour. Example:
	    		// 255 * 255 * 255 >> 16 gives 253.
	    		this.spareB = this.resultR * this.appearance.environmentStrengthRed * this.spareB >> 16;
	      	this.spareC = this.resultG * this.appearance.environmentStrengthGreen * this.spareC >> 16;
	      	this.spareD = this.resultB * this.appearance.environmentStrengthBlue * this.spareD >> 16;
	    	} else {
	    		if(this.appearance.hasSpecularMap) {
	    			// Scales the reflection by the unfiltered red texel of the specular map at
	    			// spotU and spotV; this extra 8-bit factor is why the shift is >> 16 rather
	    			// than >> 8.
	    			int opacity = this.appearance.specularMapData.red[this.spotV][this.spotU] & 255;
	    			this.resultR = this.resultR * this.appearance.environmentStrengthRed * opacity >> 16;
	    			this.resultG = this.resultG * this.appearance.environmentStrengthGreen * opacity >> 16;
	    			this.resultB = this.resultB * this.appearance.environmentStrengthBlue * opacity >> 16;
	    		} else {
	    			// Without a specular map, only the per-channel strength scales the reflection.
	    			this.resultR = this.resultR * this.appearance.environmentStrengthRed >> 8;
	    			this.resultG = this.resultG * this.appearance.environmentStrengthGreen >> 8;
	    			this.resultB = this.resultB * this.appearance.environmentStrengthBlue >> 8;
	    		}

	    		// Mode 0 adds the reflection and mode 1 multiplies it in; any other value leaves
	    		// the colour unchanged.
	    		if(this.appearance.environmentMode == 0) {
	    			this.spareB += this.resultR;
	    			this.spareC += this.resultG;
	    			this.spareD += this.resultB;
	    		} else if(this.appearance.environmentMode == 1) {
	    			this.spareB = this.resultR * this.spareB >> 8;
	    			this.spareC = this.resultG * this.spareC >> 8;
	    			this.spareD = this.resultB * this.spareD >> 8;
	    		}
	    	}
	    }

	    // The emissive colour is added after lighting and reflection, so translucency below blends
	    // it too.
	    if(this.appearance.hasEmissive) {
	    	this.spareB += this.appearance.emissiveRgb[0];
	    	this.spareC += this.appearance.emissiveRgb[1];
	    	this.spareD += this.appearance.emissiveRgb[2];
	    }

	    // Blends with the pixel already in the frame buffer at device.pendingCount.
	    if(this.appearance.translucent || this.appearance.hasOpacityMap) {
	    	int destColor = this.device.pixels[this.device.pendingCount];
	    	int alpha;

	    	if(this.appearance.translucent && this.appearance.hasOpacityMap) {
	    		// With both translucency and an opacity map, opacityLevel scales the map sample.
	    		// Example: level 255 and sample 128 give alpha 127, so a source of 200 over black
	    		// gives 127 * 200 >> 8 = 99.
	    		alpha = this.appearance.opacityLevel * this.alphaValue >> 8;
	    		int invBlend = 255 - alpha;
	    		this.spareB = 
	    			(invBlend * (destColor >> 16 & 255) >> 8)
	    			+  (alpha
	    			* this.spareB >> 8);
	    		this.spareC = 
	    			(invBlend *
	    			(destColor >> 8 & 255) >> 8) + 
	    			(alpha *
	    			this.spareC >> 8);
	    		this.spareD = 
	    			(invBlend *
	    			(destColor & 255) >> 8) + 
	    			(alpha *
	    			this.spareD >> 8);
	    	} else if(this.appearance.translucent) {
	    		// Translucency alone weights the destination by transparencyLevel and the source
	    		// by opacityLevel, each divided by 256.
	    		this.spareB = 
	    			(this.appearance.transparencyLevel *
	    			(destColor >> 16 & 255) >> 8) + 
	    			(this.appearance.opacityLevel *
	    			this.spareB >> 8);
	    		this.spareC = 
	    			(this.appearance.transparencyLevel *
	    			(destColor >> 8 & 255) >> 8) + 
	    			(this.appearance.opacityLevel *
	    			this.spareC >> 8);
	    		this.spareD = 
	    			(this.appearance.transparencyLevel *
	    			(destColor & 255) >> 8) + 
	    			(this.appearance.opacityLevel *
	    			this.spareD >> 8);
	    	} else if(this.appearance.hasOpacityMap) {
	    		// An opacity map alone weights the source by its sample and the destination by the
	    		// complement.
	    		this.spareB = (this.invAlpha * (destColor >> 16 & 255) >> 8) + (this.alphaValue * this.spareB >> 8);
	    		this.spareC = (this.invAlpha * (destColor >> 8 & 255) >> 8) + (this.alphaValue * this.spareC >> 8);
	    		this.spareD = (this.invAlpha * (destColor & 255) >> 8) + (this.alphaValue * this.spareD >> 8);
	    	}
	    }

	    // Sums of lights, specular, reflection and emissive can exceed 255, so each channel is
	    // clamped before packing.
	    if(this.spareB < 0) {
	    	this.spareB = 0;
	    } else if(this.spareB > 255) {
	    	this.spareB = 255;
	    }

	    if(this.spareC < 0) {
	    	this.spareC = 0;
	    } else if(this.spareC > 255) {
	    	this.spareC = 255;
	    }

	    if(this.spareD < 0) {
	    	this.spareD = 0;
	    } else if(this.spareD > 255) {
	    	this.spareD = 255;
	    }

	    // -16777216 is 0xFF000000, the opaque alpha; red goes to bits 16..23, green to 8..15 and
	    // blue to 0..7.
	    return -16777216 + (this.spareB << 16) + (this.spareC << 8) + this.spareD;
	  }
	}

	/**
	 * Installs the appearance for the triangles that follow, counting lights only when the
	 * material is active. Without a device nothing more happens. With a bound material, the
	 * eye-direction tables are rebuilt whenever the view size or the device's maximum field of
	 * view has changed since the last build.
	 */
	public void setNewAppearance(MultiAppearance newAppearance) {
	  this.appearance = newAppearance;
	  this.isLit = this.appearance.materialActive;
	  this.lightCount = isLit ? this.appearance.lightSourceCount : 0;
	  if(this.device == null) {
	    return;
	  }

	  if(this.appearance.materialBound) {
	  	// A size change forces both a rebuild and a reallocation of the tables.
	  	if(this.viewWidth != this.device.getWidth() || this.viewHeight != this.device.getHeight()) {
	      this.viewWidth = this.device.getWidth();
	      this.viewHeight = this.device.getHeight();
	      this.needsRebuild = true;
	    }

	    this.fieldOfView = this.device.getMaxFieldOfView();
	    if(this.fieldOfView != this.lastFieldOfView || this.needsRebuild) {
	      this.lastFieldOfView = this.fieldOfView;
	      // Focal length in pixels from the smaller half-extent. Example: 640 by 480 at a field of
	      // view of π/2 gives 240 / tan(π/4) = 240.
	      float focalLength = Math.min(viewWidth / 2.0F, viewHeight / 2.0F) / (float)Math.tan(lastFieldOfView / 2.0F);
	      // Allocated once per size, one entry per pixel.
	      if(normalTableX == null || needsRebuild) {
	        normalTableX = new int[viewWidth * viewHeight];
	        normalTableY = new int[viewWidth * viewHeight];
	        normalTableZ = new int[viewWidth * viewHeight];
	      }

	      // per-pixel unit view direction, in fixed point
	      float[] direction = new float[3];
	      int index = 0;

	      for(int row = 0; row < viewHeight; ++row) {
	      	for(int column = 0; column < viewWidth; ++column) {
	          // The ray through pixel (column, row), taken relative to the view centre at depth
	          // focalLength. Entries run row by row, width entries per row, which is the layout
	          // getPixelColor reads through device.pendingCount.
	          direction[0] = (float)column - (float)viewWidth / 2.0F + 0.4999F;
	          direction[1] = (float)row - (float)viewHeight / 2.0F + 0.4999F;
	          direction[2] = focalLength;
	          float lengthSquared = direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2];
	          // Normalised unless it is already of unit length or zero.
	          if(lengthSquared != 1.0F && lengthSquared > 0.0F) {
	            lengthSquared = 1.0F / (float)Math.sqrt(lengthSquared);
	            direction[0] *= lengthSquared;
	            direction[1] *= lengthSquared;
	            direction[2] *= lengthSquared;
	          }

	          // Stored with 16384 as one, so 1.0 becomes 16383 after the -1 and truncation; x is
	          // negated.
	          normalTableX[index] = -((int)(direction[0] * lightScale * 4.0F - 1.0F + 0.4999F));
	          normalTableY[index] = (int)(direction[1] * lightScale * 4.0F - 1.0F + 0.4999F);
	          normalTableZ[index] = (int)(direction[2] * lightScale * 4.0F - 1.0F + 0.4999F);
	          ++index;
	        }
	      }

	      // Cleared only after a full build, so a size change that comes between builds still
	      // forces reallocation.
	      this.needsRebuild = false;
	    }
	  }

	}

	public void stepLeftEdge(boolean flag) {
	  if(this.hasNormal) {
	  	this.normalMap.stepLeftEdge(flag);
	  }

	  if(this.hasTexCoord) {
	  	this.texCoord.stepLeftEdge(flag);
	  }

	}

	public void stepRightEdge(boolean flag) {
	  if(this.hasNormal) {
	  	this.normalMap.stepRightEdge(flag);
	  }

	  if(this.hasTexCoord) {
	  	this.texCoord.stepRightEdge(flag);
	  }

	}

	public void beginScanLine(int line) {
	  if(this.hasNormal) {
	  	this.normalMap.beginScanLine(line);
	  }

	  if(this.hasTexCoord) {
	  	this.texCoord.beginScanLine(line);
	  }

	}

	/**
	 * Keeps the array reference; cube-mapped shading reads elements 0..8 of it.
	 */
	public void setInvCTM(int[] matrix) {
	  this.invCTM = matrix;
	}

	/**
	 * Advances to the next pixel. texCoord steps first, so pixelX and pixelY hold its coordinates.
	 * The bump offsets must then reach normalMap before normalMap.nextPixel builds the normal.
	 * Always returns true.
	 */
	public boolean nextPixel(int flags) {

	  this.pixelFlag = (flags & 2) > 0;
	  if(this.hasTexCoord) {
	  	this.texCoord.stepPixel();
	  	this.pixelX = this.texCoord.texCoordOut[0];
	  	this.pixelY = this.texCoord.texCoordOut[1];
	  }

	  // The bump fractions written here are overwritten by any filtered map in getPixelColor, but
	  // they are used before that happens.
	  if(this.appearance.hasBumpMap) {
	  	if(this.appearance.bumpFilter) {
	      this.scaledFourthU = this.pixelX + this.appearance.bumpOffsetU - HALF_TEXEL_FIXED;
	      this.scaledFourthV = this.pixelY + this.appearance.bumpOffsetV - HALF_TEXEL_FIXED;
	      this.blendFracU = (this.scaledFourthU >> 12) - ((this.bumpU = this.scaledFourthU >> 16) << 4);
	      this.blendFracV = (this.scaledFourthV >> 12) - ((this.bumpV = this.scaledFourthV >> 16) << 4);
	      this.bumpU = this.appearance.bumpRepeatS ? this.wrapIndex(this.bumpU, this.texCoord.texWidthMinus1) : 
	          this.clamp(this.bumpU, this.texCoord.texWidthMinus1);
	      this.bumpV = this.appearance.bumpRepeatT ? this.wrapIndex(this.bumpV, this.texCoord.texHeightMinus1) : 
	          this.clamp(this.bumpV, this.texCoord.texHeightMinus1);
	      this.nextFourthU = 
	          this.appearance.bumpRepeatS ? this.wrapIndex(this.bumpU + 1, this.texCoord.texWidthMinus1) : 
	          this.clamp(this.bumpU + 1, this.texCoord.texWidthMinus1);
	      this.nextFourthV = this.appearance.bumpRepeatT ? this.wrapIndex(this.bumpV + 1, this.texCoord.texHeightMinus1) : 
	        this.clamp(this.bumpV + 1, this.texCoord.texHeightMinus1);
	      // Green and blue bump texels become offsets of twice their distance from 127, with green
	      // negated. Example: green 200 and blue 100 give -146 and -54.
	      this.normalMap.setOffset(
	        -(this.interpolateTexel(this.appearance.bumpMapData.green, this.bumpU, this.bumpV, this.nextFourthU, 
	        this.nextFourthV) - 127) << 1, this.interpolateTexel(this.appearance.bumpMapData.blue, this.bumpU, 
	        this.bumpV, this.nextFourthU, this.nextFourthV) - 127 << 1);
	    } else {
	        this.bumpU = this.pixelX + this.appearance.bumpOffsetU >> 16;
	        this.bumpV = this.pixelY + this.appearance.bumpOffsetV >> 16;
	        this.bumpU = this.appearance.bumpRepeatS ? 
	        		this.wrapIndex(this.bumpU, this.texCoord.texWidthMinus1) : 
	            this.clamp(this.bumpU, this.texCoord.texWidthMinus1);
	        this.bumpV = this.appearance.bumpRepeatT ? 
	        		this.wrapIndex(this.bumpV, this.texCoord.texHeightMinus1) : 
	            this.clamp(this.bumpV, this.texCoord.texHeightMinus1);
	      this.normalMap.setOffset(
	        -((this.appearance.bumpMapData.green[this.bumpV][this.bumpU] & 255) - 127) << 1, 
	        (this.appearance.bumpMapData.blue[this.bumpV][this.bumpU] & 255) - 127 << 1);
	    }
	  }

	  // Must follow setOffset so that this pixel's bump offset is applied.
	  if(this.hasNormal){
	  	this.normalMap.nextPixel(flags);
	  }

	  return true;
	}
	
	/**
	 * The device is given to normalMap as well as to this cascade.
	 */
	public void setDevice(S3DRenderDevice device) {
		normalMap.setDevice(device);
		super.setDevice(device);
	}

}
