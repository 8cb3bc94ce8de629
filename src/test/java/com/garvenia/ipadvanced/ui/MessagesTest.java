/*
 * Drives the conversations list, single threads, sending, stickers and feedback through the
 * running main activity, then checks both the views and the site's state the requests changed.
 * Most tests start from openConversations or signIn, move on by menu clicks, row taps and popup
 * items, and use waitFor so asynchronous page loads finish before anything is asserted. The
 * private helpers all read the current fragment: names() lists the conversation names, row()
 * builds a row view and field() finds the thread's input. Tests that need other data change
 * site.state directly beforehand, so the site's next answers carry the change.
 */
package com.garvenia.ipadvanced.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.garvenia.ipadvanced.SiteTest;
import com.garvenia.ipadvanced.model.Conversation;
import com.garvenia.ipadvanced.model.Message;
import com.garvenia.ipadvanced.ui.adapter.ConversationsAdapter;
import com.garvenia.ipadvanced.ui.adapter.MessagesAdapter;
import com.garvenia.ipadvanced.ui.fragment.ConversationsFragment;
import com.garvenia.ipadvanced.ui.fragment.FeedbackFragment;
import com.garvenia.ipadvanced.ui.fragment.FullScreenPhotoFragment;
import com.garvenia.ipadvanced.ui.fragment.MessagesFragment;
import com.garvenia.ipadvanced.ui.fragment.ProfileFragment;
import com.garvenia.ipadvanced.util.IabHelper;
import com.lopei_soft.advancedip.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.State;

public class MessagesTest extends SiteTest {

	/**
	 * Reads the user names from the ConversationsAdapter's items in list order; the cast throws if
	 * the list holds another adapter, so callers check the adapter type first.
	 */
	private List<String> names() {
		List<String> l = new ArrayList<>();
		for (Conversation c : ((ConversationsAdapter) list().getAdapter()).getItems()) l.add(c.userName);
		return l;
	}

	/**
	 * Builds a fresh row view with no convertView, so it reflects the adapter's data at call time
	 * and is not attached to the list.
	 */
	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	/**
	 * Looks up the id only inside the current fragment's view; throws if that fragment has no view
	 * yet.
	 */
	private View find(int id) {
		return main.currentFragment.getView().findViewById(id);
	}

	/** the thread's input field (list rows also hold R.id.message) */
	private EditText field() {
		// The input area is taken as the root's last child, so the search for R.id.message cannot
		// land on a list row holding the same id.
		ViewGroup root = (ViewGroup) main.currentFragment.getView();
		return (EditText) root.getChildAt(root.getChildCount() - 1).findViewById(R.id.message);
	}

	/** signs in, opens the conversations and waits for both pages */
	private void openConversations() {
		signIn();
		main.getMenu().getMenu().findViewById(R.id.messages).performClick();
		// The && order matters: names() casts the adapter, so both type checks must pass before it
		// runs; four names means the page fetched through the loading row has been added too.
		waitFor(() -> main.currentFragment instanceof ConversationsFragment && list().getAdapter() instanceof ConversationsAdapter
				&& names().size() == 4);
	}

	/** clicks v, then waits until the list shows these names */
	private void expect(View v, String names) {
		// A null view skips the click, for filters started another way, such as the search field.
		if (v != null) v.performClick();
		// The whole comma-joined list is compared, so both order and count must match, e.g.
		// "carol,bob".
		waitFor(() -> names.equals(String.join(",", names())));
	}

	/** taps the row of that member and waits for the thread */
	private MessagesAdapter openThread(String name) {
		// The name must be in the list, since indexOf gives -1 for an unknown one.
		list().performItemClick(null, names().indexOf(name), 0);
		// Both the fragment type and the adapter type are checked before the cast on the next
		// line.
		waitFor(() -> main.currentFragment instanceof MessagesFragment && list().getAdapter() instanceof MessagesAdapter);
		return (MessagesAdapter) list().getAdapter();
	}

	/**
	 * Message bodies in adapter order, oldest first as the assertions below read them.
	 */
	private List<String> texts(MessagesAdapter a) {
		List<String> l = new ArrayList<>();
		for (Message m : a.getMessages()) l.add(m.message);
		return l;
	}

	@Test
	public void conversationsListFiltersSearchAndPages() {
		openConversations(); // page 2 (support) came from the loading row
		assertEquals("carol,bob,erik,support", String.join(",", names()));
		View bob = row(1);
		assertEquals("bob", text(bob, R.id.userName));
		assertEquals("I can also help with your French homework.", text(bob, R.id.message));
		// Each filter button replaces the list: New keeps two conversations and Online a different
		// two.
		expect(find(R.id.buttonNew), "carol,bob");
		expect(find(R.id.buttonOnline), "bob,erik");
		EditText search = (EditText) find(R.id.search);
		// The search ignores case here: "ER" matches only erik.
		search.setText("ER");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		expect(null, "erik");
		search.setText("");
		// After emptying the field, a touch-up near the field's start brings back all four
		// conversations.
		search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 5, 0));
		expect(null, "carol,bob,erik,support");
	}

	/**
	 * Reads the container's fragment rather than main.currentFragment; gives the USER_NAME
	 * argument of a ProfileFragment, or null for any other fragment.
	 */
	private String profileShown() {
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
		return f instanceof ProfileFragment ? f.getArguments().getString("USER_NAME") : null;
	}

	@Test
	public void avatarAndLongPressMenuOpenProfilesAndDelete() {
		openConversations();
		row(1).findViewById(R.id.photo).performClick();
		waitFor(() -> "bob".equals(profileShown()));
		main.onBackPressed();
		waitFor(() -> main.currentFragment instanceof ConversationsFragment);
		// The listener is called directly with position 1, which is bob in the
		// carol,bob,erik,support order.
		list().getOnItemLongClickListener().onItemLongClick(list(), row(1), 1, 0);
		main.popup.getContentView().findViewById(R.id.delete).performClick();
		waitFor(() -> "Done".equals(lastToast()));
		assertEquals("carol,erik,support", String.join(",", names()));
		// Deleting removes both thread 21 and all its messages from the site's state.
		assertNull(site.state.thread(21));
		assertTrue(site.state.messagesIn(21).isEmpty());
		// After the delete, position 1 holds erik, so View profile must open erik.
		list().getOnItemLongClickListener().onItemLongClick(list(), row(1), 1, 0);
		main.popup.getContentView().findViewById(R.id.view_profile).performClick();
		waitFor(() -> "erik".equals(profileShown()));
	}

	@Test
	public void threadShowsPagesAttachmentsCopyAndDraft() {
		openConversations();
		MessagesAdapter a = openThread("bob");
		assertEquals("bob", ((TextView) find(R.id.name)).getText().toString());
		assertEquals("Online", ((TextView) find(R.id.online)).getText().toString());
		assertEquals(4, a.getCount()); // 3 and the loading row
		list().setSelection(0); // scrolled up to the loading row
		// Selecting the loading row fetches the older page, raising the message count from three
		// to four.
		waitFor(() -> a.getMessages().size() == 4);
		assertEquals("Salut Anna! Ça va?", texts(a).get(0));
		assertEquals("I can also help with your French homework.", texts(a).get(3));
		View own = row(1); // anna's reply, on the right
		assertEquals(View.VISIBLE, own.findViewById(R.id.photor).getVisibility());
		assertEquals(View.GONE, own.findViewById(R.id.photol).getVisibility());
		assertEquals(1, site.state.newMessages("anna")); // bob's are read, carol's not
		// The long-press targets row 0, the oldest message, whose text must land on the clipboard.
		list().getOnItemLongClickListener().onItemLongClick(list(), row(0), 0, 0);
		main.popup.getContentView().findViewById(R.id.copyToClipboard_layout).performClick();
		ClipboardManager cb = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Salut Anna! Ça va?", cb.getPrimaryClip().getItemAt(0).getText().toString());
		// The draft is left with back and must reappear when the thread opens again at the end of
		// the test.
		field().setText("Draft to bob");
		main.onBackPressed();
		waitFor(() -> main.currentFragment instanceof ConversationsFragment);

		MessagesAdapter e = openThread("erik");
		View cafe = row(2);
		ViewGroup links = (ViewGroup) cafe.findViewById(R.id.attachedLinks);
		// The first link view opens a browser intent whose data is the site's redirect with the
		// target as href.
		links.getChildAt(0).performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals("http://www.interpals.net/url_redirect.php?href=https://example.org/cafe", browser.getDataString());
		((ViewGroup) cafe.findViewById(R.id.attachedImages)).getChildAt(0).performClick();
		waitFor(() -> main.currentFragment instanceof FullScreenPhotoFragment);
		// Two backs: the first closes the full-screen photo, the second the thread.
		main.onBackPressed();
		main.onBackPressed();
		waitFor(() -> main.currentFragment instanceof ConversationsFragment);
		openThread("bob");
		assertEquals("Draft to bob", field().getText().toString());
	}

	@Test
	public void sendAppendsStoresAndClearsOrKeepsTextOnFailure() {
		openConversations();
		MessagesAdapter a = openThread("carol");
		// carol is offline, so the header shows a relative last-online time instead of Online.
		assertEquals("Last online 3 hours ago", ((TextView) find(R.id.online)).getText().toString());
		field().setText("See you in May!");
		find(R.id.send).performClick();
		// An emptied field marks a successful send; the sent text is then the adapter's last
		// message.
		waitFor(() -> field().getText().length() == 0);
		assertEquals("See you in May!", texts(a).get(a.getMessages().size() - 1));
		// The stored message sits last in thread 22 with anna as sender.
		State.Message m = site.state.messagesIn(22).get(site.state.messagesIn(22).size() - 1);
		assertEquals("anna: See you in May!", m.from + ": " + m.text);
		site.state.threads.remove(site.state.thread(22)); // gone meanwhile: the site answers an error page
		field().setText("Still there?");
		find(R.id.send).performClick();
		waitFor(() -> main.getString(R.string.sending_failed).equals(lastToast()));
		// On failure the text stays in the field and nothing is appended, so the count stays at
		// four.
		assertEquals("Still there?", field().getText().toString());
		assertEquals(4, a.getMessages().size());
	}

	@Test
	public void anAnswerWithoutTheSentMessageReloadsTheThread() {
		openConversations();
		MessagesAdapter a = openThread("carol");
		// A message written on the site after the thread loaded, so the send's answer holds a
		// message the adapter lacks.
		State.Message m = new State.Message();
		m.id = 990;
		m.thread = 22;
		m.from = "carol";
		m.text = "Written meanwhile";
		m.time = State.now();
		site.state.messages.add(m);
		field().setText(" ");
		find(R.id.send).performClick();
		// Reloading replaces the adapter, so the wait compares identity with the old one.
		waitFor(() -> list().getAdapter() != a);
		MessagesAdapter reloaded = (MessagesAdapter) list().getAdapter();
		assertEquals("Written meanwhile", texts(reloaded).get(reloaded.getMessages().size() - 1));
		// Passes when no toast exists or the last one is not the send failure.
		assertTrue(lastToast() == null || !lastToast().equals(main.getString(R.string.sending_failed)));
	}

	@Test
	public void stickersNeedThePurchase() {
		openConversations();
		MessagesAdapter a = openThread("carol");
		find(R.id.imageSmile).performClick();
		// The sticker picker is a dialog, found as the latest one Robolectric shows.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.stickersGrid);
		assertEquals(14, grid.getAdapter().getCount());
		int stored = site.state.messages.size();
		grid.performItemClick(null, 0, 0); // billing answers unpaid
		assertEquals(main.getString(R.string.failed_purchase_stickers), lastToast());
		// IabHelper.paid is a static flag; the finally resets it so a failing assertion cannot
		// leave other tests paid.
		IabHelper.paid = true;
		try {
			grid.performItemClick(null, 0, 0); // bought
			assertEquals(main.getString(R.string.stickers_bought), lastToast());
			assertTrue(main.getPreferences(Context.MODE_PRIVATE).getBoolean("STICKERS_BOUGHT", false));
			// Buying stores nothing on the site; only the next tap sends a sticker.
			assertEquals(stored, site.state.messages.size());
			grid.performItemClick(null, 1, 0); // sent
			waitFor(() -> a.getMessages().size() == 4);
		} finally {
			IabHelper.paid = false;
		}
		// Position 1 was sent as file 02 wrapped in an [img] tag, and its row shows it as one
		// attached image.
		assertEquals("[img]http://static.example/stickers/02.jpg[/img]", site.state.messages.get(stored).text);
		View sticker = row(a.getCount() - 1);
		assertEquals(1, ((ViewGroup) sticker.findViewById(R.id.attachedImages)).getChildCount());
	}

	@Test
	public void feedbackGoesIntoTheSupportThread() {
		signIn();
		main.getMenu().getMenu().findViewById(R.id.feedback).performClick();
		// The button's listener is awaited too, since the form is only usable once it is set.
		waitFor(() -> main.currentFragment instanceof FeedbackFragment && find(R.id.button).hasOnClickListeners());
		((EditText) find(R.id.editText)).setText("Stickers are great");
		find(R.id.button).performClick();
		waitFor(() -> "Sent.".equals(lastToast()));
		assertEquals("", text(main.currentFragment.getView(), R.id.editText));
		List<State.Message> l = site.state.messagesIn(24);
		// Feedback lands in thread 24 as "[!Feedback]" and a newline before the text.
		assertEquals("anna: [!Feedback]\nStickers are great", l.get(l.size() - 1).from + ": " + l.get(l.size() - 1).text);
		main.getMenu().getMenu().findViewById(R.id.messages).performClick();
		waitFor(() -> main.currentFragment instanceof ConversationsFragment && list().getAdapter() instanceof ConversationsAdapter
				&& names().size() == 4);
		// The support thread moves to the top, and the row's preview shows the newline as a space.
		assertEquals("support", names().get(0));
		assertEquals("[!Feedback] Stickers are great", text(row(0), R.id.message));
	}

	@Test
	public void loadingRowTapsDoNothingAndScrollingLoadsTheNextPage() {
		// Adds three threads, each with one message 90,000,000 ms (25 hours) old, so six of the
		// seven conversations fit the first load.
		for (String n : new String[] { "dave", "fiona", "member_one" }) {
			State.MsgThread t = new State.MsgThread();
			t.id = site.state.nextId();
			t.a = n;
			t.b = "anna";
			site.state.threads.add(t);
			State.Message m = new State.Message();
			m.id = site.state.nextId();
			m.thread = t.id;
			m.from = n;
			m.text = "Hi from " + n;
			m.time = State.now() - 90000000L;
			site.state.messages.add(m);
		}
		signIn();
		main.getMenu().getMenu().findViewById(R.id.messages).performClick();
		waitFor(() -> main.currentFragment instanceof ConversationsFragment && list().getAdapter() instanceof ConversationsAdapter
				&& names().size() == 6);
		assertEquals(7, list().getAdapter().getCount()); // the loading row, not yet shown
		// Tap and long-press on the loading row at position 6 must neither open a thread nor show
		// a popup.
		list().performItemClick(null, 6, 0);
		list().getOnItemLongClickListener().onItemLongClick(list(), null, 6, 0);
		assertTrue(main.currentFragment instanceof ConversationsFragment);
		assertNull(main.popup);
		// Selecting position 6 binds the loading row, which fetches the seventh conversation.
		list().setSelection(6);
		waitFor(() -> names().size() == 7);
	}
}
