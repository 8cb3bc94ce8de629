/*
 * Turns album page HTML into Album objects using jsoup. parseAlbums builds one Album per
 * "editAlbumBox" element and gives each the same user name, read once from the page title link.
 * parseAlbum reads a single album and its owner, but returns an empty Album when the page contains
 * a "msg_warn" element. Neither method reads its Context argument.
 */
package com.garvenia.ipadvanced.controller.parsers;

import android.content.Context;

import com.garvenia.ipadvanced.model.Album;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class AlbumsParser {
    public static List<Album> parseAlbums(String html, Context context) {
        List<Album> albums = new ArrayList<Album>();
        Document document = Jsoup.parse(html);
        String userName = null;
        try {
            // The href of the first child of the first "page-title-wrap" element, with every slash
            // removed, so "/jane" becomes "jane". If the element is missing, the trace is printed
            // and every album gets a null userName.
            userName = document.getElementsByClass("page-title-wrap").get(0).child(0).attr("href").replace("/", "");
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        Elements albumElements = document.getElementsByClass("editAlbumBox");
        for (int i = 0; i < albumElements.size(); i++) {
            albums.add(new Album(albumElements.get(i)));
            // Stamps the album just added, which is always the last one in the list.
            albums.get(albums.size() - 1).userName = userName;
        }
        return albums;
    }

    public static Album parseAlbum(String html, Context context) {
        Document document = Jsoup.parse(html);
        Elements elements = document.getElementsByAttributeValue("class", "msg_warn");
        Album album;
        // Without a warning, "headThumb" and "album" must both exist, or this throws to the
        // caller.
        if (elements.size() == 0) {
            String userName = document.getElementsByClass("headThumb").get(0).attr("href").replace("/", "");
            album = new Album(document.getElementById("album"));
            album.userName = userName;
        } else {
            album = new Album();
        }
        return album;
    }
}
