/*
 * Lists the index entries of one issue and returns the one the user picks to the calling activity.
 * onCreate reads the issue id from the "id" extra and loads that issue's entries from the
 * read-only datasource into an IndexAdapter. A tap calls setIndex, which sets a RESULT_OK result
 * holding the entry's item id, and then records an analytics event through Firebase or the client
 * tracker.
 */
package com.maven.mavenflip.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.util.FirebaseAnalyticsUtil;
import com.maven.mavenflip.view.adapter.IndexAdapter;

import java.util.ArrayList;

public class IndexActivity extends MavenFlipBaseActivity {
    private ListView listView;
    private int id_issue;
    private ArrayList<Index> indexes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);

        viewBackground= findViewById(R.id.linearLayout);

        Bundle bd = getIntent().getExtras();
        // getExtras() must not be null here; a missing "id" gives 0.
        id_issue = bd.getInt("id");
        indexes = App.getDatasourceReadonly().getAllIndex(id_issue);
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new IndexAdapter(this,indexes));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, final View component, int pos, long id) {
                // The page number sent back is whatever the adapter reports as the item id for
                // this position.
                long i = listView.getAdapter().getItemId(pos);
                // finish() only schedules the close, so the analytics code below still runs.
                setIndex(i);

                // Firebase is used when enabled; otherwise the classic tracker is used, if it
                // exists.
                if (FirebaseAnalyticsUtil.useFirebaseAnalytics(App)) {
                    FirebaseAnalyticsUtil.addEntry(App,"Cliques " + getString(R.string.ga_costumer),((Index) listView.getAdapter().getItem(pos)).getTitle(),"Selecionou indice");
                } else {
                    Tracker t = App.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER);
                    if (t != null) {
                        try {
                            t.send(new HitBuilders.EventBuilder().setCategory("Cliques " + getString(R.string.ga_costumer)).setAction("Selecionou índice").setLabel(((Index) listView.getAdapter().getItem(pos)).getTitle()).build());
                        } catch (Exception e) {
                            // A failed hit is printed and swallowed so the click still completes.
                            e.printStackTrace(System.out);
                        }
                    }
                }
            }
        });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The caller reads "numberPage" as a long from the result intent.
     */
    public void setIndex(long i) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("numberPage",i);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

}
