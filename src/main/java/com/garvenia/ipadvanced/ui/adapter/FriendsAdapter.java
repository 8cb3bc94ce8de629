/*
 * Shows friends and pending friend requests as list rows and filters them by name prefix. The
 * adapter keeps its own items reference and overrides getItem and getCount to read from it. This
 * lets the filter swap in a narrowed list without touching the list held by ArrayAdapter. Request
 * rows get accept and ignore buttons that send the request id through the fragment's activity,
 * with the fragment passed as the receiver of the response.
 */
package com.garvenia.ipadvanced.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvenia.ipadvanced.model.Friend;
import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.model.Profile;
import com.garvenia.ipadvanced.model.SerializableBasicNameValuePair;
import com.garvenia.ipadvanced.ui.Utils;
import com.garvenia.ipadvanced.ui.fragment.FriendsFragment;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FriendsAdapter extends ArrayAdapter<Friend> implements Filterable {
	private final LayoutInflater inflator;
	/**
	 * The list currently displayed: the constructor's list at first, then whatever the last filter
	 * run published.
	 */
	private List<Friend> items;
	private final int MALE_TEXT_COLOR = Color.parseColor("#3098F2");
	private final int FEMALE_TEXT_COLOR = Color.parseColor("#E843E8");
	private FriendsFragment friendsFragment;

	public FriendsAdapter(Context context, int resource, List<Friend> objects, FriendsFragment friendsFragment) {
		super(context, resource, objects);
		inflator = LayoutInflater.from(context);
		items = objects;
		this.friendsFragment = friendsFragment;
	}

	/**
	 * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	private class ViewHolder {
		TextView age;
		TextView name;
		TextView location;
		ImageView flag;
		ImageView photo;
		ImageView online;
		View accept;
		View ignore;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.list_item_friends, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.age = (TextView) convertView.findViewById(R.id.age);
			holder.name = (TextView) convertView.findViewById(R.id.userName);
			holder.location = (TextView) convertView.findViewById(R.id.location);
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.flag = (ImageView) convertView.findViewById(R.id.flag);
			holder.online = (ImageView) convertView.findViewById(R.id.online);
			holder.accept = convertView.findViewById(R.id.accept);
			holder.ignore = convertView.findViewById(R.id.ignore);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		final Friend friend = getItem(position);
		holder.age.setText(friend.age);
		holder.name.setText(friend.userName);
		holder.location.setText(friend.city);
		// Picasso loads the flag and avatar into the recycled views; the avatar shows a
		// placeholder until its 180-size image arrives.
		Picasso.with(getContext()).load(friend.flagURL).into(holder.flag);
		Picasso.with(getContext()).load(friend.photo.getUrlForSize(Photo.SIZE_180))
			.placeholder(R.drawable.profile_placeholder).into(holder.photo);
		holder.online.setImageResource(friend.isOnline ? R.drawable.on
				: R.drawable.off);
		holder.name.setTextColor(friend.sex.equals(Profile.Sex.MALE) ? MALE_TEXT_COLOR
				: FEMALE_TEXT_COLOR);
		// Request rows show both buttons and the second themed background. Other rows hide the
		// buttons and use the first background, so a recycled row never keeps the previous row's
		// look.
		if (friend.isRequest) {
			holder.accept.setVisibility(View.VISIBLE);
			holder.ignore.setVisibility(View.VISIBLE);
			convertView.setBackgroundDrawable(Utils.getBackgroundFromTheme(R.attr.layoutBackgroundStyle2, getContext()));
			// Both buttons send a single req_id parameter holding the friend's request id and
			// differ only in the endpoint; the fragment is passed as the callback for the HTML
			// response.
			holder.accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<SerializableBasicNameValuePair> params = new ArrayList<SerializableBasicNameValuePair>();
					params.add(new SerializableBasicNameValuePair("req_id", friend.requestId));
					friendsFragment.activity.getHTML("http://www.interpals.net/app/friends/accept", params, friendsFragment);
				}
			});
			holder.ignore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<SerializableBasicNameValuePair> params = new ArrayList<SerializableBasicNameValuePair>();
					params.add(new SerializableBasicNameValuePair("req_id", friend.requestId));
					friendsFragment.activity.getHTML("http://www.interpals.net/app/friends/ignore", params, friendsFragment);
				}
			});
		} else {
			holder.accept.setVisibility(View.GONE);
			holder.ignore.setVisibility(View.GONE);
			convertView.setBackgroundDrawable(Utils.getBackgroundFromTheme(R.attr.layoutBackgroundStyle1, getContext()));
		}
		return convertView;
	}

	@Override
	public Friend getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * The full, unfiltered list, captured on the first filter run and used as the source for every
	 * later run.
	 */
	private ArrayList<Friend> mOriginalValues;
	@Override
	public Filter getFilter() {
		return new Filter() {

			// Runs on the UI thread after performFiltering; replacing items and notifying redraws
			// the list with the filtered rows.
			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				items = (List<Friend>) results.values;
				notifyDataSetChanged();

			}

			// Runs on a worker thread. The list first given to the constructor must be an
			// ArrayList, because it is cast when it is captured below.
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				List<Friend> FilteredArrList = new ArrayList<Friend>();

				if (mOriginalValues == null) {
					mOriginalValues = (ArrayList<Friend>) items; // keeps the
																// fragment's list
																// in
																// mOriginalValues
				}

				// A null or empty query publishes the full list again, restoring every friend.
				if (constraint == null || constraint.length() == 0) {
					results.count = mOriginalValues.size();
					results.values = mOriginalValues;
				} else {

					// Matching is a case-insensitive prefix test on userName: the query "an" keeps
					// "Anna" and "ANDREW" but not "Joan".
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < mOriginalValues.size(); i++) {
						 Friend data = mOriginalValues.get(i);
						 if (data.userName.toLowerCase().startsWith(constraint.toString())) {
							 FilteredArrList.add(data);
						 }
					}
					results.count = FilteredArrList.size();
					results.values = FilteredArrList;
				}

				return results;

			}
		};
	}
	
	/**
	 * After a filter run this is the narrowed list, not the full one.
	 */
	public List<Friend> getItems() {
		return items;
	}
}
