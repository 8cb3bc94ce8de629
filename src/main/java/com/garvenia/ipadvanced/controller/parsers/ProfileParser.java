/*
 * Builds a Profile from a profile page with jsoup, reading each field from a fixed position or
 * label. parseProfile does this in one pass. Optional fields sit in their own try blocks and stay
 * unset when missing. Failures in the unguarded steps reach the outer catch, which logs and
 * returns null; these are the name/age node, online status, sex, age and the info block container.
 * parseBlocks turns title/data node pairs into info blocks, and parsePhotos collects gallery
 * images. Context is only passed on to ProfileData.parseData.
 */
package com.garvenia.ipadvanced.controller.parsers;

import android.content.Context;
import android.util.Log;

import com.garvenia.ipadvanced.model.Language;
import com.garvenia.ipadvanced.model.LocationItem;
import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.model.Profile;
import com.garvenia.ipadvanced.model.ProfileData;
import com.garvenia.ipadvanced.model.ProfileInfoBlock;
import com.garvenia.ipadvanced.model.Status;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class ProfileParser extends BasicParser {
    public static Profile parseProfile(String html, Context context) {
        try {
            Profile profile = new Profile();
            Document document = Jsoup.parse(html);
            // The third child node of the first element under "profBodyTop" whose class matches
            // the regex "profileBox". The name and age are cut from its text later, so a layout
            // change here makes the whole parse return null.
            Node nameAge = document.getElementById("profBodyTop").getElementsByAttributeValueMatching("class", "profileBox").first().childNodes().get(2);
            try {
                // The value of the first element named "owner_u"; when there is none, the user
                // name stays unset. It must run before the Joined step, which uses it.
                profile.setUserName(document.getElementsByAttributeValue("name", "owner_u").get(0).attr("value"));
            } catch (Exception e) {
            }

            List<Language> speaks = new ArrayList<Language>();
            try {
                // Finds the first element whose own text matches "Speaks" and takes every anchor
                // under its parent. Each anchor must have the name and flag in its first child and
                // a level image in its second.
                Elements speaksLinks = document.getElementsMatchingOwnText("Speaks").get(0).parent().getElementsByTag("a");
                for (int i = 0; i < speaksLinks.size(); i++) {
                    Language l = new Language();
                    l.url = speaksLinks.get(i).attr("href");
                    l.name = speaksLinks.get(i).child(0).text();
                    // The level is the number between "lang_bars/" and ".png" in the image src.
                    // The +10 skips the ten characters of "lang_bars/", so ".../lang_bars/4.png"
                    // gives 4. A failure ends the loop but keeps the languages already added.
                    l.level = Integer.valueOf(speaksLinks.get(i).child(1).attr("src").substring(speaksLinks.get(i).child(1).attr("src").indexOf("lang_bars/") + 10, speaksLinks.get(i).child(1).attr("src").indexOf(".png")));
                    l.flagUrl = speaksLinks.get(i).child(0).child(0).attr("src");
                    speaks.add(l);
                }
            } catch (Exception e) {
            }
            profile.setLanguagesSpeaks(speaks);

            List<Language> learning = new ArrayList<Language>();
            try {
                // Same anchor layout and level decoding as the spoken languages, anchored on the
                // "Learning" label.
                Elements learn = document.getElementsMatchingOwnText("Learning").get(0).parent().getElementsByTag("a");
                for (int i = 0; i < learn.size(); i++) {
                    Language l = new Language();
                    l.url = learn.get(i).attr("href");
                    l.name = learn.get(i).child(0).text();
                    l.level = Integer.valueOf(learn.get(i).child(1).attr("src").substring(learn.get(i).child(1).attr("src").indexOf("lang_bars/") + 10, learn.get(i).child(1).attr("src").indexOf(".png")));
                    l.flagUrl = learn.get(i).child(0).child(0).attr("src");
                    learning.add(l);
                }
            } catch (Exception ignored) {
            }

            // Not guarded, so a page without "profOnlineStatus" makes parseProfile return null.
            // Text containing "now" means online; any other text is kept as the offline text.
            Element online = document.getElementsByClass("profOnlineStatus").get(0).child(0);
            if (!online.ownText().contains("now")) {
                profile.setOfflineText(online.ownText());
            }
            profile.setOnline(online.ownText().contains("now"));

            profile.setLanguagesLearning(learning);

            Status status = new Status();
            // Two status layouts. "prStatMsgTxt" gives the text with an empty update string.
            // "prStatMsgBody" gives its own text plus its first child's text as the update. With
            // neither, the Status keeps its defaults.
            Element st = document.getElementById("prStatMsgTxt");
            if (st == null) {
                st = document.getElementById("prStatMsgBody");
                if (st != null) {
                    status.statusText = st.ownText();
                    status.updated = st.child(0).text();
                }
            } else {
                status.statusText = st.ownText();
                status.updated = "";
            }
            profile.setStatus(status);
            try {
                // Takes the text before the first comma, so "Anna, 27 y.o." gives "Anna". With no
                // comma, indexOf returns -1, substring throws, and the name stays unset.
                String name = nameAge.outerHtml().substring(0, nameAge.outerHtml().indexOf(","));
                profile.setName(name);
            } catch (Exception ex){}
            // "female" anywhere in the fourth child node of nameAge's parent gives FEMALE;
            // anything else gives MALE. This must run before the photo fallback, which reads the
            // sex.
            profile.setSex(nameAge.parent().childNode(3).outerHtml().contains("female") ? Profile.Sex.FEMALE : Profile.Sex.MALE);
            try {
                Element photo = document.getElementsByClass("profPhotoLink").get(0).child(0);
                profile.setPhotoUrl(photo.attr("src"));
            } catch (Exception e) {
                // When no profile photo link exists, a placeholder image chosen by sex is used.
                profile.setPhotoUrl(profile.getSex() == Profile.Sex.MALE ? "http://eu.ipstatic.net/images/blanks/empty-male-180x180.png" : "http://eu.ipstatic.net/images/blanks/empty-female-180x180.png");
            }
            List<LocationItem> locations = new ArrayList<LocationItem>();
            Elements loc = document.getElementById("profBodyTop").getElementsByAttributeValueStarting("href", "country/");
            // With no country link, locations is an empty list, not null.
            if (loc.size() > 0) {
                // Reads the parent of the last country link (the second when there are two) and
                // turns all its anchors into locations in page order.
                Elements locationLinks = loc.get(loc.size() - 1).parent().getElementsByTag("a");
                for (int i = 0; i < locationLinks.size(); i++) {
                    LocationItem locationItem = new LocationItem();
                    locationItem.caption = locationLinks.get(i).ownText();
                    locationItem.url = locationLinks.get(i).attr("href");
                    locations.add(locationItem);
                }
            }
            profile.setLocations(locations);

            // The age is the text between ", " and " y.o.". For "Anna, 27 y.o.", the comma is at
            // index 4, so the start is 6. " y.o." starts at 8, giving "27". This step is not
            // guarded, so a missing marker returns null for the whole profile.
            String ageString = nameAge.outerHtml().substring(nameAge.outerHtml().indexOf(",") + 2, nameAge.outerHtml().indexOf(" y.o."));

            profile.setAge(Integer.parseInt(ageString));
            // The Skype, Yahoo, AIM and ICQ handles share one layout: the trimmed third child node
            // of the first element whose title matches the given regex. Skipping the check when
            // none is found leaves the field unset.
            Elements skype = document.getElementsByAttributeValueMatching("title", "Skype me!");
            if (skype.size() > 0) {
                profile.setSkype(skype.get(0).childNode(2).outerHtml().trim());
            }
            Elements yahoo = document.getElementsByAttributeValueMatching("title", "Yahoo IM me!");
            if (yahoo.size() > 0) {
                profile.setYahoo(yahoo.get(0).childNode(2).outerHtml().trim());
            }
            try {
                // MSN is searched for beside the Yahoo element. Without a Yahoo link, get(0)
                // throws and the catch leaves MSN unset.
                Elements msn = yahoo.get(0).parent().getElementsByAttributeValueContaining("href", "msn://");
                if (msn.size() > 0) {
                    profile.setMsn(msn.get(0).childNode(2).outerHtml().trim());
                }
            } catch (Exception ignored) {
            }
            Elements im = document.getElementsByAttributeValueMatching("title", "Send IM to sampleuser!");
            if (im.size() > 0) {
                profile.setAim(im.get(0).childNode(2).outerHtml().trim());
            }

            Elements icq = document.getElementsByAttributeValueMatching("title", "ICQ me!");
            if (icq.size() > 0) {
                profile.setIcq(icq.get(0).childNode(2).outerHtml().trim());
            }

            Elements webSite = document.getElementsMatchingOwnText("Website");
            // Used only when the parent of the "Website" label has class "profDataTopField"; the
            // address is the first child of that parent's fourth child node.
            if (webSite.size() > 0 && webSite.get(0).parent().attr("class").equalsIgnoreCase("profDataTopField")) {
                profile.setWebSite(webSite.get(0).parent().childNode(3).childNode(0).outerHtml().trim());
            }

            try {
                // Walks the matches in order until it finds a p element. Running past the end
                // throws, and the catch leaves the field unset. The "You are friends with ..."
                // sentence is cut out using the user name read earlier.
                Elements joined = document.getElementsContainingOwnText("Joined");
                if (joined.size() > 0) {
                    Element match = joined.get(0);
                    int i = 1;
                    while (!match.tagName().equalsIgnoreCase("p")) {
                        match = joined.get(i++);
                    }
                    profile.setJoinedAndUpdated(match.ownText().replace("You are friends with " + profile.getUserName() + ".", ""));
                }
            } catch (Exception ignored) {
            }

            try {
                Elements lookingFor = document.getElementsByClass("lfor");
                if (lookingFor.size() > 0) {
                    // html() keeps the inner markup, not just the text.
                    profile.setLookingFor(lookingFor.get(0).html());
                }
            } catch (Exception e) {
            }

            // The info blocks sit in the third child of profBodyTop's parent. A "profLimited"
            // class gives an empty list instead of parsed blocks.
            Element profileBlocks = document.getElementById("profBodyTop").parent().child(2);
            if (profileBlocks.classNames().contains("profLimited")) {
                profile.setInfoBlocks(new ArrayList<ProfileInfoBlock>());
            } else {
                profile.setInfoBlocks(parseBlocks(profileBlocks, context));
            }

            Element photos = document.getElementById("profPhotos");
            profile.setPhotos(photos == null ? new ArrayList<Photo>() : parsePhotos(photos, context));

            Element modules = document.getElementsByClass("profModules").first();
            // Each count is taken from the module's first child text. It is lowercased, then
            // spaces, the label and both parentheses are removed, so "Albums (12)" gives "12".
            // Mutual friends come from the second grandchild and strip "mutualfriends". A module
            // whose markup has several keywords sets each matching field.
            for (int i = 0; modules != null && i < modules.children().size(); i++) {
                if (modules.children().get(i).html().contains("albums")) {
                    profile.setAlbums(modules.children().get(i).child(0).text().toLowerCase().replaceAll(" ", "").replace("albums", "").replace("(", "").replace(")", ""));
                }
                if (modules.children().get(i).html().contains("friends") && !modules.children().get(i).html().contains("mutual")) {
                    profile.setFriends(modules.children().get(i).child(0).text().toLowerCase().replaceAll(" ", "").replace("friends", "").replace("(", "").replace(")", ""));
                }
                if (modules.children().get(i).html().contains("friends") && modules.children().get(i).html().contains("mutual")) {
                    profile.setMutualFriends(modules.children().get(i).child(0).child(1).text().toLowerCase().replaceAll(" ", "").replace("mutualfriends", "").replace("(", "").replace(")", ""));
                }
                if (modules.children().get(i).html().contains("notes")) {
                    profile.setNotes(modules.children().get(i).child(0).text().toLowerCase().replaceAll(" ", "").replace("notes", "").replace("(", "").replace(")", ""));
                }
            }

            Elements elements = document.getElementsByAttributeValueContaining("href", "pm.php?action=send&");
            // Set only when exactly one send-message link exists; with zero or several, it stays
            // unset.
            if (elements.size() == 1) {
                profile.setMessageUrl(elements.get(0).attr("href"));
            }

            Element linksElement = document.getElementById("prof-action-links");
            if (linksElement != null) {
                Elements links = linksElement.children();
                // A link mentioning "bookmark" or "friend" marks the profile as open. Its flag is
                // true when the text has the "un" form, so "Unfriend" means already friends.
                // "block" also matches "unblock" and sets blocked without touching the open flag.
                for (Element e : links) {
                    if (e.ownText().toLowerCase().contains("bookmark")) {
                        profile.setProfileOpen(true);
                        profile.setBookmarked(e.ownText().toLowerCase().contains("unbookmark"));
                    }
                    if (e.ownText().toLowerCase().contains("friend")) {
                        profile.setProfileOpen(true);
                        profile.setFriend(e.ownText().toLowerCase().contains("unfriend"));
                    }
                    if (e.ownText().toLowerCase().contains("block")) {
                        profile.setBlocked(e.ownText().toLowerCase().contains("unblock"));
                    }
                }
            }
            return profile;
        } catch (Exception e) {
            // Any unguarded failure is logged here and the method returns null, so callers must
            // handle null.
            Log.e("ERROR PARSING PROFILE", "ERROR", e);
            e.printStackTrace();
        }
        return null;
    }

    private static List<ProfileInfoBlock> parseBlocks(Element element, Context context) {
        List<ProfileInfoBlock> result = new ArrayList<ProfileInfoBlock>();
        // Child nodes are read in pairs: a title at each even index and its data right after. With
        // an odd count, the last get(i + 1) throws and only that pair is skipped, like any other
        // failing pair.
        for (int i = 0; i < element.childNodes().size(); i += 2) {
            try {
                Node title = element.childNodes().get(i);
                Node data = element.childNodes().get(i + 1);
                ProfileInfoBlock block = new ProfileInfoBlock();
                // A title with exactly three child nodes keeps its text at index 2; any other
                // title keeps it at index 1.
                if (title.childNodes().size() == 3) {
                    block.title = title.childNode(2).outerHtml();
                } else {
                    block.title = title.childNode(1).outerHtml();
                }
                block.profileInfo = ProfileData.parseData(data, context);
                result.add(block);
            } catch (Exception e) {
            }
        }
        return result;
    }

    private static List<Photo> parsePhotos(Element element, Context context) {
        List<Photo> result = new ArrayList<Photo>();
        Elements images = element.getElementsByTag("img");
        for (int i = 0; i < images.size(); i++) {
            // Images that carry any class attribute are skipped. Each kept image takes its page
            // link from its parent's href.
            if (!images.get(i).hasAttr("class")) {
                Photo photo = new Photo(images.get(i).attr("src"));
                photo.setPageUrl(images.get(i).parent().attr("href"));
                result.add(photo);
            }
        }
        return result;
    }
}
