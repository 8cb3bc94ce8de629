/*
 * Maps one notification JSON object to fields. Every key except "thread_id" is required, and a
 * missing or mistyped one throws JSONException out of the constructor.
 */
package com.garvenia.ipadvanced.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMessage {
    public Photo photo;
    public int type;
    public String userName;
    public long ts;
    public String url;
    public String title;
    public String text;
    public String threadId;
    public NotificationMessage(JSONObject json) throws JSONException {
        this.userName = json.getString("username");
        this.photo = new Photo(json.getString("img_url"));
        this.type = json.getInt("type");
        this.ts = json.getLong("ts");
        this.url = json.getString("url");
        this.title = json.getString("title");
        this.text = json.getString("text");
        // threadId stays null unless the object carries "thread_id".
        if (json.has("thread_id")) this.threadId = json.getString("thread_id");
    }
}
