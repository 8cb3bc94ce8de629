package com.garvenia.ipadvanced.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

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

	/**
	 * Takes a kept view out of its old parent so it can be attached again. A view still fading out
	 * keeps its parent until its transition ends, so the transition is ended first.
	 */
	protected static void removeFromParent(View view) {
		ViewGroup parent = (ViewGroup) view.getParent();
		parent.endViewTransition(view);
		parent.removeView(view);
	}

}
