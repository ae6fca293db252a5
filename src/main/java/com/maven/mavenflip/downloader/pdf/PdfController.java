/*
 * Runs the same download queue as DownloaderController but swaps in PdfIssueDownloader. Its
 * background run takes the next issue from the controller and fetches the page list if none is
 * stored. Then, for each page, it unpacks a zip or fetches a PDF, fetches the thumbnail and text,
 * stores the page and posts a sticky progress event. onPostExecute hands the issue back through
 * finishDownload. Cancelling resets the issue row and removes its Downloads/<ed> folder.
 */
package com.maven.mavenflip.downloader.pdf;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.DownloaderController;
import com.maven.mavenflip.downloader.ImagePagesDownloader;
import com.maven.mavenflip.events.EventDownloadUpdated;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.util.ZipUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * The downloader of the PDF readers: the same queue as DownloaderController, but each issue's
 * pages are fetched as PDFs (HTML pages as zips) into Downloads/<ed>/, with thumbnails and
 * texts as for images. A finished issue has download status 100.
 */
public class PdfController extends DownloaderController {

    private final MavenFlipApp app;

    public PdfController(MavenFlipApp app) {
        super(app);
        this.app = app;
    }

    @Override
    protected ImagePagesDownloader newDownloadTask(Context context) {
        return new PdfIssueDownloader(context, this);
    }

    /** The edition is queued or being fetched. */
    public boolean isDownloading(String ed) {
        // An edition not found in the database counts as not downloading.
        Issue issue = app.getDatasourceReadonly().getIssueByEd(ed);
        return issue != null && inDownloadIssue(issue);
    }

    /** A download is running, so another one has to wait. */
    public boolean hasDownload() {
        return isDownloading();
    }

    /**
     * Cancelling drops what the issue has fetched, so it starts again from nothing.
     */
    @Override
    public void cancelDownloadIssue(int idIssue) {
        super.cancelDownloadIssue(idIssue);
        Repository datasource = app.getDatasourceWrite();
        Issue issue = datasource.getIssue(idIssue);
        // An issue missing from the database, or one without an ed, is left as the superclass
        // cancel left it.
        if (issue == null || issue.getEd() == null) return;
        issue.setDownloadStatus(0);
        issue.setDownloadActual(0);
        datasource.updateIssueDownload(issue);
        // Only the external Downloads/<ed> folder is removed; the thumbnails under
        // files/<cd>/<ed>/ are not touched here.
        delete(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), issue.getEd()));
        EventBus.getDefault().postSticky(new EventDownloadUpdated(issue.getEd(), 0));
    }

    /**
     * Children are deleted before their folder because File.delete fails on a non-empty folder.
     * listFiles gives null for a plain file or a missing path, so those go straight to delete, and
     * a failed delete is silently ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    private static class PdfIssueDownloader extends ImagePagesDownloader {
        private final PdfController controller;
        private final MavenFlipApp app;
        private Issue issue;

        PdfIssueDownloader(Context context, PdfController controller) {
            super(context, controller);
            this.controller = controller;
            this.app = (MavenFlipApp) context;
        }

        @Override
        protected ArrayList<Page> doInBackground(Void... params) {
            issue = controller.getIssueToDownload();
            // Nothing is queued, and returning null makes onPostExecute skip its progress event.
            if (issue == null) return null;
            id_notification = issue.getDbId();
            Repository datasource = app.getDatasourceWrite();
            String ed = issue.getEd();
            String cd = datasource.getPublish(issue.getIdPublish()).getCd();

            ArrayList<Page> pages = datasource.getAllPage(issue.getDbId(), false);
            // No stored pages: downloadAllpages is asked to store the list, any error is only
            // logged, and the re-read below decides what follows.
            if (pages.isEmpty()) {
                try {
                    downloadAllpages(cd, ed);
                } catch (Exception e) {
                    Log.e("PdfController", "pages of " + cd + "/" + ed + ": " + e.getMessage());
                }
                pages = datasource.getAllPage(issue.getDbId(), false);
            }
            if (pages.isEmpty()) {
                issue.setDownloadStatus(0);
                datasource.updateIssueDownload(issue);
                return null;
            }
            // Ten units per page, so 12 pages give 120; pages is not empty here, so the divisor
            // used below is at least 10.
            issue.setDownloadMax(pages.size() * 10);
            issue.setDownloadStatus(20);
            datasource.updateIssueDownload(issue);

            String folder = app.getFilesDir() + "/" + cd + "/" + ed + "/";
            new File(folder).mkdirs();
            boolean complete = true;
            for (Page page : pages) {
                if (isCancelled()) return null;
                // A page at 2 was finished on an earlier run and is skipped; pages at 0 or 1 are
                // tried again.
                if (page.getDownload() != 2) {
                    boolean done;
                    if (page.getImage() != null && page.getImage().endsWith(".zip")) {
                        new ZipUtil().unzip(app, page.getImage(), ed);
                        done = new File(new ZipUtil().getPathHtml(app, page.getImage(), ed)).exists();
                    } else if (page.getPdf() != null && !page.getPdf().isEmpty()) {
                        // run() is called directly, so the fetch happens on this thread and is
                        // over before the file check on the next line.
                        new PdfFileExecute().downloadPdf(app, page.getPdf(), null, ed, false).run();
                        done = new File(PdfFileExecute.getPdfPath(app, page.getPdf(), ed)).exists();
                    } else {
                        done = false;
                    }
                    page.setDownload(done ? 2 : 1);
                }
                if (page.getDownloadThumb() != 2) {
                    // A null or empty thumb url gives 1 without any fetch. Otherwise
                    // downloadFile's return value decides: true gives 1 and false gives 2.
                    boolean failed = page.getThumb() == null || page.getThumb().isEmpty()
                            || downloadFile(page.getThumb(), folder + page.getPageId() + "THUMB");
                    page.setDownloadThumb(failed ? 1 : 2);
                }
                datasource.updatePage(page);
                DownloadText(page);
                complete &= page.getDownload() == 2;
                int actual = datasource.updateIssueDownloadActual(issue.getDbId());
                issue.setDownloadActual(actual);
                // Capped at 99 so that only the final event shows 100; for example, actual 60 of
                // max 120 posts 50.
                EventBus.getDefault().postSticky(new EventDownloadUpdated(ed, Math.min(99, actual * 100 / issue.getDownloadMax())));
            }
            // A cancel during the last page ends the run here, before the final status is written.
            if (isCancelled()) return null;
            // A page that could not be fetched leaves the issue pending; the next run fetches only
            // what is missing.
            issue.setDownloadStatus(complete ? 100 : 0);
            issue.setDataDownload(System.currentTimeMillis());
            datasource.updateIssueDownload(issue);
            return pages;
        }

        @Override
        protected void onPostExecute(ArrayList<Page> pages) {
            // Runs even when issue is null. The event below reads issue only when pages is
            // non-null, which doInBackground returns only after setting issue.
            controller.finishDownload(issue);
            // Told once the issue has left the queue, so a reader shows its download button again.
            if (pages != null) EventBus.getDefault().postSticky(new EventDownloadUpdated(issue.getEd(), issue.getDownloadStatus()));
        }
    }
}
