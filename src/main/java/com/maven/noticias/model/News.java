/*
 * Holds one news article: text, dates, colors, category, comment count, media fields, a NewsThumb
 * and the favorite and read flags. It implements Serializable so a whole article, thumb included,
 * can travel in an Intent extra; WebViewActivity reads one back from the "news" extra with
 * getSerializableExtra. Two helpers turn the text flags for the paywall and for comments into
 * booleans; everything else is plain storage.
 */
package com.maven.noticias.model;

import java.io.Serializable;

public class News implements Serializable {

    private long id;
    /**
     * A double, so fractional weights are kept; nothing here orders or bounds it.
     */
    private double importance;
    private String title;
    private String summary;
    private String hook;
    private String content;
    /**
     * publicationDate, publicationDateLabel and timestamp are stored separately; nothing here
     * keeps them in agreement.
     */
    private String publicationDate;
    private String publicationDateLabel;
    private String color;
    private String bgcolor;
    private String url;
    private String category;
    private long categoryId;
    /**
     * Zero until set, and nothing in this class changes it afterwards.
     */
    private int commentsCount;
    private long timestamp;
    private String type;
    private String html;
    /**
     * videoCapa and videoCapaAutoPlay are strings, so any on/off meaning is read by callers.
     */
    private String videoCapa;
    private String videoCapaAutoPlay;
    private String caption;
    /**
     * Raw text of the paywall flag; isBloqueioPaywall gives the boolean reading of it.
     */
    private String bloqueioPaywall;
    /**
     * Raw text; doesPermitComms turns it into a boolean, while permiteCompartilhar has no such
     * helper in this class.
     */
    private String permiteComentarios;
    private String permiteCompartilhar;
    /**
     * NewsThumb must also be Serializable, or serializing an article with a thumb set would throw
     * NotSerializableException; a null thumb serializes without that requirement.
     */
    private NewsThumb thumb;
    /**
     * favorite and read default to false and, as ordinary fields, are serialized with the rest of
     * the article.
     */
    private boolean favorite;
    private boolean read;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getImportance() {
        return importance;
    }

    public void setImportance(double importance) {
        this.importance = importance;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getHook() {
        return hook;
    }

    public void setHook(String hook) {
        this.hook = hook;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(String publicationDate) {
        this.publicationDate = publicationDate;
    }

    public String getPublicationDateLabel() {
        return publicationDateLabel;
    }

    public void setPublicationDateLabel(String publicationDateLabel) {
        this.publicationDateLabel = publicationDateLabel;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public void setBgcolor(String bgcolor) {
        this.bgcolor = bgcolor;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getVideoCapa() {
        return videoCapa;
    }

    public void setVideoCapa(String videoCapa) {
        this.videoCapa = videoCapa;
    }

    public String getVideoCapaAutoPlay() {
        return videoCapaAutoPlay;
    }

    public void setVideoCapaAutoPlay(String videoCapaAutoPlay) {
        this.videoCapaAutoPlay = videoCapaAutoPlay;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Returns the raw string, whereas isBloqueioPaywall returns the parsed boolean.
     */
    public String getBloqueioPaywall() {
        return bloqueioPaywall;
    }

    public void setBloqueioPaywall(String bloqueioPaywall) {
        this.bloqueioPaywall = bloqueioPaywall;
    }

    public String getPermiteComentarios() {
        return permiteComentarios;
    }

    public void setPermiteComentarios(String permiteComentarios) {
        this.permiteComentarios = permiteComentarios;
    }

    public String getPermiteCompartilhar() {
        return permiteCompartilhar;
    }

    public void setPermiteCompartilhar(String permiteCompartilhar) {
        this.permiteCompartilhar = permiteCompartilhar;
    }

    public NewsThumb getThumb() {
        return thumb;
    }

    public void setThumb(NewsThumb thumb) {
        this.thumb = thumb;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * The paywall flag comes as "S"/"N" (or true/false) text.
     */
    public boolean isBloqueioPaywall() {
        // Case-insensitive: "S", "s", "true" and "TRUE" give true; "N", "false", any other text
        // and null give false, since equalsIgnoreCase returns false for a null argument.
        return "S".equalsIgnoreCase(bloqueioPaywall) || "true".equalsIgnoreCase(bloqueioPaywall);
    }

    /**
     * Accepts only "S" in any case; "true" gives false here, and so does null.
     */
    public boolean doesPermitComms() {
        return "S".equalsIgnoreCase(permiteComentarios);
    }

    /**
     * Returns the title alone, or null when no title has been set.
     */
    @Override
    public String toString() {
        return title;
    }

}
