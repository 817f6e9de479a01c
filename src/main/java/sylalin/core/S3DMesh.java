package sylalin.core;

import java.util.Vector;

import sylalin.core.awt.RenderCallback;
import sylalin.core.awt.RenderDevice;
import sylalin.core.geom.Color2;
import sylalin.core.geom.Matrix4;
import sylalin.core.geom.Point3;
import sylalin.core.geom.Vertex;
import sylalin.math.MatUtil;

public abstract class S3DMesh extends Mesh {
	/** counter-clockwise winding */
	public final BooleanField ccw = new BooleanField(this, "ccw", 0, true);
	public final BooleanField solid = new BooleanField(this, "solid", 0, true);
	public final NodeField coord = new NodeField(this, "coord", 8, null);
	public final IntArrayField coordIndex = new IntArrayField(this, "coordIndex", 18, new int[0]);
	public final NodeField color = new NodeField(this, "color", 7, null);
	public final IntArrayField colorIndex = new IntArrayField(this, "colorIndex", 18, new int[0]);
	public final BooleanField colorPerVertex = new BooleanField(this, "colorPerVertex", 0, true);
	
	protected Triangle[] faces;
	//triangle data
	protected Point3[] vertices;
	protected Triangle[][] facesByVertex;
	//rendering optimization data
	protected Vertex[] vertexColors;
	
	protected FloatArrayField texCoords;
	
	protected boolean useLighting;
	
	protected boolean geometryValid;
	protected boolean lit;

	//temporary data to avoid memory allocations
	boolean[] outside = new boolean[3];
	/**
	 * outside and clipDistances describe the current plane only; each recursion level overwrites
	 * them.
	 */
	float[] clipDistances = new float[3];

	/**
	 * Reused by every clip of this mesh, so two triangles of one mesh cannot be clipped at the
	 * same time. clipStack holds three distances per pending split.
	 */
	float[] clipStack = new float[200];
	int clipStackTop = 0, clipIndexTop = 0;
	float[] scratchFloats = new float[200];
	int[] scratchInts = new int[200];
	Vertex[] clipVertexTemp = new Vertex[3];

	public S3DMesh() {
		texCoords = null;
		vertexColors = new Vertex[3];
	}

	/*
	 * Builds a flat array of floats containing consecutive RGB triplets.
	 */
	float[] buildColors() {
		return ColorArrays.build(this, colorData);
	}

	private float[] matrixTmp4 = new float[12];
	private float[] matrixTmp3 = new float[9];
	Matrix4 matrixStack = new Matrix4();

	private Color2 colorAccum = new Color2();

	protected float[] colorData;
	protected boolean colorsValid;
	protected boolean facesValid;
	protected boolean normalsValid;
	protected boolean perVertexColors;
	protected boolean hasColorArray;
	/** Set when the colour array must be built again. */
	protected boolean colorsDirty;

	/** Local bounds: the min and max of the vertices, null when there are none. */
	protected void updateBounds(DefaultRenderer renderer) {
		if (vertices == null || vertices.length == 0) {
			bboxMin = bboxMax = null;
			return;
		}
		float[] min = { vertices[0].x, vertices[0].y, vertices[0].z };
		float[] max = { vertices[0].x, vertices[0].y, vertices[0].z };
		int i = vertices.length;
		while (--i > 0) {
			min[0] = Math.min(min[0], vertices[i].x);
			min[1] = Math.min(min[1], vertices[i].y);
			min[2] = Math.min(min[2], vertices[i].z);
			max[0] = Math.max(max[0], vertices[i].x);
			max[1] = Math.max(max[1], vertices[i].y);
			max[2] = Math.max(max[2], vertices[i].z);
		}
		bboxMin = min;
		bboxMax = max;
	}

	/**
	 * Transforms each face's model-space coords into its view-space vertices. A vertex shared by
	 * several faces is transformed once per face.
	 */
	protected void applyTransform(DefaultRenderer renderer) {
		int j, i;

		if (vertices == null || vertices.length <= 0) {
			return;
		}

		// The view matrix is read as 12 floats in four groups of three. Each group goes to offset
		// 0, 4, 8 or 12 of the 4x4 values, leaving values[3], [7], [11] and [15] as they were.
		float[] mat = renderer.getViewMatrix();
		if (mat == null) {
			return;
		}

		//copy the model view matrix to the work matrix
		System.arraycopy(mat, 0, matrixStack.values, 0, 3);
		System.arraycopy(mat, 3, matrixStack.values, 4, 3);
		System.arraycopy(mat, 6, matrixStack.values, 8, 3);
		System.arraycopy(mat, 9, matrixStack.values, 12, 3);
		
		//transform the vertices of the faces
		j = faces.length;
		// faces must be non-null whenever vertices is non-empty.
		while (--j >= 0) {
			i = 3;
			while (--i >= 0) {
				matrixStack.transform(faces[j].coords[i], faces[j].vertices[i]);
			}
		}
	}

	/**
	 * Lights one face from ColorMap.lights, whose entries must all be DirectionalLight, and writes
	 * the packed ARGB into attribute slot 0 of each corner. The normal is viewNormal (the view-space
	 * face normal from transformNormals), or viewCornerNormals when smooth.
	 */
	void lightFace(Triangle f, boolean hasMaterial) {

		// With hasMaterial this path reads materials[i], so the face needs three materials here.
		if (f.smooth || f.perCornerMaterials) {
			int i = 3;
			while (--i >= 0) {

				//compute shading
				colorAccum.alpha = f.materials[0].alpha;
				colorAccum.blue = 0;
				colorAccum.green = 0;
				colorAccum.red = 0;

				Point3 normal = f.smooth ? f.viewCornerNormals[i] : f.viewNormal;

				int k = ColorMap.lights.size();
				while (--k >= 0) {
					DirectionalLight light = (DirectionalLight) ColorMap.lights.elementAt(k);
					if (light.on.value && light.intensity.value > 0) {
						// Faces not front facing flip the sign, so frontFacing from updateBackFacing
						// chooses which side is lit. Only positive terms add light.
						float alpha = -(normal.x * light.viewDirection[0]) - (normal.y * light.viewDirection[1]) - (normal.z * light.viewDirection[2]);
						if (!f.frontFacing) {
							alpha = -alpha;
						}
						if (alpha > 0) {
							colorAccum.red += (hasMaterial ? f.materials[i].red : 1.0f) * light.scaledColor[0] * alpha;
							colorAccum.green += (hasMaterial ? f.materials[i].green : 1.0f) * light.scaledColor[1] * alpha;
							colorAccum.blue += (hasMaterial ? f.materials[i].blue : 1.0f) * light.scaledColor[2] * alpha;
						}
					}
				}

				//compute the final color
				colorAccum.clamp();
				f.vertices[i].setAttribute(colorAccum.toArgb(), 0);
			}
		} else {
			colorAccum.alpha = f.materials[0].alpha;
			colorAccum.blue = 0;
			colorAccum.green = 0;
			colorAccum.red = 0;

			Point3 normal = f.viewNormal;

			int k = ColorMap.lights.size();
			while (--k >= 0) {
				DirectionalLight light = (DirectionalLight) ColorMap.lights.elementAt(k);
				if (light.on.value && light.intensity.value > 0) {
					float alpha = -(normal.x * light.viewDirection[0]) - (normal.y * light.viewDirection[1]) - (normal.z * light.viewDirection[2]);
					if (!f.frontFacing) {
						alpha = -alpha;
					}
					if (alpha > 0) {
						colorAccum.red += (hasMaterial ? f.materials[0].red : 1.0f) * light.scaledColor[0] * alpha;
						colorAccum.green += (hasMaterial ? f.materials[0].green : 1.0f) * light.scaledColor[1] * alpha;
						colorAccum.blue += (hasMaterial ? f.materials[0].blue : 1.0f) * light.scaledColor[2] * alpha;
					}
				}
			}

			//compute the final color
			colorAccum.clamp();
			int argb = colorAccum.toArgb();
			f.vertices[0].setAttribute(argb, 0);
			f.vertices[1].setAttribute(argb, 0);
			f.vertices[2].setAttribute(argb, 0);
		}
	}

	/**
	 * Builds facesByVertex and, for each face corner, the other faces sharing that vertex
	 * (neighbors) and that vertex's corner slot in each of them (neighborIndices). It then picks
	 * one adjacentTriangles entry per edge.
	 */
	protected void buildAdjacency() {
		if (faces == null || faces.length == 0 || vertices == null || vertices.length == 0) {
			return;
		}
		
		//count the faces using each vertex
		int[] usageCount = new int[vertices.length];
		int j = faces.length;
		while (--j >= 0) {
			usageCount[faces[j].coordIndex0]++;
			usageCount[faces[j].coordIndex1]++;
			usageCount[faces[j].coordIndex2]++;
		}
		j = faces.length;
		while (--j >= 0) {
			// Each corner's list leaves out the face itself, hence count minus one. A face that
			// repeats a vertex index is counted twice but skipped both times, leaving a null slot;
			// the null test further down covers this.
			faces[j].neighbors = new Triangle[][] {
				new Triangle[usageCount[faces[j].coordIndex0] - 1],
				new Triangle[usageCount[faces[j].coordIndex1] - 1],
				new Triangle[usageCount[faces[j].coordIndex2] - 1]
			};
			faces[j].neighborIndices = new int[][] {
				new int[usageCount[faces[j].coordIndex0] - 1],
				new int[usageCount[faces[j].coordIndex1] - 1],
				new int[usageCount[faces[j].coordIndex2] - 1]
			};
		}
		facesByVertex = new Triangle[vertices.length][];
		int[] addIndex = new int[vertices.length];
		int i = vertices.length;
		while (--i >= 0) {
			facesByVertex[i] = new Triangle[usageCount[i]];
		}
		
		j = faces.length;
		while (--j >= 0) {
			facesByVertex[faces[j].coordIndex0][addIndex[faces[j].coordIndex0]++] = faces[j];
			facesByVertex[faces[j].coordIndex1][addIndex[faces[j].coordIndex1]++] = faces[j];
			facesByVertex[faces[j].coordIndex2][addIndex[faces[j].coordIndex2]++] = faces[j];
		}
		
		//find the adjacent triangles given the vertices
		i = vertices.length;
		while (--i >= 0) {
			Triangle[] vertexFaces = facesByVertex[i];
			j = vertexFaces.length;
			while (--j >= 0) {
				Triangle face1 = vertexFaces[j];
				// If the index appears in more than one corner, the later slot wins.
				int index1 = 0;
				if (i == face1.coordIndex1) {
					index1 = 1;
				}
				if (i == face1.coordIndex2) {
					index1 = 2;
				}
				int addk = 0;
				int k = 0;
				while (k < vertexFaces.length) {
					if (face1 != vertexFaces[k]) {
						int index2 = 0;
						if (i == vertexFaces[k].coordIndex1) {
							index2 = 1;
						}
						if (i == vertexFaces[k].coordIndex2) {
							index2 = 2;
						}
						face1.neighbors[index1][addk] = vertexFaces[k];
						face1.neighborIndices[index1][addk] = index2;
						addk++;
					}
					k++;
				}
			}
		}
		
		j = faces.length;
		while (--j >= 0) {
			Triangle face1 = faces[j];
			
			// for each edge
			face1.adjacentTriangles = new Triangle[3];
			int k = 0;
			int ki1 = 0;
			do {
				Point3 coord2 = null;
				ki1 = k + 1;
				if (ki1 > 2) {
					ki1 = 0;
				}
				coord2 = face1.coords[ki1];
				
				// look for a face at corner k that also holds the edge's other corner
				face1.adjacentTriangles[k] = null;
				i = 0;
				while (i < face1.neighbors[k].length) {
					Triangle face2 = face1.neighbors[k][i];
					if (face2 != null) {
						// if shared vertex is found
						ki1 = 3;
						while (--ki1 >= 0) {
							if (coord2 == face2.coords[ki1]) {
								// store the neighbor as the edge's adjacent face
								face1.adjacentTriangles[k] = face2;
								break;
							}
						}
					}
					i++;
				}
				k++;
			} while (k < 3);
		}
	}

	/**
	 * Writes the view-space face normal into viewNormal and, when smooth, the cornerNormals
	 * into viewCornerNormals. Only faces[0].smooth is checked, so all faces are expected to share that
	 * flag.
	 */
	protected void transformNormals(DefaultRenderer renderer) {
		if (faces == null || faces.length < 1) {
			return;
		}

		float[] modelViewMatrix = renderer.getViewMatrix();
		
		boolean inverted = false, scaled = false;
		inverted = renderer.isTransformPending() || renderer.isLightingPending();

		float[] mat = null;

		// While a transform or lighting change is pending, the 3x3 part of the inverted view
		// matrix is used and the results are renormalized.
		if (inverted) {
			MatUtil.setIdentity(matrixTmp4);
			MatUtil.invert(modelViewMatrix, matrixTmp4);
			MatUtil.extract3x3(matrixTmp4, matrixTmp3);
			mat = matrixTmp3;
		} else {
			mat = modelViewMatrix;

			//test for unit orthogonality
			float l1 = mat[0] * mat[0] + mat[1] * mat[1] + mat[2] * mat[2];
			// The tolerance of 0.05 applies to squared row lengths. A uniform scale of 2 gives 4
			// and forces renormalizing; 1.02 gives about 1.04 and does not.
			if (Math.abs(1 - l1) > 0.05) {
				scaled = true;
			}
			float l2 = mat[3] * mat[3] + mat[4] * mat[4] + mat[5] * mat[5];
			if (Math.abs(1 - l2) > 0.05) {
				scaled = true;
			}
			float l3 = mat[6] * mat[6] + mat[7] * mat[7] + mat[8] * mat[8];
			if (Math.abs(1 - l3) > 0.05) {
				scaled = true;
			}
		}

		int j = faces.length;
		while (--j >= 0) {
			float normx = faces[j].normal.x;
			float normy = faces[j].normal.y;
			float normz = faces[j].normal.z;

			faces[j].viewNormal.x = normx * mat[0] + normy * mat[3] + normz * mat[6];
			faces[j].viewNormal.y = normx * mat[1] + normy * mat[4] + normz * mat[7];
			faces[j].viewNormal.z = normx * mat[2] + normy * mat[5] + normz * mat[8];
			if (inverted || scaled) {
				faces[j].viewNormal.normalize();
			}
		}

		if (faces[0].smooth) {
			j = faces.length;
			while (--j >= 0) {
				int k = 3;
				while (--k >= 0) {
					float normx = faces[j].cornerNormals[k].x;
					float normy = faces[j].cornerNormals[k].y;
					float normz = faces[j].cornerNormals[k].z;

					faces[j].viewCornerNormals[k].x = normx * mat[0] + normy * mat[3] + normz * mat[6];
					faces[j].viewCornerNormals[k].y = normx * mat[1] + normy * mat[4] + normz * mat[7];
					faces[j].viewCornerNormals[k].z = normx * mat[2] + normy * mat[5] + normz * mat[8];
					if (inverted || scaled) {
						faces[j].viewCornerNormals[k].normalize();
					}
				}
			}
		}
	}

	/* evaluate shading and color for each vertex */
	protected void applyVertexColor(Triangle face,
		boolean smooth, boolean textured,
		float[] backupColor, int backupColorIndex,
		float alpha,
		int index1) {
		
		// Attribute slot 1 always receives backupColorIndex. Slot 0 receives the packed color,
		// except for lit textured faces, which store materials for lightFace and leave slot 0
		// alone.
		face.vertices[0].setAttribute(backupColorIndex, 1);
		face.vertices[1].setAttribute(backupColorIndex, 1);
		face.vertices[2].setAttribute(backupColorIndex, 1);

		//use flat coloring
		if (!smooth && !perVertexColors) {
			// Runs only when smooth and perVertexColors are both false; smooth set to true
			// goes to the three-material branch. perCornerMaterials = false tells lightFace to use
			// materials[0] alone.
			face.perCornerMaterials = false;
			//get the material for lit textured meshes
			if (textured && lit) {
				// Materials are reallocated only when their count does not fit, so an array of the
				// right size is reused across calls.
				if (face.materials == null || face.materials.length != 1) {
					face.materials = new Color2[] { new Color2() };
				}
				face.materials[0].alpha = alpha;

				//get color data
				face.materials[0].red = hasColorArray ? colorData[index1] : backupColor[0];
				face.materials[0].green = hasColorArray ? colorData[index1 + 1] : backupColor[1];
				face.materials[0].blue = hasColorArray ? colorData[index1 + 2] : backupColor[2];

				return;
			}
			if (textured && !lit) {
				//non-lit meshes are full black
				face.vertices[0].setAttribute(0xff000000, 0);
				face.vertices[1].setAttribute(0xff000000, 0);
				face.vertices[2].setAttribute(0xff000000, 0);

				return;
			}
			
			//no texture
			int argb = 0xffffffff;

			//get color data
			if (hasColorArray) {
				// Components must lie in 0..1. They are added, not ORed, so a value above 1 spills
				// into the next channel. Example: (1, 0.5, 0) gives 0xff000000 + (255 << 16) +
				// (127 << 8) = 0xffff7f00.
				argb = 0xff000000 +
				((int) (colorData[index1] * 255) << 16) +
				((int) (colorData[index1 + 1] * 255) << 8) +
				((int) (colorData[index1 + 2] * 255));
			}

			face.vertices[0].setAttribute(argb, 0);
			face.vertices[1].setAttribute(argb, 0);
			face.vertices[2].setAttribute(argb, 0);

		} 
		
		//use per vertex colors
		else {
			
			// perCornerMaterials = true tells lightFace to read materials[i] for each corner.
			face.perCornerMaterials = true;
			//get the material for lit textured meshes
			if (textured && lit) {
				if (face.materials == null || face.materials.length != 3) {
					face.materials = new Color2[] { new Color2(), new Color2(), new Color2() };
				}
				face.materials[2].alpha = alpha;
				face.materials[1].alpha = alpha;
				face.materials[0].alpha = alpha;
				
				// Here index1 points at nine floats: three RGB triplets for corners 0, 1 and 2.
				if (perVertexColors) {
					//get color data
					face.materials[0].red = colorData[index1];
					face.materials[0].green = colorData[index1 + 1];
					face.materials[0].blue = colorData[index1 + 2];

					face.materials[1].red = colorData[index1 + 3];
					face.materials[1].green = colorData[index1 + 4];
					face.materials[1].blue = colorData[index1 + 5];

					face.materials[2].red = colorData[index1 + 6];
					face.materials[2].green = colorData[index1 + 7];
					face.materials[2].blue = colorData[index1 + 8];
				} else {
					
					// use the single available color, or otherwise the backup color
					if (hasColorArray) {
						face.materials[2].red = 
							face.materials[1].red = 
							face.materials[0].red = colorData[index1];
						face.materials[2].green = 
							face.materials[1].green = 
							face.materials[0].green = colorData[index1 + 1];
						face.materials[2].blue = 
							face.materials[1].blue = 
							face.materials[0].blue = colorData[index1 + 2];
					} else {
						face.materials[2].red = 
							face.materials[1].red = 
							face.materials[0].red = backupColor[0];
						face.materials[2].green = 
							face.materials[1].green = 
							face.materials[0].green = backupColor[1];
						face.materials[2].blue = 
							face.materials[1].blue = 
							face.materials[0].blue = backupColor[2];
					}
				}
				return;
			}
			if (textured && !lit) {
				//non-lit meshes are full black
				face.vertices[0].setAttribute(0xff000000, 0);
				face.vertices[1].setAttribute(0xff000000, 0);
				face.vertices[2].setAttribute(0xff000000, 0);

				return;
			}
			
			if (perVertexColors) {
					
				int argb;
				int k = 9;

				//get the color data
				int i = 3;
				while (--i >= 0) {
					argb = 0xff000000;

					// k counts down from 9, so corner i reads blue, green and red from index1 + 3i
					// + 2, + 1 and + 0. For example, corner 2 uses index1 + 8, 7 and 6.
					argb += (int) (colorData[--k + index1] * 255);
					argb += (int) (colorData[--k + index1] * 255) << 8;
					argb += (int) (colorData[--k + index1] * 255) << 16;
					
					face.vertices[i].setAttribute(argb, 0);
				}
			} else {
				
				int argb = 0xffffffff;
				if (hasColorArray) {
					argb = 0xff000000 +
						((int) (colorData[index1] * 255) << 16) +
						((int) (colorData[index1 + 1] * 255) << 8) +
						((int) (colorData[index1 + 2] * 255));
				}
					
				face.vertices[0].setAttribute(argb, 0);
				face.vertices[1].setAttribute(argb, 0);
				face.vertices[2].setAttribute(argb, 0);
			}
		}
	}

	protected boolean computeFaceNormals() {
		if (faces == null || faces.length == 0 || vertices == null) {
			return false;
		}
		
		float[] normal = new float[3];
		
		int j = faces.length;
		while (--j >= 0) {
			float x0 = vertices[faces[j].coordIndex0].x;
			float y0 = vertices[faces[j].coordIndex0].y;
			float z0 = vertices[faces[j].coordIndex0].z;
			
			float x1 = vertices[faces[j].coordIndex1].x - x0;
			float y1 = vertices[faces[j].coordIndex1].y - y0;
			float z1 = vertices[faces[j].coordIndex1].z - z0;
			
			float x2 = vertices[faces[j].coordIndex2].x - x0;
			float y2 = vertices[faces[j].coordIndex2].y - y0;
			float z2 = vertices[faces[j].coordIndex2].z - z0;

			// Cross product (v1 - v0) x (v2 - v0); its direction follows the corner order chosen
			// in buildFaces.
			normal[0] = y1 * z2 - y2 * z1;
			normal[1] = -x1 * z2 + x2 * z1;
			normal[2] = x1 * y2 - x2 * y1;

			//normalized 
			if (!(MatUtil.normalize(normal) > 0)) {
				//zero area! just set something
				normal[0] = 0;
				normal[1] = 0;
				normal[2] = 1;
			}
			
			// normal and viewNormal are created together, so a non-null normal implies a viewNormal
			// exists.
			if (faces[j].normal == null) {
				faces[j].normal = new Point3();
				faces[j].viewNormal = new Point3();
			}
			faces[j].normal.x = normal[0];
			faces[j].normal.y = normal[1];
			faces[j].normal.z = normal[2];
			// Plane offset d such that n·p + d = 0 for every point p of the face, taken at v0.
			faces[j].normalOffset = -(normal[0] * x0) - (normal[1] * y0) - (normal[2] * z0);
			
			// Absolute values are taken in place after normal was copied to the face. Ties keep
			// the lower axis because the tests are strict. Example: (0.1, -0.9, 0.3) makes y
			// dominant, so axes 0 and 2 are kept.
			int primary = 0;
			int i = 3;
			while (--i >= 0) {
				if (normal[i] < 0) {
					normal[i] = -normal[i];
				}
			}
			float max = normal[0];
			if (normal[1] > max) {
				primary = 1;
				max = normal[1];
			}
			if (normal[2] > max) {
				primary = 2;
				max = normal[2];
			}

			// store the two axes left after dropping the dominant one
			faces[j].projectionAxes[0] = (primary == 0 ? 1 : 0);
			faces[j].projectionAxes[1] = (primary == 2 ? 1 : 2);
		}
		return true;
	}

	/**
	 * Requires adjacentTriangles from buildAdjacency and frontFacing from updateBackFacing. An edge of
	 * a front facing face is visible unless its adjacent face is also front facing; back faces show no
	 * edges.
	 */
	protected void computeEdgeFlags() {
		int j = faces.length;
		while (--j >= 0) {
			// for each triangle, check the opposite edge of each vertex

			if (faces[j].frontFacing) {
				int i = 3;
				while (--i >= 0) {
					faces[j].edgeVisible[i] = false;
					
					if (faces[j].adjacentTriangles[i] != null && faces[j].adjacentTriangles[i].frontFacing) {
						continue;
					}
					faces[j].edgeVisible[i] = true;
				}
			} else {
				faces[j].edgeVisible[2] = faces[j].edgeVisible[1] = faces[j].edgeVisible[0] = false;
			}
		}
	}


	/*
	 * Builds the faces array, one face per triangle. Be sure that vertices is
	 * not null or the method will return false.
	 * 
	 * @param indices
	 *            the coordIndex array.
	 * @param invert
	 *            selects the vertex order of each built triangle.
	 */
	protected boolean buildFaces(int[] indices, boolean invert) {
		if (indices == null || vertices == null) {
			return false;
		}
		
		//new triangle vector
		Vector tmp = new Vector();
		Triangle t0, tn;
		//group counter
		int group = 0;
		
		//triangle loop
		int i = 0;
		// Fan triangulation of each polygon ended by -1: corners a, b, c, d give (a, b, c) and (a,
		// c, d). With invert false the last two corners are swapped, so [0, 1, 2, 3, -1] gives (0,
		// 2, 1) and (0, 3, 2); with invert true it gives (0, 1, 2) and (0, 2, 3).
		while (i < indices.length) {
			if (i + 2 >= indices.length || indices[i] == -1 || indices[i + 1] == -1 || indices[i + 2] == -1) {
				++i;
				continue; //invalid indices
			}
			
			t0 = new Triangle();
			t0.coordIndex0 = indices[i];
			t0.coordIndex1 = indices[i + (invert ? 1 : 2)];
			t0.coordIndex2 = indices[i + (invert ? 2 : 1)];
			
			t0.coords[0] = vertices[t0.coordIndex0];
			t0.coords[1] = vertices[t0.coordIndex1];
			t0.coords[2] = vertices[t0.coordIndex2];
			// triangleIndex is the face's position in faces. polygon receives the polygon
			// counter, which is shared by all triangles of one polygon.
			t0.triangleIndex = tmp.size();
			t0.polygon = group;
			tmp.addElement(t0);
			 
			//get the other faces of the polygon
			int j = i;
			while (++i < indices.length) {
				
				//check for polygon ending
				if (indices[i] == -1) {
					break;
				}
				
				//check for invalid indices
				if ((i + 2 >= indices.length) || indices[i + 1] == -1 || indices[i + 2] == -1) {
					// Positions whose next two indices run past the end or hit -1 yield no
					// triangle; the loop moves on to the -1 that ends the polygon.
					continue;
				}
				
				tn = new Triangle();
				tn.coordIndex0 = indices[j];
				tn.coordIndex1 = indices[i + (invert ? 1 : 2)];
				tn.coordIndex2 = indices[i + (invert ? 2 : 1)];
				
				tn.coords[0] = vertices[tn.coordIndex0];
				tn.coords[1] = vertices[tn.coordIndex1];
				tn.coords[2] = vertices[tn.coordIndex2];
				tn.triangleIndex = tmp.size();
				tn.polygon = group;
				tmp.addElement(tn);
			}
			// Steps over the -1 that ended the polygon.
			++i;
			++group;
		}
		
		//rebuild face array
		faces = new Triangle[tmp.size()];
		tmp.copyInto(faces);
		
		return true;
	}


		/**
		 * Fills cornerNormals with per-corner normals, each averaging the face normal with those of
		 * other faces sharing the vertex. With smooth false, only faces whose unit normals have a
		 * dot above the threshold are blended; a dot of 0.5 means less than 60 degrees apart.
		 * Requires normal from computeFaceNormals and facesByVertex from buildAdjacency.
		 */
		protected boolean smoothNormals(boolean smooth, double dot) {
			if (faces == null || faces.length == 0 || vertices == null) {
				return false;
			}
			
			//allocate normal vectors
			int j = faces.length;
			while (--j >= 0) {
				// Only cornerNormals[0] is checked; cornerNormals and viewCornerNormals are replaced together as
				// three-point arrays.
				if (faces[j].cornerNormals[0] == null) {
					faces[j].cornerNormals = new Point3[] { new Point3(), new Point3(), new Point3() };
					faces[j].viewCornerNormals = new Point3[] { new Point3(), new Point3(), new Point3() };
				}
				int k = 3;
				while (--k >= 0) {
					faces[j].normal.copyTo(faces[j].cornerNormals[k]);
					faces[j].normalCounts[k] = 1;
				}
			}
			
			//construct the normals
			j = facesByVertex.length;
			while (--j >= 0) {
				Triangle[] tupleFaces = facesByVertex[j];
				if (tupleFaces == null || tupleFaces.length <= 0) {
					continue;
				}
				
				// Starting at length - 2 pairs each face once with every later face; the last face
				// takes part only as t2.
				int i = tupleFaces.length - 1;
				while (--i >= 0) {
					Triangle t1 = tupleFaces[i];
					
					int tupleIndex = 0;
					// If the vertex appears in two corners, the first matching corner wins here.
					if (t1.coordIndex1 == j) {
						tupleIndex = 1;
					} else if (t1.coordIndex2 == j) {
						tupleIndex = 2;
					}
					
					Point3 n1 = t1.normal;
					int m = i + 1;
					while (m < tupleFaces.length) {
						Triangle t2 = tupleFaces[m];
						
						int tupleIndex2 = 0;
						if (t2.coordIndex1 == j) {
							tupleIndex2 = 1;
						} else if (t2.coordIndex2 == j) {
							tupleIndex2 = 2;
						}
						
						Point3 n2 = t2.normal;
						if (smooth || (n1.dot(n2) > dot)) {
							t1.cornerNormals[tupleIndex].add(n2);
							t1.normalCounts[tupleIndex]++;
							t2.cornerNormals[tupleIndex2].add(n1);
							t2.normalCounts[tupleIndex2]++;
						}
						m++;
					}
				}
			}
			
			j = faces.length;
			while (--j >= 0) {
				int k = 3;
				while (--k >= 0) {
					// A corner with no blended neighbor keeps the unit face normal.
					if (faces[j].normalCounts[k] > 1) {
						faces[j].cornerNormals[k].divide(faces[j].normalCounts[k]);
						faces[j].cornerNormals[k].normalize();
					}
				}
			}

			return true;
		}


	protected void updateBackFacing() {
		int j = faces.length;
		while (--j >= 0) {
			// frontFacing is set when the dot of the view-space face normal and the first view-space
			// vertex is below 1e-5; transformNormals and applyTransform must have run first.
			faces[j].frontFacing = (faces[j].viewNormal.dot(faces[j].vertices[0])) < 0.00001f;
		}
	}
	
	
	/** clip the triangle against the view volume and render it */
	protected void clipAndRender(Matrix4 matrix, RenderDevice driver, int style, int pass, Vertex[] vs, int triangleIndex, RenderCallback callback) {
		
		//trivial clipping
		boolean trivial = false;
		// The triangle is dropped only when all three vertices have z below getFar(). Triangles
		// only partly past that limit are not cut there, since clipPolygon has no far plane.
		for (int i = 3; --i >= 0; ) {
			outside[i] = vs[i].z < driver.getFar();
		}
		
		trivial = (outside[0] ? 1 : 0) + (outside[1] ? 1 : 0) + (outside[2] ? 1 : 0) == 3;
		if (trivial) {
			return;
		}
		
		//do actual clipping
		clipStackTop = 0;
		clipIndexTop = 0;
		clipPolygon(matrix, driver, style, pass, vs, triangleIndex, PLANE_Z, callback);
	}

	/**
	 * Clips vs against one frustum plane per recursion level, starting at the near plane, and
	 * submits each surviving piece once plane reaches 6. Vertices moved for a split are restored
	 * from scratchFloats and scratchInts after each recursive call.
	 */
	void clipPolygon(Matrix4 matrix, RenderDevice driver, int style, int pass, Vertex[] vs, int triangleIndex, int plane, RenderCallback callback) {
		//plane: 1=near; 2=left; 3=bottom; 4=right; 5=top; 6=render
		if (plane == 6) { // all planes done
			
			// When bit 0x200 of triangleIndex is set, copies are projected and submitted so vs
			// keeps its view-space values; otherwise vs itself is overwritten with projected
			// values.
			if ((triangleIndex & 0x200) > 0) {
				clipVertexTemp[0] = vs[0].duplicate();
				clipVertexTemp[1] = vs[1].duplicate();
				clipVertexTemp[2] = vs[2].duplicate();
				driver.projectVertices(clipVertexTemp, clipVertexTemp, 3);
				driver.submitPrimitive(style, pass, clipVertexTemp, triangleIndex, callback);
			}
			else {
				driver.projectVertices(vs, vs, 3);
				driver.submitPrimitive(style, pass, vs, triangleIndex, callback);
			}
			return;
		}
		
		// compute intersection state for current plane
		int i = 3;
		while (--i >= 0) {
			// for each line segment (ik, curr)
			
			//special case, near plane
			if (plane == PLANE_Z) {
				// The near distance is near minus z; a vertex counts as outside when it is below
				// 1e-5, so a vertex lying exactly on the near plane is outside too.
				clipDistances[i] = -(vs[i].z - driver.getNear());
				outside[i] = clipDistances[i] < 0.00001f;
			} 
			
			// for all other clip planes
			else {
				// The side and vertical planes allow a margin of 1e-6, so vertices just across the
				// plane still count as inside.
				if (plane == PLANE_X_POS) {
					clipDistances[i] = ColorMap.sideNormalX * vs[i].x - ColorMap.sideNormalZ * vs[i].z;
					outside[i] = clipDistances[i] + 0.000001f < 0;
				}
				if (plane == PLANE_X_NEG) {
					clipDistances[i] = -ColorMap.sideNormalX * vs[i].x - ColorMap.sideNormalZ * vs[i].z;
					outside[i] = clipDistances[i] + 0.000001f < 0;
				}
				if (plane == PLANE_Y_POS) {
					clipDistances[i] = ColorMap.verticalNormalY * vs[i].y - ColorMap.verticalNormalZ * vs[i].z;
					outside[i] = clipDistances[i] + 0.000001f < 0;
				}
				if (plane == PLANE_Y_NEG) {
					clipDistances[i] = -ColorMap.verticalNormalY * vs[i].y - ColorMap.verticalNormalZ * vs[i].z;
					outside[i] = clipDistances[i] + 0.000001f < 0;
				}
			}
			
			//guard against (+-)(INFINITY) + (-+) INFINITY = NAN
			if (clipDistances[i] != clipDistances[i]) {
				//in case of NAN, drop out of clipping
				return;
			}
		}
		
		// test global intersection state / determine trivial cases
		int outsiders = (outside[0] ? 1 : 0) + (outside[1] ? 1 : 0) + (outside[2] ? 1 : 0);
		if (outsiders == 0) {
			// if inside, visit next plane
			clipPolygon(matrix, driver, style, pass, vs, triangleIndex, plane + 1, callback);
		} 
		
		//trivial non visible triangle
		else if (outsiders == 3) {
			// if all outside skip triangle
			return;
		} 
		
		else if (outsiders == 1) { 
			//split triangle into two that straddle current plane, and clip again
			int i3 = 0, i1 = 0, i2 = 0;
			int curr, next, prev;

			// select next and previous vertices (these always exist)
			if (outside[2]) {
				curr = 2;
				prev = 0;
				next = 1;
			} else if (outside[1]) {
				curr = 1;
				prev = 2;
				next = 0;
			} else {
				curr = 0;
				prev = 1;
				next = 2;
			}

			// save the vertices so they can be restored after each pass
			//prev, next, toclip
			
			int indexTop = clipIndexTop;
			// Each save writes at the given offset and returns the next free one, so clipIndexTop
			// works as a stack pointer shared by all recursion levels. Restore must reuse the same
			// offsets: prev at indexTop, next at i1, curr at i2.
			i1 = vs[prev].save(scratchFloats, scratchInts, clipIndexTop);
			i2 = vs[next].save(scratchFloats, scratchInts, i1);
			i3 = vs[curr].save(scratchFloats, scratchInts, i2);
			clipIndexTop = i3;

			//save distances to the stack
			System.arraycopy(clipDistances, 0, clipStack, clipStackTop, 3);
			// Deeper levels overwrite clipDistances, so the three distances pushed onto clipStack
			// above are copied back before the second piece needs them.
			int stackTop = clipStackTop;
			clipStackTop += 3;
			
			//generate new points on the clip plane
			//clip prev and curr
			float edgeFraction = computeIntersectionParam(plane, vs[curr], clipDistances[curr], vs[prev], clipDistances[prev]);
			// First piece: curr moves to the crossing on the curr-prev edge, giving (prev, next,
			// crossing). edgeFraction is kept because the second piece reuses it.
			vs[curr].interpolate(vs[curr], vs[prev], edgeFraction);
			
			//recurse
			clipPolygon(matrix, driver, style, pass, vs, triangleIndex, plane + 1, callback);

			vs[prev].restore(scratchFloats, scratchInts, indexTop);
			vs[next].restore(scratchFloats, scratchInts, i1);
			vs[curr].restore(scratchFloats, scratchInts, i2);

			//restore clip distances
			System.arraycopy(clipStack, stackTop, clipDistances, 0, 3);
			clipStackTop = stackTop;

			//clip prev and curr
			vs[prev].interpolate(vs[curr], vs[prev], edgeFraction);
			//clip curr and next
			edgeFraction = computeIntersectionParam(plane, vs[curr], clipDistances[curr], vs[next], clipDistances[next]);
			// prev now sits on the same crossing the first piece used. With curr moved to the
			// curr-next crossing, the two pieces together cover the four-sided inside region.
			vs[curr].interpolate(vs[curr], vs[next], edgeFraction);
			
			//recurse
			clipPolygon(matrix, driver, style, pass, vs, triangleIndex, plane + 1, callback);

			//restore modified vertices
			vs[prev].restore(scratchFloats, scratchInts, indexTop);
			vs[next].restore(scratchFloats, scratchInts, i1);
			vs[curr].restore(scratchFloats, scratchInts, i2); //restore modified vertices

			//restore the indexTop
			clipIndexTop = indexTop; 
		}

		//only two outside. current triangle goes outside
		else { 
			//determine which vertices will be pushed outside current plane
			int i3 = 0, i1 = 0, i2 = 0;
			int curr, next, prev;
			
			// select next and previous vertices (these always exist)
			if (outside[0] == false) {
				curr = 0;
				prev = 1;
				next = 2;
			} else if (outside[1] == false) {
				curr = 1;
				prev = 2;
				next = 0;
			} else {
				curr = 2;
				prev = 0;
				next = 1;
			}

			//save the vertices so they can be restored afterwards
			//prev, next; original
			int indexTop = clipIndexTop;
			// Only curr is inside, so prev and next slide toward it onto the plane, leaving one
			// smaller triangle. Distances are not pushed here because nothing reads them after the
			// recursion.
			i1 = vs[curr].save(scratchFloats, scratchInts, clipIndexTop);
			i2 = vs[prev].save(scratchFloats, scratchInts, i1);
			i3 = vs[next].save(scratchFloats, scratchInts, i2);
			clipIndexTop = i3;
			
			//generate new points on the clip plane
			//clip prev and curr
			vs[prev].interpolate(vs[prev], vs[curr], computeIntersectionParam(plane, vs[prev], clipDistances[prev], vs[curr], clipDistances[curr]));
			//clip curr and next
			vs[next].interpolate(vs[next], vs[curr], computeIntersectionParam(plane, vs[next], clipDistances[next], vs[curr], clipDistances[curr]));
			
			//recurse
			clipPolygon(matrix, driver, style, pass, vs, triangleIndex, plane + 1, callback);

			//restore modified vertices
			clipIndexTop = indexTop; //restore the indexTop
			vs[curr].restore(scratchFloats, scratchInts, indexTop);
			vs[prev].restore(scratchFloats, scratchInts, i1);
			vs[next].restore(scratchFloats, scratchInts, i2); //restore modified vertices

			return;
		}
	}

}
