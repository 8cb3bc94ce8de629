/*
 * Pairs a sticker URL with a resource ID, both set once by the constructor and read through
 * getters.
 */
package com.garvenia.ipadvanced.model;

public class Sticker {
    private String url;
    private int resourceID;
    public Sticker(String url, int resourceID) {
        this.url = url;
        this.resourceID = resourceID;
    }

    public String getUrl() {
        return url;
    }

    public int getResourceID() {
        return resourceID;
    }
}
