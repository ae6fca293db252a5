/*
 * Covers the screen with an untitled, non-cancelable dialog showing the progress_loader layout
 * until unblockScreen is called.
 */
package com.maven.noticias.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import br.com.csergipe.R;

public class ProgressLoader {
    private Context ctx;
    private Dialog dialog;
    public ProgressLoader(Context ctx) {
        this.ctx=ctx;
    }

    public void blockScreen() {
        // The dialog is built once and reused, so repeated blockScreen calls show the same
        // instance.
        if(dialog==null){
            dialog = new Dialog(ctx);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.progress_loader);
            // Back cannot dismiss it, so every blockScreen needs a matching unblockScreen.
            dialog.setCancelable(false);
            try {
                //torna a cor do background transparente
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dialog.show();
    }

    public void unblockScreen(){
        // Does nothing if blockScreen was never called.
        if(dialog!=null){
            dialog.dismiss();
        }
    }
}
