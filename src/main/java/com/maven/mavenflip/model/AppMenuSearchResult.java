/*
 * Holds the outcome of a menu lookup: a favorite flag plus father, grandparent and level values,
 * each defaulting to -1 when not set.
 */
package com.maven.mavenflip.model;

public class AppMenuSearchResult {

	public boolean alreadyFavorite = false;
	public int fatherId = -1;
	public int grandparentId = -1;
	public int level = -1;

	public AppMenuSearchResult(){
	}


	/**
	 * The three-argument form leaves grandparentId at its -1 default.
	 */
	public AppMenuSearchResult(boolean alreadyFavorite, int fatherId, int level) {
		super();
		this.alreadyFavorite = alreadyFavorite;
		this.fatherId = fatherId;
		this.level = level;
	}

	public AppMenuSearchResult(boolean alreadyFavorite, int fatherId, int grandparentId, int level) {
		super();
		this.alreadyFavorite = alreadyFavorite;
		this.fatherId = fatherId;
		this.grandparentId = grandparentId;
		this.level = level;
	}
}
