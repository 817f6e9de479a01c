package sylalin.core.awt.s3d;

/**
 * Marker for the draw-flag bits the cascades receive: 0x2 (BC_MultiMesh), 0x10/0x20 clamp u/v
 * instead of wrapping, 0x40/0x80/0x100 visible edges (wireframe), 0x200 depth-sorted batch. The
 * code tests the bits as literals.
 */
public interface S3DRENDERSTATEFLAGS {
}
