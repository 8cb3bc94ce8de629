/*
 * Turns one comment element into display fields, reading the avatar from the first child and the
 * author details, delete link and message from the second. Each optional piece has its own try
 * block, so a missing node only leaves that field empty or defaulted. The final message lookup is
 * unguarded, and a missing node there throws out of the constructor.
 */
package com.garvenia.ipadvanced.model;

import com.garvenia.ipadvanced.InterpalsAdvanced;
import com.lopei_soft.advancedip.R;

import org.jsoup.nodes.Element;

public class Comment {
	public String photoUrl;
	public String userName;
	public String message;
	public String ago;
	public String flagUrl;
	public String userId;
	public String age;
	public String postId;
	public String deleteUrl = null;
	public Profile.Sex userSex;
	public boolean isUserActive = true;
	
	public Comment(Element item) {
		// Swaps the small avatar size for the larger one, so a src with "50x50" ends up with
		// "180x180".
		this.photoUrl = item.child(0).child(0).attr("src").replace("50x50", "180x180");
	    // If the avatar has no profile link, the author is marked inactive and shown with a
	    // localized placeholder name.
	    try {
	    	if (!item.child(0).hasAttr("href"))
	    		throw new IllegalStateException("inactive user");
	    	this.userName = item.child(0).attr("href");
	    } catch (Exception e) {
	    	this.isUserActive = false;
	    	this.userName = InterpalsAdvanced.instance.getString(R.string.inactive_user);
	    }
	    try {
	    	// The user id is the text between the first and second underscores of the avatar src,
	    	// e.g. "a_123_b.jpg" gives "123".
	    	String tmp = item.child(0).child(0).attr("src").substring(item.child(0).child(0).attr("src").indexOf("_")+1);
	    	this.userId = tmp.substring(0, tmp.indexOf("_"));
	    } catch (Exception e) {
	    	
	    }
	    try {
		    // Takes the text from four characters past "pid", skipping "pid=", up to the last "&",
		    // e.g. "?pid=77&x=1" gives "77".
		    this.postId = item.child(1).child(2).child(0).attr("href").substring(item.child(1).child(2).child(0).attr("href").indexOf("pid")+4, item.child(1).child(2).child(0).attr("href").lastIndexOf("&"));
	    } catch (Exception e) {
	    	
	    }
	    try { 
		    this.deleteUrl = item.child(1).child(2).child(0).attr("href");
		} catch (Exception e) {
	    	// ignore
	    }
	    try {
		    this.age = item.child(1).child(0).ownText().replace(", ", "");
		    this.flagUrl = item.child(1).child(0).child(1).attr("src").replace("16", "64");
	    } catch (Exception e) {
	    	this.age = "";
	    	this.flagUrl = "";
	    }
	    try {
	    	// A missing node falls back to MALE in the catch below.
	    	this.userSex = item.child(1).child(0).child(0).attr("class").contains("female") ? Profile.Sex.FEMALE : Profile.Sex.MALE;
	    } catch (Exception e) {
	    	this.userSex = Profile.Sex.MALE;
	    }
	    try {
	        this.ago = item.child(1).child(0).child(2).ownText();
	    } catch (Exception e) {
	    	
	    }
	    this.message = item.child(1).child(1).ownText();
	}
}
