/*
 * Shows Comment objects with the author's name colored by sex, age text, time, message, photo and
 * an optional flag; tapping a row's user button opens that author's profile through the fragment's
 * activity. The superclass is built without the list, so getCount and getItem read the items field
 * instead. addAll appends to that field directly, skipping entries already present by equals, then
 * refreshes the adapter and the ListView passed to the constructor.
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

import com.garvenia.ipadvanced.model.Comment;
import com.garvenia.ipadvanced.model.Profile;
import com.garvenia.ipadvanced.ui.fragment.BaseFragment;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.List;

public class CommentsAdapter extends ArrayAdapter<Comment> {

    private final LayoutInflater inflater;
    private final int MALE_TEXT_COLOR = Color.parseColor("#006AC7");
    private final int FEMALE_TEXT_COLOR = Color.parseColor("#E843E8");
    private List<Comment> items;
    private BaseFragment fragment;
    private ListView list;

    public CommentsAdapter(Context context, BaseFragment fragment, int resource, List<Comment> objects, ListView list) {
        // No list goes to the superclass, so its own storage stays empty and all reads go through
        // the overrides below.
        super(context, resource);
        this.list = list;
        items = objects;
        inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Comment getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled view without a holder tag is treated as unusable and replaced by a fresh one.
        if (convertView == null || convertView.getTag() == null) {
            // Inflated with a null parent, so the root layout parameters from the XML are not
            // applied.
            convertView = inflater.inflate(R.layout.list_item_comments, null);
            holder = new ViewHolder();

            holder.ago = (TextView) convertView.findViewById(R.id.ago);
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.flag = (ImageView) convertView.findViewById(R.id.flag);
            holder.userName = (TextView) convertView.findViewById(R.id.userName);
            holder.locationAge = (TextView) convertView.findViewById(R.id.locationAge);
            holder.message = (TextView) convertView.findViewById(R.id.message);

            convertView.setTag(holder);
        }
        // Still null here only when a recycled view was kept, in which case its tag supplies the
        // holder.
        if (holder == null) {
            holder = (ViewHolder) convertView.getTag();
        }
        final Comment item = getItem(position);

        holder.ago.setText(item.ago);
        holder.locationAge.setText(item.age);
        holder.message.setText(item.message);
        holder.userName.setText(item.userName);
        holder.userName.setTextColor(item.userSex == Profile.Sex.MALE ? MALE_TEXT_COLOR : FEMALE_TEXT_COLOR);
        Picasso.with(getContext()).load(item.photoUrl).placeholder(R.drawable.profile_placeholder).into(holder.photo);
        if(!TextUtils.isEmpty(item.flagUrl)){
            Picasso.with(getContext()).load(item.flagUrl).into(holder.flag);
        }
        else{
            // Cleared when there is no flag URL so a recycled row does not keep the previous
            // author's flag.
            holder.flag.setImageDrawable(null);
        }
        // Looked up on every bind since the holder does not cache the user button; the listener
        // captures this comment's user.
        convertView.findViewById(R.id.userButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.activity.showProfile(item.userName, item.userId);
            }
        });
        return convertView;
    }

    @Override
    public void addAll(Collection<? extends Comment> collection) {
        boolean isModified = false;
        for (Comment m : collection) {
            if (!items.contains(m)) {
                items.add(m);
                isModified = true;
            }
        }
        if (isModified) {
            notifyDataSetChanged();
            // Makes the ListView rebuild its visible rows in addition to the data-changed
            // notification.
            list.invalidateViews();
        }
    }

    public List<Comment> getItems() {
        return items;
    }

    private class ViewHolder {
        TextView ago;
        TextView locationAge;
        ImageView photo;
        ImageView flag;
        TextView userName;
        TextView message;
    }
}
