package sylalin.core.awt;

/**
 * Expands a half size frame to full size: each pixel fills its 2 by 2 block.
 */
class PixelDoubler
{
	/**
	 * src holds count pixels in rows of width; dst has rows of 2*width.
	 */
	static void expand(int[] src,int[] dst,int count,int width)
	{
		int w2=width<<1;
		int rows=count/width;
		for (int y=0;y<rows;y++)
		{
			int s=y*width;
			int d=y*2*w2;
			for (int x=0;x<width;x++)
			{
				int p=src[s+x];
				dst[d]=p;
				dst[d+1]=p;
				dst[d+w2]=p;
				dst[d+w2+1]=p;
				d+=2;
			}
		}
	}
}
