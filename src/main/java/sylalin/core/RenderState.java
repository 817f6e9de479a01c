package sylalin.core;

/**
 * The frame state shared by DefaultRenderer and the render device: canvas sizes and status
 * flags in intParams, the registration strings in parameters, the load progress and the frame
 * pixels of the device.
 */
public class RenderState {

    // [0] pixel count, [1] height, [2] width, [3] overlay, [4] licence status, [5] educational
    public int[] intParams = new int[6];

    // [0] regcode, [1] regname, [2] host, [3] protocol, [4] badge link, [5] product name
    public String[] parameters = new String[6];

    public float fractionLoaded;

    public String message;

    public int[] pixels;

    public RenderState() {
        parameters[5] = "SylaLin";
    }
}
