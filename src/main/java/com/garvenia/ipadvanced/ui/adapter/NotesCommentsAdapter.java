/*
 * Shows note comments in a ListView from a caller-supplied list that the adapter keeps by
 * reference and appends to. getCount and getItem read that list rather than ArrayAdapter's own
 * storage, and addAll appends only comments not already present before refreshing. getView
 * recycles rows through a tagged holder, fills text, name color and Picasso images, and wires a
 * button that opens the commenter's profile.
 */
package com.garvenia.ipadvanced.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenia.ipadvanced.model.NoteComment;
import com.garvenia.ipadvanced.model.Profile;
import com.garvenia.ipadvanced.ui.fragment.BaseFragment;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.List;

public class NotesCommentsAdapter extends ArrayAdapter<NoteComment> {

    private final int MALE_TEXT_COLOR = Color.parseColor("#006AC7");
    private final int FEMALE_TEXT_COLOR = Color.parseColor("#E843E8");

    private List<NoteComment> items;
    private final LayoutInflater inflater;
    private ListView list;
    private BaseFragment fragment;

    public NotesCommentsAdapter(Context context,BaseFragment fragment,int textViewResourceId, List<NoteComment> objects,ListView list) {
        // No objects go to the superclass, so its internal list stays empty; every count and
        // lookup must go through items via the overrides below.
        super(context, textViewResourceId);
        this.list = list;
        items = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragment = fragment;
    }


    @Override
    public int getCount() {

        return items.size();

    }

    @Override
    public NoteComment getItem(int position) {

        return items.get(position);

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // A recycled view without a holder tag is treated like no view and re-inflated, so the
        // cast from getTag below never sees null.
        if (convertView == null || convertView.getTag() == null) {

            convertView = inflater.inflate(R.layout.list_item_comments, null); //fill the container with layout
            holder = new ViewHolder();
            holder.ago = (TextView) convertView.findViewById(R.id.ago);
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.flag = (ImageView) convertView.findViewById(R.id.flag);
            holder.userName = (TextView) convertView.findViewById(R.id.userName);
            holder.locationAge = (TextView) convertView.findViewById(R.id.locationAge);
            holder.message = (TextView) convertView.findViewById(R.id.message);
            convertView.setTag(holder);
        }

        // Holder is still null only when convertView was reused, so it is taken from the tag set
        // when that row was first inflated.
        if (holder == null) {
            holder = (ViewHolder) convertView.getTag();
        }
        final NoteComment item = getItem(position);
        holder.ago.setText(item.ago);
        holder.locationAge.setText(item.getAge());
        holder.message.setText(item.getMessage());
        holder.userName.setText(item.getUserName());
        // Only MALE gets the blue; any other value, null included, gets the pink.
        holder.userName.setTextColor(item.getUserSex() == (Profile.Sex.MALE) ? MALE_TEXT_COLOR: FEMALE_TEXT_COLOR);
        Picasso.with(getContext()).load(item.photoUrl).placeholder(R.drawable.profile_placeholder).into(holder.photo); //show user photo
        if(!TextUtils.isEmpty(item.getFlagUrl())){
            Picasso.with(getContext()).load(item.getFlagUrl()).into(holder.flag);// show user location country
        }
        else {
            // Clearing the flag matters on reused rows, which would otherwise keep the previous
            // commenter's flag.
            holder.flag.setImageDrawable(null);
        }
        // The listener is replaced on every bind so the captured item matches the row's current
        // position; the profile is opened by user name with an empty second argument.
        convertView.findViewById(R.id.userButton).setOnClickListener(new View.OnClickListener() { //open the commenter's profile
            @Override
            public void onClick(View v) {
               fragment.activity.showProfile(item.getUserName(),"");
            }
        });
        return convertView;
    }

    @Override
    public void addAll(Collection<? extends NoteComment> collection) {
        // Duplicates are judged by NoteComment.equals via contains. For items [a, b] and input [b,
        // c], only c is appended; an empty input, or one holding only known comments, sends no
        // notification.
        boolean isModified = false;
        for (NoteComment m : collection) {
            if (!items.contains(m)) {
                items.add(m);
                isModified = true;
            }

        }
        if (isModified) {
            notifyDataSetChanged();
            list.invalidateViews();
        }
    }

    private class ViewHolder {
        ImageView photo;
        ImageView flag;
        TextView userName;
        TextView locationAge;
        TextView ago;
        TextView message;

    }
}
