/*
 * Downloads one issue of a publication for offline reading and tracks its progress in the database
 * and in a status notification. doInBackground gets the issue from the DownloaderController and,
 * when the database has no pages for it yet, fetches and stores the pages XML. It then sends
 * thumbnail, large-image and text work to a static thread pool that every instance shares, and
 * polls the page flags until the issue is marked complete (status 30) or rolled back (status 0).
 * Pool tasks and the background thread share the Page objects, the mPendentes counter and the
 * notification builder, and checkOnlyWifi can stop the download at several points.
 */
package com.maven.mavenflip.downloader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.SplashActivity;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Config;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;
import com.maven.mavenflip.parser.PagesXmlParser;
import com.maven.mavenflip.parser.TextItemXmlParser;
import com.maven.mavenflip.util.Decompress;
import com.maven.mavenflip.util.ImageFileName;
import com.maven.mavenflip.util.NetworkUtil;
import com.maven.mavenflip.util.TouchImageViewSubsampling;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Faz o download do XML de páginas seguido das imagens
 */
public class ImagePagesDownloader extends AsyncTask<Void, Void, ArrayList<Page>> {

    /**
     * Per-page share of the progress bar. doInBackground sets mTotalMaxProgress to the page count
     * times this value, so an issue of 12 pages gets a maximum of 120.
     */
    private int totalPageProgress = 10;
    /**
     * The thumbnail, text and large-image weights add up to totalPageProgress: 2 + 1 + 7 = 10.
     */
    private int totalThumbProgress = 2;
    private int totalTextProgress = 1;
    private int totalBigProgress = 7;
    /**
     * Set once in doInBackground before any page task is queued. Pool threads read it afterwards
     * in DownloadPageFile to redraw the progress bar.
     */
    private int mTotalMaxProgress;

    Context context;
    Resources res;
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;
    /**
     * Filled in doInBackground from the Publish row, together with ed from the issue. The two
     * values form the storage folder filesDir/cd/ed/ and the query of the pages webservice.
     */
    String cd;
    String ed;
    /**
     * Holds the default 0 until doInBackground assigns the issue's database id, so an error
     * notification posted before that point uses id 0.
     */
    public int id_notification;
    Repository datasource;
    /**
     * Absolute issue folder ending in a slash. DownloadPageFile appends the page id and the size
     * label, for example ".../cd/ed/42BIG".
     */
    private String path;
    /**
     * svgMode and pdfMode come from boolean resources and select the large-image URL in
     * DownloadPageFile. svgMode is checked first, so it wins when both are set.
     */
    private boolean svgMode;
    private boolean pdfMode;
    /**
     * Supplies the issue to download and receives finishDownload when the task ends, either
     * normally or by cancellation.
     */
    private DownloaderController mDownloaderController;
    private Issue issue;
    private MavenFlipApp App;
    // Page tasks queued on the pool by download() that have not finished yet
    private final AtomicInteger mPendentes = new AtomicInteger(0);

    Publish publish;
    // Sets the default thread pool size
    private static final int CORE_POOL_SIZE = 5;

    // Sets the maximum thread pool size
    private static final int MAXIMUM_POOL_SIZE = 128;

    // Sets the amount of time a thread can be idle before it is terminated
    private static final int KEEP_ALIVE = 1;

    // A queue of Runnables for URL objects that need asynchronous download
    private static final BlockingQueue<Runnable> sWorkQueue;

    // Thread pool used for the parallel downloads
    private static final ThreadPoolExecutor mThreadPool;

    // Creates the threads of the pool
    private static final ThreadFactory sThreadFactory;

    static {
        // Set once at class load. It applies to every HttpURLConnection in the process, not just
        // to this class.
        System.setProperty("http.keepAlive", "true");
        // A queue of Runnables
        sWorkQueue = new LinkedBlockingQueue<Runnable>();

        sThreadFactory = new ThreadFactory() {
            // Numbers the threads from 1 upward across the whole process, since the factory is
            // static.
            private final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                // Threads are named like "AsyncTask #1", "AsyncTask #2" and so on, which is how
                // they appear in thread dumps and logs.
                return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
            }
        };

        // Static, so several downloader instances queue their page and text tasks on the same 5
        // threads. The one-second keep-alive only affects threads above the core size.
        mThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                KEEP_ALIVE, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);
    }

    /**
     * The context is cast to MavenFlipApp, so the caller must pass the application object itself.
     * Any other Context fails here with ClassCastException.
     */
    public ImagePagesDownloader(Context ctx, DownloaderController mDownloaderController) {
        this.context = ctx;
        res = context.getResources();
        App = (MavenFlipApp) context;
        svgMode = ctx.getResources().getBoolean(R.bool.svgMode);
        pdfMode = ctx.getResources().getBoolean(R.bool.pdfMode);
        // The writable datasource is shared with pool threads, which call updatePage and
        // updateIssueDownloadActual on it concurrently.
        datasource = App.getDatasourceWrite();

        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8+ shows a notification only on a channel that exists.
        mNotifyManager.createNotificationChannel(MavenFlipApp.getChannel());
        // One builder is reused for every notification of this task, from the background thread,
        // from pool threads and from onCancelled.
        mBuilder = new NotificationCompat.Builder(context, MavenFlipApp.getChannel().getId());
        this.mDownloaderController = mDownloaderController;
    }

    /**
     * Returns true after pausing the download when the device is online, the only-Wi-Fi setting is
     * on and the connection is not Wi-Fi. The pause resets the issue to pending (status 0), saves
     * it, calls App.deleteIssue and posts a "paused" notification. It reads the issue field, so it
     * must run only after doInBackground has set it. Each caller returns right away on true.
     */
    public boolean checkOnlyWifi() {
        if (App != null && App.isOnline() && App.getConfig().isOnlyWifi() && NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_WIFI) {
            issue.setDownloadStatus(0);
            datasource.updateIssueDownload(issue);
            App.deleteIssue(issue.getDbId());
            mBuilder.setContentTitle("Download pausado")
                    .setProgress(0, 0, false)
                    .setContentText("Conecte-se à uma rede Wifi para continuar o download.")
                    .setAutoCancel(true)
                    .setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel);
            mNotifyManager.notify(id_notification, mBuilder.build());

            return true;
        }
        return false;

    }

    /**
     * Runs the whole download on the AsyncTask thread and always returns null. Success or failure
     * is recorded only in the issue's download status and in the notification.
     */
    @Override
    protected ArrayList<Page> doInBackground(Void... issues) {

        Log.i(mDownloaderController.TagDownload, "mavenflip INICIANDO DOWNLOAD: ");

        // When the controller has nothing to download, the method skips everything and returns
        // null, and onPostExecute still calls finishDownload with a null issue.
        issue = mDownloaderController.getIssueToDownload();

        if (issue != null) {
            // Inicio is reset after each phase, so every logged duration covers only the phase
            // just finished.
            long Inicio = System.currentTimeMillis();
            ed = issue.getEd();
            publish = datasource.getPublish(issue.getIdPublish());
            cd = publish.getCd();
            path = context.getFilesDir()+"/"+cd+"/"+ed+"/";
            File filepath = new File(path);
            // Creates filesDir/cd/ed/ before any page task writes into it. The PDF branch of
            // downloadFile relies on this folder, because it calls mkdir and not mkdirs.
            if (!filepath.exists()) {
                filepath.mkdirs();
            }
            // Pages already stored keep their flags, so a resumed issue skips the XML and
            // downloads only the pages whose flags are not yet 2.
            ArrayList<Page> pages = datasource.getAllPage(issue.getDbId(), true);
            long CalculoTempoRetorno = System.currentTimeMillis()-Inicio;
            Inicio = System.currentTimeMillis();
            Log.i(mDownloaderController.TagDownload, "mavenflip - DebugDownload - Calculando em : "+CalculoTempoRetorno);
            // The XML is fetched only when the database has no pages for the issue and the task
            // has not been cancelled.
            if(pages.isEmpty() && !isCancelled()==true){
                try {
                    // downloadAllpages stores the parsed detail in the database, and the pages are
                    // then read back from there instead of from its return value.
                    downloadAllpages(cd,ed);
                    pages = datasource.getAllPage(issue.getDbId(), true);
                    Config config     	= App.getConfig();
                    for (Page page:pages) {
                        // True when the page has at least one link, sound, video or gallery.
                        boolean Interatividade = page.getLinks().size() <= 0 && page.getSounds().size() <= 0 && page.getVideos().size() <= 0 && page.getGalleries().size() <= 0 ? false : true;
                        // Setting 0 keeps every page type. Setting 1 turns every non-Zip page into
                        // PDF. Setting 2 turns only pages without interactivity into PDF. Any
                        // other value changes nothing.
                        switch (config.getDownloadInteractivity()) {
                            case 0:
                                break;
                            case 1:
                                if (!page.getType().equalsIgnoreCase("Zip")) {
                                    page.setType("PDF");
                                    datasource.updatePage(page);
                                }
                                break;
                            case 2:
                                // somente as páginas sem interatividade passam para PDF
                                if (!Interatividade) {
                                    if (!page.getType().equalsIgnoreCase("Zip")) {
                                        page.setType("PDF");
                                        datasource.updatePage(page);
                                    }
                                }

                                break;
                        }
                    }

                } catch (Exception ex) {
                    // Any failure while fetching, parsing or storing the XML rolls the issue back
                    // to pending and ends the task. If the rollback itself throws, the method goes
                    // on with an empty list, which the page-count check below then treats as
                    // failed.
                    try {
                        //se ocorrer um problema retorna o download para pendente para ser feito posteriormente
                        issue.setDownloadStatus(0);
                        datasource.updateIssueDownload(issue);
                        App.deleteIssue(issue.getDbId());
                        mBuilder.setContentTitle("Erro no download")
                                .setProgress(0, 0, false)
                                .setContentText("Ocorreu um problema no download. Tente mais tarde")
                                .setAutoCancel(true)
                                .setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel);
                        mNotifyManager.notify(id_notification, mBuilder.build());
                        return null;
                    }catch (Exception e){
                        Log.e("maven","maven - Erro ao cancelar download errado:"+ e.getMessage(), e);
                        e.printStackTrace(System.out);
                    }

                }
            }

            long CalculoDownloadXML = System.currentTimeMillis()-Inicio;
            Inicio = System.currentTimeMillis();

            // Zero or one page is treated as a failed download. For example, an XML that yields a
            // single page is rolled back just like an empty one.
            if (pages.size() <= 1){

                Log.e("maven d","maven - Erro ao baixar paginas ");
                try {
                    //se ocorrer um problema retorna o download para pendente para ser feito posteriormente
                    issue.setDownloadStatus(0);
                    datasource.updateIssueDownload(issue);
                    App.deleteIssue(issue.getDbId());
                    mBuilder.setContentTitle("Erro no download")
                            .setProgress(0, 0, false)
                            .setContentText("Ocorreu um problema no download. Tente mais tarde")
                            .setAutoCancel(true)
                            .setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel);
                    mNotifyManager.notify(id_notification, mBuilder.build());
                    return null;
                }catch (Exception e){
                    Log.e("maven","maven - Erro ao cancelar download errado:"+ e.getMessage(), e);
                    e.printStackTrace(System.out);
                }

            }

            // The title joins the app name, issue number and title, for example "App - 12 -
            // Title". The text shows the page count.
            mBuilder.setContentTitle(res.getText(R.string.app_name) + " - " + issue.getNumero() + " - " + issue.getTitulo())
                    .setContentText(res.getText(R.string.download_in_progress) + " - " + pages.size() + " " + res.getText(R.string.paginas))
                    .setSmallIcon(android.R.drawable.stat_sys_download);
            // From here on, every notification of this issue replaces the same entry, because the
            // id stays the issue's database id.
            id_notification = issue.getDbId();

            // Tapping the notification opens SplashActivity. FLAG_IMMUTABLE is needed for
            // PendingIntent on recent Android versions. A failure here is only logged and the
            // download continues without a content intent.
            try {
                /*Cria notification*/
                Intent notificationIntent = new Intent(context, SplashActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setContentIntent(intent);
            }catch (Exception e){
                e.printStackTrace(System.out);
            }

            // Checked before the first progress notification, so a download that starts on mobile
            // data with only-Wi-Fi on is paused at once.
            if(checkOnlyWifi()) return null;
            mNotifyManager.notify(id_notification, mBuilder.build());


            Log.i(mDownloaderController.TagDownload, "maven - DebugDownload - Iniciando em : "+CalculoDownloadXML);

            if (!pages.isEmpty()){
                // Define o tamanho total da barra de progresso
                mTotalMaxProgress = pages.size() * totalPageProgress ;
                issue.setDownloadMax(mTotalMaxProgress);
                // Status 20 is saved before any image is fetched, so the issue shows as started
                // even if the app stops during the downloads.
                issue.setDownloadStatus(20);// 20 - inicializado o download
                mBuilder.setProgress(mTotalMaxProgress, issue.getDownloadActual(), false);

                if(checkOnlyWifi())return null;

                mNotifyManager.notify(id_notification, mBuilder.build());
                datasource.updateIssueDownload(issue);
                // BAIXANDO OS THUMBNAIES
                download(pages,"THUMB");
                long DownloadTumb = System.currentTimeMillis()-Inicio;
                Inicio = System.currentTimeMillis();
                Log.i(mDownloaderController.TagDownload, "maven - DebugDownload - Baixou thumbs em : "+DownloadTumb);
                // BAIXANDO IMAGENS MAIORES
                download(pages,"BIG");
                DownloadTumb = System.currentTimeMillis()-Inicio;
                Log.i(mDownloaderController.TagDownload, "maven - DebugDownload - Baixou maiores em : "+DownloadTumb);

                //BAIXANDO OS TEXTOS
                final ArrayList<Page> pagesfinal = new ArrayList<Page>();
                pagesfinal.addAll(pages);
                // Queued after every image task, so texts start only when a pool thread becomes
                // free. One thread then handles all pages in order.
                mThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        if(!isCancelled()) {
                            downloadText(pagesfinal);
                            Log.i(mDownloaderController.TagDownload, "mavenflip - DebugDownload - Baixou textos em outra thread");
                        }
                    }
                });
                //NAO CONTINUAR ENQUANTO NAO ACABAR O DOWNLOAD DE TODAS AS PAGINAS
                boolean puxar = false;
                boolean falhou = false;
                // The loop polls every 5 seconds until every page's big-image flag equals 2. Only
                // that flag is checked, so thumbnails and texts may still be running when the
                // issue is marked complete. When no queued page task is left and a page is still
                // not 2, the loop stops and the issue is rolled back.
                while (puxar==false) {
                    // An interrupt from cancel(true) ends the sleep early. The empty catch drops
                    // it, and the isCancelled check below then ends the loop.
                    try {
                            Thread.sleep(5000);
                    } catch (Exception e) {
                    }
                    if (!isCancelled()) {
                        // The counter is read before the flags are scanned. If it reads 0, every
                        // queued task had already finished, so the flags seen next are final and
                        // cannot still change to 2.
                        int pendentes = mPendentes.get();
                        puxar=true;
                        for (Page p : pages) {
                            // These are the same Page objects that the pool tasks update, so a
                            // flag set by DownloadPageFile is seen here without reloading from the
                            // database.
                            if (p.getDownload() != 2) {
                                Log.e("TESTE","Type: "+p.getType()+" PDF = "+p.getPdf()+"Image = "+p.getImage());
                                puxar = false;
                            }
                        }
                        // Example: one page whose download failed keeps flag 1. Once no task is
                        // pending, the loop ends and the issue is rolled back instead of waiting
                        // forever.
                        if (!puxar && pendentes == 0) {
                            falhou = true;
                            puxar = true;
                        }
                    }else{
                        //se cancelado sai do loop
                        puxar=true;
                    }
                }
                // puxar is always true here, because the loop only exits that way. Whether the
                // task was cancelled or a page failed decides between completing the issue and
                // rolling it back.
                if (puxar) {
                    // Success stamps the download time and saves status 30. A cancelled or failed
                    // run takes the else branch and goes back to status 0.
                    if(!isCancelled() && !falhou) {
                        issue.setDownloadStatus(30);
                        issue.setDataDownload(System.currentTimeMillis());
                        Log.d("DOWNLOAD_DATA",""+issue.getDataDownload());
                        datasource.updateIssueDownload(issue);
                        mBuilder.setContentTitle(res.getText(R.string.app_name));
                        mBuilder.setContentText(res.getText(R.string.download_complete))
                                .setProgress(0, 0, false)
                                .setSmallIcon(R.drawable.ic_notification);
                        // If the connection has left Wi-Fi at this moment, checkOnlyWifi resets
                        // the status that was just saved to 0 and the task ends without the
                        // "complete" notice.
                        if(checkOnlyWifi())return null;
                        mNotifyManager.notify(id_notification, mBuilder.build());
                        // The issue is read back from the database only to log the stored dates.
                        Issue is = datasource.getIssueByEd(issue.getIdPublish(),issue.getEd());
                        Log.d("DOWNLOAD_DATA", "Data: "+is.getData()+"DataUpdate: "+is.getDataUpdate()+"D: "+is.getDataDownload() );
                    }else{
                        issue.setDownloadStatus(0);
                        datasource.updateIssueDownload(issue);
                        App.deleteIssue(issue.getDbId());
                    }
                }

            }
        }
        return null;
    }

    /**
     * AsyncTask calls this on the main thread, instead of onPostExecute, after a cancelled
     * doInBackground returns. It picks the notification text from the only-Wi-Fi setting and the
     * connection type. Unlike checkOnlyWifi, it does not change the issue status.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        boolean cancelar_por_wifi = false;
        if(App!=null &&  App.isOnline() && App.getConfig().isOnlyWifi() && NetworkUtil.getConnectivityStatus(context)!=1) {
            cancelar_por_wifi = true;
        }
        if(cancelar_por_wifi){
            mBuilder.setContentTitle("Download pausado")
                    .setProgress(0, 0, false)
                    .setContentText("Conecte-se à uma rede Wifi para continuar o download.")
                    .setAutoCancel(true)
                    .setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }else {
            mBuilder.setContentText(res.getText(R.string.download_canceled))
                    .setProgress(0, 0, false)
                    .setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }
        mNotifyManager.notify(id_notification, mBuilder.build());
        // The controller is told about the end here because onPostExecute does not run for a
        // cancelled task.
        mDownloaderController.finishDownload(issue);

    }

    @Override
    protected void onPostExecute(ArrayList<Page> pages) {
        // Runs after every run that is not cancelled, whether it succeeded, failed or had no
        // issue. The null result carries no information.
        mDownloaderController.finishDownload(issue);
    }


    /**
     * Size is "BIG" for large images; any other label is handled as the thumbnail pass. Only the
     * first pending page is fetched synchronously. The others become pool tasks counted in
     * mPendentes, and the method returns once they are queued.
     */
    private void download(final ArrayList<Page> pages, String Size) {
        Log.i(mDownloaderController.TagDownload, "mavenflip Inicio download " + Size + ":");
        int inicio = 0;
        Boolean big = Size == "BIG" ? true : false;
        for (final Page page : pages) {
            if (!isCancelled()) {
                // Pages whose flag for this size is already 2 are skipped, so a resumed download
                // fetches only what is missing.
                if ((page.getDownload() != 2 && big) || (page.getDownloadThumb() != 2 && !big)) {
                    Log.d(mDownloaderController.TagDownload, "mavenflip Page: " + page.getPageNumber());
                    inicio++;
                    // inicio counts pending pages only, so the page run on the calling thread is
                    // the first one that still needs this size, not necessarily page 1.
                    if(inicio==1){
                        // a primeira página é baixada nesta thread, as demais no pool
                        if (!isCancelled()) {
                            DownloadPageFile(page, Size);
                        }
                    }else {
                        // Incremented before execute, so the counter cannot read 0 while a task is
                        // queued but not yet running. The wait loop in doInBackground relies on
                        // this.
                        mPendentes.incrementAndGet();
                        mThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!isCancelled()) {
                                        DownloadPageFile(page, Size);
                                    }
                                } finally {
                                    // Decremented in finally, so a task that throws, or that skips
                                    // its work because of cancellation, still counts as finished.
                                    mPendentes.decrementAndGet();
                                }
                            }
                        });
                    }

                }
            }
            else{break;} //se o download foi cancelado sai do for
        }

    }


    /**
     * Runs on a single pool thread and handles pages one after another. It stops at the first page
     * reached after cancellation.
     */
    private void downloadText(ArrayList<Page> pages) {
        for (Page page : pages) {
            if (!isCancelled()) {
                DownloadText(page);
            } else {
                break;
            } //se o download foi cancelado sai do for
        }

    }
    /**
     * Builds the webservice URL as base?cd=..&ed=.., adding &test=yes and an encoded username when
     * the resources enable them. It saves the reply as pages-cd-ed.xml in filesDir, parses it with
     * PagesXmlParser and stores the result with insertIssueDetail. Each failure is logged and
     * rethrown to doInBackground. It returns null when the insert returns null, and the parsed
     * issue otherwise.
     */
    protected Issue downloadAllpages(String cd, String ed) throws Exception
    {
        InputStream stream = null;
        Issue parsedIssue = null;
        try {
            try {
                String url = context.getResources().getString(R.string.urlWebservicePublish) + "?cd=" + cd + "&ed=" + ed;
                if ("true".equals(context.getResources().getString(R.string.enable_test_mode))) {
                    url += "&test=yes";
                }
                if("true".equals(context.getResources().getString(R.string.send_username_to_service)))
                {
                    String username = App.getDatasourcereadonly().getConfig("USER");
                    // The username comes from the stored config and is added only when it is
                    // present and not empty.
                    if (username != null && !username.isEmpty())
                    {
                        // Encoded as UTF-8 form data, so a space becomes "+", for example "a b"
                        // becomes "a+b".
                        url += "&username=" + URLEncoder.encode(username, "UTF-8");
                    }
                }
                // Absolute path for downloadFile. openFileInput below names the same file in
                // filesDir by its bare name.
                String xml = context.getFilesDir()+"/"+"pages-"+cd+"-"+ed+".xml";

                Log.i(mDownloaderController.TagDownload, "mavenflip Buscando XML de paginas URL: "+url+" page: "+xml);
                // downloadFile returns true on failure, after up to 10 attempts.
                boolean erro = downloadFile(url, xml);

                if(erro){
                    throw new Exception("Download do XML nao concluiu com sucesso");
                }
            } catch (Exception e) {
                Log.d("mavenflip", "Erro ao baixar xml no ImagePagesDownloader: "+ e.getMessage());
                e.printStackTrace(System.out);
                // Rethrown so that the outer catch logs the error again and passes it to
                // doInBackground, which rolls the issue back.
                throw e;
            }

            PagesXmlParser parser = new PagesXmlParser();

            stream = context.openFileInput("pages-"+cd+"-"+ed+".xml");
            parsedIssue = parser.parseXml(stream);
        } catch (Exception e) {
            Log.d("mavenflip", "Erro no parse do xml "+ e.getMessage());
            e.printStackTrace(System.out);
            throw e;
        }finally {
            // The XML stream is closed whether parsing succeeded or not. A failing close is
            // ignored.
            if (stream !=null )
                try{stream.close();} catch (Exception ex){}
        }
        try{
            // This local shadows the issue field, which is left unchanged here.
            Issue issue = datasource.insertIssueDetail(cd,ed,parsedIssue);
            if (issue == null){
                return null;
            }
        }
        catch (Exception ex)
        {
            Log.e("DOWNLOAD", "No download do XML");
            ex.printStackTrace();
            throw ex;
        }


        return parsedIssue;
    }

    /**
     * Called for each page right after its large image is saved. It starts one DownloadAFileOLD
     * task per sound, gallery picture, local video and icon. These tasks are not counted in
     * mPendentes, so the wait loop in doInBackground does not wait for them.
     */
    private void downloadOthersMedias(Page page) {
        //faz download de audios se houver
        for (Sound s : page.getSounds()) {
            if (!isCancelled()) {
                // Sound files are named by their database id, for example filesDir/cd/ed/s/17.
                new File(context.getFilesDir() + "/" + cd + "/" + ed + "/s/").mkdirs();
                new DownloadAFileOLD(s.getHref(), context.getFilesDir() + "/" + cd + "/" + ed + "/s/" + s.getDbId()).execute();
                // Icons are stored under the hashCode of their URL, which can be negative. The
                // existence check stops an icon used by several items from being fetched twice.
                if (!s.getIcon().isEmpty()) {
                    if (!new File(context.getFilesDir() + "/" + cd + "/" + ed + "/icons/" + s.getIcon().hashCode()).exists()) {
                        File filepath = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/icons/");
                        if (!filepath.exists()) {
                            filepath.mkdirs();
                        }
                        new DownloadAFileOLD(s.getIcon(), context.getFilesDir() + "/" + cd + "/" + ed + "/icons/" + s.getIcon().hashCode()).execute();
                    }
                }
            }else{break;}
        }
        //faz download das pics das galerias
        for (Gallery g : page.getGalleries()) {
            if (!isCancelled()) {
                // Gallery pictures are read from the database by gallery id, not from the Page
                // object, and are saved as p/<picture id>.
                for (Pic p : datasource.getAllPic(g.getDbId())) {
                    File filepath = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/p/");
                    if (!filepath.exists()) {
                        filepath.mkdirs();
                    }
                    new DownloadAFileOLD(p.getHref(), context.getFilesDir() + "/" + cd + "/" + ed + "/p/" + p.getDbId()).execute();
                }
                if (!g.getIcon().isEmpty()) {
                    if (!new File(context.getFilesDir() + "/" + cd + "/" + ed + "/icong/" + g.getIcon().hashCode()).exists()) {
                        File filepath = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/icong/");
                        if (!filepath.exists()) {
                            filepath.mkdirs();
                        }
                        new DownloadAFileOLD(g.getIcon(), context.getFilesDir() + "/" + cd + "/" + ed + "/icong/" + g.getIcon().hashCode()).execute();
                    }
                }
            }else{break;}
        }
        //faz download dos videos
        for (Video v : page.getVideos()) {
            if (!isCancelled()) {
                // Only videos with getOnline() equal to 0 are saved locally, as v/<id>. The icon
                // is still fetched for every video.
                if (v.getOnline() == 0) {
                    new File(context.getFilesDir() + "/" + cd + "/" + ed + "/v/").mkdirs();
                    new DownloadAFileOLD(v.getHref(), context.getFilesDir() + "/" + cd + "/" + ed + "/v/" + v.getDbId()).execute();
                }
                if (!v.getIcon().isEmpty()) {
                    if (!new File(context.getFilesDir() + "/" + cd + "/" + ed + "/iconv/" + v.getIcon().hashCode()).exists()) {
                        File filepath = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/iconv/");
                        if (!filepath.exists()) {
                            filepath.mkdirs();
                        }
                        new DownloadAFileOLD(v.getIcon(), context.getFilesDir() + "/" + cd + "/" + ed + "/iconv/" + v.getIcon().hashCode()).execute();
                    }
                }
            }else{break;}
        }
        //faz download de icones dos links
        for (Link l : page.getLinks()) {
            if (!isCancelled()) {
                if (!l.getIcon().isEmpty()) {
                    if (!new File(context.getFilesDir() + "/" + cd + "/" + ed + "/iconl/" + l.getIcon().hashCode()).exists()) {
                        File filepath = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/iconl/");
                        if (!filepath.exists()) {
                            filepath.mkdirs();
                        }
                        new DownloadAFileOLD(l.getIcon(), context.getFilesDir() + "/" + cd + "/" + ed + "/iconl/" + l.getIcon().hashCode()).execute();
                    }
                }
            }else{break;}
        }
    }


    /**
     * This version appends to the target file, so a retry after a partial read adds to what is
     * already there.
     */
    private void downloadFile2(String url, String name) {
        int tentativas = 0;
        Boolean erro = true;
        while (erro == true && tentativas < 3 && !isCancelled()) {
            try {
                URL u = new URL(url);

                URLConnection connection = u.openConnection();
                connection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                connection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                connection.connect();

                // download the file
                InputStream input = new BufferedInputStream(connection.getInputStream());
                OutputStream output = new BufferedOutputStream(
                        new FileOutputStream(name, true));

                byte data[] = new byte[65536];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                erro = false;
            } catch (final MalformedURLException e) {
                e.printStackTrace();
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final Exception e) {
                e.printStackTrace();
            }
            tentativas++;

        }

    }

    /**
     * Retorna true se o download falhou.
     */
    protected boolean downloadFile(String url, String arquivo)  {
        // A null or empty URL counts as failure at once, without any network access.
        if(url==null || url.isEmpty()) return true;
        int tentativas = 0;
        Boolean erro = true;
        // Up to 10 attempts with a 2-second pause before each retry, so the pauses alone add up to
        // 9 × 2 = 18 seconds. Cancelling the task stops further attempts.
        while (erro == true && tentativas < 10 && !isCancelled()) {
            if(tentativas>0){
                try {
                    Thread.sleep(2000);
                }catch (Exception e){}
            }
            InputStream input = null;
            OutputStream outputstream = null;
            // Any URL containing ".pdf" takes this branch. Here arquivo is treated as a folder and
            // the file is saved inside it as page.pdf, for example ".../42BIG/page.pdf".
            if(url.contains(".pdf")) {
                Log.d("PDF", "baixando pdf...");
                HttpURLConnection huc = null;
                try {
                    huc = (HttpURLConnection) (new URL(url).openConnection());
                    huc.setRequestProperty("Connection", "Keep-Alive");
                    // Identity encoding asks the server not to compress the reply, so the bytes
                    // written to disk are exactly the file served.
                    huc.setRequestProperty("Accept-Encoding", "identity");
                    huc.setUseCaches(false);

                    huc.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                    huc.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));

                    // Only HTTP 200 counts as success. Any other code, such as 404, leaves erro
                    // true and is retried until the attempts run out.
                    if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //Pasta que vai salvar o arquivo vindo do servidor
                        File wallpaperDirectory = new File(arquivo);
                        // mkdir creates only the last level, so the issue folder must already
                        // exist.
                        wallpaperDirectory.mkdir();

                        File pdf = new File(wallpaperDirectory,  "page"+".pdf");

                        Log.d("PDF", "Path = "+"file://" + pdf.getAbsolutePath());
                        pdf.createNewFile();
                        //Criando  o arquivo .pdf
                        InputStream is = new BufferedInputStream(huc.getInputStream());
                        byte[] data = new byte[8192];
                        int len = 0;
                        // The file is opened with append set to false, so a retry replaces what an
                        // earlier partial attempt wrote.
                        outputstream = new BufferedOutputStream(new FileOutputStream(pdf, false));
                        while ((len = is.read(data)) != -1) {
                            outputstream.write(data, 0, len);
                        }
                        //Limpando  os streams
                        outputstream.flush();
                        outputstream.close();
                        is.close();
                        erro = false;
                    }
                } catch (Exception ex1) {
                    Log.e("DOWNLOAD", "mavenflip TRY " + tentativas + " ERRO AO TENTAR BAIXAR PDF: " + url + " - " + ex1.getMessage());
                    ex1.printStackTrace();

                } finally {
                    huc.disconnect();
                    try {
                        // Closes the file when the copy was cut short. A null stream throws
                        // NullPointerException, which the empty catch drops.
                        outputstream.close();
                    }catch (Exception e){}
                }
            } else {
                Log.d("Imagem", "baixando imagem...");
                HttpURLConnection huc = null;
                try{
                    // In this branch arquivo is the target file itself.
                    File arquivoPath = new File(arquivo);

                    huc = (HttpURLConnection) (new URL(url).openConnection());
                    huc.setRequestProperty("Connection", "Keep-Alive");
                    huc.setRequestProperty("Accept-Encoding", "identity");
                    huc.setUseCaches(false);

                    huc.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                    huc.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));

                    if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Missing parent folders are created before the file is opened.
                        if(!arquivoPath.getParentFile().exists()){
                            arquivoPath.getParentFile().mkdirs();
                        }
                        input = new BufferedInputStream(huc.getInputStream());
                        byte data[] = new byte[8192];
                        int count;
                        // Overwrites the file, so each retry starts from an empty file.
                        outputstream = new BufferedOutputStream(new FileOutputStream(arquivoPath, false));
                        while ((count = input.read(data)) != -1) {
                            outputstream.write(data, 0, count);
                        }
                        outputstream.flush();
                        outputstream.close();
                        input.close();
                        erro = false;
                    }
                }
                catch (Exception ex1){
                    ex1.printStackTrace(System.out);
                    Log.e("DOWNLOAD", "mavenflip TRY " + tentativas + " ERRO AO TENTAR BAIXAR: " + url + " - " + ex1.getMessage());
                }
                finally{
                    huc.disconnect();
                    try {
                        outputstream.close();
                    }catch (Exception e){}
                    try {
                        input.close();
                    }catch (Exception e){}
                }
            }
            if(erro)
            {
                Log.e("DOWNLOAD_ERROR", " ERRO retry "+tentativas+" Url +  "+url);
            }
            tentativas++;
        }
        return erro;
    }

    /**
     * Picks the URL for one page and size and saves it to path + pageId + Size, for example
     * ".../cd/ed/42THUMB". On success it sets the size flag to 2, persists the page and advances
     * the notification. On a download failure it sets the flag to 1 and persists nothing. Runs
     * both on the thread that calls download and on pool threads.
     */
    private void DownloadPageFile(Page page, String Size) {
        long Inicio = System.currentTimeMillis();
        Boolean big = Size.equals("BIG");
        String filename = "";
        // Repeats the skip test from download, so a page already marked 2 is not fetched again.
        if ((page.getDownload() != 2 && big) || (page.getDownloadThumb() != 2 && !big)) {
            try {
                Config config = App.getConfig();
                // PDF-type pages take the PDF URL for the large image. Their thumbnails go through
                // the branches below.
                if (page.getType().equalsIgnoreCase("PDF") && big) {
                    filename = ImageFileName.getFileNameMavenFlip(page.getPdf(), "BIG");
                } else {
                    Log.d("URL_TYPE", "entrou no else");
                    if (page.getType().equals("Zip")) {
                        // Zip pages use the image URL as given, without the ImageFileName
                        // conversion, for both sizes.
                        filename = page.getImage();
                        Log.d("URL_TYPE", "ZIP");
                    } else if (!big && config.isDownloadThumbs()) {
                        filename = page.getThumb();
                        Log.d("URL_TYPE", "THUMB ");
                    } else if (big || config.isDownloadThumbs()) {
                        if (context.getResources().getString(R.string.foto_size).equalsIgnoreCase("normal") && big) {
                            filename = ImageFileName.getFileNameMavenFlip(page.getImage(), "NORMAL");
                        } else if (svgMode) {
                            filename = ImageFileName.getFileNameMavenFlip(page.getSvg(), "BIG");
                        } else if (pdfMode) {
                            filename = ImageFileName.getFileNameMavenFlip(page.getPdf(), "BIG");
                        } else {
                            filename = ImageFileName.getFileNameMavenFlip(page.getImage(), "BIG");
                            Log.d("URL_TYPE", "IMAGE ");
                        }
                    }
                }
                String arquivo = path + page.getPageId() + Size;
                // When the download is paused for Wi-Fi, the method returns without touching the
                // page flag. checkOnlyWifi has already rolled the issue back.
                if (checkOnlyWifi()) return;
                // sem URL conta como falha no download
                if (filename.isEmpty() || downloadFile(filename, arquivo)) {
                    // Flag 1 marks a page whose file could not be fetched. With no other task
                    // pending, the wait loop then rolls the issue back.
                    if (big) {
                        page.setDownload(1);
                    } else {
                        page.setDownloadThumb(1);
                    }
                } else {
                    long Download = System.currentTimeMillis();
                    if (Size == "BIG") {
                        //verifica se a pagina e zip
                        if (page.getType().equals("Zip")) {
                            // A Zip page's downloaded file is extracted into
                            // filesDir/cd/ed/Zip/<pageId>/. The source path built here is the same
                            // file as arquivo.
                            File wallpaperDirectory = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/Zip/" + page.getPageId() + "/");
                            if (!wallpaperDirectory.exists()) {
                                wallpaperDirectory.mkdirs();
                            }
                            Decompress d = new Decompress(
                                    context.getFilesDir() + "/" + cd + "/" + ed + "/" + page.getPageId() + Size,
                                    wallpaperDirectory.getPath() + "/");
                            d.unzip();
                        }
                        // The page's other media are only queued here, so the page is marked 2
                        // before those files exist.
                        downloadOthersMedias(page);
                        page.setDownload(2);
                    } else {
                        page.setDownloadThumb(2);
                    }
                    datasource.updatePage(page);
                    // Pool threads share mBuilder. The lock keeps the counter update, setProgress
                    // and notify of one page together, so pages do not mix their values in the
                    // same notification.
                    synchronized (mBuilder) {
                        // Returns the issue's progress count as stored in the database after this
                        // page, and that count drives the bar.
                        int DownloadActual = datasource.updateIssueDownloadActual(page.getIdIssue());
                        mBuilder.setProgress(mTotalMaxProgress, DownloadActual, false);
                        if (checkOnlyWifi()) return;
                        mNotifyManager.notify(id_notification, mBuilder.build());
                    }
                    long Update = System.currentTimeMillis();
                    Log.d(mDownloaderController.TagDownload, "Maven Download time : " + (Download - Inicio) + " ms Update time : " + (Update - Download) + " Page :" + filename + " /nLocal path: " + arquivo);
                }
            } catch (Exception e) {
                Log.d("DOWNLOAD_ERROR", e.toString());
                e.printStackTrace();
            }
        }
    }

    private class DownloadAPageFile extends AsyncTask<Void, Void, String>{

        Boolean big;
        String size;
        Page page;

        public DownloadAPageFile(Page p, String s) {
            page = p;
            big = s == "BIG" ? true : false;
            size = s;
        }

        @Override
        protected String doInBackground(Void... params) {
            long Inicio = System.currentTimeMillis();
            if ((page.getDownload() != 2 && big) || (page.getDownloadThumb() != 2 && !big)) {
                try {
                    String filename = "";
                    if(page.getType().equals("Zip")){
                        filename = page.getImage();
                    }else if(context.getResources().getString(R.string.foto_size).equalsIgnoreCase("normal") & big){
                        filename = ImageFileName.getFileNameMavenFlip(page.getImage(), "NORMAL");
                    }else if (svgMode)
                    {
                        filename = ImageFileName.getFileNameMavenFlip(page.getSvg(), "BIG");
                    }
                    else if (pdfMode)
                    {
                        filename = ImageFileName.getFileNameMavenFlip(page.getPdf(), "BIG");
                    }
                    else {
                        filename = ImageFileName.getFileNameMavenFlip(page.getImage(), "BIG");
                    }

                    String path = context.getFilesDir()+"/"+cd+"/"+ed+"/";
                    new File(path).mkdirs();
                    path += page.getPageId() + size;
                    if (downloadFile(filename,path) == true){
                        page.setDownload(1);
                    }else {
                        long Download = System.currentTimeMillis();
                        if(size=="BIG"){
                            //verifica se a pagina e zip
                            if(page.getType().equals("Zip")){
                                File wallpaperDirectory = new File(context.getFilesDir()+"/"+cd+"/"+ed+"/Zip/"+page.getPageId()+"/");
                                wallpaperDirectory.mkdirs();
                                Decompress d = new Decompress(
                                        context.getFilesDir()+"/"+cd+"/"+ed+"/"+page.getPageId() + size,
                                        wallpaperDirectory.getPath()+"/");
                                d.unzip();
                            }
                            downloadOthersMedias(page);
                            page.setDownload(2);
                        }
                        else{
                            page.setDownloadThumb(2);
                        }
                        datasource.updatePage(page);
                        int DownloadActual = datasource.updateIssueDownloadActual(page.getIdIssue());
                        mBuilder.setProgress(mTotalMaxProgress, DownloadActual, false);
                        if(checkOnlyWifi())return null;
                        mNotifyManager.notify(id_notification, mBuilder.build());
                        long Update = System.currentTimeMillis();
                        Log.i(mDownloaderController.TagDownload, "mavenflip Download time : "+(Download-Inicio)+ " ms Update time : "+(Update-Download) +" Page :"+filename);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);
            mDownloaderController.finishDownload(issue);
        }
    }

    /**
     * Runs one downloadFile call on its own AsyncTask for a media file. The result is ignored, so
     * a failed media file leaves no mark in the database.
     */
    private class DownloadAFileOLD extends AsyncTask<Void, Void, String>{

        String href;
        String local;

        public DownloadAFileOLD(String href, String local) {
            this.href = href;
            this.local = local;
        }

        @Override
        protected String doInBackground(Void... params) {
            // downloadFile belongs to the outer class, so its isCancelled checks see the outer
            // download task. Cancelling the issue download stops these retries.
            downloadFile(href,local);
            return null;
        }
    }


    /**
     * Runs only while the page's text flag is below 2. It sets the flag to 1, saves the plain text
     * from getTextURL, copies the XML from getXmlURL to a temp file, parses it into text items and
     * then sets the flag to 2. A failed text or XML fetch is only logged and does not stop the
     * steps after it.
     */
    public void DownloadText(Page page) {

        if (page.getDownloadText() < 2) {
            long Inicio = System.currentTimeMillis();
            InputStream is = null;
            BufferedReader reader;
            String textURL = null;
            try {
                // Change status to downloading
                page.setDownloadText(1);
                datasource.updatePage(page);

                textURL = page.getTextURL();
                // A page without a text URL keeps its stored text and goes straight to the XML
                // step.
                if (textURL != null && !textURL.isEmpty()) {
                    URL url = new URL(textURL);
                    URLConnection connection = url.openConnection();
                    connection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                    connection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                    connection.connect();
                    is = connection.getInputStream();
                    String line;
                    // The text is decoded as ISO-8859-1. readLine drops the line endings and each
                    // line gets "\n", so "a\r\nb" is stored as "a\nb\n".
                    reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
                    StringBuilder sb = new StringBuilder();
                    try {
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    page.setTextContent(sb.toString());
                    datasource.updatePageText(page);
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
                Log.e("maven", "Erro ao baixar de " + textURL, e);
            } finally {
                if(is!=null)
                    try{
                        is.close();
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
            }
            long DownloadXML = System.currentTimeMillis();

            InputStream streamXML = null;

            ArrayList items = new ArrayList();

            OutputStream output=null;
            try {
                if (page.getXmlURL() != null && !page.getXmlURL().isEmpty()) {
                    URL url = new URL(page.getXmlURL());
                    URLConnection connection = url.openConnection();
                    connection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                    connection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                    connection.connect();
                    is = new  BufferedInputStream(connection.getInputStream());

                    // The temp file is named by page id and opened in MODE_PRIVATE, which replaces
                    // any earlier content.
                    output = new BufferedOutputStream(context.openFileOutput("tempxmlpages-"+page.getPageId()+".xml",Context.MODE_PRIVATE));
                    byte data[] = new byte[50 * 1024];
                    int count;

                    while ((count = is.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    is.close();
                }

            } catch (final Exception e) {
                e.printStackTrace();
            }finally {
                // Closes both streams even when the copy failed halfway. Each close error is only
                // logged.
                if(is!=null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(output!=null) {
                    try {
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            try{
                File xmlpagetemp = new File(context.getFilesDir()+"/tempxmlpages-"+page.getPageId()+".xml");
                // When no XML file exists, items stays empty and the page is still marked done.
                if(xmlpagetemp.exists()){
                    streamXML = context.openFileInput("tempxmlpages-"+page.getPageId()+".xml");
                    TextItemXmlParser itemparse = new TextItemXmlParser();
                    items = itemparse.parseXml(streamXML);
                }
                // Flag 2 is set only if parsing did not throw. After a parse error the page stays
                // at 1.
                page.setDownloadText(2);
                datasource.updatePage(page);
                // Advances the issue's stored progress count without posting a notification. The
                // bar catches up at the next image notification.
                datasource.updateIssueDownloadActual(page.getIdIssue());
            }catch (Exception e){
                e.printStackTrace();
            }
            finally{
                if(streamXML!=null)
                    try {
                        streamXML.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }

            long DownloadXMLTxt = System.currentTimeMillis();
            // Text items are written only when the XML gave at least one, and they are attached to
            // the page by its database id.
            if(items.size()>0) {
                datasource.createTextItensS(items,page.getDbId());
            }
            long UpdateDB = System.currentTimeMillis();
            Log.d(mDownloaderController.TagDownload, "Download XML time : "+(DownloadXML-Inicio)+ " ms Parse time : "+(DownloadXMLTxt-DownloadXML) +" Update time : "+(UpdateDB-DownloadXMLTxt) +" Page :"+page.getPageNumber());
        }

    }
    private class DownloadAText extends AsyncTask<Void, Void, String> {

        String local;
        Page page;
        public DownloadAText(Page page) {
            this.page = page;
        }
        @Override
        protected String doInBackground(Void... params) {

            InputStream is = null;
            BufferedReader reader;
            URL url;
            try {
                // Change status to downloading
                page.setDownloadText(1);
                datasource.updatePage(page);

                url = new URL(page.getTextURL());
                URLConnection connection = url.openConnection();
                connection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                connection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                connection.connect();
                is = connection.getInputStream();
                String line;
                reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
                StringBuilder sb = new StringBuilder();
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                finally {
                    if(is!=null)
                        try{
                            is.close();
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                }
                page.setTextContent(sb.toString());
                datasource.updatePageText(page);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            ArrayList items = new ArrayList();
            OutputStream output = null;
            try {
                url = new URL(page.getXmlURL());
                URLConnection connection = url.openConnection();
                connection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                connection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                connection.connect();
                is = new BufferedInputStream(connection.getInputStream());

                output = context.openFileOutput("tempxmlpages-"+page.getPageId()+".xml",Context.MODE_PRIVATE);
                byte data[] = new byte[50 * 1024];
                int count;

                while ((count = is.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
            } catch (final Exception e) {
                e.printStackTrace();
            }finally {
                if(output!=null)
                    try {
                        output.close();
                    } catch (Exception e) {
                    }
                if(is!=null)
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
            }

            InputStream streamXML = null;
            try {
                streamXML = context.openFileInput("tempxmlpages-"+page.getPageId()+".xml");
                items = new TextItemXmlParser().parseXml(streamXML);
                page.setDownloadText(2);
                datasource.updatePage(page);
                int DownloadActual = datasource.updateIssueDownloadActual(page.getIdIssue());
                mBuilder.setProgress(mTotalMaxProgress, DownloadActual, false);
                if(checkOnlyWifi())return null;
                mNotifyManager.notify(id_notification, mBuilder.build());

            } catch (final Exception e) {
                e.printStackTrace();
            }finally {
                if(streamXML!=null)
                    try {
                        streamXML.close();
                    } catch (Exception e) {
                    }
            }
            if(items.size()>0) {
                datasource.createTextItens(items,page.getDbId());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mDownloaderController.finishDownload(issue);
        }

    }

    private class CreatePage extends AsyncTask<String, Void, Bitmap> {
        TouchImageViewSubsampling imageView;
        CreatePage(TouchImageViewSubsampling view) {
            super();
            imageView = view;

        }
        protected Bitmap doInBackground(String... pages) {

            File pageoneandtwo = new File(pages[0]);
            if(!pageoneandtwo.exists()){
                Bitmap first = BitmapFactory.decodeFile(pages[1]);
                Bitmap second = BitmapFactory.decodeFile(pages[2]);
                ArrayList<Bitmap> two = new ArrayList<Bitmap>();
                two.add(first);
                two.add(second);
                try {
                    Bitmap bitmap = combineImageIntoOne(two);
                    FileOutputStream kout;
                    kout = new FileOutputStream(pageoneandtwo);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, kout);
                    kout.flush();
                    kout.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

    }

    private Bitmap combineImageIntoOne(ArrayList<Bitmap> bitmaps) {
        int w = 0, h = 0;
        for (int i = 0; i < bitmaps.size(); i++) {
            if (i < bitmaps.size() - 1 && bitmaps.get(i) != null && bitmaps.get(i + 1) != null) {
                h = bitmaps.get(i).getHeight() > bitmaps.get(i + 1).getHeight() ? bitmaps.get(i).getHeight()
                        : bitmaps.get(i + 1).getHeight();
            }

            if (bitmaps.get(i) != null) {
                w += bitmaps.get(i).getWidth();
            }
        }
        Bitmap temp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(temp);
        int left = 0;
        for (int i = 0; i < bitmaps.size(); i++) {
            if (bitmaps.get(i) != null) {
                Log.d("HTML", "Combine: " + i + "/" + bitmaps.size() + 1);
                left = i == 0 ? 0 : left + bitmaps.get(i).getWidth();
                canvas.drawBitmap(bitmaps.get(i), left, 0f, null);
            }
        }
        return temp;
    }
}
