/*
 * Searches the issue in App.actualIssue for a word and lists the matching text items. Selecting an
 * item previews its page, either as a PDF in a PDFView or in a TouchImageViewSearch, depending on
 * the readerPDF flag. Tapping the PDF preview returns the page's zero-based number as RESULT_OK
 * and finishes. The selected position and the query survive recreation, and the selected item is
 * clicked again in code, both on create and after each new search. searching, zeroresults and
 * showresults switch between the result list and the status text.
 */
package com.maven.mavenflip.view.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.pdf.PdfFileExecute;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.TextItemSearch;
import com.maven.mavenflip.util.TouchImageViewSearch;
import com.maven.mavenflip.view.adapter.WordSearchListAdapter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class SearchableWordActivity extends MavenFlipBaseActivity {

    private Repository datasource;
    private String query;

    private TouchImageViewSearch imageView;
    private ListView listView;
    private TextView mTxtSearching;

    private int selected;

    private PDFView readerSearchPdfView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_word);
        viewBackground = findViewById(R.id.linearLayout);

        listView = (ListView) findViewById(R.id.listView);
        mTxtSearching = (TextView) findViewById(R.id.txtSearching);
        imageView = (TouchImageViewSearch) findViewById(R.id.imageView);
        readerSearchPdfView = (PDFView) findViewById(R.id.readerSearchPdfView);

        ArrayList<TextItemSearch> textItemSearches = new ArrayList<>();

        // The "searching" text shows until showresults or zeroresults below replaces it.
        searching();

        datasource = App.getDatasourceReadonly();
        Intent intent = getIntent();

        // A saved query takes priority over the intent extra, so recreation repeats the same
        // search. The saved position restores the preview.
        if(savedInstanceState != null) {

            selected = savedInstanceState.getInt("selected");
            query = savedInstanceState.getString("query");
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if(query == null) {
                query = intent.getStringExtra(SearchManager.QUERY);
            }
            textItemSearches = datasource.searchWordInIssue(query, App.actualIssue.getDbId());
        }

        // The list stays empty when the intent is not a search, which shows the empty-pages
        // message.
        if (textItemSearches.size() > 0)
        {
            listView.setAdapter(new WordSearchListAdapter(this, textItemSearches, query));
            showresults();
        } else {
            zeroresults();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                TextItemSearch textItemSearch = (TextItemSearch) parent.getAdapter().getItem(position);

                Page page = datasource.getPageById(textItemSearch.getPageid());

                if(getResources().getBoolean(R.bool.readerPDF)){

                    readerSearchPdfView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);

                    // The file path is built from the page's pdf and ed values. A missing file
                    // throws FileNotFoundException, which hides the PDF view and shows a toast
                    // asking the user to wait for the download.
                    String path = PdfFileExecute.getPdfPath(App, page.getPdf(), page.getEd());
                    try {
                        readerSearchPdfView
                                .fromStream(new FileInputStream(path))
                                .onTap(new OnTapListener() {
                                    @Override
                                    public boolean onTap(MotionEvent e) {
                                        TextItemSearch textItemSearchTmp = (TextItemSearch) parent.getAdapter().getItem(position);
                                        Page pageTmp = datasource.getPageById(textItemSearchTmp.getPageid());

                                        Intent result = new Intent(App, PdfViewActivity.class);
                                        Bundle pageNumber = new Bundle();
                                        // The viewer's pages start at zero, so page 5 of the issue
                                        // is returned as 4. The intent is only the activity
                                        // result, handed back through setResult.
                                        pageNumber.putInt("page_number", pageTmp.getPageNumber() - 1);
                                        result.putExtras(pageNumber);
                                        setResult(RESULT_OK, result);
                                        finish();
                                        return true;
                                    }
                                })
                                .onLoad(new OnLoadCompleteListener() {
                                    @Override
                                    public void loadComplete(int nbPages) {
                                        // Once the document loads, page 0 is fitted to the view's
                                        // width.
                                        readerSearchPdfView.fitToWidth(0);
                                    }
                                })
                                .load();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        readerSearchPdfView.setVisibility(View.GONE);
                        Toast.makeText(SearchableWordActivity.this, R.string.neoflip_wait_progress_download, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    readerSearchPdfView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setTextItemSearch(textItemSearch);
                }

                // Remembered so onSaveInstanceState can store it and a recreation can reopen this
                // preview.
                selected = position;
            }
        });

        // The saved position is clicked again only while it is inside the list, so an empty result
        // list does nothing. The listener uses only parent and position, so a child view not yet
        // laid out (getChildAt returns null then) does not matter.
        if(listView.getCount() > selected){
            listView.performItemClick(listView.getChildAt(selected), selected,
                    listView.getAdapter().getItemId(selected));
        }


        //OVERRIDE ACTIONBAR HOME BUTTON
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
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
        super.onNewIntent(intent);

        ArrayList<TextItemSearch> textItemSearches = new ArrayList<TextItemSearch>();

        // A new search resets the state: both previews are hidden and the selection goes back to
        // the first result.
        searching();
        selected = 0;
        imageView.setVisibility(View.GONE);
        readerSearchPdfView.setVisibility(View.GONE);

        // For a non-search intent the old query is kept and the empty list shows zeroresults.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            textItemSearches = datasource.searchWordInIssue(query,  App.actualIssue.getDbId());

        }

        if (textItemSearches.size() > 0)
        {
            listView.setAdapter(new WordSearchListAdapter(this, textItemSearches, query));
            showresults();
            // Opens the first result's preview at once, as onCreate does with the restored
            // position.
            listView.performItemClick(listView.getChildAt(selected), selected,
                    listView.getAdapter().getItemId(selected));
        } else {
            zeroresults();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // These two keys are the ones onCreate reads back when the activity is recreated.
        savedInstanceState.putInt("selected", selected);
        savedInstanceState.putString("query", query);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.publish, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        // The search action view is checked for null before use. A search here comes back as
        // ACTION_SEARCH to onNewIntent.
        if(null!=searchView) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        if(!App.loginOn){
            menu.findItem(R.id.menuLogin).setVisible(false);
            menu.findItem(R.id.menuLogout).setVisible(false);
        }

        if (!App.languageOn) {
            menu.findItem(R.id.menu_language).setVisible(false);
        }

        menu.findItem(R.id.action_contact).setVisible(true);

        // The help item is hidden when this screen has no help text. The news item is always
        // hidden on this screen.
        if(getResources().getString(R.string.help_searchableWord).isEmpty()){
            menu.findItem(R.id.menu_help).setVisible(false);
        }

        menu.findItem(R.id.menu_news).setVisible(false);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is shown, so the login and logout items follow App.isLogin.
        if(App.loginOn) {
            MenuItem logon = menu.findItem(R.id.menuLogin);
            MenuItem logoff = menu.findItem(R.id.menuLogout);
            if (App.isLogin) {
                logoff.setVisible(true);
                logon.setVisible(false);
            } else {
                logoff.setVisible(false);
                logon.setVisible(true);
            }
        }
        return true;
    }

    public void onIssueFinish(ArrayList<Issue> issues) {

    }


}
