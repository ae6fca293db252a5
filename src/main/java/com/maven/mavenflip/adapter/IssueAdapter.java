/*
 * Binds a list of Issue objects to rows whose layout depends on the hosting activity, and keeps
 * those rows current while downloads run. getView picks a layout, fills in the title, edition
 * date, cover and favourite state, and wires the click and touch listeners. A row with status 10
 * or 20 gets an UpdateTimeTask that reads the read-only Repository once a second and posts
 * progress to the UI thread until the status becomes 30. updateAllIssues copies changed database
 * fields into the list and records those issues in issuesUpdatingView, which getView reads to
 * decide whether to reload a cover. The shared disabledClick flag lets the favourite, delete and
 * cover touch handlers suppress the cover click.
 */
package com.maven.mavenflip.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.MyDownloadsActivity;
import com.maven.mavenflip.NewsStandActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.util.ListIssueActivity;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.TextViewMaven;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Expects context to be an Activity: updateAllIssues and UpdateTimeTask cast it to call
 * runOnUiThread, and the click listeners cast it to MavenFlipBaseActivity.
 */
public class IssueAdapter extends BaseAdapter {

    private MavenFlipApp App;
    private Repository datasource;

    private Context context;
    /**
     * Public, and replaced wholesale by setIssues and updateMyDownloads; getCount, getItem and
     * getView index into whichever list is current.
     */
    public ArrayList<Issue> issues;
    /**
     * Filled only by updateAllIssues, with the database copies of issues whose download or
     * favourite fields changed; it is cleared at the start of each pass and by clearUpdatingList.
     */
    public ArrayList<Issue> issuesUpdatingView = new ArrayList<>();
    /**
     * Created lazily by getView and shared by every progress task that getView schedules; it stays
     * null until the first row with status 10 or 20 is bound.
     */
    private Timer autoupdate;
    /**
     * While true, mButtonIssue does not open the issue; the touch handlers on the favourite,
     * delete and cover views set and clear it.
     */
    private boolean disabledClick;
    /**
     * Counts ACTION_MOVE events on a cover since its last ACTION_DOWN; when the count reaches 4,
     * the cover click is disabled.
     */
    private int sequencesOfAction = 0;

    public IssueAdapter(Context context, ArrayList<Issue> issues) {
        this.context = context;
        this.issues = issues;
        // Both fields come from the application object, so the app must run with MavenFlipApp as
        // its Application class or these casts throw ClassCastException.
        this.App = ((MavenFlipApp) (context.getApplicationContext()));
        this.datasource = ((MavenFlipApp) (context.getApplicationContext())).getDatasourcereadonly();
        autoupdate = null;
    }

    @Override
    public int getCount() {
        return issues.size();
    }

    @Override
    public Object getItem(int position) {
        return issues.get(position);
    }

    public void setDisabledClick(boolean value) {
        disabledClick = value;
    }

    public boolean isDisabledClick() {
        return disabledClick;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list is replaced or reordered.
        return position;
    }

    public interface CustomListListener {
        void onIssueClick(Issue issue);
        void onButtonClick(Issue issue);
        void onFavClick(Issue issue);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Issue actualIssue = (Issue) issues.get(position);
        final View viewx;

        // The layout is chosen only when a new row is inflated; a recycled convertView keeps
        // whatever layout it was created with.
        if (convertView == null) {
            // Layout para ! = Download / Meus downloads
            boolean bigPreview = context.getResources().getString(R.string.bigPreview).equalsIgnoreCase("true");

            // A single-issue list in ListIssueActivity gets its own layout, the news stand and
            // downloads screens use view_issue, and other screens use the big layout only when
            // bigPreview is "true" in any letter case.
            if (issues.size() == 1 && position == 0 && context instanceof ListIssueActivity) {
                viewx = LayoutInflater.from(context).inflate(R.layout.view_issue_only_one, parent, false);
            } else if (context instanceof NewsStandActivity || context instanceof MyDownloadsActivity) {
                viewx = LayoutInflater.from(context).inflate(R.layout.view_issue, parent, false);
            } else {
                viewx = bigPreview ? LayoutInflater.from(context).inflate(R.layout.view_issue_big, parent, false) : LayoutInflater.from(context).inflate(R.layout.view_issue, parent, false);
            }

        } else {
            viewx = convertView;
        }

        // Inicia componentes
        TextViewMaven ed_data = (TextViewMaven) viewx.findViewById(R.id.ed_data);
        ImageView thumbnail = (ImageView) viewx.findViewById(R.id.thumbnail);
        ImageButton fav = (ImageButton) viewx.findViewById(R.id.fav);
        ImageButton removeissue = (ImageButton) viewx.findViewById(R.id.removeissue);
        TextViewMaven title = (TextViewMaven) viewx.findViewById(R.id.title);
        TextViewMaven button = (TextViewMaven) viewx.findViewById(R.id.button);
        LinearLayout llDownload = (LinearLayout) viewx.findViewById(R.id.llDownload);
        ProgressBar progressBar = (ProgressBar) viewx.findViewById(R.id.progressBar);
        ImageView btCancel = (ImageView) viewx.findViewById(R.id.btCancel);
        // Stays null when the update_issue flag is off; the status-30 branch checks for that
        // before showing it.
        ImageView updateIssue = null;

        //Verifica se a opção está habilitada para alterar botões
        if (context.getResources().getBoolean(R.bool.update_issue)) {
            // Hidden again on each bind; the status-30 branch below shows it once more when the
            // issue's update date is newer than its download date.
            updateIssue = (ImageView) viewx.findViewById(R.id.updateissue);
            updateIssue.setVisibility(View.GONE);
            updateIssue.setTag(actualIssue);
            updateIssue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Issue i = (Issue) v.getTag();
                    // Deletes the stored copy first, then queues a fresh download of the same
                    // dbId, then re-reads every issue so that the row moves into the downloading
                    // state.
                    App.deleteIssue(i.getDbId());
                    App.getDownloaderController().addIssueforDownload(i.getDbId());
                    Log.d("ATUALIZAR", "" + i.getId());
                    updateAllIssues();
                    // Update progress bar
                    Timer timer = new Timer();
                    // Uses a separate Timer for each click, first run after 500 ms and then every
                    // 1000 ms; the task cancels itself when the status reaches 30 or when the row
                    // shows a different issue.
                    timer.scheduleAtFixedRate(new UpdateTimeTask(i, progressBar, button, llDownload), 500, 1000);

                }
            });
        }

        //Valores padrão
        button.setText(context.getResources().getText(R.string.detalhesRevista));
        // Defaults are reset on every bind because a recycled row may still show another issue's
        // status.
        button.setBackgroundResource(R.drawable.tag_free);
        llDownload.setVisibility(View.INVISIBLE);

        // Mostra progesso para ler quando necessário ou caso compre, mostra o FREE
        if (actualIssue.getDownloadStatus() == 10 || actualIssue.getDownloadStatus() == 20) {
            // Statuses 10 and 20 both show the download row, with the bar at downloadActual out of
            // downloadMax, for example 3 of 12.
            progressBar.setMax(actualIssue.getDownloadMax());
            progressBar.setProgress(actualIssue.getDownloadActual());
            llDownload.setVisibility(View.VISIBLE);
            // Update progress bar
            if (autoupdate == null) {
                autoupdate = new Timer();
            }
            // Each bind of an in-progress row schedules another task on the shared timer; a task
            // stops once the button's tag names a different issue or the status reaches 30.
            autoupdate.scheduleAtFixedRate(new UpdateTimeTask(actualIssue, progressBar, button, llDownload), 500, 1000);


        } else if (actualIssue.getDownloadStatus() == 30) {
            // Download concluído, verifica e atualiza.
            button.setText(context.getResources().getText(R.string.view));
            button.setBackgroundResource(R.drawable.tag_ver);
            llDownload.setVisibility(View.INVISIBLE);
            // Shows the update icon only for a completed issue whose dataUpdate is greater than
            // its dataDownload, for example 200 against 150.
            if (actualIssue.getDataUpdate() > actualIssue.getDataDownload() && updateIssue != null && context.getResources().getBoolean(R.bool.update_issue)) { // Verifica se atualizou
                updateIssue.setVisibility(View.VISIBLE);
            }
        }
        // Mostra data edicao
        if (actualIssue.getDataText() != null && actualIssue.getDataText().length() > 0) {
            ed_data.setVisibility(View.VISIBLE);
            // When dataEdicoes is "true" the text reads like "Ed. 42 | " followed by the date
            // text; otherwise it is just "Ed. 42".
            if (context.getResources().getString(R.string.dataEdicoes).equalsIgnoreCase("true")) {
                ed_data.setText("Ed. " + actualIssue.getNumero() + " | " + actualIssue.getDataText());
            } else {
                ed_data.setText("Ed. " + actualIssue.getNumero());
            }

        } else {
            // Hidden here; the branch above makes it visible again for an issue that has a date.
            ed_data.setVisibility(View.GONE);
        }

//*************************************************************************************************************************************************************
//    Picasso
//*************************************************************************************************************************************************************
        String url = actualIssue.getCapaedicao();
        // The same view as thumbnail, looked up again so that it can be final for the Picasso
        // callback.
        final ImageView mImageView = (ImageView) viewx.findViewById(R.id.thumbnail);
        final ProgressBar progress = (ProgressBar) viewx.findViewById(R.id.progress);
        try {

            // Issues changed in the last updateAllIssues pass skip the cover reload when the row
            // already shows them, so refreshing progress or favourite state does not blank and
            // reload the image.
            if (!issueIsUpdating(actualIssue) || !String.valueOf(actualIssue.getDbId()).equals(String.valueOf(viewx.getTag()))) {

                // viewx's tag still holds the dbId from the previous bind at this point, because
                // it is reset further down; String.valueOf turns a null tag on a new view into
                // "null", which never matches a dbId.
                progress.setVisibility(View.VISIBLE);
                mImageView.setVisibility(View.INVISIBLE);
                // The spinner stays up until Picasso reports success; on error the spinner stays
                // visible and the cover stays hidden.
                Picasso.with(context).load(url).noFade().into(mImageView, new Callback() {

                    @Override
                    public void onSuccess() {
                        progress.setVisibility(View.GONE);
                        mImageView.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onError() {
                        Log.e("ErrorPicasso", actualIssue.getTitulo());
                        progress.setVisibility(View.VISIBLE);
                        mImageView.setVisibility(View.INVISIBLE);

                    }
                });
            }

        } catch (IllegalArgumentException e) {

            // An IllegalArgumentException from the Picasso call is only logged, and the row keeps
            // the spinner that was just made visible.
            Log.wtf("Glide-tag", String.valueOf(mImageView.getTag()));
        }

        // Mostra titulo
        title.setText(actualIssue.getTitulo());
        
        // Remove background edicoes se estiver nas bancas e downloads
        if (context instanceof NewsStandActivity || context instanceof MyDownloadsActivity) {
            viewx.setBackgroundColor(Color.parseColor("#00000000"));
        }
        
        // Set after the cover check, so the next bind of this recycled view can tell which issue
        // it was showing.
        viewx.setTag(actualIssue.getDbId());
        fav.setFocusable(true);
        fav.setFocusableInTouchMode(true);
        fav.setTag(actualIssue);

        btCancel.setTag(actualIssue);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the cancel icon's direct parent is the download row LinearLayout; that
                // row is hidden at once, before the database work.
                LinearLayout parent = (LinearLayout) v.getParent();
                parent.setVisibility(View.INVISIBLE);
                Issue i = (Issue) v.getTag();

                // Cancels the transfer, deletes the stored issue, then re-reads all issues so the
                // row leaves the in-progress state.
                App.getDownloaderController().cancelDownloadIssue(i.getDbId());
                App.deleteIssue(i.getDbId());
                updateAllIssues();

            }
        });

        fav.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // DOWN disables clicks so the cover click does not fire while the favourite is
                // toggled; UP or CANCEL re-enables them.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setDisabledClick(true);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    setDisabledClick(false);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    Issue issue = (Issue) v.getTag();
                    // Reads a fresh copy from the database, so the toggle flips the stored value
                    // rather than the list item's possibly older value.
                    Issue copy = datasource.getIssue(issue.getDbId());

                    // A null from getIssue would throw here; the list item's own favourite value
                    // is updated to match.
                    if (copy.getFavority() == 0) {
                        ((ImageButton) v).setImageResource(R.drawable.botaofavoritarrevista);
                        copy.setFavority(1);
                    } else {
                        ((ImageButton) v).setImageResource(R.drawable.botaofavoritarrevistaapagado);
                        copy.setFavority(0);
                    }
                    // The flipped value is written before the downloads grids are refreshed, so
                    // they read the new state; for example, a stored 0 becomes 1 with the filled
                    // icon.
                    datasource.updateFavIssue(copy);
                    issue.setFavority(copy.getFavority());
                    System.out.println("DOWN UP FAV");
                    if (context instanceof MyDownloadsActivity) {
                        ((MyDownloadsActivity) context).updateAllGrids();
                    }

                    // Re-enables cover clicks only after the toggle and the grid refresh have
                    // finished.
                    setDisabledClick(false);
                }
        /*
        Return true if you have consumed the event, false if you haven't.
        The default implementation always returns false
        */
                return true;
            }
        });

        // Mostra fav
        if (actualIssue.getFavority() == 1) {
            // The icon is set on every bind because a recycled row may still show the previous
            // issue's favourite state.
            fav.setImageResource(R.drawable.botaofavoritarrevista);
        } else {
            fav.setImageResource(R.drawable.botaofavoritarrevistaapagado);
        }

        // Clicar no link
        button.setTag(actualIssue);
        button.setFocusable(false);

        if (context.getResources().getString(R.string.bigPreview).equalsIgnoreCase("true")) {
            mImageView.setOnClickListener(mButtonButton); // Onclick thumbnail
            mImageView.setClickable(true);
        } else {
            // Without bigPreview the details button opens the issue; mButtonButton does not check
            // disabledClick.
            button.setOnClickListener(mButtonButton); // Onclick button details
        }

        // Clicar na capa
        thumbnail.setTag(actualIssue);

        // Only the downloads screen gets the delete control, move counting and long-press delete;
        // on other screens the cover only opens the issue.
        if (context instanceof MyDownloadsActivity) { // Exibir excluir em meus downloads

            // The delete button is visible only when the downloads activity reports it is on its
            // download page.
            if (((MyDownloadsActivity) context).isDownloadPage()) {
                removeissue.setVisibility(View.VISIBLE);
            } else {
                removeissue.setVisibility(View.INVISIBLE);
            }
            thumbnail.setOnClickListener(mButtonIssue); // Onclick capa
            thumbnail.setOnTouchListener(new View.OnTouchListener() { // Conta movimentos sobre a capa; no quarto desabilita o clique

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Each new press resets the move count and re-enables clicks, so a tap after a
                    // drag works again.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        sequencesOfAction = 0;
                        disabledClick = false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        sequencesOfAction++;
                    }

                    // With ==, this fires exactly when the count hits 4, for example DOWN followed
                    // by four MOVEs; later moves leave the flag set until the next DOWN or
                    // mButtonIssue clears it.
                    if (sequencesOfAction == 4) {
                        disabledClick = true;
                    }

                    Log.d("maven click", event.getAction() + "-" + event.getSource());
                    // Returns false so the view's own click and long-click handling still runs.
                    return false;
                }
            });

            // Captured as a final int so the dialog callbacks delete the issue this row was bound
            // to, whatever the row shows later.
            final int id_issued = actualIssue.getDbId();
            // Clicar no excluir
            removeissue.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // DOWN blocks the cover click; UP here does not clear the flag, so it stays
                    // set until the next cover press resets it.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        setDisabledClick(true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        AlertDialog alerta = new AlertDialog.Builder(context).create();
                        alerta.setTitle(context.getResources().getString(R.string.delete));
                        alerta.setMessage(context.getResources().getString(R.string.deleteConfirm));
                        alerta.setCancelable(false);
                        alerta.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.ok_delete),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((MavenFlipApp) ((MyDownloadsActivity) context).getApplication()).deleteIssue(id_issued);
                                        ((MyDownloadsActivity) context).updateAllGrids();
                                        // After the delete and the grid refresh, reloads this
                                        // adapter's list from all downloaded issues.
                                        updateMyDownloads();
                                    }
                                });
                        alerta.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        return;
                                    }
                                });
                        alerta.setIcon(android.R.drawable.ic_dialog_alert);
                        alerta.show();
                    }


        /*
        Return true if you have consumed the action, else false.
        */
                    return true;
                }
            });
            // Offers the same delete confirmation as the delete button; returning true consumes
            // the long press.
            thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    AlertDialog alerta = new AlertDialog.Builder(context).create();
                    alerta.setTitle(context.getResources().getString(R.string.delete));
                    alerta.setMessage(context.getResources().getString(R.string.deleteConfirm));
                    alerta.setCancelable(false);
                    alerta.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.ok_delete),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ((MavenFlipApp) ((MyDownloadsActivity) context).getApplication()).deleteIssue(id_issued);
                                    ((MyDownloadsActivity) context).updateAllGrids();
                                    updateMyDownloads();
                                }
                            });
                    alerta.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    return;
                                }
                            });
                    alerta.setIcon(android.R.drawable.ic_dialog_alert);
                    alerta.show();
                    return true;
                }
            });
        } else {
            thumbnail.setOnClickListener(mButtonIssue); // Onclick capa quando nao é meus downloads
        }
        
        // Mostra borda edicao customizada
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Draws a one-pixel border in the theme's line colour with a transparent fill,
            // replacing any background set above; setBackground needs API 16.
            if (App != null && App.mavenTheme != null) {
                if (App.mavenTheme.hasColorLineColor()) {

                    GradientDrawable border = new GradientDrawable();
                    border.setShape(GradientDrawable.RECTANGLE);
                    border.setStroke(1, App.mavenTheme.getColorLineColor());
                    border.setColor(0);
                    viewx.setBackground(border);
                }

            }
        }

        // Muda cor texto edicao se estiver habilitado
        if ("true".equals(context.getResources().getString(R.string.allow_modified_colors))) {
            // Applied only when allow_modified_colors is exactly "true"; unlike the other string
            // flags here, this check is case-sensitive.
            ed_data.setCustomColor(R.color.view_issue_ed_data);
            title.setCustomColor(R.color.view_issue_ed_data);
            button.setCustomColor(R.color.view_issue_button);
        }
        
        return viewx;
    }

    /**
     * Copies download status and progress from the database into each list item in place and
     * always notifies on the calling thread; unlike updateAllIssues, it leaves favourites and
     * issuesUpdatingView untouched.
     */
    public void updateIssues() {
        Log.d("maven", "updateIssues " + issues.size());
        for (int i = 0; i < issues.size(); i++) {
            Issue iss = issues.get(i);
            if (iss != null) {
                try {
                    Issue issue = datasource.getIssue(iss.getDbId());
                    if (issue != null) {
                        iss.setDownloadStatus(issue.getDownloadStatus());
                        iss.setDownloadActual(issue.getDownloadActual());
                        iss.setDownloadMax(issue.getDownloadMax());
                    }
                } catch (Exception e) {
                    // If the lookup throws, the error is printed and the item keeps its old
                    // values.
                    e.printStackTrace(System.out);
                }

                // Stores the same object back; its fields were already changed in place.
                issues.set(i, iss);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Compares each list item with its database row and copies download status, progress and
     * favourite when any of them differs; for example, an item at 3 of 12 whose row reads 5 of 12
     * is updated and recorded. The notification is posted through runOnUiThread, and only when
     * something changed.
     */
    public void updateAllIssues() {

        Log.d("maven", "updateAllIssues " + issues.size());
        // Cleared first so the set holds only issues changed in this pass.
        issuesUpdatingView.clear();
        for (int i = 0; i < issues.size(); i++) {

            Issue iss = issues.get(i);
            Issue issue = datasource.getIssue(iss.getDbId());

            if (issue != null && (iss.getDownloadStatus() != issue.getDownloadStatus() || iss.getDownloadActual() != issue.getDownloadActual() || iss.getDownloadMax() != issue.getDownloadMax() || iss.getFavority() != issue.getFavority())) {
                // Stores the database copy rather than the list item; issueIsUpdating matches by
                // dbId, so either one serves.
                issuesUpdatingView.add(issue);
                iss.setDownloadStatus(issue.getDownloadStatus());
                iss.setDownloadActual(issue.getDownloadActual());
                iss.setDownloadMax(issue.getDownloadMax());
                iss.setFavority(issue.getFavority());

                issues.set(i, iss);

            }
        }
        if (issuesUpdatingView.size() > 0) {
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

    }

    public void updateMyDownloads() {
        // Replaces the list with a new one from the database instead of updating items, so a
        // reference to the old list no longer follows the adapter.
        issues = datasource.getAllIssueDownloads();
        this.notifyDataSetChanged();
    }

    /**
     * Marks an item as bought and in progress (status 10) in memory only; nothing is written or
     * notified here, and the next database refresh overwrites the status.
     */
    public void downloadIssues(int position) {
        //Forçando realizar o download
        Issue issue = issues.get(position);
        issue.setDownloadStatus(10);
        issue.setBuy(1);
        issues.set(position, issue);

    }

    /**
     * Opens the tagged issue and sends an analytics event unless disabledClick is set; a click
     * blocked after four or more moves clears the flag and the count so that the next tap works.
     */
    public View.OnClickListener mButtonIssue = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Issue issue = (Issue) v.getTag();

            if (!isDisabledClick()) {

                ((MavenFlipBaseActivity) context).openIssue(issue.getDbId());
                
                //Envio do evento FLIP - INICIOU UMA FLIP
                App.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER).send(new HitBuilders.EventBuilder()
                        .setCategory("Cliques " + context.getString(R.string.ga_costumer))
                        .setAction("Selecionou Edicao")
                        .setLabel(issue.getTitulo())
                        .build());


            } else if (sequencesOfAction >= 4) {
                disabledClick = false;
                sequencesOfAction = 0;
            }
        }
    };

    /**
     * Toggles the stored favourite of the tagged issue, where 0 becomes 1 with the filled icon and
     * any other value becomes 0; the list item keeps its old value.
     */
    public View.OnClickListener mButtonFav = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Issue i = (Issue) v.getTag();
            Issue issue = datasource.getIssue(i.getDbId());

            if (issue.getFavority() == 0) {
                ((ImageButton) v).setImageResource(R.drawable.botaofavoritarrevista);
                issue.setFavority(1);
            } else {
                ((ImageButton) v).setImageResource(R.drawable.botaofavoritarrevistaapagado);
                issue.setFavority(0);
            }
            // Atualiza Grids
            if (context instanceof MyDownloadsActivity) {
                ((MyDownloadsActivity) context).updateAllGrids();
            }

            datasource.updateFavIssue(issue);
        }
    };

    /**
     * Opens the tagged issue directly, without the disabledClick check or the analytics event used
     * by mButtonIssue.
     */
    public View.OnClickListener mButtonButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Issue i = (Issue) v.getTag();
            ((MavenFlipBaseActivity) context).openIssue(i.getDbId());
        }
    };

    /**
     * Swaps the list without notifying; callers must call notifyDataSetChanged before the views
     * change.
     */
    public void setIssues(ArrayList<Issue> issues) {
        this.issues = issues;
    }

    /**
     * Runs on the Timer's thread: it reads the issue from the database, then posts view changes
     * through runOnUiThread. The views are captured at bind time, so each UI step first checks
     * that the button's tag still names this issue.
     */
    class UpdateTimeTask extends TimerTask {
        private Issue actualIssue;
        private ProgressBar mProgressBar;
        private TextViewMaven mButton;
        private LinearLayout mLlDownload;

        public UpdateTimeTask(Issue actualIssue, ProgressBar mProgressBar, TextViewMaven mButton, LinearLayout mLlDownload) {

            this.actualIssue = actualIssue;
            this.mProgressBar = mProgressBar;
            this.mButton = mButton;
            this.mLlDownload = mLlDownload;
        }

        public void run() {
            // Checks the status of the last copy read, so the first tick uses the list item's
            // status and later ticks use database values.
            if (actualIssue.getDownloadStatus() == 10 || actualIssue.getDownloadStatus() == 20) {
                try {
                    Issue copy = datasource.getIssue(actualIssue.getDbId());
                    if (copy != null) {
                        // A null result or a failed read keeps the previous copy, so the bar shows
                        // the last known values.
                        actualIssue = copy;
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }

                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The row was rebound to another issue, so this task stops for good.
                        if (((Issue) mButton.getTag()).getDbId() != actualIssue.getDbId()) {
                            UpdateTimeTask.this.cancel();
                            return;
                        }
                        // ProgressBar clamps progress to its max, so progress is set again after
                        // the max; for example, 15 against an old max of 10 would otherwise stay
                        // at 10.
                        mProgressBar.setProgress(actualIssue.getDownloadActual());
                        mProgressBar.setMax(actualIssue.getDownloadMax());
                        mProgressBar.setProgress(actualIssue.getDownloadActual());
                    }
                });


            } else if (actualIssue.getDownloadStatus() == 30) {

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (((Issue) mButton.getTag()).getDbId() != actualIssue.getDbId()) {
                            // Here a mismatch only skips the view change; the task is still
                            // cancelled below.
                            return;
                        }
                        // Download done, verifica e atualiza
                        mButton.setText(context.getResources().getText(R.string.view));
                        mButton.setBackgroundResource(R.drawable.tag_ver);
                        mLlDownload.setVisibility(View.INVISIBLE);
                    }
                });

                // Cancelled after the UI change is posted, so no further ticks run once the
                // download is done.
                cancel();
            }
        }
    }

    /**
     * A linear search by dbId over the issues changed in the last updateAllIssues pass.
     */
    public boolean issueIsUpdating(Issue issue) {

        for (Issue copyIssue : issuesUpdatingView) {

            if (copyIssue.getDbId() == issue.getDbId()) {
                return true;
            }
        }

        return false;
    }

    public void clearUpdatingList() {

        // Emptying the set makes the next getView reload every cover.
        issuesUpdatingView.clear();
    }

}
