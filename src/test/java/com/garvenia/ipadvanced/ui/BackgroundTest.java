/*
 * Robolectric tests of the background poll run by NotificationService, and of the screens and
 * settings around it, against a test site whose state each test edits directly. run() builds the
 * service for one intent, drains its worker looper, then settles the main thread. fireAlarm()
 * replays the intent held by the next scheduled alarm, so each poll after the first one
 * MainActivity starts takes the same path. Between polls, tests add messages, wall posts or friend
 * requests to site.state, then check badges, notifications, alarm delays and the open screen.
 * tap() follows a notification through MainActivity and LoginActivity, and drain() waits after
 * each test so late notifications stay in it.
 */
package com.garvenia.ipadvanced.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.garvenia.ipadvanced.SiteTest;
import com.garvenia.ipadvanced.controller.NotificationService;
import com.garvenia.ipadvanced.model.Conversation;
import com.garvenia.ipadvanced.ui.activity.LoginActivity;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.adapter.ConversationsAdapter;
import com.garvenia.ipadvanced.ui.adapter.MessagesAdapter;
import com.garvenia.ipadvanced.ui.fragment.ConversationsFragment;
import com.garvenia.ipadvanced.ui.fragment.FriendsFragment;
import com.garvenia.ipadvanced.ui.fragment.MessagesFragment;
import com.garvenia.ipadvanced.ui.fragment.ProfileFragment;
import com.garvenia.ipadvanced.util.IabHelper;
import com.lopei_soft.advancedip.R;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jraf.android.backport.switchwidget.Switch;
import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.State;

/** Background updates, notifications, the language toggle, settings, donate and about. */
public class BackgroundTest extends SiteTest {

	/**
	 * Filled by the site's handlers while the test thread reads it with contains, so the list is a
	 * thread-safe one.
	 */
	private final List<String> requested = new CopyOnWriteArrayList<>();

	private Context app() { return RuntimeEnvironment.getApplication(); }

	private ScheduledAlarm alarm() {
		// Null when no alarm is scheduled; alarmIn and fireAlarm assume a poll has already
		// scheduled one.
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Signs in, then records the requests for the paths named (the recorder passes each on to the site's pages). */
	private void signIn(String... paths) {
		signIn();
		// Each entry is the path, plus "?" and the query only when the query has parameters, so a
		// plain request to /member_one is stored as "/member_one".
		for (String p : paths) site.on(p, r -> { requested.add(r.path + (r.query.map.isEmpty() ? "" : "?" + r.query)); return null; });
	}

	/** lets a notification still loading its avatar land in this test, not the next */
	@After
	public void drain() {
		// Waits a fixed half second of wall-clock time rather than on a condition, since nothing
		// signals when a pending avatar load is done.
		long until = System.currentTimeMillis() + 500;
		settle(() -> System.currentTimeMillis() > until);
	}

	/** Runs the service for one started intent, as the host does, until its worker is idle. */
	private void run(Intent intent) {
		// startCommand(0, 1) delivers the intent with no flags as start id 1; the intent is only
		// queued for the service's worker, which is why its looper is idled next.
		NotificationService service = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1).get();
		// The private field mServiceLooper holds the service's worker looper; idling it runs the
		// queued intent before this method goes on.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		// Lets work the poll posted to the main thread, such as badge updates and list reloads,
		// take effect before the caller asserts.
		settle(() -> true);
	}

	/** The alarm goes off: the service runs with the intent it holds. */
	private void fireAlarm() { run(shadowOf(alarm().operation).getSavedIntent()); }

	/**
	 * Milliseconds left until the next alarm. Callers bound it from below too, because time passes
	 * between scheduling and this read, so a 60 s interval shows as a value in (50000, 60000].
	 */
	private long alarmIn() { return alarm().triggerAtTime - System.currentTimeMillis(); }

	private void menu(int id) {
		// Clicks the entry on the left menu's view, then settles so the fragment switch is done
		// before the caller looks at screen().
		main.getMenu().getMenu().findViewById(id).performClick();
		settle(() -> true);
	}

	private View screen() { return main.currentFragment.getView(); }

	private void send(String from, int thread, String text) {
		// Adds a message straight to the site's state with a fresh id and the current time, so the
		// next poll finds it; in these tests thread 21 is the one with bob and 22 the one with
		// carol.
		State.Message m = new State.Message();
		m.id = site.state.nextId();
		m.thread = thread;
		m.from = from;
		m.text = text;
		m.time = State.now();
		site.state.messages.add(m);
	}

	/** Taps the notification: MainActivity starts with its intent, hands over to the launcher, which signs in again. */
	private void tap(Notification n) {
		open(shadowOf(n.contentIntent).getSavedIntent());
		LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		open(shadowOf(launcher).getNextStartedActivity());
		// Waits on any of the three screens a notification leads to: a thread, a profile or the
		// friends list.
		settle(() -> main.currentFragment instanceof MessagesFragment || main.currentFragment instanceof ProfileFragment
				|| main.currentFragment instanceof FriendsFragment);
	}

	@Test
	public void pollSignsInFillsBadgesReloadsOpenListAndSchedules() {
		signIn();
		run(shadowOf(main).getNextStartedService());
		// The test's sign-in plus the service's own gives anna two sessions, so the service signed
		// in by itself.
		assertEquals(2, State.where(new ArrayList<>(site.state.sessions.values()), "anna"::equals).size());
		View left = main.getMenu().getMenu();
		// The badges show the first poll's counts from the site's fixture data, written as "(+N)".
		assertEquals("(+3)", text(left, R.id.newMessages));
		assertEquals("(+2)", text(left, R.id.newWallPosts));
		assertEquals("(+2)", text(left, R.id.newFriends));
		assertEquals("(+2)", text(left, R.id.newPhotoComments));
		assertEquals("(+2)", text(left, R.id.newNotesComments));
		// The app is on screen, so the next poll is set about 60 s ahead.
		assertTrue(alarmIn() > 50000 && alarmIn() <= 60000);

		menu(R.id.messages);
		assertTrue(main.currentFragment instanceof ConversationsFragment);
		settle(() -> lastMessageWith("carol") != null);
		send("carol", 22, "Ciao!");
		// The poll sees carol's new message: the messages badge goes from 3 to 4 and the open
		// conversations list reloads.
		fireAlarm();
		assertEquals("(+4)", text(left, R.id.newMessages));
		settle(() -> "Ciao!".equals(lastMessageWith("carol"))); // the open list reloads

		MainActivity.handler = null; // the app is gone from the screen
		fireAlarm();
		// With the handler cleared, the next alarm uses the longer wait of about 300 s instead of
		// 60 s.
		assertTrue(alarmIn() > 250000 && alarmIn() <= 300000);
	}

	@Test
	public void failedServiceSignInLeavesBadgesAndKeepsPolling() {
		signIn();
		// Changing the stored password makes the service's own sign-in fail.
		site.state.member("anna").password = "changed";
		run(shadowOf(main).getNextStartedService());
		// Only the session from the test's sign-in remains, the badges stay empty, and the service
		// still schedules the next poll.
		assertEquals(1, site.state.sessions.size());
		assertEquals("", text(main.getMenu().getMenu(), R.id.newMessages));
		assertNotNull(alarm());
	}

	@Test
	public void newMessageNotifiesAndTapOpensThread() {
		signIn();
		run(shadowOf(main).getNextStartedService());
		send("bob", 21, "Are you there?");
		fireAlarm();
		settle(() -> !notifications().isEmpty());
		Notification n = notifications().get(0);
		// contentView is a RemoteViews; applying it inflates the layout so its texts and image can
		// be read like any view.
		View content = n.contentView.apply(app(), null);
		assertNotNull(((ImageView) content.findViewById(R.id.imageView)).getDrawable());
		assertEquals("New message from bob", text(content, R.id.title));
		assertEquals("Are you there?", text(content, R.id.message));
		assertEquals("bob", text(content, R.id.userName));
		// Matches the badges after this poll: 4 messages plus 2 each of wall posts, friends, photo
		// comments and note comments, 4 + 2 + 2 + 2 + 2 = 12.
		assertEquals("12", text(content, R.id.totalNotifications));
		assertEquals(View.VISIBLE, content.findViewById(R.id.totalNotificationsLayout).getVisibility());
		assertFalse(text(content, R.id.time).isEmpty());

		tap(n);
		assertTrue(main.currentFragment instanceof MessagesFragment);
		// The thread loads after the screen shows, so the wait reads the last message only once
		// thread() returns an adapter.
		settle(() -> thread() != null && "Are you there?".equals(thread().getMessages().get(thread().getMessages().size() - 1).message));
	}

	@Test
	public void newMessageAppendsToTheOpenThread() {
		signIn();
		run(shadowOf(main).getNextStartedService());
		menu(R.id.messages);
		// Waits for the conversations list to fill, since the item click on position 1 needs its
		// rows.
		settle(() -> lastMessageWith("bob") != null);
		((ListView) screen().findViewById(R.id.searchListView)).performItemClick(null, 1, 0); // bob
		settle(() -> thread() != null);
		MessagesAdapter thread = thread();
		int before = thread.getMessages().size();
		send("bob", 21, "Are you there?");
		fireAlarm();
		// The adapter captured before the poll grows by one, so the message joins the thread
		// already on screen without reopening it.
		assertEquals(before + 1, thread.getMessages().size());
		assertEquals("Are you there?", thread.getMessages().get(before).message);
	}

	/** the last message shown in the open conversations list for that member, or null */
	private String lastMessageWith(String name) {
		Object a = ((ListView) screen().findViewById(R.id.searchListView)).getAdapter();
		// Null both when another adapter is shown and when no conversation has that user name, so
		// callers can settle on it.
		if (a instanceof ConversationsAdapter)
			for (Conversation c : ((ConversationsAdapter) a).getItems()) if (name.equals(c.userName)) return c.message;
		return null;
	}

	/** the open thread's messages, once loaded */
	private MessagesAdapter thread() {
		// Null until the messages screen has a view and its list has a MessagesAdapter, which lets
		// settle poll it while the thread still loads.
		if (!(main.currentFragment instanceof MessagesFragment) || screen() == null) return null;
		Object a = ((ListView) screen().findViewById(R.id.searchListView)).getAdapter();
		return a instanceof MessagesAdapter ? (MessagesAdapter) a : null;
	}

	@Test
	public void wallPostNotificationOpensOwnProfile() {
		signIn();
		run(shadowOf(main).getNextStartedService());
		State.WallPost w = new State.WallPost();
		w.id = site.state.nextId();
		w.owner = "anna";
		w.author = "carol";
		w.text = "Hi!";
		w.time = State.now();
		// Marked new, so the next poll reports it and posts a notification.
		w.isNew = true;
		site.state.wall.add(w);
		fireAlarm();
		settle(() -> !notifications().isEmpty());
		tap(notifications().get(0));
		// Tapping a wall post notification opens anna's own profile.
		assertEquals("anna", main.currentFragment.getArguments().getString("USER_NAME"));
	}

	@Test
	public void friendRequestNotifiesAndTapOpensFriends() throws Exception {
		signIn();
		run(shadowOf(main).getNextStartedService());
		// member_three, in a browser of their own, asks anna to be friends
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// The client built above keeps its own cookies, so member_three's login here does not
		// touch the app's session.
		post(browser, "/login.php", "login=member_three&password=threepass");
		// The add form is fetched first because the submit must carry the csrf_token from its
		// page.
		String form = browser.send(HttpRequest.newBuilder(URI.create(site.base() + "/friends.php?todo=add&uid=1000011")).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		post(browser, "/friends.php", "uid=1000011&todo=submit_request&msg=Hi&csrf_token=" + Jsoup.parse(form).select("[name=csrf_token]").val());
		fireAlarm();
		settle(() -> !notifications().isEmpty());
		Notification n = notifications().get(0);
		assertEquals("New friend request from member_three", text(n.contentView.apply(app(), null), R.id.title));

		tap(n);
		assertTrue(main.currentFragment instanceof FriendsFragment);
		ListView list = (ListView) screen().findViewById(R.id.searchListView);
		// Seven rows once member_three's request is in; it sits at position 2 with the accept
		// button shown.
		settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("member_three", text(row, R.id.userName));
		assertEquals(View.VISIBLE, row.findViewById(R.id.accept).getVisibility());
	}

	private void post(HttpClient browser, String path, String form) throws Exception {
		// Posts a form-urlencoded body; the response is read as a string and ignored, and the
		// client's cookie store keeps any session it sets.
		browser.send(HttpRequest.newBuilder(URI.create(site.base() + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void logoutStopsUpdates() {
		signIn();
		run(shadowOf(main).getNextStartedService());
		assertNotNull(alarm());
		// Logout starts the service again; after that start is run, no alarm is left and the site
		// holds no session.
		menu(R.id.logout);
		run(shadowOf(main).getNextStartedService());
		settle(() -> main.isFinishing());
		assertNull(alarm());
		assertTrue(site.state.sessions.isEmpty());
	}

	@Test
	public void languageToggleFlipsAndServicePostsLanguages() {
		signIn();
		EditText status = (EditText) main.getMenu().getMenu().findViewById(R.id.statusText);
		// Writing this exact text into the status field and releasing a touch on it flips a stored
		// flag, shows a toast and clears the field.
		status.setText("торжественноклянусьчтозамышляютолькошалость");
		// An ACTION_UP at (1, 1) with down and event time 0, sent straight to the field rather
		// than as a click.
		status.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals("Cheating has been switched to true", lastToast());
		assertTrue(main.getSharedPreferences("com.impulse_soft.ipadvanced", 0).getBoolean("cheatingpath", false));
		assertEquals("", status.getText().toString());

		// With the flag on, the next poll writes languages to anna's profile on the site; the
		// three entries are checked in order as code followed by level.
		run(shadowOf(main).getNextStartedService());
		State.Member anna = site.state.member("anna");
		assertEquals(3, anna.speaks.size());
		assertEquals("EN3RU3UK4", anna.speaks.get(0).code + anna.speaks.get(0).level + anna.speaks.get(1).code
				+ anna.speaks.get(1).level + anna.speaks.get(2).code + anna.speaks.get(2).level);

		// The same text a second time flips the flag back.
		status.setText("торжественноклянусьчтозамышляютолькошалость");
		status.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals("Cheating has been switched to false", lastToast());
	}

	@Test
	public void settingsShowAndStoreAndServiceFollowsThem() {
		signIn();
		menu(R.id.settings);
		Spinner fg = (Spinner) screen().findViewById(R.id.fg_update_interval), bg = (Spinner) screen().findViewById(R.id.bg_update_interval),
				mode = (Spinner) screen().findViewById(R.id.messages_mode);
		Switch notify = (Switch) screen().findViewById(R.id.notifications);
		// The stored defaults: foreground position 3, background 4, messages mode 1, notifications
		// on.
		assertEquals("3 4 1 true", fg.getSelectedItemPosition() + " " + bg.getSelectedItemPosition() + " " + mode.getSelectedItemPosition() + " " + notify.isChecked());
		fg.setSelection(1);
		bg.setSelection(5);
		mode.setSelection(0);
		notify.performClick();
		// Lets the spinners' selection callbacks and the switch's listener run so their values are
		// saved before the prefs are read.
		settle(() -> true);
		android.content.SharedPreferences prefs = main.getSharedPreferences("SETTINGS", 0);
		// Each setting lands in SETTINGS under its own key; the defaults -1 and true make a
		// missing key show as a mismatch.
		assertEquals("1 5 0 false", prefs.getInt("FOREGROUND", -1) + " " + prefs.getInt("BACKGROUND", -1) + " " + prefs.getInt("MESSAGES", -1) + " " + prefs.getBoolean("NOTIFICATIONS", true));

		run(shadowOf(main).getNextStartedService());
		// Foreground position 1 gives the next poll within 5 s.
		assertTrue(alarmIn() > 0 && alarmIn() <= 5000);
		send("bob", 21, "Hello?");
		fireAlarm();
		long until = System.currentTimeMillis() + 1500; // an avatar load takes far less
		settle(() -> System.currentTimeMillis() > until);
		// With notifications off, bob's new message posts no notification.
		assertTrue(notifications().isEmpty());

		// Leaving for the feed and coming back rebuilds the settings screen, which must read the
		// stored values back.
		menu(R.id.feed);
		menu(R.id.settings);
		fg = (Spinner) screen().findViewById(R.id.fg_update_interval);
		assertEquals(1, fg.getSelectedItemPosition());
		assertFalse(((Switch) screen().findViewById(R.id.notifications)).isChecked());
	}

	/** The device is offline, so the donation log's form post (the last step of a paid donation) shows as a toast and goes nowhere. */
	@Test
	public void donateUnpaidChargesNothingPaidConsumes() {
		signIn();
		menu(R.id.donate);
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int[] amounts = { R.id.baks1, R.id.baks5, R.id.baks10, R.id.baks20, R.id.baks50, R.id.baks100 };
		// ShadowToast counts toasts over the whole test, so the count so far is the baseline.
		int toasts = ShadowToast.shownToastCount();
		// Unpaid, none of the six amounts leads to a toast.
		for (int id : amounts) screen().findViewById(id).performClick();
		settle(() -> true);
		assertEquals(toasts, ShadowToast.shownToastCount());
		try {
			// IabHelper.paid is static; setting it makes the next purchase count as paid, and the
			// finally resets it so later tests start unpaid.
			IabHelper.paid = true;
			screen().findViewById(R.id.baks20).performClick();
			settle(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals(main.getString(R.string.error_contacting_server), lastToast());
		} finally {
			IabHelper.paid = false;
		}
	}

	@Test
	public void aboutOpensMembersAndPages() {
		// Records requests to the two member pages while the about screen is used.
		signIn("/member_one", "/member_three");
		menu(R.id.about);
		// vladM opens member_one's profile inside the app.
		screen().findViewById(R.id.vladM).performClick();
		settle(() -> main.currentFragment instanceof ProfileFragment);
		assertEquals("member_one", main.currentFragment.getArguments().getString("USER_NAME"));
		menu(R.id.about);
		screen().findViewById(R.id.edik).performClick();
		// edik leads to requests for both /member_one and /member_three, which the recorder
		// catches.
		settle(() -> requested.contains("/member_one") && requested.contains("/member_three"));

		menu(R.id.about);
		// Earlier starts are dropped so the next read returns the logo's intent.
		shadowOf(main).clearNextStartedActivities();
		screen().findViewById(R.id.logo_vk).performClick();
		assertEquals("http://vk.example/app_page", shadowOf(main).getNextStartedActivity().getDataString());
		// Each logo tap starts an ACTION_VIEW intent for the app's page on that site.
		screen().findViewById(R.id.logo_fb).performClick();
		Intent fb = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, fb.getAction());
		assertEquals("https://fb.example/app_page", fb.getDataString());
	}
}
