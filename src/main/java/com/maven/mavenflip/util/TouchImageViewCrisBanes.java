/*
 * Draws a page's interactive areas (galleries, videos, sounds and links) as outlined boxes with
 * icons over a zoomable PhotoView image, and turns taps inside those areas into actions. onDraw
 * computes the scale factor between the page's declared width and the drawable, then maps each
 * area through the current image matrix. It stores that factor and matrix in fields. The touch
 * listener installed by constructTouch reuses them to map a tap back into image space, so a tap
 * can only be handled after at least one draw. The context must be a ViewActivity, which supplies
 * the default icon bitmaps and page navigation.
 */
package com.maven.mavenflip.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;
import com.maven.mavenflip.view.activity.GalleryActivity;
import com.maven.mavenflip.view.activity.VideoActivity;
import com.maven.mavenflip.view.activity.ViewActivity;

import uk.co.senab.photoview.PhotoView;

public class TouchImageViewCrisBanes extends PhotoView 
{
	Page page;
	static final int CLICK = 3;
	private Matrix matrix;
	private float saveScale = 1f;
	PointF start = new PointF();
	private float factor; // fator de ampliação/diminuição da página em relação ao tamanho real da página
	/**
	 * When false, onDraw skips every overlay and only the image is drawn.
	 */
	private boolean layer = true;
	

	public void setPage(Page page) {
		this.page = page;
	}
	
	public Page getPage() {
		return page;
	}
			

	
	private Context context;
	
	public TouchImageViewCrisBanes(Context context) {
		super(context);
		this.context = context;
	}
	
	public TouchImageViewCrisBanes(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

	}
	
	public TouchImageViewCrisBanes(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.context = context;

	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Overlays are painted after super.onDraw so they sit on top of the image, and only when a
		// page is set and the layer is on.
		if (page != null && layer) {
			Paint paint = new Paint();
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2); // espessura da borda
			RectF rectF = new RectF();

			// The factor is the page's width over the drawable's own width: a 2000-wide page shown
			// with a 1000-wide drawable gives 2, so area coordinates are halved before mapping.
			if (getDrawable() != null) {
				factor = (float) page.getWidth()
						/ (float) getDrawable().getIntrinsicWidth();
			}else {
				factor = 1;
			}
			// A smaller drawable never enlarges areas: a 2500-wide drawable for a 2000-wide page
			// gives 0.8, which is raised to 1.
			if (factor < 1.0) {
				Log.d("ERRO", "factor = 0");
				factor = 1.0f;
			}
			// The matrix read here is the one the touch listener inverts, so a tap uses the zoom
			// and pan of the last draw.
			saveScale = getScale();
			matrix = getImageMatrix();
			for (Gallery gallery : page.getGalleries()) {
				paint.setColor(context.getResources().getColor(R.color.base_color));
				// The area's origin is divided by the factor and mapped to the screen, and it
				// becomes the icon's top-left corner.
				float[] ponto = { gallery.getX()/factor, gallery.getY()/factor };
				matrix.mapPoints(ponto);
				// The outline comes from the area's own rect, built with the factor rounded to an
				// integer and then mapped through the image matrix.
				matrix.mapRect(rectF,gallery.getRectF(Math.round(factor), 0));
					
				canvas.drawRect(rectF, paint);			
				// Icons are 50 px squares, shrunk to the outline's height when the area is drawn
				// shorter than that, so the icon fits inside the box.
				int size = 50;

				if (rectF.height() < 50) {
					size = (int) rectF.height();
				}	

				float left = (int) ponto[0];
				float top = (int) ponto[1];
				RectF galR = new RectF(left, top, left + size, top + size);

				// An area with no icon of its own gets the activity's stock gallery bitmap.
				// Otherwise a custom icon is read from the app's files under the page's cd and ed
				// folders and named by the area's database id. If that file cannot be decoded, no
				// icon is drawn.
				if (gallery.getIcon().isEmpty()) {
					canvas.drawBitmap(
							((ViewActivity) context).btGaleria,
							null, galR, new Paint());
				} else {
					Bitmap gal = BitmapFactory.decodeFile(context.getFilesDir() 
										+ "/" + page.getCd()
										+ "/" + page.getEd()
										+ "/icong/"+ gallery.getDbId());

					if (gal != null)
						canvas.drawBitmap(gal, null, galR, new Paint());

				}

			}

			for (Video video : page.getVideos()) {
				paint.setColor(context.getResources().getColor(R.color.base_color));
				float[] ponto = { video.getX()/factor, video.getY()/factor };
				matrix.mapPoints(ponto);
				matrix.mapRect(rectF,video.getRectF(Math.round(factor),0));
				

				canvas.drawRect(rectF, paint);				
				int size = 50;

				if (rectF.height() < 50) {
					size = (int) rectF.height();
				}	
				

				float left = (int) ponto[0];
				float top = (int) ponto[1];
				RectF galR = new RectF(left, top, left + size, top + size);

				if (video.getIcon().isEmpty()) {
					canvas.drawBitmap(((ViewActivity) context).btPlay, null, galR,
							new Paint());
				} else {
					Bitmap gal = BitmapFactory.decodeFile(context.getFilesDir()
										+ "/" + page.getCd()
										+ "/" + page.getEd() + "/iconv/"+video.getDbId());

					if (gal != null)
						canvas.drawBitmap(gal, null, galR, new Paint());
				}
			}

			// desenha lugar dos sons
			for (Sound sound : page.getSounds()) {
				paint.setColor( context.getResources().getColor(R.color.base_color) );
				float[] ponto = { sound.getX()/factor, sound.getY()/factor };
				matrix.mapPoints(ponto);
				matrix.mapRect(rectF,sound.getRectF(Math.round(factor),0));
										
				
				canvas.drawRect(rectF, paint);	
				int size = 50;

				if (rectF.height() < 50) {
					size = (int) rectF.height();
				}

				float left = (int) ponto[0];
				float top = (int) ponto[1];
				RectF galR = new RectF(left, top, left + size, top + size);

				if (sound.getIcon().isEmpty()) {
					canvas.drawBitmap(
							((ViewActivity) context).btAudio,
							null, galR, new Paint());
				} else {
					Bitmap gal = BitmapFactory.decodeFile(context.getFilesDir()
					 			+ "/" + page.getCd()
					 			+ "/" + page.getEd()+"/icons/"+sound.getDbId());

					if (gal != null)
						canvas.drawBitmap(gal, null, galR, new Paint());

				}

			}

			// desenha lugar dos links
			for (Link link: page.getLinks()) {
				paint.setColor(context.getResources().getColor(R.color.base_color) );
				float[] ponto = { link.getX()/factor,link.getY()/factor };
				matrix.mapPoints(ponto);
				matrix.mapRect(rectF,link.getRectF(Math.round(factor),0));
								
				
				canvas.drawRect(rectF, paint);
					
				int size = 50;

				if (rectF.height() < 50) {
					size = (int) rectF.height();
				}

				float left = (int) ponto[0];
				float top = (int) ponto[1];
				RectF galR = new RectF(left, top, left + size, top + size);

				if (!link.getIcon().isEmpty()) {
					Bitmap gal = BitmapFactory.decodeFile(context.getFilesDir()
					 			+ "/" + page.getCd()
					 			+ "/" + page.getEd() + "/iconl/" + link.getDbId());

					if (gal != null) {
						canvas.drawBitmap(gal, null, galR, new Paint());
					}	
				} else {
					
					// Without a custom icon, a link of type "V" gets the read-more bitmap. Any
					// other link gets the link bitmap unless the iconLink string resource is
					// "false".
					if (link.getType() != null && link.getType().equals("V")) {
						canvas.drawBitmap(((ViewActivity) context).btVejaMais,	null, galR, new Paint());
					} else {
						if (!getResources().getString(R.string.iconLink).equalsIgnoreCase("false"))
							canvas.drawBitmap(((ViewActivity) context).btLink,	null, galR, new Paint());
					}
						
				}
			}
		}		
					
	}

	/**
	 * Must be called for taps on areas to work. It replaces any touch listener already set on the
	 * view.
	 */
	public void constructTouch() {

		super.setClickable(true);

		this.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View arg0, MotionEvent event) {

				PointF curr = new PointF(event.getX(), event.getY());

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					// The press position is kept so the release can tell a tap from a drag.
					start.set(curr);
					return true;

				case MotionEvent.ACTION_UP:

					int xDiff = (int) Math.abs(curr.x - start.x);
					int yDiff = (int) Math.abs(curr.y - start.y);

					// Movement under 3 px on both axes counts as a tap. A release 2 px right and 1
					// px down is a tap, while 3 px in either direction is not and is ignored.
					if (xDiff < CLICK && yDiff < CLICK) {

						Matrix inverse = new Matrix();
						// Inverting the last drawn matrix turns the screen point back into the
						// image's own coordinates, the space the area rects are tested in.
						matrix.invert(inverse);

						float[] pointsClick = { event.getX(), event.getY() };
						
						// mapear ponto onde foi pressionado					
						inverse.mapPoints(pointsClick);				
						// Records whether any area took the tap. If none did, a plain click is
						// passed on.
						boolean contem = false;		
						
						if (page != null && page.getLinks() != null) {
							// Links are tested first. An href beginning with "anch" jumps to the
							// page number after those four letters, so "anch12" goes to page 12. A
							// null or "V" type opens the href in a WebView inside a dialog, and
							// any other type is handed to the system with ACTION_VIEW.
							for (Link link: page.getLinks()) { 
								// The factor is rounded here as in drawing, so the hit area
								// matches the drawn area.
								if (link.getRectF(Math.round(factor),0).
										contains((int)pointsClick[0], (int)pointsClick[1]))
								{
									//abre internamente
									if (link.getHref().substring(0,4).equals("anch")) {
										((ViewActivity)context).gotoPage( Integer.valueOf(link.getHref().substring(4, link.getHref().length())) );
									} else if (link.getType() == null || link.getType().equals("V")) {
										//Abre a dialog para ver o link com WebView
										WebView webView = new WebView(context);
				                        webView.loadUrl(link.getHref());
				                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
				                        builder.setView(webView);
				                        builder.setTitle(R.string.readMore);
				                        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				                            @Override
				                            public void onClick(DialogInterface dialog, int which) {
				                                dialog.dismiss();
				                            }
				                        });
				                        builder.show();
									} else {
										//Abre o link externamente
										Intent intent = new Intent(Intent.ACTION_VIEW,
												Uri.parse(link.getHref()));
										context.startActivity(intent);
									}
									// No loop stops at the first hit, so a tap on overlapping
									// areas fires every matching link, video and gallery, in that
									// order.
									contem = true;
								}
							}
	
							for (Video video: page.getVideos()) {
								if (video.getRectF(Math.round(factor),0).
										contains((int)pointsClick[0], (int)pointsClick[1]))
								{
									// The video screen gets the video's database id plus the
									// page's cd and ed, which together locate its files.
									Intent i  = new Intent(getContext(),VideoActivity.class);																					
			                        Bundle bundle = new Bundle();
			                        bundle.putInt("id_video", video.getDbId());
			                        bundle.putString("cd", page.getCd());
			                        bundle.putString("ed", page.getEd());
			                        i.putExtras(bundle);
			                        getContext().startActivity(i); 
									contem = true;
									//abrir pagina de video
								}
							}		
	
							
							for (Gallery gallery: page.getGalleries()) {
								if (gallery.getRectF(Math.round(factor),0).
										contains((int)pointsClick[0], (int)pointsClick[1]))
								{
									//abrir pagina de galeria
									Intent i  = new Intent(getContext(),GalleryActivity.class);																					
			                        Bundle bundle = new Bundle();
			                        bundle.putInt("id_gallery", gallery.getDbId());
			                        bundle.putString("cd", page.getCd());
			                        bundle.putString("ed", page.getEd());
			                        i.putExtras(bundle);
			                        getContext().startActivity(i); 
									contem = true;
								}
							}					
						}
						// performClick lets listeners on the view react to taps on empty parts of
						// the page.
						if (!contem)
							performClick();	
					}
					return true;
				}

				// Moves and other actions are not consumed, so the PhotoView's own zoom and pan
				// handling can use them.
				return false;
			}
		});
	}

	public boolean isLayer() {
		return layer;
	}

	public void setLayer(boolean layer) {
		this.layer = layer;
		// Redraws at once, so the overlays appear or vanish as soon as the flag changes.
		invalidate();
		
	}

}
