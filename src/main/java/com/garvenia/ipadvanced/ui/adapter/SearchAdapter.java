package com.garvenia.ipadvanced.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.model.Profile;
import com.garvenia.ipadvanced.model.SearchResult;
import com.garvenia.ipadvanced.ui.fragment.SearchFragment;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Search results with two extra row kinds: a "not found" row when nothing is loaded, and a
 * trailing loading row while fewer results are loaded than totalNumber.
 */
public class SearchAdapter extends BaseAdapter {
	//defining fonts colors
	private final int MALE_TEXT_COLOR = Color.parseColor("#006AC7");
	private final int FEMALE_TEXT_COLOR = Color.parseColor("#E843E8");
	
	private final LayoutInflater layoutInflater;
	private final Context context;
	private List<SearchResult> items;
	private int totalNumber;
	private SearchFragment fragment;
	
	public SearchAdapter(Context context,SearchFragment fragment,List<SearchResult> results) {
		this.context = context;
		layoutInflater= LayoutInflater.from(context);
		items = results;
		this.fragment = fragment;
	}
	
	@Override
	public int getCount() {
		// Empty gives 1 (the not-found row). items holds the pinned first row, so 20 results of
		// 50 (21 items) give 22, 50 of 50 give 51. totalNumber is 0 until set, so no loading row
		// appears before that.
		return items.size() == 0 ? 1 : items.size() <= totalNumber ? items.size() + 1 : items.size();
	}

	@Override
	public SearchResult getItem(int position) {
		// A position past the loaded items (the extra row) returns the last item, or a blank
		// result when empty, instead of throwing.
		if(position >= items.size()){
			if(items.size() == 0)
				return new SearchResult();
			else
				return items.get(items.size() - 1);
		}
		return items.get(position);
	}

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    @Override
		public View getView(final int position, View view, ViewGroup parent) {
	    	// Only real results are bound here. The extra rows are handled below.
	    	if(position < items.size() && position >= 0){
	    		ViewHolder holder;
				// A reused not-found or loading row has no tag, so it is replaced by a fresh
				// result layout.
				if (view == null || view.getTag() == null) {
					//loading a stub to fill it with values
					view = layoutInflater.inflate(R.layout.list_item_search, parent, false);
					holder = new ViewHolder();
					holder.about = (TextView) view.findViewById(R.id.about);
					holder.userName = (TextView) view.findViewById(R.id.userName);
					holder.onlineText = (TextView) view.findViewById(R.id.online);
					holder.joined = (TextView) view.findViewById(R.id.joined);
					holder.age = (TextView) view.findViewById(R.id.age);
					holder.location = (TextView) view.findViewById(R.id.location);
					holder.photo = (ImageView) view.findViewById(R.id.photo);
					holder.online = (ImageView) view.findViewById(R.id.onlineImage);
					holder.sex = (ImageView) view.findViewById(R.id.sex);
					holder.flag = (ImageView) view.findViewById(R.id.flag);
					holder.frame = (LinearLayout)view.findViewById(R.id.searchFrame);
					view.setTag(holder);
				}else
					holder = (ViewHolder) view.getTag();
				// Any exception while binding is only printed, and the row is returned as far as
				// it was filled.
				try{
					//getting single item's info and applying changes to found result's layout
					SearchResult item = getItem(position);
					holder.userName.setText(item.userName);
					// Only FEMALE gets the female colour. Any other value, including null, uses
					// the male one.
					holder.userName.setTextColor(Profile.Sex.FEMALE.equals(item.sex) ? FEMALE_TEXT_COLOR : MALE_TEXT_COLOR);
		    		holder.onlineText.setText(item.isOnline ? context.getString(R.string.online_now) : item.offlineText);
		    		// The colour is set in both branches so a recycled row does not stay green.
		    		if(item.isOnline)
		    			holder.onlineText.setTextColor(Color.GREEN);
		    		else
		    			holder.onlineText.setTextColor(Color.BLACK);
		    		holder.joined.setText(item.joined);
		    		holder.age.setText(item.age);
		    		holder.location.setText(item.location);
		    		holder.about.setText(item.about);
		    		//loading user's photo from url for it and describing its placement in result's layout
		    		Picasso.with(context).load(item.photo.getUrlForSize(Photo.SIZE_180)).placeholder(R.drawable.profile_placeholder).into(holder.photo);
		    		
		    		//check whether user is online at the moment to show the on or off mark
		    		Picasso.with(context).load(item.isOnline?R.drawable.on : R.drawable.off).into(holder.online);
		    		
		    		//check user's gender to load either male or female
		    		Picasso.with(context).load(Profile.Sex.FEMALE.equals(item.sex) ? R.drawable.female : R.drawable.male).into(holder.sex);
		    		
		    		//load flag according to user's country
		    		Picasso.with(context).load(item.flagUrl).into(holder.flag);
		    		
		    		//highlight one special user and vip users with their own background colors
		    		if(item.userName.equals("site_owner"))
		    			holder.frame.setBackgroundColor(Color.parseColor("#bb9ddbf8"));
		    		else{
			    		// A background is set in every branch so a recycled row loses an earlier
			    		// highlight.
			    		if(item.isVip()){
			    			holder.frame.setBackgroundColor(0xBBFFFF90);
			    		}
			    		else {
			    			holder.frame.setBackgroundColor(0xBBFFFFFF);
			    		}
		    		}
				}catch(Exception e){
					e.printStackTrace();
				}
				 
				
	    	}else if(items.size() == 0 && position == 0){
	    		//if there's nothing to show here comes this layout
	    		view = layoutInflater.inflate(R.layout.list_item_search_not_found, parent, false);
	    	} else {
	    		//loading new items and show loading message
	    		view = layoutInflater.inflate(R.layout.view_loading, parent, false);
	    		Log.e("LOADSEARCH", "pos = "+position+" size = "+items.size());
	    		// Each bind of the loading row asks the fragment for the next page, so this can
	    		// run again while the row stays visible.
	    		fragment.loadSearch();
	    	}
	        return view;
	    }


		public List<SearchResult> getItems() {
		return items;
	}

	private class ViewHolder {
	    	ImageView photo;
	    	ImageView flag;
	    	ImageView online;
	    	ImageView sex;
	    	TextView userName;
	    	TextView onlineText;
	    	TextView joined;
	    	TextView age;
	    	TextView location;
	    	TextView about;
	    	LinearLayout frame;
	    }

		/**
		 * Does not notify. The row count changes on the next notifyDataSetChanged.
		 */
		public void setTotalNumber(int totalNumber) {
			this.totalNumber = totalNumber;
		}
		
		/**
		 * Appends everything with no duplicate check, then refreshes.
		 */
		public void addAll(List<SearchResult> results){
			items.addAll(results);
			notifyDataSetChanged();
		}
	
}
