/*
 * Builds one list row per feed entry. A recycled row is first wiped of its listeners, texts and
 * visible sections, and then only the section for the entry's type is filled in. Status and note
 * entries show text. Photo entries show up to five album thumbnails plus a summary line, profile
 * entries list linked user names, and birthday entries only reveal their section. Taps on
 * thumbnails, avatars, notes and names call back into the MainActivity passed as context, which
 * swaps in a fragment or opens a profile.
 */
package com.garvenia.ipadvanced.ui.adapter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvenia.ipadvanced.model.FeedItem;
import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.model.Profile;
import com.garvenia.ipadvanced.ui.Utils;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.fragment.NoteFullFragment;
import com.garvenia.ipadvanced.ui.fragment.PhotoFragment;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FeedAdapter extends ArrayAdapter<FeedItem> {

	private final MainActivity activity;
	private final int MALE_TEXT_COLOR = Color.parseColor("#006AC7");
	private final int FEMALE_TEXT_COLOR = Color.parseColor("#E843E8");

	public FeedAdapter(MainActivity context, int resource,
			List<FeedItem> objects) {
		super(context, resource, objects);
		activity = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.list_item_feed, parent, false);
		}
		final FeedItem item = getItem(position);
		// a recycled row must not keep the tap listeners of the item it showed before
		convertView.setOnClickListener(null);
		convertView.findViewById(R.id.photo).setOnClickListener(null);
		// Every type-specific section starts hidden, so a recycled row shows only the one that the
		// switch below turns on.
		convertView.findViewById(R.id.status).setVisibility(View.GONE);
		convertView.findViewById(R.id.photos).setVisibility(View.GONE);
		convertView.findViewById(R.id.profiles).setVisibility(View.GONE);
		convertView.findViewById(R.id.birthday).setVisibility(View.GONE);
		TextView ago = (TextView) convertView.findViewById(R.id.ago);
		TextView userName = (TextView) convertView.findViewById(R.id.userName);
		TextView descr = (TextView) convertView.findViewById(R.id.addedPhotos);
		TextView status = (TextView) convertView.findViewById(R.id.status);
		LinearLayout photos = (LinearLayout) convertView.findViewById(R.id.photoList);
		LinearLayout profiles = (LinearLayout) convertView
				.findViewById(R.id.userNames);
		// Texts and the generated name links are cleared for the same reason; the PROFILE branch
		// rebuilds its links on every bind.
		userName.setText("");
		descr.setText("");
		status.setText("");
		profiles.removeAllViews();
		ago.setText(item.when);
		switch (item.type) {
		case STATUS:
		case NOTE:
			convertView.findViewById(R.id.status).setVisibility(View.VISIBLE);
			status.setText(item.status);
			break;
		case PHOTOS:
			convertView.findViewById(R.id.photos).setVisibility(View.VISIBLE);
			// Thumbnails left from an earlier photo entry are cleared first, so an album with
			// fewer photos leaves no stale images or click targets in the remaining slots.
			for (int i = 0; i < photos.getChildCount(); i++) {
				ImageView imageView = (ImageView) photos.getChildAt(i);
				imageView.setImageDrawable(null);
				imageView.setOnClickListener(null);
			}
			// At most five thumbnails are shown, so photoList must hold at least min(album size,
			// 5) ImageView children. For an eight-photo album, slots 0 to 4 get photos 0 to 4, and
			// photos 5 to 7 are not shown.
			for (int i = 0; i < item.album.photos.size() && i < 5 ; i++) {
				ImageView imageView = (ImageView) photos.getChildAt(i);
				final Photo photo = item.album.photos.get(i);
				Picasso.with(getContext()).load(photo.getUrlForSize(Photo.SIZE_180))
					.placeholder(R.drawable.profile_placeholder).into(imageView);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhotoFragment fragment = new PhotoFragment();
						Bundle arguments = new Bundle();
						// The photo screen gets the poster's id as the USER_ID argument along with
						// the tapped photo.
						arguments.putString("USER_ID", item.userId);
						fragment.setArguments(arguments);
						fragment.setPhoto(photo);
						activity.replaceFragment(fragment);
					}
				});
			}
			
			// The count is the full album size, not the number of thumbnails, so the eight-photo
			// example reports eight added photos.
			descr.setText(String.format(
					getContext().getString(R.string.added_photos_to_album),
					item.album.photos.size(), item.album.name));
			break;
		case PROFILE:
			convertView.findViewById(R.id.profiles).setVisibility(View.VISIBLE);
			break;
		case BIRTHDAY:
			convertView.findViewById(R.id.birthday).setVisibility(View.VISIBLE);
			break;

		}
		ImageView photo = ((ImageView) convertView.findViewById(R.id.photo));
		// Every type except PROFILE is about a single poster: the avatar, the name and its
		// sex-based colour come from the item and the first entry of users.
		if (item.type != FeedItem.Type.PROFILE) {
			Picasso.with(getContext()).load(item.userPhoto.getUrlForSize(Photo.SIZE_180))
				.placeholder(R.drawable.profile_placeholder).into(photo);
			userName.setText(item.users.get(0));
			userName.setTextColor(item.sex == Profile.Sex.MALE ? MALE_TEXT_COLOR
					: FEMALE_TEXT_COLOR);
			// Without a note, only the avatar is tappable and opens the poster's profile; with a
			// note, the whole row is tappable and opens the full note instead.
			if (item.note == null) {
				photo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.showProfile(item.users.get(0), null);
					}
				});
			} else {
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						NoteFullFragment fragment = new NoteFullFragment();
						fragment.setNote(item.note);
						activity.replaceFragment(fragment);
					}
				});
			}
		} else {
			// PROFILE entries show a group icon and one blue, clickable name per user, each
			// opening that user's profile. The views are passed to Utils.populateText together
			// with the cleared userNames layout.
			photo.setImageResource(R.drawable.ic_action_group);
			View[] views = new View[item.users.size()];
			for (int i = 0; i < item.users.size(); i++) {
				TextView textView = new TextView(getContext());
				final String user = item.users.get(i);
				textView.setText(user);
				views[i] = textView;
				textView.setTextColor(Color.BLUE);
				textView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						activity.showProfile(user, null);
					}
				});
			}
			Utils.populateText(profiles, views, getContext());
		}
		return convertView;
	}

}
