/*
 * Picasso transformation that returns a smaller, blurred copy of each image, using RenderScript's
 * intrinsic blur.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

public class BlurActivityView implements Transformation {
    RenderScript rs;

    public BlurActivityView(Context c){
        // One RenderScript context per instance, reused on every transform call.
        rs = RenderScript.create(c);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Downscale the source and blur it with RenderScript
        Bitmap blurredBitmap = Bitmap.createScaledBitmap(source,Math.round(source.getWidth() * 0.4f), Math.round(source.getHeight() * 0.4f),false);
        Allocation input = Allocation.createFromBitmap(rs, blurredBitmap, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setInput(input);
        script.setRadius(7.5f);
        script.forEach(output);
        // The blurred pixels are written back into the scaled bitmap, which is the one returned.
        output.copyTo(blurredBitmap);
        input.destroy();
        output.destroy();
        script.destroy();
        // Picasso requires a transformation that returns a new bitmap to recycle the source it was
        // given.
        source.recycle();

        return blurredBitmap;
    }

    @Override
    public String key() {
        // The key is constant, so Picasso's cache treats every instance as the same
        // transformation.
        return "blur";
    }
}
