package sylalin.core.geom;

/** An RGBA colour with float channels, 0..1 once clamped. */
public class Color2 {
	public float red, green, blue, alpha;

	public void clamp() {
		red = red < 0 ? 0 : (red > 1 ? 1 : red);
		green = green < 0 ? 0 : (green > 1 ? 1 : green);
		blue = blue < 0 ? 0 : (blue > 1 ? 1 : blue);
		alpha = alpha < 0 ? 0 : (alpha > 1 ? 1 : alpha);
	}

	/** Packs as 0xAARRGGBB, each channel truncated after scaling by 255. */
	public int toArgb() {
		return ((int) (alpha * 255) << 24) | ((int) (red * 255) << 16)
				| ((int) (green * 255) << 8) | (int) (blue * 255);
	}
}
