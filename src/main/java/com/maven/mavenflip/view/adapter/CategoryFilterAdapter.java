package com.maven.mavenflip.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.events.EventChangeCategoryLayout;
import com.maven.mavenflip.model.AppMenu;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

/**
 * The category menu (up to three levels, as in the drawer) of FilterCategoryActivity. Choosing a
 * category makes it the app's filter (App.currentCategoryIdFilter, and App.selectedCategoriesFilter
 * with its sub-categories, which the issue list and the search read on resume); choosing the
 * current one clears the filter. The screen then closes.
 */
public class CategoryFilterAdapter extends RecyclerView.Adapter<CategoryFilterAdapter.ViewHolder> {

    private Context mContext;
    private MavenFlipApp App;
    private ArrayList<AppMenu> mMenu = new ArrayList<>();

    /** The rows come from App.appMenu in initMenu or updateMenu, not from the list passed here. */
    public CategoryFilterAdapter(Context context, ArrayList<AppMenu> menu) {
        mContext = context;
        App = (MavenFlipApp) context.getApplicationContext();
    }

    public void initMenu() {
        mMenu = new ArrayList<>();
        if (App.appMenu != null) {
            for (AppMenu item : App.appMenu) {
                addLevel(item, 1);
            }
        }
        notifyDataSetChanged();
    }

    /** An empty string leaves the menu empty; otherwise the JSON replaces App.appMenu. */
    public void updateMenu(String jsonStr) {
        App.appMenu = null;
        if (!jsonStr.isEmpty()) {
            App.appMenu = new ArrayList<>(Arrays.asList(new Gson().fromJson(jsonStr, AppMenu[].class)));
        }
        initMenu();
    }

    private void addLevel(AppMenu item, int level) {
        AppMenu row = item.copyAppMenu(item);
        row.type = level;
        mMenu.add(row);
        if (item.filhos != null && level < 3) {
            for (AppMenu filho : item.filhos) {
                addLevel(filho, level + 1);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mMenu.get(position).type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 1 ? R.layout.view_menu_item_level1
                : viewType == 2 ? R.layout.view_menu_item_level2 : R.layout.view_menu_item_level3;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppMenu item = mMenu.get(position);
        holder.itemName.setText(item.nome);
        holder.favLL.setVisibility(View.GONE);
        holder.view.setVisibility(item.type == 1 && position > 0 ? View.VISIBLE : View.GONE);
        boolean selected = item.id == App.currentCategoryIdFilter;
        holder.itemView.setBackgroundColor(mContext.getResources().getColor(selected
                ? R.color.navigationDrawerSelectedItemColor : R.color.navigationDrawerColor));
        holder.itemName.setTextColor(mContext.getResources().getColor(R.color.navigationDrawerItemTextColor));
        try {
            String background = selected ? item.selcolor : item.bgcolor;
            if (background != null)
                holder.itemView.setBackgroundColor(Color.parseColor(background));
            if (item.color != null)
                holder.itemName.setTextColor(Color.parseColor(item.color));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mMenu.size();
    }

    /** Sets or clears the filter for the chosen row, tells the issue list's category bar, and closes. */
    private void select(AppMenu item) {
        App.selectedCategoriesFilter = new ArrayList<>();
        int visibility = View.GONE;
        if (App.currentCategoryIdFilter == item.id) {
            App.currentCategoryIdFilter = -1;
        } else {
            App.currentCategoryIdFilter = item.id;
            addIds(App.findAppMenuById(item.id));
            visibility = View.VISIBLE;
        }
        // Kept in App too: the issue list is stopped (not subscribed) now and restores its
        // category bar from it in initDrawer.
        App.currentCategoryEvent = new EventChangeCategoryLayout(visibility, item);
        EventBus.getDefault().post(App.currentCategoryEvent);
        ((Activity) mContext).finish();
    }

    private void addIds(AppMenu item) {
        if (item == null)
            return;
        App.selectedCategoriesFilter.add(item.id);
        if (item.filhos != null) {
            for (AppMenu filho : item.filhos) {
                addIds(filho);
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView itemName;
        View favLL;
        View view;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            itemName = itemLayoutView.findViewById(R.id.itemName);
            favLL = itemLayoutView.findViewById(R.id.favLL);
            view = itemLayoutView.findViewById(R.id.view);
            itemLayoutView.setOnClickListener(v -> select(mMenu.get(getAdapterPosition())));
        }
    }
}
