/*
 * Pages Conversation entries into a ListView, adding a trailing loading row while pagesLoaded is
 * below totalPages. Drawing that row asks the fragment to load the next page, and addPage appends
 * a delivered page only when its number is above the highest already loaded. Normal rows show the
 * sender's details and last message; unread state is shown by the row background or, when an own
 * photo is present, by the frame around that photo. Every row is forced to the display width read
 * in the constructor.
 */
package com.garvenia.ipadvanced.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvenia.ipadvanced.model.Conversation;
import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.model.Profile;
import com.garvenia.ipadvanced.ui.fragment.ConversationsFragment;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ConversationsAdapter extends ArrayAdapter<Conversation> {

	private final int MALE_TEXT_COLOR = Color.parseColor("#006AC7");
	private final int FEMALE_TEXT_COLOR = Color.parseColor("#E843E8");
	private final LayoutInflater inflater;
	private final ConversationsFragment fragment;
	private final int itemWidth;
	/**
	 * Starts at 1 because the list passed to the constructor counts as the first page.
	 */
	private int pagesLoaded = 1;
	private final List<Conversation> items;
	private final int totalPages;

	public ConversationsAdapter(Context context, ConversationsFragment fragment, List<Conversation> objects, int totalPages) {
		super(context, 0, objects);
		items = objects;
		this.totalPages = totalPages;
		inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		itemWidth = fragment.activity.getWindowManager().getDefaultDisplay().getWidth();
	}

	@Override
	public Conversation getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		// e.g. 20 items with pagesLoaded 1 and totalPages 3 gives 21, the last position being the
		// loading row; once pagesLoaded reaches 3 the count is just the items.
		return pagesLoaded < totalPages ? items.size() + 1 : items.size();
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// items.size() is a valid position only when getCount added the extra loading row.
		if (position != items.size()) {
			ViewHolder holder = null;
			// Loading rows are inflated without a tag, so a recycled loading row lands here and is
			// replaced by a fresh conversation row.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.list_item_wall, null);
				holder = new ViewHolder();
				holder.ago = (TextView) convertView.findViewById(R.id.ago);
				holder.photo = (ImageView) convertView.findViewById(R.id.photo);
				holder.flag = (ImageView) convertView.findViewById(R.id.flag);
				holder.onlineImage = (ImageView) convertView.findViewById(R.id.onlineImage);
				holder.userName = (TextView) convertView.findViewById(R.id.userName);
				holder.message = (TextView) convertView.findViewById(R.id.message);
				holder.selfPhoto = (ImageView) convertView.findViewById(R.id.selfPhoto);
				convertView.setTag(holder);
			}
			if (holder == null) {
				holder = (ViewHolder) convertView.getTag();
			}
			final Conversation item = getItem(position);

			holder.ago.setText(item.ago);
			holder.message.setText(item.message);
			holder.userName.setText(item.userName);
			holder.userName.setTextColor(item.userSex == Profile.Sex.MALE ? MALE_TEXT_COLOR : FEMALE_TEXT_COLOR);
			holder.onlineImage.setImageResource(item.isOnline ? R.drawable.on : R.drawable.off);
			Picasso.with(getContext()).load(item.photo.getUrlForSize(Photo.SIZE_180)).placeholder(R.drawable.profile_placeholder).into(holder.photo);
			if (!TextUtils.isEmpty(item.flagUrl)) {
				Picasso.with(getContext()).load(item.flagUrl).into(holder.flag);
			} else {
				holder.flag.setImageDrawable(null);
			}
			// The parent of selfPhoto serves as the frame whose background marks unread state when
			// an own photo is shown.
			View bg = ((View) holder.selfPhoto.getParent());
			// Without an own photo, unread state goes on the whole row and padding, image and
			// frame background are cleared, so a recycled row loses any own-photo styling.
			if (item.ownPhoto == null) {
				convertView.setBackgroundResource(item.isNew ? R.drawable.new_post_bg : R.drawable.default_post_bg);
				holder.selfPhoto.setPadding(0, 0, 0, 0);
				holder.selfPhoto.setImageDrawable(null);
				bg.setBackgroundDrawable(null);
			} else {
				// 5 dp converted to pixels; e.g. 15 px at density 3.
				int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, fragment.activity.getResources().getDisplayMetrics());
				holder.selfPhoto.setPadding(padding, padding, padding, padding);
				Picasso.with(getContext()).load(item.ownPhoto.getUrlForSize(Photo.SIZE_100)).into(holder.selfPhoto);
				if (item.isNew) {
					bg.setBackgroundResource(R.drawable.new_post_bg);
				} else {
					bg.setBackgroundDrawable(null);
				}
				convertView.setBackgroundResource(R.drawable.default_post_bg);
			}
			holder.photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.activity.showProfile(item.userName, item.userId);
				}
			});
			// Applied on every bind so each row spans the full display width.
			convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, AbsListView.LayoutParams.WRAP_CONTENT));
			return convertView;
		} else {
			// Extra last row: show a loading indicator and request the next page
			convertView = inflater.inflate(R.layout.view_loading, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, AbsListView.LayoutParams.WRAP_CONTENT));
			Log.e("LOADWALL", "pos = " + position + " size = " + items.size());
			// Asks for page pagesLoaded + 1 each time this row is drawn; addPage ignores pages not
			// above pagesLoaded, so delivering the same page twice does not duplicate items.
			fragment.loadPage(pagesLoaded + 1);
			return convertView;
		}
	}


	public void addPage(int page, List<Conversation> conversations) {
		// e.g. with pagesLoaded 2, addPage(1, ...) or addPage(2, ...) changes nothing, while
		// addPage(3, ...) appends and sets pagesLoaded to 3, which removes the loading row when
		// totalPages is 3.
		if (page > pagesLoaded) {
			pagesLoaded = page;
			items.addAll(conversations);
			notifyDataSetChanged();
		}
	}

	public List<Conversation> getItems() {
		return items;
	}

	private class ViewHolder {
		TextView ago;
		ImageView photo;
		ImageView flag;
		ImageView onlineImage;
		TextView userName;
		TextView message;
		ImageView selfPhoto;

	}
	
}
