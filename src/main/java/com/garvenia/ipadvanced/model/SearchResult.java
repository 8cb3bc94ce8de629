/*
 * Holds one user shown in search results, built either from a parsed result element by fixed child
 * positions, from a fixed demo entry selected by name, or left empty. VIP status is not parsed; it
 * is false after parsing and is changed only through setVip.
 */
package com.garvenia.ipadvanced.model;

import android.text.Html;
import android.text.Spanned;

import org.jsoup.nodes.Element;

public class SearchResult {
    public String userId;
    public String userName;
    public Photo photo;
    public String age;
    public Profile.Sex sex;
    public boolean isOnline;
    public String offlineText;
    public String joined;
    public String flagUrl;
    public String location;
    public Spanned about;
    private boolean isVip;

    /**
     * Every field comes from a fixed position in the result markup, and any missing child throws
     * out of the constructor.
     */
    public SearchResult(Element res) {
        userId = res.child(0).attr("name");
        userName = res.child(2).child(0).child(0).ownText();
        photo = new Photo(res.child(1).child(0).child(0).attr("src"));
        sex = res.child(2).child(0).child(0).attr("class").contains("female") ? Profile.Sex.FEMALE : Profile.Sex.MALE;
        // Removes ", " and " ," from the text, so "25, " becomes "25".
        age = res.child(2).ownText().replace(", ", "").replace(" ,", "");
        isOnline = res.child(1).child(1).child(0).attr("class").contains("online");
        if (!isOnline)
            offlineText = res.child(1).child(1).child(0).ownText();
        joined = res.child(1).child(2).ownText();
        flagUrl = res.child(2).child(3).attr("src").replace("16","64");
        location = res.child(2).child(4).ownText() + ", " + res.child(2).child(5).ownText();
        // Uses the first element with class sResTxtField, so a result without one throws.
        about = Html.fromHtml(res.getElementsByClass("sResTxtField").get(0).html());
        isVip = false;
    }

    /**
     * All fields stay null or default.
     */
    public SearchResult() {
    }

    /**
     * Only the exact name "sampleuser" fills the fixed demo values; any other name leaves every
     * field at its default.
     */
    public SearchResult(String userName) {
        if ("sampleuser".equals(userName)) {
            userId = "100000000000000001";
            this.userName = "sampleuser";
            photo = new Photo("http://th1.photos.example/thumbs/100x100/00/00/450x800_100000000000000001_00000001.jpg");
            sex = Profile.Sex.MALE;
            age = "20";
            isOnline = true;
            offlineText = "ALWAYS ONLINE :)";
            joined = "A long time ago";
            flagUrl = "http://eu.ipstatic.net/images/flags/iso/64/UA.png";
            location = "Hogwarts, Gryffindor";
            about = Html.fromHtml("VIP User, Application Developer, Application Tech Support, Awesome Guy");
        }
    }

    public boolean isVip() {
        return isVip;
    }

    public void setVip(boolean vip) {
        isVip = vip;
    }
}
