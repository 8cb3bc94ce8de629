/*
 * Binds Note objects to list rows by inflating list_item_note and keeping its three text views in
 * a holder stored as the row's tag, so recycled rows skip the view lookups.
 */
package com.garvenia.ipadvanced.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvenia.ipadvanced.model.Note;
import com.garvenia.ipadvanced.ui.fragment.NotesFragment;
import com.lopei_soft.advancedip.R;

import java.util.List;

/**
 * Rows of notes: title, time and comment count. The row views take no clicks, so the list's
 * item click opens the note.
 */
public class NotesAdapter extends ArrayAdapter<Note> {

	/**
	 * Created once from the adapter's context and reused for each row.
	 */
	private final LayoutInflater inflater;

	public NotesAdapter(Context context, int textViewResourceId, List<Note> objects, NotesFragment fragment) {
		super(context, textViewResourceId, objects);
		inflater = LayoutInflater.from(context);
	}

	private class ViewHolder {
		TextView name;
		TextView time;
		TextView comments;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView was inflated here earlier, so it already carries the holder read
		// below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_note, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.comments = (TextView) convertView.findViewById(R.id.comments);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		Note note = getItem(position);
		// Every field is set on each bind, so a recycled row shows nothing left from the note it
		// showed before.
		holder.name.setText(note.name);
		holder.time.setText(note.time);
		holder.comments.setText(note.comments);
		return convertView;
	}
}
