/*
 * Binds a list of issues to a RecyclerView grid and reports taps to the caller's listener by
 * database id. The list is held by reference: setIssues swaps it, and updateAllIssues refreshes
 * the download and favourite fields of the held issues in place from the application's read-only
 * Repository before redrawing. The tag text and background are chosen on every bind, so a recycled
 * card never keeps the previous issue's tag.
 */
package com.maven.mavenflip.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;

import java.util.ArrayList;

/**
 * The two-column issue grid of the blur layout: cover, edition and date, title and a details/view
 * tag (status 30 = downloaded). A tap hands the issue's database id to the listener.
 */
public class IssueNewAdapter extends RecyclerView.Adapter<IssueNewAdapter.ViewHolder> {

    /**
     * Receives the tapped issue's database id, not its position in the list.
     */
    public interface OnIssueClickListener {
        void onIssueClick(int idIssue);
    }

    private Context context;
    private Repository datasource;
    private ArrayList<Issue> issues;
    private OnIssueClickListener listener;

    public IssueNewAdapter(Context context, ArrayList<Issue> issues, OnIssueClickListener listener) {
        this.context = context;
        this.issues = issues;
        this.listener = listener;
        // The context's application must be a MavenFlipApp, or this cast fails.
        this.datasource = ((MavenFlipApp) context.getApplicationContext()).getDatasourceReadonly();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_issue_new, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Issue issue = issues.get(position);
        Glide.with(context).load(issue.getCapaedicao()).fitCenter().into(holder.thumbnail);
        // For example, issue number 120 reads "Ed. 120 | " followed by the issue's date text.
        holder.edData.setText("Ed. " + issue.getNumero() + " | " + issue.getDataText());
        holder.title.setText(issue.getTitulo());
        if (issue.getDownloadStatus() == 30) {
            holder.button.setText(R.string.view);
            holder.button.setBackgroundResource(R.drawable.tag_ver);
        } else {
            holder.button.setText(R.string.detalhesRevista);
            holder.button.setBackgroundResource(R.drawable.tag_free);
        }
        // The lambda captures the issue bound here, and that issue is the one reported on click.
        holder.itemView.setOnClickListener(v -> listener.onIssueClick(issue.getDbId()));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound until setIssues supplies one.
        return issues == null ? 0 : issues.size();
    }

    /**
     * This does not redraw; call updateAllIssues or a notify method afterwards so the grid shows
     * the new list.
     */
    public void setIssues(ArrayList<Issue> issues) {
        this.issues = issues;
    }

    /** Copies each issue's download state and favourite from the database, then redraws. */
    public void updateAllIssues() {
        if (issues != null) {
            for (Issue issue : issues) {
                // Makes one lookup per issue; an issue the database does not return keeps its
                // current values.
                Issue stored = datasource.getIssue(issue.getDbId());
                if (stored != null) {
                    issue.setDownloadStatus(stored.getDownloadStatus());
                    issue.setDownloadActual(stored.getDownloadActual());
                    issue.setDownloadMax(stored.getDownloadMax());
                    issue.setFavority(stored.getFavority());
                }
            }
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView edData;
        TextView title;
        TextView button;

        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            edData = itemView.findViewById(R.id.ed_data);
            title = itemView.findViewById(R.id.title);
            button = itemView.findViewById(R.id.button);
        }
    }
}
