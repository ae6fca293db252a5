/*
 * Drives the reader's ViewPager. Each item is a horizontal LinearLayout holding one or two
 * equal-width FrameLayouts, one per page, and showPage fills each frame with a WebView, PDFView or
 * zoomable image depending on the page type. Each page is read again from the read-only
 * Repository, and its post-its are laid over it as editable notes that save every change. An item
 * with a missing page file is tagged false, so getItemPosition has the pager rebuild it on the
 * next notifyDataSetChanged. Decoded bitmaps stay in a list until their item is destroyed, and
 * callOnDestroy recycles whatever remains.
 */
package com.maven.mavenflip.view.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.github.barteksc.pdfviewer.PDFView;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.PostIt;
import com.maven.mavenflip.util.SmartAdServerUtil;
import com.maven.mavenflip.util.TouchImageViewCrisBanes;
import com.maven.mavenflip.view.activity.ViewActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The pages of the image reader. In portrait each item is one page; in landscape item 0 is the
 * cover and item n shows pages 2n-1 and 2n side by side. Pages come from the issue folder
 * filesDir/cd/ed/: "<pageId>BIG" (an image, or a folder holding page.pdf for PDF pages) and
 * Zip/<pageId>/index.html; a page still downloading shows its thumbnail until the next refresh.
 */
public class PagesAdapter extends PagerAdapter {

    /** A page was shown before its file arrived. */
    public static boolean downloadingPage = false;
    /** A page was shown from its downloaded file. */
    public static boolean webviewSuccess = false;
    /** The download finished: every page is built again on the next refresh. */
    public static boolean updatingPage = false;

    /**
     * The longest side, in pixels, a page image may have after decode subsamples it.
     */
    private static final int MAX_SIZE = 2048;

    private final ViewActivity activity;
    private final ArrayList<Page> pages;
    private final int downloadStatus;
    private final boolean landscape;
    private final SmartAdServerUtil adServerUtil;
    private final Issue issue;
    private final Repository datasource;
    /**
     * Holds the bitmaps of items still alive; each one is also the tag of its page frame, which is
     * how destroyItem finds it.
     */
    private final ArrayList<Bitmap> bitmaps = new ArrayList<>();
    private int position;

    public PagesAdapter(ViewActivity activity, ArrayList<Page> pages, int downloadStatus, boolean landscape,
                        SmartAdServerUtil adServerUtil, Issue issue) {
        this.activity = activity;
        this.pages = pages;
        this.downloadStatus = downloadStatus;
        this.landscape = landscape;
        this.adServerUtil = adServerUtil;
        this.issue = issue;
        this.datasource = ((MavenFlipApp) activity.getApplication()).getDatasourceReadonly();
    }

    @Override
    public int getCount() {
        if (pages.isEmpty()) return 0;
        // Landscape example: 5 pages give 3 items (the cover, indexes 1-2 and indexes 3-4); 4
        // pages also give 3, with the last item showing index 3 alone.
        return landscape ? pages.size() / 2 + 1 : pages.size();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** The page at this index of the page list. */
    public Page PageOfPositionReal(int index) {
        return pages.get(index);
    }

    /** The (first) page shown at this pager position. */
    public Page PageOfPosition(int position) {
        return pages.get(firstIndex(position));
    }

    /** The pager position that shows the page with this page id (0 when none has it). */
    public int positionOfID(int pageId) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getPageId() == pageId) {
                // In landscape, index i maps to item (i+1)/2, so 0 goes to the cover, 1 and 2 to
                // item 1, and 3 to item 2.
                return landscape ? (i + 1) / 2 : i;
            }
        }
        // An unknown id yields 0, which opens the first item.
        return 0;
    }

    private int firstIndex(int position) {
        // For example, landscape position 2 starts at index 3, while position 0 stays 0 because
        // the cover is shown alone.
        return landscape && position > 0 ? position * 2 - 1 : position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER);
        int first = firstIndex(position);
        // The min keeps the last spread to one page when the page count is even, e.g. with 4
        // pages, position 2 gives first 3 and last min(4, 3) = 3.
        int last = landscape && position > 0 ? Math.min(first + 1, pages.size() - 1) : first;
        boolean complete = true;
        for (int i = first; i <= last; i++) {
            FrameLayout pageView = new FrameLayout(activity);
            // With &=, the loop still shows every page after one is missing, but the item stays
            // marked incomplete.
            complete &= showPage(pageView, pages.get(i));
            // A width of 0 with weight 1 splits the item's width evenly between the pages shown.
            item.addView(pageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // getItemPosition reads this Boolean tag to decide whether to rebuild the item.
        item.setTag(complete);
        container.addView(item);
        return item;
    }

    /**
     * Puts the page into its frame; false while its file is not downloaded yet.
     */
    private boolean showPage(FrameLayout frame, Page listed) {
        // An ad page gets an empty frame and counts as complete.
        if (listed.isAdVirtualPage()) return true;
        // The stored page supplies the type, ed and post-its; only cd is copied over from the
        // listed page.
        Page page = datasource.getPage(listed.getDbId());
        page.setCd(listed.getCd());
        String folder = activity.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/";
        String type = page.getType() == null ? "" : page.getType();

        if (type.equalsIgnoreCase("Zip") || type.equalsIgnoreCase("Html")) {
            File html = new File(folder + "Zip/" + page.getPageId() + "/index.html");
            // Only Zip pages wait for their file; an Html page without a local index.html loads
            // page.getHtml() instead.
            if (type.equalsIgnoreCase("Zip") && !html.exists()) {
                downloadingPage = true;
                return false;
            }
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(html.exists() ? "file://" + html : page.getHtml());
            frame.addView(webView);
        } else if (type.equalsIgnoreCase("PDF")) {
            File pdf = new File(folder + page.getPageId() + "BIG/page.pdf");
            if (!pdf.exists()) {
                downloadingPage = true;
                return false;
            }
            PDFView pdfView = new PDFView(activity, null);
            frame.addView(pdfView);
            try {
                // A tap on the PDF toggles the reader's layers and reports the tap as handled; a
                // failure while setting up the PDF is printed and leaves the frame with an empty
                // PDFView.
                pdfView.fromFile(pdf).onTap(e -> {
                    activity.toggleLayers();
                    return true;
                }).load();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            File big = new File(folder + page.getPageId() + "BIG");
            boolean downloaded = big.exists();
            // Until the big image exists, the thumbnail is decoded in its place; if neither
            // exists, the view stays without a bitmap.
            Bitmap bitmap = decode(downloaded ? big : new File(folder + page.getPageId() + "THUMB"));
            TouchImageViewCrisBanes imageView = new TouchImageViewCrisBanes(activity);
            if (bitmap != null) {
                bitmaps.add(bitmap);
                // This tag lets destroyItem take the bitmap out of the list when the item is
                // removed.
                frame.setTag(bitmap);
                imageView.setImageBitmap(bitmap);
            }
            imageView.setPage(page);
            imageView.constructTouch();
            imageView.setOnClickListener(v -> activity.toggleLayers());
            frame.addView(imageView);
            // A page shown from its thumbnail returns false only after its view is added, so the
            // thumbnail stays visible until the rebuild.
            if (!downloaded) {
                downloadingPage = true;
                return false;
            }
        }
        // Post-its are laid only over pages shown from their downloaded file.
        webviewSuccess = true;
        for (PostIt postIt : page.getPostIt()) {
            addPostItView(frame, postIt);
        }
        return true;
    }

    private Bitmap decode(File file) {
        if (!file.exists()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image's size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // The sample size doubles until both sides fit, e.g. for 5000x3000: 1 gives 5000, 2 gives
        // 2500, and 4 gives 1250x750, so 4 is used.
        while (options.outWidth / options.inSampleSize > MAX_SIZE || options.outHeight / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * A post-it is a note over the page; x and y are its place as fractions of the page frame.
     */
    private void addPostItView(final FrameLayout frame, final PostIt postIt) {
        final EditText note = new EditText(activity);
        note.setBackgroundColor(Color.rgb(255, 238, 120));
        note.setTextColor(Color.BLACK);
        note.setText(postIt.getText());
        note.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Each edit is written to the database at once, under the post-it's id.
                datasource.updatePostItText(postIt.getDbId(), s.toString());
            }
        });
        // The width is in pixels, as stored with the post-it.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(postIt.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        frame.addView(note, params);
        // The frame has no size until it is laid out, so the fractional position is applied in a
        // posted runnable, e.g. x 0.3 on a 1000-pixel-wide frame gives 300.
        frame.post(new Runnable() {
            public void run() {
                note.setX(postIt.getX() * frame.getWidth());
                note.setY(postIt.getY() * frame.getHeight());
            }
        });
    }

    /**
     * Adds an empty post-it to the page shown at this position and opens it for typing.
     */
    public void AddPostIt(int position) {
        Page page = PageOfPosition(position);
        PostIt postIt = new PostIt();
        postIt.setIdPage(page.getDbId());
        postIt.setText("");
        postIt.setX(0.3f);
        postIt.setY(0.3f);
        // Converts 200 dp to pixels, e.g. 400 at density 2.
        postIt.setWidth((int) (200 * activity.getResources().getDisplayMetrics().density));
        // The note is built from what createPostIt returns, so text edits are saved under the id
        // the database assigned.
        postIt = datasource.createPostIt(postIt);
        // The note goes into the first frame of the item last passed to setPrimaryItem; nothing is
        // drawn if no item has been made primary yet.
        if (currentItem instanceof LinearLayout && ((LinearLayout) currentItem).getChildCount() > 0) {
            addPostItView((FrameLayout) ((LinearLayout) currentItem).getChildAt(0), postIt);
        }
    }

    private Object currentItem;

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // AddPostIt uses this to reach the live view of the page being read.
        currentItem = object;
    }

    /**
     * Pages shown before their file arrived are built again once it is there.
     */
    @Override
    public int getItemPosition(Object object) {
        // While updatingPage is set, every item is rebuilt; otherwise only items tagged false are,
        // and untagged items stay.
        if (updatingPage || Boolean.FALSE.equals(((View) object).getTag())) return POSITION_NONE;
        return POSITION_UNCHANGED;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        // The flag lasts for one update pass; after it, only incomplete items are rebuilt.
        updatingPage = false;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        ViewGroup item = (ViewGroup) object;
        for (int i = 0; i < item.getChildCount(); i++) {
            // Frames without a bitmap have a null tag, which matches nothing in the list; the
            // removed bitmaps are not recycled here.
            bitmaps.remove(item.getChildAt(i).getTag());
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void callOnDestroy() {
        // Recycles only the bitmaps of items still alive, and clears the list so a second call
        // does nothing.
        for (Bitmap bitmap : bitmaps) {
            bitmap.recycle();
        }
        bitmaps.clear();
    }
}
