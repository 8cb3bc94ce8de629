/*
 * Shows a profile's wall messages with paging: the message list is kept by reference, and the
 * count adds one loading row while fewer messages are loaded than totalNumber. Binding that
 * loading row asks the ProfileFragment to load more, and addAll appends only new messages before
 * refreshing the ListView. Message rows reuse a tagged holder and open the author's profile on
 * tap.
 */
package com.garvenia.ipadvanced.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenia.ipadvanced.model.Profile;
import com.garvenia.ipadvanced.model.WallMessage;
import com.garvenia.ipadvanced.ui.fragment.ProfileFragment;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.List;

public class WallAdapter extends ArrayAdapter<WallMessage> {
    private final int MALE_TEXT_COLOR = Color.parseColor("#006AC7");
    private final int FEMALE_TEXT_COLOR = Color.parseColor("#E843E8");

    private List<WallMessage> items;
    private final LayoutInflater inflater;
    private int totalNumber;
    private ListView list;
    private ProfileFragment fragment;

    public WallAdapter(Context context,ProfileFragment profileFragment,int textViewResourceId, List<WallMessage> objects,ListView list) {
        // ArrayAdapter's own list stays empty; counts and lookups go through items only, via the
        // overrides.
        super(context, textViewResourceId);
        this.list = list;
        items = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); //Constant to retrieve LayoutInflater instance
        this.fragment = profileFragment;
    }


    /**
     * For 20 loaded of 50 this gives 21 rows, the last being the loading row; at 50 of 50 it gives
     * 50. totalNumber starts at 0, so no loading row appears until setTotalNumber is called.
     */
    @Override
    public int getCount() {
        //one extra row for the loading indicator while more messages remain
        return items.size() < totalNumber
                ? items.size() + 1
                : items.size();
    }

    /**
     * Valid only for positions below items.size(); the loading row has no message and getView
     * never asks for it.
     */
    @Override
    public WallMessage getItem(int position) {
        //getting message from the list by its position
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override //used to return a particular view(single item view) of listview according to position in list given by its id
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Any position past the messages is the loading row, handled in the else branch.
        if (position < items.size()
                && position >= 0) {

            ViewHolder holder = null;
            // Loading rows are inflated without a holder tag, so when one is recycled into a
            // message position this check inflates a proper message row instead of reading a null
            // tag.
            if (convertView == null || convertView.getTag() == null) {

                convertView = inflater.inflate(R.layout.list_item_wall, parent, false); //init the item layout
                holder = new ViewHolder();
                holder.ago = (TextView) convertView.findViewById(R.id.ago);
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                holder.flag = (ImageView) convertView.findViewById(R.id.flag);
                holder.onlineImage = (ImageView) convertView.findViewById(R.id.onlineImage);
                holder.userName = (TextView) convertView.findViewById(R.id.userName);
                holder.message = (TextView) convertView.findViewById(R.id.message);
                convertView.setTag(holder);
            }

            if (holder == null) {
                holder = (ViewHolder) convertView.getTag();
            }

            final WallMessage item = getItem(position);
            holder.ago.setText(item.ago);
            holder.message.setText(item.message);
            holder.userName.setText(item.userName);
            holder.userName.setTextColor(item.userSex == Profile.Sex.MALE ? MALE_TEXT_COLOR : FEMALE_TEXT_COLOR);
            holder.onlineImage.setImageResource(item.isOnline ? R.drawable.on : R.drawable.off); //online or offline image to define user's status
            Picasso.with(getContext()).load(item.photoUrl).placeholder(R.drawable.profile_placeholder).into(holder.photo); //show user photo
            // An empty or null flag URL clears the image so a reused row drops the previous
            // author's flag.
            if (!TextUtils.isEmpty(item.flagUrl)) {
                Picasso.with(getContext()).load(item.flagUrl).into(holder.flag); // show user location country
            } else {
                holder.flag.setImageDrawable(null);

            }
            convertView.setBackgroundColor(Color.parseColor("#ddffffff"));

            // Re-attached on every bind so the captured item belongs to the current position; the
            // profile is opened by name and user id.
            convertView.findViewById(R.id.userButton).setOnClickListener(new View.OnClickListener() { //open the author's profile
                @Override
                public void onClick(View v) {
                    fragment.activity.showProfile(item.userName, item.userId);
                }
            });

        } else {

            convertView = inflater.inflate(R.layout.view_loading, parent, false);
            Log.e("LOADWALL", "pos = " + position + " size = " + items.size());
            // Called each time the loading row is bound, which includes scrolling it back into
            // view.
            fragment.loadWall();
        }
        return convertView;
    }


    @Override
    public void addAll(Collection<? extends WallMessage> collection) {
        // Duplicates are judged by WallMessage.equals via contains; messages already present are
        // skipped, and nothing is refreshed unless at least one was appended.
        boolean isModified = false;
        for (WallMessage m : collection) {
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
        ImageView onlineImage;
        TextView userName;
        TextView ago;
        TextView message;

    }

    public int getTotalNumber() {
        return totalNumber;
    }

    //setting total number of wall messages
    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    /**
     * Returns the live list, so changes made through it change what the adapter shows after the
     * next notify.
     */
    public List<WallMessage> getItems() {
        return items;
    }


}
