/*
 * Shows stickers as image rows, each loaded by Picasso from the sticker's resource ID onto a fixed
 * background; the holder is created on first inflation and read back from the tag on reuse.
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

import com.garvenia.ipadvanced.model.Sticker;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class StickerAdapter extends ArrayAdapter<Sticker> {
	private final int MALE_TEXT_COLOR = Color.parseColor("#006Aff");



	private final LayoutInflater inflater;
	private final int itemWidthHeight;
 

	

	public StickerAdapter(Context context, int textViewResourceId, List<Sticker> objects) {
		super(context, textViewResourceId, objects);

		inflater= LayoutInflater.from(context);

		Display display = (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());

		int width = display.getWidth();

		// One third of the display width in pixels, e.g. 720 gives 240.
		itemWidthHeight = width/3;
	}

	 
 




	private class ViewHolder {
		ImageView photo;
 

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_sticker, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);

 
			 
			convertView.setTag(holder);
		}

		final Sticker stiker = getItem(position);
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// The sticker's resource ID goes to Picasso, which loads it as an Android drawable
		// resource.
		Picasso.with(getContext()).load(stiker.getResourceID() ).   into(holder.photo);
 
		// The background is reset on each bind, so every row, new or reused, shows the same
		// drawable.
		convertView.setBackgroundResource(R.drawable.male_bg );
		return convertView;
	}

}
