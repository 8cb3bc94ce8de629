/*
 * Shows paged profile search results and keeps the search filter controls of the activity's
 * secondary sliding menu in step with a list of name/value request parameters. On start the saved
 * parameters are read from activity preferences and pushed into the controls, and then the first
 * page is requested. Later pages are appended by further loadSearch calls. setParams(View)
 * rebuilds the list from the controls and saves it. The params list and the adapter are shared
 * fields, and a null adapter marks the next load as a fresh first page. Tapping a result opens a
 * profile directly or a popup with profile, bookmark and message actions.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garvenia.ipadvanced.controller.parsers.SearchParser;
import com.garvenia.ipadvanced.model.Conversation;
import com.garvenia.ipadvanced.model.SearchResult;
import com.garvenia.ipadvanced.model.SerializableBasicNameValuePair;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.adapter.SearchAdapter;
import com.garvenia.ipadvanced.ui.view.CountryView;
import com.garvenia.ipadvanced.ui.view.LanguageView;
import com.lopei_soft.advancedip.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SearchFragment extends BaseFragment {

	/**
	 * Root view, kept between onCreateView calls so the same inflated hierarchy and its list are
	 * reused.
	 */
	private View view;
	private ListView searchListView;

	/**
	 * Current filter pairs, without paging. loadSearch copies this list before adding an offset.
	 */
	private ArrayList<SerializableBasicNameValuePair> params;
	private SearchAdapter adapter;
	/**
	 * Holds the most recently read or restored language view, and updateExpands reads its
	 * selection for the language section.
	 */
	private LanguageView languageView;
	
	final int EXPAND_LOCATION = 0;
	final int EXPAND_LANGUAGE = 1;
	final int EXPAND_LOOKINGFOR = 2;
	

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		

		// A cached view is detached from its old parent and returned as is. If that throws,
		// control falls through and a fresh view is inflated.
		if (view != null) {
			try {
				if (view.getParent() != null)
					removeFromParent(view);
				return view;
			} catch (Exception e) {}
		}

		view = inflater.inflate(R.layout.fragment_search, container, false);
		searchListView = (ListView) view.findViewById(R.id.searchListView);
		searchListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				try {
					// VIP rows open the profile straight away, and other rows get the action
					// popup. Any exception from the adapter or the activity is printed and the tap
					// is ignored.
					if (adapter.getItem(position).isVip())
						activity.showProfile(adapter.getItem(position).userName, "");
					else showPopupMenu(adapter.getItem(position));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Saved filters must be loaded into params before the first loadSearch, or the first
		// request would go out without filters.
		activity.setPageTitle(R.string.search);
		activity.setRightMenuState(MainActivity.RightMenuState.SEARCH);
		loadSearchParams(activity.getSlidingMenu().getSecondaryMenu(),activity);
		loadSearch();
	}

	@SuppressWarnings("unchecked")
	public void loadSearch() {
		// The adapter's list holds one extra entry at position 0, so the offset is the count of
		// real results. For example, 21 items means 20 loaded results and an offset of 20.
		int offset = 0;
		if (adapter != null)
			offset = adapter.getItems().size() - 1;

		ArrayList<SerializableBasicNameValuePair> paramsCopy;
		// The copy keeps the offset pair out of params, so repeated pages don't pile up offset
		// entries in the stored filters.
		if (params != null)
			paramsCopy = new ArrayList<SerializableBasicNameValuePair>(
					params);
		else
			paramsCopy = new ArrayList<SerializableBasicNameValuePair>();

		paramsCopy.add(new SerializableBasicNameValuePair("offset", offset + ""));
		// This is true only when no adapter exists yet, that is, for the first page or after
		// resetPage.
		boolean needLoading = adapter == null;

		activity.getHTML("https://www.interpals.net/app/search",
				paramsCopy, new MainActivity.OnHTMLRetrivedListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onReceived(String html, String url) {
						List<SearchResult> searchResults = SearchParser
								.parse(html);
						int totalCount = SearchParser.getTotalCount(html);
						// No adapter means a first page or a reset, so a new adapter is built with
						// the extra entry at position 0 when the page has results. Otherwise the
						// page is appended.
						if (adapter == null) {
							// The placeholder entry is added only to a non-empty first page, so an
							// empty result leaves the list empty.
							if (!searchResults.isEmpty())
								searchResults.add(0, new SearchResult("sampleuser"));
							adapter = new SearchAdapter(
									activity,SearchFragment.this,
									searchResults);
							adapter.setTotalNumber(totalCount);
							searchListView.setAdapter(adapter);
						} else {
							// Later pages are appended to the existing adapter, and the total is
							// refreshed from each response.
							adapter.addAll(searchResults);
							adapter.setTotalNumber(totalCount);
						}
					}
				}, needLoading, false);
	}

	/**
	 * Rebuilds params from the filter controls in the given view and then saves them. Keys ending
	 * in [] may repeat, one pair per ticked value, so both sexes give two sex[] pairs.
	 */
	public void setParams(View view) {

		params = new ArrayList<SerializableBasicNameValuePair>();
		params.add(new SerializableBasicNameValuePair("todo", "search"));
		// getting age params
		params.add(new SerializableBasicNameValuePair("age1",
				((Spinner) view.findViewById(R.id.ageFrom)).getSelectedItem()
						.toString()));
		params.add(new SerializableBasicNameValuePair("age2",
				((Spinner) view.findViewById(R.id.ageTo)).getSelectedItem()
						.toString()));

		// gender params
		CheckBox male = (CheckBox) view.findViewById(R.id.sex_male);
		CheckBox female = (CheckBox) view.findViewById(R.id.sex_female);
		if (male.isChecked())
			params.add(new SerializableBasicNameValuePair("sex[]", "MALE"));
		if (female.isChecked())
			params.add(new SerializableBasicNameValuePair("sex[]", "FEMALE"));

		// photo
		if (((CheckBox) view.findViewById(R.id.with_photo)).isChecked())
			params.add(new SerializableBasicNameValuePair("photo", "true"));

		// online
		if (((CheckBox) view.findViewById(R.id.online_now)).isChecked())
			params.add(new SerializableBasicNameValuePair("online", "true"));

		// continents
		if (((CheckBox) view.findViewById(R.id.Africa)).isChecked())
			params.add(new SerializableBasicNameValuePair("continents[]", "AF"));
		if (((CheckBox) view.findViewById(R.id.Asia)).isChecked())
			params.add(new SerializableBasicNameValuePair("continents[]", "AS"));
		if (((CheckBox) view.findViewById(R.id.Europe)).isChecked())
			params.add(new SerializableBasicNameValuePair("continents[]", "EU"));
		if (((CheckBox) view.findViewById(R.id.America)).isChecked())
			params.add(new SerializableBasicNameValuePair("continents[]", "NA"));
		if (((CheckBox) view.findViewById(R.id.Australia)).isChecked())
			params.add(new SerializableBasicNameValuePair("continents[]", "OC"));
		if (((CheckBox) view.findViewById(R.id.SouthAmerica)).isChecked())
			params.add(new SerializableBasicNameValuePair("continents[]", "SA"));

		// countries
		LinearLayout countriesLayout = (LinearLayout) view
				.findViewById(R.id.countriesLayout);
		// Child 0 of the countries layout is skipped, and every later child is read as a
		// CountryView and always adds its code.
		for (int i = 1; i < countriesLayout.getChildCount(); i++) {
			CountryView countryView = (CountryView) countriesLayout
					.getChildAt(i);
			params.add(new SerializableBasicNameValuePair("countries[]",
					countryView.getSelectedCountryCode()));
		}

		// languages
		LinearLayout languagesLayout = (LinearLayout) view
				.findViewById(R.id.languageLayout);
		// A language view at position 0 adds nothing. Exceptions for a single view are printed and
		// the loop goes on with the next one.
		for (int i = 1; i < languagesLayout.getChildCount(); i++) {
			languageView = (LanguageView) languagesLayout
					.getChildAt(i);
			try {
				if (languageView.getLanguage().getSelectedItemPosition() !=
						0)
					params.add(new SerializableBasicNameValuePair(
						"languages[]",languageView.getSelectedLanguageCode()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// looking for
		if (((CheckBox) view.findViewById(R.id.email)).isChecked())
			params.add(new SerializableBasicNameValuePair("lfor[]",
					"lfor_email"));
		if (((CheckBox) view.findViewById(R.id.snailMail)).isChecked())
			params.add(new SerializableBasicNameValuePair("lfor[]",
					"lfor_snail"));
		if (((CheckBox) view.findViewById(R.id.languageExchange)).isChecked())
			params.add(new SerializableBasicNameValuePair("lfor[]",
					"lfor_langex"));
		if (((CheckBox) view.findViewById(R.id.friendship)).isChecked())
			params.add(new SerializableBasicNameValuePair("lfor[]",
					"lfor_friend"));
		if (((CheckBox) view.findViewById(R.id.romance)).isChecked())
			params.add(new SerializableBasicNameValuePair("lfor[]",
					"lfor_flirt"));
		if (((CheckBox) view.findViewById(R.id.relationship)).isChecked())
			params.add(new SerializableBasicNameValuePair("lfor[]",
					"lfor_relation"));

		// keywords
		EditText et = (EditText) view.findViewById(R.id.keywords);
		if (et.getText().toString().length() > 0)
			params.add(new SerializableBasicNameValuePair("keywords", et
					.getText().toString()));

		// username
		et = (EditText) view.findViewById(R.id.username);
		if (et.getText().toString().length() > 0)
			params.add(new SerializableBasicNameValuePair("username", et
					.getText().toString()));

		// sort
		Spinner sort = (Spinner) view.findViewById(R.id.sort);
		// Positions 0 to 2 map to modified, id and last_login. Any other position adds no sort
		// pair.
		switch (sort.getSelectedItemPosition()) {
		case 0:
			params.add(new SerializableBasicNameValuePair("sort", "modified"));
			break;
		case 1:
			params.add(new SerializableBasicNameValuePair("sort", "id"));
			break;
		case 2:
			params.add(new SerializableBasicNameValuePair("sort", "last_login"));
			break;
		}
		
		saveSearchParams(params);
	}

	/**
	 * Stores each pair as a JSON string inside one JSON array under SEARCH_PARAMS, so loading must
	 * parse every element again as a JSONObject. If toJson throws, the pairs converted so far are
	 * still written.
	 */
	public void saveSearchParams(ArrayList<SerializableBasicNameValuePair> params) {
		SharedPreferences mPrefs = activity.getPreferences(Activity.MODE_PRIVATE);
	    SharedPreferences.Editor ed = mPrefs.edit();
	    JSONArray array = new JSONArray();
	    try {
			for(SerializableBasicNameValuePair s: params) {
				array.put(s.toJson().toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    // commit writes synchronously.
	    ed.putString("SEARCH_PARAMS", array.toString()).commit();;
	}
	
	
	/**
	 * Puts the given list into params as the same object, without a copy. It then resets every
	 * control to its default and re-applies each pair, so controls missing from the list end up
	 * cleared.
	 */
	public void setParams(View view,Activity activity, ArrayList<SerializableBasicNameValuePair> params) {

		this.params = params;
		
		// countries
		LinearLayout countriesLayout = (LinearLayout) view
				.findViewById(R.id.countriesLayout);

		// languages
		LinearLayout languagesLayout = (LinearLayout) view
				.findViewById(R.id.languageLayout);

		// Removes every country and language view except child 0, which is the child the readers
		// also skip.
		while(countriesLayout.getChildCount() > 1)
			countriesLayout.removeView(countriesLayout.getChildAt(1));
		while(languagesLayout.getChildCount() > 1)
			languagesLayout.removeView(languagesLayout.getChildAt(1));
		
		// age params
		((Spinner) view.findViewById(R.id.ageFrom)).setSelection(0);
		((Spinner) view.findViewById(R.id.ageTo)).setSelection(0);
			

		// gender params
		((CheckBox)view.findViewById(R.id.sex_male)).setChecked(false);
		((CheckBox)view.findViewById(R.id.sex_female)).setChecked(false);
		
		// photo
		((CheckBox)view.findViewById(R.id.with_photo)).setChecked(false);
		
		// online
		((CheckBox)view.findViewById(R.id.online_now)).setChecked(false);
		
		// continents
		((CheckBox) view.findViewById(R.id.Africa)).setChecked(false);
		((CheckBox) view.findViewById(R.id.Asia)).setChecked(false);
		((CheckBox) view.findViewById(R.id.Europe)).setChecked(false);
		((CheckBox) view.findViewById(R.id.America)).setChecked(false);
		((CheckBox) view.findViewById(R.id.Australia)).setChecked(false);
		((CheckBox) view.findViewById(R.id.SouthAmerica)).setChecked(false);

		// looking for
		((CheckBox) view.findViewById(R.id.email)).setChecked(false);;
		((CheckBox) view.findViewById(R.id.snailMail)).setChecked(false);;
		((CheckBox) view.findViewById(R.id.languageExchange)).setChecked(false);
		((CheckBox) view.findViewById(R.id.friendship)).setChecked(false);
		((CheckBox) view.findViewById(R.id.romance)).setChecked(false);
		((CheckBox) view.findViewById(R.id.relationship)).setChecked(false);

		// sort
		((Spinner) view.findViewById(R.id.sort)).setSelection(0);
		((EditText) view.findViewById(R.id.keywords)).setText("");
		((EditText) view.findViewById(R.id.username)).setText("");
		
		for(SerializableBasicNameValuePair s: params) {
			switch(s.getName()) {
				case "age1":
					((Spinner) view.findViewById(R.id.ageFrom)).setSelection(
							Integer.valueOf(s.getValue())-13);
					break;
				case "age2":
					((Spinner) view.findViewById(R.id.ageTo)).setSelection(
							Integer.valueOf(s.getValue())-13);
					break;
				case "sex[]":
					// Any value other than MALE ticks the female box.
					if (s.getValue().equals("MALE"))
						((CheckBox)view.findViewById(R.id.sex_male)).setChecked(true);
					else ((CheckBox)view.findViewById(R.id.sex_female)).setChecked(true);
					break;
				case "photo":
					((CheckBox)view.findViewById(R.id.with_photo)).setChecked(true);
					break;
				case "online":
					((CheckBox)view.findViewById(R.id.online_now)).setChecked(true);
					break;
				case "continents[]":
					switch (s.getValue()) {
					case "AF": ((CheckBox) view.findViewById(R.id.Africa)).setChecked(true); break;
					case "AS": ((CheckBox) view.findViewById(R.id.Asia)).setChecked(true); break;
					case "EU": ((CheckBox) view.findViewById(R.id.Europe)).setChecked(true); break;
					case "NA": ((CheckBox) view.findViewById(R.id.America)).setChecked(true); break;
					case "OC": ((CheckBox) view.findViewById(R.id.Australia)).setChecked(true); break;
					case "SA": ((CheckBox) view.findViewById(R.id.SouthAmerica)).setChecked(true); break;
					}
					// Ticks the right menu's location checkbox. Each continent or country pair
					// does this, even if its code matches no box.
					updateExpands(EXPAND_LOCATION);
					break;
				case "countries[]":
					CountryView countryView = new CountryView(activity);
					// Each countries[] pair adds a new CountryView, so the restored layout has one
					// view per saved country after child 0.
					countryView.setSelection(s.getValue());
					countriesLayout.addView(countryView);
					updateExpands(EXPAND_LOCATION);
					break;
				case "languages[]":
					// languageView must be assigned before updateExpands(EXPAND_LANGUAGE), which
					// reads this view's selection.
					languageView = new LanguageView(activity);
					languageView.setSelection(s.getValue());
					languagesLayout.addView(languageView);
					updateExpands(EXPAND_LANGUAGE);
					break;
				case "lfor[]": 
					switch (s.getValue()) {
					case "lfor_email": ((CheckBox) view.findViewById(R.id.email)).setChecked(true); break;
					case "lfor_snail": ((CheckBox) view.findViewById(R.id.snailMail)).setChecked(true); break;
					case "lfor_langex": ((CheckBox) view.findViewById(R.id.languageExchange)).setChecked(true); break;
					case "lfor_friend": ((CheckBox) view.findViewById(R.id.friendship)).setChecked(true); break;
					case "lfor_flirt": ((CheckBox) view.findViewById(R.id.romance)).setChecked(true); break;
					case "lfor_relation": ((CheckBox) view.findViewById(R.id.relationship)).setChecked(true);break;
					}
					// Ticks the looking-for checkbox even when the value matches none of the six
					// boxes.
					updateExpands(EXPAND_LOOKINGFOR);
					break;
				case "keywords":
					((EditText) view.findViewById(R.id.keywords)).setText(
							s.getValue());
					break;
				case "username":
					((EditText) view.findViewById(R.id.username)).setText(
							s.getValue());
					break;
				case "sort":
					switch (s.getValue()) {
					// An unknown sort value leaves the spinner at the position 0 set during the
					// reset.
					case "modified": ((Spinner) view.findViewById(R.id.sort)).setSelection(0);break;
					case "id": ((Spinner) view.findViewById(R.id.sort)).setSelection(1);break;
					case "last_login": ((Spinner) view.findViewById(R.id.sort)).setSelection(2);break;
					}
					break;
			}
		}
	}
	
	/**
	 * The language section is ticked only when the last restored language view has a non-zero
	 * selection.
	 */
	private void updateExpands(int section) {
		switch (section) {
		case EXPAND_LOCATION :
			CheckBox cb = (CheckBox) activity.getRightMenu().findViewById(R.id.location_checkbox);
			cb.setChecked(true);
			break;
		case EXPAND_LANGUAGE :
			if (languageView.getLanguage().getSelectedItemPosition() != 0) {
				cb = (CheckBox) activity.getRightMenu().findViewById(R.id.language_checkbox);
				cb.setChecked(true);
			}
			break;
		case EXPAND_LOOKINGFOR :
			cb = (CheckBox) activity.getRightMenu().findViewById(R.id.looking_for_checkbox);
			cb.setChecked(true);
			break;
		}
	}	
	
	public void loadSearchParams(View view, Activity activity) {
		SharedPreferences mPrefs = activity.getPreferences(Activity.MODE_PRIVATE);
		String searchParams = mPrefs.getString("SEARCH_PARAMS", null);
	    params = new ArrayList<SerializableBasicNameValuePair>();
	    try {
	    	boolean hasTodo = false;
	    	if (searchParams != null) {
				JSONArray array = new JSONArray(searchParams);
				for(int i = 0 ; i<array.length(); i++) {
					// Each array element is a JSON string that must be parsed again, matching how
					// saveSearchParams wrote it.
					params.add(SerializableBasicNameValuePair.fromJson(new JSONObject(array.getString(i))));
					if (params.get(params.size()-1).getName().equals("todo"))
						hasTodo = true;
				}
	    	}
	    	if (!hasTodo)
	    		params.add(new SerializableBasicNameValuePair("todo", "search"));
	    	// A JSONException skips this call, so the controls keep their current state while
	    	// params holds only the pairs parsed before the failure.
	    	setParams(view,activity, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	private void showPopupMenu(final SearchResult searchResult) {
		final PopupWindow popupWindow = new PopupWindow(
				activity.getLayoutInflater().inflate(
						R.layout.popup_search_results, null),
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Setting a background together with outside-touch lets a touch outside the popup dismiss
		// it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);

		// Tapping the full-screen root dismisses the popup.
		popupWindow.getContentView().findViewById(R.id.root)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});

		popupWindow.getContentView().findViewById(R.id.view_profile)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.showProfile(searchResult.userName, "");
						popupWindow.dismiss();
					}
				});

		TextView bookmark = (TextView) popupWindow.getContentView()
				.findViewById(R.id.bookmark);
		bookmark.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				// A fire-and-forget request: no parameters and no listener, so its response isn't
				// used.
				activity.getHTML("https://www.interpals.net/bookmarks.php?todo=new&mark_id="
						+ searchResult.userId, null, null);
			}
		});
		popupWindow.getContentView().findViewById(R.id.message)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Fetches the send page first to learn the thread id before opening the
						// conversation screen.
						activity.getHTML(
								"https://www.interpals.net/pm.php?action=send&uid="
										+ searchResult.userId, null,
								new MainActivity.OnHTMLRetrivedListener() {

									@Override
									public void onReceived(String html, String url) {
										try {
										Document document = Jsoup.parse(html);
										MessagesFragment fragment = new MessagesFragment();
										Conversation conversation = new Conversation();
										conversation.userName  = searchResult.userName;
										// The thread id comes from the send_thread_id element's
										// value, or else from the conversation element's
										// data-thread-id. If neither exists, the null access is
										// caught below and shown as the privacy toast.
										Element e = document.getElementById("send_thread_id");
										if (e!= null) 
											conversation.id = e.attr("value");
										else conversation.id = document.getElementById("conversation").attr("data-thread-id");
										
										conversation.flagUrl = searchResult.flagUrl;
										conversation.userId = searchResult.userId;
										conversation.age = searchResult.age;
										conversation.city = searchResult.location;
										conversation.isOnline = searchResult.isOnline;
										conversation.photo = searchResult.photo;
										conversation.userSex = searchResult.sex;
										conversation.url = "pm.php?view=paged&thread_id="+ conversation.id;
										fragment.setConversation(conversation);
										activity.replaceFragment(fragment);
										} catch (Exception ex) {
											Toast.makeText(activity, R.string.privacy_settings_not_allow_send_message, Toast.LENGTH_LONG).show();
										}
									}
								});
						// Runs right after the request is issued, before its response arrives.
						popupWindow.dismiss();
					}
				});

		popupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
		// Only one popup is tracked: the previous one is dismissed after this one is shown, and
		// this one replaces it.
		if (activity.popup != null)
			activity.popup.dismiss();

		activity.popup = popupWindow;
	}

	/**
	 * Dropping the adapter makes loadSearch use offset 0 and build a new adapter for the current
	 * params.
	 */
	public void resetPage() {
		adapter = null;
		loadSearch();
	}
}
