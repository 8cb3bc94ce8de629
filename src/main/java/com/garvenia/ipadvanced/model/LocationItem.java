/*
 * Plain holder pairing a location link with its display caption.
 */
package com.garvenia.ipadvanced.model;

public class LocationItem {
    public String url;
    public String caption;
}
