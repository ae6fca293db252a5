/*
 * Shows one row for each Pic, with its gallery title, title and a page label, and has Picasso load
 * the thumbnail from a file under the app's private files directory built from cd, ed and the
 * pic's dbId, for example files/cd/ed/p/17. Rows are recycled from convertView, and each bind sets
 * all the text and the image again.
 */
package com.maven.mavenflip.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Pic;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MediaPicAdapter extends BaseAdapter{
    
    private Context ctx;
    private ArrayList<Pic> pics;
    private String cd;
    private String ed;
    
    public MediaPicAdapter(Context ctx, ArrayList<Pic> pics, String cd, String ed){        
        this.ctx = ctx;
        this.pics = pics;
        this.cd = cd;
        this.ed = ed;
    }
    
    @Override
    public int getCount() {
        return pics.size();
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return pics.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pic pic = pics.get(position);
        
        View view = convertView;
        if(view == null){
            LayoutInflater li = LayoutInflater.from(this.ctx);
            view = li.inflate(R.layout.view_media_pic, parent, false);
        }
        
        TextView galleryTitle = (TextView) view.findViewById(R.id.titleGallery);
        galleryTitle.setText(pic.getGalleryTitle());
        
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(pic.getTitle());
        
        TextView page = (TextView) view.findViewById(R.id.page);
        // The page label is the page string resource, a space, then the number, so page 3 ends in
        // " 3".
        page.setText(this.ctx.getResources().getText(R.string.page) + " " + String.valueOf(pic.getNrPage()));
        
        // Only the path is built here; Picasso handles a file that does not exist.
        String path = this.ctx.getFilesDir() + "/" + this.cd + "/" + this.ed + "/p/" + pic.getDbId();
        File file = new File(path);

        ImageView img = (ImageView) view.findViewById(R.id.thumbnail);

        Picasso.get()
                .load(file)
                .into(img);

        
        return view;
    }
    
}
