/*
 * Binds a list of Issue records to rows, choosing a row layout from the hosting activity and
 * string resources, loading covers with Glide and wiring favourite, buy, cancel, update and delete
 * actions. Shared adapter state links the parts: the issues list feeds getView; updateAllIssues
 * copies repository changes into it and records the changed issues in issuesUpdatingView, which
 * getView reads to avoid reloading covers. Rows that are downloading get an UpdateTimeTask on one
 * shared Timer, and each task is kept in its row's download layout tag so a rebind cancels it. The
 * touch listeners set disabledClick and sequencesOfAction, and the cover click listener reads
 * them.
 */
package com.maven.mavenflip.view.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.util.FirebaseAnalyticsUtil;
import com.maven.mavenflip.util.TextViewMaven;
import com.maven.mavenflip.view.activity.ListIssueActivity;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;
import com.maven.mavenflip.view.activity.MyDownloadsActivity;
import com.maven.mavenflip.view.activity.NewsStandActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The context is cast to Activity for runOnUiThread and to MavenFlipBaseActivity to open issues,
 * so it must be an activity and not an application context.
 */
public class IssueAdapter extends BaseAdapter {
    private Context context;
    private Repository datasource;
    private MavenFlipApp App;

	/**
	 * Backing list for every row. updateIssues and updateAllIssues change its elements in place,
	 * while updateMyDownloads and setIssues replace the whole list.
	 */
	public ArrayList<Issue> issues;
	/**
	 * Holds repository copies of the issues whose status, progress or favourite changed in the
	 * last updateAllIssues call. It is cleared at the start of each call and by clearUpdatingList.
	 */
	public ArrayList<Issue> issuesUpdatingView = new ArrayList<Issue>();
	/**
	 * Counts ACTION_MOVE events in the current cover touch. It is a single field, so all rows
	 * share the count.
	 */
	private int sequencesOfAction = 0;
    /**
     * While true, mButtonIssue does not open an issue. It is set by favourite and remove touches
     * and by the fourth move on a cover.
     */
    private boolean disabledClick;
    private UpdateTimeTask updateTimeTask;

    /**
     * Created lazily by startUpdateTask. Every row's polling task runs on this one timer's
     * background thread, one after another.
     */
    private Timer autoupdate; 
	
	public IssueAdapter(Context context, ArrayList<Issue> issues) {
		this.context = context;
		this.issues = issues;
        this.App = (MavenFlipApp) context.getApplicationContext();
        // Repository used for every issue lookup and for saving favourites.
        this.datasource = ((MavenFlipApp) context.getApplicationContext()).getDatasourceReadonly();
        autoupdate = null;
	}
	
	@Override
	public int getCount() {
		Log.d("IssueAdapter", "COUNT=" + this.issues.size());
		return this.issues.size();
	}
	
	@Override
	public Object getItem(int position) {
		return this.issues.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change whenever the list order or size changes.
		return position;
	}

    public void setDisabledClick(boolean disabledClick) {
        this.disabledClick = disabledClick;
    }

    public boolean isDisabledClick() {
        return disabledClick;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Issue issue = this.issues.get(position);
		// A layout is chosen only when a view is inflated, and a recycled view keeps its layout.
		// Example: a ListIssueActivity with one issue gets view_issue_only_one; NewsStand and
		// MyDownloads get view_issue even when bigPreview is "true".
		if(convertView == null) {
			if((this.issues.size() == 1) && (position == 0) && (this.context instanceof ListIssueActivity)) {
				convertView = LayoutInflater.from(this.context).inflate(R.layout.view_issue_only_one, parent, false);
            } else if ((this.context instanceof NewsStandActivity) || (this.context instanceof MyDownloadsActivity)) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.view_issue, parent, false);
            } else if (this.context.getResources().getString(R.string.bigPreview).equalsIgnoreCase("true") == true) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.view_issue_big, parent, false);
            } else {
				convertView = LayoutInflater.from(this.context).inflate(R.layout.view_issue, parent, false);
            }
		}
		
		TextViewMaven edData = (TextViewMaven) convertView.findViewById(R.id.ed_data);
		ImageView thumbView = (ImageView) convertView.findViewById(R.id.thumbnail);
		ImageButton favoritityButton = (ImageButton) convertView.findViewById(R.id.fav);
        ImageButton remove = (ImageButton) convertView.findViewById(R.id.removeissue);

		TextViewMaven titleText = (TextViewMaven) convertView.findViewById(R.id.title);
		TextViewMaven mButton	= (TextViewMaven) convertView.findViewById(R.id.button);
		TextViewMaven mButtonBuy	= (TextViewMaven) convertView.findViewById(R.id.buttonBuy);
		LinearLayout mLlDownload = (LinearLayout) convertView.findViewById(R.id.llDownload);
		final ProgressBar mProgressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
		ImageView mBtCancel = (ImageView) convertView.findViewById(R.id.btCancel);
		
		final ImageView mbtUpdate;
		// The update button is looked up only when the update_issue flag is on. Otherwise
		// mbtUpdate stays null and the later visibility check skips it.
		if(this.context.getResources().getBoolean(R.bool.update_issue) == true) {
			mbtUpdate = (ImageView) convertView.findViewById(R.id.updateissue);
			// Hidden on every bind. It is shown again below only for finished downloads that have
			// newer data.
			mbtUpdate.setVisibility(View.GONE);
			mbtUpdate.setTag(issue);
			mbtUpdate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The issue is read from the tag rather than captured, because the tag is
					// reset on each bind of a recycled view.
					Issue issue = (Issue)v.getTag();	

                    App.deleteIssue(issue.getDbId());

                    // The download is queued again by database id after the stored copy is
                    // deleted.
                    App.getDownloaderController().addIssueForDownload(issue.getDbId());
					
					Log.d("ATUALIZAR", "" + issue.getId());
					updateAllIssues();

					// The update path removes the stored copy and queues it again, then polls
					// progress on the shared timer like a running download, starting after 500 ms and
					// repeating every 1000 ms.
					startUpdateTask(issue, mProgressBar, mButton, mLlDownload);
				}
			});
		} else {
			mbtUpdate = null;
		}

		// The default label and background are reset on every bind, because a recycled view may
		// still show the finished-download look.
		mButton.setText(this.context.getResources().getText(R.string.detalhesRevista));
		mButton.setBackgroundResource(R.drawable.tag_free);

		String url = this.context.getResources().getString(R.string.urlClientPurchase);
		
		// The buy button exists only in some layouts, and it is set up only when the purchase URL
		// resource is non-empty.
		if((mButtonBuy != null) && (url.isEmpty() == false)) {
			mButtonBuy.setVisibility(View.VISIBLE);
			mButtonBuy.setText(this.context.getResources().getText(R.string.buy));
			mButtonBuy.setBackgroundResource(R.drawable.tag_free);
			mButtonBuy.setCustomColor(R.color.view_issue_button);
			mButtonBuy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a ListIssueActivity host reacts to the buy button.
					if(context instanceof ListIssueActivity) {
						((ListIssueActivity)context).openBuyClient();
					}
				}		
			});
		} 

		// Hides the progress row and cancels any polling task left by the issue this recycled view
		// showed before.
		mLlDownload.setVisibility(View.INVISIBLE);
		cancelUpdateTask(mLlDownload);
		// 10 and 20: download queued or running, 30: download finished
		if((issue.getDownloadStatus() == 10) || (issue.getDownloadStatus() == 20)) {
			// Max is set before progress because ProgressBar clamps progress to max. Example: with
			// an old max of 100, a new max of 500 and progress 300, setting progress first would
			// store 100.
			mProgressBar.setMax(issue.getDownloadMax());
			mProgressBar.setProgress(issue.getDownloadActual());
			mLlDownload.setVisibility(View.VISIBLE);

			// Each bind of a row in status 10 or 20 starts a task on the shared timer; the task is
			// kept in the row's download layout tag and cancelled when the view is bound again.
			startUpdateTask(issue, mProgressBar, mButton, mLlDownload);
		} else if(issue.getDownloadStatus() == 30) {
			mButton.setText(this.context.getResources().getText(R.string.view));
			mButton.setBackgroundResource(R.drawable.tag_ver);

			mLlDownload.setVisibility(View.INVISIBLE);
			// The update button is shown when getDataUpdate is greater than getDataDownload, for
			// example 5 > 3; equal values keep it hidden.
			if((issue.getDataUpdate() > issue.getDataDownload()) && (mbtUpdate != null) && (this.context.getResources().getBoolean(R.bool.update_issue) == true)) {
				mbtUpdate.setVisibility(View.VISIBLE);
			}
        }
		// The edition line is shown only for non-empty date text. With dataEdicoes set to "true"
		// it reads "Ed. 12 | <text>", otherwise just "Ed. 12".
		if ((issue.getDataText() != null) && (issue.getDataText().length() > 0)) {
			edData.setVisibility(View.VISIBLE);
			if(this.context.getResources().getString(R.string.dataEdicoes).equalsIgnoreCase("true") == true) {
				edData.setText("Ed. " + issue.getNumero() + " | " + issue.getDataText());
			} else {
				edData.setText("Ed. " + issue.getNumero());
			}
		} else {
			edData.setVisibility(View.INVISIBLE);
		}
		
		final String urlCover = issue.getCapaedicao();

        // Same view id as thumbView above, so both variables refer to one ImageView.
        final ImageView coverImageView = (ImageView) convertView.findViewById(R.id.thumbnail);
        final ProgressBar coverImageProgressBar = (ProgressBar) convertView.findViewById(R.id.progress);

        try {
            // Rows whose data changed in the last updateAllIssues call skip reloading the cover
            // when the view already shows that issue, so a progress refresh does not reload the image.
            if(!issueIsUpdating(issue) || !String.valueOf(issue.getDbId()).equals(String.valueOf(convertView.getTag()))) {

                coverImageProgressBar.setVisibility(View.VISIBLE);
                coverImageView.setVisibility(View.INVISIBLE);

                Glide
                        .with(this.context)
                        .load(urlCover)
                        .fitCenter()
                        .into(coverImageView);

                coverImageProgressBar.setVisibility(View.GONE);
                coverImageView.setVisibility(View.VISIBLE);

            }
        } catch (IllegalArgumentException e) {
            Log.wtf("Glide-tag", String.valueOf(coverImageView.getTag()));
        }

		titleText.setText(issue.getTitulo());
		
		if((this.context instanceof NewsStandActivity) || (this.context instanceof MyDownloadsActivity)) {
			// NewsStand and MyDownloads rows get a fully transparent background.
			convertView.setBackgroundColor(Color.parseColor("#00000000"));
		}

        // The issue's dbId is stored in the view tag; on the next bind the cover check compares it
        // as a string to tell whether the view still shows this issue.
        convertView.setTag(issue.getDbId());
        
		favoritityButton.setFocusable(true);
		favoritityButton.setFocusableInTouchMode(true);
		// Tags carry the bound issue to the shared listeners, so a single listener instance works
		// for any row.
		favoritityButton.setTag(issue);
		mBtCancel.setTag(issue);

        mBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinearLayout) v.getParent()).setVisibility(View.INVISIBLE);
                Issue issue = (Issue) v.getTag();

                // The download is cancelled before the stored issue is deleted, and the refresh
                // then picks up the repository state.
                App.getDownloaderController().cancelDownloadIssue(issue.getDbId());
                App.deleteIssue(issue.getDbId());

                updateAllIssues();
            }
        });

		// Favourite toggling runs on ACTION_UP. ACTION_DOWN sets disabledClick so a cover click in
		// the same gesture does not open the issue. Returning true consumes every event, so no
		// click listener on this button fires.
		favoritityButton.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            if (event.getAction() == MotionEvent.ACTION_DOWN) {  
	            	setDisabledClick(true);
	            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {  
	                
	            } else if  (event.getAction() == MotionEvent.ACTION_UP) {
	        		Issue issue = (Issue)v.getTag();

	        		// Current state is read from the repository rather than the bound copy. A
	        		// value of 0 becomes 1, and any other value becomes 0.
	        		Issue issue1 = datasource.getIssue(issue.getDbId());
	    			if(issue1.getFavority() == 0) {
	    				((ImageButton) v).setImageResource(R.drawable.botaofavoritarrevista);
	    				issue1.setFavority(1);
	    			} else {
	    				((ImageButton) v).setImageResource(R.drawable.botaofavoritarrevistaapagado);
	    				issue1.setFavority(0);
	    			}
	    			datasource.updateFavIssue(issue1);
	    			// The new value is copied onto the list's object, so a later rebind shows the
	    			// same icon without a refresh.
	    			issue.setFavority(issue1.getFavority());

                    if (context instanceof MyDownloadsActivity) {
                        ((MyDownloadsActivity)context).updateAllGrids();
                    }
                    setDisabledClick(false);
	            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
	                // A cancelled gesture clears the block that ACTION_DOWN set.
	                setDisabledClick(false);
	            }
	            return true;
	            }
	        }
		);
		
		// Only a favourite value of exactly 1 shows the lit icon.
		if(issue.getFavority() == 1) {
			favoritityButton.setImageResource(R.drawable.botaofavoritarrevista);
		} else {
			favoritityButton.setImageResource(R.drawable.botaofavoritarrevistaapagado);
		}
		mButton.setTag(issue);
		mButton.setFocusable(false);

		// With bigPreview the cover opens the issue; otherwise the text button does. thumbView
		// below is the same view, so its setOnClickListener call replaces this listener.
		if (this.context.getResources().getString(R.string.bigPreview).equalsIgnoreCase("true") == true) {
			coverImageView.setOnClickListener(mButtonButton);
			coverImageView.setClickable(true);
		} else {
			mButton.setOnClickListener(mButtonButton);
		}
		
        thumbView.setTag(issue);

        if(this.context instanceof MyDownloadsActivity) {
            // The remove button is visible only when the host reports the download page.
            remove.setVisibility(((MyDownloadsActivity)this.context).isDownloadPage() ? View.VISIBLE : View.INVISIBLE);
            thumbView.setOnClickListener(mButtonIssue);
            // Counts ACTION_MOVE events of each touch; at exactly 4 clicks are blocked so a
            // scroll that starts on a cover does not open it. Returning false lets click and
            // long-click still fire.
            thumbView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        sequencesOfAction = 0;
                        disabledClick = false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        sequencesOfAction++;
                    }
                    if (sequencesOfAction == 4) {
                        disabledClick = true;
                    }
                    return false;
                }
            });
            // The id is captured as a final int so the dialog callbacks can use it after this row
            // is rebound.
            final int id_issued = issue.getDbId();
            // Delete asks for confirmation on ACTION_UP; the block set on ACTION_DOWN is
            // cleared there.
            remove.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        setDisabledClick(true);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        setDisabledClick(false);
                        // The dialog is not cancelable, so only its two buttons close it.
                        AlertDialog alert = new AlertDialog.Builder(context).create();
                        alert.setTitle(context.getResources().getString(R.string.delete));
                        alert.setMessage(context.getResources().getString(R.string.deleteConfirm));
                        alert.setCancelable(false);
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.ok_delete), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((MavenFlipApp) ((MyDownloadsActivity) context).getApplication()).deleteIssue(id_issued);
                                ((MyDownloadsActivity) context).updateAllGrids();
                                updateMyDownloads();
                            }
                        });
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.setIcon(android.R.drawable.ic_dialog_alert);
                        alert.show();
                    }
                    // Returning true consumes the whole gesture, so the dialog comes only from
                    // ACTION_UP.
                    return true;
                }
            });
            // A long press on the cover opens the same delete confirmation. Returning true keeps a
            // click from following the long press.
            thumbView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    AlertDialog alert = new AlertDialog.Builder(context).create();
                    alert.setTitle(context.getResources().getString(R.string.delete));
                    alert.setMessage(context.getResources().getString(R.string.deleteConfirm));
                    alert.setCancelable(false);
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.ok_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((MavenFlipApp) ((MyDownloadsActivity) context).getApplication()).deleteIssue(id_issued);
                            ((MyDownloadsActivity) context).updateAllGrids();
                            updateMyDownloads();
                        }
                    });
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.setIcon(android.R.drawable.ic_dialog_alert);
                    alert.show();
                    return true;
                }
            });
        } else {
            thumbView.setOnClickListener(mButtonIssue);
        }
		// When the theme defines a line colour, the row background becomes a 1-pixel border in
		// that colour with a transparent fill. This replaces any background set above.
		if(App != null && App.mavenTheme != null && App.mavenTheme.hasColorLineColor()) {
			GradientDrawable border = new GradientDrawable();
			border.setShape(GradientDrawable.RECTANGLE);
			border.setStroke(1, App.mavenTheme.getColorLineColor());
			border.setColor(0);
			convertView.setBackground(border);
		}

		String lAllowModColors = this.context.getResources().getString(R.string.allow_modified_colors);
		// This check needs exactly lowercase "true", unlike the case-insensitive checks used for
		// other flags.
		if("true".equals(lAllowModColors)) {
			edData.setCustomColor(R.color.view_issue_ed_data);
			titleText.setCustomColor(R.color.view_issue_ed_data);
			mButton.setCustomColor(R.color.view_issue_button);
		}

		return convertView;
	}
	
	/**
	 * Opens the tagged issue only while clicks are not blocked, then logs a selection event to
	 * Firebase when it is enabled and to the Analytics tracker otherwise. A click blocked after
	 * four or more moves clears the block and the counter; a click blocked by a favourite or
	 * remove touch changes nothing here.
	 */
	public View.OnClickListener mButtonIssue = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			Issue issue = (Issue)v.getTag();

			if(isDisabledClick() == false) {
                ((MavenFlipBaseActivity) context).openIssue(issue.getDbId());
                if(FirebaseAnalyticsUtil.useFirebaseAnalytics(App) == true) {
    				FirebaseAnalyticsUtil.addEntry(App,
                    		"Cliques " + context.getString(R.string.ga_costumer),
    						issue.getTitulo(),
    						"Selecionou Edicao");
				} else {
	        		App
	        		.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER)
	        		.send(new HitBuilders.EventBuilder()
	        			    .setCategory("Cliques " + context.getString(R.string.ga_costumer))
	        			    .setAction("Selecionou Edicao")
	        			    .setLabel(issue.getTitulo())
	        			    .build());
                }
			} else if (sequencesOfAction >= 4) {
                disabledClick = false;
                sequencesOfAction = 0;
            }
		}		
	};
	
	/**
	 * Click version of the favourite toggle, with 0 becoming 1 and anything else becoming 0. Host
	 * grids are refreshed before the repository write, and the bound issue object is not changed.
	 */
	public View.OnClickListener mButtonFav = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
    		Issue issue = (Issue)v.getTag();

    		Issue issue1 = datasource.getIssue(issue.getDbId());
			if(issue1.getFavority() == 0) {
				((ImageButton) v).setImageResource(R.drawable.botaofavoritarrevista);
				issue1.setFavority(1);
			} else {
				((ImageButton) v).setImageResource(R.drawable.botaofavoritarrevistaapagado);
				issue1.setFavority(0);				
			}

            if (context instanceof MyDownloadsActivity) {
                ((MyDownloadsActivity)context).updateAllGrids();
            }

			datasource.updateFavIssue(issue1);			
		}		
    };

	/**
	 * Opens the tagged issue without checking disabledClick and without logging analytics.
	 */
	public View.OnClickListener mButtonButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			Issue issue = (Issue)v.getTag();

                ((MavenFlipBaseActivity) context).openIssue(issue.getDbId());
		}		
    };
	
	/**
	 * Copies download status, progress and max from the repository into each non-null issue,
	 * leaving favourites alone. A lookup exception is printed and that issue keeps its old values.
	 * It always notifies on the caller's thread.
	 */
	public void updateIssues() {
        Log.d("maven", "updateIssues " + this.issues.size());

		for(int i = 0; i < this.issues.size(); i++) {
			Issue issue1 = this.issues.get(i);

            if(issue1 != null) {
				Issue issue2;
				try {
					issue2 = datasource.getIssue(issue1.getDbId());
				
					if(issue2 != null) {
						issue1.setDownloadStatus(issue2.getDownloadStatus());
						issue1.setDownloadActual(issue2.getDownloadActual());
						issue1.setDownloadMax(issue2.getDownloadMax());
					}
				} catch(Exception ex) {
					ex.printStackTrace(System.out);
				}

				this.issues.set(i, issue1);
			}
		}
		
		notifyDataSetChanged();		
	}

	/**
	 * Copies status, progress, max and favourite from the repository, but only for issues where
	 * one of the four differs. Example: list status 10, progress 40 against repository status 20,
	 * progress 55 records the issue and copies both. The notify is posted to the UI thread only
	 * when something changed, so this can be called off the UI thread.
	 */
	public void updateAllIssues() {
        Log.d("maven", "updateAllIssues " + this.issues.size());

        issuesUpdatingView.clear();

		for(int i = 0; i < this.issues.size(); i++) {
			Issue issue1 = this.issues.get(i);

			Issue issue2 = datasource.getIssue(issue1.getDbId());

			if((issue2 != null) && ((issue1.getDownloadStatus() != issue2.getDownloadStatus()) || 
					(issue1.getDownloadActual() != issue2.getDownloadActual()) || 
					(issue1.getDownloadMax() != issue2.getDownloadMax()) ||
					(issue1.getFavority() != issue2.getFavority()))) {

                // The repository copy is recorded. issueIsUpdating matches on dbId only.
                issuesUpdatingView.add(issue2);

				issue1.setDownloadStatus(issue2.getDownloadStatus());
				issue1.setDownloadActual(issue2.getDownloadActual());
				issue1.setDownloadMax(issue2.getDownloadMax());
				issue1.setFavority(issue2.getFavority());
	
				this.issues.set(i, issue1);
			}
		}
		
        if(issuesUpdatingView.size() > 0) {
            ((Activity)this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
	}
	
	public void updateMyDownloads() {
		// Replaces the list with all downloaded issues from the repository and redraws.
		issues = datasource.getAllIssueDownloads();
		notifyDataSetChanged();		
	}
	
	/**
	 * Marks the issue as queued (status 10) and sets buy to 1 in memory only. Nothing is saved and
	 * no redraw is requested.
	 */
	public void downloadIssues(int position) {
		Issue issue = this.issues.get(position);
		
		issue.setDownloadStatus(10);
		issue.setBuy(1);

		this.issues.set(position, issue);
	}

	/**
	 * Does not notify, so the caller must call notifyDataSetChanged for the rows to change.
	 */
	public void setIssues(ArrayList<Issue> issues) {
		this.issues = issues;
	}

	/**
	 * Linear search by dbId through the changes recorded by the last updateAllIssues call.
	 */
	public boolean issueIsUpdating(Issue issue) {
		for(int i = 0; i < issuesUpdatingView.size(); i++) {
			Issue issue1 = issuesUpdatingView.get(i);	
			if(issue1.getDbId() == issue.getDbId()) {
				return true;
			}
		}
		return false;
	}
	
	public void clearUpdatingList() {
		this.issuesUpdatingView.clear();
	}

	/**
	 * The download layout's tag holds the row's live task. Clearing it also makes any UI update
	 * already posted by the old task return early.
	 */
	private void cancelUpdateTask(LinearLayout llDownload) {
		Object oldTask = llDownload.getTag();
		if (oldTask instanceof UpdateTimeTask) {
			((UpdateTimeTask) oldTask).cancel();
		}
		llDownload.setTag(null);
	}

	/**
	 * One task per row: any earlier task is cancelled first, and the new one is stored in the tag
	 * before it is scheduled.
	 */
	private void startUpdateTask(Issue issue, ProgressBar progressBar, TextViewMaven button, LinearLayout llDownload) {
		cancelUpdateTask(llDownload);
		if (autoupdate == null) {
			autoupdate = new Timer();
		}
		UpdateTimeTask task = new UpdateTimeTask(issue, progressBar, button, llDownload);
		llDownload.setTag(task);
		autoupdate.scheduleAtFixedRate(task, 500, 1000);
	}
	
	/**
	 * Polls one issue's download state about every second and mirrors it onto the widgets captured
	 * when the row was bound. Widget writes are skipped once the widgets have been rebound to
	 * another row.
	 */
	class UpdateTimeTask extends TimerTask { 
		/**
		 * Replaced by a fresh repository copy on each run, so status checks follow the stored
		 * download state.
		 */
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
			
	    @Override
	    public void run() {
	        // The first run checks the issue as it was bound; later runs check the last copy
	        // fetched.
	        if((this.actualIssue.getDownloadStatus() == 10) ||
	                (this.actualIssue.getDownloadStatus() == 20)) {

	            try {
	                Issue newIssue = datasource.getIssue(this.actualIssue.getDbId());

	                if(newIssue != null) {
	                    this.actualIssue = newIssue;
	                }
	            } catch(Exception ex) {
	                ex.printStackTrace(System.out);
	            }

	            ((Activity)context).runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    if (mLlDownload.getTag() != UpdateTimeTask.this) {
	                        return;
	                    }
	                    // Progress is set both before and after setMax, so the final value is
	                    // applied against the new max whichever way the max changed.
	                    mProgressBar.setProgress(UpdateTimeTask.this.actualIssue.getDownloadActual());
	                    mProgressBar.setMax(UpdateTimeTask.this.actualIssue.getDownloadMax());
	                    mProgressBar.setProgress(UpdateTimeTask.this.actualIssue.getDownloadActual());
	                }
	            });
	        } else if(this.actualIssue.getDownloadStatus() == 30) {
	            ((Activity)context).runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    if (mLlDownload.getTag() != UpdateTimeTask.this) {
	                        return;
	                    }
	    				UpdateTimeTask.this.mButton.setText(context.getResources().getText(R.string.view));
	    				UpdateTimeTask.this.mButton.setBackgroundResource(R.drawable.tag_ver);

	    				UpdateTimeTask.this.mLlDownload.setVisibility(View.INVISIBLE);
	                }	                
	            });			    
                // Stops further runs once the download is finished. The row's tag still points at
                // this task until the next bind.
                cancel();
	        }
	    }
	};

    public interface CustomListListener {
        void onIssueClick(Issue issue);
        void onButtonClick(Issue issue);
        void onFavClick(Issue issue);
    }
}
