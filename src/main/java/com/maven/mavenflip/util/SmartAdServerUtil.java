/*
 * Answers whether ads are enabled, in which mode, and whether a given page is an ad page. The
 * answers come from the adserver flag, the adtype string and the comma-separated adpages list.
 */
package com.maven.mavenflip.util;

import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;
import com.smartadserver.android.library.SASBannerView;

public class SmartAdServerUtil {
    private SASBannerView mBannerView;

    private boolean adserver = false;
    private String adtype, formatId, pageId, adpages, siteId;
    private Issue issue;
    private MavenFlipBaseActivity activity;
    private LinearLayout layout;
    private Animation left_to_right_animation;
    private Animation right_to_left_animation;

    public void callOnCreate(SASBannerView bannerView, MavenFlipBaseActivity activity, Issue issue) {
    }

    public void callOnDestroy() {
    }

    public void callOnSwipe(final int direction) {
    }

    public void loadAd(SASBannerView bannerView,
                        Integer pageNumber,
                        String siteId,
                        String pageId) {
    }

    public void handleKeyUpEvent(final int keyCode, KeyEvent event) {
    }

    public void loadAd(Integer pageNumber, String pageId) {
        if (mBannerView != null) {
            String target = "pg=" + pageNumber + ";ed=" + pageId + ";pub=maven";
        }
    }

    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    public boolean isAdServer(){
        return this.adserver;
    }

    /**
     * Both modes need adserver to be true. The "POPUP" and "PAGES" comparisons are case-sensitive,
     * and a null adtype gives false.
     */
    public boolean isShowAdPopup() { return isAdServer() && "POPUP".equals(adtype); }
    public boolean isShowAdPages() { return isAdServer() && "PAGES".equals(adtype); }

    public String getAdPages() {
        return adpages;
    }

    /**
     * Returns false without reading the list unless pages mode is on. Otherwise it splits adpages
     * on commas and returns true at the first entry equal to page. For example, "2,5,9" with page
     * 5 gives true and page 4 gives false. Entries go through Integer.parseInt, so an entry with
     * spaces such as " 5" throws NumberFormatException.
     */
    public boolean isAdPagePosition(int page) {
        Log.d("maven smart", "Verificando se tem anuncio em " + page + " em " + getAdPages());

        if (isShowAdPages()) {
            String[] pages = getAdPages().split(",");
            for (String adPage:pages) {
                if (page == Integer.parseInt(adPage))
                    return true;
            }
        }

        return false;
    }
}
