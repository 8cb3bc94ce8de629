/*
 * Parses one activity-feed entry: it collects the linked user names and the time text, then
 * decides the type through a series of checks where each later match overwrites an earlier one.
 * Each check fills the fields its type needs. Photo entries get an Album built field by field with
 * its thumbnails, and note entries get a Note with title and link. An entry matching no type
 * throws IllegalArgumentException, and a missing class list throws from get(0), so callers must
 * handle failures per entry.
 */
package com.garvenia.ipadvanced.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FeedItem {
    public enum Type {
        STATUS, PHOTOS, PROFILE, NOTE, BIRTHDAY
    }
    public List<String> users = new ArrayList<String>();
    public String when;
    public Photo userPhoto;
    public Type type;
    public String status;
    public Album album;
    public String userId;
    public Profile.Sex sex;
    public Note note;
    public FeedItem(Element e) {
    	Elements usersElements = e.getElementsByClass("feedItemContent").get(0).getElementsByTag("a");
    	Iterator<Element> iterator = usersElements.iterator();
        while (iterator.hasNext()) {
        	Element user = iterator.next();
        	// Strips every "/" and the "?csource=6" suffix, e.g. "/alice?csource=6" becomes
        	// "alice".
        	users.add(user.attr("href").replace("/", "").replace("?csource=6", ""));
        }

    	this.when = e.getElementsByClass("feedUpdatedTxt").get(0).ownText();
    	
    	Elements elements = e.getElementsByClass("feedUserStatus");
    	// STATUS
    	if (elements.size() == 1) {
    		this.type = Type.STATUS;
    		this.status = e.getElementsByClass("feedUserStatus").get(0).ownText();
    	}
    	elements = e.getElementsByClass("feedAlbTh");
    	// PHOTOS
    	if (elements.size() == 1) {
    		this.type = Type.PHOTOS;
    		this.album = new Album();
    		this.album.url = e.child(1).child(1).child(0).attr("href");
    		this.album.name = e.child(1).child(1).child(0).ownText();
    		this.album.photos = new ArrayList<Photo>();
    		// The user id is everything from four characters past "uid", e.g. "…&uid=55" gives
    		// "55".
    		this.userId = album.url.substring(album.url.indexOf("uid")+4);
    		Elements photoNodes = elements.get(0).child(0).children();
    		iterator = photoNodes.iterator();
    		while (iterator.hasNext()) {
    			Element node = iterator.next();
    			Photo photo = new Photo(node.child(0).attr("src"));
    			photo.setPageUrl(node.attr("href"));
    			album.photos.add(photo);
    		}
    	}
        Element thumbChild = e.getElementsByClass("feedUserThumb").get(0).child(0);
        // A linked thumbnail marks an ordinary user entry; without a link the entry is typed
        // PROFILE, and userPhoto and sex stay null.
        if (thumbChild.tagName().equals("a")) {
            this.userPhoto = new Photo(e.getElementsByClass("feedUserThumb").get(0).child(0).child(0).attr("src"));
            this.sex = e.child(1).child(0).child(0).attr("class").contains("female") ? Profile.Sex.FEMALE : Profile.Sex.MALE;
        } else {
            this.type = Type.PROFILE;
        }
    	
        // This runs after the earlier checks, so birthday text overrides them; the match ignores
        // case.
        if (e.child(1).child(1).ownText().toLowerCase().contains("Birthday today!".toLowerCase())) {
            this.type = Type.BIRTHDAY;
        }
    	if (e.child(1).ownText().contains("note")) {
    		this.type = Type.NOTE;
    		// The status becomes the entry text with "''." removed, followed by " ,'" and the
    		// quoted note title.
    		this.status = e.child(1).ownText().replace("''.","")+" ,'"+e.child(1).child(1).ownText() + "'";
    		this.note = new Note();
    		this.note.name =  e.child(1).child(1).ownText();
    		this.note.url =  e.child(1).child(1).attr("href");
    	}
    	if (type == null) throw new IllegalArgumentException("type is not recognized");
    }
}
