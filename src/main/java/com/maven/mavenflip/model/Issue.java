/*
 * Mutable, serializable record for one issue: text metadata, prices and sku, download progress,
 * purchase, favorite and last-read state, plus lists of Index, Page and Banner objects. The
 * constructor and a field initializer give all three lists empty ArrayLists, so a new instance
 * returns no null list from its getters until a setter replaces one. Apart from toString,
 * getDataFormatada and isFree, every method is a plain getter or setter with no validation.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Issue implements Serializable {

	/**
	 * Int key kept separately from the String id field; nothing in this class links the two.
	 */
	private int dbId;

	private int downloadStatus;

	/**
	 * Stored as given; nothing here keeps downloadActual within downloadMax.
	 */
	private int downloadMax;
	private int downloadActual;
	private int buy;
	private int favority;
	private int lastreadpage;
	private int auto;

	private String sku;
	private String price;
	private String pricePlay;

	private String adMagSmart;
	/**
	 * Long values stored as given; this class applies no unit or conversion to them.
	 */
	private long dataUpdate;
	private long dataDownload;

	private List<Index> indexes;
	private List<Page> pages;
	/**
	 * Initialized here rather than in the constructor, unlike indexes and pages; serializing an
	 * Issue serializes these lists too, so their elements must be serializable for that to
	 * succeed.
	 */
	private List<Banner> banners = new ArrayList<Banner>();

	private String titulo;
	private String numero;
	private String ed;
	private String periodicidade;
	private long data;
	private String preview;
	private String capaedicao;
	private String id;
	/**
	 * Capitalized field name; setAcesso assigns it directly and isFree compares it
	 * case-insensitively, so a null value makes isFree return false.
	 */
	private String Acesso;
	private String cd;
	private String dataDesc;
	private String dataText;
	private String linkshare;
	private String metatags;
	private long bytes;
	private String description;

	private String categorias;
	private String especial;

	/**
	 * Boxed Integer, so it stays null when never set, unlike the int fields that default to 0.
	 */
	private Integer idPublish;


	/**
	 * Calls the list setters so indexes and pages start as empty ArrayLists; a subclass overriding
	 * those setters would have its overrides run during construction.
	 */
	public Issue() {
		super();
		setIndexes(new ArrayList<Index>());
		setPages(new ArrayList<Page>());
	}

	/**
	 * Joins ed, titulo and capaedicao with colons; a null field appears as the text null, e.g. ed
	 * 12, titulo null and capaedicao x.jpg give 12:null:x.jpg.
	 */
	public String toString() {
		return ed + ":" + getTitulo() + ":" + capaedicao;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getEd() {
		return ed;
	}

	public void setEd(String ed) {
		this.ed = ed;
	}

	public String getPeriodicidade() {
		return periodicidade;
	}

	public void setPeriodicidade(String periodicidade) {
		this.periodicidade = periodicidade;
	}

	public long getData() {
		return data;
	}

	public void setData(long data) {
		this.data = data;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public String getCapaedicao() {
		return capaedicao;
	}

	public void setCapaedicao(String capaedicao) {
		this.capaedicao = capaedicao;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAcesso() {
		return Acesso;
	}

	public void setAcesso(String acesso) {
		Acesso = acesso;
	}

	public String getCd() {
		return cd;
	}

	public void setCd(String cd) {
		this.cd = cd;
	}

	public Integer getIdPublish() {
		return idPublish;
	}

	public void setIdPublish(Integer idPublish) {
		this.idPublish = idPublish;
	}

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public int getDownloadMax() {
		return downloadMax;
	}

	public void setDownloadMax(int downloadMax) {
		this.downloadMax = downloadMax;
	}

	public int getDownloadActual() {
		return downloadActual;
	}

	public void setDownloadActual(int downloadActual) {
		this.downloadActual = downloadActual;
	}

	/**
	 * Returns the stored list itself, not a copy, so callers that add indexes change this issue
	 * directly.
	 */
	public List<Index> getIndexes() {
		return indexes;
	}

	public void setIndexes(List<Index> indexes) {
		this.indexes = indexes;
	}

	public List<Page> getPages() {
		return pages;
	}

	public void setPages(List<Page> pages) {
		this.pages = pages;
	}

	public String getDataDesc() {
		return dataDesc;
	}

	public void setDataDesc(String dataDesc) {
		this.dataDesc = dataDesc;
	}

	public String getDataText() {
		return dataText;
	}

	/**
	 * Prefers dataText when it is non-null and non-empty, otherwise falls back to dataDesc, which
	 * may itself be null; e.g. dataText "" and dataDesc "abc" return "abc".
	 */
	public String getDataFormatada() {
		if (dataText != null && !dataText.isEmpty())
			return dataText;
		else
			return dataDesc;
	}

	public void setDataText(String dataText) {
		this.dataText = dataText;
	}

	public String getLinkshare() {
		return linkshare;
	}

	public void setLinkshare(String linkshare) {
		this.linkshare = linkshare;
	}

	public String getMetatags() {
		return metatags;
	}

	public void setMetatags(String metatags) {
		this.metatags = metatags;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getBuy() {
		return buy;
	}

	public void setBuy(int buy) {
		this.buy = buy;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPricePlay() {
		return pricePlay;
	}

	public void setPricePlay(String pricePlay) {
		this.pricePlay = pricePlay;
	}

	public int getFavority() {
		return favority;
	}

	public void setFavority(int favority) {
		this.favority = favority;
	}

	public int getLastreadpage() {
		return lastreadpage;
	}

	public void setLastreadpage(int lastreadpage) {
		this.lastreadpage = lastreadpage;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getAdMagSmart() {
		return adMagSmart;
	}

	public void setAdMagSmart(String adMagSmart) {
		this.adMagSmart = adMagSmart;
	}

	public long getDataUpdate() {
		return dataUpdate;
	}

	public void setDataUpdate(long dataUpdate) {
		this.dataUpdate = dataUpdate;
	}

	public long getDataDownload() {
		return dataDownload;
	}

	public void setDataDownload(long dataDownload) {
		this.dataDownload = dataDownload;
	}

	public String getCategorias() {
		return categorias;
	}

	public void setCategorias(String categorias) {
		this.categorias = categorias;
	}

	public int getAuto() {
		return auto;
	}

	public void setAuto(int auto) {
		this.auto = auto;
	}

	public long getBytes() {
		return bytes;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	/**
	 * Returns the stored list instance; once setBanners passes null, this returns null too.
	 */
	public List<Banner> getBanners() {
		return banners;
	}

	public void setBanners(List<Banner> banners) {
		this.banners = banners;
	}

	public String getEspecial() {
		return especial;
	}

	public void setEspecial(String especial) {
		this.especial = especial;
	}

	/**
	 * True for the free access type ("free", the value of R.string.type_access_free).
	 */
	public boolean isFree() {
		return "free".equalsIgnoreCase(Acesso);
	}
}
