/*
 * Reads a message thread page with jsoup. parse wraps each direct child of "conversation" in a
 * Message tagged with that element's data-thread-id. getLastOnline returns the own text of the
 * second child of "pm_top_row" only when that child is an i element, and null otherwise.
 * getTotalPagesCount reads the pager the same way the conversation list does, defaulting to 1.
 */
package com.garvenia.ipadvanced.controller.parsers;

import com.garvenia.ipadvanced.model.Message;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MessagesParser {
    public static List<Message> parse(String html){
        List<Message> result = new ArrayList<Message>();
        Element conversation = Jsoup.parse(html).getElementById("conversation");
        // A missing "conversation" element makes this throw NullPointerException. A missing
        // attribute gives an empty id.
        String threadId = conversation.attr("data-thread-id");
        for(Element e : conversation.children()){
            result.add(new Message(e, threadId));
        }
        return result;
    }

    public static String getLastOnline(String html){
        Document document =  Jsoup.parse(html);
        // Throws if "pm_top_row" is absent or has fewer than two children.
        return document.getElementById("pm_top_row").child(1).tagName().equals("i") ? document.getElementById("pm_top_row").child(1).ownText() : null;
    }

    public static int getTotalPagesCount(String html){
        Document document = Jsoup.parse(html);
        int pagesCount = 1;
        try {
            String lastPageHref = document.getElementsByAttributeValue("title", "Last page").get(0).attr("href");
            pagesCount = Integer.valueOf(lastPageHref.substring(lastPageHref.indexOf("page=") + 5));
        } catch (Exception e) {
        }
        return pagesCount;
    }
}
