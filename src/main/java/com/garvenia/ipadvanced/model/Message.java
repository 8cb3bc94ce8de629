/*
 * Parses one private-message block into plain text, display HTML, sender details and read state.
 * The copy constructor duplicates an already parsed message.
 */
package com.garvenia.ipadvanced.model;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Message {
    public String threadId;
    public String messageId;
    public String userName;
    public Photo photo;
    public String message;
    public String messageHtml;
    public String when;
    public boolean isNew = false;
    public Profile.Sex userSex;
    public Message(Element root, String threadId) {
        this.threadId = threadId;
        // The element id with "msg_" removed, e.g. "msg_42" gives "42".
        this.messageId = root.attr("id").replace("msg_", "");
        this.userName = root.child(1).child(0).ownText();
        this.message = root.child(3).ownText();
        // Every img in the body gets a full-width inline style before the HTML is taken. This
        // edits the passed DOM itself.
        Elements imgs = root.child(3).getElementsByTag("img");
        for (Element img : imgs) {
            img.attr("style", "width: 100%;");
        }
        this.messageHtml = "<div id='root'>"+root.child(3).html()+"</div>";
        this.photo = new Photo(root.child(0).child(0).child(0).attr("src"));
        this.when = root.child(2).child(0).ownText();
        this.userSex = root.child(1).child(0).attr("class").contains("female") ? Profile.Sex.FEMALE : Profile.Sex.MALE;
        if (root.attr("class").contains("pm_unread")) this.isNew = true;
    }

    /**
     * Copies field references, so the copy shares the same Photo, and leaves isNew at its default
     * false.
     */
    public Message(Message item) {
        this.threadId = item.threadId;
        this.messageId = item.messageId;
        this.userName = item.userName;
        this.message = item.message;
        this.photo = item.photo;
        this.when = item.when;
        this.userSex = item.userSex;
        this.messageHtml = item.messageHtml;
    }
}
