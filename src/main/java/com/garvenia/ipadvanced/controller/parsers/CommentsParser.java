/*
 * Pulls comments, descriptions and note bodies out of HTML with jsoup. Both comment parsers wrap
 * each element of class "cmt" in a model object, in document order. The other two methods return
 * the text or the markup of a single node. The Context and MainActivity arguments are not read.
 */
package com.garvenia.ipadvanced.controller.parsers;

import android.content.Context;

import com.garvenia.ipadvanced.model.Comment;
import com.garvenia.ipadvanced.model.NoteComment;
import com.garvenia.ipadvanced.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CommentsParser {
    public static List<Comment> parseComments(String html, Context context) {
        ArrayList<Comment> result = new ArrayList<Comment>();
        Elements comments = Jsoup.parse(html).getElementsByClass("cmt");
        for (int i = 0; i < comments.size(); i++) {
            result.add(new Comment(comments.get(i)));
        }
        return result;
    }

    public static String getDescription(String html) {
        // When no element has id "phDesc", getElementById returns null and this throws
        // NullPointerException.
        return Jsoup.parse(html).getElementById("phDesc").text();
    }

    public static List<NoteComment> parseNotesComments(String html, MainActivity activity) {
        ArrayList<NoteComment> result = new ArrayList<NoteComment>();
        Elements comments = Jsoup.parse(html).getElementsByClass("cmt");
        for (Element e : comments) {
            result.add(new NoteComment(e));
        }
        return result;
    }

    public static String getNoteHtml(String html) {
        // The class attribute must equal "noteBody" exactly, so an element with extra classes is
        // not matched. With no match, get(0) throws. outerHtml keeps the wrapping tag.
        return Jsoup.parse(html).getElementsByAttributeValue("class", "noteBody").get(0).outerHtml();
    }
}
