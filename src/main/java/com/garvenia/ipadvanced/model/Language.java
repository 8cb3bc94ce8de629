/*
 * Plain holder for one language entry: name, link, level number and flag image.
 */
package com.garvenia.ipadvanced.model;

public class Language {
	public String name;
	public String url;
	public int level;
	public String flagUrl;
}
