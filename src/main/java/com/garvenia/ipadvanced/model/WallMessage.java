/*
 * Parses one wall post element into display fields, picking child positions by how many links the
 * post header holds and by whether the author matches MainActivity.userName. When author markup is
 * missing, the user is marked inactive. When location markup is missing, the location fields fall
 * back to empty values. Any other missing child throws. Two posts are equal when their postId
 * values match.
 */
package com.garvenia.ipadvanced.model;

import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.lopei_soft.advancedip.R;

import org.jsoup.nodes.Element;

public class WallMessage {
    public String photoUrl;
    public String userName;
    public String userId;

    public String postId;
    public String deleteUrl = null;

    public Profile.Sex userSex;
    public boolean isOnline;
    public int background;

    public String ago;
    public String locationAge;
    public String flagUrl;
    public String message;
    public boolean isUserActive = true;

    public WallMessage() {

    }

    public WallMessage(Element info) {
        // Requests the larger thumbnail by rewriting "50x50" to "180x180" in the URL.
        photoUrl = info.child(0).child(0).child(0).child(0).attr("src").replace("50x50", "180x180");
        try {
            // The author link's href, not its text, becomes userName, and that href is what is
            // later compared with MainActivity.userName.
            userName = info.child(1).child(0).child(0).child(0).attr("href");
        } catch (Exception e) {
            isUserActive = false;
            userName = "[inactive user]";
        }
        // With five or more header links, the user link is at index 3 and the post id at index 1;
        // otherwise they are at indices 2 and 0. userId is the href from character 16 up to the
        // first "&", so the href must contain "&" after that point.
        if (info.child(1).child(0).child(1).children().size() >= 5) {
            userId = info.child(1).child(0).child(1).child(3).attr("href").substring(16,
                    info.child(1).child(0).child(1).child(3).attr("href").indexOf("&"));
            postId = info.child(1).child(0).child(1).child(1).attr("id");
        } else {
            userId = info.child(1).child(0).child(1).child(2).attr("href").substring(16,
                    info.child(1).child(0).child(1).child(2).attr("href").indexOf("&"));
            postId = info.child(1).child(0).child(1).child(0).attr("id");
        }
        // deleteUrl stays null unless the first header link carries an href.
        if (info.child(1).child(0).child(1).child(0).hasAttr("href"))
            deleteUrl = info.child(1).child(0).child(1).child(0).attr("href");
        try {
            userSex = info.child(1).child(0).child(0).child(0).attr("class").contains("female") ? Profile.Sex.FEMALE : Profile.Sex.MALE;
        } catch (Exception ex) {
            userSex = Profile.Sex.MALE;
        }
        // A "wp-new" class takes precedence over "wp-owner-post"; if neither is present, the
        // default background is used.
        background = R.drawable.default_post_bg;
        if (info.attr("class").contains("wp-new"))
            background = R.drawable.new_post_bg;
        else if (info.attr("class").contains("wp-owner-post"))
            background = R.drawable.my_post_bg;
        try {
            locationAge = info.child(1).child(0).child(0).child(2).ownText();
            flagUrl = info.child(1).child(0).child(0).child(2).child(0).attr("src").replace("16", "64");
            isOnline = info.child(1).child(0).child(0).child(1).attr("class").contains("online");
        } catch (Exception ex) {
            locationAge = "";
            flagUrl = "";
            isOnline = false;
        }
        // For the signed-in user's own posts, the time is at index 4 when there are more than four
        // links and otherwise at index 3. For other posts it is at index 5 only when there are
        // exactly six links, and otherwise at index 3.
        if (userName.equals(MainActivity.userName)) {
            if (info.child(1).child(0).child(1).children().size() > 4)
                ago = info.child(1).child(0).child(1).child(4).ownText();
            else
                ago = info.child(1).child(0).child(1).child(3).ownText();
        } else if (info.child(1).child(0).child(1).children().size() == 6) {
            ago = info.child(1).child(0).child(1).child(5).ownText();
        } else {
            ago = info.child(1).child(0).child(1).child(3).ownText();
        }
        // ownText keeps only the post body's direct text, so text inside nested tags is left out.
        message = info.child(1).child(0).ownText();
    }

    @Override
    public boolean equals(Object o) {
        // Both objects must have a non-null postId, since it is the only field compared.
        if (this ==  o) {
            return true;
        }
        if (o == null || !(o instanceof WallMessage))
            return false;
        WallMessage message1 = (WallMessage) o;
        return message1.postId.equals(postId);
    }
}
