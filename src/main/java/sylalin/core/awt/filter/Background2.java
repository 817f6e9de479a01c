package sylalin.core.awt.filter;

import sylalin.core.ColorMap;

/**
 * A map of another size, tiled from the top left corner.
 */
public class Background2 extends BackgroundFilter
{
	public void prepare(int[] target,int width,int height,ColorMap map,int clearColor)
	{
		for (int y=0;y<height;y++)
			for (int x=0;x<width;x++)
				target[y*width+x]=texel(map,y%map.height,x%map.width,clearColor);
	}
}
