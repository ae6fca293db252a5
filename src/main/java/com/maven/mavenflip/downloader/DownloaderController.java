/*
 * Keeps a list of issues waiting to be downloaded and starts download tasks for them one after
 * another on a five-thread pool. addIssueForDownload checks the Wi-Fi-only setting and free
 * storage for automatic downloads, appends the issue, marks it in the repository and calls
 * executeDownloadList. getIssueToDownload hands out the head of the list, and finishDownload drops
 * a finished issue, clears the busy flags and starts the next one. The inDownload flag and
 * lastTaskDownload together stop a second task from starting, and a runnable posted on a Handler
 * retries every five minutes while automatic downloads are queued.
 */
package com.maven.mavenflip.downloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.events.EventUpdateDownloadingButton;
import com.maven.mavenflip.events.EventUpdateIssueList;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.util.KissmetricsUtil;
import com.maven.mavenflip.util.NetworkUtil;
import com.maven.mavenflip.util.StorageUtils;
import com.maven.mavenflip.view.activity.ViewActivity;
import com.maven.mavenflip.view.adapter.PagesAdapter;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

public class DownloaderController implements IDownloaderController {
    /**
     * Set when a task starts and cleared in finishDownload or when offline; executeDownloadList
     * returns early only while this and lastTaskDownload are both set.
     */
    public boolean inDownload = false;
    public String TagDownload = "DOWNLOAD";
    public Runnable checkAutoDownloadRunnable;
    public ExecutorService threadPoolExecutor;
    private Context context;
    /**
     * Entries are handled in order, index 0 being the one handed out; adds, searches and removals
     * synchronize on the list itself.
     */
    private ArrayList<InDownload> inDownloads = new ArrayList<InDownload>();
    private AtomicInteger mDownloadsNumbers = new AtomicInteger(3);//seta numero de downloads (Nessa thread)
    /**
     * finishDownload decrements this while it is positive and, once it is zero, clears
     * App.isAlwaysOnine instead.
     */
    private AtomicInteger mDownloadsNumbersNow = new AtomicInteger(0);//seta progreso downloads(Na mesma thread)
    private Repository datasource;
    private final MavenFlipApp App;
    private Handler handler;
    /**
     * The task most recently started; finishDownload nulls it, and cancelDownloadIssue cancels it
     * when its id_notification equals the cancelled issue id.
     */
    private ImagePagesDownloader lastTaskDownload;

    /**
     * The context is cast to MavenFlipApp, so it must be the application object or construction
     * throws ClassCastException.
     */
    public DownloaderController(Context context) {
        this.context = context;
        App = (MavenFlipApp) this.context;
        datasource = ((MavenFlipApp) this.context).getDatasourcereadonly();
        // Restores every issue the repository still reports as in download, each as idle (status
        // 0), so an interrupted queue resumes.
        for (Issue issue : datasource.getAllIssueInDownloads()) {
            InDownload downl = new InDownload();
            downl.issue = issue;
            downl.downloadStatus = 0;
            synchronized (inDownloads) {
                inDownloads.add(downl);
            }
        }
        threadPoolExecutor = Executors.newFixedThreadPool(5);
        if (!inDownloads.isEmpty())
            executeDownloadList();
        handler = new Handler();
    }

    /**
     * Appends without checking for duplicates (addIssueForDownload checks with inDownloadIssue
     * first), stores status 10 on the issue, sends an analytics event and posts
     * EventUpdateIssueList; it does not start a download itself.
     */
    public void insertIssueToDownload(Issue issue) {
        InDownload downl = new InDownload();
        downl.issue = issue;
        downl.downloadStatus = 0;
        Log.d("1236", "INSERINDO REVISTA PARA DOWNLOAD: " + issue.getTitulo());
        Log.d(TagDownload, "INSERINDO REVISTA PARA DOWNLOAD: " + issue.getTitulo());
        synchronized (inDownloads) {
            inDownloads.add(downl);
        }
        issue.setDownloadStatus(10);
        datasource.updateIssueDownload(issue);
        App.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER).send(new HitBuilders.EventBuilder()
                .setCategory("Cliques " + App.getString(R.string.ga_costumer))
                .setAction("Download de edição")
                .setLabel(issue.getTitulo())
                .build());
        EventBus.getDefault().post(new EventUpdateIssueList());
    }

    /**
     * Returns the head without removing it and marks it 1, so repeated calls give the same issue
     * until removeFromDownloadIssue drops it; null when the list is empty.
     */
    public Issue getIssueToDownload() {
        synchronized (inDownloads) {
            if (inDownloads.isEmpty())
                return null;
            else {
                Issue issue = inDownloads.get(0).issue;
                inDownloads.get(0).downloadStatus = 1;
                return issue;
            }
        }
    }

    public void executeDownloadList() {

        // With the Wi-Fi-only setting, nothing starts unless the connection is Wi-Fi; the
        // queue is kept for a later retry.
        if (App != null && App.isOnline() && App.getConfig().isOnlyWifi() && NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_WIFI)
            return;


        // Only one task is started at a time; a call while one is running does nothing, and the
        // next entry starts from finishDownload.
        if (inDownload && lastTaskDownload != null) {
            Log.d("DOWNLOAD", "Iniciando");
            return;
        }
        // Offline, the Wi-Fi check above is skipped because isOnline is false, and this branch
        // shows the toast instead.
        if (App.isOnline()) {
            inDownload = true;
            lastTaskDownload = newDownloadTask(context);
            lastTaskDownload.executeOnExecutor(threadPoolExecutor);
        } else {
            inDownload = false;
            Toast.makeText(context, "Sem conexão com a internet, tente mais tarde.",
                    Toast.LENGTH_LONG).show();
        }


    }

    /**
     * The flags are cleared before executeDownloadList so its guard does not reject the start of
     * the next entry.
     */
    public void finishDownload(Issue issue) {

        if (issue != null)
            removeFromDownloadIssue(issue.getDbId());
        inDownload = false;
        lastTaskDownload = null;
        if (inDownloads.size() > 0)
            executeDownloadList();
        Log.d(TagDownload, "tjrs FINISH DOWNLOAD " + mDownloadsNumbersNow.intValue());
        if (mDownloadsNumbersNow.intValue() > 0) {
            mDownloadsNumbersNow.decrementAndGet();
        } else {
            App.isAlwaysOnine = false;
        }

        // When the viewer is showing a page still being downloaded, the finished issue's pages are
        // reloaded into App.pages and the adapter refreshed.
        if (ViewActivity.mAdapter != null && PagesAdapter.downloadingPage && PagesAdapter.webviewSuccess) {
            try {
                // issue is dereferenced here without a null check, so a null issue reaches
                // the catch block when these flags are set.
                App.pages = datasource.getAllPage(issue.getDbId(), false);
                PagesAdapter.downloadingPage = false;
                PagesAdapter.updatingPage = true;
                ViewActivity.mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removing the earlier runnable keeps a single five-minute chain (5 * 60 * 1000 = 300000 ms);
     * the runnable reposts itself only while isAlwaysOnine is set and an entry has getAuto() == 1,
     * otherwise the chain stops until this is called again.
     */
    public void createCheckAutoDownloadRunnable() {
        if (checkAutoDownloadRunnable != null)
            handler.removeCallbacks(checkAutoDownloadRunnable);
        checkAutoDownloadRunnable = new Runnable() {
            @Override
            public void run() {
                boolean fazendoAutoDownload = false;
                for (InDownload inDownload : inDownloads)
                    if (inDownload.issue.getAuto() == 1)
                        fazendoAutoDownload = true;

                if (App.isAlwaysOnine && fazendoAutoDownload) {
                    restartDownload();
                    handler.postDelayed(this, 5 * 60 * 1000);
                }

            }
        };
        handler.postDelayed(checkAutoDownloadRunnable, 5 * 60 * 1000);
    }

    /**
     * Removes only the first entry with that database id; an id not in the list changes nothing.
     */
    private void removeFromDownloadIssue(int idIssue) {
        int postion = -1;
        synchronized (inDownloads) {
            for (int i = 0; i < inDownloads.size(); i++) {
                if (inDownloads.get(i).issue.getDbId() == idIssue) {
                    postion = i;
                    break;
                }
            }
            if (postion > -1)
                inDownloads.remove(postion);
        }
    }

    /**
     * Matches on database id, so a different Issue object for the same issue counts as queued.
     */
    public boolean inDownloadIssue(Issue issue) {
        synchronized (inDownloads) {
            for (InDownload entry : inDownloads) {
                if (entry.issue.getDbId() == issue.getDbId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The task that fetches the head of the queue; PdfController hands out its PDF task instead.
     */
    protected ImagePagesDownloader newDownloadTask(Context context) {
        return new ImagePagesDownloader(context, this);
    }

    public boolean isDownloading() {
        return inDownload;
    }

    /**
     * With the Wi-Fi-only setting on a non-Wi-Fi connection, the issue is not queued;
     * EventUpdateDownloadingButton is posted now and again when the dialog is confirmed.
     */
    public void addIssueForDownload(int idIssue) {
        if (App != null && App.isOnline() && App.getConfig().isOnlyWifi() && NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_WIFI) {
            EventBus.getDefault().post(new EventUpdateDownloadingButton());
            new AlertDialog.Builder(App.getCurrentActivity())
                    .setTitle("Download apenas em rede WIFI")
                    .setMessage("O app está configurado para fazer downloads apenas em conexões WIFI. Para fazer o download, conecte-se uma rede WIFI ou edite as configurações de rede.")
                    .setPositiveButton("Entendi", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            EventBus.getDefault().post(new EventUpdateDownloadingButton());
                        }
                    }).setCancelable(false)
                    .show();

            return;
        }

        Log.d(TagDownload, "tjrs INICIANDO DOWNLOAD DE  : " + idIssue);
        Issue issue = datasource.getIssue(idIssue);

        SharedPreferences sharedManager = PreferenceManager.getDefaultSharedPreferences(context);
        // For automatic downloads only, an issue whose known size is at least the free internal
        // memory is skipped, and the dialog appears once per shortage through the "storageDialog"
        // preference; e.g. 500 MB needed with 400 MB free returns here.
        if (App != null && issue.getBytes() > 0 && issue.getBytes() >= StorageUtils.getAvailableInternalMemorySize() && issue.getAuto() == 1) {
            if (!sharedManager.getBoolean("storageDialog", false)) {
                sharedManager.edit().putBoolean("storageDialog", true).apply();
                new AlertDialog.Builder(App.getCurrentActivity())
                        .setTitle("Espaço de armazenamento insuficiente")
                        .setMessage("Espaço insuficiente para realizar o download automático das últimas edições. Por favor, libere espaço para o download automático reiniciar.")
                        .setCancelable(false)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }

            return;
        }
        // Once an issue of known size fits, the flag is reset so a later shortage shows the dialog
        // again.
        if (issue.getBytes() > 0 && issue.getBytes() < StorageUtils.getAvailableInternalMemorySize()) {
            sharedManager.edit().putBoolean("storageDialog", false).apply();
        }


        if (!inDownloadIssue(issue)) {
            insertIssueToDownload(issue);
        }
        // If a task is already running, the new entry is picked up later through finishDownload.
        if (!inDownload) {
            executeDownloadList();
        }
        // Sent even when the issue was already queued.
        KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.FEZDOWNLOAD, App).addIssue(issue).registerEvent();
    }

    public void restartDownload() {
        executeDownloadList();
    }

    /**
     * Cancels the running task only if it belongs to this issue; when other entries remain,
     * executeDownloadList still returns at once while inDownload and lastTaskDownload are set.
     */
    public void cancelDownloadIssue(int idIssue) {
        try {
            removeFromDownloadIssue(idIssue);
            if (lastTaskDownload != null && lastTaskDownload.id_notification == idIssue) {
                lastTaskDownload.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (inDownloads.size() > 0) {
            executeDownloadList();
        } else {
            App.isAlwaysOnine = false;
        }
    }

    /**
     * downloadStatus is 0 when queued and 1 once getIssueToDownload has handed the entry out.
     */
    private class InDownload {
        public Issue issue;
        public int downloadStatus;//IDEL, DOWNLOADING
        public int Max;
        public int Position;
    }
}
