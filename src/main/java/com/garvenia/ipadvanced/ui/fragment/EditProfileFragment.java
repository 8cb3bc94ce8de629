/*
 * Loads the about section of the profile editor page, copies each textarea's current value into a
 * matching EditText, and posts the edited values back with the page's token when Save is pressed.
 * onCreateView binds the widgets first, and onActivityCreated then requests the page and wires the
 * button. The parsed page is kept in the document field and shared with the click handler, which
 * reads the token from it. Saving therefore does nothing until the first response has arrived and
 * been parsed. After a save response, a toast is shown and the activity opens the current user's
 * profile.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.lopei_soft.advancedip.R;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class EditProfileFragment extends BaseFragment {

    /**
     * Each field is filled from the textarea whose id starts with a matching prefix, and its text
     * is posted under that prefix: aboutMe uses description, interests uses hobbies and favshows
     * uses tv, while the rest match their own names.
     */
    EditText aboutMe, requests, interests, favmusic, favquotes, favbooks, favshows, favmovies;
    Button save;
    View view;
    /**
     * Parsed form page. It stays null until the first response is parsed, and the save handler
     * checks for that before reading the token.
     */
    Document document;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's XML layout attributes are not resolved against a
        // container.
        view = inflater.inflate(R.layout.fragment_editprofile, null);
        aboutMe = (EditText) view.findViewById(R.id.aboutMe);
        requests = (EditText) view.findViewById(R.id.requests);
        interests = (EditText) view.findViewById(R.id.interests);
        favmusic = (EditText) view.findViewById(R.id.favmusic);
        favbooks = (EditText) view.findViewById(R.id.favbooks);
        favshows = (EditText) view.findViewById(R.id.favshows);
        favquotes = (EditText) view.findViewById(R.id.favquotes);
        favmovies = (EditText) view.findViewById(R.id.favmovies);
        save = (Button) view.findViewById(R.id.buttonSave);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setPageTitle(R.string.edit);
        activity.getHTML("https://www.interpals.net/mprofile.php?section=about", null, new MainActivity.OnHTMLRetrivedListener() {
            @Override
            public void onReceived(String html, String url) {
                try {
                    document = Jsoup.parse(html);
                    // Each lookup takes the first textarea whose id begins with the prefix. If
                    // none exists, first() returns null and the next call throws, and the catch
                    // below absorbs it, leaving that field and every later one unfilled.
                    Element e = document.select("textarea[id^=description]").first();
                    // The check looks at the element's inner HTML but fills in val(), the
                    // textarea's text. An empty textarea leaves the EditText as the layout defined
                    // it.
                    if (hasText(e.html()))
                        aboutMe.setText(e.val());
                    e = document.select("textarea[id^=requests]").first();
                    if (hasText(e.html()))
                        requests.setText(e.val());
                    e = document.select("textarea[id^=hobbies]").first();
                    if (hasText(e.html()))
                        interests.setText(e.val());
                    e = document.select("textarea[id^=music]").first();
                    if (hasText(e.html()))
                        favmusic.setText(e.val());
                    e = document.select("textarea[id^=books]").first();
                    if (hasText(e.html()))
                        favbooks.setText(e.val());
                    e = document.select("textarea[id^=movies]").first();
                    if (hasText(e.html()))
                        favmovies.setText(e.val());
                    e = document.select("textarea[id^=tv]").first();
                    if (hasText(e.html()))
                        favshows.setText(e.val());
                    e = document.select("textarea[id^=quotes]").first();
                    if (hasText(e.html()))
                        favquotes.setText(e.val());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (document == null) // the form has not loaded: there is no token to send
                    return;
                ArrayList<BasicNameValuePair> params = new ArrayList<>();
                // Fixed form fields sent with each update. geo_todo goes out empty.
                params.add(new BasicNameValuePair("todo", "update"));
                params.add(new BasicNameValuePair("geo_todo", ""));
                params.add(new BasicNameValuePair("section", "about"));
                // The token is taken by position: the second child of the mprofCont element, then
                // that child's fourth child. getElementById returns null and child() throws when
                // the element or index is absent, and nothing in this handler catches either.
                String csrf_token = document.getElementById("mprofCont").child(1).child(3).val();
                params.add(new BasicNameValuePair("csrf_token", csrf_token));
                // All eight values are sent on each save, including empty ones.
                params.add(new BasicNameValuePair("description", aboutMe.getText().toString()));
                params.add(new BasicNameValuePair("requests", requests.getText().toString()));
                params.add(new BasicNameValuePair("hobbies", interests.getText().toString()));
                params.add(new BasicNameValuePair("music", favmusic.getText().toString()));
                params.add(new BasicNameValuePair("books", favbooks.getText().toString()));
                params.add(new BasicNameValuePair("movies", favmovies.getText().toString()));
                params.add(new BasicNameValuePair("tv", favshows.getText().toString()));
                params.add(new BasicNameValuePair("quotes", favquotes.getText().toString()));
                activity.getHTML("https://www.interpals.net/mprofile.php?section=about", params, new MainActivity.OnHTMLRetrivedListener() {
                    @Override
                    public void onReceived(String html, String url) {
                        Toast.makeText(activity, getString(R.string.done), Toast.LENGTH_SHORT).show();
                        // The save response body is not read. The user's own profile is opened by
                        // MainActivity.userName, and the side menu is closed if it is showing.
                        activity.showProfile(MainActivity.userName, "");
                        if (activity.getMenu().isMenuShowing())
                            activity.getMenu().toggle();
                    }
                });

            }
        });
    }

    /**
     * Returns true for any non-empty string, whitespace included. A null argument throws.
     */
    public boolean hasText(String text) {
        return text.length() != 0;
    }

}
