/*
 * Shows and stores four app settings: foreground and background update intervals, messages mode,
 * and a notifications switch. Views are looked up in onCreateView, while adapters, saved values
 * and listeners are set in onActivityCreated, which therefore must run afterwards. Each change is
 * written at once to the SETTINGS preferences file.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;

import com.lopei_soft.advancedip.R;

import org.jraf.android.backport.switchwidget.Switch;

public class SettingsFragment extends BaseFragment {

	private View view;
	private Spinner foreground;
	private Spinner background;
	private Switch notifications;
	private Spinner message;
	/**
	 * The SETTINGS preferences file, opened in onActivityCreated and used by every listener.
	 */
	private SharedPreferences preferences;
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_settings, container, false);

		foreground = (Spinner) view.findViewById(R.id.fg_update_interval);
		background = (Spinner) view.findViewById(R.id.bg_update_interval);
		notifications = (Switch) view.findViewById(R.id.notifications);
		message = (Spinner) view.findViewById(R.id.messages_mode);


		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity.setPageTitle(R.string.settings);
		// Any code reading these keys must open the same file name.
		preferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		
		// Both interval spinners share the update_interval array, so their stored positions index
		// the same list.
		foreground.setAdapter(new ArrayAdapter<CharSequence>(activity,R.layout.list_item_spinner,R.id.textView,activity.getResources().getStringArray(R.array.update_interval)));
		background.setAdapter(new ArrayAdapter<CharSequence>(activity,R.layout.list_item_spinner,R.id.textView,activity.getResources().getStringArray(R.array.update_interval)));
		message.setAdapter(new ArrayAdapter<CharSequence>(activity,R.layout.list_item_spinner,R.id.textView,activity.getResources().getStringArray(R.array.messages_mode)));
		
		
		// Positions are stored, not interval values. Defaults are position 3 for foreground, 4 for
		// background and 1 for messages, and notifications default to on.
		foreground.setSelection(preferences.getInt("FOREGROUND", 3));
		background.setSelection(preferences.getInt("BACKGROUND", 4));
		message.setSelection(preferences.getInt("MESSAGES", 1));
		notifications.setChecked(preferences.getBoolean("NOTIFICATIONS", true));
		
		// Listeners are attached after the saved positions are restored. Each selection is
		// committed synchronously as its position index.
		foreground.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				preferences.edit().putInt("FOREGROUND", position).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		background.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				preferences.edit().putInt("BACKGROUND", position).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		message.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				preferences.edit().putInt("MESSAGES", position).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Stores the switch state at every toggle under NOTIFICATIONS.
		notifications.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferences.edit().putBoolean("NOTIFICATIONS", isChecked).commit();
			}
		});
	}
}
