/*
 * Shows the feed as a list. On the first load, it fetches the feed page, parses it into FeedItem
 * objects with FeedParser and sets a FeedAdapter on the list. The inflated view is kept in a field
 * and reused on later onCreateView calls, so a list that already has an adapter is not fetched
 * again. After that first load, if MainActivity.messageChecked is still false, a notice page is
 * requested. An info dialog is then shown once per app version string, tracked in the activity's
 * private preferences.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garvenia.ipadvanced.controller.parsers.FeedParser;
import com.garvenia.ipadvanced.model.FeedItem;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.adapter.FeedAdapter;
import com.garvenia.ipadvanced.ui.dialog.DialogInfo;
import com.lopei_soft.advancedip.R;

import java.util.List;

public class FeedFragment extends BaseFragment {

    private View view;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The kept view is detached from its old parent before being returned, because a view can
        // have only one parent. Any exception falls through to inflating a new view.
        if (view != null) {
            try {
                if (view.getParent() != null) {
                    removeFromParent(view);
                }
                return view;
            } catch (Exception e) {
            }
        }
        view = inflater.inflate(R.layout.fragment_feed, container, false);

        list = (ListView) view.findViewById(R.id.searchListView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An adapter is present only when the kept view is reused, so the request is skipped then.
        // The title is set either way.
        if (list.getAdapter() == null) {
            activity.getHTML("https://www.interpals.net/feed.php", null, new MainActivity.OnHTMLRetrivedListener() {
                @Override
                public void onReceived(String html, String url) {
                    List<FeedItem> feedItems = FeedParser.parse(html);
                    list.setAdapter(new FeedAdapter(activity, 0, feedItems));
                    if (!MainActivity.messageChecked)
                        checkInfoDialog();
                }
            });
        }
        activity.setPageTitle(R.string.feed);
    }

    private void checkInfoDialog() {
        try {
            // The response body is not read. The dialog logic runs only once a reply arrives.
            activity.getHTML("https://www.interpals.net/app/note?nid=338677", null, new MainActivity.OnHTMLRetrivedListener() {
                @Override
                public void onReceived(String html, String url) {
                    try {
                        if (!dialogRead()) {
                            // The flag is set only when the dialog is shown. If this version was
                            // already read, the flag stays false and the notice page is requested
                            // again on the next first load.
                            MainActivity.messageChecked = true;
                            (new DialogInfo()).show(getFragmentManager(), "");
                            saveDialogRead();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the stored READ_INFO value equals the app_version string, so a
     * changed version string brings the dialog back.
     */
    public boolean dialogRead() {
        SharedPreferences sPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        String info = sPref.getString("READ_INFO", "");
        return info.equals(getString(R.string.app_version));
    }

    public void saveDialogRead() {
        SharedPreferences sPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("READ_INFO", getString(R.string.app_version));
        // commit() writes synchronously on the calling thread and returns a success flag, which is
        // ignored here.
        ed.commit();
    }
}
