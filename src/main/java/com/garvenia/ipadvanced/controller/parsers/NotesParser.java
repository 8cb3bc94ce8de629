/*
 * Parses a notes listing into one Note per element whose class attribute is exactly "note", in
 * document order. Elements with extra classes are skipped, and constructor exceptions reach the
 * caller.
 */
package com.garvenia.ipadvanced.controller.parsers;

import com.garvenia.ipadvanced.model.Note;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NotesParser {
    public static List<Note> parse(String html){
        List<Note> result = new ArrayList<Note>();
        Elements notes = Jsoup.parse(html).getElementsByAttributeValue("class", "note");
        for(Element e : notes){
            result.add(new Note(e));
        }
        return result;
    }
}
