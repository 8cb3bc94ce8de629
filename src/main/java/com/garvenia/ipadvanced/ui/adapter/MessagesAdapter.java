/*
 * Renders a conversation as a list, prepending older pages on demand. While pages remain, row 0 is
 * a loading row whose display asks the fragment for the next page. The fragment then calls
 * addPage, which puts that page in front of messages and keeps the user's place in the list. Each
 * message row is aligned left or right depending on whether its sender equals
 * MainActivity.userName. The HTML body is parsed for images and links, which are shown as tappable
 * views under the text. getCount, getView and addPage all use pagesLoaded to tell whether the
 * extra loading row is present.
 */
package com.garvenia.ipadvanced.ui.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.GridLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenia.ipadvanced.model.Message;
import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.fragment.FullScreenPhotoFragment;
import com.garvenia.ipadvanced.ui.fragment.MessagesFragment;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MessagesAdapter extends ArrayAdapter<Message>{

	private final int MALE_TEXT_COLOR = Color.parseColor("#006AC7");
	private final int FEMALE_TEXT_COLOR = Color.parseColor("#E843E8");
	private final LayoutInflater inflater;
	public final List<Message> messages;
	private final int totalPagesCount;
	/**
	 * Number of pages already in messages; the list given to the constructor counts as page 1.
	 */
	private int pagesLoaded = 1;
	/**
	 * Screen width in pixels, read once at construction; every row is forced to this width.
	 */
	private final int itemWidth;
	private final MessagesFragment fragment;
	private HashMap<Message, WebView> webViewHashMap = new HashMap<Message, WebView>();
	
	public MessagesAdapter(Context context, List<Message> messages, MessagesFragment fragment, int allPagesCount) {
		super(context, 0, messages);
		this.messages = messages;
		this.totalPagesCount = allPagesCount;
		inflater = LayoutInflater.from(context);
		itemWidth = fragment.activity.getWindowManager().getDefaultDisplay().getWidth();
		this.fragment = fragment;
	}
	
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row 0 becomes a fresh loading view that requests page pagesLoaded+1. It is inflated
		// without a parent or tag, so the tag check below never reuses it as a message row. Each
		// bind of this row calls loadPage again, and addPage ignores a page number that is not
		// above pagesLoaded.
		if (position == 0 && pagesLoaded != totalPagesCount) {
			convertView = inflater.inflate(R.layout.view_loading, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, AbsListView.LayoutParams.WRAP_CONTENT));
			fragment.loadPage(pagesLoaded+1);
		} else {
			// While the loading row is present, positions shift by one. With 3 pages, 1 loaded and
			// 20 messages, position 1 maps to index 0 and position 20 to index 19.
			final Message message = getItem(position -(pagesLoaded == totalPagesCount ? 0 : 1));
			// A null convertView or the untagged loading row forces a new message row with its
			// holder.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.list_item_message, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.message = (TextView)convertView.findViewById(R.id.message);
				holder.when = (TextView)convertView.findViewById(R.id.when);
				holder.photoRight = (ImageView)convertView.findViewById(R.id.photor);
				holder.photoLeft = (ImageView)convertView.findViewById(R.id.photol);
				holder.messageParent =(ViewGroup) convertView.findViewById(R.id.messageParent);
				holder.attachedImages =(GridLayout) convertView.findViewById(R.id.attachedImages);
				holder.attachedLinks =(GridLayout) convertView.findViewById(R.id.attachedLinks);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (message.userName.equals(MainActivity.userName)) {
				holder.photoRight.setVisibility(View.VISIBLE);
				holder.photoLeft.setVisibility(View.INVISIBLE);
				Picasso.with(getContext()).load(message.photo.getUrlForSize(Photo.SIZE_180))
					.placeholder(R.drawable.profile_placeholder).into(holder.photoRight);
				holder.when.setGravity(Gravity.RIGHT);
			} else {
				holder.photoLeft.setVisibility(View.VISIBLE);
				holder.photoRight.setVisibility(View.INVISIBLE);
				Picasso.with(getContext()).load(message.photo.getUrlForSize(Photo.SIZE_180))
					.placeholder(R.drawable.profile_placeholder).into(holder.photoLeft);
				holder.when.setGravity(Gravity.LEFT);
			}
			// One listener serves both avatars and opens the sender's profile.
			View.OnClickListener photoOnClickListerer = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.activity.showProfile(message.userName, "");
				}
			};
			holder.photoRight.setOnClickListener(photoOnClickListerer);
			holder.photoLeft.setOnClickListener(photoOnClickListerer);
			
			holder.message.setText(message.message);
			holder.message.setTextColor(Color.BLACK);
			// This second pass sets the final state. The unused avatar becomes GONE, and both the
			// bubble container and the time label are aligned to the sender's side. The casts
			// require messageParent to sit in a FrameLayout and when in a LinearLayout.
			if (message.userName.equals(MainActivity.userName)) {
				holder.photoRight.setVisibility(View.VISIBLE);
				holder.photoLeft.setVisibility(View.GONE);
				Picasso.with(getContext()).load(message.photo.getUrlForSize(Photo.SIZE_180))
					.placeholder(R.drawable.profile_placeholder).into(holder.photoRight);
				((FrameLayout.LayoutParams) holder.messageParent.getLayoutParams()).gravity = Gravity.RIGHT;
				((LinearLayout.LayoutParams) holder.when.getLayoutParams()).gravity = Gravity.RIGHT;
				holder.when.setGravity(Gravity.RIGHT);
			} else {
				holder.photoLeft.setVisibility(View.VISIBLE);
				holder.photoRight.setVisibility(View.GONE);
				Picasso.with(getContext()).load(message.photo.getUrlForSize(Photo.SIZE_180))
					.placeholder(R.drawable.profile_placeholder).into(holder.photoLeft);
				((FrameLayout.LayoutParams) holder.messageParent.getLayoutParams()).gravity = Gravity.LEFT;
				((LinearLayout.LayoutParams) holder.when.getLayoutParams()).gravity = Gravity.LEFT;
				holder.when.setGravity(Gravity.LEFT);
			}
			holder.when.setText(message.when);
			// Attachments are re-parsed from messageHtml on every bind and replace the views a
			// recycled row held; each gets 5 dp of padding.
			List<View> attachedImages = parseAttachedImages(message);
			List<View> attachedLinks = parseAttachedLinks(message);
			holder.attachedImages.removeAllViews();
			for (View view : attachedImages) {
				int padding = dpToPx(5);
				view.setPadding(padding, padding, padding, padding);
				holder.attachedImages.addView(view);
			}
			holder.attachedLinks.removeAllViews();
			for (View view : attachedLinks) {
				int padding = dpToPx(5);
				view.setPadding(padding, padding, padding, padding);
				holder.attachedLinks.addView(view);
			}
			convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, AbsListView.LayoutParams.WRAP_CONTENT));
			final ViewHolder finalHolder = holder;
			// Posted so it runs after layout, when the avatar heights are known; the message
			// container is then made at least as tall as the taller avatar.
			holder.when.post(new Runnable() {
				
				@Override
				public void run() {
					finalHolder.messageParent.setMinimumHeight(Math.max(finalHolder.photoLeft.getHeight(), finalHolder.photoRight.getHeight()));
				}
			});
		}
		return convertView;
	}

	/**
	 * Builds one underlined, blue TextView per anchor in the message HTML, showing the anchor's
	 * own text.
	 */
	private List<View> parseAttachedLinks(Message message) {
		List<View> result = new ArrayList<View>();
		Elements links = Jsoup.parse(message.messageHtml).getElementsByTag("a");
		for (final Element e : links) {
			TextView textView = new TextView(getContext());
			textView.setText(Html.fromHtml("<u>" + e.ownText() + "</u>"));
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String href = e.attr("href");
					// An href that starts with a scheme, such as "mailto:x", is used as is; a
					// relative one, such as "/profile", is prefixed with the site's host.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(href.matches("(?i)[a-z]+:.*") ? href : "http://www.interpals.net" + href));
					try {
						getContext().startActivity(browserIntent);
					} catch (ActivityNotFoundException ex) {
						// no app opens this link
					}
				}
			});
			textView.setTextColor(Color.BLUE);
			result.add(textView);
		}
		return result;
	}


	private List<View> parseAttachedImages(Message message) {
		List<View> result = new ArrayList<View>();
		// Each img tag becomes an ImageView loaded from the site's host plus its src; tapping it
		// opens that image full screen.
		Elements images = Jsoup.parse(message.messageHtml).getElementsByTag("img");
		for (final Element e : images) {
			ImageView imageView = new ImageView(getContext());
			Picasso.with(getContext()).load("http://www.interpals.net" + e.attr("src")).into(imageView);
			result.add(imageView);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FullScreenPhotoFragment fullScreenPhotoFragment = new FullScreenPhotoFragment();
					// init is overridden so the given string is stored in url unchanged.
					Photo photo = new Photo("http://www.interpals.net" + e.attr("src")) {
						@Override
						protected void init(String src) {
							url = src;
						}
					};
					fullScreenPhotoFragment.setPhoto(photo);
					fragment.activity.replaceFragment(fullScreenPhotoFragment);
				}
			});
		}
		return result;
	}


	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		// Scales by horizontal dpi against the 160 dpi baseline: on a 320 xdpi screen, 5 dp gives
		// 10 px.
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}


	private class ViewHolder {
		TextView message;
		TextView when;
		ImageView photoLeft;
		GridLayout attachedImages;
		ViewGroup messageParent;
		GridLayout attachedLinks;
		ImageView photoRight;
	}
	
	@Override
	public int getCount() {
		// Adds one row for the loading indicator while fewer than all pages are loaded.
		return pagesLoaded < totalPagesCount ? messages.size()+1 : messages.size();
	}
	
	public void addPage(int pageNumber, List<Message> page, ListView list) {
		// Pages not newer than pagesLoaded are ignored, so a repeated request for the same page
		// adds nothing.
		if (pageNumber > pagesLoaded) {
			pagesLoaded = pageNumber;
			messages.addAll(0, page);
			notifyDataSetChanged();
			// Targets the message that was at the top before the insert. With a 20-message page
			// and pages still remaining, that is index 21 (20 new rows plus the loading row). It
			// is placed one first-child height plus a divider below the top, and the list must
			// have at least one child shown.
			int size = page.size() + (totalPagesCount > pagesLoaded ? 1 : 0);
			list.setSelectionFromTop(size, list.getChildAt(0).getHeight() + list.getDividerHeight());
		}
	}
	
	@Override
	public Message getItem(int position) {
		return messages.get(position);
	}
	
	public List<Message> getMessages() {
		return messages;
	}
	
	
}
