package sylalin.core.awt.filter;

import sylalin.core.ColorMap;

/**
 * A map of the device's size with alpha, composited over the clear colour.
 */
public class Background0 extends BackgroundFilter
{
	public void prepare(int[] target,int width,int height,ColorMap map,int clearColor)
	{
		for (int y=0;y<height;y++)
			for (int x=0;x<width;x++)
				target[y*width+x]=texel(map,y,x,clearColor);
	}
}
