package sylalin.core.awt.filter;

import sylalin.core.ColorMap;

/**
 * An opaque map of the device's size, copied.
 */
public class Background1 extends BackgroundFilter
{
	public void prepare(int[] target,int width,int height,ColorMap map,int clearColor)
	{
		for (int y=0;y<height;y++)
			for (int x=0;x<width;x++)
				target[y*width+x]=0xFF000000|(map.red[y][x]&0xFF)<<16
					|(map.green[y][x]&0xFF)<<8|(map.blue[y][x]&0xFF);
	}
}
