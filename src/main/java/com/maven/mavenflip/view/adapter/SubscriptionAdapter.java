/*
 * Binds the store's subscription plans into a RecyclerView of radio-button rows, each showing a
 * plan's title and price. A tap on a row is forwarded to an optional listener with that row's
 * position. Which row is checked is read on every bind from the fragment's static selection, so
 * the host has to notify the adapter after changing it for the check to move.
 */
package com.maven.mavenflip.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.util.util_iab.SkuDetails;
import com.maven.mavenflip.view.fragment.SubscribeFragment;

import java.util.List;

/**
 * The store's subscription plans in SubscribeFragment; the plan the fragment has selected is checked.
 */
public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private final LayoutInflater inflater;
    private final List<SkuDetails> subs;
    /**
     * This is optional and may be set after rows exist, because it is read only when a click
     * happens.
     */
    private ItemClickListener clickListener;

    public SubscriptionAdapter(SubscribeFragment fragment, List<SkuDetails> subs) {
        // Only the fragment's context is kept, through the inflater.
        this.inflater = LayoutInflater.from(fragment.getContext());
        this.subs = subs;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_subscription, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SkuDetails sku = subs.get(position);
        holder.title.setText(sku.getTitle());
        // The check is set on every bind, true or false, so a recycled holder never keeps the
        // previous row's checked state.
        holder.title.setChecked(position == SubscribeFragment.getSubsSelected());
        holder.price.setText(sku.getPrice());
    }

    @Override
    public int getItemCount() {
        // the host has no plans until the store answered
        return subs == null ? 0 : subs.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final RadioButton title;
        final TextView price;

        ViewHolder(View itemView) {
            super(itemView);
            title = (RadioButton) itemView.findViewById(R.id.subsTitle);
            price = (TextView) itemView.findViewById(R.id.subsPrice);
            // The whole row is the click target, not only the radio button.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition returns NO_POSITION (-1) when the row is being removed or the
                // data has changed before the next layout, and the listener receives that value as
                // is.
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
