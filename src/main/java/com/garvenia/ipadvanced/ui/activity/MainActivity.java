/*
 * Provides the app's main screen: a sliding left navigation menu, a right-hand search filter menu,
 * a header whose buttons change with the shown page, and a container where fragments are swapped.
 * onCreate sets up billing, restores the saved session id, reads the credentials passed in the
 * intent and waits for a data connection before posting the login form. A successful login parses
 * the user name and photo from the returned page, fills the menu, opens the feed, starts the
 * notification service and replays any deferred intent. Fragments load pages through getHTML,
 * which runs each request on an AsyncTask with a shared static cookie store and hands the body to
 * a listener on the UI thread.
 */
package com.garvenia.ipadvanced.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garvenia.ipadvanced.InterpalsAdvanced;
import com.garvenia.ipadvanced.controller.LeftDrawableOnTouchListener;
import com.garvenia.ipadvanced.controller.NotificationService;
import com.garvenia.ipadvanced.controller.parsers.HeaderToggle;
import com.garvenia.ipadvanced.controller.parsers.SearchParser;
import com.garvenia.ipadvanced.model.Conversation;
import com.garvenia.ipadvanced.model.NotificationUpdate;
import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.model.SerializableBasicNameValuePair;
import com.garvenia.ipadvanced.ui.Utils;
import com.garvenia.ipadvanced.ui.fragment.AboutFragment;
import com.garvenia.ipadvanced.ui.fragment.AlbumsFragment;
import com.garvenia.ipadvanced.ui.fragment.BaseFragment;
import com.garvenia.ipadvanced.ui.fragment.BookmarksFragment;
import com.garvenia.ipadvanced.ui.fragment.ConversationsFragment;
import com.garvenia.ipadvanced.ui.fragment.DonateFragment;
import com.garvenia.ipadvanced.ui.fragment.EditNoteFragment;
import com.garvenia.ipadvanced.ui.fragment.FeedFragment;
import com.garvenia.ipadvanced.ui.fragment.FeedbackFragment;
import com.garvenia.ipadvanced.ui.fragment.FriendsFragment;
import com.garvenia.ipadvanced.ui.fragment.MessagesFragment;
import com.garvenia.ipadvanced.ui.fragment.NotesFragment;
import com.garvenia.ipadvanced.ui.fragment.ProfileFragment;
import com.garvenia.ipadvanced.ui.fragment.ProfileViewsFragment;
import com.garvenia.ipadvanced.ui.fragment.SearchFragment;
import com.garvenia.ipadvanced.ui.fragment.SettingsFragment;
import com.garvenia.ipadvanced.ui.view.CountryView;
import com.garvenia.ipadvanced.ui.view.LanguageView;
import com.garvenia.ipadvanced.util.IabHelper;
import com.garvenia.ipadvanced.util.IabResult;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity {
	/**
	 * Static so other classes can read it; it is loaded again from assets on every onCreate.
	 */
	public static Typeface TYPEFACE_COMIC;
	/**
	 * Set only by replaceFragment, not by showProfile or back presses. The header add button and
	 * the right-menu search button cast it to HeaderToggle and SearchFragment without checking, so
	 * those buttons must only be reachable while such a fragment is current.
	 */
	public BaseFragment currentFragment;

	private int containerId = R.id.container;
	private BroadcastReceiver receiver;
	/**
	 * One SlidingMenu shared through a static field; each onCreate builds a new one in setupMenu
	 * and overwrites it.
	 */
	private static SlidingMenu menu;
	/**
	 * Created lazily by the first request and shared by all requests, so the session cookie set by
	 * the login response is sent with every later page load and upload.
	 */
	public static CookieStore cookieStore;
	public int profileViews;
	/**
	 * Null until a login response is parsed; onNewIntent treats null as "still signing in" and
	 * defers the intent.
	 */
	public static String userName;
	/**
	 * login comes from the starting intent and drives login(); sessionId is restored from
	 * preferences and replaced by saveSession.
	 */
	private String login, sessionId;
	private String password;
	/**
	 * Remembers the latest getHTML task so a new request can cancel it while the conversations
	 * list is shown.
	 */
	private AsyncTask<String, Void, String> asyncTask;

	/**
	 * Called on the UI thread with the response body and the final URL, which includes the site
	 * prefix added to relative paths and any redirect target.
	 */
	public interface OnHTMLRetrivedListener {
		public void onReceived(String html, String url);
	}

	/**
	 * Each value except NONE makes setRightMenuState show exactly one header control; SEARCH also
	 * enables the right sliding menu.
	 */
	public enum RightMenuState {
		PROFILE, ALBUM, NOTES_EDIT, NOTES_NEW, SEARCH, NONE
	}

	public enum Vip {
		DEVELOPER, TESTER
	};

	/**
	 * Static so code outside the activity can post notification counts; it is bound to the main
	 * looper in onCreate and cleared only when the last instance is destroyed.
	 */
	public static MessageHandler handler;

	/**
	 * These popups are created outside this class; the header buttons show them as drop-downs, so
	 * they must be assigned before those buttons can be clicked.
	 */
	public PopupWindow menuPopup;
	public PopupWindow notesMenu;
	/**
	 * onBackPressed dismisses this popup before doing anything else and then clears the field.
	 */
	public PopupWindow popup;

	public class MessageHandler extends Handler {
		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			// message.obj must be a NotificationUpdate; any other payload throws a
			// ClassCastException here.
			final NotificationUpdate update = (NotificationUpdate) message.obj;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Badge views are looked up in the left menu on each message, so they always
					// refer to the menu currently attached.
					TextView pm = (TextView) menu.getMenu().findViewById(
							R.id.newMessages);
					TextView wp = (TextView) menu.getMenu().findViewById(
							R.id.newWallPosts);
					TextView fr = (TextView) menu.getMenu().findViewById(
							R.id.newFriends);
					TextView ph = (TextView) menu.getMenu().findViewById(
							R.id.newPhotoComments);
					TextView nc = (TextView) menu.getMenu().findViewById(
							R.id.newNotesComments);
					pm.setText(update.pm);
					wp.setText(update.wp);
					fr.setText(update.fr);
					ph.setText(update.ph);
					nc.setText(update.nc);
					// Only an open thread or the conversation list receives the counts; other
					// fragments see just the menu badges change.
					if (currentFragment instanceof MessagesFragment) {
						((MessagesFragment) currentFragment).update(update);
					} else if (currentFragment instanceof ConversationsFragment) {
						((ConversationsFragment) currentFragment)
								.update(update);
					}
				}
			});

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Billing setup is asynchronous; its result is only logged and nothing else waits for it.
		mHelper = new IabHelper(this,
				InterpalsAdvanced.base64EncodedPublicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d("LOOOOOOL", "In-app Billing setup failed: " + result);
				} else {
					// Hooray, IAB is fully set up!
					Log.d("LOOOOOOL", "In-app Billing is set up OK");
				}
			}
		});
		// Replaced on every onCreate, so the newest activity instance receives the updates.
		handler = new MessageHandler(Looper.getMainLooper());
		// Counts live instances so onDestroy clears the static handler only when the last one goes
		// away.
		instanceCount++;
		TYPEFACE_COMIC = Typeface.createFromAsset(getAssets(),
				"fonts/comic.ttf");
		// The session id is kept in its own preferences file under the same key and rewritten by
		// saveSession.
		SharedPreferences prefs = getSharedPreferences("SESSION_ID", MODE_PRIVATE);
		if (prefs.contains("SESSION_ID")) {
			sessionId = prefs.getString("SESSION_ID", null);
		}
		// When login is null, login() sends the user to LoginActivity instead of posting
		// credentials.
		login = getIntent().getStringExtra("LOGIN");
		password = getIntent().getStringExtra("PASSWORD");
		// Must run before the listeners below and before connectionStateChanged, since all of them
		// use the static menu.
		setupMenu();
		// Temporary binding; connectionStateChanged rebinds or clears this listener depending on
		// connectivity.
		findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.toggle();
			}
		});

		findViewById(R.id.profileMenu).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						menuPopup.showAsDropDown(findViewById(R.id.profileMenu));
					}
				});

		findViewById(R.id.notesMenu).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						notesMenu.showAsDropDown(findViewById(R.id.notesMenu));
					}
				});

		findViewById(R.id.notesAdd).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Flags the notes list to reload so it shows the new note when the user
						// comes back to it.
						if (currentFragment instanceof NotesFragment) {
							((NotesFragment) currentFragment).needToReload = true;
						}
						EditNoteFragment fragment = new EditNoteFragment();
						replaceFragment(fragment);
					}
				});
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((HeaderToggle) currentFragment).toggle();
			}
		});
		findViewById(R.id.rightMenu).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// This button only opens the right menu; closing is left to the menu's own
						// gestures and the search button.
						if (!menu.isSecondaryMenuShowing()) {
							menu.showSecondaryMenu();
						}
					}
				});
		// An intent carrying EXTRA_TYPE is kept and processed after login succeeds, since its
		// targets need userName.
		if (getIntent().hasExtra("EXTRA_TYPE")) {
			intentToProcess = getIntent();
		}

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// Any exception from the connectivity check or the UI update is swallowed so
					// the broadcast never crashes the app.
					connectionStateChanged(isDataConnected());
				} catch (Exception e) {
				}
			}
		};
		registerReceiver(receiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		// Checks once at start: when already connected this unregisters the receiver and starts
		// login immediately; otherwise the error banner stays until a connectivity broadcast
		// reports a connection.
		connectionStateChanged(isDataConnected());
		noInternetError = findViewById(R.id.no_internet_error);
		// Sliding stays off until onAccountLoaded turns it on, so the menu cannot be opened before
		// an account is loaded.
		menu.setSlidingEnabled(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instanceCount--;
		if (instanceCount == 0) {
			handler = null;
		}
		try {
			// When a connection had come, connectionStateChanged already removed the receiver and
			// this second call throws IllegalArgumentException, which is ignored.
			unregisterReceiver(receiver); // still registered when no connection came
		} catch (Exception e) {
		}
		try {
			if (mHelper != null)
				mHelper.dispose();
			// Nulled so onActivityResult after destruction fails inside its try block instead of
			// using a disposed helper.
			mHelper = null;
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// The billing helper gets the result first; only results it does not consume go to the
			// fragments through super.
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (userName == null) // signing in: processed once the account is loaded
			intentToProcess = intent;
		else
			processIntent(intent);
	}

	/**
	 * Maps EXTRA_TYPE to a screen: 1 opens a message thread, 2 the own profile, 3 the own friends
	 * list, 4 another user's profile. Other values are ignored. Callers must ensure userName is
	 * set, which onNewIntent and login() do.
	 */
	private void processIntent(Intent intent) {
		if (intent.hasExtra("EXTRA_TYPE")) {
			switch (intent.getIntExtra("EXTRA_TYPE", 1)) {
			case 1:
				MessagesFragment messagesFragment = new MessagesFragment();
				Conversation conversation = new Conversation();
				// EXTRA_URL is expected to already carry a query string: a URL ending in ?t=9
				// becomes ?t=9&view=paged.
				conversation.url = intent.getStringExtra("EXTRA_URL")
						+ "&view=paged";
				conversation.userName = intent.getStringExtra("EXTRA_USER");
				conversation.id = intent.getStringExtra("EXTRA_THREAD");
				messagesFragment.setConversation(conversation);
				replaceFragment(messagesFragment);
				break;
			case 2:
				showProfile(userName, null);
				break;
			case 3:
				FriendsFragment friendsFragment = new FriendsFragment();
				// An empty user id together with the own user name selects the signed-in user's
				// friends.
				friendsFragment.setUserId("");
				friendsFragment.setUserName(userName);
				replaceFragment(friendsFragment);
				break;
			case 4:
				showProfile(intent.getStringExtra("EXTRA_USER"), null);
				break;
			}
		}
	}

	/**
	 * Once a connection is seen the receiver is removed, so login runs at most once per broadcast
	 * registration and later connectivity changes are no longer tracked.
	 */
	private void connectionStateChanged(boolean isConnectted) {
		if (isConnectted) {
			try {
				unregisterReceiver(receiver);
				findViewById(R.id.menu).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The menu button only toggles after onAccountLoaded has enabled
								// sliding, so taps before login do nothing.
								if (menu.isSlidingEnabled()) {
									menu.toggle();
								}
							}
						});
			} catch (Exception e) {
			}
			findViewById(R.id.no_internet_error).setVisibility(View.GONE);
			login();
		} else {
			// Without a connection the menu button is disabled, sliding is turned off and the
			// error banner is shown until connectivity returns.
			findViewById(R.id.menu).setOnClickListener(null);
			menu.setSlidingEnabled(false);
			findViewById(R.id.no_internet_error).setVisibility(View.VISIBLE);
		}
	}

	private boolean isDataConnected() {
		boolean output = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null with no network; the resulting
			// NullPointerException is caught and the method returns false.
			output = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e) {

		}
		return output;
	}

	private void setupMenu() {
		// The behind offset is the part of the content left visible, so the menu covers 70% of the
		// width: on a 1080 px screen the offset is 324 px and the menu 756 px.
		int menuWidth = (int) (getWindowManager().getDefaultDisplay()
				.getWidth() * 0.3);
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setBehindOffset(menuWidth);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		// The secondary (right) menu is attached here but only slides in after setRightMenuState
		// switches the mode to LEFT_RIGHT.
		menu.setSecondaryMenu(prepareRightMenu());
		menu.setMenu(prepareMenuView());
	}

	private View prepareRightMenu() {
		final View view = LayoutInflater.from(this).inflate(
				R.layout.right_menu, null);
		Spinner ageFrom = (Spinner) view.findViewById(R.id.ageFrom);
		Spinner ageTo = (Spinner) view.findViewById(R.id.ageTo);
		// The backing list stays empty; getItem and getCount fake the entries, giving ages 13
		// (position 0) to 109 (position 96). Both spinners share this adapter.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.list_item_spinner, R.id.textView,
				new ArrayList<String>()) {
			public String getItem(int position) {
				return String.valueOf(position + 13);
			}

			@Override
			public int getCount() {
				return 97;
			}
		};
		ageFrom.setAdapter(adapter);
		ageTo.setAdapter(adapter);

		CheckBox locationCheckBox = (CheckBox) view
				.findViewById(R.id.location_checkbox);
		// Each of the three checkboxes expands or collapses its own filter section with an
		// animation from Utils.
		locationCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							Utils.expand(view.findViewById(R.id.locationLayout));
						} else {
							Utils.collapse(view
									.findViewById(R.id.locationLayout));
						}
					}
				});
		CheckBox languageCheckBox = (CheckBox) view
				.findViewById(R.id.language_checkbox);
		languageCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							Utils.expand(view
									.findViewById(R.id.languageLayout));
						} else {
							Utils.collapse(view
									.findViewById(R.id.languageLayout));
						}
					}
				});
		CheckBox lookingForCheckBox = (CheckBox) view
				.findViewById(R.id.looking_for_checkbox);
		lookingForCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							Utils.expand(view
									.findViewById(R.id.lookingForLayout));
						} else {
							Utils.collapse(view
									.findViewById(R.id.lookingForLayout));
						}
					}
				});
		final LinearLayout countriesLayout = (LinearLayout) view
				.findViewById(R.id.countriesLayout);
		ImageButton addCountryButton = (ImageButton) view
				.findViewById(R.id.addCountryButton);
		// Each tap appends another country row with no upper limit; the rows are read later by
		// SearchFragment.setParams.
		addCountryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CountryView countryView = new CountryView(MainActivity.this);
				countriesLayout.addView(countryView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		});
		final LinearLayout languagesLayout = (LinearLayout) view
				.findViewById(R.id.languageLayout);
		ImageButton addLanguageButton = (ImageButton) view
				.findViewById(R.id.addLanguageButton);
		// Language rows go into the same layout that the language checkbox collapses and expands.
		addLanguageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LanguageView languageView = new LanguageView(MainActivity.this);
				languagesLayout.addView(languageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		});
		Button search = (Button) view.findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the whole right-menu view so the fragment can read all filters, restarts
				// paging at the first page and closes the menu.
				SearchFragment searchFragment = (SearchFragment) currentFragment;
				searchFragment.setParams(view);
				searchFragment.resetPage();
				menu.toggle();
			}
		});
		Button loadFromWeb = (Button) view.findViewById(R.id.loadFromWeb);
		loadFromWeb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadSearchFromWeb();
			}
		});
		// Sort choices come from the sortBy string array in resource order.
		Spinner sortBy = (Spinner) view.findViewById(R.id.sort);
		sortBy.setAdapter(new ArrayAdapter<String>(this,
				R.layout.list_item_spinner, R.id.textView, getResources()
						.getStringArray(R.array.sortBy)));
		return view;
	}

	/**
	 * Fetches the site's search form, extracts its current filter values and lets the
	 * SearchFragment fill the right menu with them. currentFragment is cast when the page arrives,
	 * so it must still be the SearchFragment at that moment.
	 */
	private void loadSearchFromWeb() {
		getHTML("http://www.interpals.net/search.php", null,
				new OnHTMLRetrivedListener() {

					@Override
					public void onReceived(final String html, String url) {
						ArrayList<SerializableBasicNameValuePair> params = SearchParser
								.getSearchParams(html);
						((SearchFragment) currentFragment).setParams(
								menu.getSecondaryMenu(), MainActivity.this,
								params);
					}
				});
	}

	/**
	 * Every item except logout follows the same order: clear the back stack, show a fresh
	 * fragment, then close the menu if it is open.
	 */
	private View prepareMenuView() {
		View v = LayoutInflater.from(this).inflate(R.layout.menu, null);
		v.findViewById(R.id.profile).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clearing first leaves the new page as the only back-stack entry, so
						// onBackPressed treats it as the root and asks for a second press to exit.
						cleanBackstack();
						showProfile(userName, "");
						if (menu.isMenuShowing()) {
							menu.toggle();
						}
					}
				});
		v.findViewById(R.id.messages).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cleanBackstack();
						ConversationsFragment fragment = new ConversationsFragment();
						replaceFragment(fragment);
						if (menu.isMenuShowing()) {
							menu.toggle();
						}
					}
				});
		v.findViewById(R.id.friends).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cleanBackstack();
						FriendsFragment fragment = new FriendsFragment();
						fragment.setUserId("");
						fragment.setUserName(userName);
						replaceFragment(fragment);
						if (menu.isMenuShowing()) {
							menu.toggle();
						}
					}
				});
		v.findViewById(R.id.photos).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cleanBackstack();
						AlbumsFragment fragment = new AlbumsFragment();
						Bundle arguments = new Bundle();
						arguments.putString("USER_NAME", userName);
						arguments.putString("USER_ID", "");
						fragment.setArguments(arguments);
						replaceFragment(fragment);
						if (menu.isMenuShowing()) {
							menu.toggle();
						}
					}
				});
		v.findViewById(R.id.logout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The service is told about the logout right away; the credentials are
						// removed and LoginActivity started only after the logout page responds.
						// If that request fails, only the error toast appears and the activity
						// stays open.
						if (menu.isMenuShowing()) {
							menu.toggle();
						}
						cleanBackstack();
						getHTML("http://www.interpals.net/logout.php", null,
								new OnHTMLRetrivedListener() {

									@Override
									public void onReceived(String html,
											String url) {
										SharedPreferences prefs = getSharedPreferences(
												LoginActivity.class.getName(),
												MODE_PRIVATE);
										// Removing the saved credentials keeps LoginActivity from
										// signing in automatically again.
										prefs.edit().remove("LOGIN")
												.remove("PASSWORD").commit();
										startActivity(new Intent(
												MainActivity.this,
												LoginActivity.class));
										finish();
									}
								});
						Intent i = new Intent(MainActivity.this,
								NotificationService.class);
						i.setAction("USER_LOGGED_OUT");
						startService(i);
					}
				});
		v.findViewById(R.id.profileViews).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cleanBackstack();
						ProfileViewsFragment profileViewsFragment = new ProfileViewsFragment();
						replaceFragment(profileViewsFragment);
						if (menu.isMenuShowing()) {
							menu.toggle();
						}
					}
				});
		v.findViewById(R.id.feed).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cleanBackstack();
						FeedFragment feedFragment = new FeedFragment();
						replaceFragment(feedFragment);
						if (menu.isMenuShowing()) {
							menu.toggle();
						}
					}
				});
		v.findViewById(R.id.settings).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cleanBackstack();
						SettingsFragment settingsFragment = new SettingsFragment();
						replaceFragment(settingsFragment);
						if (menu.isMenuShowing()) {
							menu.toggle();
						}
					}
				});
		v.findViewById(R.id.search).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cleanBackstack();
						SearchFragment searchFragment = new SearchFragment();
						replaceFragment(searchFragment);
						if (menu.isMenuShowing()) {
							menu.toggle();
						}
					}
				});
		v.findViewById(R.id.bookmarks).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cleanBackstack();
						BookmarksFragment bookmarksFragment = new BookmarksFragment();
						bookmarksFragment.setUserName(userName);
						replaceFragment(bookmarksFragment);
						if (menu.isMenuShowing()) {
							menu.toggle();
						}
					}
				});
		v.findViewById(R.id.notes).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cleanBackstack();
						NotesFragment notesFragment = new NotesFragment();
						replaceFragment(notesFragment);
						if (menu.isMenuShowing()) {
							menu.toggle();
						}
					}
				});
		v.findViewById(R.id.about).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cleanBackstack();
						AboutFragment aboutFragment = new AboutFragment();
						replaceFragment(aboutFragment);
						if (menu.isMenuShowing()) {
							menu.toggle();
						}
					}
				});
		v.findViewById(R.id.feedback).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cleanBackstack();
						FeedbackFragment feedbackFragment = new FeedbackFragment();
						replaceFragment(feedbackFragment);
						if (menu.isMenuShowing()) {
							menu.toggle();
						}
					}
				});
		v.findViewById(R.id.donate).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cleanBackstack();
						DonateFragment donateFragment = new DonateFragment();
						replaceFragment(donateFragment);
						if (menu.isMenuShowing()) {
							menu.toggle();
						}
					}
				});
		return v;
	}

	/**
	 * Pops every entry including the first. The pop is queued like the following replace commit,
	 * so the two run in that order.
	 */
	private void cleanBackstack() {
		getSupportFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public void setPageTitle(int id) {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(id);
	}

	/**
	 * Takes a String, so it overloads Activity.setTitle(CharSequence) rather than overriding it,
	 * and writes the header TextView instead of the window title.
	 */
	public void setTitle(String s) {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(s);
	}

	/**
	 * True whenever an active network exists, even one still connecting; isDataConnected
	 * additionally checks isConnectedOrConnecting.
	 */
	public static boolean isNetworkAvailable(Context context) {
		return ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo() != null;
	}

	/**
	 * Defaults: loading indicator shown, parameters sent as a POST form.
	 */
	public void getHTML(String baseUrl,
			List<? extends NameValuePair> parameters,
			OnHTMLRetrivedListener listener) {
		getHTML(baseUrl, parameters, listener, true);
	}

	public void getHTML(String baseUrl,
			List<? extends NameValuePair> parameters,
			OnHTMLRetrivedListener listener, boolean showLoading) {
		getHTML(baseUrl, parameters, listener, showLoading, false);
	}

	/**
	 * Loads a page in the background and delivers its text to the listener on the UI thread; a
	 * null result (no network, I/O error) shows an error toast instead. Parameters are posted as a
	 * UTF-8 form unless isGet is true, in which case they are not sent at all.
	 */
	public void getHTML(String baseUrl,
			final List<? extends NameValuePair> parameters,
			final OnHTMLRetrivedListener listener, final boolean showLoading,
			final boolean isGet) {
		// Only while the conversation list is current is the previous request cancelled; otherwise
		// overlapping requests all complete and each calls its own listener.
		if (asyncTask != null && (currentFragment instanceof ConversationsFragment)) {
			try {
				asyncTask.cancel(true);
			} catch (Exception e) {
			}
		}
		asyncTask = new AsyncTask<String, Void, String>() {
			private String finalUrl;
			private boolean noInternet = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (showLoading)
					showLoading();
			}

			@Override
			protected String doInBackground(String... strings) {
				// Without a network, null is returned and onPostExecute shows the error toast.
				if (isNetworkAvailable(MainActivity.this)) {
					try {
						finalUrl = strings[0];
						if (!finalUrl.startsWith("http://")
								&& !finalUrl.startsWith("https://")) {
							if (!finalUrl.startsWith("/")) {
								finalUrl = "/" + finalUrl;
							}
							finalUrl = "http://www.interpals.net" + finalUrl;
						}
						return getHTMLFromUrl(finalUrl, parameters, this,
								isGet);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The listener is skipped on failure, so callers get no callback at all when a
				// request fails.
				if (result != null) {
					if (listener != null) {
						listener.onReceived(result, finalUrl);
					}
				} else {
					Toast.makeText(MainActivity.this,
							getString(R.string.error_contacting_server),
							Toast.LENGTH_LONG).show();
				}
				// A cancelled task normally reaches onCancelled instead of onPostExecute, so
				// hiding the indicator is left to the newer request.
				if (showLoading && !isCancelled()) {
					hideLoading();
				}
			}

			public String getHTMLFromUrl(String href,
					List<? extends NameValuePair> parameters,
					AsyncTask<String, Void, String> asyncTask, boolean isGet) {
				InputStream is = null;
				// The store is shared by all requests across threads and lives as long as the
				// process, so cookies survive new activity instances.
				if (cookieStore == null) {
					cookieStore = new BasicCookieStore();
				}
				// A new client is built per request, so cookies persist only through this context
				// bound to the shared store.
				HttpContext localContext = new BasicHttpContext();
				localContext.setAttribute(ClientContext.COOKIE_STORE,
						cookieStore);
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpUriRequest request;
					if (parameters != null && !isGet) {
						// The request goes to the address returned by InterpalsAdvanced.route,
						// while the Referer header keeps the unrouted href.
						HttpPost httppost = new HttpPost(InterpalsAdvanced.route(href));
						httppost.setEntity(new UrlEncodedFormEntity(parameters,
								HTTP.UTF_8));
						request = httppost;
						request.setHeader("Referer", href);
					} else {
						request = new HttpGet(InterpalsAdvanced.route(href));
					}
					// Adds the gzip Accept-Encoding header; getUngzippedContent below decodes the
					// body when the server answers compressed.
					AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
					HttpResponse response = httpclient.execute(request,
							localContext);
					// After a login request the session cookie is saved to preferences so it is
					// available on the next start.
					if (href.contains("login.php")) {
						List<Cookie> cookies = cookieStore.getCookies();
						for (int i = 0; i < cookies.size(); i++) {
							if (cookies.get(i).getName()
									.equals("interpals_sessid")) {
								saveSession(cookies.get(i).getValue());
								break;
							}
						}
					}
					// One 302 is followed manually and finalUrl is updated so the listener sees
					// the redirect target. The follow-up is a GET when parameters is null and
					// otherwise re-posts the same form; a second redirect is not followed.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
						String redirectURL = response.getFirstHeader(
								"Location").getValue();
						response.getEntity().consumeContent(); // frees the client's connection for the next request
						finalUrl = redirectURL;
						if (parameters == null) {
							request = new HttpGet(InterpalsAdvanced.route(redirectURL));
						} else {
							HttpPost httppost = new HttpPost(InterpalsAdvanced.route(redirectURL));
							httppost.setEntity(new UrlEncodedFormEntity(
									parameters, HTTP.UTF_8));
							request = httppost;
						}
						AndroidHttpClient
								.modifyRequestToAcceptGzipResponse(request);
						response = httpclient.execute(request, localContext);
					}
					HttpEntity entity = response.getEntity();
					is = AndroidHttpClient.getUngzippedContent(entity);
				} catch (Exception e) {
					Log.e("LOOOOOOL", "getHTML", e);
					e.printStackTrace();
					return null;
				}
				String result = null;
				try {
					// Read line by line with an 8-character buffer; each line gets a "\n", so CRLF
					// endings become LF and the text always ends with a newline.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "utf-8"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Stops reading as soon as the task is cancelled and returns the partial
						// text, which onPostExecute then does not receive.
						if (asyncTask.isCancelled()) {
							break;
						}
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();
				} catch (Exception e) {
					Log.e("LOOOOOOL", "getHTML", e);
					e.printStackTrace();
					return null;
				}
				return result;
			}
		};
		// On modern Android execute() runs tasks one at a time on a shared serial executor, so a
		// slow request delays every later one, uploads included.
		asyncTask.execute(baseUrl);
	}

	/**
	 * Posts a multipart entity and delivers the response like getHTML, but always shows the
	 * loading indicator and cannot be cancelled.
	 */
	public void uploadFile(final String baseUrl, final MultipartEntity entry,
			final OnHTMLRetrivedListener listener) {
		AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
			private String finalUrl;
			private boolean noInternet = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading();
			}

			@Override
			protected String doInBackground(String... strings) {
				if (isNetworkAvailable(MainActivity.this)) {
					try {
						finalUrl = strings[0];
						// Unlike getHTML no slash is inserted, so a relative baseUrl must already
						// start with "/".
						if (!finalUrl.startsWith("http://")
								&& !finalUrl.startsWith("https://")) {
							finalUrl = "http://www.interpals.net" + finalUrl;
						}
						return getHTMLFromUrl(finalUrl, entry);
					} catch (Exception e) {
					}
				}
				return null;
			}

			private String getHTMLFromUrl(String href, MultipartEntity entry) {
				InputStream is = null;
				if (cookieStore == null) {
					cookieStore = new BasicCookieStore();
				}
				HttpContext localContext = new BasicHttpContext();
				localContext.setAttribute(ClientContext.COOKIE_STORE,
						cookieStore);
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(InterpalsAdvanced.route(baseUrl));
					httppost.setEntity(entry);
					AndroidHttpClient.modifyRequestToAcceptGzipResponse(httppost);
					HttpResponse response = httpclient.execute(httppost,
							localContext);
					if (baseUrl.contains("login.php")) {
						List<Cookie> cookies = cookieStore.getCookies();
						for (int i = 0; i < cookies.size(); i++) {
							if (cookies.get(i).getName()
									.equals("interpals_sessid")) {
								saveSession(cookies.get(i).getValue());
								break;
							}
						}
					}
					// The redirect is followed with an empty POST; the multipart body is not sent
					// again.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
						String redirectURL = response.getFirstHeader(
								"Location").getValue();
						response.getEntity().consumeContent(); // frees the client's connection for the next request
						HttpPost httpPost = new HttpPost(InterpalsAdvanced.route(redirectURL));
						AndroidHttpClient
								.modifyRequestToAcceptGzipResponse(httpPost);
						response = httpclient.execute(httpPost, localContext);
					}
					HttpEntity entity = response.getEntity();
					is = AndroidHttpClient.getUngzippedContent(entity);
				} catch (Exception e) {
					Log.e("LOOOOOOL", "getHTML", e);
					return null;
				}
				String result = null;
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "utf-8"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();
				} catch (Exception e) {
					Log.e("LOOOOOOL", "getHTML", e);
					return null;
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) {
					if (listener != null) {
						listener.onReceived(result, finalUrl);
					}
				} else {
					Toast.makeText(MainActivity.this,
							getString(R.string.error_contacting_server),
							Toast.LENGTH_LONG).show();
				}
				hideLoading();
			}
		};
		asyncTask.execute(baseUrl);
	}

	/**
	 * Keeps the id in memory and commits it synchronously to the SESSION_ID preferences file that
	 * onCreate reads.
	 */
	private void saveSession(String value) {
		sessionId = value;
		SharedPreferences prefs = getSharedPreferences("SESSION_ID", MODE_PRIVATE);
		prefs.edit().putString("SESSION_ID", value).commit();
	}

	public SlidingMenu getSlidingMenu() {
		return menu;
	}

	/**
	 * Hides all five header controls and resets the menu to left-only, then shows the single
	 * control for the state; NONE leaves everything hidden.
	 */
	public void setRightMenuState(RightMenuState state) {
		findViewById(R.id.profileMenu).setVisibility(View.GONE);
		findViewById(R.id.add).setVisibility(View.GONE);
		findViewById(R.id.notesMenu).setVisibility(View.GONE);
		findViewById(R.id.notesAdd).setVisibility(View.GONE);
		findViewById(R.id.rightMenu).setVisibility(View.GONE);
		menu.setMode(SlidingMenu.LEFT);
		switch (state) {
		case ALBUM:
			findViewById(R.id.add).setVisibility(View.VISIBLE);
			break;
		case PROFILE:
			findViewById(R.id.profileMenu).setVisibility(View.VISIBLE);
			break;
		case NOTES_EDIT:
			findViewById(R.id.notesMenu).setVisibility(View.VISIBLE);
			break;
		case NOTES_NEW:
			findViewById(R.id.notesAdd).setVisibility(View.VISIBLE);
			break;
		case SEARCH:
			menu.setMode(SlidingMenu.LEFT_RIGHT);
			findViewById(R.id.rightMenu).setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Flips a boolean in a separate preferences file, committing synchronously, and shows the new
	 * value in a toast.
	 */
	public void switchCheating() {
		SharedPreferences prefs = getSharedPreferences("com.impulse_soft.ipadvanced", MODE_PRIVATE);
		boolean cheating = prefs.getBoolean("cheatingpath", false);
		if (cheating == false) {
			prefs.edit().putBoolean("cheatingpath", true).commit();
			cheating = true;
		} else {
			prefs.edit().putBoolean("cheatingpath", false).commit();
			cheating = false;
		}
		String result = "Cheating has been switched to " + cheating;
		Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Fills the menu header with the account, wires the status field to post status updates and
	 * finally enables sliding. fragment may be null, as login() passes; setStatus failures are
	 * ignored.
	 */
	public void onAccountLoaded(final ProfileFragment fragment, String userName,
			Photo photo) {
		TextView v = (TextView) menu.findViewById(R.id.userName);
		v.setText(userName);
		// Loads the 180-pixel variant of the account photo into the menu.
		Picasso.with(this).load(photo.getUrlForSize(Photo.SIZE_180))
				.into((ImageView) menu.findViewById(R.id.photo));
		final EditText status = (EditText) menu.findViewById(R.id.statusText);

		status.setOnTouchListener(new LeftDrawableOnTouchListener(status) {

			@Override
			public boolean onDrawableTouch(MotionEvent event) {
				final String msg = status.getText().toString();
				// One specific status text toggles the preference above and is never posted; any
				// other text is saved as the status.
				if (msg.equals("торжественноклянусьчтозамышляютолькошалость")) {
					switchCheating();
					status.setText("");
				} else {
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("todo", "save"));
					params.add(new BasicNameValuePair("status_msg", msg));
					getHTML("http://www.interpals.net/async/status.php", params,
							new OnHTMLRetrivedListener() {

								@Override
								public void onReceived(String html, String url) {
									Toast.makeText(MainActivity.this,
											getString(R.string.done),
											Toast.LENGTH_SHORT).show();
									try {
										fragment.setStatus(msg);
									} catch (Exception e) {
									}
									status.setText("");
								}
							});
				}
				// Returning true consumes the touch so the tap on the drawable does not also move
				// the cursor.
				return true;
			}
		});
		status.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the IME Done action posts the status; returning false lets the default Done
				// handling run as well.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					final String msg = status.getText().toString();
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("todo", "save"));
					params.add(new BasicNameValuePair("status_msg", msg));
					getHTML("http://www.interpals.net/async/status.php", params,
							new OnHTMLRetrivedListener() {

								@Override
								public void onReceived(String html, String url) {
									Toast.makeText(MainActivity.this,
											getString(R.string.done),
											Toast.LENGTH_SHORT).show();
									try {
										fragment.setStatus(msg);
									} catch (Exception e) {
									}
									status.setText("");
								}
							});
				}
				return false;
			}
		});
		menu.setSlidingEnabled(true);
	}

	public void vipIcon(Vip v) {
		ImageView vip = (ImageView) findViewById(R.id.vip);
		if (v == null) {
			vip.setImageDrawable(null);
		} else {
			switch (v) {
			case TESTER:
				vip.setImageResource(R.drawable.tester);
				break;
			case DEVELOPER:
				vip.setImageResource(R.drawable.developer);
				break;
			}
		}
	}

	/**
	 * Posts the stored credentials to the login page; the session cookie is captured in
	 * getHTMLFromUrl. With no stored login, LoginActivity is opened instead and this activity
	 * finishes.
	 */
	public void login() {
		if (login != null) {
			List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			parameters.add(new BasicNameValuePair("action", "login"));
			parameters.add(new BasicNameValuePair("login", login));
			parameters.add(new BasicNameValuePair("auto_login", "1"));
			parameters.add(new BasicNameValuePair("password", password));
			getHTML("https://www.interpals.net/login.php", parameters,
					new OnHTMLRetrivedListener() {

						@Override
						public void onReceived(String html, String url) {
							Document document = Jsoup.parse(html);
							Log.e("LOOOOOOL", "parsing done");
							// Success is detected by the presence of the account thumbnail link in
							// the returned page.
							if (document.getElementById("acctTopWelcomeThumbLink") != null) {
								if (LoginActivity.self != null) {
									LoginActivity.self.finish();
								}
								// The user name is the own text of the link's first child; the
								// photo URL is the src of the thumbnail's nested first grandchild.
								userName = document.getElementById(
										"acctTopWelcomeThumbLink").child(0)
										.ownText();
								Photo photo = new Photo(document
										.getElementById("acctTopWelcomeThumb")
										.child(0).child(0).attr("src"));
								onAccountLoaded(null, userName, photo);
								Log.e("LOOOOOOL", "username = " + userName);
								ProfileFragment.ownerUserName = userName;
								FeedFragment feedFragment = new FeedFragment();
								replaceFragment(feedFragment);
								Intent i = new Intent(MainActivity.this,
										NotificationService.class);
								i.setAction("USER_LOGGED_IN");
								i.putExtra("LOGIN", login);
								i.putExtra("PASSWORD", password);
								startService(i);
								// Replays the intent saved by onCreate or onNewIntent now that
								// userName is known, then clears it so it runs once.
								if (intentToProcess != null) {
									processIntent(intentToProcess);
									intentToProcess = null;
								}
							} else if (html.toLowerCase().contains(
									"interpals is temporarily unavailable")
									|| html.toLowerCase()
											.contains(
													"service temporarily unavailable")
									|| html.toLowerCase()
											.contains(
													"please complete the security check")) {
								Toast.makeText(LoginActivity.self,
										getString(R.string.error_unavailable),
										Toast.LENGTH_LONG).show();
								finish();
							} else {
								Toast.makeText(LoginActivity.self,
										getString(R.string.error_login),
										Toast.LENGTH_LONG).show();
								SharedPreferences prefs = getSharedPreferences(
										LoginActivity.class.getName(), 0);
								prefs.edit().remove("LOGIN")
										.remove("PASSWORD").commit();
								finish();
							}
						}
					});
		} else {
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Opens a profile unless the name contains "inactive user" in any case. userName must not be
	 * null, since toLowerCase runs outside the try block. Unlike replaceFragment this neither
	 * resets the header nor updates currentFragment, and a failing commit is silently ignored.
	 */
	public void showProfile(String userName, String userId) {
		if (!userName.toLowerCase().contains("inactive user")) {
			try {
				ProfileFragment fragment = new ProfileFragment();

				Bundle arguments = new Bundle();
				arguments.putString("USER_ID", userId);
				arguments.putString("USER_NAME", userName);
				fragment.setArguments(arguments);

				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();

				transaction.setCustomAnimations(android.R.anim.fade_in,
						android.R.anim.fade_out, android.R.anim.fade_in,
						android.R.anim.fade_out);
				transaction.replace(containerId, fragment);
				transaction.addToBackStack(null);
				transaction.commit();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Resets the header before switching, so the new fragment starts with no header controls
	 * shown. Every fragment, the first one included, is added to the back stack, and
	 * commitAllowingStateLoss lets the switch happen even after the activity state was saved, at
	 * the risk of losing it on restore.
	 */
	public void replaceFragment(BaseFragment fragment) {
		setRightMenuState(RightMenuState.NONE);
		currentFragment = fragment;
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		transaction.setCustomAnimations(android.R.anim.fade_in,
				android.R.anim.fade_out, android.R.anim.fade_in,
				android.R.anim.fade_out);
		transaction.replace(containerId, fragment);
		transaction.addToBackStack(null);

		try {
			transaction.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
		}
	}

	@Override
	public void onBackPressed() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
			popup = null;
		} else if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
			// Exiting needs two presses within 3500 ms: presses at 0 and 2000 ms finish the
			// activity, while a second press at 5000 ms only restarts the window and shows the
			// hint again.
			if (backPressStart != 0) {
				if (System.currentTimeMillis() - backPressStart <= 3500) {
					finish();
					if (LoginActivity.self != null) {
						LoginActivity.self.finish();
					}
					backPressStart = 0;
				} else {
					backPressStart = System.currentTimeMillis();
					Toast.makeText(this, getString(R.string.press_back_again_to_exit),
							Toast.LENGTH_LONG).show();
				}
			} else {
				backPressStart = System.currentTimeMillis();
				Toast.makeText(this, getString(R.string.press_back_again_to_exit),
						Toast.LENGTH_LONG).show();
			}
		} else {
			// The header is cleared before popping and currentFragment is not changed, so it still
			// refers to the fragment being removed.
			setRightMenuState(RightMenuState.NONE);
			super.onBackPressed();
		}
	}

	public void showLoading() {
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		findViewById(R.id.loading).setVisibility(View.GONE);
	}

	/**
	 * Returns the same static menu as getSlidingMenu.
	 */
	public SlidingMenu getMenu() {
		return menu;
	}

	public View getRightMenu() {
		return menu.getSecondaryMenu();
	}

	/**
	 * Zero means no first back press is pending.
	 */
	private long backPressStart = 0;
	private static int instanceCount;
	private View noInternetError;
	/**
	 * Static so a deferred intent survives until a login response processes it, even across
	 * activity instances.
	 */
	private static Intent intentToProcess;
	public static boolean messageChecked = false;
	public IabHelper mHelper;
}
