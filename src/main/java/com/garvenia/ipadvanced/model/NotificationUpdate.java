/*
 * Reads one notification poll result: five new-item counts, kept as strings, and the "msgs" array
 * turned into NotificationMessage objects in array order. One bad entry throws JSONException and
 * aborts the whole update. An empty array yields an empty list.
 */
package com.garvenia.ipadvanced.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUpdate {
    public String pm;
    public String wp;
    public String fr;
    public String ph;
    public String nc;
    public List<NotificationMessage> messages;
    public NotificationUpdate(JSONObject json) throws JSONException {
        this.pm = json.getString("pmNewCnt");
        this.wp = json.getString("wpNewCnt");
        this.fr = json.getString("frNewCnt");
        this.ph = json.getString("phNewCnt");
        this.nc = json.getString("ncNewCnt");
        this.messages = new ArrayList<NotificationMessage>();
        JSONArray arr = json.getJSONArray("msgs");
        for (int i = 0; i < arr.length(); i++) {
            messages.add(new NotificationMessage(arr.getJSONObject(i)));
        }
    }
}
