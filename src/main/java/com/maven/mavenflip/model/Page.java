/*
 * Holds one page of an issue: its edition codes, image, thumbnail, PDF, SVG, HTML, text and XML
 * urls, size, ids and page number, and per-part download flags. It also keeps the links, sounds,
 * videos, galleries, banners and PostIt items placed on it. PdfController reads image, pdf, thumb
 * and pageId to fetch the page, then writes the download and downloadThumb flags back before
 * storing it.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable, so every list it holds needs Serializable elements; Link, Gallery and Banner are.
 */
public class Page implements Serializable {

    private int dbId;
    /**
     * cd and ed are kept per page, but PdfController takes them from the issue and its publication
     * rather than from here.
     */
    private String cd;
    private String ed;
    /**
     * PdfController treats an image url ending in .zip as a zipped HTML page and unpacks it per
     * edition instead of fetching a PDF.
     */
    private String image;
    /**
     * PdfController stores the fetched thumbnail as files/<cd>/<ed>/<pageId>THUMB; a null or empty
     * thumb is marked failed without a fetch.
     */
    private String thumb;
    private int width;
    private int height;
    private int pageId;
    private int pageNumber;
    /**
     * PdfController writes 2 for done and 1 for tried and failed, and it fetches anything not at 2
     * again, so the default 0 is handled like 1.
     */
    private int download;
    /**
     * Follows the same 0, 1 and 2 rule as download, but for the thumbnail only.
     */
    private int downloadThumb;
    private int downloadText;
    private int idIssue;
    private String textURL;
    private String xmlURL;
    private String html;
    private String type;
    private int favority;
    private String textContent;
    /**
     * Used only when image is not a zip; a null or empty pdf then leaves the page with download 1.
     */
    private String pdf;
    private String svg;
    /**
     * Each list starts empty, so getters are non-null until a setter stores null; getters hand
     * back the live list, not a copy.
     */
    private ArrayList<Link> links = new ArrayList<Link>();
    private ArrayList<Sound> sounds = new ArrayList<Sound>();
    private ArrayList<Video> videos = new ArrayList<Video>();
    private ArrayList<Gallery> galleries = new ArrayList<Gallery>();
    private ArrayList<Banner> banners = new ArrayList<Banner>();
    private ArrayList<PostIt> postIt = new ArrayList<PostIt>();
    private boolean adVirtualPage;
    private int adPosition;
    private boolean lazyload;

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public String getEd() {
        return ed;
    }

    public void setEd(String ed) {
        this.ed = ed;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public int getDownloadThumb() {
        return downloadThumb;
    }

    public void setDownloadThumb(int downloadThumb) {
        this.downloadThumb = downloadThumb;
    }

    public int getDownloadText() {
        return downloadText;
    }

    public void setDownloadText(int downloadText) {
        this.downloadText = downloadText;
    }

    public int getIdIssue() {
        return idIssue;
    }

    public void setIdIssue(int idIssue) {
        this.idIssue = idIssue;
    }

    public String getTextURL() {
        return textURL;
    }

    public void setTextURL(String textURL) {
        this.textURL = textURL;
    }

    public String getXmlURL() {
        return xmlURL;
    }

    public void setXmlURL(String xmlURL) {
        this.xmlURL = xmlURL;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getFavority() {
        return favority;
    }

    public void setFavority(int favority) {
        this.favority = favority;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public String getSvg() {
        return svg;
    }

    public void setSvg(String svg) {
        this.svg = svg;
    }

    public ArrayList<Link> getLinks() {
        return links;
    }

    public void setLinks(ArrayList<Link> links) {
        this.links = links;
    }

    public ArrayList<Sound> getSounds() {
        return sounds;
    }

    public void setSounds(ArrayList<Sound> sounds) {
        this.sounds = sounds;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<Video> videos) {
        this.videos = videos;
    }

    public ArrayList<Gallery> getGalleries() {
        return galleries;
    }

    public void setGalleries(ArrayList<Gallery> galleries) {
        this.galleries = galleries;
    }

    public ArrayList<Banner> getBanners() {
        return banners;
    }

    public void setBanners(ArrayList<Banner> banners) {
        this.banners = banners;
    }

    public ArrayList<PostIt> getPostIt() {
        return postIt;
    }

    public void setPostIt(ArrayList<PostIt> postIt) {
        this.postIt = postIt;
    }

    public boolean isAdVirtualPage() {
        return adVirtualPage;
    }

    public void setAdVirtualPage(boolean adVirtualPage) {
        this.adVirtualPage = adVirtualPage;
    }

    public int getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(int adPosition) {
        this.adPosition = adPosition;
    }

    public boolean isLazyload() {
        return lazyload;
    }

    public void setLazyload(boolean lazyload) {
        this.lazyload = lazyload;
    }

}
