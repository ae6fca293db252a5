/*
 * Backs a ListView of text-search results, each row showing the page thumbnail and a snippet of up
 * to 200 characters, with the match painted black on yellow. When the item has textContent, the
 * snippet is cut from it around item.getText(). If that text is not found there, the snippet is
 * cut from item.getText() around the searched word instead. Rows without textContent are blanked,
 * and recycled row views are reused through convertView.
 */
package com.maven.mavenflip.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.TextItemSearch;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class WordSearchListAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<TextItemSearch> textItemSearches;
    /**
     * The searched word; used only in the fallback that searches the item's own text.
     */
    private String wordSearch;

    public WordSearchListAdapter(Context ctx, ArrayList<TextItemSearch> textItemSearches, String wordSearch) {
        this.ctx = ctx;
        this.textItemSearches = textItemSearches;
        this.wordSearch = wordSearch;
    }

    @Override
    public int getCount() {
        return textItemSearches.size();
    }

    @Override
    public Object getItem(int position) {
        return textItemSearches.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextItemSearch item = textItemSearches.get(position);

        // A row is inflated only when ListView offers no recycled one; otherwise the old row is
        // overwritten, so every branch below must set the text.
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(ctx).inflate(R.layout.view_search_word, parent, false);
        }

        // valida se o json de busca tem textContent
        if (item.getTextContent() != null && !item.getTextContent().isEmpty()) {

            // Cached thumbnail path: filesDir/cd/ed/ followed by the page id and THUMB.
            String filename = ctx.getFilesDir() + "/" + item.getCd() + "/" + item.getEd() + "/";

            filename += item.getPageid() + "THUMB";

            File file = new File(filename);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);

            Picasso.get().load(file).into(imageView);

            int begin = 0, end = 0;

            // This search is case-sensitive. When there is no match it falls through to the
            // item-text branch.
            int index = item.getTextContent().indexOf(item.getText());
            if (index > -1) {
                // A window of 100 characters on each side of the match start, clipped to the
                // string; e.g. a match at 250 in 400 characters gives [150, 350), and one at 30
                // gives [0, 130).
                begin = index > 100 ? index - 100 : 0;
                end = index + 100 > item.getTextContent().length() ? item.getTextContent().length() : index + 100;
                String resultString = item.getTextContent().substring(begin, end);

                Spannable spanText = new SpannableString(resultString);

                // The match is found again, case-insensitively, inside the snippet, so the
                // highlight falls on the first such occurrence there, which can come before the
                // case-sensitive match.
                int start = resultString.toLowerCase().indexOf(item.getText().toLowerCase());
                int finish = start + item.getText().length();

                if (start > -1) {
                    // Yellow background and black text over the matched range [start, finish).
                    spanText.setSpan(new BackgroundColorSpan(Color.YELLOW),
                            start, finish,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    spanText.setSpan(
                            new ForegroundColorSpan(Color.BLACK),
                            start,
                            finish,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                TextView text = (TextView) convertView.findViewById(R.id.text);
                text.setText(spanText);
            } else {
                // usar o texto do item
                index = item.getText().toUpperCase().indexOf(wordSearch.toUpperCase());
                if (index > -1) {
                    begin = index > 100 ? index - 100 : 0;
                    end = index + 100 > item.getText().length() ? item.getText().length() : index + 100;
                    String resultString = item.getText().substring(begin, end);

                    Spannable spanText = new SpannableString(resultString);

                    int start = resultString.toUpperCase().indexOf(wordSearch.toUpperCase());
                    int finish = resultString.toUpperCase().indexOf(wordSearch.toUpperCase()) + wordSearch.length();

                    if (start > -1) {
                        spanText.setSpan(new BackgroundColorSpan(Color.YELLOW),
                                start, finish,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        spanText.setSpan(
                                new ForegroundColorSpan(Color.BLACK),
                                start,
                                finish,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    TextView text = (TextView) convertView.findViewById(R.id.text);
                    text.setText(spanText);
                } else {
                    TextView text = (TextView) convertView.findViewById(R.id.text);
                    text.setText("");
                }

            }

        } else {
            // Cancels any Picasso load still pending from this recycled view's previous row before
            // clearing it, so a late image cannot appear in a blank row.
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
            Picasso.get().cancelRequest(imageView);
            imageView.setImageDrawable(null);
            TextView text = (TextView) convertView.findViewById(R.id.text);
            text.setText("");
        }

        return convertView;

    }

}
