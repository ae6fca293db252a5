/*
 * Draws the interactive areas of up to two side-by-side pages over a tiled
 * SubsamplingScaleImageView image. For each page, onDraw maps the areas from image to view
 * coordinates with the library's point mapping and draws an outline and an icon for each one. The
 * second page is placed using the first page's width. Errors are caught for each item and for each
 * page, so one bad area does not stop the rest from drawing. The class also reports through a
 * listener when the image has loaded. The context must be a ViewActivity, which holds the stock
 * icon bitmaps.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;
import com.maven.mavenflip.view.activity.ViewActivity;

public class TouchImageViewSubsampling extends SubsamplingScaleImageView 
{
	/**
	 * page is the left-hand page. page2, when set, is drawn to its right.
	 */
	private Page page,page2;
	static final int CLICK = 3;
	private boolean layer = true;			

	public void setPage(Page page) {
		this.page = page;
	}
	
	public Page getPage() {
		return page;
	}
			

	private Context context;
	/**
	 * Upper bound in view pixels for an overlay icon's side.
	 */
	public static final int DIAMETRO_MAX = 500;

	public TouchImageViewSubsampling(Context context) {
		super(context);
		this.context = context;
		// Only this constructor resets the listener explicitly; it starts as null in both
		// constructors.
		mListener = null;
	}
	
	public TouchImageViewSubsampling(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		Page pageAux = null;
		int positionAux = 0;
		
		// Runs twice, once for page at position 0 and once for page2.
		for (int i = 0; i < 2; i++) 			
		{					
			if ( i==0 ) 
			{
				pageAux = page;
				positionAux = 0;
			}
			else
			{
				pageAux = page2;
				// page2's areas use the first page's width as their position argument: after a
				// 1200-wide first page, page2 is drawn with 1200. If page is null, the position
				// stays 0.
				if( page != null ) positionAux = page.getWidth();					
			}
			if (pageAux != null && layer) {


				try {

					// An ad page has no overlays of its own; the other page is still drawn.
					if (pageAux.isAdVirtualPage())
						continue;

					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setStrokeWidth(2);
					RectF rectF = new RectF();
					paint.setStyle(Paint.Style.STROKE);

                    // Every outline on both pages shares this one border colour.
                    paint.setColor(context.getResources().getColor( R.color.link_border_color));

					for (Gallery gallery : pageAux.getGalleries()) {
						try {
							// Areas are built at scale 1 in image space, then mapped to the view's
							// current zoom and pan.
							rectF = sourceToViewRect(gallery.getRectF(1, positionAux));

							canvas.drawRect(rectF, paint);
							// Icons fill up to 500 px, or the outline's height when it is shorter.
							// A 120-px-tall box gets a 120-px square icon at its top-left corner.
							int size = DIAMETRO_MAX;

							if (rectF.height() < DIAMETRO_MAX) {
								size = (int) rectF.height();
							}

							float left = rectF.left;
							float top = rectF.top;
							RectF galR = new RectF(left, top, left + size, top
									+ size);

							if (gallery.getIcon().isEmpty()) {
								canvas.drawBitmap(
										((ViewActivity) context).btGaleria,
										null, galR, new Paint());
							} else {
								// A custom icon's file is named by the hash code of the icon
								// string, under the page's cd and ed folders. A file that does not
								// decode is skipped.
								Bitmap gal = BitmapFactory.decodeFile(context.getFilesDir()
												+ "/" + pageAux.getCd()
												+ "/" + pageAux.getEd()
												+ "/icong/"+ gallery.getIcon().hashCode());

								if (gal != null)
									canvas.drawBitmap(gal, null, galR,
											new Paint());

							}
						} catch (Exception e) {
							// Failures are caught per area, so the remaining areas still draw.
							e.printStackTrace(System.out);
							System.out
									.println("mavenflip - Erro ao colocar galeria na pagina");
						}

					}

					for (Video video : pageAux.getVideos()) {
						try {
							rectF = sourceToViewRect(video.getRectF(1,positionAux));
							// A null rect means the image is not ready to map yet, so this area is
							// skipped for now.
							if (rectF == null)
								continue;

							canvas.drawRect(rectF, paint);
							int size = DIAMETRO_MAX;

							if (rectF.height() < DIAMETRO_MAX) {
								size = (int) rectF.height();
							}

							float left = rectF.left;
							float top = rectF.top;
							RectF galR = new RectF(left, top, left + size, top
									+ size);

							if (video.getIcon().isEmpty()) {
								canvas.drawBitmap(
										((ViewActivity) context).btPlay, null,
										galR, new Paint());
							} else {
								Bitmap gal = BitmapFactory.decodeFile(context.getFilesDir()
												+ "/" + pageAux.getCd()
												+ "/" + pageAux.getEd() + "/iconv/"+video.getIcon().hashCode());

								if (gal != null)
									canvas.drawBitmap(gal, null, galR,
											new Paint());
							}
						} catch (Exception e) {
							e.printStackTrace(System.out);
							System.out
									.println("mavenflip - Erro ao colocar videos na pagina");
						}
					}

					// desenha lugar dos sons
					for (Sound sound : pageAux.getSounds()) {
						try {
							rectF = sourceToViewRect(sound.getRectF(1,positionAux));

							canvas.drawRect(rectF, paint);
							int size = DIAMETRO_MAX;

							if (rectF.height() < DIAMETRO_MAX) {
								size = (int) rectF.height();
							}

							float left = rectF.left;
							float top = rectF.top;
							RectF galR = new RectF(left, top, left + size, top
									+ size);

							if (sound.getIcon().isEmpty()) {
								canvas.drawBitmap(
										((ViewActivity) context).btAudio, null,
										galR, new Paint());
							} else {
								Bitmap gal = BitmapFactory.decodeFile(context.getFilesDir()
												+ "/" + pageAux.getCd()
												+ "/" + pageAux.getEd()
												+ "/icons/"
												+ sound.getIcon().hashCode());

								if (gal != null)
									canvas.drawBitmap(gal, null, galR,
											new Paint());

							}
						} catch (Exception e) {
							e.printStackTrace(System.out);
							System.out
									.println("mavenflip - Erro ao colocar sons na pagina");
						}
					}

					// desenha lugar dos links
					for (Link link : pageAux.getLinks()) {
						try {
							rectF = sourceToViewRect(link.getRectF(1,positionAux));
							if (rectF == null)
								continue;

							canvas.drawRect(rectF, paint);

							int size = DIAMETRO_MAX;

							if (rectF.height() < DIAMETRO_MAX) {
								size = (int) rectF.height();
							}

							float left = rectF.left;
							float top = rectF.top;
							RectF galR = new RectF(left, top, left + size, top
									+ size);

							if (!link.getIcon().isEmpty()) {
								try {
									Bitmap gal = BitmapFactory.decodeFile(context.getFilesDir()
									+ "/" + pageAux.getCd()
									+ "/" + pageAux.getEd() + "/iconl/"
									+ link.getIcon().hashCode());

									if (gal != null) {
										canvas.drawBitmap(gal, null, galR,
												new Paint());
									}
								} catch (Exception e) {
									Log.e("ICON COM ERRO", context.getFilesDir()
											+ "/" + pageAux.getCd()
											+ "/" + pageAux.getEd() + "/iconl/"
											+ link.getIcon().hashCode());
								}

							} else {
								if (link.getType() != null && link.getType().equals("V")) {
									canvas.drawBitmap(
											((ViewActivity) context).btVejaMais,
											null, galR, new Paint());
								} else {
									// Like the pager view, the stock link icon is left out when
									// the iconLink string resource is "false".
									if (!getResources().getString( R.string.iconLink).equalsIgnoreCase("false"))
									canvas.drawBitmap(
											((ViewActivity) context).btLink,
											null, galR, new Paint());
								}
							}
						} catch (Exception e) {
							e.printStackTrace(System.out);
							System.out
									.println("mavenflip - Erro ao colocar links na pagina");
						}
					}
				} catch (Exception e) {
					// Catches failures that escape the per-item handlers, such as a failing getter
					// on the page itself, so the other page is still tried.
					if (e.getMessage() != null) {
						Log.e("Erro", e.getMessage());
					}
					e.printStackTrace(System.out);

				}
			}
		}
	
					
	}

	/**
	 * The served view maps points only: an area's corners are mapped to view coordinates (null
	 * until the image is ready).
	 */
	private RectF sourceToViewRect(RectF source) {
		PointF topLeft = sourceToViewCoord(source.left, source.top);
		PointF bottomRight = sourceToViewCoord(source.right, source.bottom);
		// Both corners must map, or the area is treated as not drawable yet.
		if (topLeft == null || bottomRight == null) return null;
		return new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
	}

	public boolean isLayer() {
		return layer;
	}

	public void setLayer(boolean layer) 
	{
		this.layer = layer;
		invalidate();
		
	}

	public Page getPage2() 
	{
		return page2;
	}

	public void setPage2(Page page2) 
	{
		this.page2 = page2;
	}
	
	
	/**
	 * The listener for ready image
	 */
	private OnImageReadyListener mListener;

	@Override
	protected void onImageLoaded() {
		// Only the first page is reported, even when a second page is shown.
		super.onImageLoaded();
		if(mListener!=null){
			mListener.onImageReady(getPage());
		}
	}
	
	
	/**
	 * @param listener
	 *            Listener for image ready
	 */
	public void setImagereadyListener(OnImageReadyListener listener) {
		// A null listener turns the notification off.
		mListener = listener;
	}

	/**
	 * Interface definition for callback to be invoked when the image is ready
	 */
	public interface OnImageReadyListener {
		/**
		 * Called when an image is ready
		 * 
		 * @param page
		 *            Page
		 */

		void onImageReady(Page page);

	}

}
