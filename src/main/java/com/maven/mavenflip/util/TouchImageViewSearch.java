/*
 * Loads the downloaded page image of one search hit into a zoomable PhotoView and paints a
 * translucent yellow box over the hit on every draw. setTextItemSearch stores the hit and picks
 * the image file. onDraw scales the hit's page coordinates to the bitmap's intrinsic size, then
 * maps them through the view's current image matrix, so the box follows zoom and pan.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.maven.mavenflip.model.TextItemSearch;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

/**
 * Shows the downloaded page of a word search result (filesDir/cd/ed/<pageid>BIG, else its
 * thumbnail) with the found word's box marked. The box is given on a page of pagew x pageh.
 */
public class TouchImageViewSearch extends PhotoView {

    private TextItemSearch textItemSearch;
    private final Paint paint = new Paint();

    public TouchImageViewSearch(Context context) {
        this(context, null);
    }

    public TouchImageViewSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(110, 255, 220, 0));
        paint.setStyle(Paint.Style.FILL);
    }

    public void setTextItemSearch(TextItemSearch textItemSearch) {
        this.textItemSearch = textItemSearch;
        String folder = getContext().getFilesDir() + "/" + textItemSearch.getCd() + "/" + textItemSearch.getEd() + "/";
        File file = new File(folder + textItemSearch.getPageid() + "BIG");
        // Falls back to the thumbnail when the big page is absent; if neither file decodes, the
        // previous image stays and only the hit changes.
        if (!file.exists()) file = new File(folder + textItemSearch.getPageid() + "THUMB");
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null) setImageBitmap(bitmap);
        invalidate();
    }

    public TextItemSearch getTextItemSearch() {
        return textItemSearch;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textItemSearch == null || getDrawable() == null) return;
        // A pagew of zero or less means no page size is known, so the hit's coordinates are taken
        // as bitmap pixels (scale 1).
        float pageWidth = textItemSearch.getPagew() > 0 ? textItemSearch.getPagew() : getDrawable().getIntrinsicWidth();
        // Example: a 2000 px wide bitmap and pagew 1000 give scale 2, so a hit at x 100 with width
        // 50 spans 200 to 300 in bitmap pixels.
        float scale = getDrawable().getIntrinsicWidth() / pageWidth;
        RectF box = new RectF(textItemSearch.getX() * scale, textItemSearch.getY() * scale,
                (textItemSearch.getX() + textItemSearch.getWidth()) * scale,
                (textItemSearch.getY() + textItemSearch.getHeight()) * scale);
        // Converts bitmap pixels to view pixels with the current zoom and pan, since the canvas is
        // no longer transformed once super.onDraw returns.
        getImageMatrix().mapRect(box);
        canvas.drawRect(box, paint);
    }
}
