/*
 * Pages horizontally through an album's photos, one PhotoFragment per page, opening at
 * startPosition. setAlbum and setStartPosition must be called before onActivityCreated, which
 * builds the adapter and jumps to the start page. Each child fragment receives the same USER_ID
 * argument. The start and stop callbacks keep the pager on the sliding menu's ignored list only
 * while the fragment is visible.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvenia.ipadvanced.model.Album;
import com.lopei_soft.advancedip.R;

import java.util.HashMap;
import java.util.Map;

public class PhotoSwipeFragment extends BaseFragment {
	private View view;
	private ViewPager pager;
	private Album album;
	private int startPosition;
	private String userId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.fragment_photo_swipe, container, false);
		pager = (ViewPager) view.findViewById(R.id.pager);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		userId = getArguments().getString("USER_ID");
		PhotoSwipeAdapter adapter = new PhotoSwipeAdapter(
				getChildFragmentManager());
		pager.setAdapter(adapter);
		pager.setCurrentItem(startPosition);
		// The sliding menu ignores the pager, so horizontal swipes change photos instead of
		// opening the menu. The pager is unregistered in onStop and registered again in onStart.
		activity.getSlidingMenu().addIgnoredView(pager);
	}

	@Override
	public void onStart() {
		super.onStart();
		activity.getSlidingMenu().addIgnoredView(pager);
	}

	@Override
	public void onStop() {
		super.onStop();
		activity.getSlidingMenu().removeIgnoredView(pager);
	}

	/**
	 * Keeps each created PhotoFragment in a map by position, so asking again for a position
	 * returns the same instance with its loaded state.
	 */
	private class PhotoSwipeAdapter extends FragmentStatePagerAdapter {

		private boolean loadingSet = false;
		private Map<Integer, PhotoFragment> fragments = new HashMap<Integer, PhotoFragment>();

		public PhotoSwipeAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public PhotoFragment getItem(int i) {
			PhotoFragment f =  fragments.get(i);
			if (f == null) {
				f = new PhotoFragment();
				Bundle arguments = new Bundle();
				arguments.putString("USER_ID", userId);
				f.setArguments(arguments);
				f.setPhoto(album.photos.get(i));
				fragments.put(i, f);
				// Only the fragment first created for the start page is marked as loading;
				// loadingSet stops a recreated start page from being marked again.
				if (i == startPosition & !loadingSet) {
					f.setLoading(true);
					loadingSet = true;
				}}
			return f;
		}

		@Override
		public int getCount() {
			// Returns 0 while the album or its photo list is null, e.g. before setAlbum, so the
			// pager shows no pages instead of failing.
			try {
				return album.photos.size();
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public int getItemPosition(Object object) {
			int position = album.photos.indexOf(object);
			// objects not in the album are reported as removed
			if (position == -1)
				position = POSITION_NONE;
			return position;
		}

	}

	public void setAlbum(Album album) {
		this.album = album;
	}

	public void setStartPosition(int i) {
		startPosition = i;
	}

}
