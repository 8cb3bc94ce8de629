/*
 * Shows one note, with its HTML body in a WebView header above a list of comments and a box for
 * adding a comment. setNote must be called before display; onActivityCreated fetches the note
 * page, and onPageLoaded parses the comments, the note, its body HTML and the comment form's ids,
 * then builds the adapter. Posting a comment sends those form ids and feeds the reply page back
 * through onPageLoaded. The owner gets an edit and delete menu. Changes are reported to the
 * NotesFragment given by setFragment, through its needToReload flag.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garvenia.ipadvanced.controller.parsers.CommentsParser;
import com.garvenia.ipadvanced.controller.parsers.NotesParser;
import com.garvenia.ipadvanced.model.Note;
import com.garvenia.ipadvanced.model.NoteComment;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.adapter.NotesCommentsAdapter;
import com.lopei_soft.advancedip.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class NoteFullFragment extends BaseFragment {

	private View view;

	private ListView listView;

	private Note note;

	private NotesCommentsAdapter adapter;

	private EditText commentText;

	private Button sendButton;

	/**
	 * Hidden values from the comment form, read by parseForm; every comment post sends them back.
	 */
	private String noteId;

	private String ownerId;

	private WebView header;

	private String noteHtml;

	private NotesFragment fragment;

	private String userId = null;

	/**
	 * Public so another fragment can request a refresh; the next onActivityCreated then refetches
	 * and passes the flag on to the list fragment.
	 */
	public boolean needToReload = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (this.view != null) {
			try {
				if (this.view.getParent() != null)
					removeFromParent(this.view);
				return this.view;
			} catch (Exception e) {
			}
		}
		this.view = inflater.inflate(R.layout.fragment_note_full, container, false);
		this.listView = (ListView) this.view.findViewById(R.id.searchListView);
		this.commentText = (EditText) this.view.findViewById(R.id.commentText);
		this.sendButton = (Button) this.view.findViewById(R.id.sendButton);
		return this.view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity.setTitle(this.note.name);
		createRightMenu();
		// Fetches only on first display or when a refresh was requested.
		if (this.adapter == null || this.needToReload) {
			try {
				this.activity.getHTML(this.note.url, null, new MainActivity.OnHTMLRetrivedListener() {

					@Override
					public void onReceived(String html, String url) {
						// The old adapter and header are removed first, so onPageLoaded sees no
						// header views and builds a new one with the fresh body HTML.
						NoteFullFragment.this.listView.setAdapter(null);
						if (NoteFullFragment.this.header != null) {
							NoteFullFragment.this.listView.removeHeaderView(NoteFullFragment.this.header);
						}
						onPageLoaded(html);
					}

				}, true);
			} catch (Exception e) {
				Toast.makeText(this.activity, this.activity.getString(R.string.error_loading_note), Toast.LENGTH_LONG).show();
			}
		}
		// The flag is passed to the list and cleared as soon as the request is issued, before the
		// page arrives.
		if (this.needToReload) {
			if (this.fragment != null) {
				this.fragment.needToReload = true;
			}
			this.needToReload = false;
		}
	}

	private void onPageLoaded(String html) {
		List<NoteComment> list = CommentsParser.parseNotesComments(html, this.activity);
		List<Note> notes = NotesParser.parse(html);
		if (notes.isEmpty()) { // the note was deleted meanwhile
			Toast.makeText(this.activity, R.string.error_loading_note, Toast.LENGTH_SHORT).show();
			return;
		}
		// The parsed note replaces the one passed in, so the title and later edits use the
		// server's data.
		this.note = notes.get(0);
		this.activity.setTitle(this.note.name);
		this.noteHtml = CommentsParser.getNoteHtml(html);
		// The header is built only when the list has none; after a comment post the existing
		// header and its body stay as they are.
		if (this.listView.getHeaderViewsCount() == 0) {
			setupHeader();
		}
		try {
			// If no comment form is found, parseForm throws, and the catch leaves the previous
			// adapter in place with a toast.
			parseForm(html);
			this.adapter = new NotesCommentsAdapter(this.activity, this, 0, list, this.listView);
			this.listView.setAdapter(this.adapter);
		} catch (Exception e) {
			Toast.makeText(this.activity, R.string.error_loading_note, Toast.LENGTH_SHORT).show();
		}
	}

	private void parseForm(String html) {
		// This relies on element order: the first element whose class is exactly cmtForm, then its
		// second child as the note id and its third child as the owner id.
		Element e = Jsoup.parse(html).getElementsByAttributeValue("class", "cmtForm").get(0);
		this.noteId = e.child(1).val();
		this.ownerId = e.child(2).val();
	}

	@SuppressWarnings("deprecation")
	private void setupHeader() {
		this.header = new WebView(this.activity);
		this.header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		// The header starts invisible and becomes visible only after its page has finished
		// loading; 0xDD in the colour is the alpha, so the background is mostly opaque white.
		this.header.setMinimumHeight(50);
		this.header.setVisibility(View.INVISIBLE);
		this.header.setBackgroundColor(0xDDFFFFFF);
		this.header.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				NoteFullFragment.this.header.setBackgroundColor(0xDDFFFFFF);
				// Posting with zero delay defers the visibility change until after the current
				// callback returns.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						NoteFullFragment.this.header.setVisibility(View.VISIBLE);
					}
				}, 0L);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String finalUrl;
				// Redirect links are unwrapped: 22 is the length of url_redirect.php?href=, and
				// the rest is URL-decoded, so href=a%2Fb yields a/b.
				if (url.contains("url_redirect.php?href=")) {
					finalUrl = URLDecoder.decode(url.substring(url.indexOf("url_redirect.php?href=") + 22));
				} else {
					finalUrl = url;
				}
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(finalUrl));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// no app opens this link
				}
				// Returning true keeps the WebView from navigating itself; every link goes to an
				// external app, or nowhere if none handles it.
				return true;
			}
		});
		// The base URL lets relative links and images in the note body resolve against the site.
		this.header.loadDataWithBaseURL("https://www.interpals.net", this.noteHtml, "text/html", "utf-8", "");
		this.listView.addHeaderView(this.header);
		this.sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String commentText = NoteFullFragment.this.commentText.getText().toString();
				// The box is cleared and the keyboard hidden before the request is sent.
				NoteFullFragment.this.commentText.setText("");
				InputMethodManager imm = (InputMethodManager) NoteFullFragment.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(NoteFullFragment.this.commentText.getWindowToken(), 0);
				ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				pairs.add(new BasicNameValuePair("todo", "add_comment"));
				pairs.add(new BasicNameValuePair("note_id", NoteFullFragment.this.noteId));
				pairs.add(new BasicNameValuePair("owner_id", NoteFullFragment.this.ownerId));
				pairs.add(new BasicNameValuePair("message", commentText));
				NoteFullFragment.this.activity.getHTML("https://www.interpals.net/notes.php", pairs, new MainActivity.OnHTMLRetrivedListener() {
					@Override
					public void onReceived(String html, String url) {
						Toast.makeText(NoteFullFragment.this.activity, NoteFullFragment.this.getString(R.string.done), Toast.LENGTH_SHORT).show();
						// The reply page is treated as the note page, so the comments are reparsed
						// and the list rebuilt while the header is kept.
						onPageLoaded(html);
					}
				});
			}
		});
	}

	public void setNote(Note note) {
		this.note = note;
	}

	public void setFragment(NotesFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Marks the right menu as note editing and stores a focusable popup with wrap-content size in
	 * the activity's notesMenu, which the edit and delete handlers dismiss.
	 */
	public void setupRightMenu(View menuView) {
		this.activity.setRightMenuState(MainActivity.RightMenuState.NOTES_EDIT);
		this.activity.notesMenu = new PopupWindow(this.activity);
		this.activity.notesMenu.setContentView(menuView);
		this.activity.notesMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.activity.notesMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.activity.notesMenu.setFocusable(true);
	}

	private void createRightMenu() {
		// Only the note's owner gets edit and delete; anyone else gets no right menu.
		if (this.note.isOwner) {
			View menuView = LayoutInflater.from(this.activity).inflate(R.layout.right_popup_menu_notes, null);
			TextView edit = (TextView) menuView.findViewById(R.id.edit);
			TextView delete = (TextView) menuView.findViewById(R.id.delete);
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NoteFullFragment.this.activity.notesMenu.dismiss();
					EditNoteFragment editNoteFragment = new EditNoteFragment();
					editNoteFragment.setNote(NoteFullFragment.this.note);
					// The editor gets this fragment so it can set needToReload on it.
					editNoteFragment.setFragment(NoteFullFragment.this);
					NoteFullFragment.this.activity.replaceFragment(editNoteFragment);
				}
			});
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletion requests the note's delete URL; when the reply arrives, the menu
					// closes, the list is flagged for reload and the screen goes back.
					NoteFullFragment.this.activity.getHTML(NoteFullFragment.this.note.deleteUrl, null, new MainActivity.OnHTMLRetrivedListener() {
						@Override
						public void onReceived(String html, String url) {
							NoteFullFragment.this.activity.notesMenu.dismiss();
							// Going back returns to the list, which then reloads.
							NoteFullFragment.this.fragment.needToReload = true;
							Toast.makeText(NoteFullFragment.this.activity, NoteFullFragment.this.getString(R.string.done), Toast.LENGTH_SHORT).show();
							NoteFullFragment.this.activity.onBackPressed();
						}
					});
				}
			});
			setupRightMenu(menuView);
		} else {
			this.activity.setRightMenuState(MainActivity.RightMenuState.NONE);
		}
	}

}
