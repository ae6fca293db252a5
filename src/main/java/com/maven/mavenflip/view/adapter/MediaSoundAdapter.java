/*
 * Lists Sound items, one row each, showing only a page label built from the page string resource
 * and getNrPage. Recycled rows from convertView are reused, and the label is set on every bind.
 */
package com.maven.mavenflip.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Sound;

import java.util.ArrayList;

public class MediaSoundAdapter extends BaseAdapter{
    
    private Context ctx;
    private ArrayList<Sound> sounds;
    private String cd;
    private String ed;
    
    public MediaSoundAdapter(Context ctx, ArrayList<Sound> sounds, String cd, String ed){        
        this.ctx = ctx;
        this.sounds = sounds;
        this.cd = cd;
        this.ed = ed;
    }
    
    @Override
    public int getCount() {
        return sounds.size();
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return sounds.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Sound sound = sounds.get(position);
        
        View view = convertView;
        if(view == null){
            LayoutInflater li = LayoutInflater.from(this.ctx);
            view = li.inflate(R.layout.view_media_sound, parent, false);
        }
        
        TextView title = (TextView) view.findViewById(R.id.title);
        // For example, page 3 gives the page resource text followed by " 3".
        title.setText(this.ctx.getResources().getText(R.string.page) + " " + String.valueOf(sound.getNrPage()));
   
        
        return view;
    }
    
}
