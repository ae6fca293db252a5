/*
 * Downloads the pages XML of one issue, named by cd and ed, from the URL given as the first
 * execute parameter into app-private storage, parses it and replaces the stored pages and indexes
 * of the matching local issue. The data goes to a .tmp file that is renamed only after the whole
 * body is written, so the parsed file is never half written. Parsing reads the final file even
 * when the download failed, so an earlier copy is used if one exists. The work and its result stay
 * in doInBackground; onPostExecute does nothing.
 */
package com.maven.mavenflip.downloader;

import android.content.Context;
import android.os.AsyncTask;

import com.maven.mavenflip.view.activity.IssueActivity;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.parser.PagesXmlParser;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class PagesDownloader extends AsyncTask<String, Void, Issue> {

    Repository datasource;
    IssueActivity caller;
    Context context;
    /**
     * cd names the publication and ed the edition; both form the file name and the repository
     * lookups.
     */
    String cd;
    String ed;

    public PagesDownloader(IssueActivity caller, Context context, String cd, String ed) {
        this.caller = caller;
        this.context = context;
        this.cd = cd;
        this.ed = ed;
    }

    @Override
    protected Issue doInBackground(String... params) {
        int count;

        Issue pages = null;
        InputStream input = null;
        OutputStream output = null;

        try {
            URL url = new URL(params[0]);
            URLConnection conection = url.openConnection();
            // The timeouts apply to this URLConnection, which also supplies the stream below.
            conection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
            conection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
            conection.connect();
            conection.getContentLength();

            // download the file
            input = new BufferedInputStream(conection.getInputStream());

            // Output stream
            output = context.openFileOutput("pages-" + cd + "-" + ed + ".xml.tmp", Context.MODE_PRIVATE);

            // Copies in chunks of 51200 bytes (50 KB).
            byte data[] = new byte[1024 * 50];

            while ((count = input.read(data)) != -1) {
                // writing data to file
                output.write(data, 0, count);
            }

            output.flush();

            // closing streams
            output.close();
            input.close();
            // Reached only after the whole body is written, so a failed transfer leaves any
            // earlier .xml untouched.
            context.getFileStreamPath("pages-" + cd + "-" + ed + ".xml.tmp")
                    .renameTo(context.getFileStreamPath("pages-" + cd + "-" + ed + ".xml"));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (input != null) input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FileInputStream fstream;
        try {
            // Parses the saved file whether or not the download above succeeded.
            fstream = context.openFileInput("pages-" + cd + "-" + ed + ".xml");
            pages = new PagesXmlParser().parseXml(fstream);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // nothing could be downloaded or parsed; keep the stored pages
        if (pages == null)
            return null;

        // The context is cast to MavenFlipApp, so it must be the application object.
        datasource = ((MavenFlipApp) context).getDatasourcereadonly();

        Publish publish = datasource.getPublishByCd(cd);

        // The issue is found by the publication's database id and the edition; the parsed Issue is
        // used only as a holder of pages and indexes.
        Issue localIssue = datasource.getIssueByEd(publish.getDbId(), ed);

        // Existing pages and indexes are deleted first, so a refresh replaces them instead of
        // adding duplicates.
        datasource.deleteAllPages(localIssue.getDbId());
        datasource.deleteAllIndexs(localIssue.getDbId());

        for (Page page : pages.getPages()) {
            page.setIdIssue(localIssue.getDbId());
            // Each stored page starts with download set to 0.
            page.setDownload(0);
            datasource.createPage(page);
        }

        for (Index idx : pages.getIndexes()) {
            idx.setIdIssue(localIssue.getDbId());
            datasource.createIndex(idx);
        }


        return pages;
    }

    @Override
    protected void onPostExecute(Issue pages) {
    }

}
