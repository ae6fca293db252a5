/*
 * Searches for a word inside the issue held in App.actualIssue and lists each hit. Picking a hit
 * shows its page either as a PDF in pdfView or as an image in TouchImageViewSearch, which is given
 * that hit. The query and selected position are saved in onSaveInstanceState and restored in
 * onCreate, where the stored position is clicked again so the same page reappears. A new search
 * through onNewIntent resets the selection to the first hit. Three view-state helpers switch
 * between the searching message, the no-results message and the list.
 */
package com.maven.mavenflip;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.maven.mavenflip.adapter.WordSearchListAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.TextItemSearch;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.TouchImageViewSearch;
import com.maven.mavenflip.util.pdf.PdfViewUtil;

import java.util.ArrayList;

public class SearchableWordActivity extends MavenFlipBaseActivity {
   private ListView listView;
   private  TouchImageViewSearch imageView;
   private  RelativeLayout pdfView;
   private Repository datasource;
   /**
    * Index of the shown hit. It defaults to 0, so the first hit is opened automatically whenever
    * results exist.
    */
   private int selected;
   private String query;
   private TextView mTxtSearching;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_word);
        viewBackground = findViewById(R.id.linearLayout);
        listView = (ListView)findViewById(R.id.listView);
        mTxtSearching = (TextView)findViewById(R.id.txtSearching);
        imageView = (TouchImageViewSearch)findViewById(R.id.imageView);
        pdfView = (RelativeLayout)findViewById(R.id.pdfView);
        ArrayList<TextItemSearch> searchResult = new ArrayList<TextItemSearch>();
        // The status text shows while the search runs; the list stays hidden until showresults or
        // zeroresults is called.
        searching();
        datasource = App.getDatasourcereadonly();
        Intent intent = getIntent();
        // A saved query wins over the intent's, so recreation, such as after rotation, repeats the
        // same search instead of reading the intent again.
        if(savedInstanceState!=null) {
            selected = savedInstanceState.getInt("selected");
            query = savedInstanceState.getString("query");
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if(query==null)
                query = intent.getStringExtra(SearchManager.QUERY);
            searchResult = datasource.searchWordInIssue(query, App.actualIssue.getDbId());
        }

        // With no ACTION_SEARCH intent, searchResult stays empty and the no-results message shows.
        if(searchResult.size()>0) {
            listView.setAdapter(new WordSearchListAdapter(SearchableWordActivity.this, searchResult, query));
            showresults();
        } else
            zeroresults();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                TextItemSearch tis = (TextItemSearch) parent.getAdapter().getItem(position);
                Page pag = datasource.getPageById(tis.getPageid());
                if(pag.getType().toUpperCase().equals("PDF")) {
                    pdfView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    Publish pub = datasource.getPublish(App.actualIssue.getIdPublish());
                    String uri = "file://" + getFilesDir() + "/" + pub.getCd() + "/" + pag.getEd() + "/"+ pag.getPageId() + "BIG/page.pdf";
                    PdfViewUtil.loadFromUri(pdfView, uri );

                }
                else {

                    imageView.setVisibility(View.VISIBLE);
                    if(pdfView!=null)
                        pdfView.setVisibility(View.GONE);
                    imageView.setTextItemSearch(tis);
                }
                // Recorded so onSaveInstanceState can restore this hit.
                selected = position;
            }
        });

        // restore the previously selected result
        if (listView.getCount() > selected) {
            // The count check skips the click when the saved index is past the end of the result
            // list, e.g. selected 4 with only 3 hits.
            listView.performItemClick(
                    listView.getChildAt(selected),
                    selected,
                    listView.getAdapter().getItemId(selected));
        }


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void searching(){
        listView.setVisibility(View.GONE);
        mTxtSearching.setVisibility(View.VISIBLE);
        mTxtSearching.setText(getResources().getString(R.string.searching));
    }

    private void zeroresults(){
        listView.setVisibility(View.GONE);
        mTxtSearching.setVisibility(View.VISIBLE);
        mTxtSearching.setText(getResources().getString(R.string.emptypages));
    }
    private void showresults(){
        listView.setVisibility(View.VISIBLE);
        mTxtSearching.setVisibility(View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        ArrayList<TextItemSearch> searchResult = new ArrayList<TextItemSearch>();
        searching();
        // A fresh search starts at the first hit and hides the previous page until the click below
        // shows the new one.
        selected = 0;
        imageView.setVisibility(View.GONE);
        if(pdfView!=null)
            pdfView.setVisibility(View.GONE);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            searchResult = datasource.searchWordInIssue(query, App.actualIssue.getDbId());
        }
        if(searchResult.size()>0) {
            listView.setAdapter(new WordSearchListAdapter(SearchableWordActivity.this, searchResult, query));
            showresults();
            listView.performItemClick(
                    listView.getChildAt(selected),
                    selected,
                    listView.getAdapter().getItemId(selected));
        } else
        {
            zeroresults();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read back in onCreate.
        savedInstanceState.putInt("selected", selected);
        savedInstanceState.putString("query", query);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.publish, menu);
        //Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(
                menu.findItem(R.id.search));

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        if(!App.loginOn)
        {
            MenuItem login =  menu.findItem(R.id.menuLogin);
            login.setVisible(false);

            MenuItem logout =  menu.findItem(R.id.menuLogout);
            logout.setVisible(false);
        }
        if(!App.languageOn)
        {
            MenuItem language =  menu.findItem(R.id.menu_language);
            language.setVisible(false);
        }
        if (App.contactUrl==null || App.contactUrl.isEmpty())
        {
            MenuItem contact =  menu.findItem(R.id.action_contact);
            contact.setVisible(false);
        } else
        {
            MenuItem contact =  menu.findItem(R.id.action_contact);
            contact.setVisible(true);
        }
        // Help is hidden when the help_searchableWord text is empty.
        if(getResources().getString(R.string.help_searchableWord).isEmpty()){
            MenuItem help = menu.findItem(R.id.menu_help);
            help.setVisible(false);
        }

        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(App.loginOn)
        {
            MenuItem login =  menu.findItem(R.id.menuLogin);
            MenuItem logout =  menu.findItem(R.id.menuLogout);
            if(App.isLogin)
            {
                logout.setVisible(true);
                login.setVisible(false);

            }else
            {
                logout.setVisible(false);
                login.setVisible(true);
            }
        }
        return true;
    }

    public void onIssueFinish(ArrayList<Issue> data) {

    }
}
