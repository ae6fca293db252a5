/*
 * Shows a three-level category menu as one flat RecyclerView list, with a highlighted selection
 * and a favorite star on each row. The menu tree comes from App.appMenu, a JSON string or a given
 * list, and is walked parent-first into mMenu. Each entry's type (1, 2 or 3) becomes its view
 * type, which picks the row layout. The selection lives in selectedId, read at construction from
 * App.currentCategoryIdFilter, while favorites live in the application object and are read back on
 * every bind. Row clicks change the selection and post EventMenuItemClick and
 * EventChangeCategoryLayout on the default EventBus, and showAll and showFavorites switch the tab
 * and rebuild the list.
 */
package com.maven.mavenflip.view.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.events.EventChangeCategoryLayout;
import com.maven.mavenflip.events.EventMenuItemClick;
import com.maven.mavenflip.model.AppMenu;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NavDrawerAdapter extends RecyclerView.Adapter<NavDrawerAdapter.ViewHolder> {

    /**
     * Depth markers: the addLevel methods store one in AppMenu.type, and getItemViewType returns
     * it unchanged as the RecyclerView view type.
     */
    private static final int LEVEL1 = 1;
    private static final int LEVEL2 = 2;
    private static final int LEVEL3 = 3;

    /**
     * Snapshot of mMenu taken after each full rebuild; animateTo and the add, remove and move
     * methods change only mMenu, not this list.
     */
    public ArrayList<AppMenu> allMenu = new ArrayList<>();
    private final LayoutInflater mInflater;
    private Context mContext;

    /**
     * The flattened rows actually shown; indexes into this list are adapter positions.
     */
    private ArrayList<AppMenu> mMenu = new ArrayList<>();

    private MavenFlipApp App;
    private final Resources mResources;
    /**
     * Id of the highlighted row, or -1 when no row is selected.
     */
    private int selectedId = -1;
    private static final int TAB_TODOS = 0;
    private static final int TAB_FAVORITOS = 1;

    /**
     * The tab the list currently shows; the favorite-toggle click reads it to decide whether the
     * row must disappear.
     */
    public int selectedTab = TAB_TODOS;


    /**
     * The menu argument is not stored; rows appear only after initMenu, updateMenu, showAll or
     * showFavorites.
     */
    public NavDrawerAdapter(Context context, ArrayList<AppMenu> menu) {
        mInflater = LayoutInflater.from(context);
        App = (MavenFlipApp) context.getApplicationContext();
        mResources = context.getResources();
        mContext = context;
        selectedId = App.currentCategoryIdFilter;
    }

    /**
     * Flattens App.appMenu parent-first: each top-level item, then each of its children followed
     * by that child's own children, so a parent always comes before its subtree. Unlike
     * updateMenu, items are not cloned, so the type field is written onto the objects held in
     * App.appMenu. mMenu is appended to without being cleared, so a second call duplicates every
     * row. Does nothing when App.appMenu is null.
     */
    public void initMenu() {
        if (App.appMenu == null)
            return;

        for (int i = 0; i < App.appMenu.size(); i++) {
            AppMenu item = App.appMenu.get(i);
            addLevel1(item);
            if (item.filhos == null)
                continue;
            for (int j = 0; j < item.filhos.size(); j++) {
                AppMenu item2 = item.filhos.get(j);
                addLevel2(item2);
                if (item2.filhos == null)
                    continue;
                for (int k = 0; k < item2.filhos.size(); k++) {
                    AppMenu item3 = item2.filhos.get(k);
                    addLevel3(item3);
                }

            }

        }
        // A separate list object, so later adds, removes and moves on mMenu do not change it.
        allMenu = new ArrayList<>(mMenu);
        notifyDataSetChanged();
    }

    /**
     * Replaces the menu with one parsed from jsonStr, which must not be null. The list is emptied
     * and App.appMenu cleared first, so an empty string leaves both the app menu and the drawer
     * empty. Otherwise Gson parses the JSON array into App.appMenu, which is flattened as in
     * initMenu, except that each item is cloned first so the type tag goes on the clone and not on
     * the stored item.
     */
    public void updateMenu(String jsonStr) {
        mMenu = new ArrayList<>();
        notifyDataSetChanged();
        App.appMenu = null;

        if (!jsonStr.isEmpty()) {
            Gson gson = new Gson();
            AppMenu[] menu = gson.fromJson(jsonStr, AppMenu[].class);

            App.appMenu = new ArrayList<>(Arrays.asList(menu));
        }

        if (App.appMenu == null)
            return;

        for (int i = 0; i < App.appMenu.size(); i++) {
            AppMenu item = App.appMenu.get(i);
            addLevel1((AppMenu) item.clone());
            if (item.filhos == null)
                continue;
            for (int j = 0; j < item.filhos.size(); j++) {
                AppMenu item2 = item.filhos.get(j);
                addLevel2((AppMenu) item2.clone());
                if (item2.filhos == null)
                    continue;
                for (int k = 0; k < item2.filhos.size(); k++) {
                    AppMenu item3 = item2.filhos.get(k);
                    addLevel3((AppMenu) item3.clone());
                }

            }

        }
        allMenu = new ArrayList<>(mMenu);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the rows from the given tree without touching App.appMenu; the top level is
     * iterated from a copy of the list, and each item is cloned before being tagged. An empty list
     * clears the drawer.
     */
    public void updateMenu(ArrayList<AppMenu> menu) {
        ArrayList<AppMenu> copy = new ArrayList<>(menu);
        mMenu = new ArrayList<>();
        notifyDataSetChanged();

        for (int i = 0; i < copy.size(); i++) {
            AppMenu item = copy.get(i);
            addLevel1((AppMenu) item.clone());
            if (item.filhos == null)
                continue;
            for (int j = 0; j < item.filhos.size(); j++) {
                AppMenu item2 = item.filhos.get(j);
                addLevel2((AppMenu) item2.clone());
                if (item2.filhos == null)
                    continue;
                for (int k = 0; k < item2.filhos.size(); k++) {
                    AppMenu item3 = item2.filhos.get(k);
                    addLevel3((AppMenu) item3.clone());
                }

            }

        }

        allMenu = new ArrayList<>(mMenu);
        notifyDataSetChanged();
    }

    /**
     * Linear scan that returns the first row whose id matches, or -1; used to find the old and new
     * selected rows for targeted redraws.
     */
    public int findPositionById(int id) {

        for (int i = 0; i < mMenu.size(); i++) {
            if (mMenu.get(i).id == id)
                return i;
        }
        return -1;
    }

    @Override
    public NavDrawerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowView;

        switch (viewType) {
            case LEVEL1:
                rowView = inflater.inflate(R.layout.view_menu_item_level1, parent, false);
                return new ViewHolder(rowView);
            case LEVEL2:
                rowView = inflater.inflate(R.layout.view_menu_item_level2, parent, false);
                return new ViewHolder(rowView);
            // Any view type other than LEVEL1 or LEVEL2, including the -1 from getItemViewType for
            // an unknown type, gets the level-3 layout.
            default:
                rowView = inflater.inflate(R.layout.view_menu_item_level3, parent, false);
                return new ViewHolder(rowView);

        }

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        final AppMenu item = mMenu.get(position);
        viewHolder.itemName.setText(item.nome);
        viewHolder.favLL.setVisibility(View.VISIBLE);
        // The separator is shown only above top-level rows that are not the first row, so groups
        // are divided without a line at the very top.
        if (item.type == LEVEL1 && position > 0) {
            viewHolder.view.setVisibility(View.VISIBLE);
        } else {
            viewHolder.view.setVisibility(View.GONE);
        }

        // Resource colors are applied first, and the item's own color strings, when present,
        // override them; a string that Color.parseColor rejects is logged and the resource color
        // stays. Selected rows take their background from selcolor and other rows from bgcolor;
        // color sets the text in both cases.
        if (item.id == selectedId) {//selected
            viewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.navigationDrawerSelectedItemColor));
            viewHolder.itemName.setTextColor(mContext.getResources().getColor(R.color.navigationDrawerItemTextColor));
            if (item.selcolor != null)
                try {
                    viewHolder.itemView.setBackgroundColor(Color.parseColor(item.selcolor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            if (item.color != null)
                try {
                    viewHolder.itemName.setTextColor(Color.parseColor(item.color));
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } else {
            viewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.navigationDrawerColor));
            viewHolder.itemName.setTextColor(mContext.getResources().getColor(R.color.navigationDrawerItemTextColor));

            if (item.bgcolor != null)
                try {
                    viewHolder.itemView.setBackgroundColor(Color.parseColor(item.bgcolor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            if (item.color != null)
                try {
                    viewHolder.itemName.setTextColor(Color.parseColor(item.color));
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        // The star is worked out again on every bind, so notifyDataSetChanged after a favorite
        // change is enough to update it.
        if (App.checkIfMenuAlreadyIsFavorite(item).alreadyFavorite) {
            viewHolder.fav.setImageResource(R.drawable.ic_star);
        } else {
            viewHolder.fav.setImageResource(R.drawable.ic_star_border);
        }

    }

    /**
     * Tags the item with its depth and appends what copyAppMenu returns for it; addLevel2 and
     * addLevel3 differ only in the tag.
     */
    public void addLevel1(AppMenu item) {
        item.type = LEVEL1;
        mMenu.add(item.copyAppMenu(item));
    }

    public void addLevel2(AppMenu item) {
        item.type = LEVEL2;
        mMenu.add(item.copyAppMenu(item));
    }

    public void addLevel3(AppMenu item) {
        item.type = LEVEL3;
        mMenu.add(item.copyAppMenu(item));
    }

    @Override
    public int getItemCount() {
        return mMenu.size();
    }

    @Override
    public long getItemId(int arg0) {

        return 0;
    }

    @Override
    public int getItemViewType(int position) {

        if (mMenu.get(position).type == LEVEL1)
            return LEVEL1;
        else if (mMenu.get(position).type == LEVEL2)
            return LEVEL2;
        else if (mMenu.get(position).type == LEVEL3)
            return LEVEL3;

        return -1;
    }

    /**
     * Reads the whole exemplo.json asset into a buffer sized by available() and decodes it as
     * UTF-8; returns null if opening or reading throws IOException.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = mContext.getAssets().open("exemplo.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Turns mMenu into the order of models through per-row notifications so RecyclerView can
     * animate: it drops rows missing from models, inserts new ones, then moves the rest.
     * Membership is tested with contains and indexOf, so the result depends on AppMenu's equality.
     */
    public void animateTo(List<AppMenu> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<AppMenu> newModels) {
        // Walks backwards so that removing row i does not shift the rows still to be checked.
        for (int i = mMenu.size() - 1; i >= 0; i--) {
            final AppMenu model = mMenu.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<AppMenu> newModels) {
        // After the removals, inserting at the item's index in newModels keeps earlier rows
        // aligned; e.g. with mMenu [A, C] and models [A, B, C], B goes in at 1, giving [A, B, C].
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final AppMenu model = newModels.get(i);
            if (!mMenu.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<AppMenu> newModels) {
        // Fills target positions from last to first; fromPosition is looked up again each time
        // because earlier moves shift indices.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final AppMenu model = newModels.get(toPosition);
            final int fromPosition = mMenu.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Each of these three methods changes mMenu and sends the matching fine-grained notification,
     * so the change animates instead of redrawing every row.
     */
    public AppMenu removeItem(int position) {
        final AppMenu model = mMenu.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, AppMenu model) {
        mMenu.add(position, model);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final AppMenu model = mMenu.remove(fromPosition);
        mMenu.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Row holder; the favorite area and the whole row share this listener and are told apart by
     * view id in onClick.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView itemName;
        public LinearLayout favLL;
        public ImageView fav;
        public View view;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            itemName = (TextView) itemLayoutView.findViewById(R.id.itemName);
            view = itemLayoutView.findViewById(R.id.view);
            favLL = (LinearLayout) itemLayoutView.findViewById(R.id.favLL);
            fav = (ImageView) itemLayoutView.findViewById(R.id.fav);

            favLL.setOnClickListener(this);
            itemLayoutView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the holder is no longer bound to a row, so the click is ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            AppMenu item = mMenu.get(position);

            // Favorite toggle: on the favorites tab, removing a favorite rebuilds the list from
            // App.menuFavorites so the row disappears; in every other case only the star needs
            // redrawing.
            if (view.getId() == favLL.getId()) {

                if (App.checkIfMenuAlreadyIsFavorite(item).alreadyFavorite) {
                    App.removeFavoriteMenuItem(item);

                    if (selectedTab == TAB_FAVORITOS) {
                        updateMenu(App.menuFavorites);
                    } else {
                        notifyDataSetChanged();
                    }

                } else {
                    App.addFavoriteMenuItem(item);
                    notifyDataSetChanged();
                }

            } else {
                int visibilityMenuTabs = View.VISIBLE;

                // Clicking the selected row clears the selection and hides the menu tabs; clicking
                // any other row selects it and redraws just the old and new rows. E.g. with id 5
                // selected at row 2, clicking id 9 at row 4 redraws rows 2 and 4.
                if (selectedId == item.id) {// all section
                    selectedId = -1;
                    notifyItemChanged(getAdapterPosition());
                    visibilityMenuTabs = View.GONE;
                } else {
                    int old = selectedId;
                    selectedId = item.id;

                    int previous = findPositionById(old);
                    int current = findPositionById(selectedId);

                    if (previous != -1 && mMenu.size() > previous && previous >= 0) {
                        notifyItemChanged(previous);
                    }
                    if (current != -1 && mMenu.size() > current && current >= 0) {
                        notifyItemChanged(current);
                    }

                }

                // Both events are posted on every row click, whether it selected or cleared; the
                // tab visibility is VISIBLE unless a selection was just cleared.
                EventBus.getDefault().post(new EventMenuItemClick(item, getAdapterPosition()));
                EventBus.getDefault().post(new EventChangeCategoryLayout(visibilityMenuTabs, item));
            }
        }
    }

    /**
     * Switches to the favorites tab; App.getMenuFavoritesFromSP is called before App.menuFavorites
     * is read for the rebuild.
     */
    public void showFavorites() {

        selectedTab = TAB_FAVORITOS;

        App.getMenuFavoritesFromSP();

        updateMenu(App.menuFavorites);
    }

    /**
     * Switches to the full tab. When a menu is saved under menuJson in the default shared
     * preferences, it is parsed again into App.appMenu; otherwise the existing App.appMenu is
     * reused, or an empty list if that is null.
     */
    public void showAll() {
        selectedTab = TAB_TODOS;

        String jsonMenu = PreferenceManager.getDefaultSharedPreferences(App).getString("menuJson", "");

        if (!jsonMenu.isEmpty()) {
            Gson gson = new Gson();
            AppMenu[] menu = gson.fromJson(jsonMenu, AppMenu[].class);

            App.appMenu = new ArrayList<>(Arrays.asList(menu));
        }
        updateMenu(App.appMenu != null ? App.appMenu : new ArrayList<AppMenu>());
    }

}
