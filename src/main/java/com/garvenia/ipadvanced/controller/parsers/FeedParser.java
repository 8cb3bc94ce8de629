/*
 * Builds the feed list as one FeedItem per "feedItem" element, in document order. An item whose
 * constructor throws is silently dropped, so one malformed entry does not lose the rest.
 */
package com.garvenia.ipadvanced.controller.parsers;

import com.garvenia.ipadvanced.model.FeedItem;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FeedParser {
    public static List<FeedItem> parse(String html){
        List<FeedItem> result = new ArrayList<FeedItem>();
        Document document = Jsoup.parse(html);
        Elements feed = document.getElementsByClass("feedItem");
        for(Element e : feed){
            try{
                result.add(new FeedItem(e));
            } catch (Exception ex){
            }
        }
        return result;
    }
}
