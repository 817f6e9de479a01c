package sylalin.core.awt;

/**
 * Expands a half size frame to full size with interpolation: each 2 by 2 block holds the pixel,
 * its mean with the right and the lower neighbour, and the mean of all four. Samples past the
 * last column or row take the clear colour. The alpha byte is ignored.
 */
class FilteredDoubler
{
	static void expand(int[] src,int[] dst,int count,int width,int height,int clearColor)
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
				int r=(x+1<width) ? src[s+x+1] : clearColor;
				int b=(y+1<rows) ? src[s+x+width] : clearColor;
				int rb=(x+1<width && y+1<rows) ? src[s+x+width+1] : clearColor;
				dst[d]=p;
				dst[d+1]=(((p&0xFF00FF)+(r&0xFF00FF))>>1&0xFF00FF)|(((p&0xFF00)+(r&0xFF00))>>1&0xFF00);
				dst[d+w2]=(((p&0xFF00FF)+(b&0xFF00FF))>>1&0xFF00FF)|(((p&0xFF00)+(b&0xFF00))>>1&0xFF00);
				dst[d+w2+1]=(((p&0xFF00FF)+(r&0xFF00FF)+(b&0xFF00FF)+(rb&0xFF00FF))>>2&0xFF00FF)
					|(((p&0xFF00)+(r&0xFF00)+(b&0xFF00)+(rb&0xFF00))>>2&0xFF00);
				d+=2;
			}
		}
	}
}
