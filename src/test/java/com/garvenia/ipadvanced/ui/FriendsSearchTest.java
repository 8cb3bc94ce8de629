/*
 * Robolectric tests of the friends, bookmarks and search lists, and of the search form in the
 * right menu. Rows are read by calling the adapter's getView with no convertView, so each read
 * binds a fresh row; waitNames polls until the bound names equal the expected order. tap() clicks
 * a row and then an entry of the popup it opens on MainActivity, and conversation() reads
 * MessagesFragment's private conversation field by reflection. After each action, the tests check
 * both the screen and site.state.
 */
package com.garvenia.ipadvanced.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvenia.ipadvanced.SiteTest;
import com.garvenia.ipadvanced.model.Conversation;
import com.garvenia.ipadvanced.model.SearchResult;
import com.garvenia.ipadvanced.ui.adapter.SearchAdapter;
import com.garvenia.ipadvanced.ui.fragment.FriendsFragment;
import com.garvenia.ipadvanced.ui.fragment.MessagesFragment;
import com.garvenia.ipadvanced.ui.fragment.ProfileFragment;
import com.garvenia.ipadvanced.ui.view.CountryView;
import com.garvenia.ipadvanced.ui.view.LanguageView;
import com.lopei_soft.advancedip.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FriendsSearchTest extends SiteTest {

	/** opens a left menu entry and waits for its list */
	private void menu(int id) {
		main.getMenu().getMenu().findViewById(id).performClick();
		// Waits for the fragment's view and its list adapter, which appear only after the load.
		waitFor(() -> main.currentFragment.getView() != null && list().getAdapter() != null);
	}

	/** the user names the rows show (rows bound as the list binds them) */
	private List<String> names(int rows) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < rows; i++) l.add(text(row(i), R.id.userName));
		return l;
	}

	private List<String> names() {
		return names(list().getAdapter().getCount());
	}

	private View row(int i) {
		// No convertView, so a binding made for another item never carries over into the row read
		// here.
		return list().getAdapter().getView(i, null, list());
	}

	private void waitNames(String... expected) {
		waitFor(() -> names().equals(Arrays.asList(expected)));
	}

	/** taps a row, then an item of the popup it opens */
	private void tap(int row, int item) {
		// Position and id are both the row index.
		list().performItemClick(row(row), row, row);
		// The popup opened by the item click is read from MainActivity and its entry clicked
		// directly.
		main.popup.getContentView().findViewById(item).performClick();
	}

	private Conversation conversation() throws Exception {
		waitFor(() -> shownFragment() instanceof MessagesFragment);
		// conversation is private in MessagesFragment, so it is read by reflection once the
		// fragment is shown.
		Field f = MessagesFragment.class.getDeclaredField("conversation");
		f.setAccessible(true);
		return (Conversation) f.get(shownFragment());
	}

	private void viewsProfileOf(String name) {
		waitFor(() -> shownFragment() instanceof ProfileFragment);
		assertEquals(name, shownFragment().getArguments().getString("USER_NAME"));
		// Goes back and waits until the shown fragment is again the one MainActivity tracks as
		// current.
		main.onBackPressed();
		waitFor(() -> shownFragment() == main.currentFragment);
	}

	private View form(int id) {
		// The search form lives in the right-hand menu.
		return main.getRightMenu().findViewById(id);
	}

	private boolean checked(int id) {
		return ((CheckBox) form(id)).isChecked();
	}

	@Test
	public void friendsTabsFilterRequestsAndRowActions() throws Exception {
		signIn();
		menu(R.id.friends);
		// Requests come first (dave and fiona, with an accept button), then the friends.
		waitNames("dave", "fiona", "bob", "carol", "erik", "member_one");
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.accept).getVisibility());
		assertEquals(View.GONE, row(2).findViewById(R.id.accept).getVisibility());
		// The mutual tab is hidden on the user's own list.
		assertEquals(View.GONE, main.currentFragment.getView().findViewById(R.id.buttonMutual).getVisibility());
		main.currentFragment.getView().findViewById(R.id.buttonOnline).performClick();
		waitNames("bob", "erik");
		main.currentFragment.getView().findViewById(R.id.buttonAll).performClick();
		waitNames("dave", "fiona", "bob", "carol", "erik", "member_one");
		((EditText) main.currentFragment.getView().findViewById(R.id.search)).setText("c");
		// Typing "c" leaves only carol; clearing the text brings back the full list.
		waitNames("carol");
		((EditText) main.currentFragment.getView().findViewById(R.id.search)).setText("");
		waitNames("dave", "fiona", "bob", "carol", "erik", "member_one");

		row(0).findViewById(R.id.accept).performClick();
		// Accepting dave moves him from the requests into the friends, in name order after carol:
		// fiona, bob, carol, dave, erik, member_one.
		waitNames("fiona", "bob", "carol", "dave", "erik", "member_one");
		assertTrue(site.state.friends("anna", "dave"));
		// Ignoring fiona removes the last request without making her a friend.
		row(0).findViewById(R.id.ignore).performClick();
		waitNames("bob", "carol", "dave", "erik", "member_one");
		assertTrue(site.state.requestsTo("anna").isEmpty());
		assertFalse(site.state.friends("anna", "fiona"));

		// Row 0 is bob; deleting him shows "Done" and ends the friendship on the site.
		tap(0, R.id.delete);
		waitNames("carol", "dave", "erik", "member_one");
		assertEquals("Done", lastToast());
		assertFalse(site.state.friends("anna", "bob"));
		// After bob's removal, row 2 is erik.
		tap(2, R.id.view_profile);
		viewsProfileOf("erik");
		// Row 0 is now carol; her conversation is thread 22 with user id 1000033.
		tap(0, R.id.message);
		Conversation c = conversation();
		assertEquals("22", c.id);
		assertEquals("1000033", c.userId);
	}

	@Test
	public void friendsOfAProfileWithMutualTab() {
		signIn();
		FriendsFragment fragment = new FriendsFragment();
		// A friends list for bob's profile is built by hand with the mutual tab on, then shown in
		// place of the current screen.
		fragment.setUserId("1000022");
		fragment.setUserName("bob");
		fragment.setHasMutual(true);
		main.replaceFragment(fragment);
		waitFor(() -> fragment.getView() != null && list().getAdapter() != null);
		waitNames("anna", "carol");
		View mutual = fragment.getView().findViewById(R.id.buttonMutual);
		assertEquals(View.VISIBLE, mutual.getVisibility());
		// The mutual tab narrows bob's friends to carol.
		mutual.performClick();
		waitNames("carol");
		list().performItemClick(row(0), 0, 0); // another member's friend: no delete link, so no id to write to
		assertEquals(View.GONE, main.popup.getContentView().findViewById(R.id.message).getVisibility());
	}

	@Test
	public void friendDeletedWhileFilteredStaysGone() {
		signIn();
		menu(R.id.friends);
		waitNames("dave", "fiona", "bob", "carol", "erik", "member_one");
		EditText search = (EditText) main.currentFragment.getView().findViewById(R.id.search);
		search.setText("b");
		waitNames("bob");
		tap(0, R.id.delete);
		// Deleting the only filtered row empties the list.
		waitFor(() -> list().getAdapter().getCount() == 0);
		search.setText("");
		// Clearing the filter must not bring bob back.
		waitNames("dave", "fiona", "carol", "erik", "member_one");
	}

	@Test
	public void bookmarksShowOnlineStateAndDelete() {
		// Set before signing in so the first load sees fiona online.
		site.state.member("fiona").online = true;
		signIn();
		menu(R.id.bookmarks);
		waitNames("dave", "fiona", "member_one");
		// Row 1 is fiona: age, location and the online dot come from her profile.
		assertEquals("22", text(row(1), R.id.age));
		assertEquals("Moscow", text(row(1), R.id.location));
		assertEquals(R.drawable.on, shadowOf(((android.widget.ImageView) row(1).findViewById(R.id.online)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.off, shadowOf(((android.widget.ImageView) row(0).findViewById(R.id.online)).getDrawable()).getCreatedFromResId());
		// Deleting dave leaves fiona at row 0 and member_one at row 1.
		tap(0, R.id.delete);
		waitNames("fiona", "member_one");
		assertFalse(site.state.bookmarked("anna", "dave"));
		tap(1, R.id.view_profile);
		viewsProfileOf("member_one");
	}

	private List<SearchResult> results() {
		return ((SearchAdapter) list().getAdapter()).getItems();
	}

	@Test
	public void searchPagesToTheLastResultAndRowActions() throws Exception {
		signIn();
		menu(R.id.search);
		// The first page gives five rows but only four results named below; each selection of the
		// last row then loads the next page, 7 and then 9 results.
		waitFor(() -> list().getAdapter().getCount() == 5);
		assertEquals(Arrays.asList("sampleuser", "bob", "erik", "member_one"), names(4));
		for (int n : new int[] { 7, 9 }) {
			list().setSelection(list().getAdapter().getCount() - 1);
			waitFor(() -> results().size() == n);
		}
		// Lets the last page's layout finish before the rows are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(Arrays.asList("sampleuser", "bob", "erik", "member_one", "support", "member_three", "carol", "fiona", "dave"), names(9));
		// With all nine results in, the adapter counts exactly nine rows.
		assertEquals(9, list().getAdapter().getCount());

		tap(1, R.id.view_profile);
		viewsProfileOf("bob");
		// Row 6 is carol; the bookmark is checked on the site.
		tap(6, R.id.bookmark);
		waitFor(() -> site.state.bookmarked("anna", "carol"));
		// Row 7 is fiona; the conversation opened is anna's thread with her on the site.
		tap(7, R.id.message);
		String id = conversation().id;
		assertEquals(String.valueOf(site.state.threadBetween("anna", "fiona").id), id);
	}

	@Test
	public void searchFormPostsIsSavedAndLoadsFromWeb() {
		signIn();
		menu(R.id.search);
		// Opens the right menu; idling lets it finish showing before the form is used.
		main.findViewById(R.id.rightMenu).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(main.getMenu().isSecondaryMenuShowing());
		// Load from web fills the form from the search saved on the site: ages 18 to 35, Europe,
		// language exchange, sort position 2 and FR as the language at index 1.
		form(R.id.loadFromWeb).performClick();
		waitFor(() -> "18".equals(((Spinner) form(R.id.ageFrom)).getSelectedItem()));
		assertEquals("35", ((Spinner) form(R.id.ageTo)).getSelectedItem());
		assertTrue(checked(R.id.Europe) && checked(R.id.languageExchange) && checked(R.id.language_checkbox));
		assertEquals(2, ((Spinner) form(R.id.sort)).getSelectedItemPosition());
		LinearLayout langs = (LinearLayout) form(R.id.languageLayout), countries = (LinearLayout) form(R.id.countriesLayout);
		assertEquals("FR", ((LanguageView) langs.getChildAt(1)).getSelectedLanguageCode());

		((Spinner) form(R.id.ageFrom)).setSelection(7);
		((Spinner) form(R.id.ageTo)).setSelection(17);
		((CheckBox) form(R.id.sex_female)).setChecked(true);
		((CheckBox) form(R.id.with_photo)).setChecked(true);
		// Two country rows are added; the one at index 1 is set to RU and the one at index 2
		// removed by its own button.
		form(R.id.addCountryButton).performClick();
		form(R.id.addCountryButton).performClick();
		((CountryView) countries.getChildAt(1)).setSelection("RU");
		countries.getChildAt(2).findViewById(R.id.imageButton).performClick();
		((LanguageView) langs.getChildAt(1)).setSelection("RU");
		// The language at index 1 became RU; a new one is added at index 2 and removed again.
		form(R.id.addLanguageButton).performClick();
		langs.getChildAt(2).findViewById(R.id.imageButton).performClick();
		((CheckBox) form(R.id.languageExchange)).setChecked(false);
		((CheckBox) form(R.id.romance)).setChecked(true);
		((EditText) form(R.id.keywords)).setText("english");
		((EditText) form(R.id.username)).setText("fi");
		((Spinner) form(R.id.sort)).setSelection(1);
		// Only sampleuser and fiona match the new form.
		form(R.id.search).performClick();
		waitFor(() -> list().getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("sampleuser", "fiona"), names(2));
		// The search is saved in preferences under SEARCH_PARAMS; its text holds lfor_flirt, RU
		// and english.
		String saved = main.getPreferences(Activity.MODE_PRIVATE).getString("SEARCH_PARAMS", "");
		assertTrue(saved.contains("lfor_flirt") && saved.contains("RU") && saved.contains("english"));

		((CheckBox) form(R.id.sex_female)).setChecked(false);
		((EditText) form(R.id.username)).setText("");
		// Reopening the search screen restores the form from the saved search, undoing the two
		// edits above.
		menu(R.id.search);
		assertTrue(checked(R.id.sex_female));
		assertEquals("fi", ((EditText) form(R.id.username)).getText().toString());
		((EditText) form(R.id.username)).setText("");
		// Loading from the web gives back the last search's values, so the submit stored them on
		// the site too.
		form(R.id.loadFromWeb).performClick();
		waitFor(() -> "fi".equals(((EditText) form(R.id.username)).getText().toString()));
		assertEquals("RU", ((CountryView) countries.getChildAt(1)).getSelectedCountryCode());
		assertEquals(1, ((Spinner) form(R.id.sort)).getSelectedItemPosition());

		((EditText) form(R.id.username)).setText("nobody");
		// A name nobody has gives an empty result set, shown as a single "Nothing found" row.
		form(R.id.search).performClick();
		waitFor(() -> list().getAdapter().getCount() == 1 && results().isEmpty());
		assertEquals("Nothing found", ((TextView) row(0)).getText().toString());
	}
}
