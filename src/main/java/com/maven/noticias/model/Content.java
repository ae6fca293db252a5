/*
 * Holds one page of news items with paging totals and first/last flags, all plain values set from
 * outside, with no checks between them.
 */
package com.maven.noticias.model;

import java.util.ArrayList;

public class Content {

    /**
     * Null until setNews is called; the getter returns this same list, so edits made through it
     * change the page held here.
     */
    private ArrayList<News> news;
    private int totalPages;
    private int totalElements;
    private boolean first;
    private boolean last;

    public ArrayList<News> getNews() {
        return news;
    }

    public void setNews(ArrayList<News> news) {
        this.news = news;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getTotalElements() {
        return totalElements;
    }

    public void setTotalElements(int totalElements) {
        this.totalElements = totalElements;
    }

    /**
     * Read through getFirst and getLast rather than isFirst and isLast; both flags default to
     * false.
     */
    public boolean getFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public boolean getLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

}
