/*
 * Shows a user's profile page as a ListView: a header built from the parsed profile page, and rows
 * built from wall posts. Both pages are fetched through the activity's getHTML and parsed with
 * Jsoup. For the signed-in account (userName equal to the static ownerUserName), the wall loads
 * first and its parse then starts the profile load. For any other user, the profile loads first
 * and processProfile then starts the wall load. The callbacks share the adapter, profile,
 * profilePhoto, userId and isWallOpen fields. setupListView must therefore create the adapter
 * before either load runs.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.devsmart.android.ui.HorizontalListView;
import com.garvenia.ipadvanced.controller.parsers.ProfileParser;
import com.garvenia.ipadvanced.model.Conversation;
import com.garvenia.ipadvanced.model.LocationItem;
import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.model.Profile;
import com.garvenia.ipadvanced.model.Profile.Sex;
import com.garvenia.ipadvanced.model.Status;
import com.garvenia.ipadvanced.model.WallMessage;
import com.garvenia.ipadvanced.ui.Utils;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.activity.MainActivity.OnHTMLRetrivedListener;
import com.garvenia.ipadvanced.ui.activity.MainActivity.RightMenuState;
import com.garvenia.ipadvanced.ui.activity.MainActivity.Vip;
import com.garvenia.ipadvanced.ui.adapter.PhotoThumbAdapter;
import com.garvenia.ipadvanced.ui.adapter.WallAdapter;
import com.garvenia.ipadvanced.ui.view.InfoBlock;
import com.garvenia.ipadvanced.ui.view.LanguageLevelView;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ProfileFragment extends BaseFragment {

    /**
     * Static, so every instance sees the same value. Comparing it with userName or the parsed
     * profile's user name switches the page into owner mode: owner menu, status editing and
     * wall-first loading. When it is null, processProfile stops after the header and shows an
     * error toast instead of chaining further loads.
     */
    public static String ownerUserName;
    /**
     * Kept across view recreation so onCreateView can hand back the same tree and the loaded
     * header and rows are not rebuilt.
     */
    private View view;
    /**
     * Inflated anew by each setupHeader call and added to the ListView as its header. It stays
     * null until a profile has been processed, and setStatus reads from it.
     */
    private View header;
    private ListView list;
    private WallAdapter adapter;
    /**
     * Null until processProfile gets a non-null result from ProfileParser. createRightMenu
     * dereferences it, so the menu can only be built after a successful parse.
     */
    private Profile profile;
    /**
     * Set in setupHeader from the first entry of the profile's photo list, or built from the
     * header photo URL when that list is empty. It is then passed to onAccountLoaded and into new
     * conversations.
     */
    private Photo profilePhoto;
    /**
     * Tracks whether the info blocks are currently expanded, so the arrow toggles between the
     * expand and collapse animations.
     */
    private boolean isExpanded = false;
    /**
     * May start null when the arguments carry no id. loadWall turns null into an empty string. The
     * wall response's owner field or the profile page's report link later fills it in, and every
     * action request sends it.
     */
    private String userId = null;
    private String userName = null;
    /**
     * Starts true and becomes false when the wall container cannot be parsed or the profile page
     * lacks the wall text area. setupHeader shows the post-to-wall row only while it is true.
     */
    private boolean isWallOpen = true;

    /**
     * Returns the cached view when there is one, detaching it from its old parent first. A View
     * can have only one parent, so adding it again without detaching would throw. If reuse throws
     * anyway, the exception is swallowed and a fresh layout is inflated below.
     */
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
        // Inflated without a parent, so the fragment manager attaches it. The ListView reference
        // is kept for setupListView and processProfile.
        view = inflater.inflate(R.layout.fragment_profile, null);
        list = (ListView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // An empty userName marks a first start. A fragment instance coming back from the back
        // stack keeps its fields, so only the title and the right menu are restored and nothing is
        // fetched again.
        super.onActivityCreated(savedInstanceState);
        if (TextUtils.isEmpty(userName)) {
            if (getArguments() != null) {
                userId = getArguments().getString("USER_ID");
                userName = getArguments().getString("USER_NAME");
                activity.setPageTitle(R.string.profile);
            }
            // The adapter must exist before either load, because loadWall reads its count and item
            // list at once.
            setupListView();
            // The owner loads the wall first and its parse chains to loadProfile. Any other user
            // loads the profile first and processProfile chains to loadWall once the numeric id
            // has been read from the page.
            if (userName.equals(ownerUserName)) {
                loadWall();
            } else {
                loadProfile();
            }
        } else {
            activity.setPageTitle(R.string.profile);
            createRightMenu();
        }
        // Badge checks run on every activation. A name found in both resource arrays gets the
        // tester badge last, after the developer badge.
        String[] developers = activity.getResources().getStringArray(R.array.developersArr);
        if (Arrays.asList(developers).contains(userName)) {
            activity.vipIcon(Vip.DEVELOPER);
        }
        String[] testers = activity.getResources().getStringArray(R.array.testers);
        if (Arrays.asList(testers).contains(userName)) {
            activity.vipIcon(Vip.TESTER);
        }
    }

    /**
     * Fetches one page of the wall, using the number of posts already in the adapter as the
     * offset. For example, with 20 posts loaded the request carries offset "20" and gets the next
     * page. The loading indicator is shown only when nothing is loaded yet, so paging does not
     * cover the list.
     */
    public void loadWall() {
        if (adapter.getCount() == 0) {
            activity.showLoading();
        }
        String url;
        // A null id becomes an empty string so the request still has a value. The response handler
        // treats empty as unknown and reads the id back from the page.
        if (userId == null) {
            userId = "";
        }
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("offset", "" + adapter.getItems().size()));
        params.add(new BasicNameValuePair("id", userId));
        url = "https://www.interpals.net/wall.php";


        Log.e("getting wall", "url = " + url);
        // Any exception in the handler is swallowed, so a response that cannot be parsed leaves
        // the list unchanged.
        activity.getHTML(url, params, new OnHTMLRetrivedListener() {
            @Override
            public void onReceived(String html, String url) {
                Document document = Jsoup.parse(html);
                try {
                    // The owner id is read from the response only when it is still unknown. The
                    // first wall load may run with an empty id; a page without the owner field
                    // leaves it unknown and is still parsed.
                    Element owner = document.getElementsByAttributeValue("name", "owner").first();
                    if ((userId == null || userId.length() == 0) && owner != null) {
                        userId = owner.attr("value");
                    }
                    parseWall(document);
                } catch (Exception e) {
                }
            }
        }, false);
    }

    /**
     * Appends a fetched page to the list, as opposed to the refreshing overload used after
     * posting.
     */
    private void parseWall(Document document) {
        parseWall(document, false);
    }

    /**
     * Builds WallMessage objects from every "wall_post" element inside the first "wall_posts"
     * element. A post whose constructor throws is logged and skipped, and the others are kept. If
     * the container is missing, get(0) throws, and the outer catch marks the wall closed. For the
     * owner it then still starts the profile load, so the page is not left empty. Adapter changes
     * are posted to the UI thread.
     */
    private void parseWall(final Document document, final boolean isUpdating) {
        try {
            Element wall = document.getElementsByClass("wall_posts").get(0);
            final List<WallMessage> messages = new ArrayList<WallMessage>();
            Elements posts = wall.getElementsByClass("wall_post");
            Log.e("PARSE WALL", "" + posts.size());
            for (int i = 0; i < posts.size(); i++) {
                try {
                    messages.add(new WallMessage(posts.get(i)));
                } catch (Exception e) {
                    Log.e("PARSE WALL", "PARSE WALL", e);
                }

            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The total post count is cut from the first "showingx" element's own text,
                    // between "of " and the first period. For example, "Showing 1-10 of 42."
                    // yields 42, which the adapter stores as its total.
                    String totalPostsString = document.getElementsByClass("showingx").get(0).ownText();
                    int totalPosts = Integer.valueOf(totalPostsString.substring(totalPostsString.indexOf("of ") + 3, totalPostsString.indexOf(".")));
                    // First page of a normal load. The owner's flow continues into loadProfile
                    // here, and the loading indicator is hidden later by the profile callback.
                    if (adapter.getItems().size() == 0 && !isUpdating) {
                        adapter.setTotalNumber(totalPosts);
                        adapter.addAll(messages);
                        if (userName.equals(ownerUserName)) {
                            loadProfile();
                        }
                    } else {
                        adapter.setTotalNumber(totalPosts);
                        // A refresh after posting re-fetches the first page. Existing items are
                        // cleared so the refreshed page replaces them instead of being appended
                        // after duplicates.
                        if (isUpdating) {
                            adapter.getItems().clear();
                        }
                        adapter.addAll(messages);
                        activity.hideLoading();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("LOOOOOOL", "PARSE WALL", e);
            isWallOpen = false;
            if (userName.equals(ownerUserName)) {
                loadProfile();
            }
        }
    }

    /**
     * Fetches the profile page by user name. Processing runs on the UI thread because it builds
     * views and sets the adapter, and notifyDataSetChanged then redraws any wall rows already
     * loaded.
     */
    private void loadProfile() {
        activity.getHTML("https://www.interpals.net/" + userName, null, new OnHTMLRetrivedListener() {
            @Override
            public void onReceived(final String html, String url) {
                Log.e("LOOOOOOL", "parsing done");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processProfile(html);
                        adapter.notifyDataSetChanged();
                    }
                });
                activity.hideLoading();
            }
        });
    }

    private void processProfile(String html) {
        Document document = Jsoup.parse(html);
        // A page whose alert bar contains the "does not exist or deleted" text, matched without
        // regard to case, is reported with a toast, and the fragment is left via back navigation.
        Element error = document.getElementById("alert_bar");

        if (error != null && error.html().toLowerCase().contains("This user does not exist or the account has been deleted.".toLowerCase())) {
            Toast.makeText(activity, "This user does not exist or the account has been deleted.", Toast.LENGTH_LONG).show();
            activity.onBackPressed();
        } else {
            // A null parse result stops here silently: no header, no adapter and no menu are set
            // up.
            profile = ProfileParser.parseProfile(html, activity);
            if (profile != null) {
                // Falls back to the requested name when the parser found none, because
                // createRightMenu and the owner checks compare against the profile's user name.
                if (TextUtils.isEmpty(profile.getUserName())) {
                    profile.setUserName(userName);
                }
                Element element = document.getElementById("wall_textarea");
                // A page without the wall text area means posting is not allowed. This is set
                // before setupHeader so the post-to-wall row stays hidden.
                if (element == null) {
                    isWallOpen = false;
                }
                // Header failures are only printed, so the adapter is still attached and the load
                // chain still continues.
                try {
                    setupHeader();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The header has already been added by setupHeader, which older ListView versions
                // require before setAdapter. For the owner, the adapter already holds the first
                // wall page at this point.
                list.setAdapter(adapter);


                // Takes the text after the report link marker up to the next single quote as the
                // numeric id. For example, "...uid=12345'..." gives "12345". This overwrites any
                // id passed in the arguments.
                if (html.contains("/report.php?todo=user&uid=")) {
                    String tmp = html.substring(html.indexOf("/report.php?todo=user&uid=") + 26);
                    userId = tmp.substring(0, tmp.indexOf("'"));
                }
                if (ownerUserName == null || userName == null) {
                    Toast.makeText(activity, getString(R.string.error_loading_data), Toast.LENGTH_SHORT).show();
                } else {
                    // Other users' walls are fetched only now, when the id from the page is
                    // available. For the owner the wall is already loaded, so the account name and
                    // profilePhoto, which setupHeader just set, are reported to the activity
                    // instead.
                    if (!ownerUserName.equals(userName)) {
                        loadWall();
                    } else {
                        activity.onAccountLoaded(this, profile.getUserName(), profilePhoto);
                    }
                }
                createRightMenu();
            }
        }
    }

    /**
     * Builds the right popup menu from the profile's current flags. For other users, it shows
     * bookmark, friend and block labels that reflect whether each action would add or undo.
     * Bookmark and friend get handlers only when the profile is open; block is wired in both
     * cases. The owner sees only the edit entry. Each action rebuilds the whole menu afterwards so
     * the labels follow the flipped flags.
     */
    private void createRightMenu() {
        View view = LayoutInflater.from(activity).inflate(R.layout.right_popup_menu, null);
        final TextView bookmark = (TextView) view.findViewById(R.id.bookmark);
        final TextView add = (TextView) view.findViewById(R.id.addFriend);
        final TextView block = (TextView) view.findViewById(R.id.block);
        final TextView edit = (TextView) view.findViewById(R.id.editprofile);
        if (!profile.getUserName().equals(ownerUserName)) {
            edit.setVisibility(View.GONE);
            bookmark.setText(profile.isBookmarked() ? activity.getString(R.string.unbookmark) : activity.getString(R.string.bookmark));
            add.setText(profile.isFriend() ? activity.getString(R.string.unfriend) : activity.getString(R.string.add_friend));
            block.setText(profile.isBlocked() ? activity.getString(R.string.unblock) : activity.getString(R.string.block));
            if (profile.isProfileOpen()) {
                bookmark.setVisibility(View.VISIBLE);
                add.setVisibility(View.VISIBLE);
                // The flag is flipped and the menu rebuilt before the request is sent. The request
                // has no listener, so the label changes without waiting for the server's reply.
                bookmark.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.menuPopup.dismiss();
                        profile.setBookmarked(!profile.isBookmarked());
                        createRightMenu();
                        if (!profile.isBookmarked()) {
                            activity.getHTML("https://www.interpals.net/bookmarks.php?todo=delete&mark_id=" + userId, null, null);
                        } else {
                            activity.getHTML("https://www.interpals.net/bookmarks.php?todo=new&mark_id=" + userId, null, null);
                        }
                    }
                });
                add.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.menuPopup.dismiss();
                        if (profile.isFriend()) {
                            activity.getHTML("https://www.interpals.net/friends.php?todo=delete&friend=" + userId, null, null);
                            profile.setFriend(!profile.isFriend());
                            createRightMenu();
                        } else {
                            activity.getHTML("https://www.interpals.net/friends.php?todo=add&uid=" + userId, null, new OnHTMLRetrivedListener() {
                                @Override
                                public void onReceived(String html, String url) {
                                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                    Document document = Jsoup.parse(html);
                                    Elements csrf_token = document.getElementsByAttributeValue("name", "csrf_token");
                                    if (csrf_token.size() > 0) {
                                        params.add(new BasicNameValuePair("csrf_token", csrf_token.get(0).val()));
                                    }
                                    params.add(new BasicNameValuePair("uid", userId));
                                    params.add(new BasicNameValuePair("todo", "submit_request"));
                                    params.add(new BasicNameValuePair("msg", ""));
                                    activity.getHTML("https://www.interpals.net/friends.php", params, null);
                                    profile.setFriend(!profile.isFriend());
                                    createRightMenu();
                                }
                            });
                        }
                    }
                });
            }

            // Sends block or unblock depending on the current flag, then flips the flag and
            // rebuilds the menu without waiting for a reply.
            block.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.menuPopup.dismiss();
                    if (profile.isBlocked()) {
                        activity.getHTML("https://www.interpals.net/block.php?todo=unblock&uid=" + userId, null, null);
                    } else {
                        activity.getHTML("https://www.interpals.net/block.php?todo=block&uid=" + userId, null, null);
                    }
                    profile.setBlocked(!profile.isBlocked());
                    createRightMenu();
                }
            });
        } else {
            edit.setVisibility(View.VISIBLE);
            block.setVisibility(View.GONE);
            add.setVisibility(View.GONE);
            bookmark.setVisibility(View.GONE);
            // The owner's only action: open EditProfileFragment and close the menu.
            edit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditProfileFragment fragment = new EditProfileFragment();
                    activity.replaceFragment(fragment);
                    activity.menuPopup.dismiss();
                }
            });
        }

        setupRightMenu(view);
    }

    /**
     * Replaces the activity's menuPopup with a new window on every call, so the activity always
     * shows the latest content. It is focusable so the popup takes input focus while it is open.
     */
    public void setupRightMenu(View view) {
        activity.setRightMenuState(RightMenuState.PROFILE);
        activity.menuPopup = new PopupWindow(activity);
        activity.menuPopup.setContentView(view);
        activity.menuPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        activity.menuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        activity.menuPopup.setFocusable(true);
    }

    /**
     * The adapter starts empty and is attached to the list only in processProfile. Clicks are
     * shifted by one because the header occupies position 0. For example, position 3 opens the
     * popup for item 2. Positions past the last item, such as a footer, are ignored.
     */
    private void setupListView() {
        adapter = new WallAdapter(activity, this, 0, new ArrayList<WallMessage>(), list);
        list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position <= adapter.getItems().size()) {
                    WallMessage m = adapter.getItem(position - 1);
                    showPopupMenu(view, m);
                }
            }
        });
    }

    /**
     * Inflates a new header and fills it from profile: photo, name and age, locations, flag, sex,
     * join date, status, online state, info blocks, languages, photo strip, and album, friend and
     * note counts. It also sets profilePhoto, which processProfile relies on right after this
     * returns.
     */
    private void setupHeader() {
        activity.setPageTitle(R.string.profile);
        header = activity.getLayoutInflater().inflate(R.layout.header_profile, null);
        ImageView photo = (ImageView) header.findViewById(R.id.photo);
        Picasso.with(activity).load(profile.getPhotoUrl()).placeholder(R.drawable.profile_placeholder).into(photo);
        // Opens the album holding the profile photo. The album id is whatever follows "aid=" in
        // the page URL; for example, "...aid=77" gives "77". A null page URL, or one without
        // "aid", does nothing.
        photo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUrl = profilePhoto.getPageUrl();
                if (pageUrl != null) {
                    if (pageUrl.contains("aid")) {
                        String aid = pageUrl.substring(pageUrl.indexOf("aid=") + 4);
                        String albumUrl = "https://www.interpals.net/album.php?aid=" + aid;
                        AlbumFragment fragment = new AlbumFragment();
                        fragment.setAlbumId(aid);
                        Bundle arguments = new Bundle();
                        arguments.putString("ALBUM_URL", albumUrl);
                        arguments.putString("USER_ID", userId);
                        arguments.putString("PHOTO_URL", profilePhoto.getFullUrl());
                        fragment.setArguments(arguments);
                        activity.replaceFragment(fragment);
                    }
                }
            }
        });

        TextView nameAge = (TextView) header.findViewById(R.id.nameAge);
        nameAge.setText(profile.getName() + ", " + profile.getAge() + " y.o.");
        TextView location = (TextView) header.findViewById(R.id.location);
        location.setText(buildLocationsString(profile.getLocations()));
        ImageView flag = (ImageView) header.findViewById(R.id.flag);
        // The flag image uses the country code taken from the location links. When no location has
        // a country link, the code is null and is formatted into the URL as the text "null".
        Picasso.with(activity).load(String.format("http://eu.ipstatic.net/images/flags/iso/64/%s.png", getCountryCode(profile.getLocations()))).into(flag);
        ImageView sex = (ImageView) header.findViewById(R.id.sex);
        sex.setImageResource(profile.getSex() == Sex.MALE ? R.drawable.male : R.drawable.female);
        TextView joined = (TextView) header.findViewById(R.id.joined);
        joined.setText(profile.getJoinedAndUpdated());
        final TextView status = (TextView) header.findViewById(R.id.status);
        status.setText(profile.getStatus().toString());
        // Status editing is wired only when the displayed profile is the signed-in account.
        if (ownerUserName != null && profile.getUserName() != null && ownerUserName.equals(profile.getUserName())) {
            status.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A full-width dialog pinned to the top, reusing the reply layout. Tapping its
                    // root backdrop dismisses it, and the text field is limited to one line.
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(activity.getLayoutInflater().inflate(R.layout.popup_reply, null));

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = dialog.getWindow();
                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.gravity = Gravity.TOP;
                    window.setAttributes(lp);

                    dialog.findViewById(R.id.root).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    final EditText messageText = (EditText) dialog.findViewById(R.id.editText);
                    messageText.setLines(1);
                    messageText.setMaxLines(1);
                    Button button = (Button) dialog.findViewById(R.id.button);
                    button.setText("Save");
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String msg = messageText.getText().toString();
                            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                            params.add(new BasicNameValuePair("todo", "save"));
                            params.add(new BasicNameValuePair("status_msg", msg));
                            activity.getHTML("https://www.interpals.net/async/status.php", params, new OnHTMLRetrivedListener() {
                                @Override
                                public void onReceived(String html, String url) {
                                    Toast.makeText(activity, R.string.done, Toast.LENGTH_SHORT).show();
                                    Status s = new Status();
                                    s.statusText = msg;
                                    profile.setStatus(s);
                                    status.setText(msg);
                                }
                            });
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // Closes any wall-post popup still registered on the activity so it does not
                    // stay above the dialog.
                    if (activity.popup != null) {
                        activity.popup.dismiss();
                    }
                }
            });
        }
        // The send-message button appears only when the profile page gave a message URL.
        if (TextUtils.isEmpty(profile.getMessageUrl())) {
            header.findViewById(R.id.sendMessage).setVisibility(View.GONE);
        } else {
            header.findViewById(R.id.sendMessage).setVisibility(View.VISIBLE);
            header.findViewById(R.id.sendMessage).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the conversation for this user. The thread id comes from the hidden
                    // send_thread_id field, or else from the conversation element's
                    // data-thread-id. If neither element exists, or the profile has no locations,
                    // the lookup throws and the catch shows the privacy-settings toast.
                    activity.getHTML(profile.getMessageUrl(), null, new OnHTMLRetrivedListener() {
                        @Override
                        public void onReceived(String html, String url) {
                            try {
                                Document document = Jsoup.parse(html);
                                MessagesFragment fragment = new MessagesFragment();
                                Conversation conversation = new Conversation();
                                conversation.userName = userName;

                                Element e = document.getElementById("send_thread_id");
                                if (e != null) {
                                    conversation.id = e.attr("value");
                                } else {
                                    conversation.id = document.getElementById("conversation").attr("data-thread-id");
                                }

                                conversation.flagUrl = String.format("http://eu.ipstatic.net/images/flags/iso/64/%s.png", getCountryCode(profile.getLocations()));
                                // The user id is the message URL with its send prefix removed. For
                                // example, "pm.php?action=send&uid=123" gives "123".
                                conversation.userId = profile.getMessageUrl().replace("pm.php?action=send&uid=", "");
                                conversation.age = "" + profile.getAge();
                                conversation.city = profile.getLocations().get(0).caption;
                                conversation.isOnline = profile.isOnline();
                                conversation.photo = profilePhoto;
                                conversation.userSex = profile.getSex();
                                conversation.url = "pm.php?view=paged&thread_id=" + conversation.id;
                                fragment.setConversation(conversation);
                                activity.replaceFragment(fragment);
                            } catch (Exception e) {
                                Toast.makeText(activity, R.string.privacy_settings_not_allow_send_message, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }

        TextView online = (TextView) header.findViewById(R.id.online);

        ImageView onlineImage = (ImageView) header.findViewById(R.id.onlineImage);

        // A null offline text means the user is online now, shown in green with the "on" icon.
        // Otherwise the offline text is shown in gray.
        String onlineText = profile.getOfflineText();
        if (onlineText == null) {
            online.setTextColor(Color.GREEN);
            online.setText(R.string.online_now);
            onlineImage.setImageResource(R.drawable.on);
        } else {
            online.setTextColor(Color.GRAY);
            online.setText(onlineText);
            onlineImage.setImageResource(R.drawable.off);
        }

        // Posts to this profile's wall using the owner id and user name. The response is a wall
        // page: it fills userId when still unknown, and parseWall with the refresh flag replaces
        // the list with the refreshed first page.
        header.findViewById(R.id.postToWall).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(activity.getLayoutInflater().inflate(R.layout.popup_reply, null));

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.TOP;
                window.setAttributes(lp);

                dialog.findViewById(R.id.root).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                final EditText messageText = (EditText) dialog.findViewById(R.id.editText);
                dialog.findViewById(R.id.button).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String msg = messageText.getText().toString();
                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        params.add(new BasicNameValuePair("action", "post"));
                        params.add(new BasicNameValuePair("owner", userId));
                        params.add(new BasicNameValuePair("owner_u", profile.getUserName()));
                        params.add(new BasicNameValuePair("message", msg));
                        activity.getHTML("https://www.interpals.net/wall.php", params, new OnHTMLRetrivedListener() {
                            @Override
                            public void onReceived(String html, String url) {
                                Toast.makeText(activity, R.string.done, Toast.LENGTH_SHORT).show();
                                Document document = Jsoup.parse(html);
                                if (userId == null || userId.length() == 0) {
                                    // Unlike loadWall, this reads the owner field with get(0) and
                                    // so expects it to be present in the response.
                                    userId = document.getElementsByAttributeValue("name", "owner").get(0).attr("value");
                                }
                                parseWall(document, true);
                            }
                        });
                        dialog.dismiss();
                    }
                });
                dialog.show();
                if (activity.popup != null) {
                    activity.popup.dismiss();
                }
            }
        });


        // Only info blocks with at least one entry get a view. Empty or null blocks are skipped.
        final LinearLayout infoBlocks = (LinearLayout) header.findViewById(R.id.infoBlocks);
        for (int i = 0; i < profile.getInfoBlocks().size(); i++) {
            if (profile.getInfoBlocks().get(i).profileInfo != null && profile.getInfoBlocks().get(i).profileInfo.size() > 0) {
                InfoBlock block = new InfoBlock(activity, profile.getInfoBlocks().get(i));
                infoBlocks.addView(block, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        infoBlocks.addView(new View(activity));
        final Animation expand = AnimationUtils.loadAnimation(activity, R.anim.rotate_180);
        final Animation collapse = AnimationUtils.loadAnimation(activity, R.anim.rotate_0);
        final View expandImage = header.findViewById(R.id.expand);
        // Toggles between the expanded and collapsed states using the shared isExpanded flag. The
        // arrow's rotation animation matches the new state.
        expandImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isExpanded) {
                    isExpanded = false;
                    expandImage.startAnimation(collapse);
                    Utils.collapse(infoBlocks);
                } else {
                    expandImage.startAnimation(expand);
                    Utils.expand(infoBlocks);
                    isExpanded = true;
                }
            }
        });

        LinearLayout speaks = (LinearLayout) header.findViewById(R.id.speaks);
        LinearLayout learning = (LinearLayout) header.findViewById(R.id.learning);

        // The whole languages section is hidden only when both the spoken and learning lists are
        // empty.
        if (profile.getLanguagesLearning().size() == 0 &&
                profile.getLanguagesSpeaks().size() == 0) {
            header.findViewById(R.id.languages).setVisibility(View.GONE);
        } else {
            header.findViewById(R.id.languages).setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < profile.getLanguagesSpeaks().size(); i++) {
            speaks.addView(new LanguageLevelView(activity, profile.getLanguagesSpeaks().get(i)), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        for (int i = 0; i < profile.getLanguagesLearning().size(); i++) {
            learning.addView(new LanguageLevelView(activity, profile.getLanguagesLearning().get(i)), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (!TextUtils.isEmpty(profile.getLookingFor())) {
            TextView lf = (TextView) header.findViewById(R.id.lookingFor);
            lf.setText(Html.fromHtml(profile.getLookingFor()));
        }


        // isWallOpen has already been settled by processProfile before this method runs, so the
        // row reflects the current page.
        if (isWallOpen) {
            header.findViewById(R.id.postToWallLayout).setVisibility(View.VISIBLE);
        }

        HorizontalListView listView = (HorizontalListView) header.findViewById(R.id.listView1);
        // The strip is registered with the sliding menu, and sliding is turned off from touch down
        // until up or cancel. This way, horizontal swipes scroll the photos instead of opening the
        // menu. Returning false leaves the touch for the list itself to handle.
        activity.getSlidingMenu().addIgnoredView(listView);
        List<Photo> photos = profile.getPhotos();
        // The first photo is the profile photo. It becomes profilePhoto and is removed from the
        // list given to the strip, so it does not appear twice. With no photos, the header's
        // picture becomes profilePhoto, with no page to open.
        if (photos.size() > 0) {
            profilePhoto = photos.get(0);
            photos.remove(0);
        } else {
            profilePhoto = new Photo(profile.getPhotoUrl());
        }
        listView.setAdapter(new PhotoThumbAdapter(activity, 0, photos, listView));
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    activity.getSlidingMenu().setSlidingEnabled(false);
                    Log.e("lolo", "disabled");
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    activity.getSlidingMenu().setSlidingEnabled(true);
                    Log.e("lolo", "enabled");
                }
                return false;
            }
        });
        // Same album navigation as the header photo, for the tapped thumbnail. The item's page URL
        // is expected to be non-null here.
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String pageUrl = ((Photo) parent.getItemAtPosition(position)).getPageUrl();
                if (pageUrl.contains("aid")) {
                    String aid = pageUrl.substring(pageUrl.indexOf("aid=") + 4);
                    String albumUrl = "https://www.interpals.net/album.php?aid=" + aid;
                    AlbumFragment fragment = new AlbumFragment();
                    fragment.setAlbumId(aid);
                    Bundle arguments = new Bundle();
                    arguments.putString("ALBUM_URL", albumUrl);
                    arguments.putString("USER_ID", userId);
                    arguments.putString("PHOTO_URL", ((Photo) parent.getItemAtPosition(position)).getFullUrl());
                    fragment.setArguments(arguments);
                    activity.replaceFragment(fragment);
                }
            }
        });

        // A null album count hides the albums row. Otherwise the row shows the count and opens the
        // album list for this user.
        if (profile.getAlbums() != null) {
            TextView albums = (TextView) header.findViewById(R.id.albumsText);
            albums.setText(profile.getAlbums());
            header.findViewById(R.id.albumsLayout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlbumsFragment fragment = new AlbumsFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("USER_NAME", userName);
                    arguments.putString("USER_ID", userId);
                    fragment.setArguments(arguments);
                    activity.replaceFragment(fragment);
                }
            });
        } else {
            header.findViewById(R.id.albumsLayout).setVisibility(View.GONE);
        }


        // The friends row opens FriendsFragment and tells it whether mutual friends exist. Without
        // a friend count, both the friends and mutual rows are hidden.
        if (profile.getFriends() != null) {
            TextView friends = (TextView) header.findViewById(R.id.friendsText);
            friends.setText(profile.getFriends());
            header.findViewById(R.id.friendsLayout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FriendsFragment friendsFragment = new FriendsFragment();
                    friendsFragment.setUserId(userId);
                    friendsFragment.setUserName(userName);
                    friendsFragment.setHasMutual(profile.getMutualFriends() != null);
                    activity.replaceFragment(friendsFragment);
                }
            });
            if (profile.getMutualFriends() != null) {
                TextView mutual = (TextView) header.findViewById(R.id.mutualText);
                mutual.setText(profile.getMutualFriends());
            } else {
                header.findViewById(R.id.mutualLayout).setVisibility(View.GONE);
            }
        } else {
            header.findViewById(R.id.friendsLayout).setVisibility(View.GONE);
            header.findViewById(R.id.mutualLayout).setVisibility(View.GONE);
        }

        // Mutual friends are applied again regardless of the friend count. A null value hides the
        // row, and a non-null value sets the same text again.
        if (profile.getMutualFriends() != null) {
            TextView mutual = (TextView) header.findViewById(R.id.mutualText);
            mutual.setText(profile.getMutualFriends());
        } else {
            header.findViewById(R.id.mutualLayout).setVisibility(View.GONE);
        }


        // A null notes value hides the notes row. Otherwise the row shows the value and opens
        // NotesFragment for this user.
        if (profile.getNotes() != null) {
            TextView notes = (TextView) header.findViewById(R.id.notesText);
            notes.setText(profile.getNotes());
            header.findViewById(R.id.notesLayout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotesFragment notesFragment = new NotesFragment();
                    notesFragment.setUserId(userId);
                    notesFragment.setUserName(userName);
                    activity.replaceFragment(notesFragment);
                }
            });
        } else {
            header.findViewById(R.id.notesLayout).setVisibility(View.GONE);
        }

        // Each call adds another header view to the list, so this method is meant to run once per
        // profile load.
        list.addHeaderView(header);
    }

    /**
     * Scans every location and keeps the text after "country/" from the last link that contains
     * it. For example, ".../country/de" gives "de". It returns null when no location has such a
     * link.
     */
    private String getCountryCode(List<LocationItem> locations) {
        String result = null;
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i).url.contains("country/")) {
                result = locations.get(i).url.substring(locations.get(i).url.indexOf("country/") + 8);
            }
        }
        return result;
    }

    /**
     * Joins the location captions with ", " and no trailing separator. For example, captions A, B
     * give "A, B". An empty list gives an empty string.
     */
    private String buildLocationsString(List<LocationItem> locations) {
        String result = "";
        for (int i = 0; i < locations.size(); i++) {
            result += locations.get(i).caption;
            if (i != locations.size() - 1) {
                result += ", ";
            }
        }
        return result;
    }

    /**
     * Full-screen popup of actions for one wall post. A background drawable is set so touches
     * outside can dismiss it. The active-user section is hidden for inactive authors, and delete
     * appears only when the post has a delete URL.
     */
    private void showPopupMenu(View v, final WallMessage message) {
        final PopupWindow popupWindow = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.popup_wall_post, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        if (!message.isUserActive) {
            popupWindow.getContentView().findViewById(R.id.activeUserLayout).setVisibility(View.GONE);
        }
        popupWindow.getContentView().findViewById(R.id.root).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow.getContentView().findViewById(R.id.view_profile).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.showProfile(message.userName, message.userId);
                popupWindow.dismiss();
            }
        });
        if (message.deleteUrl != null) {
            popupWindow.getContentView().findViewById(R.id.delete).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // After the delete request returns, the post is removed locally and the
                    // adapter's total drops by one so the paging count stays consistent.
                    activity.getHTML("https://www.interpals.net/" + message.deleteUrl, null, new OnHTMLRetrivedListener() {
                        @Override
                        public void onReceived(String html, String url) {
                            Toast.makeText(activity, R.string.done, Toast.LENGTH_SHORT).show();
                            adapter.getItems().remove(message);
                            adapter.setTotalNumber(adapter.getTotalNumber() - 1);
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
        popupWindow.getContentView().findViewById(R.id.reply).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(activity.getLayoutInflater().inflate(R.layout.popup_reply, null));

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.TOP;
                window.setAttributes(lp);

                dialog.findViewById(R.id.root).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                final EditText messageText = (EditText) dialog.findViewById(R.id.editText);
                // A reply is posted to the author's wall, using the post's user id and name, not
                // to the profile being viewed. The list here is not refreshed.
                dialog.findViewById(R.id.button).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String msg = messageText.getText().toString();
                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        params.add(new BasicNameValuePair("action", "post"));
                        params.add(new BasicNameValuePair("owner", message.userId));
                        params.add(new BasicNameValuePair("owner_u", message.userName));
                        params.add(new BasicNameValuePair("message", msg));
                        activity.getHTML("https://www.interpals.net/wall.php", params, new OnHTMLRetrivedListener() {
                            @Override
                            public void onReceived(String html, String url) {
                                Toast.makeText(activity, R.string.done, Toast.LENGTH_SHORT).show();
                            }
                        });
                        dialog.dismiss();
                    }
                });
                dialog.show();
                if (activity.popup != null) {
                    activity.popup.dismiss();
                }
            }
        });
        popupWindow.getContentView().findViewById(R.id.copy).setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Below Honeycomb, the text-only clipboard service is used. Newer versions get a
                // ClipData with the post's text.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                    clipboard.setText(message.message);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("IP post", message.message);
                    clipboard.setPrimaryClip(clip);
                }
            }
        });
        // Shown centered over the fragment's view. Any earlier popup is dismissed and this one is
        // stored on the activity, so later dialogs can close it.
        popupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        if (activity.popup != null) {
            activity.popup.dismiss();
        }
        activity.popup = popupWindow;
    }

    /**
     * Updates the status text in the current header. It needs setupHeader to have run, because
     * header is null before that.
     */
    public void setStatus(String msg) {
        TextView status = (TextView) header.findViewById(R.id.status);
        status.setText(msg);
    }

}
