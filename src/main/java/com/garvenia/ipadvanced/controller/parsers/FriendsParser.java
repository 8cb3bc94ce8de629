/*
 * Parses friend and bookmark pages into Friend objects. parse lists friend requests first, taken
 * from elements whose class contains "friendReqBox" and built with the extra true flag. Regular
 * "friendBox" entries follow. parseBookmarks builds "bmProfBox" entries with the three-argument
 * constructor and prints and skips any that fail.
 */
package com.garvenia.ipadvanced.controller.parsers;

import com.garvenia.ipadvanced.model.Friend;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FriendsParser {
    public static List<Friend> parse(String html) {
        List<Friend> result = new ArrayList<Friend>();
        Document document = Jsoup.parse(html);
        Elements elements = document.getElementsByAttributeValueContaining("class", "friendReqBox");
        for (Element e : elements) {
            result.add(new Friend(e, true));
        }
        // A substring match on the class attribute, so any class string containing "friendBox"
        // counts. Unlike bookmarks, a failing constructor here throws to the caller.
        elements = document.getElementsByAttributeValueContaining("class", "friendBox");
        for (Element e : elements) {
            result.add(new Friend(e));
        }
        return result;
    }

    public static List<Friend> parseBookmarks(String html) {
        List<Friend> result = new ArrayList<Friend>();
        Elements elements = Jsoup.parse(html).getElementsByAttributeValueContaining("class", "bmProfBox");
        for (Element e : elements) {
            try {
                result.add(new Friend(e, false, true));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }
}
