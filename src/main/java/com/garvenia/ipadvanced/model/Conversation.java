/*
 * Parses one row of the message-thread list into a conversation: thread link and id, partner name,
 * id and avatar, online flag, country flag, city, time text, sex, age, last message and unread
 * state. Only the user id and flag lookups are guarded; every other fixed child index throws if
 * the row layout differs.
 */
package com.garvenia.ipadvanced.model;

import org.jsoup.nodes.Element;

public class Conversation {
    public boolean isOnline;
    public boolean isNew;
    public Photo photo;
    public String userName;
    public String message;
    public String flagUrl;
    public String url;
	public String id;
    public String city;
    public String ago;
    public Photo ownPhoto;
    public Profile.Sex userSex;
    public String userId;
    public String age;
    public Conversation() {}
    public Conversation(Element root) {
        // Turns "pm.php&" into "pm.php?", e.g. "pm.php&thread_id=9" becomes "pm.php?thread_id=9",
        // and the next line then gives id "9".
        this.url = root.child(0).child(2).attr("href").replace("pm.php&", "pm.php?");
        this.id = url.replace("pm.php?thread_id=", "");
        this.userName = root.child(0).child(1).child(0).child(1).ownText();
	    try {
	    	// Uses the same rule as Comment: the text between the first two underscores of the
	    	// avatar src, or null if either underscore is missing.
	    	String tmp = root.child(0).child(0).child(0).child(0).attr("src").substring(root.child(0).child(0).child(0).child(0).attr("src").indexOf("_")+1);
	    	this.userId = tmp.substring(0, tmp.indexOf("_"));
	    } catch (Exception e) {
	    	this.userId = null;
	    }
        this.photo = new Photo(root.child(0).child(0).child(0).child(0).attr("src"));
        this.isOnline = root.child(0).child(1).child(0).child(0).attr("class").contains("online");
        try {
	        this.flagUrl = root.child(0).child(1).child(1).child(0).attr("src").replace("16", "64");
	    } catch (Exception e) {
	    	this.flagUrl = null;
	    }
        this.city = root.child(0).child(1).child(2).ownText();
        this.ago = root.child(0).child(1).child(3).ownText();
        this.userSex = root.child(0).child(1).child(0).child(1).attr("class").contains("female") ? Profile.Sex.FEMALE : Profile.Sex.MALE;
        this.age = root.child(0).child(1).child(0).child(1).child(0).ownText();
        this.message = root.child(0).child(2).ownText();
        // A row counts as new if either the row or its message cell has a class containing "new".
        this.isNew = root.attr("class").contains("new") || root.child(0).child(2).attr("class").contains("new");
        // ownPhoto is set only when the message cell starts with an img; otherwise it stays null.
        if (root.child(0).child(2).children().size() > 0 && root.child(0).child(2).child(0).tagName().equals("img")) {
            this.ownPhoto = new Photo(root.child(0).child(2).child(0).attr("src"));
        }
    }
}
