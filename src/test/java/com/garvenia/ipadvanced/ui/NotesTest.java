/*
 * Covers notes: the own and another member's list, a full note with its HTML body, links and
 * comments, posting a comment, and creating, editing and deleting notes, each checked against the
 * views and site.state. rows() is the common wait: it holds until the current fragment and the
 * list's unwrapped adapter have the expected types and row count, then returns that adapter. On
 * the full note screen the body WebView is a list header, so the adapter comes wrapped in a
 * HeaderViewListAdapter, which unwrap() strips. Tests change site.state beforehand to simulate
 * changes made elsewhere.
 */
package com.garvenia.ipadvanced.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.garvenia.ipadvanced.SiteTest;
import com.garvenia.ipadvanced.model.Note;
import com.garvenia.ipadvanced.model.NoteComment;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.adapter.NotesAdapter;
import com.garvenia.ipadvanced.ui.adapter.NotesCommentsAdapter;
import com.garvenia.ipadvanced.ui.fragment.EditNoteFragment;
import com.garvenia.ipadvanced.ui.fragment.MessagesFragment;
import com.garvenia.ipadvanced.ui.fragment.NoteFullFragment;
import com.garvenia.ipadvanced.ui.fragment.NotesFragment;
import com.garvenia.ipadvanced.ui.fragment.ProfileFragment;
import com.lopei_soft.advancedip.R;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.State;

public class NotesTest extends SiteTest {

	/** the adapter of the current screen's list, once it is of that type and holds n rows */
	private <T extends ListAdapter> T rows(final Class<? extends Object> type, final Class<T> adapter, final int n) {
		// getView is checked before list() is read; unwrap passes null through and
		// isInstance(null) is false, so a list without adapter simply keeps the wait going.
		waitFor(() -> type.isInstance(main.currentFragment) && main.currentFragment.getView() != null && adapter.isInstance(unwrap(list().getAdapter()))
				&& unwrap(list().getAdapter()).getCount() == n);
		// Returns the adapter the condition matched, cast to the requested type.
		return adapter.cast(unwrap(list().getAdapter()));
	}

	private static ListAdapter unwrap(ListAdapter a) {
		// Only a HeaderViewListAdapter is unwrapped; any other adapter, or null, comes back as is.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private NotesAdapter ownNotes(int n) {
		signIn();
		main.getMenu().getMenu().findViewById(R.id.notes).performClick();
		return rows(NotesFragment.class, NotesAdapter.class, n);
	}

	private void tap(NotesAdapter notes, int i) {
		// Passes a freshly built row as the clicked view, with position and id both i.
		list().performItemClick(notes.getView(i, null, list()), i, i);
	}

	private View row(ListAdapter a, int i) {
		return a.getView(i, null, list());
	}

	private void notesMenu(int item) {
		// The notes menu is a popup; the item ids are looked up in its content view.
		main.findViewById(R.id.notesMenu).performClick();
		main.notesMenu.getContentView().findViewById(item).performClick();
	}

	private String title() {
		// Reads R.id.title anywhere under the activity content.
		return text(main.findViewById(android.R.id.content), R.id.title);
	}

	private State.Note stored(String title) {
		// Returns null when no stored note has exactly that title, which the delete checks rely
		// on.
		return State.first(site.state.notes, n -> n.title.equals(title));
	}

	@Test
	public void ownAndAnotherMembersNotesList() {
		NotesAdapter own = ownNotes(2);
		assertEquals(View.VISIBLE, main.findViewById(R.id.notesAdd).getVisibility());
		assertEquals("Books for spring", text(row(own, 0), R.id.name));
		assertEquals("1 comment", text(row(own, 0), R.id.comments));
		assertEquals("2 comments", text(row(own, 1), R.id.comments));
		assertTrue(own.getItem(1).isOwner);
		site.state.notes.remove(site.state.note(142)); // deleted meanwhile
		tap(own, 0);
		// Tapping a note removed on the site shows the loading-error toast instead of opening it.
		waitFor(() -> main.getString(R.string.error_loading_note).equals(lastToast()));

		// Another member's notes open by building the fragment with id and name; for them the add
		// button is hidden.
		NotesFragment bobs = new NotesFragment();
		bobs.setUserId("1000022");
		bobs.setUserName("bob");
		main.replaceFragment(bobs);
		NotesAdapter his = rows(NotesFragment.class, NotesAdapter.class, 1);
		assertEquals(View.GONE, main.findViewById(R.id.notesAdd).getVisibility());
		assertEquals("Best bakeries in Lyon", text(row(his, 0), R.id.name));
		assertTrue(!his.getItem(0).isOwner);
	}

	@Test
	public void noteShowsBodyLinksAndCommentsWithTheirOwnFlags() throws Exception {
		// Appends a URL holding "&" so the test sees it turned into a link and its &amp; escape
		// undone.
		site.state.note(141).body += "\nSee https://example.org/fr?a=1&b=2";
		tap(ownNotes(2), 1);
		NotesCommentsAdapter comments = rows(NoteFullFragment.class, NotesCommentsAdapter.class, 2);
		assertEquals("My French plan", title());
		WebView header = (WebView) ((HeaderViewListAdapter) list().getAdapter()).getView(0, null, list());
		// The body reaches the WebView through loadDataWithBaseURL, read back from the shadow.
		String body = shadowOf(header).getLastLoadDataWithBaseURL().data;
		assertTrue(body.contains("Ten new words every day"));
		WebViewClient client = shadowOf(header).getWebViewClient();
		// The header only becomes visible after onPageFinished.
		client.onPageFinished(header, "https://www.interpals.net/");
		waitFor(() -> header.getVisibility() == View.VISIBLE);
		Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(body);
		assertTrue(href.find());
		// The first href is resolved against the site's base and unescaped; the client must
		// intercept it and start ACTION_VIEW with the original link.
		assertTrue(client.shouldOverrideUrlLoading(header, new URL(new URL("https://www.interpals.net"), href.group(1).replace("&amp;", "&")).toString()));
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/fr?a=1&b=2", browser.getDataString());
		// With checkActivities(true) startActivity throws ActivityNotFoundException, and
		// shouldOverrideUrlLoading must still return true.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app opens the link
		assertTrue(client.shouldOverrideUrlLoading(header, "https://example.org/"));

		NoteComment bob = comments.getItem(0), erik = comments.getItem(1);
		assertEquals("Bonne chance!", text(row(comments, 0), R.id.message));
		assertEquals("erik", text(row(comments, 1), R.id.userName));
		// Each comment's flag URL ends in its author's country code.
		assertTrue(bob.getFlagUrl().endsWith("/FR.png") && erik.getFlagUrl().endsWith("/ES.png"));
		row(comments, 0).findViewById(R.id.userButton).performClick();
		// Runs the pending transaction at once so findFragmentById sees the profile.
		main.getSupportFragmentManager().executePendingTransactions();
		ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
		assertEquals("bob", profile.getArguments().getString("USER_NAME"));
	}

	@Test
	public void commentPostsAndTheAnswerShowsIt() {
		tap(ownNotes(2), 0);
		// Note 142 starts with one comment and must have two after posting.
		rows(NoteFullFragment.class, NotesCommentsAdapter.class, 1);
		((EditText) main.currentFragment.getView().findViewById(R.id.commentText)).setText("Merci!");
		main.currentFragment.getView().findViewById(R.id.sendButton).performClick();
		// The list is rebuilt from the answer, the new comment last.
		NotesCommentsAdapter comments = rows(NoteFullFragment.class, NotesCommentsAdapter.class, 2);
		assertEquals("Merci!", text(row(comments, 1), R.id.message));
		assertEquals("anna", comments.getItem(1).getUserName());
		assertEquals(2, site.state.commentsOnNote(142).size());
		assertEquals("Merci!", site.state.commentsOnNote(142).get(1).text);
	}

	@Test
	public void newNoteOpensShowsInListAndCanBeDeletedAtOnce() {
		ownNotes(2);
		// Keeps the notes list view, which stays alive under the new note and is checked later.
		final ListView list = list();
		main.findViewById(R.id.notesAdd).performClick();
		waitFor(() -> main.currentFragment instanceof EditNoteFragment && main.currentFragment.getView() != null);
		View editor = main.currentFragment.getView();
		((EditText) editor.findViewById(R.id.title)).setText("Summer trip");
		((EditText) editor.findViewById(R.id.body)).setText("Nice, then Marseille.");
		((Spinner) editor.findViewById(R.id.visibleto)).setSelection(1);
		((Spinner) editor.findViewById(R.id.commentsBy)).setSelection(2);
		editor.findViewById(R.id.save).performClick();
		// A new note opens with zero comments.
		rows(NoteFullFragment.class, NotesCommentsAdapter.class, 0);
		assertEquals("Summer trip", title());
		State.Note n = stored("Summer trip");
		// Spinner positions 1 and 2 are stored as viewAcl 1 and commentAcl 3.
		assertEquals("anna|Nice, then Marseille.|1|3", n.owner + "|" + n.body + "|" + n.viewAcl + "|" + n.commentAcl);
		assertEquals(View.VISIBLE, main.findViewById(R.id.notesMenu).getVisibility());
		// the list under the new note was reloaded when the editor closed
		waitFor(() -> list.getAdapter().getCount() == 3);
		Note first = (Note) list.getAdapter().getItem(0);
		assertEquals("Summer trip", first.name);
		// A note without comments shows the no_comments string.
		assertEquals(main.getString(R.string.no_comments), first.comments);

		notesMenu(R.id.delete);
		// Deleting returns to the list, now back to two notes.
		rows(NotesFragment.class, NotesAdapter.class, 2);
		assertNull(stored("Summer trip"));
	}

	@Test
	public void editLoadsFieldsSavesAndDeleteGoesBackToReloadedList() {
		tap(ownNotes(2), 1);
		rows(NoteFullFragment.class, NotesCommentsAdapter.class, 2);
		notesMenu(R.id.edit);
		// The title is awaited too, since the editor's fields fill after its page loads.
		waitFor(() -> main.currentFragment instanceof EditNoteFragment && main.currentFragment.getView() != null
				&& text(main.currentFragment.getView(), R.id.title).length() > 0);
		View editor = main.currentFragment.getView();
		assertEquals("My French plan", text(editor, R.id.title));
		assertEquals(site.state.note(141).body, text(editor, R.id.body));
		((EditText) editor.findViewById(R.id.title)).setText("My Spanish plan");
		controller.newIntent(new Intent(main, MainActivity.class).putExtra("EXTRA_TYPE", 1).putExtra("EXTRA_URL", "pm.php?thread_id=21")
				.putExtra("EXTRA_USER", "bob").putExtra("EXTRA_THREAD", "21")); // a message notification is tapped, then back: the typed title stays
		waitFor(() -> shownFragment() instanceof MessagesFragment);
		main.onBackPressed();
		// Returning to the editor must not recreate its view, so the old editor view is checked
		// again.
		waitFor(() -> shownFragment() instanceof EditNoteFragment && requestsDone());
		assertEquals("My Spanish plan", text(editor, R.id.title));
		editor.findViewById(R.id.save).performClick();
		// Saving opens the full note with the new title, which the site also stores.
		waitFor(() -> main.currentFragment instanceof NoteFullFragment && "My Spanish plan".equals(title()));
		assertEquals("My Spanish plan", site.state.note(141).title);

		notesMenu(R.id.delete);
		// Deleting goes back to a reloaded list holding only the other note.
		NotesAdapter list = rows(NotesFragment.class, NotesAdapter.class, 1);
		assertEquals("Books for spring", list.getItem(0).name);
		assertNull(site.state.note(141));
		// The note's comments are deleted with it.
		assertTrue(site.state.commentsOnNote(141).isEmpty());
	}
}
