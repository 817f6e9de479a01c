/*
 * Keeps a polygon mesh node's derived triangle data in step with its fields, and draws it with a
 * separate appearance for each polygon. Field edits reach onFieldChange, which only raises dirty
 * flags. Each render calls updateGeometry, which rebuilds vertices, faces, two-sidedness, normals,
 * smoothing, appearance indices and edge flags in that order. Render then picks an appearance and
 * vertex format for each triangle, transforms and lights it, and submits each front-facing or
 * two-sided triangle to a device renderer. The faces, vertices, faceAppearanceIndex and
 * visibleFlags arrays are shared by these steps and must be rebuilt before the per-face loops read
 * them.
 */
package sylalin.core;

import sylalin.core.awt.AppliedShape;
import sylalin.core.awt.RendererRegistry;
import sylalin.core.awt.TriangleRenderer;
import sylalin.core.geom.Matrix4;
import sylalin.core.geom.Point3;
import sylalin.core.geom.Vertex;
import sylalin.math.MatUtil;

/**
 * The flags for indices, normals and edge visibility are cleared only when their rebuild reports
 * success, so a failed step is tried again on the next render.
 */
public class MultiMesh extends S3DMesh implements FieldObserver{
	/**
	 * Smoothing group ids per polygon, each polygon's ids ended by -1: [1,2,-1,3,-1] gives polygon
	 * 0 groups {1,2} and polygon 1 group {3}; a lone -1 gives a polygon no group.
	 */
	public final IntArrayField smoothingIndex = new IntArrayField(this, "smoothingIndex", 18, new int[0]);
	public final BooleanField defaultFlatShaded = new BooleanField(this, "defaultFlatShaded", 0, true);
	/**
	 * One entry per polygon; it is used only when its length equals the polygon count, otherwise
	 * every triangle gets appearance 0.
	 */
	public final IntArrayField appearanceIndex = new IntArrayField(this, "appearanceIndex", 18, new int[0]);
	public final NodeArrayField textureMappings = new NodeArrayField(this, "textureMappings", 34, (new Node[] {
}));
	/**
	 * Parallel to coordIndex, with -1 at the same positions; a value of 1 marks the edge starting
	 * at that corner as visible.
	 */
	public final IntArrayField edgeVisibleIndex=new IntArrayField(this,"edgeVisibleIndex",18,new int[0]);
	/**
	 * Scratch reference that onFieldChange uses for both the coordinate point array and the colour
	 * array.
	 */
	private FloatArrayField points;
	/**
	 * The point array now observed; it is swapped when coord changes so that edits inside the
	 * array also reach onFieldChange.
	 */
	protected FloatArrayField cachedPoints=null;
	protected boolean pointsDirty,indicesDirty,solidDirty,normalsDirty,sizeDirty,smoothingDirty,appearanceDirty,edgeVisibleDirty;
	/**
	 * Gates updateBounds; only coordinate changes set it again.
	 */
	protected boolean needsUpdate=true; 
	protected int rendererId=-1;
	protected int multiMeshRendererId;
	protected int colorRendererId;
	protected int colorTexRendererId;
	protected int tex1RendererId; 
	/**
	 * Parallel to the shape's resolved appearance list; entries that are not MultiAppearance are
	 * stored as null.
	 */
	MultiAppearance[] appearances;
	protected boolean needsClipping;
	protected boolean visibleFlag=true;
	protected boolean texturesBound;
	RendererRegistry registry;
	/**
	 * Inverse 3x3 of the view matrix, kept as floats and as fixed-point ints for the renderer.
	 */
	protected float[] invCtmFloats = new float[9];
	protected int []invCtmInts=new int[9];
	/**
	 * Per face; true when a MultiAppearance was applied, false when the face falls back to the
	 * flat colour renderer. Reallocated whenever faces are rebuilt.
	 */
	protected boolean[] visibleFlags;
	/**
	 * Per triangle appearance index, expanded from the per polygon appearanceIndex list.
	 */
	int[] faceAppearanceIndex;

	/**
	 * Every field that feeds derived geometry is observed so that any edit raises a dirty flag;
	 * finalize removes the same observers.
	 */
	public MultiMesh()
	{
		ccw.addFieldObserver(this,null);
		color.addFieldObserver(this,null);
		colorIndex.addFieldObserver(this,null);
		colorPerVertex.addFieldObserver(this,null);
		coord.addFieldObserver(this,null);
		coordIndex.addFieldObserver(this,null);
		solid.addFieldObserver(this,null);
		smoothingIndex.addFieldObserver(this,null);
		defaultFlatShaded.addFieldObserver(this,null);
		appearanceIndex.addFieldObserver(this,null);
		edgeVisibleIndex.addFieldObserver(this,null);
	}

	/**
	 * Expands per polygon indices to per triangle. Faces must be non-empty and grouped in runs of
	 * equal polygon number, with the last run numbered count-1. Example: face polygons [0,0,1]
	 * with appearanceIndex [2,5] give [2,2,5].
	 */
	protected void updateAppearanceIndices()
	{
		if(faceAppearanceIndex==null||faceAppearanceIndex.length!=faces.length)faceAppearanceIndex=new int[faces.length];
		int polygonCount=faces[faces.length-1].polygon+1;
		if(appearanceIndex.values==null||appearanceIndex.values.length!=polygonCount){for(int i=0;i<faceAppearanceIndex.length;i++){faceAppearanceIndex[i]=0;}}
		else
		{
			int []appIndex=appearanceIndex.getValue();
			int lastPolygon=-1;
			int faceIndex=-1;
			for(int i=0;i<faces.length;i++)
			{
				// faceIndex counts polygon runs, not triangles, so it indexes the per polygon
				// list.
				if(lastPolygon!=faces[i].polygon){lastPolygon=faces[i].polygon;faceIndex++;}
				faceAppearanceIndex[i]=appIndex[faceIndex];
			}
		}
		appearanceDirty=false;
	}
	/**
	 * Maps each changed field to its dirty flag. For coord and color, the observer also moves from
	 * the old nested array to the new one, so changes to the array contents are reported. The
	 * colour array is kept and observed through texCoords.
	 */
	public void onFieldChange(Field field,Object param)
	{
		if(field==coord) {
			points = null;
			if (coord.value != null && coord.value instanceof Coordinate) {
				points = ((Coordinate) coord.value).point;
			}
			// The subscription moves only when a different array object is attached.
			if (points != cachedPoints) {
				if (cachedPoints != null) {
					cachedPoints.removeFieldObserver(this);
				}
				cachedPoints = points;
				if (cachedPoints != null) {
					cachedPoints.addFieldObserver(this, null);
				}
			}
			pointsDirty = true;
			needsUpdate = true;
		} else if (field == cachedPoints) {
			pointsDirty = true;
			needsUpdate = true;
		} else if (field == coordIndex) {
			indicesDirty = true;
		} else if (field == color) {
			points = null;
			if (color.value != null && color.value instanceof Color) {
				points = ((Color) color.value).color;
			}
			if (points != texCoords) {
				if (texCoords != null) {
					texCoords.removeFieldObserver(this);
				}
				texCoords = points;
				if (texCoords != null) {
					texCoords.addFieldObserver(this, null);
				}
			}
			colorsDirty = true;
		} else if (field == texCoords || field == colorIndex || field == colorPerVertex) {
			colorsDirty = true;
		}
		else if(field==solid)solidDirty=true;
		else if(field==ccw)indicesDirty=true;
		else if(field==smoothingIndex||field==defaultFlatShaded)smoothingDirty=true;
		else if(field==appearanceIndex)appearanceDirty=true;
		else if(field==edgeVisibleIndex)edgeVisibleDirty=true;
	}
	/**
	 * Copies edge flags from edgeVisibleIndex onto the triangles that coordIndex polygons split
	 * into. Within a polygon, each position whose next two corners are not -1 starts one triangle,
	 * so n corners give n-2 faces. The face counter advances in step with this walk, so faces must
	 * be stored in the order the walk meets them. Example, counter-clockwise, values [1,0,1,0,-1]:
	 * face 0 gets [true,false,true] and face 1 gets [false,true,false].
	 */
	protected boolean updateEdgeVisibility(int []vertexIndex,int []valueIndex,boolean isCCW)
	{
		if(vertexIndex==null||vertices==null||valueIndex.length<vertexIndex.length)return false;
		int index=0;
		for(int count=0;count<vertexIndex.length;)
		{
			// The edge list must have -1 at exactly the same positions as coordIndex. A shorter list
			// or a mismatch returns false, which leaves edgeVisibleDirty set.
			if((vertexIndex[index]==-1&&valueIndex[index]!=-1))return false;
			if((vertexIndex[index]!=-1&&valueIndex[index]==-1))return false;
			index++;count++;
		}

		// Clockwise winding swaps the flags for edges 1 and 2 to match the reversed triangle.
		for(int vertex=0,face=0;vertex<vertexIndex.length;vertex++)
		{
			if((vertex+2>=vertexIndex.length)||(vertexIndex[vertex]==-1)||(vertexIndex[vertex+1]==-1)||(vertexIndex[vertex+2]==-1))continue;
			Triangle t=faces[face++];
			t.edgeVisible[0]=(valueIndex[vertex]==1);
			if(isCCW)
			{
				t.edgeVisible[1]=valueIndex[vertex+1]==1;t.edgeVisible[2]=valueIndex[vertex+2]==1;
			}
			else {t.edgeVisible[2]=valueIndex[vertex+1]==1;t.edgeVisible[1]=valueIndex[vertex+2]==1;}
			// After the first triangle of a polygon, steps through its remaining corners up to the
			// -1.
			vertex++;while((vertex<vertexIndex.length)&&(vertexIndex[vertex]!=-1)){
				// only positions that still start a full triangle produce one
				if((vertex+2<vertexIndex.length)&&(vertexIndex[vertex+1]!=-1)&&(vertexIndex[vertex+2]!=-1)){
					t=faces[face++];t.edgeVisible[0]=(valueIndex[vertex]==1);
					if(isCCW){t.edgeVisible[1]=valueIndex[vertex+1]==1;t.edgeVisible[2]=valueIndex[vertex+2]==1;}else
					{t.edgeVisible[2]=valueIndex[vertex+1]==1;t.edgeVisible[1]=valueIndex[vertex+2]==1;}
				}
				vertex++;
			}
		}
		return true;
	}
	/**
	 * Order matters: new points can change the vertex count and force a face rebuild, and a face
	 * rebuild marks every later stage dirty. The later stages run only while faces exist.
	 */
	protected void updateGeometry()
	{
		// Packs x,y,z triples into Point3s; 9 floats give 3 vertices. A change in vertex count
		// reallocates the array and forces the faces to be rebuilt.
		if(pointsDirty&&cachedPoints!=null){final int l=cachedPoints.values.length/3;if(vertices==null||vertices.length!=l){vertices=new Point3[l];indicesDirty=true;}for(int i=0,j=0;i<cachedPoints.values.length;i++){if(vertices[j]==null)vertices[j]=new Point3();vertices[j].x=cachedPoints.values[i++];vertices[j].y=cachedPoints.values[i++];vertices[j].z=cachedPoints.values[i];j++;}pointsDirty=false;if(faces!=null){normalsDirty=true;smoothingDirty=true;appearanceDirty=true;}}
		// A successful rebuild invalidates every per-face result and resizes visibleFlags to the
		// new face count.
		if(indicesDirty&&buildFaces(coordIndex.getValue(),ccw.getValue())){indicesDirty=false;buildAdjacency();solidDirty=true;normalsDirty=true;smoothingDirty=true;appearanceDirty=true;colorsDirty=true;edgeVisibleDirty=true;visibleFlags=new boolean[faces.length];}
		// solid false makes every triangle two-sided, so back faces are still drawn.
		if(faces!=null&&faces.length>0){    if(solidDirty){for(int i=0;i<faces.length;i++)faces[i].twoSided=!solid.getValue();solidDirty=false;}
		if(normalsDirty){if(computeFaceNormals())normalsDirty=false;}
		// updateSmoothing assigns the groups, then updateNormals builds the corner normals and
		// clears smoothingDirty.
		if(smoothingDirty){smoothingDirty=true;updateSmoothing();updateNormals();}
		if(appearanceDirty)updateAppearanceIndices();
		// Colours need no rebuild here; the flag is only reset.
		if(colorsDirty){colorsDirty=false;}
			if(edgeVisibleDirty&&updateEdgeVisibility(coordIndex.getValue(),edgeVisibleIndex.getValue(),ccw.getValue()))edgeVisibleDirty=false;
		}
	}

	/**
	 * Bounds are recomputed only after a coordinate change since the last call.
	 */
	protected void updateBounds(DefaultRenderer renderer)
	{
		if(needsUpdate) {
			super.updateBounds(renderer);
			needsUpdate = false;
		}
	}

	/**
	 * Walks smoothingIndex one polygon at a time and gives every triangle of that polygon the same
	 * group array. It returns false and leaves the groups untouched when the list is empty.
	 */
	protected boolean updateSmoothing()
	{
		if(smoothingIndex.values!=null&&smoothingIndex.values.length>=1)
		{
			int []facesSmoothingIndex=smoothingIndex.getValue();
			int index=0;
			// The index++ in the loop header steps over the -1 that ends each polygon's ids.
			for(int face=0;face<faces.length;face++,index++)
			{

				int []smoothGroup=null;
				if(index<facesSmoothingIndex.length&&facesSmoothingIndex[index]!=-1)
				{
					int end=index;
					int count=0;
					for(;end<facesSmoothingIndex.length&&facesSmoothingIndex[end]!=-1;end++)
					{
						count++;
					}
					smoothGroup=new int[count];
					int i=0;
					for(;i<count;)
					{
						smoothGroup[i++]=facesSmoothingIndex[index++];
					}
				}
				faces[face].smoothingGroups=smoothGroup;
				// Later triangles of the same polygon share the array instead of reading new ids.
				for(;face<faces.length-1&&faces[face].polygon==faces[face+1].polygon;)
				{
					faces[++face].smoothingGroups=smoothGroup;
				}
			}
			return true;
		}
		return false;
	}
	public void render(DefaultRenderer renderer)
	{
		boolean hardwareClipping;
		this.currentRenderer=renderer;
		lit=renderer.sortedNodes.size()>0;
		// The registry is built on the first render; -1 means unregistered. A rasterizer named
		// "Foo" yields classes such as sylalin.core.awt.foo.FOOTR_Color.
		if(rendererId==-1)
		{

			registry=new RendererRegistry();
			registry.setDevice(renderer.getRenderDevice());
			String packagePrefix="sylalin.core.awt."+renderer.getRenderDevice().getName().toLowerCase()+"."+renderer.getRenderDevice().getName().toUpperCase();
			colorRendererId=registry.registerRenderer(packagePrefix+"TR_Color");
			colorTexRendererId=registry.registerRenderer(packagePrefix+"TR_ColorTex1");
			tex1RendererId=registry.registerRenderer(packagePrefix+"TR_Tex1");
			multiMeshRendererId=registry.registerRenderer(packagePrefix+"TR_MultiMesh");
			// The returned pipeline id is the one passed to submitPrimitive and clipAndRender
			// below.
			rendererId=renderer.getRenderDevice().addPipeline(registry);

			registry.loadRenderer(multiMeshRendererId);
		}
		updateGeometry();
		// Nothing is drawn until buildFaces has produced triangles.
		if(faces==null||faces.length==0||faces[0]==null)return;
		texturesBound=false;
		// Each TextureMapping is prepared and built for the current face count. texturesBound lets
		// applyAppearance apply these mappings.
		if(textureMappings!=null&&textureMappings.getValue()!=null&&textureMappings.getLength()>0)
		{
			int length=faces.length;
			for(int i=0;i<textureMappings.getLength();i++)
			{
				Node node=textureMappings.getValue()[i];
				if(node!=null&&node instanceof TextureMapping)
				{
					TextureMapping texMap=(TextureMapping)node;
					texMap.prepare(renderer);
					texMap.build(length,coordIndex,ccw);
				}
			}
			texturesBound=true;
		}
		Node appearanceNodes[]=renderer.getShape().resolvedAppearances;
		if(cachedPoints==null||cachedPoints.values==null||cachedPoints.values.length==0)return;

		needsClipping=renderer.needsClipping;
		boolean defaultAppearance=true;
		boolean missingAppearances=false;
		// With no appearance list, defaultAppearance stays true and every face takes the flat
		// path.
		if(appearanceNodes==null)missingAppearances=true;
		else
		{
			// The array is kept while the count holds; its entries follow the list every frame.
			if(appearances==null||appearances.length!=appearanceNodes.length)appearances=new MultiAppearance[appearanceNodes.length];
			for(int i=0;i<appearanceNodes.length;i++)
			appearances[i]=appearanceNodes[i] instanceof MultiAppearance?(MultiAppearance)appearanceNodes[i]:null;
		}
		for(int i=0;i<faces.length;++i)
		{
			Triangle face=faces[i];
			int appearanceIndex=faceAppearanceIndex[i];

			visibleFlags[i]=true;
			if(!missingAppearances)
			{
				defaultAppearance=false;
				// An out-of-range index is folded into range and written back: -5 with 3
				// appearances becomes 5, then 2. With no appearances the face uses the default
				// path.
				if((appearanceIndex<0||appearanceIndex>=appearances.length))
				{
					if(appearanceIndex<0)appearanceIndex=-appearanceIndex;
					if(appearances.length>0){appearanceIndex%=appearances.length;faceAppearanceIndex[i]=appearanceIndex;}
					else defaultAppearance=true;
				}
				// applyAppearance returns true on every path.
				if(!defaultAppearance&&(appearances[appearanceIndex]==null||!applyAppearance(face,i,appearances[appearanceIndex])))
				{
					defaultAppearance=true;
				}
			}

			// The default path draws the face unlit, with one flat attribute on all three corners.
			if(defaultAppearance)
			{
				visibleFlags[i]=false;
				face.needsLighting=false;
				face.perCornerMaterials=false;
				if((face.vertices[0]).getColorMode()!=2){((face.vertices[0])).setColorMode(2);((face.vertices[1])).setColorMode(2);((face.vertices[2])).setColorMode(2);}
				(face.vertices[0]).setAttribute(-1,0);(face.vertices[1]).setAttribute(-1,0);(face.vertices[2]).setAttribute(-1,0);
			}
		}

		// Transform, normals and back-face tests must run before the lighting and draw loops,
		// which read frontFacing and the view normals.
		applyTransform(renderer);
		transformNormals(renderer);
		updateBackFacing();

		MatUtil.getInverse3x3(renderer.getViewMatrix(),invCtmFloats);

		// fixed point with 14 fractional bits
		for (int j = 0; j < 9; j++)
			invCtmInts[j] = (int)(invCtmFloats[j] * 16384 - 1 + 0.4999f);

		TriangleRenderer multiMeshRenderer=(TriangleRenderer)registry.getRenderer(multiMeshRendererId);
		// Without the mesh renderer no face is submitted.
		if(multiMeshRenderer==null)return;
		multiMeshRenderer.setInvCTM(invCtmInts);

		for(int i=0;i<faces.length;i++)
		{	// lighting
			// needsLighting can only be set true by applyAppearance, so the appearance entry read
			// here is non-null. Hidden back faces are not lit.
			if(faces[i].needsLighting&&(faces[i].frontFacing||(!faces[i].frontFacing&&faces[i].twoSided))){
				lightFace(faces[i],appearances[faceAppearanceIndex[i]].modulateDiffuse);
			}
		}
		Matrix4 clipParams = renderer.getRenderDevice().getProjection();
		hardwareClipping=renderer.getRenderDevice().usesHardwareClipping();
		MultiAppearance appearance=null;
		MultiAppearance curAppearance=null;
		boolean depthSorted;
		for(int i=0;i<faces.length;i++)
		{	// Clip and render
			Triangle face=faces[i];
			depthSorted=false;int flags=0;
			if(face.frontFacing||(!(face.frontFacing)&&(face.twoSided))){
				// edge visibility flags 0x40, 0x80, 0x100
				if(faces[i].frontFacing){
					vertexColors[0]=face.vertices[0];
					vertexColors[2]=face.vertices[1];
					vertexColors[1]=face.vertices[2];
					if(faces[i].edgeVisible[2])flags|=0x40;
					if(faces[i].edgeVisible[1])flags|=0x80;
					if(faces[i].edgeVisible[0])flags|=0x100;
				}else{
					vertexColors[0]=face.vertices[0];
					vertexColors[1]=face.vertices[1];
					vertexColors[2]=face.vertices[2];
					if(faces[i].edgeVisible[0])flags|=0x40;
					if(faces[i].edgeVisible[1])flags|=0x80;
					if(faces[i].edgeVisible[2])flags|=0x100;

				}

				// Default faces use the colour renderer. Diffuse-only appearances choose
				// colour+texture, texture or colour. All others use the mesh renderer with the
				// full appearance.
				int rend=colorRendererId;
				if(!visibleFlags[i]){rend=colorRendererId;}
				else
				{
					rend=multiMeshRendererId;
					appearance=appearances[faceAppearanceIndex[i]];
					if(appearance==null){rend=colorRendererId;}
					else{
						multiMeshRenderer.renderAsWireFrame(appearance.wire.getValue());
						// An opacity map or translucency sets bit 512 and makes the submit carry
						// an AppliedShape handle with the appearance.
						if(appearance.hasOpacityMap||appearance.translucent){depthSorted=true;flags|=512;}
						if(appearance.diffuseOnly){
							if(appearance.hasDiffuseMap&&appearance.materialActive)rend=colorTexRendererId;
							else if(appearance.hasDiffuseMap){rend=tex1RendererId;}
							else{rend=colorRendererId;}
							// The texture is added and bound only when the appearance differs from
							// the last bound one, so runs of faces sharing an appearance bind it
							// once.
							if(appearance!=curAppearance&&appearance.hasDiffuseMap)
							{
								renderer.getRenderDevice().addTexture(appearance.diffuseMapData);
								renderer.getRenderDevice().setTexture(appearance.diffuseMapData,0);
								curAppearance=appearance;
							}
						}else{
							if(curAppearance!=appearance){multiMeshRenderer.setAppearance(appearance);curAppearance=appearance;}
							// s,t come from view-space normals: front faces use -(n.x/(1+n.z)),
							// back faces use n.x/(1-n.z). Smooth faces use per-corner normals,
							// flat faces use the face normal for all three corners. Example: front
							// normal (0.6,0,0.8) gives s = -0.333, t = 0.
							if(appearance.materialBound)
							{
								if(face.frontFacing){
									if(face.smooth)
									{for(int j=0;j<3;++j){Vertex vertex=face.vertices[j];
									vertex.setS(-(face.viewCornerNormals[j].x/(1+face.viewCornerNormals[j].z)),0);
									vertex.setT(-(face.viewCornerNormals[j].y/(1+face.viewCornerNormals[j].z)),0);}}else
									{float s=-(face.viewNormal.x/(1+face.viewNormal.z));float t=-(face.viewNormal.y/(1+face.viewNormal.z));
									for(int ind=0;ind<3;++ind){Vertex vertex=face.vertices[ind];
									vertex.setS(s,0);
									vertex.setT(t,0);}

									}

								}else
								{	if(face.smooth)
								{
									for(int j=0;j<3;++j){Vertex vertex=face.vertices[j];
									vertex.setS(face.viewCornerNormals[j].x/(1-face.viewCornerNormals[j].z),0);
									vertex.setT(face.viewCornerNormals[j].y/(1-face.viewCornerNormals[j].z),0);

									}}else
								{

									float s=(face.viewNormal.x/(1-face.viewNormal.z));float t=(face.viewNormal.y/(1-face.viewNormal.z));
									for(int ind=0;ind<3;++ind){Vertex vertex=face.vertices[ind];
									vertex.setS(s,0);
									vertex.setT(t,0);}
								}

								}
							}
						}
					}
				}
				// Shapes needing clipping go through clipAndRender unless the device clips; otherwise
				// vertices are projected and drawn at once.
				if(needsClipping&&!hardwareClipping)
				{
					// depthSorted is set only when appearance is non-null, so the handle can read
					// it.
					if(depthSorted)
					{
						AppliedShape handle=new AppliedShape(appearance.wire.getValue(),multiMeshRenderer,invCtmInts,appearance);
						clipAndRender(clipParams,renderer.getRenderDevice(),rendererId,rend,vertexColors,flags,handle);
					}else
					{
						clipAndRender(clipParams,renderer.getRenderDevice(),rendererId,rend,vertexColors,flags,null);
					}
				}else
				{
					// Corners are projected in place, since the same array is both input and
					// output.
					renderer.getRenderDevice().projectVertices(vertexColors,vertexColors,3);

					if(depthSorted)
					{
						AppliedShape handle=new AppliedShape(appearance.wire.getValue(),multiMeshRenderer,invCtmInts,appearance);
						renderer.getRenderDevice().submitPrimitive(rendererId,rend,vertexColors,flags,handle);
					}else
					{
						renderer.getRenderDevice().submitPrimitive(rendererId,rend,vertexColors,flags,null);
					}
				}
			}
		}
	}
	/**
	 * Sets the triangle's vertex format, texture mapping and colour attributes from a
	 * MultiAppearance. setFormat is skipped when corner 0 already reports the matching texture
	 * count or colour mode. Only corner 0 is checked, so all three corners are assumed to share
	 * one format. Diffuse-only appearances use mapping slot 0 and may be lit; all others use slot
	 * 1 and stay unlit.
	 */
	protected boolean applyAppearance(Triangle ti,int index,MultiAppearance appearance)
	{
		boolean mappedTextures=false;
		int mappingTextures=1;
		boolean lighting=false;
		if(appearance.diffuseOnly)
		{
			if(appearance.materialActive&&appearance.hasDiffuseMap)
			{
				if((ti.vertices[0].getColorMode()==2)&&(ti.vertices[0].getTextureCount()==1)){}
				else
				{
					ti.vertices[0].setFormat(1,2);
					ti.vertices[1].setFormat(1,2);
					ti.vertices[2].setFormat(1,2);
				}
				mappedTextures=true;
				lighting=true;
			}else if(appearance.hasDiffuseMap)
			{
				if((ti.vertices[0].getTextureCount()==1)){}
				else
				{
					ti.vertices[0].setFormat(1,0);
					ti.vertices[1].setFormat(1,0);
					ti.vertices[2].setFormat(1,0);
				}
				mappedTextures=true;
				lighting=false;
			}else
			{
				if((ti.vertices[0].getColorMode()==2)){}
				else
				{
					ti.vertices[0].setFormat(0,2);
					ti.vertices[1].setFormat(0,2);
					ti.vertices[2].setFormat(0,2);
				}
				if(appearance.materialActive){lighting=true;}else
				{
					ti.vertices[0].setAttribute(-1,0);
					ti.vertices[1].setAttribute(-1,0);
					ti.vertices[2].setAttribute(-1,0);
					ti.perCornerMaterials=false;
					ti.needsLighting=false;
					lighting=false;
				}
			}
			mappingTextures=0;
		}else
		{
			{
				if((ti.vertices[0].getTextureCount()==2)){}
				else
				{
					ti.vertices[0].setFormat(2,0);
					ti.vertices[1].setFormat(2,0);
					ti.vertices[2].setFormat(2,0);
				}
				mappedTextures=true;
				lighting=false;
			}
		}
		if(mappedTextures&&texturesBound)
		{
			int mapIndex=appearance.textureMappingIndex;
			// An out-of-range mapping index leaves the texture coordinates unchanged.
			if(mapIndex>-1&&mapIndex<textureMappings.getLength())
			{
				((TextureMapping)textureMappings.nodes[mapIndex]).apply(ti,index,mappingTextures);
			}
		}
		// Cleared first, so only the lit, non-self-illuminated path can turn lighting back on.
		ti.needsLighting=false;
		if(lighting)
		{
			if(appearance.selfIlluminateMaterial)
			{
				// Builds ARGB with full alpha: diffuseRgb {255,128,0} gives 0xFFFF8000.
				int c=(255<<24)+(appearance.diffuseRgb[0]<<16)+(appearance.diffuseRgb[1]<<8)+appearance.diffuseRgb[2];
				ti.vertices[0].setAttribute(c,0);
				ti.vertices[1].setAttribute(c,0);
				ti.vertices[2].setAttribute(c,0);
				return true;
			}else
			{
				// Specular is opaque ARGB from specularRgb, or opaque black when disabled. Opacity
				// is 1 - transparency, so transparency 0.25 gives 0.75.
				int specularArgb=appearance.specularEnabled?(255<<24)+(appearance.specularRgb[0]<<16)+(appearance.specularRgb[1]<<8)+appearance.specularRgb[2]:255<<24;
				applyVertexColor(ti,ti.smooth,appearance.materialActive,appearance.cachedMaterial.diffuseColor.getValue(),specularArgb,1.0f-appearance.cachedMaterial.transparency.getValue(),0);
			}
			// lit is true only when the renderer had sorted nodes at the start of render.
			ti.needsLighting=lit&&appearance.materialActive;return true;
		}
		return true;
	}
	/**
	 * Detaches every observer added in the constructor, plus those on the two nested arrays.
	 */
	protected void finalize() throws Throwable
	{
		ccw.removeFieldObserver(this);
		color.removeFieldObserver(this);
		colorIndex.removeFieldObserver(this);
		colorPerVertex.removeFieldObserver(this);
		coord.removeFieldObserver(this);
		coordIndex.removeFieldObserver(this);
		solid.removeFieldObserver(this);
		smoothingIndex.removeFieldObserver(this);
		defaultFlatShaded.removeFieldObserver(this);
		appearanceIndex.removeFieldObserver(this);
		edgeVisibleIndex.removeFieldObserver(this);
		if(texCoords!=null)texCoords.removeFieldObserver(this);
		if(cachedPoints!=null)cachedPoints.removeFieldObserver(this);
		super.finalize();
	}
	protected boolean isSimpleMesh()
	{
		return false;
	}
	/**
	 * Builds per-corner normals in one of three ways. With no usable groups and defaultFlatShaded
	 * set, every face is flat. With no usable groups otherwise, all faces touching a vertex are
	 * averaged. With groups, only faces sharing a group id are averaged.
	 */
	protected boolean updateNormals()
	{

		if(faces==null||faces.length==0||vertices==null)return false;
		int polygonCount=faces[faces.length-1].polygon+1;
		boolean hasSmoothingGroups=true,useSmoothingGroups=true;
		if(smoothingIndex==null||smoothingIndex.getValue()==null||smoothingIndex.getLength()==0)hasSmoothingGroups=false;
		if(hasSmoothingGroups)
		{
			int []num=smoothingIndex.getValue();
			int count=0;
			// The group count is the number of -1 terminators, plus one for the last entry:
			// [1,-1,2] counts 2, which is enough for 2 polygons.
			for(int i=0;i<num.length;i++)
			{if(num[i]==-1||i==num.length-1){count++;}}
			if(count<polygonCount)hasSmoothingGroups=false;
		}
		if(!hasSmoothingGroups)
		{
			if(defaultFlatShaded.getValue())
			{
				for(int i=0;i<faces.length;i++)
				{
					faces[i].smooth=false;
					faces[i].viewCornerNormals[0]=null;
					faces[i].viewCornerNormals[1]=null;
					faces[i].viewCornerNormals[2]=null;
				}
				smoothingDirty=false;
				return true;
			}
			else
			{

				useSmoothingGroups=false;
			}
		}
		for(int face=0;face<faces.length;face++)
		{
			// Flat shading nulls the corner arrays, so they are reallocated before smoothing.
			if((faces[face]).cornerNormals[0]==null||faces[face].viewCornerNormals[0]==null){
				faces[face].cornerNormals=new Point3[]{new Point3(),new Point3(),new Point3()};
				faces[face].viewCornerNormals=new Point3[]{new Point3(),new Point3(),new Point3()};
			}
			faces[face].normal.copyTo(faces[face].cornerNormals[0]);
			faces[face].normal.copyTo(faces[face].cornerNormals[1]);
			faces[face].normal.copyTo(faces[face].cornerNormals[2]);
			(faces[face]).normalCounts[0]=1;
			(faces[face]).normalCounts[1]=1;
			(faces[face]).normalCounts[2]=1;
			(faces[face]).smooth=true;
		}
		for(int vertex=0;vertex<facesByVertex.length;vertex++)
		{
			Triangle triangles[]=facesByVertex[vertex];
			if(triangles!=null&&triangles.length>0)
			{
				Triangle us=null;
				for(int i=0;i<triangles.length;i++)
				{
					us=triangles[i];
					int usI;
					// Finds which corner slot of the triangle holds this vertex, defaulting to
					// slot 0.
					if(us.coordIndex1==vertex)usI=1;else if(us.coordIndex2==vertex)usI=2;else usI=0;
					Point3 un=us.normal;
					int []gf=us.smoothingGroups;
					for(int j=i+1;j<triangles.length;j++)
					{
						Triangle them=triangles[j];
						int themI;
						if(them.coordIndex1==vertex)themI=1;else if(them.coordIndex2==vertex)themI=2;else themI=0;
						Point3 tn=them.normal;
						// without smoothing groups every adjacent face is averaged
						boolean shareGroup=!useSmoothingGroups;
						if(useSmoothingGroups)
						{
							int [] gt=them.smoothingGroups;
							if(gf!=null&&gt!=null)
							{
								for(int m=0;m<gf.length;m++){
									for(int n=0;n<gt.length;n++)
									{
										// Any single shared id is enough; the outer break exits
										// both loops.
										if(gf[m]==gt[n]){shareGroup=true;break;}
									}
									if(shareGroup)break;
								}
							}
						}
						if(shareGroup)
						{
							// Each face adds the other's face normal to its own corner, so a
							// corner shared by three grouped faces ends with count 3.
							us.cornerNormals[usI].add(tn);us.normalCounts[usI]++;
							them.cornerNormals[themI].add(un);them.normalCounts[themI]++;
						}
					}
				}
			}
		}
		// Corners with count 1 keep their own face normal; the others are averaged and normalized.
		for(int i=0;i<faces.length;i++){
			{if((faces[i]).normalCounts[0]>1)
			{
				(faces[i]).cornerNormals[0].divide((faces[i]).normalCounts[0]);
				(faces[i]).cornerNormals[0].normalize();
			}
				if((faces[i]).normalCounts[1]>1)
				{
					(faces[i]).cornerNormals[1].divide((faces[i]).normalCounts[1]);
					(faces[i]).cornerNormals[1].normalize();
				}
				if((faces[i]).normalCounts[2]>1)
				{
					(faces[i]).cornerNormals[2].divide((faces[i]).normalCounts[2]);
					(faces[i]).cornerNormals[2].normalize();
				}
			}}
		smoothingDirty=false;
		return true;
	}
}
