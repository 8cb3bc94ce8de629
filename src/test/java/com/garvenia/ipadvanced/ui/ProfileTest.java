/*
 * Exercises profile screens: the own header and wall, other members' profiles, links from the
 * header, wall paging and popups, status changes, the profile menu, sending messages and editing
 * the profile. header() is the usual sync point: it waits for a ProfileFragment whose wall has a
 * header row showing the expected name and age, then returns that row. open() instead advances the
 * main looper by 600 ms so fragment changes and fades finish, which suits tests where the site has
 * been stopped. reply() fills and sends whichever dialog was shown last, so it must follow the tap
 * that opened it.
 */
package com.garvenia.ipadvanced.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenia.ipadvanced.SiteTest;
import com.garvenia.ipadvanced.ui.fragment.AlbumFragment;
import com.garvenia.ipadvanced.ui.fragment.AlbumsFragment;
import com.garvenia.ipadvanced.ui.fragment.BaseFragment;
import com.garvenia.ipadvanced.ui.fragment.EditProfileFragment;
import com.garvenia.ipadvanced.ui.fragment.FriendsFragment;
import com.garvenia.ipadvanced.ui.fragment.MessagesFragment;
import com.garvenia.ipadvanced.ui.fragment.NotesFragment;
import com.garvenia.ipadvanced.ui.fragment.ProfileFragment;
import com.lopei_soft.advancedip.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.State;

public class ProfileTest extends SiteTest {

	/**
	 * The wall is the view with R.id.list in the whole activity, including its header row.
	 */
	private ListView wall() { return (ListView) main.findViewById(R.id.list); }

	/**
	 * Builds a fresh, unattached row view at that position.
	 */
	private View row(int position) { return wall().getAdapter().getView(position, null, wall()); }

	/** the texts of the views, joined by "|" */
	private String texts(View root, int... ids) {
		String s = "";
		// No separator goes before the first text, e.g. "A" and "B" give "A|B"; an empty first
		// text also leaves the next one joined without "|".
		for (int id : ids) s += (s.isEmpty() ? "" : "|") + text(root, id);
		return s;
	}

	private int shown(View root, int id) { return root.findViewById(id).getVisibility(); }

	/**
	 * The resource id the drawable was created from, as recorded by Robolectric's shadow.
	 */
	private int resId(View root, int id) { return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId(); }

	/** the header of the profile shown, once its page has loaded */
	private View header(String nameAge) {
		// The header count is checked before row(0) is read, so row 0 is the header rather than a
		// post.
		waitFor(() -> main.currentFragment instanceof ProfileFragment && wall() != null && wall().getHeaderViewsCount() > 0
				&& text(row(0), R.id.nameAge).equals(nameAge));
		return row(0);
	}

	private View ownProfile() {
		main.getMenu().getMenu().findViewById(R.id.profile).performClick();
		return header("anna, 27 y.o.");
	}

	private View profile(String name, String nameAge) {
		// The fragment shown before is kept, so the wait needs a new fragment and not the current
		// one, which might already match the name.
		BaseFragment before = main.currentFragment;
		main.showProfile(name, null);
		waitFor(() -> main.currentFragment != before);
		return header(nameAge);
	}

	/** types into the popup_reply dialog the tap opened and sends it */
	private void reply(String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText(text);
		ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
	}

	private TextView menuItem(int id) {
		// Each call reopens the profile menu popup before finding the item.
		main.findViewById(R.id.profileMenu).performClick();
		return (TextView) main.menuPopup.getContentView().findViewById(id);
	}

	/** taps the view (if any), lets the fragment change and its fade end */
	private BaseFragment open(View tap, Class<?> shown) {
		if (tap != null) tap.performClick();
		// Advances 600 ms of main looper time instead of waiting on a condition.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(shown.isInstance(main.currentFragment));
		return main.currentFragment;
	}

	private void back() {
		main.onBackPressed();
		open(null, ProfileFragment.class);
	}

	@Test
	public void ownProfileShowsHeaderAndWall() {
		// A description holding a URL, shown below as its text followed by a WebView.
		site.state.member("anna").texts.put("description", "Hi, see https://example.org for more");
		signIn();
		View h = ownProfile();
		// The last three numbers are the album, friend and note counts in the header.
		assertEquals("Berlin, Germany|Joined 3 years ago|Online now|Email pen pals, Language exchange, Friendship|2|4|2",
				texts(h, R.id.location, R.id.joined, R.id.online, R.id.lookingFor, R.id.albumsText, R.id.friendsText, R.id.notesText));
		assertTrue(text(h, R.id.status).startsWith("Learning French this summer!\n"));
		assertEquals(R.drawable.female, resId(h, R.id.sex));
		assertEquals(View.GONE, shown(h, R.id.mutualLayout));
		assertEquals(View.GONE, shown(h, R.id.sendMessage));
		assertEquals(View.VISIBLE, shown(h, R.id.postToWallLayout));
		assertEquals(2, ((ViewGroup) h.findViewById(R.id.speaks)).getChildCount());
		assertEquals("French", text(((ViewGroup) h.findViewById(R.id.learning)).getChildAt(0), R.id.name));
		ViewGroup blocks = (ViewGroup) h.findViewById(R.id.infoBlocks);
		assertEquals(9, blocks.getChildCount()); // 8 blocks and a spacer
		assertEquals("About me", text(blocks.getChildAt(0), R.id.title));
		ViewGroup about = (ViewGroup) blocks.getChildAt(0).findViewById(R.id.data);
		assertEquals("Hi, see", ((TextView) about.getChildAt(0)).getText().toString().trim()); // the text, then its link
		assertTrue(about.getChildAt(1) instanceof WebView);
		// expand toggles the blocks: the first tap shows them, the second hides them, each after
		// 300 ms of looper time.
		h.findViewById(R.id.expand).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.VISIBLE, blocks.getVisibility());
		h.findViewById(R.id.expand).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.GONE, blocks.getVisibility());
		assertEquals(3, ((AdapterView<?>) h.findViewById(R.id.listView1)).getAdapter().getCount()); // the avatar is not in the strip
		// Header plus anna's four posts.
		assertEquals(5, wall().getCount());
		assertEquals("erik|See you at the language café?", texts(row(1), R.id.userName, R.id.message));
		// No badge image is set for anna.
		assertNull(((ImageView) main.findViewById(R.id.vip)).getDrawable());
	}

	@Test
	public void otherProfilesBadgeViewsAndUnknownName() {
		signIn();
		ownProfile();
		row(2).findViewById(R.id.userButton).performClick(); // bob's post
		View h = header("bob, 31 y.o.");
		assertEquals("Lyon, France|1", texts(h, R.id.location, R.id.mutualText)); // carol is a mutual friend
		assertEquals(View.VISIBLE, shown(h, R.id.sendMessage));
		// Opening bob's profile records a view by anna within the last minute.
		State.View seen = site.state.viewsOf("bob").get(0);
		assertEquals("anna", seen.viewer);
		assertTrue(State.now() - seen.time < 60000);
		waitFor(() -> wall().getCount() == 3); // bob's two posts
		State.Member dave = site.state.member("dave");
		// With an empty city the location shows only the country.
		dave.city = "";
		dave.photo = 0; // and no albums: no photos section
		View daveHeader = profile("dave", "dave, 35 y.o.");
		assertEquals("United States", text(daveHeader, R.id.location));
		daveHeader.findViewById(R.id.sendMessage).performClick(); // the thread's header takes his profile's picture
		waitFor(() -> main.currentFragment instanceof MessagesFragment && list().getAdapter() != null);
		assertTrue(text(profile("member_one", "member_one, 33 y.o."), R.id.online).startsWith("Last active 3")); // 30 minutes ago
		// member_one's badge is the developer drawable.
		assertEquals(R.drawable.developer, resId(main.getWindow().getDecorView(), R.id.vip));
		assertEquals(4, site.state.viewsOf("anna").size()); // her own page is no view
		// An unknown name gives the toast and leaves member_one's profile shown.
		main.showProfile("nosuchname", null);
		waitFor(() -> "This user does not exist or the account has been deleted.".equals(lastToast()));
		header("member_one, 33 y.o.");
		// Logging out finishes the activity before dave signs in.
		main.getMenu().getMenu().findViewById(R.id.logout).performClick();
		waitFor(() -> main.isFinishing());
		signInAs("dave", "davepass");
		main.getMenu().getMenu().findViewById(R.id.profile).performClick(); // the menu takes his profile's picture
		header("dave, 35 y.o.").findViewById(R.id.photo).performClick(); // no photo page to open
		assertEquals("dave", text(main.getMenu().getMenu(), R.id.userName));
	}

	@Test
	public void headerOpensAlbumAlbumsFriendsAndNotes() {
		signIn();
		View h = ownProfile();
		// After site.stop no page answers, so open() idles the looper instead of waiting for
		// content.
		site.stop(); // the pages opened belong to other areas: only that they open is checked here
		assertTrue(open(h.findViewById(R.id.photo), AlbumFragment.class).getArguments().getString("ALBUM_URL").endsWith("album.php?aid=81"));
		back();
		AdapterView<?> strip = (AdapterView<?>) h.findViewById(R.id.listView1);
		// Strip position 1 opens album 82, while the header photo opens album 81.
		strip.performItemClick(strip.getAdapter().getView(1, null, strip), 1, 0);
		assertTrue(open(null, AlbumFragment.class).getArguments().getString("ALBUM_URL").endsWith("album.php?aid=82"));
		back();
		open(h.findViewById(R.id.albumsLayout), AlbumsFragment.class);
		back();
		open(h.findViewById(R.id.friendsLayout), FriendsFragment.class);
		back();
		open(h.findViewById(R.id.notesLayout), NotesFragment.class);
	}

	@Test
	public void wallPagesPostsAndPopupActions() {
		// Twelve older posts by dave, one day apart from ten days back, push anna's wall past one
		// page.
		for (int i = 0; i < 12; i++) {
			State.WallPost w = new State.WallPost();
			w.id = 900 + i;
			w.owner = "anna";
			w.author = "dave";
			w.text = "Old post " + i;
			w.time = State.now() - 86400000L * (10 + i);
			site.state.wall.add(w);
		}
		signIn();
		ownProfile();
		assertEquals(12, wall().getCount()); // header, 10 posts, loading row
		wall().performItemClick(row(11), 11, 0); // binds the loading row; the tap does nothing
		assertNull(main.popup);
		// Header plus all 16 posts, anna's four and the twelve added, with no loading row left.
		waitFor(() -> wall().getCount() == 17);
		assertEquals("Old post 11", text(row(16), R.id.message));

		row(0).findViewById(R.id.postToWall).performClick();
		reply("Hello wall");
		// The new post appears first, right below the header.
		waitFor(() -> "Hello wall".equals(text(row(1), R.id.message)));
		assertEquals("anna", site.state.wallOf("anna").get(0).author);
		wall().performItemClick(row(1), 1, 0);
		main.popup.getContentView().findViewById(R.id.delete).performClick();
		waitFor(() -> !"Hello wall".equals(text(row(1), R.id.message)));
		assertEquals(11, wall().getCount()); // the post's answer replaced the list: 9 of 16, loading row
		// After one post and one delete the site again holds 16 posts on anna's wall.
		assertEquals(16, site.state.wallOf("anna").size());

		wall().performItemClick(row(2), 2, 0); // bob's post
		main.popup.getContentView().findViewById(R.id.copy).performClick();
		ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Happy Friday, Anna!", clip.getPrimaryClip().getItemAt(0).getText().toString());
		wall().performItemClick(row(2), 2, 0);
		main.popup.getContentView().findViewById(R.id.reply).performClick();
		reply("Thanks Bob");
		// The reply is posted on bob's own wall.
		waitFor(() -> "Thanks Bob".equals(site.state.wallOf("bob").get(0).text));
		wall().performItemClick(row(2), 2, 0);
		main.popup.getContentView().findViewById(R.id.view_profile).performClick();
		header("bob, 31 y.o.");
	}

	@Test
	public void postToEmptyOwnWallKeepsOneHeader() {
		// Starts from an empty wall, so the first post must not add a second header.
		site.state.wall.removeIf(w -> w.owner.equals("anna"));
		signIn();
		ownProfile().findViewById(R.id.postToWall).performClick();
		reply("First!");
		waitFor(() -> wall().getCount() == 2);
		// Extra idle time lets late updates run before the header count is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, wall().getHeaderViewsCount());
		assertEquals("First!", text(row(1), R.id.message));
	}

	@Test
	public void statusFromProfileAndLeftMenu() {
		signIn();
		View h = ownProfile();
		h.findViewById(R.id.status).performClick();
		reply("Off to Paris");
		waitFor(() -> "Off to Paris".equals(text(h, R.id.status)));
		assertEquals("Off to Paris", site.state.member("anna").status);
		EditText field = (EditText) main.getMenu().getMenu().findViewById(R.id.statusText);
		field.setText("Back home");
		// IME_ACTION_DONE saves the status and empties the field.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> "Back home".equals(text(h, R.id.status)) && field.getText().length() == 0);
		field.setText("Reading");
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 10, 0)); // on the left drawable
		waitFor(() -> "Reading".equals(site.state.member("anna").status));
		assertTrue(text(ownProfile(), R.id.status).startsWith("Reading\n"));
	}

	@Test
	public void profileMenuBookmarksFriendsAndBlocks() {
		signIn();
		profile("bob", "bob, 31 y.o.");
		menuItem(R.id.bookmark).performClick(); // "Bookmark"
		// Each menu tap is followed by a wait on the site's state before the label is read again.
		waitFor(() -> site.state.bookmarked("anna", "bob"));
		assertEquals("Unbookmark", menuItem(R.id.bookmark).getText().toString());
		menuItem(R.id.bookmark).performClick();
		waitFor(() -> !site.state.bookmarked("anna", "bob"));
		menuItem(R.id.addFriend).performClick(); // "Unfriend"
		waitFor(() -> !site.state.friends("anna", "bob"));
		assertEquals("Add friend", menuItem(R.id.addFriend).getText().toString());
		menuItem(R.id.addFriend).performClick();
		// Adding sends a friend request, not a friendship.
		waitFor(() -> State.first(site.state.requestsTo("bob"), q -> q.from.equals("anna")) != null);
		assertEquals("Unfriend", menuItem(R.id.addFriend).getText().toString());
		menuItem(R.id.block).performClick();
		waitFor(() -> site.state.blocked("anna", "bob"));
		assertEquals("Unblock", menuItem(R.id.block).getText().toString());
		menuItem(R.id.block).performClick();
		waitFor(() -> !site.state.blocked("anna", "bob"));
		profile("bob", "bob, 31 y.o."); // fetched again: labels from the site's state (a request is no friendship)
		assertEquals("Bookmark|Add friend|Block", texts(main.menuPopup.getContentView(), R.id.bookmark, R.id.addFriend, R.id.block));
	}

	@Test
	public void sendMessageOpensThreadOrTellsPrivacy() {
		signIn();
		int threads = site.state.threads.size();
		profile("bob", "bob, 31 y.o.").findViewById(R.id.sendMessage).performClick();
		waitFor(() -> main.currentFragment instanceof MessagesFragment);
		assertEquals("bob", text(main.currentFragment.getView(), R.id.name));
		assertEquals(threads, site.state.threads.size()); // thread 21
		// A block by dave on anna makes his profile refuse a new message.
		State.Mark block = new State.Mark();
		block.owner = "dave";
		block.member = "anna";
		site.state.blocks.add(block);
		profile("dave", "dave, 35 y.o.").findViewById(R.id.sendMessage).performClick();
		waitFor(() -> main.getString(R.string.privacy_settings_not_allow_send_message).equals(lastToast()));
		// Refused, the app stays on the profile.
		assertTrue(main.currentFragment instanceof ProfileFragment);
	}

	@Test
	public void editProfileLoadsSavesAndOpensProfile() {
		signIn();
		ownProfile();
		// The lock is held until the block ends; the Save pressed meanwhile must not overwrite
		// anything, as the stored fields checked below show.
		synchronized (site.state) { // the form's page waits
			menuItem(R.id.editprofile).performClick();
			waitFor(() -> main.currentFragment instanceof EditProfileFragment && main.currentFragment.getView() != null);
			main.currentFragment.getView().findViewById(R.id.buttonSave).performClick(); // nothing to save yet
		}
		// The form counts as loaded once favquotes starts with "Die".
		waitFor(() -> main.currentFragment instanceof EditProfileFragment && text(main.currentFragment.getView(), R.id.favquotes).startsWith("Die"));
		View form = main.currentFragment.getView();
		assertEquals("Amélie, Good Bye Lenin!|Dark", texts(form, R.id.favmovies, R.id.favshows));
		((EditText) form.findViewById(R.id.aboutMe)).setText("Tom & Jerry <3\nand more");
		form.findViewById(R.id.buttonSave).performClick();
		waitFor(() -> main.getString(R.string.done).equals(lastToast()));
		View h = header("anna, 27 y.o.");
		// The text is stored unescaped with "&", "<" and the newline intact, and the tv field
		// keeps its earlier value.
		assertEquals("Tom & Jerry <3\nand more|Dark", site.state.member("anna").text("description") + "|" + site.state.member("anna").text("tv"));
		// The header's About me block shows the saved text verbatim.
		assertEquals("Tom & Jerry <3\nand more", ((TextView) ((ViewGroup) h.findViewById(R.id.data)).getChildAt(0)).getText().toString());
		menuItem(R.id.editprofile).performClick(); // the saved text comes back as saved, not escaped
		waitFor(() -> main.currentFragment instanceof EditProfileFragment
				&& text(main.currentFragment.getView(), R.id.aboutMe).equals("Tom & Jerry <3\nand more"));
	}
}
