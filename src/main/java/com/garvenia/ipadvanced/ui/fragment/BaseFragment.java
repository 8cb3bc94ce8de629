package com.garvenia.ipadvanced.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garvenia.ipadvanced.ui.activity.MainActivity;

public class BaseFragment extends Fragment {

	/**
	 * Main activity object.
	 */
	public MainActivity activity;

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = (MainActivity) getActivity();
		activity.currentFragment = this;
		activity.vipIcon(null);
	}

}
