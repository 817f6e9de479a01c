package sylalin.core.awt.filter;

/**
 * Softens polygon edges of a finished frame. 1/z is affine on screen within a face, so a pixel
 * whose depth has a second difference across it, or which touches an empty pixel (depth 0), lies
 * on an edge; it becomes the mean of itself and its four neighbours as they were before the
 * filter. The outer frame is left alone.
 */
public class AntiAliaseFilter_orig
{
	static final float TOLERANCE=1/256f;

	public static void apply(int[] rgb,float[] depth,int width,int height)
	{
		int[] src=rgb.clone();
		for (int y=1;y<height-1;y++)
		{
			for (int x=1;x<width-1;x++)
			{
				int i=y*width+x;
				float d=depth[i];
				float l=depth[i-1],r=depth[i+1],u=depth[i-width],b=depth[i+width];
				boolean edge;
				if (d==0 || l==0 || r==0 || u==0 || b==0)
					edge=(d+l+r+u+b)!=0;
				else
				{
					float t=d*TOLERANCE;
					edge=Math.abs(l+r-2*d)>t || Math.abs(u+b-2*d)>t;
				}
				if (!edge) continue;
				int p=src[i],pl=src[i-1],pr=src[i+1],pu=src[i-width],pb=src[i+width];
				int red=((p>>16&0xFF)+(pl>>16&0xFF)+(pr>>16&0xFF)+(pu>>16&0xFF)+(pb>>16&0xFF))/5;
				int green=((p>>8&0xFF)+(pl>>8&0xFF)+(pr>>8&0xFF)+(pu>>8&0xFF)+(pb>>8&0xFF))/5;
				int blue=((p&0xFF)+(pl&0xFF)+(pr&0xFF)+(pu&0xFF)+(pb&0xFF))/5;
				rgb[i]=0xFF000000|(red<<16)|(green<<8)|blue;
			}
		}
	}
}
