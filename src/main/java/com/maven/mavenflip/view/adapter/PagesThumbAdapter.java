/*
 * Fills a strip of page thumbnails for the viewer activity and jumps to a page when its thumbnail
 * or number is tapped. Each row is sized from the page's aspect ratio. It shows the locally cached
 * THUMB image file through Picasso, or the 1-based page number when that file is absent. The
 * context passed in must be a ViewActivity, since clicks cast it to call setNavigationPage.
 */
package com.maven.mavenflip.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.util.ImageLoader;
import com.maven.mavenflip.view.activity.ViewActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class PagesThumbAdapter extends RecyclerView.Adapter<PagesThumbAdapter.ViewHolder> {

    private ImageLoader carregadorImagem = new ImageLoader();

    private ArrayList<Page> mPages;
    private boolean tap;
    private Context mContext;
    private ViewPager mControl;
    private final LayoutInflater mInflater;
    private boolean mLandscape;

    public PagesThumbAdapter(Context context, ArrayList<Page> pages, ViewPager control, boolean landscape) {
        mContext = context;
        mPages = pages;
        mControl = control;
        mLandscape = landscape;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return mPages.size();
    }

    @Override
    public PagesThumbAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.view_thumb, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PagesThumbAdapter.ViewHolder viewHolder, int i) {

        Page page = mPages.get(i);
        // Width over height: the thumbnail keeps its layout height and takes width = height ×
        // ratio, e.g. a 1000×1500 page at height 300 becomes 200 wide.
        Float ratio = (float) page.getWidth() / (float) page.getHeight();

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.mThumbnail.getLayoutParams();
        // Zip, Html and ad virtual pages get no thumbnail: a zero width collapses the row and the
        // number label is hidden.
        if (page.getType().equalsIgnoreCase("Zip") || page.getType().equalsIgnoreCase("Html") || page.isAdVirtualPage()) {
            // Unset width (zero)
            params.width = 0;
            viewHolder.mThumbnail.setLayoutParams(params);
            viewHolder.pageNumberTextView.setVisibility(View.GONE);
            return;
        }
        params.width = (int) (params.height * ratio);

        // Even positions get an 11-pixel right margin and odd ones an 11-pixel left margin, so
        // rows 1 and 2 touch while rows 0 and 1 are 22 pixels apart.
        if (i % 2 == 0) //even
            params.setMargins(0, 20, 11, 20);
        else
            params.setMargins(11, 20, 0, 20);

        viewHolder.mThumbnail.setLayoutParams(params);

        // The thumbnail path is filesDir/cd/ed/ followed by the page id and THUMB.
        String filename = mContext.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/";

        filename += page.getPageId() + "THUMB";

        File file = new File(filename);

        if (file.exists()) {

            // Scaled to fit within 500×500 with its aspect ratio kept, and shown without Picasso's
            // fade-in.
            Picasso.get().load(file).resize(500, 500).centerInside().noFade().into(viewHolder.mThumbnail);

            viewHolder.pageNumberTextView.setVisibility(View.GONE);
            viewHolder.mThumbnail.setVisibility(View.VISIBLE);

        } else {
            viewHolder.pageNumberTextView.setVisibility(View.VISIBLE);
            viewHolder.pageNumberTextView.setText(String.valueOf(i + 1));

            viewHolder.mThumbnail.setVisibility(View.GONE);
        }

    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView pageNumberTextView;
        public final ImageView mThumbnail;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            mThumbnail = (ImageView) itemLayoutView.findViewById(R.id.thumbnail);
            pageNumberTextView = (TextView) itemLayoutView.findViewById(R.id.pageNumberTextView);

            mThumbnail.setOnClickListener(this);
            pageNumberTextView.setOnClickListener(this);
        }


        public void onClick(View view) {
            // getAdapterPosition is -1 (NO_POSITION) when the holder is no longer bound to a row,
            // so such clicks are ignored.
            if (getAdapterPosition() > -1) {
                ((ViewActivity) mContext).setNavigationPage(getAdapterPosition());
            }

        }
    }
}
