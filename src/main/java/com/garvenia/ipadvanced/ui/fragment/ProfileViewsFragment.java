/*
 * Shows who viewed the user's profile as a grid. The views page is fetched once. From it the view
 * count is stored on the activity and shown in the title, and the visitor list is parsed into the
 * grid's adapter. Tapping a cell opens that visitor's profile. The inflated view is cached and
 * reused, and the grid's adapter marks that data is already loaded, so returning to the fragment
 * does not refetch.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.garvenia.ipadvanced.controller.parsers.ProfileViewsParser;
import com.garvenia.ipadvanced.model.ProfileView;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.adapter.ProfileViewsAdapter;
import com.lopei_soft.advancedip.R;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class ProfileViewsFragment extends BaseFragment {

	private View view;
	private GridView gridView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view can have only one parent, so the cached one is detached before reuse; if that
		// throws, a fresh layout is inflated.
		if (view != null) {
			try {
				if (view.getParent() != null) {
					removeFromParent(view);
				}
				return view;
			} catch (Exception e) {

			}
		}
		view = inflater.inflate(R.layout.fragment_profile_views, container,
				false);
		gridView = (GridView) view.findViewById(R.id.gridView);

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A grid that already has an adapter was filled on an earlier pass, so the fetch is
		// skipped.
		if (gridView.getAdapter() == null)
			try {
				activity.getHTML("https://www.interpals.net/views.php", null,new MainActivity.OnHTMLRetrivedListener(){
					@Override
					public void onReceived(String html, String url) {
						activity.profileViews = getProfileViews(html);
						// The response can arrive after the fragment is detached, and getString
						// needs an attached fragment, so the title is updated only while added.
						if(isAdded())
							activity.setTitle(getString(R.string.profile_views)+"("+activity.profileViews+")");
						final List<ProfileView> profileViews = ProfileViewsParser.parse(html);
						gridView.setAdapter(new ProfileViewsAdapter(activity, 0, profileViews));
						gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

							@Override
							public void onItemClick(AdapterView<?> parent,
									View itemView, int position, long id) {
								// Profiles are opened by user name alone, with no user id.
								activity.showProfile(profileViews.get(position).userName,null);
							}
							
						});
					}
					
				});
				
			} catch (Exception e) {
				Toast.makeText(activity, R.string.error_loading_photo,
						Toast.LENGTH_LONG).show();
			}
	}

	/**
	 * Takes the first link to /views.php and parses its own text, e.g. "12 time(s)" gives 12; it
	 * throws if no such link exists or the remaining text is not a number.
	 */
	public static int getProfileViews(String html) {
		Element element = Jsoup.parse(html).getElementsByAttributeValue("href",
				"/views.php").get(0);
		return Integer.valueOf(element.ownText().replace(" time(s)", ""));
	}

}
