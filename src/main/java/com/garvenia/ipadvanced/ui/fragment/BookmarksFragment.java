/*
 * Shows the signed-in user's bookmarked users in a list, with a popup to view a profile or remove
 * a bookmark. On the first activity creation it asks the activity to fetch the bookmarks page.
 * onReceived then parses the HTML into Friend items that back a new BookmarksAdapter. Tapping a
 * row opens a popup for that friend. Removing a bookmark requests the friend's delete link, and
 * when the reply arrives the friend is dropped from the adapter's items and the list redraws. The
 * inflated view is kept across recreations, so the loaded list survives a return to this fragment.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.garvenia.ipadvanced.controller.parsers.FriendsParser;
import com.garvenia.ipadvanced.model.Friend;
import com.garvenia.ipadvanced.ui.activity.MainActivity.OnHTMLRetrivedListener;
import com.garvenia.ipadvanced.ui.adapter.BookmarksAdapter;
import com.lopei_soft.advancedip.R;

import java.util.List;

public class BookmarksFragment extends BaseFragment implements OnHTMLRetrivedListener {

	private ListView listView;
	private View view;
	private String userName;
	private List<Friend> friends;
	private BookmarksAdapter adapter;
	private boolean hasMutual = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view kept from an earlier onCreateView is detached from its old parent and reused, so
		// the list and adapter come back without a reload.
		if (view != null) {
			try {
				if (view.getParent() != null) {
					removeFromParent(view);
				}
				return view;
			} catch (Exception e) {
			}
		}
		view = inflater.inflate(R.layout.fragment_bookmarks, container, false);
		listView = (ListView) view.findViewById(R.id.searchListView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity.setPageTitle(R.string.bookmarks);

		// adapter stays null until the first onReceived, so a reused view skips both the refetch
		// and re-registering the click listener.
		if (adapter == null) {
			// The fragment is passed as the listener, so the reply lands in onReceived below.
			activity.getHTML("https://www.interpals.net/app/bookmarks",
					null, this);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Rows exist only after onReceived has set the adapter, so adapter is non-null
					// here.
					showPopupMenu(adapter.getItem(position));
				}
			});
		}
	}

	private void showPopupMenu(final Friend friend) {
		// The popup fills the screen, and its root view acts as a backdrop whose click dismisses
		// it.
		final PopupWindow popupWindow = new PopupWindow(activity
				.getLayoutInflater().inflate(R.layout.popup_bookmarks, null),
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// An empty background drawable is set together with outside-touchable so that touches
		// outside the content dismiss the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);

		popupWindow.getContentView().findViewById(R.id.root)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});

		popupWindow.getContentView().findViewById(R.id.view_profile)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.showProfile(friend.userName, "");
						popupWindow.dismiss();
					}
				});

		// The delete option is wired and shown only when the parser found a delete link for this
		// friend; otherwise its row is hidden.
		if (friend.deleteUrl != null) {
			popupWindow.getContentView().findViewById(R.id.delete)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// deleteUrl is relative and is appended to the site root.
							activity.getHTML("https://www.interpals.net/"
									+ friend.deleteUrl, null,
									new OnHTMLRetrivedListener() {
										@Override
										public void onReceived(String html,
												String url) {
											Toast.makeText(activity,
													getString(R.string.done),
													Toast.LENGTH_SHORT).show();
											// The friend is removed from the adapter's items
											// locally and the list redraws, without refetching the
											// page.
											adapter.getItems().remove(friend);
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
		// The activity tracks one open popup, and the previous one is dismissed once this one is
		// shown, so at most one stays open.
		if (activity.popup != null) {
			activity.popup.dismiss();
		}
		activity.popup = popupWindow;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public void onReceived(String html, String url) {
		// Each reply replaces both the item list and the adapter.
		friends = FriendsParser.parseBookmarks(html);
		adapter = new BookmarksAdapter(activity, 0, friends, this);
		listView.setAdapter(adapter);
	}

}
