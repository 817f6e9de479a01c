package sylalin.core.awt.filter;

import sylalin.core.ColorMap;

/**
 * Fills the background pixels of the render device from a ColorMap. The device picks one of
 * Background0..3 by the map's size and format.
 */
public abstract class BackgroundFilter
{
	/**
	 * Fills target (width by height, row-major) with opaque pixels from map.
	 */
	public abstract void prepare(int[] target,int width,int height,ColorMap map,int clearColor);

	/**
	 * The texel at row, col as an opaque pixel. A texel of format 2 or 4 is composited over
	 * clearColor by its alpha.
	 */
	static int texel(ColorMap map,int row,int col,int clearColor)
	{
		int r=map.red[row][col]&0xFF;
		int g=map.green[row][col]&0xFF;
		int b=map.blue[row][col]&0xFF;
		if ((map.format==2 || map.format==4) && map.alpha!=null)
		{
			int a=map.alpha[row][col]&0xFF;
			r=(r*a+(clearColor>>16&0xFF)*(255-a))/255;
			g=(g*a+(clearColor>>8&0xFF)*(255-a))/255;
			b=(b*a+(clearColor&0xFF)*(255-a))/255;
		}
		return 0xFF000000|(r<<16)|(g<<8)|b;
	}
}
