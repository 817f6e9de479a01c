/*
 * Draws a scene graph through a RenderDevice that the constructor picks from the enclosing
 * applet's "renderer" parameter. If the factory returns null, it falls back to the S3D device.
 * Each render call applies a pending setSize, builds the RenderState once per size and notifies
 * observers. It then derives the view matrix from the viewpoint and the group matrices on its
 * path, sets the frustum, and runs the root Transform through prepareRender, collectNodes and
 * drawNodes, during which nodes call pushNode and popNode. testVisibility relies on the half-angle
 * sines and cosines that updateFieldOfView keeps current.
 */
package sylalin.core;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Toolkit;
import java.util.Vector;

import sylalin.core.awt.RenderDevice;
import sylalin.math.MatUtil;

public class DefaultRenderer implements Renderer {
    RenderDevice renderDevice;
    protected RenderState renderState = null;
    protected int width, height;

    /**
     * Set by setSize; render consumes it, pushes the new size to the device, drops the RenderState
     * and recomputes the angles.
     */
    protected boolean sizeChanged = false;
    private boolean transformPending = false;
    private boolean lightingPending = false;

    /**
     * Despite the name, render stores the world-to-view matrix here, 12 floats in the layout of
     * identityMatrix, and viewMatrix is set to the same array.
     */
    float[] projectionMatrix;
    // angles from camera to edge of screen
    float horizontalAngle;
    float verticalAngle;
    // recalculated when size of window or field of view changes
    float cosHorizontal;
    float cosVertical;
    float sinHorizontal;
    float sinVertical;

    // in pixels
    float focalLength;

    // to determine if size or field of view has changed
    float lastFieldOfView = -1;
    /**
     * Size and canvas seen at the end of the last complete frame or by updateLastSize; render
     * compares them with the device to decide whether to recompute the angles.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    private Component lastCanvas;

    // observers attached to renderer
    protected Vector renderObservers = new Vector();
    /**
     * Kept index-parallel to renderObservers: element i is the data passed with observer i to
     * onPreRender and onPostRender.
     */
    protected Vector observerData = new Vector();
    Component canvas; // where we draw
    NavigationInfo navigationInfo = null;
    // current NavigationInfo
    DirectionalLight headlight = null;
    // headlight used for current NavigationInfo
    Background background = null;
    // current background

    boolean backgroundDirty = false;
    int clearColor = 0xff000000;
    // color to clear when background is null
    Transform currentTransform;
    // the root Scene or Group
    Viewpoint defaultViewpoint = new Viewpoint(null);
    // default Viewpoint
    Viewpoint viewpoint = defaultViewpoint;
    // current Viewpoint
    Node pathNodes[];
    // path from scene hierarchy to
    // current Viewpoint

    private float[] viewMatrix;

    // identity matrix
    private float[] identityMatrix = { 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0 };

    // Shape currently being rendered
    Shape shape;
    /**
     * Cleared before each collectNodes pass; sortedNodes is then handed to ColorMap.lights as the
     * same vector.
     */
    Vector nodeList = new Vector();
    public Vector sortedNodes = new Vector();
    boolean rendered = false;
    /**
     * Traversal stack filled by pushNode; only the first nodeCount entries are current, and
     * getNode does not check its index against nodeCount.
     */
    private Node[] nodeStack;
    private int nodeCount;

    boolean renderedAny = false;
    /**
     * Set by testVisibility when the box crosses a horizontal side plane, and read only when the
     * vertical test finds the box fully inside.
     */
    boolean partiallyVisible;
    // true while drawing a shape that crosses the view's sides: its triangles are clipped
    public boolean needsClipping;

    /**
     * Constructor
     * 
     * @param canvas
     *            The Component that will be the renderer's default canvas
     * 
     * @param frameBufferGraphics
     *            Graphics of the frame buffer (not used)
     * 
     * @param canvasWidth
     *            Nominal width of drawing surface in pixels
     * 
     * @param canvasHeight
     *            Nominal height of drawing surface in pixels
     */
    public DefaultRenderer(Panel canvas, Graphics frameBufferGraphics, int canvasWidth,
            int canvasHeight) {
        // walk up the parents of the canvas looking for the applet
        Container p = canvas;
        // The canvas itself is never tested, because the first step moves to its parent; the loop
        // ends with p null or at the nearest Applet ancestor.
        while (p != null) {
            p = p.getParent();
            if (p instanceof Applet) {
                break;
            }
        }

        String prefix = "sylalin.core.awt.S3DRenderDevice";
        // create RenderDevice instance
        if (p instanceof Applet) {
            // get "renderer" applet parameter
            String renderer = ((Applet) p).getParameter("renderer");
            // Only the first letter counts, case-insensitively: "d" picks the D3D device and "o"
            // the OpenGL one, each only when the VM class check passes and the toolkit's toString
            // starts with com.ms.awt.WToolkit; anything else keeps the S3D default.
            if (renderer != null) {
                renderer = renderer.toLowerCase();
                if (renderer.startsWith("d")) {
                    if (isMsVmAvailable()
                            && Toolkit.getDefaultToolkit().toString().startsWith("com.ms.awt.WToolkit")) {
                        try {
                            prefix = "sylalin.core.awt.D3DRenderDevice";
                            System.out.println("D3D Hardware Accelerated!!!");
                        } catch (SecurityException e) {
                        }
                    }
                }
                if (renderer.startsWith("o")) {
                    if (isMsVmAvailable()
                            && Toolkit.getDefaultToolkit().toString().startsWith("com.ms.awt.WToolkit")) {
                        try {
                            prefix = "sylalin.core.awt.OGLRenderDevice";
                            System.out.println("OpenGL Hardware Accelerated!!!");
                        } catch (SecurityException e) {
                        }
                    }
                }
            }
        }
        // If the chosen device class cannot be created the factory yields null and the S3D device
        // is tried instead.
        renderDevice = (RenderDevice) RenderDeviceFactory.create(prefix);
        if (renderDevice == null) {
            renderDevice = (RenderDevice) RenderDeviceFactory.create("sylalin.core.awt.S3DRenderDevice");
        }

        renderDevice.setCanvas(canvas);

        // query size of canvas
        canvasWidth = renderDevice.getWidth();
        canvasHeight = renderDevice.getHeight();
        this.canvas = canvas;
        // set default & current Viewpoint
        if (canvas instanceof SylaLinViewer) {
            defaultViewpoint = new Viewpoint((SylaLinViewer) canvas);
            viewpoint = defaultViewpoint;
        }
    }

    void setLightingPending(boolean lightingPending) {
        this.lightingPending = lightingPending;
    }

    // Set the background stored instance var, unconditionally.
    public void setBackground(Background background) {
        // Refreshing the last size here means a size change already recorded no longer triggers
        // updateFieldOfView in the next render.
        updateLastSize();
        this.background = background;
    }

    public Component getCanvas() {
        return canvas;
    }

    void setTransformPending(boolean transformPending) {
        this.transformPending = transformPending;
    }

    public Node getNode(int n) {
        return nodeStack[n];
    }

    public int getNodeCount() {
        return nodeCount;
    }

    /**
     * Walks backwards so removing element i does not shift entries still to be visited. An
     * observer that is a Node is dropped when a search with it as target finds no path to it under
     * the given group; observers that are not Nodes are kept.
     */
    public void removeStaleObservers(Group node) {

        Searcher searcher = new NodeSearcher();

        for (int i = renderObservers.size() - 1; i >= 0; i--) {
            if (renderObservers.elementAt(i) instanceof Node) {
                searcher.setNode((Node) renderObservers.elementAt(i));
                if (searcher.searchFirst(node) == null) {
                    this.removeRenderObserver((RenderObserver) renderObservers.elementAt(i));
                }
            }
        }
    }

    public boolean isDisplayReady() {
        return renderDevice.isSortEnabled();
    }

    /**
     * Records the device's current size and canvas, so render's change check sees no difference
     * for them.
     */
    protected void updateLastSize() {
        if (lastWidth != renderDevice.getWidth() || lastHeight != renderDevice.getHeight()
                || lastCanvas != renderDevice.getCanvas()) {
            lastWidth = renderDevice.getWidth();
            lastHeight = renderDevice.getHeight();
            lastCanvas = renderDevice.getCanvas();
        }
    }

    /**
     * Fits the field of view to the shorter side. Example: 400x300 with fieldOfView 0.7854 gives
     * focalLength 150 / tan(0.3927) = 362.1 px, horizontalAngle atan(200 / 362.1) = 0.505 and
     * verticalAngle atan(150 / 362.1) = 0.3927, half the field of view. viewpoint must be
     * non-null.
     */
    private void updateFieldOfView() {

        // distance from the eye to the screen, in pixels
        focalLength = Math.min(renderDevice.getWidth() / 2.0f, renderDevice.getHeight() / 2.0f)
                / (float) Math.tan(viewpoint.fieldOfView.value / 2.0f);

        horizontalAngle = (float) Math.atan(renderDevice.getWidth() / 2.0f / focalLength);
        cosHorizontal = (float) Math.cos(horizontalAngle);
        sinHorizontal = (float) Math.sin(horizontalAngle);

        verticalAngle = (float) Math.atan(renderDevice.getHeight() / 2.0f / focalLength);
        cosVertical = (float) Math.cos(verticalAngle);
        sinVertical = (float) Math.sin(verticalAngle);

        lastFieldOfView = viewpoint.fieldOfView.getValue();
    }

    /**
     * Never goes below zero, so an unmatched pop is ignored.
     */
    public void popNode() {
        if (nodeCount > 0) {
            nodeCount--;
        }
    }

    public void setDithered(boolean b) {
        renderDevice.setDithered(b);
    }

    public final void setFlags(final boolean doubled, final boolean antiAliased) {
        renderDevice.setSmoothing(doubled, antiAliased);
    }

    public void setVsync(boolean b) {
        this.renderDevice.setSortEnabled(b);
    }

    protected static boolean isMsVmAvailable() {
        try {
            Class.forName("com.ms.applet.GenericAppletContext");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Classifies a view-space box, camera looking down negative z. It returns 0 when the box lies
     * wholly outside the near/far range or a side plane, and 1 when it lies wholly inside all four
     * side planes. It returns 2 when the box is visible but crosses a side plane or contains the
     * eye point. Each side test uses the corner most favourable to its outcome, with a 0.0001
     * tolerance.
     */
    int testVisibility(float[] bboxMin, float[] bboxMax) {
        // if not in z-range, culled...
        if (bboxMin[2] > renderDevice.getNear()) {
            return 0;
        }
        if (bboxMax[2] < renderDevice.getFar()) {
            return 0;
        }
        // if the box contains the eye point, visible...
        if (bboxMin[2] <= 0 && bboxMax[2] >= 0 && bboxMin[0] <= 0 && bboxMax[0] >= 0
                && bboxMin[1] <= 0 && bboxMax[1] >= 0) {
            return 2;
        }

        partiallyVisible = false;

        // Left plane: x*cos - z*sin below zero puts a point left of it. The largest x with the
        // smallest z gives the expression's maximum, so the box is culled only when every corner
        // is outside.
        if (cosHorizontal * bboxMax[0] - sinHorizontal * bboxMin[2] < -0.0001f) {
            return 0;
        }
        // The smallest x with the largest z gives the minimum, so a positive result means the
        // whole box is inside the left plane. Only then is the right plane tested the same way
        // with x negated. Crossing either plane sets partiallyVisible.
        if (cosHorizontal * bboxMin[0] - sinHorizontal * bboxMax[2] > 0.0001f) {
            if (-cosHorizontal * bboxMin[0] - sinHorizontal * bboxMin[2] < -0.0001f) {
                return 0;
            }
            if (-cosHorizontal * bboxMax[0] - sinHorizontal * bboxMax[2] > 0.0001f) {
            } else {
                partiallyVisible = true;
                if (Node.flowFlag) {
                    partiallyVisible = true;
                }
            }
        } else {
            partiallyVisible = true;
        }

        // Bottom and top planes repeat the same tests on y with the vertical angle.
        if (cosVertical * bboxMax[1] - sinVertical * bboxMin[2] < -0.0001f) {
            return 0;
        }
        if (cosVertical * bboxMin[1] - sinVertical * bboxMax[2] > 0.0001f) {
            if (-cosVertical * bboxMin[1] - sinVertical * bboxMin[2] < -0.0001f) {
                return 0;
            }
            // Returns 1 only when the box is inside all four side planes; a horizontal crossing
            // still gives 2.
            if (-cosVertical * bboxMax[1] - sinVertical * bboxMax[2] > 0.0001f) {
                if (partiallyVisible) {
                    return 2;
                }
                return 1;
            }
        } else {
            return 2;
        }
        return 2;
    }

    public final boolean supportsTransparency() {
        return renderDevice.supportsTransparency();
    }

    public final boolean supportsTextures() {
        return renderDevice.supportsTextures();
    }

    public boolean isHardwareAccelerated() {
        return renderDevice.isDithered();
    }

    public void setSize(int width, int height) {
        this.sizeChanged = true;
        this.width = width;
        this.height = height;
    }

    public void setBackgroundDirty(boolean b) {
        backgroundDirty = b;
    }

    public Background getBackground() {
        return background;
    }

    public void setViewpoint(Viewpoint v) {
        setViewpointWithNodes(v, null);
    }

    /**
     * A null viewpoint falls back to defaultViewpoint. pathNodes is kept for render, which treats
     * its last entry as the Viewpoint, and the angles are recomputed at once.
     */
    public void setViewpointWithNodes(Viewpoint v, Node[] pathNodes) {
        if (v == null) {
            viewpoint = defaultViewpoint;
            if (Node.flowFlag) {
                this.viewpoint = v;
            }
        } else {
            viewpoint = v;
        }

        this.pathNodes = pathNodes;

        updateFieldOfView();
    }

    boolean isLightingPending() {
        return lightingPending;
    }

    boolean isTransformPending() {
        return transformPending;
    }

    public Viewpoint getDefaultViewpoint() {
        return defaultViewpoint;
    }

    public Viewpoint getViewpoint() {
        return viewpoint;
    }

    public RenderDevice getRenderDevice() {
        return renderDevice;
    }

    public void setViewMatrix(float[] viewMatrix) {
        this.viewMatrix = viewMatrix;
    }

    public float[] getViewMatrix() {
        return viewMatrix;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public int getPixelCount() {
        return renderDevice.getWidth() * renderDevice.getHeight();
    }

    /**
     * With no Background the device clears to clearColor and backgroundDirty is reset here;
     * otherwise the Background applies itself through this renderer.
     */
    protected void applyBackground() {
        if (background == null) {
            backgroundDirty = false;
            renderDevice.setClearColor(clearColor);
        } else {
            background.apply(this);
        }
    }

    public boolean isRendered() {
        return rendered;
    }

    public int getWidth() {
        return this.renderDevice.getWidth();
    }

    public int getHeight() {
        return this.renderDevice.getHeight();
    }

    Node[] loadedNodes = null;

    /**
     * The index is read before removal so the matching observerData entry goes too. The observer
     * must be registered: for an unknown one indexOf gives -1 and removeElementAt throws.
     */
    public void removeRenderObserver(RenderObserver renderObserver) {
        int i = renderObservers.indexOf(renderObserver);
        renderObservers.removeElement(renderObserver);
        observerData.removeElementAt(i);
    }

    /**
     * Both vectors grow together, keeping one index per pair; adding an observer twice gives it
     * two entries and two callbacks per frame.
     */
    public void addRenderObserver(RenderObserver renderObserver, Object data) {
        renderObservers.addElement(renderObserver);
        observerData.addElement(data);
    }

    int frameCount;
    int pendingNodes;

    public NavigationInfo getNavigationInfo() {
        return navigationInfo;
    }

    /**
     * The headlight is removed first so it is never a child twice. It is created once and then
     * reused, and its on state copies navInfo.headlight. A null navInfo leaves it out of the
     * scene.
     */
    public void setNavigation(Group scene, NavigationInfo navInfo) {
        this.navigationInfo = navInfo;

        if (headlight != null) {
            scene.removeChildren(new Node[] { headlight });
        }

        if (navInfo != null) {
            if (headlight == null) {
                headlight = new DirectionalLight();
                headlight.isHeadlight = true;
                if (canvas instanceof SylaLinViewer) {
                    headlight.setViewer((SylaLinViewer) canvas);
                }
            }
            scene.addChildren(new Node[] { headlight });
            headlight.on.setValue(navInfo.headlight.getValue());
        }
    }

    /**
     * Returns early without drawing when device or canvas is missing, the root is null or not a
     * Transform, or the device is unavailable. It also stops early when the device is not
     * accelerated or endScene fails; those two cases skip the post-render observers and the
     * last-size update.
     */
    public void render(Node root) {
        if (renderDevice == null) {
            return;
        }
        if (canvas == null) {
            return;
        }
        renderedAny = false;
        if (root == null) {
            return;
        }

        // Zero width or height keeps the device's current value for that side; the RenderState is
        // dropped so it is rebuilt below with the new size.
        if (this.sizeChanged) { // if size has changed, render device must re-initialize
            if (this.width != 0) {
                this.renderDevice.setWidth(this.width);
            }
            if (this.height != 0) {
                this.renderDevice.setHeight(this.height);
            }
            this.renderState = null;
            this.updateFieldOfView();
            this.sizeChanged = false;
        }

        if (!renderDevice.isAvailable()) {
            return;
        }
        // Built lazily: intParams[1] and [2] take height and width and intParams[0] their product.
        // parameters[0..3] come from the applet, each read on its own so a failing lookup leaves
        // only that slot unassigned, except the protocol, which falls back to an empty string.
        if (renderState == null) {
            renderState = new RenderState();

            if (renderDevice.getCanvas() != null) {
                renderState.intParams[1] = renderDevice.getCanvas().size().height;
                renderState.intParams[2] = renderDevice.getCanvas().size().width;
                if (Node.flowFlag) {
                    renderState.intParams[1] = renderDevice.getHeight();
                    renderState.intParams[2] = renderDevice.getWidth();
                }
            } else {
                renderState.intParams[1] = renderDevice.getHeight();
                renderState.intParams[2] = renderDevice.getWidth();
            }
            renderState.intParams[0] = renderState.intParams[1] * renderState.intParams[2];

            renderState.intParams[4] = 98;

            // A SylaLinViewer hands on its applet; any other canvas is looked at itself.
            Component c = canvas instanceof SylaLinViewer ? ((SylaLinViewer) canvas).getComponent() : canvas;
            if (c instanceof Applet) {
                try {
                    renderState.parameters[0] = ((Applet) c).getParameter("regcode");
                } catch (Exception e) {
                }
                try {
                    renderState.parameters[1] = ((Applet) c).getParameter("regname");
                } catch (Exception e) {
                }
                try {
                    renderState.parameters[2] = ((Applet) c).getDocumentBase().getHost().toLowerCase();
                } catch (Exception e) {
                }
                try {
                    renderState.parameters[3] = ((Applet) c).getDocumentBase().getProtocol();
                } catch (Exception e) {
                    renderState.parameters[3] = "";
                }
            }
            renderDevice.attachContext(renderState);
        }

        if (root == null) {
            return;
        } else if (root instanceof LoadingInfo) {
            // A LoadingInfo root only passes its fraction and message to the device; intParams[3]
            // is 1 just around the isInitialized call, and no scene pass or observer runs.
            renderState.intParams[3] = 1;
            renderState.fractionLoaded = ((LoadingInfo) root).fractionLoaded.getValue();
            renderState.message = ((LoadingInfo) root).message.getValue();

            renderDevice.isInitialized();

            renderState.intParams[3] = 0;

            return;
        } else if (!(root instanceof Transform)) {
            return;
        } else {
            currentTransform = (Transform) root;
        }
        // Observers run in registration order before any matrix or frustum work, so viewpoint
        // changes they make take effect in this frame.
        for (int i = 0; i < renderObservers.size(); i++) {
            ((RenderObserver) renderObservers.elementAt(i)).onPreRender(this,
                    observerData.elementAt(i));
        }

        // property change
        if (this.viewpoint != null && this.viewpoint.fieldOfView.getValue() != lastFieldOfView
                || lastWidth != renderDevice.getWidth() || lastHeight != renderDevice.getHeight()) {
            // By operator precedence the viewpoint null check guards only the field-of-view
            // comparison; a width or height change recomputes the angles on its own.
            updateFieldOfView();
        }

        float[] inverseViewTransform = viewpoint.getInverseMatrix();

        float[] cumulativeTransform;

        // The last path node is the Viewpoint itself. The Group matrices before it are multiplied
        // from the root down; the inverse of that product is applied, then the inverse view
        // transform.
        if (pathNodes == null || pathNodes.length <= 1) {
            // With no path, or only the Viewpoint on it, the viewpoint's inverse matrix is used as
            // is.
            cumulativeTransform = inverseViewTransform;
        } else // more than one node on path to Viewpoint
        {
            cumulativeTransform = new float[12];
            MatUtil.setIdentity(cumulativeTransform);

            // Stops before the last entry, the Viewpoint; entries that are not Groups add nothing
            // to the product.
            for (int j = 0; j < pathNodes.length - 1; j++) {
                if (pathNodes[j] instanceof Group) {
                    cumulativeTransform = MatUtil.multiply(cumulativeTransform,
                            ((Group) pathNodes[j]).getMatrix());
                }
            }

            float[] pathInverse = new float[12];
            MatUtil.setIdentity(pathInverse);
            MatUtil.invert(cumulativeTransform, pathInverse);
            cumulativeTransform = MatUtil.multiply(inverseViewTransform, pathInverse);
        }

        this.projectionMatrix = cumulativeTransform;

        // Both fields share one array, so a change made through one is seen through the other
        // until setViewMatrix replaces it.
        this.viewMatrix = this.projectionMatrix;

        this.transformPending = false;
        this.lightingPending = false;

        applyBackground();

        this.rendered = true;

        // nodeCount is zeroed before and after each pass, so every traversal starts with an empty
        // node stack whatever a pass left unpopped.
        this.nodeCount = 0;

        this.currentTransform.prepareRender(this);
        this.nodeCount = 0;

        // make sure frustum extends beyond back perimeter of visibility sphere
        float far;

        // A positive visibilityLimit places the far plane directly at that distance along negative
        // z.
        if (getNavigationInfo() != null && getNavigationInfo().visibilityLimit.value > 0) {
            far = -getNavigationInfo().visibilityLimit.value;
        } else {

            // a (fast?) estimate of the furthest point from the viewer
            far = projectionMatrix[11];

            float[] bboxMin = this.currentTransform.getLocalBBoxMin();
            float[] bboxMax = this.currentTransform.getLocalBBoxMax();

            // Entries 2, 5 and 8 give the view z of each local axis. With Node.flowFlag off,
            // adding the smaller of min and max per axis to entry 11 gives the smallest view z
            // over the root's bounding box. Example: identity rotation, entry 11 = -10 and box
            // -1..1 give far = -10 - 1 = -11.
            for (int i = 2, n = 0; n < 3; i += 3, n++) {
                float m1 = projectionMatrix[i] * bboxMin[n];
                float m2 = projectionMatrix[i] * bboxMax[n];

                if (m1 < m2) {
                    far += m1;
                    if (Node.flowFlag) {
                        far += m2;
                    }

                } else {
                    far += m2;
                }
            }
        }

        // small epsilon to trap degenerate case
        if (far > -0.01f) {
            // Keeps far behind the -0.01 near plane, even when the whole scene lies behind the
            // viewer.
            far = -0.02f;
        }

        // set the RenderDevice's viewpoint characteristics
        renderDevice.setFrustum(horizontalAngle * 2, verticalAngle * 2, -0.01f, far);

        this.nodeList.removeAllElements();
        this.sortedNodes.removeAllElements();
        this.nodeCount = 0;
        this.currentTransform.collectNodes(this);
        this.nodeCount = 0;
        // ColorMap.lights refers to this same vector, which is cleared and refilled every frame.
        ColorMap.lights = sortedNodes;

        // A device that is not accelerated still gets the prepare and collect passes, but no draw
        // pass or post-render callbacks.
        if (!renderDevice.isAccelerated()) {
            return;
        }

        this.currentTransform.drawNodes(this);
        if (!renderDevice.endScene()) {
            return;
        }
        for (int i = 0; i < renderObservers.size(); i++) {
            ((RenderObserver) renderObservers.elementAt(i)).onPostRender(this,
                    observerData.elementAt(i));
        }

        // The last-size fields change only after a complete frame, so an interrupted frame leaves
        // the next render free to recompute the angles.
        renderDevice.isInitialized();
        this.lastWidth = renderDevice.getWidth();
        this.lastHeight = renderDevice.getHeight();
        this.lastCanvas = renderDevice.getCanvas();
    }

    /**
     * Creates the stack lazily with ten slots and grows it by ten when full, copying the current
     * entries.
     */
    public void pushNode(Node node) {
        if (nodeStack == null) {
            nodeCount = 0;
            nodeStack = new Node[10];
        }
        if (nodeCount == nodeStack.length) {
            Node n[] = new Node[nodeStack.length + 10];
            System.arraycopy(nodeStack, 0, n, 0, nodeStack.length);
            nodeStack = n;
        }

        nodeStack[nodeCount] = node;
        nodeCount++;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public Shape getShape() {
        return shape;
    }

}
