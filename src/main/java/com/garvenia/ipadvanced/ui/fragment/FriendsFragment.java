/*
 * Lists a member's friends with search filtering, three tabs (all, online, mutual) and a popup on
 * each friend for viewing the profile, deleting and messaging. Callers set userId, which must be
 * non-null before onActivityCreated reads its length, along with hasMutual. The id is added as a
 * uid query to every list request. Each tab click requests a page whose response goes to this
 * fragment's onReceived, which parses it with FriendsParser and installs a new FriendsAdapter. The
 * inflated view is kept and reused, and setup runs only while adapter is null, so returning to the
 * fragment keeps its list.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.garvenia.ipadvanced.controller.parsers.FriendsParser;
import com.garvenia.ipadvanced.model.Conversation;
import com.garvenia.ipadvanced.model.Friend;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.adapter.FriendsAdapter;
import com.lopei_soft.advancedip.R;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class FriendsFragment extends BaseFragment implements MainActivity.OnHTMLRetrivedListener {

    private ListView listView;
    /**
     * Unfiltered list from the last parse, also handed to the adapter. A delete removes the entry
     * from this list and from the adapter's items.
     */
    private List<Friend> friends;
    private EditText search;
    private Button all, online, mutual;
    private FriendsAdapter adapter;
    private View view;
    private String userId, userName;
    /**
     * Decides whether the mutual tab is shown. It is read only during setup in onActivityCreated,
     * so it must be set before that.
     */
    private boolean hasMutual = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            try {
                if (view.getParent() != null) {
                    removeFromParent(view);
                }
                return view;
            } catch (Exception e) {
            }
        }
        view = inflater.inflate(R.layout.fragment_friends, container, false);

        listView = (ListView) view.findViewById(R.id.searchListView);
        search = (EditText) view.findViewById(R.id.search);
        all = (Button) view.findViewById(R.id.buttonAll);
        online = (Button) view.findViewById(R.id.buttonOnline);
        mutual = (Button) view.findViewById(R.id.buttonMutual);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final String userString;
        // A null userId throws here. An empty one leaves the uid query off every request.
        if (userId.length() > 0)
            userString = "?uid=" + userId;
        else
            userString = "";
        activity.setPageTitle(R.string.friends);
        // adapter is created only in onReceived. This setup therefore runs again if the fragment
        // is reattached before the first response arrives.
        if (adapter == null) {
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    try {
                        // Before the first response, adapter is null and the exception is
                        // swallowed. setState clears the text, and that change also passes through
                        // here, resetting the filter.
                        adapter.getFilter().filter(charSequence);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.getHTML("https://www.interpals.net/app/friends" + userString, null, FriendsFragment.this);
                    setState(0);
                }
            });
            online.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.getHTML("https://www.interpals.net/app/friends/online" + userString, null, FriendsFragment.this);
                    setState(1);
                }
            });
            mutual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.getHTML("https://www.interpals.net/app/friends" + userString + "&todo=mutual", null, FriendsFragment.this);
                    setState(2);
                }
            });
            if (hasMutual)
                mutual.setVisibility(View.VISIBLE);
            else
                mutual.setVisibility(View.GONE);
            // Initial load of the full list. Its response arrives later through onReceived.
            activity.getHTML("https://www.interpals.net/app/friends" + userString, null, this);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The friend is taken from the adapter at the clicked position, not from the
                    // friends list.
                    showPopupMenu(adapter.getItem(i));
                }
            });
            setState(0);
        }
    }

    private void showPopupMenu(final Friend friend) {
        // Full-screen popup. Tapping the root area outside its buttons dismisses it.
        final PopupWindow popupWindow = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.popup_friends, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // PopupWindow needs a background for outside touches to dismiss it on older platform
        // versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.getContentView().findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        popupWindow.getContentView().findViewById(R.id.view_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showProfile(friend.userName, "");
                popupWindow.dismiss();
            }
        });
        // Delete is offered only for entries that have a delete link and are not pending requests.
        if (friend.deleteUrl != null && !friend.isRequest) {
            popupWindow.getContentView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.getHTML("https://www.interpals.net/" + friend.deleteUrl, null, new MainActivity.OnHTMLRetrivedListener() {
                        @Override
                        public void onReceived(String html, String url) {
                            Toast.makeText(activity, "Done", Toast.LENGTH_SHORT).show();
                            // After the response, the entry is removed from the adapter's own
                            // items and from the unfiltered list without fetching the list again.
                            adapter.getItems().remove(friend);
                            friends.remove(friend);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    popupWindow.dismiss();
                }
            });
            popupWindow.getContentView().findViewById(R.id.deleteLayout).setVisibility(View.VISIBLE);
        } else {
            popupWindow.getContentView().findViewById(R.id.deleteLayout).setVisibility(View.GONE);
        }
        // The user id for a message comes from the delete link, so an entry without one offers none.
        popupWindow.getContentView().findViewById(R.id.message).setVisibility(friend.deleteUrl == null ? View.GONE : View.VISIBLE);
        popupWindow.getContentView().findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.getHTML(friend.deleteUrl.replace("friends.php?todo=delete&friend=", "pm.php?action=send&uid="), null, new MainActivity.OnHTMLRetrivedListener() {
                    @Override
                    public void onReceived(String html, String url) {
                        Document document = Jsoup.parse(html);
                        MessagesFragment fragment = new MessagesFragment();
                        Conversation conversation = new Conversation();
                        conversation.userName = friend.userName;
                        // The thread id comes from the send_thread_id element's value when
                        // present. Otherwise it comes from the conversation element's
                        // data-thread-id, and with neither the code gives up with a toast.
                        Element e = document.getElementById("send_thread_id");
                        if (e != null)
                            conversation.id = e.attr("value");
                        else if (document.getElementById("conversation") != null)
                            conversation.id = document.getElementById("conversation").attr("data-thread-id");
                        else { // the member's settings allow no message
                            Toast.makeText(activity, R.string.privacy_settings_not_allow_send_message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        conversation.flagUrl = friend.flagURL;
                        // Stripping the same delete prefix leaves only the friend id, 7 in the
                        // example above.
                        conversation.userId = friend.deleteUrl.replace("friends.php?todo=delete&friend=", "");
                        conversation.age = friend.age;
                        conversation.city = friend.city;
                        conversation.isOnline = friend.isOnline;
                        conversation.photo = friend.photo;
                        conversation.userSex = friend.sex;
                        // Paged view path of the thread, built from the id found above.
                        conversation.url = "pm.php?view=paged&thread_id=" + conversation.id;
                        fragment.setConversation(conversation);
                        activity.replaceFragment(fragment);
                    }
                });
                popupWindow.dismiss();
            }
        });
        // Shown centred over this fragment's view. The activity holds one popup, and any earlier
        // one is dismissed before this one replaces it.
        popupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        if (activity.popup != null)
            activity.popup.dismiss();
        activity.popup = popupWindow;
    }

    /**
     * States 0, 1 and 2 colour the all, online or mutual button yellow and the other two white.
     * Any other value changes no colour. Every call clears the search text, which resets the
     * adapter filter through the watcher.
     */
    private void setState(int state) {
        switch (state) {
            case 0:
                all.setTextColor(getResources().getColor(R.color.color_yellow));
                online.setTextColor(Color.WHITE);
                mutual.setTextColor(Color.WHITE);
                break;
            case 1:
                all.setTextColor(Color.WHITE);
                online.setTextColor(getResources().getColor(R.color.color_yellow));
                mutual.setTextColor(Color.WHITE);
                break;
            case 2:
                all.setTextColor(Color.WHITE);
                online.setTextColor(Color.WHITE);
                mutual.setTextColor(getResources().getColor(R.color.color_yellow));
                break;
        }
        search.setText("");
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setHasMutual(boolean hasMutual) {
        this.hasMutual = hasMutual;
    }

    /**
     * Handles every list response, from the initial load and from each tab. It replaces friends
     * and the adapter outright, dropping the previous list.
     */
    @Override
    public void onReceived(String html, String url) {
        friends = FriendsParser.parse(html);
        adapter = new FriendsAdapter(activity, 0, friends, this);
        listView.setAdapter(adapter);
    }
}
