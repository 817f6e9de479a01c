/*
 * A software render device that draws into an int pixel buffer with a matching float depth buffer
 * and shows the result on an AWT canvas through a MemoryImageSource. isAvailable allocates or
 * resizes the buffers, then starts a frame by resetting depth and copying backPixels into pixels.
 * endScene composites effects and flushes the queue. isInitialized publishes the changed region,
 * draws the context-driven overlay and badges, and paints the canvas. In doubled mode the internal
 * buffers are half the canvas size and are expanded 2x before display.
 */
package sylalin.core.awt;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Vector;

import sylalin.core.ClassFactory;
import sylalin.core.ColorMap;
import sylalin.core.PostRenderEffect;
import sylalin.core.awt.filter.AntiAliaseFilter_orig;
import sylalin.core.awt.filter.BackgroundFilter;

public class S3DRenderDevice extends RenderDevice
{
	/**
	 * Textures handed to addTexture, each stored at most once.
	 */
	Vector objects=new Vector();
	protected boolean initialized=false;
	public Image frontImage;
	protected  MemoryImageSource imageSource;
	protected  Image offscreenImage;
	protected  Graphics frameGraphics;
	public  int[] pixels;
	public  int[] doubledPixels;
	protected   int[] scratchPixels;
	public boolean dirty=false;
	public int[] backPixels;
	public int clearColor=0xFF000000;
	public float[] depthBuffer;
	protected float[] depthRow;
	/**
	 * Holds minX, minY, maxX, maxY of the area touched this frame. isAvailable resets it to an
	 * inverted box so the first min/max update sets it.
	 */
	public int[] dirtyBounds=new int[4];
	/**
	 * The previous frame's bounds, merged with the current ones so an area drawn last frame and
	 * since cleared is also resent.
	 */
	protected int[] lastBounds=new int[4];
	/**
	 * Counts partial updates since the last full one; reaching frameLimit forces a full newPixels.
	 */
	protected  int pendingFrames;
	protected  int frameLimit=100;
	boolean macOs=false;

	private Image bufferImage;
	private Graphics bufferGraphics;
	public int pendingCount;



    private void fillRect(int x,int y,int w,int h,int color)
    {
		// with the overlay active the rectangle goes straight into the target pixels
		if (overlayActive)
			{
				for (int my=y;my<y+h;my++)
				{
					for (int mx=x;mx<x+w;mx++)
					{
						if ((my*context.intParams[2]+mx)<context.pixels.length &&
							((my*context.intParams[2]+mx)>=0))
							context.pixels[my*context.intParams[2]+mx]=color;
					}
				}
				return;
			}
			// Only the RGB bits are used, so 0xFF770000 becomes Color(119,0,0) and alpha is
			// dropped.
			currentColor=new java.awt.Color(color >>16 & 0xFF,
															color>>8 & 0xFF ,
															color &0xFF);
			bufferGraphics.setColor(currentColor);
			bufferGraphics.fillRect(x,y,w,h);
    }

   	/**
   	 * Picks the filter suffix: a size mismatch gives "2" with wrap, else "3"; a matching size
   	 * gives "0" for format 2 or 4, else "1". For example, a 64x64 map on a 320x240 device with
   	 * wrap loads Background2. width and height are the halved sizes in doubled mode, and
   	 * backPixels must already exist.
   	 */
   	public void setBackground(ColorMap c,boolean wrap)
   	{
	   String t="";
	   if((width!=c.width)||(height!=c.height))
		   t=wrap ? "2" : "3";
	   else t=c.format==2||c.format==4 ? "0":"1";

	   backgroundFilter=(BackgroundFilter)ClassFactory.create
		   ("sylalin.core.awt.filter.Background"+t);

	   if (backgroundFilter!=null)
		 {
		   backgroundFilter.prepare(backPixels,width,height,c,clearColor);
			 // Setting frameAge to frameLimit-2 (98) makes the next two frames full updates, since
			 // isInitialized sends full frames while frameAge is under 100.
			 frameAge=frameLimit-2;
	 	 }
	}

	public S3DRenderDevice()
	{
		super();
	}

	boolean doubled;
	boolean needsResize;

	/**
	 * Only records the request; needsResize makes the next isAvailable reallocate the buffers with
	 * the new mode.
	 */
	public void setSmoothing(boolean s,boolean aa)
	{
		requestedDoubled=s;
		needsResize=true;
		antiAliased=aa;
	}

	public void addTexture(ColorMap map)
	{
		if (!objects.contains(map))
		objects.addElement(map);
	}

	/**
	 * The gamma flag is not used.
	 */
	public void addTexture(ColorMap map,boolean gamma)
	{
		addTexture(map);
	}

	int lastWidth;
	int lastHeight;
    boolean antiAliased;
	boolean requestedDoubled;
	int frameAge=0;
	boolean overlayActive=false;
	boolean wasOverlay=false;

	public boolean isInitialized()
	{
		// Remembers the previous overlay state so the frame after the overlay ends clears the
		// buffer to black.
		wasOverlay=overlayActive;
		overlayActive=false;
		// The overlay turns on only when intParams[3] is 1 and the offscreen image yields a
		// Graphics.
		if (context.intParams[3]==1)
		{
			if (frameGraphics==null) frameGraphics=offscreenImage.getGraphics();
			if (frameGraphics!=null) overlayActive=true;
		}


		context.pixels=pixels;

		// Below 99, context.pixels points at a small scratch array instead of the frame; the badge
		// block below sets it back to pixels.
		if (context.intParams [4] < 99)
		{
			context.pixels=new int[13];
		}
		else if (context.intParams [4] != 99)
		{
		   // bandPixels and gradientColors are built once and rebuilt after allocateBuffers nulls
		   // bandPixels. bandPixels is one opaque black row. gradientColors holds 98 reds falling
		   // from 255 at l=0 to 3 at l=97 (255-(int)(97*2.602)).
		   if ( bandPixels==null) {
		      bandPixels=new int[context.intParams[2]];
		      for (int l=0; l < bandPixels.length; l++) {
		         bandPixels[l]=0xFF << 24;
		      }

  		       gradientColors=new int[7 * 14];

		       for (int l=0; l < gradientColors.length; l++) {
  		          gradientColors[l]=0xFF << 24 |
		                  ((255-(int)(l*2.602f)) << 16);
		       }
		   }

    // Draws 30 black rows, c0 from 10 to 39, at y = intParams[1]-c0-6, using intParams[2] as the
    // row width. A row is skipped, without stepping idx, once idx is no longer positive.
    if ((context.intParams[3]!=1) && (context.intParams[1] > 45) && (context.intParams[2] > 36))
		{
		 			int idx=(context.intParams[0]-context.intParams[2])-context.intParams[2]*15;
				for (int c0=10;c0<40;c0++)
				{
					if (idx>0)
					{
			           if (overlayActive)
		             System.arraycopy(bandPixels,0,context.pixels,idx,context.intParams[2]);
		             else
		             {
						   bufferGraphics.setColor(java.awt.Color.black);
						   bufferGraphics.drawLine(0,context.intParams[1]-c0-6,context.intParams[2],context.intParams[1]-c0-6);
					     }
					idx-=context.intParams[2];
					}
				}
		// The strip ends 38 px from the right edge and spans up to 98 px, the length of
		// gradientColors, floored at x 0.
		int right=context.intParams[2]-38;
		int left=(right-98<0) ? 0 : right-98;
		if (right>0)
		{
        for (int l=0;l<levelBands.length;l++){
		    if (context.intParams[1] <= levelBands[l]) break;
		          int pidx=right+context.intParams[0]-levelBands[l]*context.intParams[2];
		          int cl=0;
			       for (int hxh=right;hxh>left;hxh--)
			       {
						 if (overlayActive)
		              context.pixels[pidx--]=(gradientColors[cl++]);
		      }
		}
		}
		// With intParams[3] set to 2, the badge block below runs this frame with dm and dn left at
		// 0.
		context.intParams[3]=2;
	   }
		}

		if (context.intParams[3]>0)
		{
			int dm=0; int dn=0;
		  context.pixels=pixels;
		// When intParams[3] is 1, dm and dn move the badges toward the centre. With intParams[2]
		// at 320, dm = 18+160-117 = 61, so the first badge sits at x = 320-18-61 = 241.
		if (context.intParams[3]==1) {dm=18+context.intParams[2]/2-117; dn=34+context.intParams[1]/2-57;}
		int x=context.intParams[2]-18-dm;
		int y=context.intParams[1]-34-dn;
		// badge icons in the lower right corner
		fillRect(x,y,13,12,0xffff0000);
		fillRect(x,y,11,3,0xFF000000);
		fillRect(x+5,y+5,5,5,0xFF000000);
		fillRect(x+10,y+5,1,5,0xFF770000);
		fillRect(x+6,y+10,4,1,0xFF770000);
		fillRect(x,y+11,1,1,0xFF770000);
		fillRect(x+10,y,1,3,0xFF770000);
		fillRect(x+11,y-1,2,1,0xFF770000);
		fillRect(x,y+3,1,1,0xFF770000);
        fillRect(x+12,y+11,1,1,0xFF770000);
		fillRect(x+1,y+3,9,1,0xFFBD0000);
		fillRect(x+6,y+4,4,1,0xFFBD0000);
          // Builds parameters[4] from the first seven characters of parameters[5], lowercased.
          // substring throws if parameters[5] is shorter than 7 characters.
          context.parameters[4]=
            ("http://www."+context.parameters[5].substring(0,7).toLowerCase()+".com");
		x=context.intParams[2]-33-dm;
		y=context.intParams[1]-34-dn;
		fillRect(x,y,11,12,0xFFFF0000);
		fillRect(x,y+1,8,4,0xFF000000);
		fillRect(x,y+5,2,1,0xFF000000);
		fillRect(x,y+6,5,4,0xFF000000);
		fillRect(x,y-1,10,1,0xFF770000);
		fillRect(x-1,y,1,1,0xFF770000);
		fillRect(x-1,y+11,1,1,0xFF770000);
		fillRect(x+10,y+11,1,1,0xFF770000);
		fillRect(x+10,y,1,1,0xFF770000);
		fillRect(x,y+10,5,1,0xFF770000);
		fillRect(x+4,y+6,1,5,0xFF770000);
		fillRect(x+2,y+4,6,1,0xFF770000);
		fillRect(x+1,y+5,1,1,0xFF770000);
		// The last four glyph groups are drawn only above 93, so the leftmost one at
		// intParams[2]-92 starts at x 2 or more before dm.
		if (context.intParams[2] >93) {
		x=context.intParams[2]-48-dm;
		y=context.intParams[1]-34-dn;
		fillRect(x,y,1,12,0xFFFFFFFF);
		fillRect(x-2,y-1,6,1,0xFFB9B9B9);
		fillRect(x+1,y,1,12,0xFFB9B9B9);
		fillRect(x-2,y,2,1,0xFFFAB9B9);
		fillRect(x+1,y,3,1,0xFFFAB9B9);
		x=context.intParams[2]-60-dm;
		y=context.intParams[1]-34-dn;
		fillRect(x+1,y,1,10,0xFFB9B9B9);
		fillRect(x+5,y,1,11,0xFFB9B9B9);
		fillRect(x,y-1,2,1,0xFFB9B9B9);
		fillRect(x+4,y-1,2,1,0xFFB9B9B9);
		fillRect(x,y+10,5,1,0xFFB9B9B9);
		fillRect(x,y,1,10,0xFFFFFFFF);
		fillRect(x+4,y,1,11,0xFFFFFFFF);
		fillRect(x+1,y+10,1,1,0xFFFFFFFF);
		fillRect(x+2,y+11,2,1,0xFFFFFFFF);
		fillRect(x+1,y+11,1,1,0xFFFAB9B9);
		fillRect(x+4,y+11,1,1,0xFFFAB9B9);
	 	x=context.intParams[2]-71-dm;
		y=context.intParams[1]-34-dn;
		fillRect(x,y+1,2,10,0xFFB9B9B9);
		fillRect(x+4,y+1,2,10,0xFFB9B9B9);
		fillRect(x+2,y-1,2,1,0xFFB9B9B9);
		fillRect(x,y+10,5,1,0xFFB9B9B9);
		fillRect(x,y,5,1,0xFFFAB9B9);
		fillRect(x+1,y+11,4,1,0xFFFAB9B9);
		fillRect(x+1,y,1,1,0xFFFFFFFF);
		fillRect(x+4,y,1,1,0xFFFFFFFF);
		fillRect(x,y+1,1,9,0xFFFFFFFF);
		fillRect(x+1,y+10,1,1,0xFFFFFFFF);
		fillRect(x+2,y+11,2,1,0xFFFFFFFF);
		fillRect(x+4,y+10,1,1,0xFFFFFFFF);
		x=context.intParams[2]-82-dm;
		y=context.intParams[1]-34-dn;
		fillRect(x,y-1,2,13,0xFFB9B9B9);
		fillRect(x+4,y-1,2,13,0xFFB9B9B9);
		fillRect(x+2,y+4,2,1,0xFFB9B9B9);
		fillRect(x,y,1,12,0xFFFFFFFF);
		fillRect(x+4,y,1,12,0xFFFFFFFF);
		fillRect(x+1,y+5,3,1,0xFFFFFFFF);
		x=context.intParams[2]-92-dm;
		y=context.intParams[1]-34-dn;
		fillRect(x,y+1,2,3,0xFFB9B9B9);
		fillRect(x+4,y+1,2,2,0xFFB9B9B9);
		fillRect(x+2,y-1,2,1,0xFFB9B9B9);
		fillRect(x,y+8,2,3,0xFFB9B9B9);
		fillRect(x+2,y+10,2,1,0xFFB9B9B9);
		fillRect(x+2,y+10,2,1,0xFFB9B9B9);
		fillRect(x+4,y+7,2,3,0xFFB9B9B9);
		fillRect(x+1,y,4,1,0xFFFFFFFF);
		fillRect(x+4,y,1,3,0xFFFFFFFF);
		fillRect(x,y+1,1,2,0xFFFFFFFF);
		fillRect(x,y+8,1,2,0xFFFFFFFF);
		fillRect(x+1,y+10,1,1,0xFFFFFFFF);
		fillRect(x+2,y+11,2,1,0xFFFFFFFF);
		fillRect(x+4,y+6,1,5,0xFFFFFFFF);
		fillRect(x+1,y+3,1,2,0xFFFFFFFF);
		fillRect(x+2,y+4,1,2,0xFFFFFFFF);
		fillRect(x+3,y+5,1,2,0xFFFFFFFF);
		fillRect(x+2,y,1,1,0xFFFAB9B9);
		fillRect(x+1,y+11,1,1,0xFFFAB9B9);
		fillRect(x+4,y+11,1,1,0xFFFAB9B9);
		fillRect(x+3,y+5,1,1,0xFFFAB9B9);
		}
		}


		// Widens the box by one pixel each side and clamps only the minimums at 0.
		dirtyBounds[0]--;
		dirtyBounds[1]--;
		dirtyBounds[2]++;
		dirtyBounds[3]++;

		if (dirtyBounds[0]<0) dirtyBounds[0]=0;
		if (dirtyBounds[1]<0) dirtyBounds[1]=0;

		int lx=(dirtyBounds[0] < lastBounds[0]) ?
		dirtyBounds[0] : lastBounds[0];
		int ly=(dirtyBounds[1] < lastBounds[1]) ?
		dirtyBounds[1] : lastBounds[1];

		// In doubled mode the half-size pixels are expanded into doubledPixels: filtered when
		// antiAliased, plain pixel doubling otherwise.
		if (doubled)
		{
			if (antiAliased)
			{

				applyScaleFilter();

			}

			else blitPixels();
		}
            		  // A full update runs on macOS, in doubled mode, every frameLimit partial
            		  // frames, or while frameAge is under 100. Otherwise only the union rectangle
            		  // is sent. For example, x bounds 10..50 with last 20..60 give x 10 and width
            		  // 50. The rectangle is in internal pixels, which match the image only
            		  // because this path excludes doubled mode.
            		  if (macOs || doubled || pendingFrames==frameLimit || frameAge<100)
				          		{
							pendingFrames=0;
							imageSource.newPixels();
							 frameAge++;
							}
	else
	{
		imageSource.newPixels(lx,ly,
						((dirtyBounds[2] > lastBounds[2]) ?
					 dirtyBounds[2] : lastBounds[2]) - lx,
						((dirtyBounds[3] > lastBounds[3]) ?
						dirtyBounds[3] : lastBounds[3]) - ly,
						true);
				pendingFrames++;
	}
	   // Centres a 198x36 box. With intParams[2] at 320, cx = 61, and the red bar is
	   // 192*fractionLoaded pixels wide.
	   int cx =(context.intParams[2] - 198) / 2;
		int cy = (context.intParams[1] - 36) / 2;
		if (overlayActive )
		{
		   frameGraphics.drawImage(frontImage,0,0,canvas);

			frameGraphics.setColor(java.awt.Color.lightGray);
			frameGraphics.drawRect(cx,cy,197,35);
			frameGraphics.setColor(java.awt.Color.gray);
			frameGraphics.drawRect(cx+1,cy+1,195,33);
			frameGraphics.drawLine(cx+1,cy+23,cx+195,cy+23);
			frameGraphics.setColor(java.awt.Color.red);
			int k0=((int)(192*context.fractionLoaded));
			frameGraphics.fillRect(cx+3,cy+25,k0,8);
			frameGraphics.setFont(boldFont);
			frameGraphics.setColor(java.awt.Color.white);
			frameGraphics.drawString(context.message,cx+4,cy+18);
		}
		else if (wasOverlay)
		{
				bufferGraphics.setColor(java.awt.Color.black);
				bufferGraphics.fillRect(0,0,width,height);
		}
		// Below 100, parameters[4] is cleared. The notice box is drawn 40 px below the progress
		// box only when intParams[5] and intParams[3] are both 1 and frameGraphics exists.
		if (context.intParams [4] < 100)
		{
		  context.parameters[4]=null;
		  if (context.intParams [5] ==1 && context.intParams[3]==1 && frameGraphics!=null)
		  {
		  cy+=40;
		  frameGraphics.setColor(java.awt.Color.black);
		  frameGraphics.fillRect(cx,cy,197,17);
		  frameGraphics.setColor(java.awt.Color.lightGray);
		  frameGraphics.drawRect(cx,cy,197,17);
		  frameGraphics.setColor(java.awt.Color.gray);
		  frameGraphics.drawRect(cx+1,cy+1,195,15);
		  frameGraphics.setColor(java.awt.Color.white);
		  	  frameGraphics.setFont(boldFont);
		     frameGraphics.drawString("Educational Version",cx+43,cy+13);
		  }
		}
		// Shows the offscreen image while the overlay is active, otherwise the composited
		// bufferImage.
		if (overlayActive)
		{
			graphics.drawImage(offscreenImage,0,0,canvas);
		}
		else
			graphics.drawImage(bufferImage,0,0,canvas);
		// Saved so the next frame's update also covers this frame's area.
		java.lang.System.arraycopy(dirtyBounds,0,lastBounds,0,4);
		return true;
	}

	public boolean isAccelerated()
	{
		return true;
	}

	public boolean supportsExtendedMaps()
	{
		return true;
	}


	public void setClearColor(int color)
	{
    if (clearColor!=color)
     {
		  clearColor=color;
		  for (int l0=0;l0<pixelCount;l0++)  backPixels[l0]=clearColor;
		  frameAge=frameLimit-2;
     }
	}


	public boolean supportsTextures()
	{
		return (doubled && antiAliased);

	}

	public boolean supportsTransparency()
	{
		return doubled;
	}

	public String getName()
	{
		return "S3D";
	}

	void blitPixels()
	{
		PixelDoubler.expand(pixels,doubledPixels, pixelCount,width);
	}

	/**
	 * Returns false without setting initialized when there is no canvas, no Graphics, or a zero
	 * width or height. In doubled mode a 640x480 canvas gives 320x240 buffers and a doubledPixels
	 * of 4*76800 entries.
	 */
	protected boolean allocateBuffers()
	{
		if (canvas==null) return false;
		if (graphics!=null) graphics.dispose();
		graphics=canvas.getGraphics();
		if (graphics==null) return false;
		width=canvas.size().width;
		if (width==0) return false;
		height=canvas.size().height;
		if (height==0) return false;


		doubled=requestedDoubled;
		needsResize=false;
		if (doubled)
		{
			width=width>>1;
			height=height>>1;
		}

		pixelCount=width*height;
		lastWidth=width;
		lastHeight=height;
		// Dropping bandPixels and frameGraphics makes isInitialized rebuild them at the new size.
		bandPixels=null; if (frameGraphics!=null) frameGraphics.dispose(); frameGraphics=null;
		pixels=new int[pixelCount];
		backPixels=new int[pixelCount];
		depthBuffer=new float[pixelCount];
		depthRow=new float[width];
		for (int l0=pixelCount-1;l0>=0;l0--)
		{
			pixels[l0]=clearColor;
		}

		// Without doubling, doubledPixels is the same array as pixels, so the image source reads
		// the render buffer directly.
		doubledPixels=doubled ? new int[pixelCount<<2] : pixels;

		java.lang.System.arraycopy(pixels,0,backPixels,0,pixelCount);
		// depthBuffer is freshly zeroed, so depthRow becomes a row of 0.0f that isAvailable stamps
		// into every scanline.
		java.lang.System.arraycopy(depthBuffer,0,depthRow,0,width);

		// The 24-bit colour model ignores the alpha byte of every pixel.
		imageSource=new MemoryImageSource(doubled ? width<<1 : width,
										  doubled ? height<<1 : height,
										  new DirectColorModel(24,0xff0000,0xff00,0xff),
										  doubledPixels,0,
										  (doubled) ? width<<1 : width);    // line (and therefore scanline) width

		imageSource.setAnimated(true);
		// Partial updates are needed for the rectangle form of newPixels in isInitialized.
		imageSource.setFullBufferUpdates(false);

		frontImage=canvas.createImage(imageSource);
        offscreenImage=canvas.createImage(doubled ? width<<1 : width,
				doubled ? height<<1 : height);

		bufferImage=canvas.createImage(doubled ? width<<1 : width,
										  doubled ? height<<1 : height);
		if (bufferGraphics!=null) bufferGraphics.dispose();
		bufferGraphics=bufferImage.getGraphics();

		try
		{
			// A SecurityException or a null property is caught and leaves macOs false.
			String s=System.getProperty("os.name");
			macOs=(s.indexOf("mac")!=-1 || s.indexOf("Mac")!=-1);
		}
		catch (Exception e)
		{
		}

		initialized=true;
		return true;
	}

	public boolean isAvailable()
	{
		if (!initialized)
			{
			if (!allocateBuffers()) return false;
		}

		// Reallocates after a size change or after setSmoothing set needsResize.
		if ((lastWidth!=width) || (lastHeight!=height) || needsResize)
			allocateBuffers();


		// reset the depth buffer one scanline at a time
		for (int l=0;l<pixelCount;)
		{
			// pixelCount is width*height, so the loop fills exactly height rows.
			System.arraycopy(depthRow,0,depthBuffer,l,width);
			l+=width;
		}
		java.lang.System.arraycopy(backPixels,0,pixels,0,pixels.length);
		// An inverted empty box; any min/max update replaces it.
		dirtyBounds[0]=width-1;
		dirtyBounds[1]=height-1;
		dirtyBounds[2]=dirtyBounds[3]=0;

		return true;
	}

	void applyAntiAlias()
	{
		AntiAliaseFilter_orig.apply(pixels,depthBuffer,width,height);
	}

	/**
	 * Returns false only when there are no effects, even if none matched beforeAlphaPrimitives. Effects are
	 * skipped while the overlay is active.
	 */
	protected boolean applyEffects(boolean beforeAlphaPrimitives)
	{


		if (effects.size()==0) return false;
		for (int l=0;l<effects.size();l++)
		{
			PostRenderEffect effect=(PostRenderEffect) effects.elementAt(l);

			if ((effect.applyBeforeAlphaPrimitives()==beforeAlphaPrimitives) && !overlayActive)
				effect.filter(bufferGraphics,pixels,depthBuffer,width,height);
		}
		return true;
	}

	protected void clearEffects()
	{
			effects.removeAllElements();
	}



	public boolean endScene()
	{
		// The shown image goes in first, effects before alpha primitives run, then the queue is
		// flushed and the remaining effects run.
		bufferGraphics.drawImage(frontImage,0,0,canvas);


		applyEffects(true);


		flushQueue();

		// Any registered effect forces two full updates and is then removed, so effects apply to
		// one frame.
		if (applyEffects(false))
		{
			frameAge=frameLimit-2;
			clearEffects();
		}

		// Anti-aliasing runs last, on the pixels and depth buffer after all effects.
		if (isDithered())
		applyAntiAlias();
		return true;
	}

	public boolean beginScene()
	{
		return false;
	}

	/**
	 * Frames begin in isAvailable and are shown by isInitialized, so these do nothing.
	 */
	protected boolean beginFrame(boolean isPrecisionFrame)
	{
		return false;
	}

	public boolean endFrame()
	{
		return false;
	}
	private Font smallFont=new Font("Dialog",Font.PLAIN,12);
	private Font boldFont=new Font("Dialog",Font.BOLD,12);
	private float[] unusedFloats;

	private int[] unusedInts;
	private int[] unusedInts2;
	private int[] bandPixels;
	private int[] levelBands={23,29,34};
	private int[] levelBandsCopy={23,29,34};
	private int[] gradientColors;
	private int renderMode=1;

	public ColorMap getTexture(int idx)
	{

		// Returns null for an index outside 0..7, an empty slot, or a map with zero width or
		// height.
		return (idx<0 || idx>7 || textures[idx]==null  ||
				 textures[idx].width==0 || textures[idx].height==0) ? null
				: textures[idx];
	}

  java.awt.Color currentColor=new java.awt.Color(0,0,0);

	BackgroundFilter backgroundFilter;
	void applyScaleFilter()
	{
		// clearColor is passed to the filter along with the buffer sizes.
		FilteredDoubler.expand(pixels,doubledPixels,pixelCount,width,height,clearColor);
	}

}
