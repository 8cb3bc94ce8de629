/*
 * Reads conversation list pages. parse wraps each "pm_thread" child of "threads_left" in a
 * Conversation. getTotalPagesCount reads the number of the last page from the pager. Both methods
 * swallow failures and fall back to a default: an empty or partial list, or one page.
 */
package com.garvenia.ipadvanced.controller.parsers;

import com.garvenia.ipadvanced.model.Conversation;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ConversationsParser {
    public static List<Conversation> parse(String html){
        List<Conversation> result = new ArrayList<Conversation>();
        Document document = Jsoup.parse(html);
        try{
            // If "threads_left" is missing, the exception is swallowed and the list comes back
            // empty. An entry that fails to parse is skipped.
            Element element = document.getElementById("threads_left");
            for(Element e : element.children()){
                // Only direct children are checked, and contains matches a substring of the whole
                // class string.
                if(e.className().contains("pm_thread")){
                    try {
                        result.add(new Conversation(e));
                    } catch (Exception skipped) {}
                }
            }
        }catch (Exception e){}
        return result;
    }

    public static int getTotalPagesCount(String html){
        Document document = Jsoup.parse(html);
        int pagesCount = 1;
        try {
            String lastPageHref = document.getElementsByAttributeValue("title", "Last page").get(0).attr("href");
            // Takes the text after the first "page=" in the "Last page" link, so "?page=7" gives
            // 7. A missing link or text that is not a number leaves the default of 1.
            pagesCount = Integer.valueOf(lastPageHref.substring(lastPageHref.indexOf("page=") + 5));
        } catch (Exception e) {
        }
        return pagesCount;
    }
}
