/*
 * Lists the index entries of one issue, whose id comes in the "id" extra, from the read-only
 * repository. Choosing an entry returns that row's adapter item id to the caller with RESULT_OK
 * under "numberPage" and closes the screen. When an analytics tracker exists, it also records an
 * event labelled with the entry's title.
 */
package com.maven.mavenflip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.maven.mavenflip.adapter.IndexAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;

public class IndexActivity extends MavenFlipBaseActivity {

  private int id_issue;
  private ArrayList<Index> indexes;
  private ListView listView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_index);
    viewBackground = findViewById(R.id.linearLayout);

    id_issue = this.getIntent().getExtras().getInt("id");

    Repository repository = App.getDatasourcereadonly();
    this.indexes = repository.getAllIndex(id_issue);

    listView = (ListView) findViewById(R.id.listView);

    IndexAdapter indexAdapter = new IndexAdapter(this, indexes);

    listView.setAdapter(indexAdapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(final AdapterView<?> arg0, View v, int position, long id) {
        // setIndex calls finish first, but finish only schedules the close, so the tracking code
        // below still runs.
        IndexActivity.this.setIndex(listView.getAdapter().getItemId(position));
        Tracker tracker = App.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER);
        if (tracker != null) {
          // Any failure while building or sending the event is printed and dropped, so the
          // selection result is unaffected.
          try {
            tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Cliques " + getString(R.string.ga_costumer))
                .setAction("Selecionou índice")
                .setLabel(((Index) listView.getAdapter().getItem(position)).getTitle())
                .build());
          } catch (Exception exception) {
            exception.printStackTrace(System.out);
          }
        }
      }
    });

    // to go to back view
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

  }

  /**
   * The value is the adapter's item id, not the row position. It is stored as a long, so the
   * caller must read it as a long extra.
   */
  public void setIndex(final long index) {

    Intent i = new Intent();
    i.putExtra("numberPage", index);
    this.setResult(RESULT_OK, i);
    finish();
  }

}
