package com.maven.mavenflip.downloader.pdf;

import android.content.Context;
import android.util.Log;

import com.maven.mavenflip.R;
import com.maven.mavenflip.util.ZipUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Where a page's PDF lives on the device and how it gets there: an edition's PDFs are kept in
 * Downloads/<ed>/ (ZipUtil.getPdfPath), a page read online goes to the cache folder.
 */
public class PdfFileExecute {

    public interface DownloadPdfDelegate {
        void Downloaded(String localPath);

        void DownloadError();
    }

    /**
     * The last segment of a path or url: ".../12/p3.pdf" gives "p3.pdf".
     */
    public static String extractFileName(String path) {
        if (path == null) return null;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getPdfPath(Context context, String pdf, String ed) {
        return new ZipUtil().getPdfPath(context, pdf, ed);
    }

    public static String getPdfPathTemporary(Context context, String pdf) {
        return context.getCacheDir() + File.separator + extractFileName(pdf);
    }

    /**
     * A downloaded edition is readable by this reader only if its PDFs are where getPdfPath looks.
     */
    public static boolean hasCompatibility(Context context, String pdf, String ed) {
        return pdf != null && !pdf.isEmpty() && new File(getPdfPath(context, pdf, ed)).exists();
    }

    /**
     * The returned job fetches the url into the edition folder, or into the cache when temporary,
     * then tells the delegate. The file appears under its name only once it is complete.
     */
    public Runnable downloadPdf(final Context context, final String url, final DownloadPdfDelegate delegate,
                                final String ed, final boolean temporary) {
        return new Runnable() {
            @Override
            public void run() {
                String path = temporary ? getPdfPathTemporary(context, url) : getPdfPath(context, url, ed);
                File part = new File(path + ".part");
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                    connection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
                    }
                    InputStream input = new BufferedInputStream(connection.getInputStream());
                    try {
                        OutputStream output = new BufferedOutputStream(new FileOutputStream(part, false));
                        try {
                            byte[] data = new byte[8192];
                            int count;
                            while ((count = input.read(data)) != -1) {
                                output.write(data, 0, count);
                            }
                        } finally {
                            output.close();
                        }
                    } finally {
                        input.close();
                    }
                    if (!part.renameTo(new File(path))) {
                        throw new IOException("rename " + part);
                    }
                    if (delegate != null) delegate.Downloaded(path);
                } catch (Exception e) {
                    Log.e("PdfFileExecute", "downloadPdf " + url + ": " + e.getMessage());
                    part.delete();
                    if (delegate != null) delegate.DownloadError();
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        };
    }
}
