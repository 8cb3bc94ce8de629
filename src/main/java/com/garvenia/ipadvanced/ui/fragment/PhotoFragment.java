/*
 * Shows one photo with its comment thread. Once the activity exists, the photo's page is fetched
 * through the activity, and onPageLoaded parses the comments and description, builds a list header
 * with the full image, and reads the comment form's hidden fields. Those fields, plus userId from
 * the arguments, feed the send button's POST, whose response page goes back through onPageLoaded
 * to refresh the list. setPhoto has to be called before onActivityCreated, because the fetch reads
 * the photo's page URL; with no photo the call throws and only the error toast appears. Tapping an
 * active user's comment opens a popup to view the profile, delete or copy.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garvenia.ipadvanced.controller.parsers.CommentsParser;
import com.garvenia.ipadvanced.model.Comment;
import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.adapter.CommentsAdapter;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PhotoFragment extends BaseFragment {

	/**
	 * The inflated layout is kept across onCreateView calls, so returning to the fragment reuses
	 * the list and its adapter instead of inflating and reloading.
	 */
	private View view;
	private ListView listView;
	private View header;
	private ImageView image;
	private CommentsAdapter adapter;
	private String commentUrl;
	private String pid;
	private String aid;
	/**
	 * Stays null until the arguments are read, so the page is normally fetched only on the first
	 * onActivityCreated; a missing USER_ID argument leaves it null and causes a refetch next time.
	 */
	private String userId = null;
	private EditText commentText;
	private Button sendButton;
	private boolean loading;
	private Photo photo;
	private String description;
	private Drawable drawable = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view can have only one parent, so the cached view is detached from the old container
		// before being returned; if detaching throws, execution falls through and a fresh layout
		// is inflated.
		if (view != null) {
			try {
				if (view.getParent() != null) {
					removeFromParent(view);
				}
				return view;
			} catch (Exception e) {

			}
		}
		view = inflater.inflate(R.layout.fragment_photo, container, false);
		listView = (ListView) view.findViewById(R.id.searchListView);
		commentText = (EditText) view.findViewById(R.id.commentText);
		sendButton = (Button) view.findViewById(R.id.sendButton);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (userId == null) {
			userId = getArguments().getString("USER_ID");
			try {
				activity.getHTML(photo.getPageUrl(), null,
						new MainActivity.OnHTMLRetrivedListener() {

							@Override
							public void onReceived(String html, String url) {
								onPageLoaded(html);

							}
						}, false);
			} catch (Exception e) {
				Toast.makeText(activity,
						activity.getString(R.string.error_loading_photo),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	private void onPageLoaded(String html) {
		try {
			// Any parse failure here, or below, lands in the catch block, which looks for a site
			// warning instead.
			List<Comment> items = CommentsParser.parseComments(html, activity);
			description = CommentsParser.getDescription(html);

			// The header is added only once; reloads after posting a comment would otherwise stack
			// headers, and its description text is set only at this first setup.
			if (listView.getHeaderViewsCount() == 0)
				setupHeader();
			// A new adapter is built on every load, so the list always shows exactly the latest
			// parsed comments.
			adapter = new CommentsAdapter(activity, this, 0, items, listView);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long id) {
					// position 0 is the photo header
					Comment c = adapter.getItem(position - 1);
					if (c.isUserActive)
						showPopupMenu(itemView, c);
				}

			});
			// Runs after the list is built, so a page without a usable comment form still shows
			// its comments and only hides the input row.
			parseCommentForm(html);
		} catch (Exception e) {
			// Pages the site refuses to show carry a warning box; its text is shown and the
			// fragment is left via back, otherwise a generic error appears.
			Elements warnings = Jsoup.parse(html).getElementsByAttributeValue(
					"class", "msg_warn");
			if (warnings.size() > 0) {
				Toast.makeText(activity,
						Html.fromHtml(warnings.get(0).html()).toString(), Toast.LENGTH_SHORT)
						.show();
				activity.onBackPressed();
			} else
				Toast.makeText(activity,
						activity.getString(R.string.error_loading_photo), Toast.LENGTH_SHORT)
						.show();
		}
	}

	private void showPopupMenu(View view, final Comment comment) {
		// The popup covers the whole screen, and a tap on its root area dismisses it.
		final PopupWindow popupWindow = new PopupWindow(activity
				.getLayoutInflater().inflate(R.layout.popup_comment, null),
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// A background drawable is what lets PopupWindow dismiss on outside touches and the back
		// key.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.getContentView().findViewById(R.id.root)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}

				});

		popupWindow.getContentView().findViewById(R.id.view_profile)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.showProfile(comment.userName, comment.userId);
						popupWindow.dismiss();
					}

				});
		// The delete option exists only for comments carrying a delete link; otherwise the whole
		// delete row is hidden.
		if (comment.deleteUrl != null) {
			popupWindow.getContentView().findViewById(R.id.delete)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// The delete link is fetched as a plain page; whatever comes back, the
							// comment is removed from the local list without checking the
							// response.
							activity.getHTML("https://www.interpals.net/"
									+ comment.deleteUrl, null,
									new MainActivity.OnHTMLRetrivedListener() {

										@Override
										public void onReceived(String html,
												String url) {
											Toast.makeText(activity,
													getString(R.string.done),
													Toast.LENGTH_SHORT).show();
											adapter.getItems().remove(comment);
											adapter.notifyDataSetChanged();

										}
									});
							popupWindow.dismiss();
						}

					});
			popupWindow.getContentView().findViewById(R.id.deleteLayout)
					.setVisibility(View.VISIBLE);
		} else
			popupWindow.getContentView().findViewById(R.id.deleteLayout)
					.setVisibility(View.GONE);

		popupWindow.getContentView().findViewById(R.id.copy)
				.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
						// Devices before Honeycomb only have the older text clipboard, so the copy
						// path is split by API level.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity
									.getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(comment.message);
						} else {
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
									.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("IP post",
									comment.message);
							clipboard.setPrimaryClip(clip);
						}
					}

				});
		// The activity holds at most one open popup: after the new one is shown, any earlier one
		// is dismissed and replaced.
		popupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
		if (activity.popup != null) {
			activity.popup.dismiss();
		}
		activity.popup = popupWindow;
	}

	private void parseCommentForm(String html) {
		try {
			// Any missing element throws a NullPointerException, which hides the comment input.
			Element e = Jsoup.parse(html).getElementById("cmtForm");
			commentUrl = e.attr("action");
			pid = e.getElementById("cmtFormpid").attr("value");
			// aid is read by position as the form's fourth child, so a change in the form's
			// element order yields the wrong value or an exception.
			aid = e.child(3).attr("value");
		} catch (Exception e) {
			view.findViewById(R.id.commentLayout).setVisibility(View.GONE);
		}
	}

	private void setupHeader() {
		header = LayoutInflater.from(activity).inflate(R.layout.header_photo,
				null);
		image = (ImageView) header.findViewById(R.id.imageView);
		TextView text = (TextView) header.findViewById(R.id.description);
		text.setText(description);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (listView.getHeight() * 0.9));
		image.setLayoutParams(params);

		Picasso.with(activity).load(photo.getFullUrl()).into(image);

		listView.addHeaderView(header);
		// Wired here so the send button works only after the first successful page load, and is
		// attached once.
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String comment = commentText.getText().toString();
				// The input is cleared and the keyboard hidden before the request, so the typed
				// text exists only in the local string.
				commentText.setText("");
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
				// pid and aid come from parseCommentForm; if that failed they stay null, but the
				// input row is then hidden.
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("todo", "post_comment"));
				params.add(new BasicNameValuePair("pid", pid));
				params.add(new BasicNameValuePair("uid", userId));
				params.add(new BasicNameValuePair("aid", aid));
				params.add(new BasicNameValuePair("msg", comment));
				params.add(new BasicNameValuePair("master", "1"));
				activity.getHTML("https://www.interpals.net/photo.php", params,
						new MainActivity.OnHTMLRetrivedListener() {

							@Override
							public void onReceived(String html, String url) {
								Toast.makeText(activity, R.string.done,
										Toast.LENGTH_SHORT).show();
								// The response is the photo page itself, so re-parsing it
								// refreshes the comment list with the new comment.
								onPageLoaded(html);

							}
						});
			}

		});

		// Tapping the photo header swaps in a full-screen view of the same photo.
		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FullScreenPhotoFragment f = new FullScreenPhotoFragment();
				f.setPhoto(photo);
				activity.replaceFragment(f);
			}

		});

	}

	public void setPhoto(Photo photo) {
		this.photo = photo;
	}

	public void setLoading(boolean b) {
		this.loading = b;
	}

}
