/*
 * Lists notes, either the signed-in user's or, after setUserId, another user's. onActivityCreated
 * fetches the list page, parses it into a new adapter, and repeats this only on first display or
 * when needToReload is set. Tapping a row opens a NoteFullFragment for that note, linked back to
 * this fragment so it can set needToReload after an edit or a deletion.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garvenia.ipadvanced.controller.parsers.NotesParser;
import com.garvenia.ipadvanced.model.Note;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.adapter.NotesAdapter;
import com.lopei_soft.advancedip.R;

import java.util.List;

public class NotesFragment extends BaseFragment {

	private View view;

	private ListView list;

	private NotesAdapter adapter;

	/**
	 * Set by NoteFullFragment after changes; the next onActivityCreated refetches and clears it.
	 */
	public boolean needToReload = false;

	private String userId;

	private String userName;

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
		this.view = inflater.inflate(R.layout.fragment_notes, container, false);
		this.list = (ListView) this.view.findViewById(R.id.searchListView);
		this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
				NoteFullFragment fragment = new NoteFullFragment();
				fragment.setFragment(NotesFragment.this);
				// The list has no header rows, so the row position maps directly to the adapter
				// index.
				fragment.setNote(NotesFragment.this.adapter.getItem(i));
				NotesFragment.this.activity.replaceFragment(fragment);
			}
		});
		return this.view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity.setPageTitle(R.string.notes);
		// The new-note menu is offered only when no user name is set, that is, for one's own
		// notes.
		if (TextUtils.isEmpty(this.userName)) {
			this.activity.setRightMenuState(MainActivity.RightMenuState.NOTES_NEW);
		}
		if (this.adapter == null || this.needToReload) {
			// The flag is cleared before the request is sent, so a failed fetch does not trigger
			// another reload.
			this.needToReload = false;
			// The uid query is added only for a non-empty user id; otherwise the default list page
			// is fetched.
			this.activity.getHTML("https://www.interpals.net/notes.php" + (TextUtils.isEmpty(this.userId) ? "" : "?uid=" + this.userId), null, new MainActivity.OnHTMLRetrivedListener() {

				@Override
				public void onReceived(String html, String url) {
					List<Note> list = NotesParser.parse(html);
					NotesFragment.this.adapter = new NotesAdapter(NotesFragment.this.activity, 0, list, NotesFragment.this);
					NotesFragment.this.list.setAdapter(NotesFragment.this.adapter);
				}
			});
		}
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;

	}
}
