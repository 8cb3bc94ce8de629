/*
 * Builds one ProfileView per "viewBox" element, in document order. Any entry whose constructor
 * throws is dropped silently, so the list may be shorter than the match count.
 */
package com.garvenia.ipadvanced.controller.parsers;

import com.garvenia.ipadvanced.model.ProfileView;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ProfileViewsParser{
    public static List<ProfileView> parse(String html){
        List<ProfileView> result = new ArrayList<ProfileView>();
        Elements elements = Jsoup.parse(html).getElementsByClass("viewBox");
        for (Element e : elements) {
            try{
                result.add(new ProfileView(e));
            } catch (Exception ex){
            }
        }
        return result;
    }
}
