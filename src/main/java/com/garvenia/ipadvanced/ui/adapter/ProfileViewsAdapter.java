/*
 * Shows profile visitors in a list, one row per ProfileView from the list handed to ArrayAdapter.
 * getView inflates a row with a tagged holder the first time, then on every bind loads the photo
 * and flag with Picasso and sets online icon, name, age, time and city, coloring the name and row
 * background by sex.
 */
package com.garvenia.ipadvanced.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.model.Profile;
import com.garvenia.ipadvanced.model.ProfileView;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProfileViewsAdapter extends ArrayAdapter<ProfileView> {
	private final int MALE_TEXT_COLOR = Color.parseColor("#006Aff");
	private final int FEMALE_TEXT_COLOR = Color.parseColor("#c800bd");
 


	private final LayoutInflater inflater;
	private final int itemWidthHeight;
 

	

	public ProfileViewsAdapter(Context context, int textViewResourceId, List<ProfileView> objects) {
		super(context, textViewResourceId, objects);

		inflater= LayoutInflater.from(context);

		Display display = (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());

		int width = display.getWidth();

		// One third of the display width in pixels, e.g. 1080 gives 360; 1000 gives 333 after
		// integer division.
		itemWidthHeight = width/3;
	}

	 
 




	private class ViewHolder {
		ImageView photo;
		ImageView flag;
 		TextView userName;
		ImageView online;
		TextView age;
		TextView ago;
		TextView city;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_profile_views, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.flag = (ImageView) convertView.findViewById(R.id.flag);
			holder.online = (ImageView) convertView.findViewById(R.id.online);
			holder.userName = (TextView) convertView.findViewById(R.id.userName);
			holder.age = (TextView) convertView.findViewById(R.id.age);
			holder.ago = (TextView) convertView.findViewById(R.id.ago);
			holder.city = (TextView) convertView.findViewById(R.id.city);
 


			convertView.setTag(holder);
		}

		final ProfileView profileView = getItem(position);
		// Every view reaching here was inflated by this adapter with a holder tag, either just
		// above or on an earlier call.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// The placeholder shows until the 180 size photo arrives.
		Picasso.with(getContext()).load(profileView.photo.getUrlForSize(Photo.SIZE_180)).placeholder(R.drawable.profile_placeholder).into(holder.photo);
		
		Picasso.with(getContext()).load(profileView.flagUrl).into(holder.flag);
		holder.online.setImageResource(profileView.isOnline ? R.drawable.on : R.drawable.off);
		holder.userName.setText(profileView.userName);
		holder.age.setText(profileView.age);
		holder.ago.setText(profileView.ago);
		holder.city.setText(profileView.city);
 

		// Only MALE takes the blue name and male background; any other value takes the female
		// pair. Both are set on each bind because a reused row still carries the previous
		// visitor's colors.
		if(profileView.sex ==  Profile.Sex.MALE){
			holder.userName.setTextColor(MALE_TEXT_COLOR);
			convertView.setBackgroundResource(R.drawable.male_bg);
		}else {
			holder.userName.setTextColor(FEMALE_TEXT_COLOR);
			convertView.setBackgroundResource(R.drawable.female_bg);
		}
		return convertView;
	}

}
