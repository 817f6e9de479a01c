package sylalin.core.awt.filter;

import sylalin.core.ColorMap;

/**
 * A map of another size, stretched to the device's size by the nearest texel.
 */
public class Background3 extends BackgroundFilter
{
	public void prepare(int[] target,int width,int height,ColorMap map,int clearColor)
	{
		for (int y=0;y<height;y++)
			for (int x=0;x<width;x++)
				target[y*width+x]=texel(map,y*map.height/height,x*map.width/width,clearColor);
	}
}
