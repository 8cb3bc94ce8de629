/*
 * Lists Friend entries, one row each with age, name, city, flag, photo with placeholder and an
 * online marker, with the name colored by sex. Rows for pending friend requests show accept and
 * ignore controls and a second themed background. Those controls post the request id to an accept
 * or ignore endpoint through the fragment's activity, passing the same fragment as the receiver of
 * the response. getItem and getCount read the list reference kept in the constructor, which
 * getItems also hands out, so changes made through it show on the next redraw.
 */
package com.garvenia.ipadvanced.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvenia.ipadvanced.model.Friend;
import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.model.Profile;
import com.garvenia.ipadvanced.model.SerializableBasicNameValuePair;
import com.garvenia.ipadvanced.ui.Utils;
import com.garvenia.ipadvanced.ui.fragment.BookmarksFragment;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class BookmarksAdapter extends ArrayAdapter<Friend> {

	private List<Friend> items;
	private final LayoutInflater inflator;
    /**
     * Parsed once per adapter; a male friend gets the blue color and any other value the pink one.
     */
    private final int MALE_TEXT_COLOR = Color.parseColor("#3098F2");
	private final int FEMALE_TEXT_COLOR = Color.parseColor("#E843E8");
    private BookmarksFragment bookmarksFragment;

    public BookmarksAdapter(Context activity, int resource, List<Friend> objects, BookmarksFragment bookmarksFragment) {
		super(activity, resource, objects);
		inflator = LayoutInflater.from(activity);
		items = objects;
		this.bookmarksFragment = bookmarksFragment;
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
            // Kept as plain Views since only visibility and click handling are used on them.
            holder.accept = convertView.findViewById(R.id.accept);
            holder.ignore = convertView.findViewById(R.id.ignore);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// Final so the click listeners below capture this row's friend.
		final Friend item = getItem(position);
		holder.age.setText(item.age);
		holder.name.setText(item.userName);
		holder.location.setText(item.city);
		Picasso.with(getContext()).load(item.flagURL).into(holder.flag);
        Picasso.with(getContext()).load(item.photo.getUrlForSize(Photo.SIZE_180)).placeholder(R.drawable.profile_placeholder).into(holder.photo);
        holder.online.setImageResource(item.isOnline ? R.drawable.on : R.drawable.off);
        holder.name.setTextColor(item.sex.equals(Profile.Sex.MALE) ? MALE_TEXT_COLOR : FEMALE_TEXT_COLOR);
        // Visibility and background are set in both branches so a recycled row never keeps the
        // request controls or background of the friend it showed earlier.
        if(item.isRequest) {
            holder.accept.setVisibility(View.VISIBLE);
            holder.ignore.setVisibility(View.VISIBLE);
            convertView.setBackgroundDrawable(Utils.getBackgroundFromTheme(R.attr.layoutBackgroundStyle2, getContext()));
            // A new listener replaces the previous one on each bind, so a click always sends the
            // requestId of the friend currently shown.
            holder.accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<SerializableBasicNameValuePair> params = new ArrayList<>();
                    params.add(new SerializableBasicNameValuePair("req_id", item.requestId));
                    bookmarksFragment.activity.getHTML("http://www.interpals.net/app/friends/accept", params, bookmarksFragment);
                }
            });
            holder.ignore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<SerializableBasicNameValuePair> params = new ArrayList<>();
                    params.add(new SerializableBasicNameValuePair("req_id", item.requestId));
                    bookmarksFragment.activity.getHTML("http://www.interpals.net/app/friends/ignore", params, bookmarksFragment);
                }
            });
        } else{
            // Listeners from an earlier request row stay attached, but GONE views receive no
            // clicks.
            holder.accept.setVisibility(View.GONE);
            holder.ignore.setVisibility(View.GONE);
            convertView.setBackgroundDrawable(Utils.getBackgroundFromTheme(R.attr.layoutBackgroundStyle1, getContext()));
        }
		return convertView;
	}
	
	@Override
	public Friend getItem(int position) {
		// Reads the field set in the constructor, the same list reference given to the superclass.
		return items.get(position);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	public List<Friend> getItems() {
        return items;
    }

    private class ViewHolder {
		TextView name;
		TextView age;
		TextView location;
		ImageView photo;
		ImageView flag;
		ImageView online;
        View ignore;
        View accept;
    }

}
