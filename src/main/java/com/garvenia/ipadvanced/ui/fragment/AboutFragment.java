/*
 * Builds the about screen. Each person's view opens that user's profile through the host
 * activity's showProfile, always with an empty second argument. Two logo views open external pages
 * with a view intent. The same profile can appear under two view ids, once in the team block and
 * again among contributors, and both lead to the same profile. The activity field is inherited
 * from BaseFragment, and the page title is set once the activity exists.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lopei_soft.advancedip.R;

public class AboutFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		view.findViewById(R.id.vladM).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every handler reads the activity field when it is clicked rather than when it is
				// bound, so it sees the activity attached at that moment.
				activity.showProfile("member_one", "");
			}
		} );
		view.findViewById(R.id.alanM).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showProfile("member_two", "");
			}
		} );
		view.findViewById(R.id.edik).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showProfile("member_three", "");
			}
		} );
		view.findViewById(R.id.legio).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showProfile("member_four", "");
			}
		} );
		view.findViewById(R.id.andrew).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showProfile("member_five", "");
			}
		} );
		view.findViewById(R.id.gubsky).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showProfile("member_six", "");
			}
		} );
	
//------------ Contributors --------------------- 
		view.findViewById(R.id.alanM1).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This contributor entry opens the same profile as the matching team entry above.
				// Changing one user name means updating both handlers.
				activity.showProfile("member_two", "");
			}
		} );
		view.findViewById(R.id.edik1).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This one also repeats a team profile; only the view id differs.
				activity.showProfile("member_three", "");
			}
		} );
		view.findViewById(R.id.AdowTatep).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showProfile("member_seven", "");
			}
		} );
		view.findViewById(R.id.Liftylym).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showProfile("member_eight", "");
			}
		} );
		
		view.findViewById(R.id.legio1).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is the third duplicate of a team profile in the contributor list.
				activity.showProfile("member_four", "");
			}
		} );
		
		view.findViewById(R.id.DaniMG).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showProfile("member_nine", "");
			}
		} );
		view.findViewById(R.id.Dodo445).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showProfile("member_ten", "");
			}
		} );
		view.findViewById(R.id.tobias).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showProfile("member_eleven", "");
			}
		} );
		view.findViewById(R.id.iBanksmart).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showProfile("member_twelve", "");
			}
		} );
		view.findViewById(R.id.Deliana).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showProfile("member_thirteen", "");
			}
		} );
		
		view.findViewById(R.id.Jazzyheart).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showProfile("member_fourteen", "");
			}
		} );
		
		view.findViewById(R.id.Tycraille).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // This is the last profile handler. A new entry needs both a view id in the layout
			    // and a handler here, or the view will not respond to taps.
			    activity.showProfile("member_fifteen", "");
			}
		} );
		
	    view.findViewById(R.id.logo_vk).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // ACTION_VIEW lets the system pick a browser. If no app can handle the URI,
			    // startActivity throws ActivityNotFoundException, which is not caught here.
			    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vk.example/app_page"));
				startActivity(browserIntent);
			}
		} );
	    view.findViewById(R.id.logo_fb).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // This works the same as the handler above, with a different page address.
			    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fb.example/app_page"));
				startActivity(browserIntent);
			}
		} );
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The title is set here rather than in onCreateView so that it runs after the host
		// activity has finished creating.
		activity.setPageTitle(R.string.about);
	}
	
}
