package sylalin.core.awt.s3d;

import sylalin.core.geom.Vertex;

public class BC_Color extends BlendingCascade
{ // This class is for drawing flat or Gouraud-shaded triangles
  // with optional alpha blending.

	S3DIntegerGradient[] gradients = new S3DIntegerGradient[3];

	int[][] channelValues = new int[3][3]; // External holder for initial color components
											// in triangle corners. Used by setRightEdge() and
											// setLeftEdge() to setup gradient edges.

	int redDelta, greenDelta, blueDelta; // Constant color offsets added to every pixel
	boolean hasColorDelta; // True when any of the color offsets is non-zero

	boolean hasAlphaBlend; // Always true unless the triangle is totally opaque
	int alpha2; // Original color opacity
	int inverseAlpha; // One minus original opacity

	S3DIntegerEdge[] leftEdges = new S3DIntegerEdge[3];
	S3DIntegerEdge[] rightEdges = new S3DIntegerEdge[3];
	int[] channelAccumulators = new int[3]; // Internal counter holders used during scanline rendering

	boolean scanLineStarted;
	// Boolean flag to skip the first accumulateGradients() call after a scanline has just begun.

	void skipPixel ()
	{ // Advances the color accumulators past a skipped pixel.
		// Skipped pixels must still step the accumulators so that later pixels on the scanline get
		// the right color.
		accumulateGradients ();
	}

	public BC_Color ()
	{
		int i = 3;
		while (--i >= 0)
		{
			gradients[i] = new S3DIntegerGradient ();
			leftEdges[i] = new S3DIntegerEdge ();
			rightEdges[i] = new S3DIntegerEdge ();
		}
	}

	public void setGradient (S3DTriangleGradient gradient, Vertex vertex1, Vertex vertex2, Vertex vertex3)
	{ // Prepares the color gradients for a new triangle.

		redDelta = vertex1.getColor(1) >> 16 & 255;
		greenDelta = vertex1.getColor(1) >> 8 & 255;
		blueDelta = vertex1.getColor(1) & 255;
		hasColorDelta = redDelta != 0 || greenDelta != 0 || blueDelta != 0;

		// Only vertex1's alpha is read, so one opacity applies to the whole triangle.
		alpha2 = vertex1.getColor(0) >> 24 & 255; // Opacity ranges from 0..255
		inverseAlpha = 255 - alpha2;
		hasAlphaBlend = (alpha2 != 255);

		// Starting at 16 with i counting down from 2 stores red in index 2, green in 1 and blue in
		// 0. For corner color 0xFF8040, index 2 gets 0xFF << 19 = 133693440.
		int shiftCount = 16;
		int i = 3;
		// Color components are kept as fixed point values, shifted left by 19 bits.
		// Index 2 holds red, 1 green and 0 blue.
		while (--i >= 0)
		{
			channelValues[i][0] = (vertex1.getColor(0) >> shiftCount & 255) << 19;
			channelValues[i][1] = (vertex2.getColor(0) >> shiftCount & 255) << 19;
			channelValues[i][2] = (vertex3.getColor(0) >> shiftCount & 255) << 19;
			gradients[i].setGradient (gradient, channelValues[i][0], channelValues[i][1], channelValues[i][2]);
			shiftCount -= 8;
		}
	}

	void setLeftEdge (S3DTriangleEdge edge, int startVertex, int endVertex)
	{
		int i = 3;
		while (--i >= 0)
			leftEdges[i].setup (edge, gradients[i], channelValues[i][startVertex]);
	}

	void setRightEdge (S3DTriangleEdge edge, int startVertex, int endVertex)
	{
		int i = 3;
		while (--i >= 0)
			rightEdges[i].setup (edge, gradients[i], channelValues[i][startVertex]);
	}

	void accumulateGradients ()
	{ // Accumulate color channel deltas per pixel.

		// scanLineStarted is false at start of new scanline
		if (scanLineStarted)
		{
			int i = 3;
			while (--i >= 0)
				// Skip channels whose gradient is constant
				if (gradients[i].hasVariation)
					channelAccumulators[i] += gradients[i].gradientX;
		}

		// scanLineStarted flag makes nextPixel() skip first call to accumulateGradients()
		// after moving to a new scanline.
		scanLineStarted = true;
	}

	int getPixelColor ()
	{
		if (hasColorDelta)
		{ // Add constant color offsets to current hue
			spareB += redDelta;
			spareC += greenDelta;
			spareD += blueDelta;
		}

		// Fully opaque triangles skip blending, so the >> 8 rounding never darkens opaque pixels.
		if (hasAlphaBlend)
		{ // Blend current triangle hue with frame buffer contents
			// The blend is src*a/256 + dst*(255-a)/256. With a=128, dst=200 and src=100 this gives
			// 50 + 99 = 149.
			spareB = (inverseAlpha * (device.pixels[device.pendingCount] >> 16 & 255) >> 8) + (alpha2 * spareB >> 8);
			spareC = (inverseAlpha * (device.pixels[device.pendingCount] >> 8 & 255) >> 8) + (alpha2 * spareC >> 8);
			spareD = (inverseAlpha * (device.pixels[device.pendingCount] & 255) >> 8) + (alpha2 * spareD >> 8);
		}

		// The color offsets can push a channel past 255 or below 0, so each channel is clamped
		// before packing.
		return 0xff000000 +
				((spareB < 0 ? 0 : spareB > 255 ? 255 : spareB) << 16) +
				((spareC < 0 ? 0 : spareC > 255 ? 255 : spareC) << 8) +
				(spareD < 0 ? 0 : spareD > 255 ? 255 : spareD);
	}

	void stepLeftEdge (boolean advance)
	{
		// Constant channels are never stepped and keep their setup value.
		int i = 3;
		while (--i >= 0)
			if (gradients[i].hasVariation) // Skip channels whose gradient is constant
				leftEdges[i].step (advance);
	}

	void stepRightEdge (boolean advance)
	{
		int i = 3;
		while (--i >= 0)
			if (gradients[i].hasVariation)
				rightEdges[i].step (advance);
	}

	void beginScanLine (int length)
	{ // Initialize color gradient accumulators to left edge hue.

		// Setting this false lets the first pixel take the left-edge value without adding a delta.
		scanLineStarted = false;
		int i = 3;
		while (--i >= 0)
			channelAccumulators[i] = (int) leftEdges[i].value;
	}

	boolean nextPixel (int flags)
	{ // Advance one pixel along the scanline and accumulate color deltas from
  // gradients.

		accumulateGradients ();

		// Check each color channel for overflow; consider negative values to be overflows
		// too.
		int i = 3;
		while (--i >= 0)
		{
			// Drift from accumulating gradients can leave 0..255<<19. Clamping here keeps the >>
			// 19 result within 0..255.
			if (channelAccumulators[i] < 0)
				channelAccumulators[i] = 0;
			else if (channelAccumulators[i] > 133693440) // 255 * 2 ^ 19 = 0x07f80000
				channelAccumulators[i] = 133693440;
		}

		// Color channel values are scaled back to 0..255. Red is in bits 26..19 of
		// channelAccumulators[2], green in bits 26..19 of channelAccumulators[1], and
		// blue in bits 26..19 of channelAccumulators[0].
		spareB = channelAccumulators[2] >> 19 & 255;
		spareC = channelAccumulators[1] >> 19 & 255;
		// No mask is needed because the clamp above already limits this value to 0..255.
		spareD = channelAccumulators[0] >> 19;

		return true;
	}
}
