/*
 * Shows one private-message thread: a header with the other user's name (coloured by sex), photo
 * and online status, a list of messages, and a compose box. setConversation must be called before
 * onActivityCreated, which dereferences the conversation. onActivityCreated then requests the
 * thread page with this fragment as listener, and onReceived parses it into the header and a new
 * adapter. sendMessage, loadPage and update change that adapter in place, so they only work once a
 * page has arrived. An unsent draft is saved in shared preferences under the conversation id when
 * the fragment is destroyed, then restored and removed on the next first load.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garvenia.ipadvanced.controller.parsers.MessagesParser;
import com.garvenia.ipadvanced.model.Conversation;
import com.garvenia.ipadvanced.model.Message;
import com.garvenia.ipadvanced.model.NotificationMessage;
import com.garvenia.ipadvanced.model.NotificationUpdate;
import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.model.Profile;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.adapter.MessagesAdapter;
import com.garvenia.ipadvanced.ui.dialog.DialogStickers;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MessagesFragment extends BaseFragment implements MainActivity.OnHTMLRetrivedListener {

	/**
	 * Cached root view, returned again on later onCreateView calls so the inflated widgets and
	 * their state survive re-display.
	 */
	private View view;

	private final int MALE_TEXT_COLOR = Color.parseColor("#3098F2");
	private final int FEMALE_TEXT_COLOR = Color.parseColor("#E843E8");

	private Conversation conversation;

	private Button send;

	private ImageView photo;

	private TextView name;

	private TextView online;

	private ListView list;

	private EditText message;

	private MessagesAdapter adapter;

	private long lastTs;

	private ImageView imageSmile;

	private View top;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A reused view is detached from its old parent before being returned, because a view can
		// have only one parent; the adapter survives too, so onActivityCreated skips reloading.
		if (this.view != null) {
			try {
				if (this.view.getParent() != null)
					removeFromParent(this.view);
				return this.view;
			} catch (Exception e) {
			}
		}
		this.view = inflater.inflate(R.layout.fragment_messages, container, false);
		this.imageSmile = (ImageView) this.view.findViewById(R.id.imageSmile);
		this.imageSmile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogStickers dialogStickers = new DialogStickers();
				dialogStickers.setMessagesFragment(MessagesFragment.this);
				dialogStickers.show(getFragmentManager(), "");
			}
		});
		this.photo = (ImageView) this.view.findViewById(R.id.photo);
		this.name = (TextView) this.view.findViewById(R.id.name);
		this.online = (TextView) this.view.findViewById(R.id.online);
		this.list = (ListView) this.view.findViewById(R.id.searchListView);
		this.list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Message model;
					// When the adapter reports a different count than its message list holds, the
					// list has a leading row before the messages, so position is shifted down by
					// one; a long press on that leading row asks for item -1, and the exception is
					// swallowed.
					if (MessagesFragment.this.adapter.getCount() == MessagesFragment.this.adapter.messages.size()) {
						model = MessagesFragment.this.adapter.getItem(position);
					} else {
						model = MessagesFragment.this.adapter.getItem(position - 1);
					}
					showPopupMenu(model);
				} catch (Exception e) {
				}
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
		this.message = (EditText) this.view.findViewById(R.id.message);
		this.send = (Button) this.view.findViewById(R.id.send);
		this.top = this.view.findViewById(R.id.top);
		return this.view;
	}

	private void showPopupMenu(final Message message) {
		// The popup fills the screen, and tapping its root area dismisses it.
		final PopupWindow popupWindow = new PopupWindow(this.activity.getLayoutInflater().inflate(R.layout.popup_messages, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// A background is set together with outside-touchable so that touches outside the content
		// dismiss the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.getContentView().findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		popupWindow.getContentView().findViewById(R.id.copyToClipboard_layout).setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				// Before Honeycomb only the text clipboard exists; later versions store the text
				// as a labelled ClipData.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) MessagesFragment.this.activity
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(message.message);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) MessagesFragment.this.activity
							.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("IP post", message.message);
					clipboard.setPrimaryClip(clip);
				}
			}
		});
		popupWindow.showAtLocation(this.getView(), Gravity.CENTER, 0, 0);
		// The activity tracks only one popup at a time: any earlier one is closed and this one is
		// stored so the activity can close it later.
		if (this.activity.popup != null) {
			this.activity.popup.dismiss();
		}
		this.activity.popup = popupWindow;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity.setPageTitle(R.string.messages);
		// Setup and loading run only on first creation; a reused fragment keeps its adapter and
		// messages.
		if (this.adapter == null) {
			try {
				this.name.setText(this.conversation.userName);
				// Sex and photo are present only if the conversation arrived with them; otherwise
				// onReceived fills them in from the page.
				if (this.conversation.userSex != null) {
					this.name.setTextColor(this.conversation.userSex == Profile.Sex.MALE ? this.MALE_TEXT_COLOR : this.FEMALE_TEXT_COLOR);
					Picasso.with(this.activity).load(this.conversation.photo.getUrlForSize(Photo.SIZE_180)).into(this.photo);
				}
				this.send.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sendMessage(MessagesFragment.this.message.getText().toString());
					}
				});
				this.top.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MessagesFragment.this.activity.showProfile(MessagesFragment.this.conversation.userName, "");
					}
				});
				// Passing this routes the thread page to onReceived below.
				this.activity.getHTML(this.conversation.url, null, this);
				SharedPreferences prefs = this.activity.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
				// The draft is restored once: its entry is removed right away and is written again
				// only by saveDraftMessage.
				if (prefs.contains(this.conversation.id)) {
					String draft = prefs.getString(this.conversation.id, "");
					prefs.edit().remove(this.conversation.id).commit();
					this.message.setText(draft);
				}
			} catch (Exception e) {
				// Any failure here, including a conversation that was never set, ends in this
				// toast and leaves the fragment without an adapter.
				Toast.makeText(this.activity, this.activity.getString(R.string.error_loading_data), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The text comes from the caller, not necessarily from the box; the keyboard is hidden first,
	 * and the box is cleared only after a successful reply.
	 */
	public void sendMessage(String message) {
		InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.message.getWindowToken(), 0);
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("action", "send_message"));
		pairs.add(new BasicNameValuePair("thread", this.conversation.id));
		pairs.add(new BasicNameValuePair("message", message));
		// The reply is JSON whose body field holds HTML; the first pm_msg element becomes a
		// Message that is appended to the end, and the list scrolls to the last row.
		this.activity.getHTML("https://www.interpals.net/pm.php", pairs, new MainActivity.OnHTMLRetrivedListener() {
			@Override
			public void onReceived(String html, String url) {
				try {
					Document d = Jsoup.parseBodyFragment(new JSONObject(html).getString("body"));
					Message m = new Message(d.getElementsByClass("pm_msg").first(), MessagesFragment.this.conversation.id);
					MessagesFragment.this.adapter.getMessages().add(m);
					MessagesFragment.this.adapter.notifyDataSetChanged();
					MessagesFragment.this.list.smoothScrollToPosition(MessagesFragment.this.adapter.getCount() - 1);
					MessagesFragment.this.message.setText("");
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MessagesFragment.this.activity, MessagesFragment.this.activity.getString(R.string.sending_failed), Toast.LENGTH_LONG).show();
				} catch (NullPointerException e) {
					// A reply without a sent message reloads the thread.
					MessagesFragment.this.activity.getHTML(MessagesFragment.this.conversation.url, null, MessagesFragment.this);
				}
			}
		});
	}

	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}

	@Override
	public void onReceived(String html, String url) {
		try {
			// Header details are parsed only while the sex is unknown: the first child of
			// pm_top_row gives the sex (female if its class contains female, otherwise male), its
			// first child's src gives the photo, and its second child's class gives online.
			if (this.conversation.userSex == null) {
				Document document = Jsoup.parse(html);
				this.conversation.userSex = document.getElementById("pm_top_row").child(0).attr("class").contains("female") ? Profile.Sex.FEMALE : Profile.Sex.MALE;
				this.conversation.photo = new Photo(document.getElementById("pm_top_row").child(0).child(0).attr("src"));
				this.conversation.isOnline = document.getElementById("pm_top_row").child(0).child(1).attr("class").contains("online");
				this.name.setTextColor(this.conversation.userSex == Profile.Sex.MALE ? this.MALE_TEXT_COLOR : this.FEMALE_TEXT_COLOR);
				Picasso.with(this.activity).load(this.conversation.photo.getUrlForSize(Photo.SIZE_180)).into(this.photo);
			}
			List<Message> list;
			// A page carrying the no_messages marker yields an empty list instead of being parsed.
			if (html.contains("class=\"no_messages\"")) {
				list = new ArrayList<Message>();
			} else {
				list = MessagesParser.parse(html);
				// Parsed messages are reversed before display; loadPage reverses its pages the
				// same way so they line up.
				Collections.reverse(list);
			}
			String onlineText = MessagesParser.getLastOnline(html);
			// Empty last-online text is shown as Online, except for names containing inactive user
			// in any letter case, which keep the empty text.
			if (TextUtils.isEmpty(onlineText) && !this.conversation.userName.toLowerCase().contains("inactive user")) {
				onlineText = "Online";
			}
			this.online.setText(onlineText);
			// The adapter is rebuilt on every load with the total page count read from the page
			// and a reference to this fragment.
			this.adapter = new MessagesAdapter(this.activity, list, this, MessagesParser.getTotalPagesCount(html));
			this.list.setAdapter(this.adapter);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this.activity, this.activity.getString(R.string.error_loading_messages), Toast.LENGTH_SHORT).show();
		}
	}

	public void loadPage(final int page) {
		// The page is reversed like the first page and merged into the existing adapter, which must
		// already exist.
		this.activity.getHTML(this.conversation.url + "&page=" + page, null, new MainActivity.OnHTMLRetrivedListener() {
			@Override
			public void onReceived(String html, String url) {
				try {
					List<Message> list = MessagesParser.parse(html);
					Collections.reverse(list);
					MessagesFragment.this.adapter.addPage(page, list, MessagesFragment.this.list);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(MessagesFragment.this.activity, MessagesFragment.this.activity.getString(R.string.error_loading_messages), Toast.LENGTH_SHORT).show();
				}
			}
		}, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The draft is saved on destroy, after the restore in onActivityCreated has removed the
		// previous entry.
		saveDraftMessage();
	}

	/**
	 * Only non-empty text is written, so an empty box leaves no entry; errors such as a missing
	 * view or conversation are ignored.
	 */
	private void saveDraftMessage() {
		try {
			String text = this.message.getText().toString();
			if (!TextUtils.isEmpty(text)) {
				SharedPreferences prefs = this.activity.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
				prefs.edit().putString(this.conversation.id, text).commit();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Turns push notifications for this thread into list rows without refetching first. Each new
	 * message copies the first adapter item as a template and replaces its text, author, photo and
	 * time. It then updates the conversation summary, and after the loop a single reload is
	 * requested if anything was added.
	 */
	public void update(NotificationUpdate updates) {
		Boolean needToReload = false;
		for (int i = 0; i < updates.messages.size(); i++) {
			try {
				NotificationMessage m = updates.messages.get(i);
				// Only messages for this thread count, and one whose timestamp equals the last
				// handled one is skipped as a repeat.
				if (this.conversation.id.equals(m.threadId) && this.lastTs != m.ts) {
					// With no adapter or an empty one this throws, and the catch below drops that
					// notification.
					Message template = this.adapter.getItem(0);
					Message pushed = new Message(template);
					// The plain text has its HTML stripped for display, while messageHtml keeps
					// the raw markup.
					pushed.message = Html.fromHtml(m.text).toString();
					pushed.userName = m.userName;
					pushed.photo = m.photo;
					pushed.messageHtml = m.text;
					// The pattern uses kk, an hour from 1 to 24, and the device's current time
					// zone.
					SimpleDateFormat sdf = new SimpleDateFormat("d MMM yy, kk:mm zzz", Locale.US);
					sdf.setTimeZone(Calendar.getInstance().getTimeZone());
					pushed.when = sdf.format(new Date(m.ts));
					this.adapter.add(pushed);
					this.adapter.notifyDataSetChanged();
					this.list.smoothScrollToPosition(this.adapter.getCount() - 1);
					needToReload = true;
					this.conversation.message = m.text;
					this.conversation.ago = pushed.when;
					this.lastTs = m.ts;
				}
			} catch (Exception e) {
			}
		}
		if (needToReload) {
			// The reload request has no listener, so its response is not applied to this list
			// here.
			this.activity.getHTML(this.conversation.url, null, null);
		}
	}
}
