/*
 * Turns an image URL into a size-independent template plus a full-size URL. Callers then ask for a
 * specific size through getUrlForSize.
 */
package com.garvenia.ipadvanced.model;

public class Photo {
    public static String SIZE = "%SIZE%";
	public static String SIZE_50 = "50x50";
	public static String SIZE_100 = "100x100";
	public static String SIZE_180 = "180x180";
	protected String fullUrl;
    protected String url;
    protected String pageUrl;
    protected String newComments;

    public Photo(String url) {
        init(url);
    }

    protected void init(String url) {
        // Only the first occurrence of each known size is replaced with the placeholder.
        this.url = url.replaceFirst(SIZE_50, SIZE).replaceFirst(SIZE_100, SIZE).replaceFirst(SIZE_180, SIZE);
        // Keeps the path after the six-character placeholder on the photo host, and the next line
        // drops "_1" before the extension, e.g. "…/50x50/a/b_1.jpg" gives "…/photos/a/b.jpg".
        this.fullUrl = "http://eu.ipstatic.net/photos" + this.url.substring(this.url.indexOf(SIZE)+6);
        fullUrl = fullUrl.replace("_1.jpg", ".jpg").replace("_1.png", ".png").replace("_1.gif", ".gif").replace("_1.tiff", ".tiff");
    }

    public String getFullUrl() {
		return fullUrl;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}
	
	public String getNewComments() {
		return newComments;
	}

	public void setNewComments(String newComments) {
		this.newComments = newComments;
	}

	public String getUrlForSize(String size) {
        // E.g. getUrlForSize(SIZE_100) puts "100x100" back wherever the template holds the
        // placeholder.
        return url.replace(SIZE,  size);
    }
}
