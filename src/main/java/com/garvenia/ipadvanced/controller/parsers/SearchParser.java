/*
 * Reads search result pages and the search form. parse wraps each "sResInner" element in a
 * SearchResult. getTotalCount takes the result total from the last word of the single "boxText"
 * element. getSearchParams rebuilds the current form state under "sCFields" as name/value pairs.
 * It lists select choices first, then checked checkboxes, then filled text inputs.
 */
package com.garvenia.ipadvanced.controller.parsers;

import android.text.TextUtils;

import com.garvenia.ipadvanced.model.SearchResult;
import com.garvenia.ipadvanced.model.SerializableBasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchParser{
    public static List<SearchResult> parse(String html){
        List<SearchResult> result = new ArrayList<SearchResult>();
        Elements elements = Jsoup.parse(html).getElementsByClass("sResInner");
        for(Element e : elements){
            SearchResult r = new SearchResult(e);
            // VIP is forced off for every result, whatever the constructor set.
            r.setVip(false);
            result.add(r);
        }
        return result;
    }

    public static int getTotalCount(String html){
        int totalCount = 0;
        Elements elements = Jsoup.parse(html).getElementsByAttributeValue("class", "boxText");
        if(elements.size() == 1){
            String value = elements.get(0).ownText();
            // The last space-separated word, so "Results 1 - 20 of 345" gives 345. A non-numeric
            // last word throws NumberFormatException to the caller. Zero or several "boxText"
            // elements leave 0.
            totalCount = Integer.valueOf(value.substring(value.lastIndexOf(" ") + 1));
        }
        return totalCount;
    }

    public static ArrayList<SerializableBasicNameValuePair> getSearchParams(String html){
        ArrayList<SerializableBasicNameValuePair> result = new ArrayList<SerializableBasicNameValuePair>();
        Element root = Jsoup.parse(html).getElementById("sCFields");
        // A missing "sCFields" element makes root null and this line throws.
        Elements select = root.getElementsByTag("select");
        for(Element e : select){
            // A select counts only when exactly one of its descendants carries "selected"; none or
            // several skip it.
            if(e.getElementsByAttribute("selected").size() == 1){
                result.add(new SerializableBasicNameValuePair(e.attr("name"), e.getElementsByAttribute("selected").get(0).val()));
            }
        }
        Elements checkbox = root.getElementsByAttributeValue("type", "checkbox");
        for(Element e : checkbox){
            // A checkbox needs a non-empty value and a checked attribute.
            if(!TextUtils.isEmpty(e.val()) && e.hasAttr("checked")){
                result.add(new SerializableBasicNameValuePair(e.attr("name"), e.val()));
            }
        }
        Elements text = root.getElementsByAttributeValue("type", "text");
        for(Element e : text){
            // Text inputs with an empty value are left out.
            if(!TextUtils.isEmpty(e.val())){
                result.add(new SerializableBasicNameValuePair(e.attr("name"), e.val()));
            }
        }
        return result;
    }
}
