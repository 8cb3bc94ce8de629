/*
 * Builds an album from a parsed HTML element, choosing one of two layouts by the root's class or
 * id. An "editAlbumBox" card yields thumbnails, link, name, text and description. An element with
 * id "album" yields every thumbnail with its page link and new-comment count, plus the album name.
 * Positions are fixed child indexes, so a differing layout throws; the outer catch logs it and
 * keeps the fields already filled. The empty constructor lets callers such as FeedItem fill the
 * public fields directly.
 */
package com.garvenia.ipadvanced.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Album {
    public String url;
    public String userName;
    public String name;
    public String description;
    public String text;
    public List<Photo> photos = new ArrayList<Photo>();
    
    public Album() {
    	
    }
    public Album(Element root) {
    	try {
    	    if (root.className().equalsIgnoreCase("editAlbumBox")) {
		        Elements imgs = root.getElementsByClass("albThumbPrev");
		        // With preview thumbnails present, every img in the card becomes a photo;
		        // otherwise only the image inside the first link is used.
		        if (imgs.size() > 0) {
		        	Elements images = root.getElementsByTag("img");
			        for (int i = 0; i < images.size(); i++) {
			        	photos.add(new Photo(images.get(i).attr("src")));
			        }
		        } else {
		        	photos.add(new Photo(root.child(0).child(0).attr("src")));
		        }
		        this.url = root.child(0).attr("href");
		        this.name = root.child(1).child(0).child(0).child(0).text();
		        this.text = root.child(1).child(0).child(1).ownText();
		        // A nested element inside the text block is appended after the plain text as red
		        // HTML.
		        if (root.child(1).child(0).child(1).children().size() > 0) {
		        	this.text += "<br><font color=\"#ff0000\">"+root.child(1).child(0).child(1).child(0).ownText() + "</font>";
		        }
		        this.description = root.child(1).child(0).child(2).text();
    	    } else if (root.id().equals("album")) {
    	    	Elements thumbs = root.getElementsByClass("albThumb");
		        for (int i = 0; i < thumbs.size(); i++) {
		        	Photo photo = new Photo(thumbs.get(i).child(0).child(0).attr("src"));
		        	photo.setPageUrl(thumbs.get(i).child(0).attr("href"));
		        	// A thumbnail without the comment counter throws here, and the inner catch
		        	// keeps the photo without a count.
		        	try {
		        		if (thumbs.get(i).child(0).child(1).children().size() > 0) {
			        		photo.setNewComments(thumbs.get(i).child(0).child(1).child(0).ownText()+" comments");
			        	}
		        	} catch (Exception e) {
		        		// ignore, no new comments
		        	}
		        	
		        	
		        	photos.add(photo);
		        }
		        this.name = root.child(0).child(1).child(0).child(0).text();
    	    }
	    } catch (Exception e) {
	    	Log.e("error", "parsing album", e);
	    }
    }
}
