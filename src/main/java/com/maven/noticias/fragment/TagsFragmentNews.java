/*
 * Shows a horizontal strip of newspaper-style category tags inside a NewsActivity: a local home
 * entry first, then the fetched menu items flagged for the horizontal strip. A tap opens the tag's
 * page URL in WebViewActivity, or, for the region tag, checks location permission and GPS before
 * opening it, and otherwise hands the tag id to the NewsActivity and selects it through
 * refreshTags. selectedId survives each adapter rebuild because every rebuild copies it into the
 * new adapter.
 */
package com.maven.noticias.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import br.com.csergipe.R;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.noticias.NewsActivity;
import com.maven.noticias.WebViewActivity;
import com.maven.noticias.adapter.TagAdapterNews;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.util.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class TagsFragmentNews extends Fragment {
    private RecyclerView recyclerView;

    private Context context;

    private TagAdapterNews adapter;
    /**
     * Starts at 0, the id given to the local home entry, so home is marked selected until changed.
     */
    public int selectedId;

    public TagAdapterNews getAdapter() {
        return adapter;
    }

    public static TagsFragmentNews newInstance() {

        Bundle args = new Bundle();
        TagsFragmentNews fragment = new TagsFragmentNews();
        fragment.setArguments(args);
        return fragment;
    }

    public TagsFragmentNews() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            this.context = context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tags_newspaper, null);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_tags);
        List<DrawerItem> item = new ArrayList<>();
        // An adapter with just the home entry is installed at once so taps work before the reply
        // arrives.
        setItemsToAdapter(item);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                if (adapter.getItem(position).getPageUrl() != null && !adapter.getItem(position).getPageUrl().equals("")) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", adapter.getItem(position).getPageUrl());
                    startActivity(intent);
                } else {
                    // The region tag is recognised by its display name, compared ignoring case;
                    // without permission the activity is asked to request it, and without GPS only
                    // a message is shown, so in both cases the selection stays as it was.
                    if (adapter.getItem(position).getName().equalsIgnoreCase("minha região")) {
                        if (((NewsActivity) context).checkGLpermissions()) {
                            if (((NewsActivity) context).getApp().getGPSsmart().location().state().isGpsAvailable()) {
                                ((NewsActivity) context).openMinhaRegiao(adapter.getItem(position));
                                // The selection is refreshed only after the activity has opened
                                // the region view.
                                refreshTags(adapter.getItem(position));
                            } else {
                                Toast.makeText(getContext(), getString(R.string.gps_req), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            ((NewsActivity) context).requestForSpecificPermission();

                        }
                    } else {
                        refreshTags(adapter.getItem(position));
                    }


                }

            }

        });

        // Asynchronous fetch; on a non-null body only items whose appHorizontal is "S", ignoring
        // case, are passed on, and addAll then applies its own type and environment filter.
        MavenFlipApp.getService(0, context).menuItems(MavenFlipApp.API_KEY, getResources().getBoolean(R.bool.debug))
                .enqueue(new Callback<List<DrawerItem>>() {
            @Override
            public void onResponse(Response<List<DrawerItem>> response, Retrofit retrofit) {
                if (response.body() != null) {
                    List<DrawerItem> items = response.body();
                    List<DrawerItem> localItens = new ArrayList<>();
                    for (DrawerItem item : items) {
                        if (item.getAppHorizontal().equalsIgnoreCase("S")) {
                            localItens.add(item);
                        }
                    }
                    setItemsToAdapter(localItens);
                } else {
                    Toast.makeText(context, R.string.erro_materias, Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onFailure(Throwable t) {
                Toast.makeText(context, R.string.erro_categorias, Toast.LENGTH_SHORT).show();

            }
        });

        return rootView;
    }

    /**
     * Resets the activity's loaded page count to 0 and passes it the tag id, then stores the id in
     * both the adapter and selectedId; the full rebind moves the highlight from the old tag to
     * this one.
     */
    private void refreshTags(DrawerItem drawerItem) {
        ((NewsActivity) context).setPagesLoaded(0);
        ((NewsActivity) context).setSelectedById(drawerItem.getId());
        ((NewsActivity) context).setTag(drawerItem.getId());
        adapter.setItemSelectedId(drawerItem.getId());
        selectedId = drawerItem.getId();
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks the tag at that adapter position as the only selected one, through the adapter.
     */
    public void setTagAsSelected(int position) {
        // A negative position resolves to the first item through getItem, so that item's id
        // becomes the selection.
        selectedId = adapter.getItem(position).getId();
        adapter.setItemSelectedId(selectedId);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the adapter from home plus the items whose appHorizontal is "S"; unlike
     * setItemsToAdapter it passes the list through the constructor, so the type and environment
     * filter of addAll is not applied.
     */
    public void refreshTagItems(List<DrawerItem> items) {
        try {
            List<DrawerItem> drawerItems = new ArrayList<>();
            drawerItems.add(new DrawerItem(0, getString(R.string.home)));

            // A null list throws here before the adapter is replaced, and the catch leaves the
            // previous adapter showing.
            for (DrawerItem item : items) {
                if (item.getAppHorizontal().equalsIgnoreCase("S")) {
                    drawerItems.add(item);
                }
            }

            adapter = new TagAdapterNews(context, drawerItems);
            adapter.setItemSelectedId(selectedId);

            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setItemsToAdapter(List<DrawerItem> items) {
        List<DrawerItem> drawerItems = new ArrayList<>();
        drawerItems.add(new DrawerItem(0, context.getString(R.string.home)));

        adapter = new TagAdapterNews(context, drawerItems);
        adapter.setItemSelectedId(selectedId);
        adapter.addAll(items);

        recyclerView.setAdapter(adapter);
    }
}
