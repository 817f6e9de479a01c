/*
 * Keeps parallel arrays of renderer class names and renderer instances, both indexed by the id
 * that registerRenderer returns. Instances are created lazily: the draw methods call loadRenderer
 * on first use, which builds the class through ClassFactory and hands it the current device. A
 * failed load makes the draw report false.
 */
package sylalin.core.awt;

import sylalin.core.ClassFactory;
import sylalin.core.geom.Vertex;

public class RendererRegistry 
{
  String[] classNames=new String[0];
  PrimitiveRenderer[] renderers=new PrimitiveRenderer[0];
  public RenderDevice device;
  public boolean drawIndexed(int rendererId,Vertex[] data,int[] index,int count)
  {
    // An id outside the registered range throws instead of returning false.
    if (renderers[rendererId]==null && !loadRenderer(rendererId)) return false;
    return renderers[rendererId].drawIndexedPrimitive(data,index,count);
  }

  /**
   * Only renderers loaded after this call get the new device, because loadRenderer passes device
   * only at creation.
   */
  public void setDevice(RenderDevice device)
  {
    this.device=device;
  }
  
  public PrimitiveRenderer getRenderer(int id)
  {
    return (id>-1 && id<renderers.length) ? renderers[id]: null;
  }
  
  /**
   * Each call grows both arrays by one, so ids run 0, 1, 2 in registration order. Registering the
   * same name twice gives two ids.
   */
  public int registerRenderer(String rendererClassName)
  {
  	int sz=renderers.length;
  	PrimitiveRenderer[] newRenderers=new PrimitiveRenderer[sz+1];
  	System.arraycopy(renderers,0,newRenderers,0,sz);
  	renderers=newRenderers;
  	String[] newClasses=new String[sz+1];
  	System.arraycopy(classNames,0,newClasses,0,sz);
  	classNames=newClasses;
  	classNames[sz]=rendererClassName;
  	return sz;
  }
  
	/**
	 * Any exception gives false, including a failed cast or a null result, which throws at
	 * setRenderDevice. A failed slot stays null, so the next draw retries the load.
	 */
	public boolean loadRenderer(int ix)
	{
		try
		{
			renderers[ix]=(PrimitiveRenderer) ClassFactory.create(classNames[ix]);

   			renderers[ix].setRenderDevice(device);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	} 
  public boolean drawPrimitive(int rendererId,Vertex[] data,int count)
  {
    if (renderers[rendererId]==null && !loadRenderer(rendererId)) return false;
    return renderers[rendererId].drawPrimitive(data,count);
  }

}
