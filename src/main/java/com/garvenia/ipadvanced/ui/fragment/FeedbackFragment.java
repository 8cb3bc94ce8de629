/*
 * Lets the user send free-text feedback as a private message to one fixed member. On start it
 * loads that member's send-message page and extracts the thread id from the change_view link. Only
 * then does it attach the click handler to the button, so pressing the button before the page
 * loads does nothing. The handler posts the EditText's text, prefixed with a feedback tag, to the
 * message endpoint and clears the field after the response.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.lopei_soft.advancedip.R;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FeedbackFragment extends BaseFragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_feedback, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setPageTitle(R.string.feedback);
        activity.getHTML("https://www.interpals.net/pm.php?action=send&uid=247430350775377920", null, new MainActivity.OnHTMLRetrivedListener() {
            @Override
            public void onReceived(String html, String url) {
                try {
                    Document document = Jsoup.parse(html);
                    // The thread id is everything after the first thread_id= in the link's href,
                    // the offset 10 being that marker's length. For example, an href ending in
                    // thread_id=42 gives 42. If the marker is absent, indexOf gives -1 and the
                    // substring starts at index 9.
                    final String threadId = document.getElementById("change_view").attr("href").substring(document.getElementById("change_view").attr("href").indexOf("thread_id=") + 10);
                    view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<BasicNameValuePair> params = new ArrayList<>();
                            params.add(new BasicNameValuePair("action", "send_message"));
                            params.add(new BasicNameValuePair("thread", threadId));
                            // The text is read at click time, not when the page loaded. The tag
                            // and a newline go before it.
                            params.add(new BasicNameValuePair("message", "[!Feedback]\n" + ((EditText)view.findViewById(R.id.editText)).getText().toString()));
                            activity.getHTML("https://www.interpals.net/pm.php", params, new MainActivity.OnHTMLRetrivedListener() {
                                @Override
                                public void onReceived(String html, String url) {
                                    Toast.makeText(activity, "Sent.", Toast.LENGTH_LONG).show();
                                    ((EditText)view.findViewById(R.id.editText)).setText("");
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    // Any failure while reading the page, such as a missing change_view element,
                    // shows this toast and leaves the button without a handler.
                    Toast.makeText(activity, getString(R.string.error_contacting_server), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
