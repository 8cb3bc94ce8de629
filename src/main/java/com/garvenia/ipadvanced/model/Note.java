/*
 * Parses a note list item into title, link, time, comment count and owner links. isOwner starts
 * true and drops to false when the edit and delete links are missing.
 */
package com.garvenia.ipadvanced.model;

import com.garvenia.ipadvanced.InterpalsAdvanced;
import com.lopei_soft.advancedip.R;

import org.jsoup.nodes.Element;

public class Note {
	public String name;
	public String time;
	public String comments;
	public String url;
	public String deleteUrl;
	public String editUrl;
	public boolean isOwner = true;
	
	public Note() {
		
	}
	
	public Note(Element item) {
		// A heading with exactly two children holds the title and then the time; otherwise an
		// extra leading element shifts both by one.
		if (item.child(0).children().size() == 2) {
			this.name = item.child(0).child(0).ownText();
			this.url = item.child(0).child(0).attr("href");
			this.time = item.child(0).child(1).ownText();
		} else {
			this.name = item.child(0).child(1).ownText();
			this.url = item.child(0).child(1).attr("href");
			this.time = item.child(0).child(2).ownText();
		}
	    try {
	    	this.comments = item.child(2).child(0).child(1).child(0).ownText();
	    	// The "add a comment" placeholder text is replaced by a localized no-comments string.
	    	if (this.comments.equalsIgnoreCase("add a comment")) {
	    		this.comments = InterpalsAdvanced.instance.getString(R.string.no_comments);
	    	}
	    } catch (Exception e) {
	    	
	    }
	    try {
	    	this.deleteUrl = item.child(0).child(0).child(2).attr("href");
	    	this.editUrl = item.child(0).child(0).child(0).attr("href");
	    } catch (Exception e) {
	    	this.isOwner = false;
	    }
	}
}
