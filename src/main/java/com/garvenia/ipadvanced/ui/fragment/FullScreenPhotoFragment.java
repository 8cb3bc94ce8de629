package com.garvenia.ipadvanced.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvenia.ipadvanced.model.Photo;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

/**
 * One photo over the whole content area, at full size when the photo has a full-size URL.
 */
public class FullScreenPhotoFragment extends BaseFragment {

	private Photo photo;
	private ImageView imageView;

	public FullScreenPhotoFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_full_screen_photo, container, false);
		imageView = (ImageView) view.findViewById(R.id.imageView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (photo != null) {
			// Photos built from a bare image URL have no full-size URL; their URL is used as is.
			String url = photo.getFullUrl() != null ? photo.getFullUrl()
					: photo.getUrlForSize(Photo.SIZE_180);
			Picasso.with(activity).load(url).into(imageView);
		}
	}

	public void setPhoto(Photo photo) {
		this.photo = photo;
	}
}
