/*
 * Robolectric tests of the feed list, its row taps and row recycling, the info dialog shown once
 * per app version, and the profile views grid. find() locates the first item of a type whose first
 * user matches, and row() scrolls it into view and returns the bound child. idle() runs 600 ms of
 * main-looper time so posted layout and fades finish. openFeed() and nextStart() refetch from the
 * menu; tests that change site.state do so holding its lock.
 */
package com.garvenia.ipadvanced.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenia.ipadvanced.SiteTest;
import com.garvenia.ipadvanced.controller.parsers.FeedParser;
import com.garvenia.ipadvanced.model.FeedItem;
import com.garvenia.ipadvanced.model.FeedItem.Type;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.adapter.FeedAdapter;
import com.garvenia.ipadvanced.ui.fragment.FeedFragment;
import com.garvenia.ipadvanced.ui.fragment.NoteFullFragment;
import com.garvenia.ipadvanced.ui.fragment.PhotoFragment;
import com.garvenia.ipadvanced.ui.fragment.ProfileFragment;
import com.lopei_soft.advancedip.R;

import java.time.Duration;
import java.util.EnumSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.State;

public class FeedTest extends SiteTest {

	private void idle() {
		// Advances the main looper by 600 ms so delayed tasks, such as the fade of a fragment
		// switch, finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** position of the first feed item of that type by that member */
	private int find(Type type, String user) {
		ListView l = list(R.id.searchListView);
		for (int i = 0; i < l.getCount(); i++) {
			FeedItem it = (FeedItem) l.getItemAtPosition(i);
			// Matches on the first user only, so an item naming several members is found by the
			// one listed first.
			if (it.type == type && it.users.get(0).equals(user)) return i;
		}
		// A missing item fails the test, naming the type and member.
		throw new AssertionError("no " + type + " of " + user);
	}

	/** the list's row for that item, scrolled into view */
	private View row(Type type, String user) {
		ListView l = list(R.id.searchListView);
		int i = find(type, user);
		// Scrolls the item into view; idling lets the list lay its rows out.
		l.setSelection(i);
		idle();
		// Child views exist only for visible rows and are indexed from the first visible one: item
		// 12 with 10 first visible is child 2.
		return l.getChildAt(i - l.getFirstVisiblePosition());
	}

	/** the fragment shown in the container once the taps' transactions ran */
	private void openFeed() {
		// Taps the feed entry and waits until the fragment has its list with an adapter, which
		// marks the fetch as done.
		main.getMenu().getMenu().findViewById(R.id.feed).performClick();
		waitFor(() -> main.currentFragment instanceof FeedFragment && list(R.id.searchListView) != null
				&& list(R.id.searchListView).getAdapter() != null);
	}

	@Test
	public void feedListsEventsOfContactsAndAvatarOpensProfile() {
		signIn();
		EnumSet<Type> kinds = EnumSet.noneOf(Type.class);
		for (int i = 0; i < list(R.id.searchListView).getCount(); i++)
			kinds.add(((FeedItem) list(R.id.searchListView).getItemAtPosition(i)).type);
		// Every Type appears in the fixture feed at least once.
		assertEquals(EnumSet.allOf(Type.class), kinds);

		View birthday = row(Type.BIRTHDAY, "erik");
		assertEquals(View.VISIBLE, birthday.findViewById(R.id.birthday).getVisibility());
		assertEquals("today", text(birthday, R.id.ago));
		View status = row(Type.STATUS, "bob");
		assertEquals("Cooking ratatouille tonight", text(status, R.id.status));
		// Member names in status rows use the fixed colour #006AC7.
		assertEquals(Color.parseColor("#006AC7"), ((TextView) status.findViewById(R.id.userName)).getCurrentTextColor());
		View photos = row(Type.PHOTOS, "carol");
		assertEquals("added 2 photos to album Rome", text(photos, R.id.addedPhotos));
		assertTrue(text(row(Type.NOTE, "bob"), R.id.status).endsWith("'Best bakeries in Lyon'"));
		// the profile row names only members (Utils.populateText lays them out)
		ViewGroup names = (ViewGroup) row(Type.PROFILE, "carol").findViewById(R.id.userNames);
		ViewGroup line = (ViewGroup) names.getChildAt(0);
		// The first line holds two views, with fiona second.
		assertEquals(2, line.getChildCount());
		assertEquals("fiona", ((TextView) line.getChildAt(1)).getText().toString());

		// a status set on the site shows at the next fetch from the menu
		synchronized (site.state) {
			// Holds site.state's lock while changing the member so the site does not read a
			// half-made change.
			State.Member carol = site.state.member("carol");
			carol.status = "Pizza in Naples";
			carol.statusTime = State.now();
		}
		// The list shown was fetched before the change; reopening the feed fetches again.
		openFeed();
		assertEquals("Pizza in Naples", text(row(Type.STATUS, "carol"), R.id.status));

		// The avatar of bob's status row opens his profile.
		row(Type.STATUS, "bob").findViewById(R.id.photo).performClick();
		Fragment profile = shownFragment();
		assertTrue(profile instanceof ProfileFragment);
		assertEquals("bob", profile.getArguments().getString("USER_NAME"));
	}

	@Test
	public void noteRowThumbAndProfileNameOpenTheirPages() {
		signIn();
		ViewGroup line = (ViewGroup) ((ViewGroup) row(Type.PROFILE, "carol").findViewById(R.id.userNames)).getChildAt(0);
		// The second view in the first line of carol's profile row is fiona, and tapping it opens
		// her profile.
		line.getChildAt(1).performClick();
		assertEquals("fiona", shownFragment().getArguments().getString("USER_NAME"));
		idle(); // the fade ends before going back
		main.onBackPressed();
		idle();

		// no idling after these taps: the note and photo pages belong to other areas
		View note = row(Type.NOTE, "bob"); // carol's photos follow it
		ListView l = list(R.id.searchListView);
		// carol's photos row is read without scrolling, relying on it following the note row so it
		// is already visible.
		View photos = l.getChildAt(find(Type.PHOTOS, "carol") - l.getFirstVisiblePosition());
		((ViewGroup) photos.findViewById(R.id.photoList)).getChildAt(1).performClick();
		// The second thumbnail opens the photo page with USER_ID 1000033.
		assertEquals("1000033", ((PhotoFragment) main.currentFragment).getArguments().getString("USER_ID"));
		// The note row itself opens the full note.
		note.performClick();
		assertTrue(main.currentFragment instanceof NoteFullFragment);
	}

	@Test
	public void recycledRowsDropTheTapsOfTheirFormerItems() {
		signIn();
		ListView l = list(R.id.searchListView);
		FeedAdapter adapter = (FeedAdapter) l.getAdapter();
		// Each later getView passes v back in, as the list does when it recycles a row.
		View v = adapter.getView(find(Type.NOTE, "bob"), null, l);
		adapter.getView(find(Type.STATUS, "carol"), v, l);
		// v is now bound to carol's status, so tapping it must not open the note it was bound to
		// before.
		v.performClick(); // the row of a status opens no note
		adapter.getView(find(Type.PHOTOS, "anna"), v, l); // three thumbs
		// anna's row leaves three thumbs in v and carol's has two, so the third child tapped next
		// is left over and must do nothing.
		adapter.getView(find(Type.PHOTOS, "carol"), v, l); // two thumbs
		((ViewGroup) v.findViewById(R.id.photoList)).getChildAt(2).performClick();
		adapter.getView(find(Type.NOTE, "bob"), v, l);
		v.findViewById(R.id.photo).performClick(); // a note row's avatar keeps no profile of carol
		// None of the taps above changed the screen.
		assertTrue(main.currentFragment instanceof FeedFragment);
		assertTrue(shownFragment() instanceof FeedFragment);
	}

	@Test
	public void infoDialogShowsOncePerAppVersion() {
		signIn();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog first = ShadowDialog.getLatestDialog();
		// The dialog stores the app version it was shown for under READ_INFO.
		assertEquals(main.getString(R.string.app_version), main.getPreferences(0).getString("READ_INFO", null));
		first.findViewById(R.id.close).performClick();
		idle();
		assertFalse(first.isShowing());

		nextStart();
		// The stored version equals the current one, so the next start shows no new dialog.
		assertSame(first, ShadowDialog.getLatestDialog());

		main.getPreferences(0).edit().putString("READ_INFO", "0.9").commit(); // an older version was read
		nextStart();
		// An older stored version makes the next start show a fresh dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != first);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** the next start of the app: signs in, then reopens the feed, whose fetch comes after the info note's */
	private void nextStart() {
		// messageChecked is static and survives between signIns in one test, so it is reset to
		// false before signing in again.
		MainActivity.messageChecked = false;
		signIn();
		openFeed();
	}

	private int dot(View cell) {
		// The resource id the online dot's drawable was made from, compared with R.drawable.on and
		// off.
		return shadowOf(((ImageView) cell.findViewById(R.id.online)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void profileViewsShowVisitorsNewestFirstAndOpenProfile() {
		// Adds a visit by bob made just now, so he sorts first in the grid.
		synchronized (site.state) {
			State.View v = new State.View();
			v.viewer = "bob";
			v.viewed = "anna";
			v.time = State.now();
			site.state.views.add(v);
		}
		signIn();
		main.getMenu().getMenu().findViewById(R.id.profileViews).performClick();
		waitFor(() -> main.findViewById(R.id.gridView) != null && ((GridView) main.findViewById(R.id.gridView)).getAdapter() != null);
		idle();
		// The title carries the visit count, 5 with bob's.
		assertEquals(main.getString(R.string.profile_views) + "(5)", ((TextView) main.findViewById(R.id.title)).getText().toString());
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		assertEquals(5, grid.getCount());
		View bob = grid.getChildAt(0), dave = grid.getChildAt(1), fiona = grid.getChildAt(2);
		assertEquals("bob", text(bob, R.id.userName));
		assertEquals("31", text(bob, R.id.age));
		assertEquals("Lyon", text(bob, R.id.city));
		assertEquals("just now", text(bob, R.id.ago));
		assertEquals("dave", text(dave, R.id.userName));
		assertEquals("15 minutes ago", text(dave, R.id.ago));
		assertEquals("fiona", text(fiona, R.id.userName));
		assertEquals(Color.parseColor("#c800bd"), ((TextView) fiona.findViewById(R.id.userName)).getCurrentTextColor());
		assertEquals(Color.parseColor("#006Aff"), ((TextView) bob.findViewById(R.id.userName)).getCurrentTextColor());
		assertEquals(R.drawable.on, dot(bob));
		assertEquals(R.drawable.off, dot(fiona));

		// Clicking dave at position 1 opens his profile.
		grid.performItemClick(dave, 1, grid.getItemIdAtPosition(1));
		Fragment profile = shownFragment();
		assertTrue(profile instanceof ProfileFragment);
		assertEquals("dave", profile.getArguments().getString("USER_NAME"));
	}
}
