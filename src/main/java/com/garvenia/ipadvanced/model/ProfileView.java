/*
 * Reads one user entry from a parsed listing element purely by fixed child positions, so any
 * change in the markup's nesting makes child() throw. Sex is taken from the class attribute, and
 * the other fields come from nested children's attributes and own text.
 */
package com.garvenia.ipadvanced.model;

import org.jsoup.nodes.Element;

public class ProfileView {
    public String userName;
    public Photo photo;
    public Profile.Sex sex;
    public String ago;
    public String age;
    public boolean isOnline;
    public String flagUrl;
    public String city;

    public ProfileView(Element profile) {
        sex = profile.attr("class").contains("female") ? Profile.Sex.FEMALE : Profile.Sex.MALE;
        photo = new Photo(profile.child(0).child(0).child(0).attr("src"));
        userName = profile.child(0).child(1).child(1).ownText();
        isOnline = profile.child(0).child(1).child(0).attr("src").contains("online");
        age = profile.child(0).child(1).ownText();
        ago = profile.child(1).ownText().replace(" |", "");
        // Every "16" in the flag URL becomes "64", such as ".../iso/16/UA.png" becoming
        // ".../iso/64/UA.png".
        flagUrl = profile.child(0).child(1).child(2).child(0).child(0).attr("src").replace("16","64");
        city = profile.child(0).child(1).child(2).ownText();
    }
}
