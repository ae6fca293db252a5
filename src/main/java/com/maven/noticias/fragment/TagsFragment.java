/*
 * Shows a horizontal strip of category tags inside a NewsActivity, starting with a local home
 * entry and then replacing the adapter with the menu items fetched asynchronously from the
 * service. Tapping a tag either opens its page URL in WebViewActivity or tells the hosting
 * NewsActivity to load that tag and marks it selected in the adapter. The selectedId field carries
 * the selection across the adapter rebuilds done by setItemsToAdapter and refreshTagItems. The
 * context captured in onAttach must be a NewsActivity for the non-link tap handling, which casts
 * it.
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
import com.maven.noticias.adapter.TagAdapter;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.util.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class TagsFragment extends Fragment {
    private RecyclerView recyclerView;

    private Context context;

    private TagAdapter adapter;
    /**
     * Id of the selected tag, starting at 0, which is the id of the local home entry, so home is
     * selected until a tap or a caller changes it.
     */
    public int selectedId;

    public TagAdapter getAdapter() {
        return adapter;
    }

    public static TagsFragment newInstance() {

        Bundle args = new Bundle();
        TagsFragment fragment = new TagsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public TagsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The stored context is what every later method uses for resources, toasts, intents and
        // the NewsActivity calls.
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
        View rootView = inflater.inflate(R.layout.fragment_tags, null);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_tags);
        List<DrawerItem> item = new ArrayList<>();
        // Installs an adapter holding only the home entry so the strip is usable before the
        // network reply arrives.
        setItemsToAdapter(item);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // A non-empty page URL makes the tag a link: it opens in WebViewActivity under the
                // "url" extra and the selection is left unchanged.
                if (adapter.getItem(position).getPageUrl() != null && !adapter.getItem(position).getPageUrl().equals("")) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", adapter.getItem(position).getPageUrl());
                    startActivity(intent);
                } else {
                    ((NewsActivity) context).setPagesLoaded(0);
                    ((NewsActivity) context).setSelectedById(adapter.getItem(position).getId());
                    ((NewsActivity) context).setTag(adapter.getItem(position).getId());

                    // The id, not the position, becomes the selection, and the full rebind moves
                    // the large padding from the old tag to this one.
                    adapter.setItemSelectedId(adapter.getItem(position).getId());
                    selectedId = adapter.getItem(position).getId();
                    adapter.notifyDataSetChanged();
                }

            }

        });

        // The reply arrives later; a non-null body rebuilds the adapter from scratch with home
        // plus the filtered items, keeping selectedId.
        MavenFlipApp.getService(0, context).menuItems(MavenFlipApp.API_KEY, getResources().getBoolean(R.bool.debug))
                .enqueue(new Callback<List<DrawerItem>>() {
            @Override
            public void onResponse(Response<List<DrawerItem>> response, Retrofit retrofit) {
                if (response.body() != null) {
                    List<DrawerItem> items = response.body();
                    setItemsToAdapter(items);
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
     * Works on the attached child views, each matched to its item by adapter position; off-screen
     * rows are absent, and the exceptions are printed and skipped.
     */
    public void setTagAsSelected(int position) {
        // The dimension is already in pixels.
        int normalPadding = (int) Math.ceil(context.getResources().getDimension(R.dimen.tag_padding));
        int largePadding = (int) Math.ceil(context.getResources().getDimension(R.dimen.tag_padding_big));

        // Padding is set straight on the views and itemSelectedId is not touched, so the next bind
        // of those rows reapplies padding from the adapter's own selection.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (recyclerView.getChildAdapterPosition(child) == position) {
                try {
                    child.findViewById(R.id.tag_frame).setPadding(largePadding, largePadding, largePadding, largePadding);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    child.findViewById(R.id.tag_frame).setPadding(normalPadding, normalPadding, normalPadding, normalPadding);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds an adapter holding home and the selection, which setItemsToAdapter then replaces,
     * keeping the selection.
     */
    public void refreshTagItems(List<DrawerItem> items) {

        List<DrawerItem> drawerItems = new ArrayList<>();
        drawerItems.add(new DrawerItem(0, getString(R.string.home)));

        adapter = new TagAdapter(context, drawerItems);
        adapter.setItemSelectedId(selectedId);
        try {
            // With null items only a message is shown; the adapter built above is then held by the
            // fragment and returned by getAdapter but is not attached to the RecyclerView.
            if (items!=null) {
                setItemsToAdapter(items);
            } else {
                Toast.makeText(context, R.string.sem_categorias, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setItemsToAdapter(List<DrawerItem> items) {
        List<DrawerItem> drawerItems = new ArrayList<>();
        // Home always comes first with id 0; it goes through the constructor, which does not
        // filter, while the fetched items go through addAll and its type and environment filter.
        drawerItems.add(new DrawerItem(0, context.getString(R.string.home)));

        adapter = new TagAdapter(context, drawerItems);
        adapter.setItemSelectedId(selectedId);
        adapter.addAll(items);

        // Each call swaps in a new adapter, so the view rebinds all rows from the new list.
        recyclerView.setAdapter(adapter);
    }
}
