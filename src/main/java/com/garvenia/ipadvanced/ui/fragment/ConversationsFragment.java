/*
 * Lists message threads with three filter buttons (all, new, online), a username search box, paged
 * loading, and a long-press popup to view a profile or delete a thread. Every listing request goes
 * through showConversations(params), which uses this fragment as the listener. That request's
 * query stays in the params field, and onReceived parses the first page and the total page count
 * into a fresh ConversationsAdapter. loadPage fetches a later page by adding a page entry to the
 * stored query and handing the parsed rows to the adapter's addPage. init wires the listeners and
 * loads the unfiltered list, both on first creation and from update when new messages arrive.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.garvenia.ipadvanced.controller.LeftDrawableOnTouchListener;
import com.garvenia.ipadvanced.controller.parsers.ConversationsParser;
import com.garvenia.ipadvanced.model.Conversation;
import com.garvenia.ipadvanced.model.NotificationUpdate;
import com.garvenia.ipadvanced.ui.activity.MainActivity.OnHTMLRetrivedListener;
import com.garvenia.ipadvanced.ui.adapter.ConversationsAdapter;
import com.lopei_soft.advancedip.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ConversationsFragment extends BaseFragment implements
		OnClickListener, OnHTMLRetrivedListener {

	/**
	 * These are the three filter buttons; the active one is drawn yellow and the others white.
	 */
	private Button all, newW, online;
	private View view;
	private EditText search;
	private ListView listView;
	private ConversationsAdapter adapter;
	private ArrayList<BasicNameValuePair> params;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A kept view is detached and reused, so the fields found below stay valid and the list
		// state survives.
		if (view != null) {
			try {
				if (view.getParent() != null) {
					removeFromParent(view);
				}
				return view;
			} catch (Exception e) {
			}
		}
		view = inflater.inflate(R.layout.fragment_conversations, container,
				false);

		search = (EditText) view.findViewById(R.id.search);

		all = (Button) view.findViewById(R.id.buttonAll);
		newW = (Button) view.findViewById(R.id.buttonNew);
		online = (Button) view.findViewById(R.id.buttonOnline);

		listView = (ListView) view.findViewById(R.id.searchListView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity.setPageTitle(R.string.messages);

		// A fresh load runs when no query was built or no reply has arrived yet; otherwise the
		// kept adapter just redraws, for example to show a thread marked as read after returning
		// from it.
		if (params == null || params.size() == 0 || adapter == null)
			init();
		else
			adapter.notifyDataSetChanged();
	}

	private void init() {
		// Tapping the search field's left drawable runs the search, and the event becomes a cancel
		// so the field does not also treat it as a normal touch.
		search.setOnTouchListener(new LeftDrawableOnTouchListener(search) {
			@Override
			public boolean onDrawableTouch(final MotionEvent event) {
				searchByName(search.getText().toString());
				event.setAction(MotionEvent.ACTION_CANCEL);
				return false;
			}
		});
		search.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action starts a search; returning false for other
				// actions leaves them to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchByName(search.getText().toString());
					handled = true;
				}

				return handled;
			}
		});
		all.setOnClickListener(this);
		newW.setOnClickListener(this);
		online.setOnClickListener(this);

		// Starts on the unfiltered list with the "all" button highlighted.
		showConversations("");
		newW.setTextColor(Color.WHITE);
		online.setTextColor(Color.WHITE);
		all.setTextColor(getResources().getColor(R.color.color_yellow));

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions at or past the item count belong to an extra row after the items, so
				// they are ignored; returning true consumes the long press in both cases.
				if (position < adapter.getItems().size()) // not the loading row
					showPopupMenu(adapter.getItem(position));
				return true;

			}
		});
	}

	private void searchByName(String userName) {
		all.setTextColor(Color.WHITE);
		newW.setTextColor(Color.WHITE);
		online.setTextColor(Color.WHITE);
		// An empty query falls back to the unfiltered list, exactly like pressing "all". A
		// non-empty query filters by username and leaves every button white.
		if (TextUtils.isEmpty(userName)) {
			showConversations("");
			all.setTextColor(getResources().getColor(R.color.color_yellow));
		} else {
			params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("view", "paged"));
			params.add(new BasicNameValuePair("filter", "username"));
			params.add(new BasicNameValuePair("filter_value", userName));
			showConversations(params);
		}

		// The keyboard is hidden after either branch.
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		all.setTextColor(Color.WHITE);
		newW.setTextColor(Color.WHITE);
		online.setTextColor(Color.WHITE);

		// Buttons are matched by identity. A click from any other view leaves all three white and
		// loads nothing.
		if (v == all) {
			showConversations("");
			all.setTextColor(getResources().getColor(R.color.color_yellow));
		} else if (v == online) {
			showConversations("online");
			online.setTextColor(getResources().getColor(R.color.color_yellow));
		} else if (v == newW) {
			showConversations("new");
			newW.setTextColor(getResources().getColor(R.color.color_yellow));
		}
	}

	/**
	 * Builds the base query for one filter value, where "" means no filter, and replaces the
	 * stored params that loadPage later extends.
	 */
	private void showConversations(String filter) {
		params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("view", "paged"));
		params.add(new BasicNameValuePair("filter", filter));
		showConversations(params);
	}

	@Override
	public void onReceived(String html, String url) {
		// Only the first page is parsed here, and the total page count is passed to the new
		// adapter with it.
		List<Conversation> conversations = ConversationsParser.parse(html);
		int totalPages = ConversationsParser.getTotalPagesCount(html);

		adapter = new ConversationsAdapter(activity, this, conversations,
				totalPages);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position >= adapter.getItems().size()) return; // the loading row
				MessagesFragment fragment = new MessagesFragment();
				Conversation conversation = adapter.getItem(position);
				// The thread's new mark is cleared locally only when ownPhoto is null; the list
				// then redraws before the messages screen replaces this one.
				if (conversation.ownPhoto == null) {
					conversation.isNew = false;
				}
				adapter.notifyDataSetChanged();
				fragment.setConversation(conversation);
				activity.replaceFragment(fragment);
			}
		});
	}

	public void loadPage(final int page) {
		if (params != null) {
			// The page entry is appended to the shared query and removed when the reply arrives,
			// which restores the base query. For example, [view, filter] is sent as [view, filter,
			// page=3].
			params.add(new BasicNameValuePair("page", page + ""));
			activity.getHTML("https://www.interpals.net/pm.php", params,
					new OnHTMLRetrivedListener() {
						@Override
						public void onReceived(String html, String url) {
							List<Conversation> conversations = ConversationsParser
									.parse(html);
							// The parsed rows go to the adapter together with their page number.
							adapter.addPage(page, conversations);
							params.remove(params.size() - 1);
						}
					}, false);
		}
	}

	private void showPopupMenu(final Conversation conversation) {
		final PopupWindow popupWindow = new PopupWindow(activity
				.getLayoutInflater().inflate(R.layout.popup_conversation, null),
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);

		popupWindow.getContentView().findViewById(R.id.root)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});

		// Threads whose user name is "inactive user", in any case, hide the view-profile option.
		if (conversation.userName.equalsIgnoreCase("inactive user")) {
			popupWindow.getContentView().findViewById(R.id.viewProfile_layout)
					.setVisibility(View.GONE);
		} else {
			popupWindow.getContentView().findViewById(R.id.view_profile)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.showProfile(conversation.userName,
									conversation.userId);
							popupWindow.dismiss();
						}
					});
		}

		// Delete is offered only when the thread has an id.
		if (conversation.id != null) {
			popupWindow.getContentView().findViewById(R.id.delete)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A local list is used, so the delete request leaves the stored
							// listing query untouched.
							ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							params.add(new BasicNameValuePair("action",
									"delete_thread"));
							params.add(new BasicNameValuePair("thread",
									conversation.id));
							params.add(new BasicNameValuePair("block_user", "0"));

							activity.getHTML("https://www.interpals.net/pm.php",
									params, new OnHTMLRetrivedListener() {
										@Override
										public void onReceived(String html,
												String url) {
											Toast.makeText(activity, "Done",
													Toast.LENGTH_SHORT).show();
											// The thread is removed locally and the list redraws,
											// without a refetch.
											adapter.getItems().remove(
													conversation);
											adapter.notifyDataSetChanged();
										}
									});
							popupWindow.dismiss();
						}
					});
			popupWindow.getContentView().findViewById(R.id.deleteLayout)
					.setVisibility(View.VISIBLE);
		} else {
			popupWindow.getContentView().findViewById(R.id.deleteLayout)
					.setVisibility(View.GONE);
		}

		popupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
		// As in the other popups, the activity keeps one open popup, and the older one is
		// dismissed after this one shows.
		if (activity.popup != null) {
			activity.popup.dismiss();
		}
		activity.popup = popupWindow;
	}

	/**
	 * All listing requests funnel through here, and the reply goes to onReceived.
	 */
	private void showConversations(ArrayList<BasicNameValuePair> params) {
		activity.getHTML("https://www.interpals.net/pm.php", params, this);
	}

	public void update(NotificationUpdate update) {
		// Any update carrying at least one message reruns init. That reloads the unfiltered list,
		// drops any search filter, resets the highlight to "all" and re-registers the listeners.
		if (update.messages != null && update.messages.size() > 0) {
			init();
		}
	}

}
