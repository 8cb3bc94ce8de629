/*
 * Creates a new note or edits an existing one. When a note is set before display, the fragment
 * loads that note's edit page, fills the title, body and two access spinners from its form fields,
 * and remembers the note id. With an id, saving posts modify_note along with that id; without one,
 * it posts add_note. After saving, it either flags the NoteFullFragment given through setFragment
 * for reload and goes back, or, with none set, builds a NoteFullFragment from the first note
 * parsed from the reply and opens it.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.garvenia.ipadvanced.controller.parsers.NotesParser;
import com.garvenia.ipadvanced.model.Note;
import com.garvenia.ipadvanced.ui.activity.MainActivity.OnHTMLRetrivedListener;
import com.lopei_soft.advancedip.R;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class EditNoteFragment extends BaseFragment {

	private View view;
	private Note note;
	private NoteFullFragment fragment;
	private EditText title, body;
	private Spinner visibleTo, commentsBy;
	private Button save;
	private String noteId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A kept view is detached and reused, so typed text and the loaded spinner choices
		// survive.
		if (view != null) {
			try {
				if (view.getParent() != null) {
					removeFromParent(view);
				}
				return view;
			} catch (Exception e) {
			}
		}
		view = inflater.inflate(R.layout.fragment_edit_note, container, false);

		title = (EditText) view.findViewById(R.id.title);
		body = (EditText) view.findViewById(R.id.body);

		visibleTo = (Spinner) view.findViewById(R.id.visibleto);
		commentsBy = (Spinner) view.findViewById(R.id.commentsBy);

		save = (Button) view.findViewById(R.id.save);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no note, the fields start blank and noteId stays null, so saving posts add_note.
		// Once the note is loaded (noteId set), a return to the kept view keeps the typed text.
		if (note != null && noteId == null) {
			activity.getHTML(note.editUrl, null, new OnHTMLRetrivedListener() {
				@Override
				public void onReceived(String html, String url) {
					Document document = Jsoup.parse(html);
					// Each form field is taken as the first element whose name attribute matches.
					Element title = document.getElementsByAttributeValue("name",
							"subject").get(0);
					Element body = document.getElementsByAttributeValue("name",
							"msg").get(0);
					Element viewed = document.getElementById("view_acl");
					Element commented = document.getElementById("comment_acl");
					EditNoteFragment.this.title.setText(title.val());
					EditNoteFragment.this.body.setText(body.val());
					// The selected view_acl value is used directly as the spinner position, while
					// comment_acl's value is shifted down by one. Save reverses both shifts, so a
					// selected comment value of 2 shows position 1 and is posted back as 2.
					visibleTo.setSelection(Integer.parseInt(viewed
							.getElementsByAttribute("selected").get(0).val()));
					commentsBy
							.setSelection(Integer.parseInt(commented
									.getElementsByAttribute("selected").get(0)
									.val()) - 1);

					// noteId is set only after every field is filled, and it switches the save
					// from adding to modifying.
					noteId = document.getElementsByAttributeValue("name",
							"note_id").get(0).val();
				}
			});
		}

		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				if (!TextUtils.isEmpty(noteId)) {
					params.add(new BasicNameValuePair("todo", "modify_note"));
				} else {
					params.add(new BasicNameValuePair("todo", "add_note"));
				}
				if (!TextUtils.isEmpty(noteId)) {
					params.add(new BasicNameValuePair("note_id", noteId));
				}
				params.add(new BasicNameValuePair("subject", title.getText()
						.toString()));
				params.add(new BasicNameValuePair("msg", body.getText()
						.toString()));
				params.add(new BasicNameValuePair("view_acl", ""
						+ visibleTo.getSelectedItemPosition()));
				params.add(new BasicNameValuePair("comment_acl", ""
						+ (commentsBy.getSelectedItemPosition() + 1)));
				activity.getHTML("https://www.interpals.net/notes.php", params,
						new OnHTMLRetrivedListener() {
							@Override
							public void onReceived(String html, String url) {
								// When the editor was opened from a note's full view, that view is
								// flagged to reload and the back press returns to it.
								if (fragment != null) {
									fragment.needToReload = true;
									activity.onBackPressed();
								} else {
									fragment = new NoteFullFragment();
									// Otherwise the first note parsed from the reply becomes the
									// new full view, marked as owned and named from the title
									// field.
									Note note = NotesParser.parse(html).get(0);
									note.isOwner = true;
									note.name = title.getText().toString();
									fragment.setNote(note);
									fragment.needToReload = true;
									// The back press comes first and leaves this editor.
									// currentFragment is read afterwards, so it is the screen that
									// the back press returned to, and that screen is handed to the
									// new full view before the view replaces it.
									activity.onBackPressed();
									fragment.setFragment((NotesFragment) activity.currentFragment);
									activity.replaceFragment(fragment);
								}
							}
						});
			}
		});
	}

	/**
	 * Set this before display to edit that note; without it, saving creates a new note.
	 */
	public void setNote(Note note) {
		this.note = note;
	}

	/**
	 * This is the full view to flag for reload after a save; with none set, a new one is created
	 * from the save reply.
	 */
	public void setFragment(NoteFullFragment fragment) {
		this.fragment = fragment;
	}

}
