/*
 * Parses one comment on a note, handling the layout like Comment but extracting the note id and
 * keeping age and location as raw node HTML. Most fields are private with getters, while photoUrl,
 * ago, noteId, deleteUrl and isUserActive stay public. Optional parts fall back inside their own
 * try blocks. The message and location lookups are unguarded and throw when their nodes are
 * missing.
 */
package com.garvenia.ipadvanced.model;

import com.garvenia.ipadvanced.InterpalsAdvanced;
import com.lopei_soft.advancedip.R;

import org.jsoup.nodes.Element;

public class NoteComment {
	public String photoUrl;
	private String userName;
	private String message;
	public String ago;
	private String flagUrl;
	public String noteId;
	private String location;
	private String age;
	public String deleteUrl = null;
	private Profile.Sex userSex;
	public boolean isUserActive = true;
	
	public NoteComment(Element item) {
		// Asks for the larger avatar by swapping "50x50" for "180x180" in the src.
		this.photoUrl = item.child(0).child(0).attr("src").replace("50x50", "180x180");
	    try {
	    	if (!item.child(0).hasAttr("href")) // an inactive member's avatar links nowhere
	    		throw new IllegalStateException("inactive user");
	    	this.userName = item.child(0).attr("href");
	    } catch (Exception e) {
	    	this.isUserActive = false;
	    	this.userName = InterpalsAdvanced.instance.getString(R.string.inactive_user);
	    }
	    try {
	    	// Skips eight characters past "note_id" ("note_id="), e.g. "...&note_id=42" gives
	    	// "42".
	    	this.noteId = item.child(1).child(2).attr("href").substring(item.child(1).child(2).attr("href").indexOf("note_id") + 8);
	    } catch (Exception e) {
	    	
	    }
	    
	    try { 
		    this.deleteUrl = item.child(1).child(2).attr("href");
		} catch (Exception e) {
	    	// ignore
	    }
	    try {
		    // Age is the outer HTML of the first child node, text nodes included, of the element
		    // holding the flag.
		    this.age = item.child(1).child(0).child(1).childNode(0).outerHtml();
		    this.flagUrl = item.child(1).child(0).child(1).child(0).attr("src").replace("16", "64");
	    } catch (Exception e) {
	    	this.age = "";
	    	this.flagUrl = "";
	    }
	    try {
	    	// A missing node defaults to MALE, as in Comment.
	    	this.userSex = item.child(1).child(0).child(0).attr("class").contains("female") ? Profile.Sex.FEMALE : Profile.Sex.MALE;
	    } catch (Exception e) {
	    	this.userSex = Profile.Sex.MALE;
	    }
	    try {
	        this.ago = item.child(1).child(0).child(2).ownText();
	    } catch (Exception e) {
	    	
	    }
	    this.message = item.child(1).child(1).ownText();
	    // Location is the third child node of that same element, counting text nodes as well as
	    // elements.
	    this.location = item.child(1).child(0).child(1).childNode(2).outerHtml();
	}
	
	public String getFlagUrl(){
		return flagUrl;
	}
	
	public String getAge(){
		return age;
	}
	
	public String getUserName(){
		return userName;
	}
	
	public String getMessage(){
		return message;
	}
	
	public Profile.Sex getUserSex(){
		return userSex;
	}
}
