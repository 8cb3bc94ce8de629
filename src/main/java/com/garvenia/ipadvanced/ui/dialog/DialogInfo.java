/*
 * Shows the dialog_info layout in a dialog without a title, which its close button dismisses.
 */
package com.garvenia.ipadvanced.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lopei_soft.advancedip.R;

/**
 * A one-off information message with a close button.
 */
public class DialogInfo extends DialogFragment {

	/**
	 * The framework recreates fragments through a public no-argument constructor.
	 */
	public DialogInfo() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title bar must be dropped before the dialog's content is set, which DialogFragment
		// does after this method returns.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.dialog_info, container, false);
		view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}
}
