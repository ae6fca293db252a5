/*
 * Runs the Repository's catalogue refresh against the content-server stub: publications are parsed
 * and stored, each gets its issues, categories are replaced, and the stored rows are read back and
 * compared with a fresh parse. A second test stores a publication with hand-made November and
 * December issues and checks that searchIssueByDate, steered by the app's year and month fields,
 * returns only November.
 */
package com.maven.mavenflip.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.parser.CategoriesXmlParser;
import com.maven.mavenflip.parser.IssuesXmlParser;
import com.maven.mavenflip.parser.PublishsXmlParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The catalogue refresh as UpdateDataDownloader runs it: the content server's publication,
 * issue and category XML, fetched over HTTP, parsed and stored, then read back.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueRepositoryTest {

    @BeforeClass
    public static void server() {
        stubs.server.ContentServer.start();
    }

    private static InputStream get(String url) throws Exception {
        return new URL(url).openStream();
    }

    @Test
    public void serverCatalogueIsStoredAndReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The write datasource serves both storing and reading back, so reads see this test's
        // writes.
        Repository datasource = ((MavenFlipApp) context).getDatasourceWrite();
        String ws = context.getString(R.string.urlWebservicePublish);

        ArrayList<Publish> publishs = new PublishsXmlParser(context).parseXml(get(ws + "?ep=" + context.getString(R.string.ep)));
        assertFalse(publishs.isEmpty());
        for (int i = 0; i < publishs.size(); i++)
            publishs.set(i, datasource.updatePublish(publishs.get(i)));
        for (Publish publish : publishs)
            datasource.updateIssueFromXMLissues(publish.getDbId(), new IssuesXmlParser().parseXml(get(ws + "?cd=" + publish.getCd())));
        ArrayList<Category> categories = new CategoriesXmlParser().parseXml(get(context.getString(R.string.urlWebserviceCategory)));
        // Clearing first lets the final count compare against exactly the served categories.
        datasource.deleteAllCategories();
        for (Category category : categories)
            datasource.createCategory(category);

        assertEquals(publishs.size(), datasource.getAllPublish().size());
        Publish first = datasource.getPublishByCd(publishs.get(0).getCd());
        assertEquals(publishs.get(0).getTitulo(), first.getTitulo());
        // A second fetch of the same URL gives a list to compare with that is independent of the
        // stored objects.
        ArrayList<Issue> served = new IssuesXmlParser().parseXml(get(ws + "?cd=" + first.getCd()));
        ArrayList<Issue> stored = datasource.getAllIssue(first.getDbId());
        assertEquals(served.size(), stored.size());
        for (Issue issue : served) {
            // Issues are looked up by ed alone and must come back with the publication's cd and
            // their title, date and access unchanged.
            Issue read = datasource.getIssueByEd(issue.getEd());
            assertEquals(first.getCd(), read.getCd());
            assertEquals(issue.getTitulo(), read.getTitulo());
            assertEquals(issue.getData(), read.getData());
            assertEquals(issue.getAcesso(), read.getAcesso());
        }
        assertEquals(categories.size(), datasource.getAllCategory().size());
    }

    @Test
    public void novemberKeepsDecemberOutAndBackgroundsComeBackAsStored() {
        MavenFlipApp app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        Repository datasource = app.getDatasourceWrite();
        Publish publish = new Publish();
        publish.setCd("months");
        publish.setBackgroundportrait("portrait.png");
        publish.setBackgroundlandscape("landscape.png");
        publish = datasource.updatePublish(publish);
        assertEquals("portrait.png", publish.getBackgroundportrait());
        assertEquals("landscape.png", publish.getBackgroundlandscape());

        for (int month : new int[]{Calendar.NOVEMBER, Calendar.DECEMBER}) {
            Calendar date = Calendar.getInstance();
            // Day 15 keeps each date well inside its month whatever the time of day.
            date.set(2020, month, 15);
            Issue issue = new Issue();
            // Calendar months are 0-based, so the eds are "ed10" and "ed11".
            issue.setEd("ed" + month);
            issue.setIdPublish(publish.getDbId());
            issue.setData(date.getTimeInMillis());
            datasource.createIssue(issue);
        }
        app.year = 2020;
        // Here 11 means November, whose Calendar constant is 10, so only "ed10" matches and the
        // December issue (11) is left out.
        app.month = 11;
        ArrayList<Issue> november = datasource.searchIssueByDate(publish);
        assertEquals(1, november.size());
        assertEquals("ed" + Calendar.NOVEMBER, november.get(0).getEd());
    }
}
