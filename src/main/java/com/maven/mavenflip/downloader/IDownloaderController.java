package com.maven.mavenflip.downloader;

/**
 * What the app's screens ask of the issue downloader (MavenFlipApp.getDownloaderController()).
 * DownloaderController fetches page images, its subclass PdfController fetches page PDFs.
 */
public interface IDownloaderController {

    void addIssueForDownload(int idIssue);

    void cancelDownloadIssue(int idIssue);

    void restartDownload();

    void createCheckAutoDownloadRunnable();

    /** A download task is running. */
    boolean isDownloading();
}
