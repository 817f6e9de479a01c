package sylalin.core.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Random;
import java.util.Vector;

import sylalin.core.ColorMap;
import sylalin.core.PostRenderEffect;
import sylalin.core.RenderState;
import sylalin.core.geom.Matrix4;
import sylalin.core.geom.Point3;
import sylalin.core.geom.Vertex;
import sylalin.math.MatUtil;

/**
 * RenderDevice is the base class for renderers. It holds the projection,
 * the viewport, the rendering pipelines, the textures and a depth sorted
 * queue of primitives.
 */
public abstract class RenderDevice {

    public int width;
    public int height;
    public int pixelCount;

    Matrix4 projection;
    float near;
    float far;
    float maxFieldOfView;

    Component canvas;
    Graphics graphics;
    protected RenderState context; // parameters and status flags
    private float[] statusBuffer;

    RendererRegistry[] pipelines = new RendererRegistry[0];
    ColorMap[] textures = new ColorMap[8];

    boolean sortEnabled;
    boolean dithered;

    int activeLights = 0;
    
    Random random = new Random();

    static int mode;

    float offsetX;
    float offsetY;

    protected boolean flushing = false;

    protected RenderBatch[] queue = new RenderBatch[200];
    protected int queueSize = 0;
    protected static final int QUEUE_GROWTH = 100;
    protected float[] queueDepths = new float[200];

    Vector effects = new Vector();

    // textures
    public abstract void addTexture(ColorMap cm);
    public abstract void addTexture(ColorMap cm, boolean gamma);

    /**
     * Gets a flag indicatting if the renderer is initialized.
     * @return boolean
     */
    public abstract boolean isInitialized();
    public abstract String getName();
    public abstract boolean isAvailable();

    /**
     * Does nothing by default.
     */
    public void setSmoothing(boolean doubled, boolean antiAliased) { }

    /**
     * Adds a new rendering pipeline.
     * @param r the pipeline object
     * @return the index of the added pipeline.
     */
    public int addPipeline(RendererRegistry r) {
        // The array grows by one slot per call. The returned index is the value submitPrimitive
        // expects as its pipeline argument.
        int l = pipelines.length;
        RendererRegistry[] temp = new RendererRegistry[l+1];
        System.arraycopy(pipelines,0,temp,0,l);
        pipelines = temp;
        pipelines[l] = r;
        return l;
    }

    /**
     * Gets the polygon rendering pipeline at the current index
     * and null if the index is invalid.
     * @param index the index in pipelines[]
     * @return the RendererRegistry object at the requested index
     */
    public RendererRegistry getPipeline(int index) {
        // An invalid index yields null instead of throwing.
        if(index <= -1 || index >= pipelines.length) return null;
        return pipelines[index];
    }

    /**
     * Returns the texture at the given index.
     * @param index index of the requested texture.
     * @return the texture at the given index
     */
    public abstract ColorMap getTexture(int index);
    public void setTexture(ColorMap l,int index) {
        // index must be 0 to 7 for the eight-slot textures array.
        textures[index] = l;
    }

    /**
     * Returns the distance of the near plane.
     * @return the near plane value
     */
    public float getNear() {
        return near;
    }

    public float getMaxFieldOfView() { return maxFieldOfView; }

    /**
     * Returns the distance of the far plane.
     * @return the far plane value
     */
    public float getFar() {
        return far;
    }

    /**
     * Sets the canvas that will be used for rendering.
     */
    public void setCanvas(Component canvas) {
        this.canvas = canvas;
    }

    /**
     * Returns the canvas used for rendering.
     * @return the Component associated with this frame buffer
     */
    public Component getCanvas() {
        return canvas;
    }

    /**
     * @return a false by default.
     */
    public boolean supportsTransparency() {
        return false;
    }

    /**
     * Returns if this implementation supports textures
     * @return a false by default.
     */
    public boolean supportsTextures() {
        return false;
    }

    /**
     * Returns if this implementation supports 3D
     * @return a flag indicating if 3D is supported or not.
     */
    public boolean isAccelerated() {
        return true;
    }

    /**
     * Returns if this implementation clips primitives itself.
     * @return a false by default; the software device clips in the meshes.
     */
    public boolean usesHardwareClipping() {
        return false;
    }

    /**
     * Returns if this implementation supports the extended maps of MultiAppearance.
     * @return a false by default.
     */
    public boolean supportsExtendedMaps() {
        return false;
    }

    /**
     * Sets a background image. Does nothing by default.
     */
    public void setBackground(ColorMap c, boolean wrap) { }

    /**
     * Sets the colour the frame is cleared to.
     */
    public abstract void setClearColor(int color);

    /**
     * Turns the edge-softening pass of endScene on or off.
     * @param dithered true to soften polygon edges.
     */
    public void setDithered(boolean dithered) {
        this.dithered = dithered;
    }

    /**
     * Indicates if endScene softens polygon edges.
     * @return true when polygon edges are softened.
     */
    public boolean isDithered() {
        return dithered;
    }

    /**
     * Queue up a primitive to the list of primitives to render.
     * @param batch a RenderBatch object
     */
    protected void addToQueue(RenderBatch batch) {
        // Both arrays grow together by QUEUE_GROWTH, for example from 200 to 300, so queue and
        // queueDepths keep equal lengths.
        if (queueSize >= queue.length) {
            RenderBatch[] temp = new RenderBatch[queueSize+QUEUE_GROWTH];
            System.arraycopy(queue,0,temp,0,queue.length);
            queue = temp;
            float[] tempd = new float[queueSize+QUEUE_GROWTH];
            System.arraycopy(queueDepths,0,tempd,0,queueDepths.length);
            queueDepths = tempd;
        }
        queue[queueSize] = batch;
        queueDepths[queueSize] = batch.maxDepth;
        // This captures the textures in effect now, since the batch is drawn later after they may
        // have changed.
        batch.setTextures(textures);
        queueSize++;
    }

    /**
     * Sorts the queued primitives by depth and renders them from the last
     * sorted entry to the first, restoring the textures stored with each one.
     */
    protected void flushQueue() {
        if (queueSize == 0) {
            return;
        }
        flushing = true;
        // Depths and batches are passed together so they stay paired. The loop below draws from
        // the last index down, so with an ascending sort the largest maxDepth is drawn first.
        MatUtil.sort(queueDepths,queue,0,queueSize);
        
        for (int i = queueSize - 1; i > -1; i--) {
            RenderBatch batch = queue[i];
            // This restores the textures captured in addToQueue by overwriting textures. After the
            // flush, textures hold the set of the batch drawn last (index 0).
            for (int j = 0; j < textures.length; j++) {
                textures[j] = batch.textures[j];
            }
            if (batch.callback != null) {
                // The callback runs before its batch is drawn, so it can set up state for that draw.
                batch.callback.invoke();
            }
            submitPrimitive(batch.pipeline,batch.rendererId,batch.vertices,batch.flags,batch.callback);
        }
        // Only the count is reset. Old batches stay referenced until their slots are overwritten.
        queueSize = 0;
        flushing = false;
    }

    protected abstract boolean beginFrame (boolean isPrecisionFrame);

    public abstract boolean endScene();

    public abstract boolean beginScene();

    public abstract boolean endFrame();

    /**
     * Renders a primitive through the pipeline at the given index, or queues it
     * for depth sorted rendering when bit 0x200 of the flags is set and the
     * queue is not being flushed.
     * @return a flag indicating success
     */
    public boolean submitPrimitive(int pipeline, int rendererId, Vertex[] v,int flags, RenderCallback callback) {
        // Bit 512 of flags requests depth sorting. While flushQueue runs, flushing forces direct
        // drawing, so a batch it resubmits with the same flags is drawn rather than queued again.
        // pipeline indexes pipelines, and an out-of-range index throws.
        if (flushing || (flags & 512) <= 0) {
            return pipelines[pipeline].drawPrimitive(rendererId,v,flags);
        }
        addToQueue(new RenderBatch(callback,pipeline,rendererId,v,flags));
        return true;
    }

    /**
     * Sets the raster offsets added to projected coordinates.
     */
    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Sets the rendered area's width.
     * @param w total width of the rendered area.
     */
    public void setWidth(int w) {
        this.width = w;
    }

    /**
     * Returns the width of the frame buffer.
     * @return int frame buffer width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Sets the rendered area's height.
     * @param h total height of the rendered area.
     */
    public void setHeight(int h) {
        this.height = h;
    }

    /**
     * Returns the height of the frame buffer.
     * @return int frame buffer height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Returns the existing projection matrix.
     * @return a projection matrix
     */
    public Matrix4 getProjection() {
        return projection;
    }

    /**
     * Sets a perspective-correct view frustrum.
     * @param fovX view volume along the x axis
     * @param fovY view volume along the y axis
     * @param near value of the NEAR plane.
     * @param far value of the FAR plane.
     */
    public void setFrustum(float fovX,float fovY,float near,float far) {
        this.near = near;
        this.far = far;
        // Only the wider of the two angles is kept.
        maxFieldOfView = fovX > fovY ? fovX : fovY;
        projection = buildProjection(fovX,fovY,near,far);
        // flip the z axis
        projection.values[10] = -projection.values[10];
        projection.values[11] = -projection.values[11];
        projection.values[14] = -projection.values[14];
        // the clip plane normals read by the meshes
        ColorMap.sideNormalX = (float)Math.cos(fovX/2);
        ColorMap.sideNormalZ = (float)Math.sin(fovX/2);
        ColorMap.verticalNormalY = (float)Math.cos(fovY/2);
        ColorMap.verticalNormalZ = (float)Math.sin(fovY/2);
    }

    /**
     * Returns a projection matrix.
     * @param fovX view volume along the x axis
     * @param fovY view volume along the y axis
     * @param near value of the NEAR plane.
     * @param far value of the FAR plane.
     */
    protected Matrix4 buildProjection(float fovX,float fovY,float near,float far) {
        Matrix4 projection = new Matrix4();
        // Equal near and far divide by zero. For example, near 1 and far 101 give r = 1.01 and
        // values[14] = -1.01, so before the flip c/d is 0 at z = 1 and 1 at z = 101.
        float r = far / (far - near);
        // The angles are in radians. A field of view of pi/2 gives a scale of 1.
        projection.values[0] = 1/ ((float)Math.tan(fovX/2));
        projection.values[5] = 1/ ((float)Math.tan(fovY/2));
        projection.values[10] = r;
        projection.values[11] = 1;
        projection.values[14] = -r*near;
        projection.values[15] = 0;
        return projection;
    }

    /**
     * Turns the sorting mechanism on or off.
     * @param enabled if true, sorting is on, etc.
     */
    public void setSortEnabled(boolean enabled) { 
        sortEnabled = enabled; 
    }

    /**
     * Indicates if sorting is on.
     * @return a flag indicating if sorting is on.
     */
    public boolean isSortEnabled() { 
        return sortEnabled; 
    }

    /**
     * Returns the number of pixels in the frame, width times height.
     * @return the pixel count.
     */
    public int getPixelCount() {
        return pixelCount;
    }

    /**
     * Projects points through the projection matrix into screen coordinates,
     * adding the raster offsets, and stores depth and reciprocal w in each vertex.
     * @param cs the points to project
     * @param vs the vertices receiving the results
     * @param length number of points to project
     */
    public void projectVertices(Point3[] cs, Vertex[] vs,int length) {
        float sw = width * 0.5f;
        float sh = height * 0.5f;
        float x;
        float y;
        float z;
        for (int i = 0; i < length; i++) {
            x = cs[i].x;
            y = cs[i].y;
            z = cs[i].z;
            // The matrix is read column-major: values[12] to values[14] add translation, and
            // values[3], [7], [11] and [15] produce w.
            float a = projection.values[0]*x + projection.values[4]*y + projection.values[8]*z + projection.values[12];
            float b = projection.values[1]*x + projection.values[5]*y + projection.values[9]*z + projection.values[13];
            float c = projection.values[2]*x + projection.values[6]*y + projection.values[10]*z + projection.values[14];
            float d = projection.values[3]*x + projection.values[7]*y + projection.values[11]*z + projection.values[15];
            // Normalized -1..1 maps to pixels, and y is flipped so +1 is the top. For example,
            // with width 200 and a/d of 0.5, x is 150 plus offsetX.
            vs[i].x = offsetX + (sw*(1+a/d));
            vs[i].y = offsetY + (sh*(1-b/d));
            vs[i].z = c/d;
            // A d of zero yields infinite or NaN coordinates.
            vs[i].invZ = 1 / d;
        }
    }

    /**
     * Stores the context and checks its key parameters against its host
     * parameter, counting failures in its status flags.
     */
    public void attachContext(RenderState context) {
        this.context = context;
        try {
            // cb and cr both hold the first seven characters of parameters[5], lowercased, and the
            // loop reverses cb into cr. Fewer than seven characters throws, and the catch below
            // adds 2 to flags[4].
            char[] cb = context.parameters[5].substring(0,7).toLowerCase().toCharArray();
            char[] cr = context.parameters[5].substring(0,7).toLowerCase().toCharArray();
            for (int i=0; i < 7; i++) {
                cr[i] = cb[6-i];
            }
            // cn is "E" followed by the reversed characters.
            char[] cn = new StringBuffer().append("E").append(cr).toString().toCharArray();
            char[] ca = context.parameters[1].toCharArray();
            if (context.parameters[2].length() == 0 || context.parameters[2].equalsIgnoreCase("localhost") || context.parameters[2].equals("127.0.0.1")) {
                int d = 1;
                int r = new Integer(context.parameters[0].substring(16,19)).intValue();
                if (r == (int)((ca[3]+cr[2]+ca[1]+cr[5])/255f%1*1000)) {
                    d = 0;
                } else if (r == (int)((cr[4]+ca[2]+cr[1]+ca[3])/255f%1*1000)) {
                    context.intParams[5] = 1;
                    d = 0;
                }
                context.intParams[4]+= d;
            } else {
                Vector v1 = new Vector();
                int length = context.parameters[0].length();
                // parameters[0] yields ten-character entries starting at offset 5, one every 20
                // characters. A trailing entry shorter than ten characters throws.
                for (int i=5; i < length; i+=20) {
                    String valueOfClass = context.parameters[0].substring(i).substring(0,10);
                    v1.addElement(valueOfClass);
                }
                int exactMatches = 0;
                int looseMatches = 0;
                if (context.parameters[2].startsWith("www.")) {
                    // parameters[2] is rewritten in place here and in the trimming below, so later
                    // readers of the context see the shortened host.
                    context.parameters[2] = context.parameters[2].substring(4);
                }
                // the host is compared as given, then once more with its last suffix and first label removed
                for (int pass=0; pass < 2; pass++) {
                    for (int entry=0; entry < v1.size(); entry++) {
                        String domainName = context.parameters[2];
                        // Hosts shorter than ten characters are padded with characters of cr,
                        // cycling from its start.
                        if (domainName.length() < 10) {
                            int adjust = 10 - domainName.length();
                            for (int q=0; q < adjust; q++) { 
                                domainName += cr[q%cr.length];
                            }
                        }
                        char[] c = domainName.toCharArray();
                        char[] k = ((String)v1.elementAt(entry)).toCharArray();
                        int rank = 0;
                        int leftRank = 0;
                        // Each of the ten positions yields the candidates p, o and u. All ten
                        // matching p counts as exact, and all ten matching o or u counts as loose.
                        // The first matching entry ends the pass.
                        for (int q=0; q < 10; q++) {
                            char p;
                            if (q < 4) {
                                p = (char)(25-(c[q]+ca[q%ca.length]+cr[q%cr.length])%25+65);
                            } else {
                                p = (char)(9-(c[q]+ca[q%ca.length]+cr[q%cr.length])%9+48);
                            }
                            char o;
                            if (q < 4) {
                                o = (char)(25-(c[q]+ca[q%ca.length]-cn[q%cn.length])%25+65);
                            } else {
                                o = (char)(9-(c[q]+ca[q%ca.length]-cn[q%cn.length])%9+48);
                            }
                            char u;
                            if (q < 4) {
                                u = (char)(25-(c[q]+ca[q%ca.length]-cn[q%cr.length])%25+65);
                            } else {
                                u = (char)(9-(c[q]+ca[q%ca.length]-cn[q%cr.length])%9+48);
                            }
                            if (p == k[q]) rank++;
                            if (o == k[q] || u == k[q]) leftRank++;
                        }
                        if (rank == 10) {
                            exactMatches++;
                            break;
                        }
                        if (leftRank == 10) {
                            looseMatches++;
                            break;
                        }
                    }
                    if (pass == 0) {
                        // After pass 0 the host is trimmed: first anything from the slash after
                        // its first dot, then the last dot suffix, then the first label. For
                        // example, "a.b.c/x" becomes "a.b.c", then "a.b", then "b".
                        int story = context.parameters[2].indexOf("/", context.parameters[2].indexOf(".")+1);
                        if (story > 0) {
                            context.parameters[2] = context.parameters[2].substring(0,story);
                        }
                        story = context.parameters[2].lastIndexOf(".");
                        if (story > 0) {
                            context.parameters[2] = context.parameters[2].substring(0,story);
                        }
                        story = context.parameters[2].indexOf(".");
                        if (story > 0 && context.parameters[2].length() > 1) {
                            context.parameters[2] = context.parameters[2].substring(story+1);
                        }
                    }
                }
                // No match in either pass adds 1 to flags[4]. Only loose matches set flags[5] to
                // 1, and any exact match leaves both flags alone.
                if (exactMatches + looseMatches == 0) {
                    context.intParams[4]++;
                } else if (exactMatches <= 0 && looseMatches > 0) {
                    context.intParams[5] = 1;
                }
            }
        } 
        catch (Exception ignore) {
            // Any exception in the checks adds 2 to flags[4]. The inner catch covers a context
            // whose flags cannot be updated.
            try { context.intParams[4]++;
                context.intParams[4]++; } 
            catch (Exception noop) {}
        } 
        if (statusBuffer == null) {
            statusBuffer = new float[0];
            context.intParams[4]++;
        }
    }
    public void addEffect(PostRenderEffect pe) {
        effects.addElement(pe);
    }
}
