/*
 * Parses a friend, friend-request or bookmark row. The two shorter constructors delegate with
 * false flags. The full constructor reads name, city, flag and sex from positions that differ for
 * bookmark rows, then the shared fields: age, avatar, online state, delete link and, for requests
 * only, the request id.
 */
package com.garvenia.ipadvanced.model;

import org.jsoup.nodes.Element;

public class Friend {
    public String userName;
    public String city;
    public String flagURL;
    public Photo photo;
    public String age;
    public String deleteUrl;
    public String requestId;
    public boolean isOnline;
    public Profile.Sex sex;
    public boolean isRequest = false;
    
    public Friend(Element root) {
    	this(root, false, false);
    }
    
    public Friend (Element root, boolean isRequest) {
    	this(root, isRequest, false);
    }

    public Friend(Element root, boolean isRequest, boolean isBookmark) {
    	this.isRequest = isRequest;
        if (isBookmark) {
            userName = root.child(0).child(1).child(0).ownText();
            city = root.child(0).child(1).child(1).ownText();
        	// The bookmark flag src gets the site host prefixed to make it absolute; other rows
        	// keep the src as given.
        	flagURL = "http://www.interpals.net" + root.child(0).child(1).child(1).child(0).child(0).attr("src").replace("16", "64");
        	sex = root.child(0).child(1).child(0).attr("class").contains("female") ? Profile.Sex.FEMALE : Profile.Sex.MALE;
        } else {
            userName = root.child(0).child(1).child(1).ownText();
            city = root.child(0).child(1).child(2).ownText();
            flagURL = root.child(0).child(1).child(2).child(0).child(0).attr("src").replace("16", "64");
            sex = root.child(0).child(1).child(1).attr("class").contains("female") ? Profile.Sex.FEMALE : Profile.Sex.MALE;
        }
    	// Age is the info block's own text, outside its child elements.
    	age = root.child(0).child(1).ownText();
        photo = new Photo(root.child(0).child(0).child(0).attr("src"));
        // isOnline tests the src of the online icon: the first child of the info block, the third
        // in bookmark rows.
        isOnline = root.child(0).child(1).child(isBookmark ? 2 : 0).attr("src").contains("online");
        try {
        	// A row without a second child throws here, and deleteUrl becomes null.
        	deleteUrl = root.child(1).attr("href");
        } catch (Exception e){
        	deleteUrl = null;
        }
        // Unguarded: a request row must have a value-bearing first element in its second child, or
        // this throws.
        if (isRequest) requestId = root.child(1).child(0).val();
      }
}
