/*
 * Binds a list of Photo objects to grid cells. Each cell is inflated once, and its child views are
 * cached in a holder stored as the view's tag. Every bind loads the photo's 180-size URL through
 * Picasso, shows the photo's new-comment text, and gives the cell a minimum width and height of a
 * third of the display width, which the constructor computes once.
 */
package com.garvenia.ipadvanced.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvenia.ipadvanced.model.Photo;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AlbumAdapter extends ArrayAdapter<Photo> {

    private final LayoutInflater inflater;
    /**
     * Cell side in pixels, a third of the display width; e.g. 1080 px gives 360, and integer
     * division drops the remainder, so 1000 gives 333.
     */
    private final int itemWidthHeight;

    public AlbumAdapter(Context context, int resource, List<Photo> objects) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        itemWidthHeight = width / 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_album, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.imageView);
            holder.comments = (TextView) convertView.findViewById(R.id.newComments);
            convertView.setTag(holder);
        }
        // Reached for fresh and recycled views alike, so every field below is set again for each
        // position.
        Photo item = getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        Picasso.with(getContext()).load(item.getUrlForSize(Photo.SIZE_180)).into(holder.image);
        if (!TextUtils.isEmpty(item.getNewComments())) {
            holder.comments.setText(item.getNewComments());
        } else {
            // Cleared explicitly so a recycled cell does not keep the text of the photo it showed
            // before.
            holder.comments.setText("");
        }
        convertView.setMinimumHeight(itemWidthHeight);
        convertView.setMinimumWidth(itemWidthHeight);
        return convertView;
    }

    private class ViewHolder {
        ImageView image;
        public TextView comments;
    }
}
