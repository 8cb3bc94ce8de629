/*
 * Renders each Album as a row with a name, a formatted text block, a description, one large
 * thumbnail of the first photo and a horizontal strip of small images for the remaining photos.
 * All image sizes derive from one unit computed in the constructor: the thumbnail is two units
 * square and each strip image one unit square. Row views are recycled through a tag-stored holder,
 * so getView empties the strip and resets or reloads the thumbnail on every bind before filling
 * them again.
 */
package com.garvenia.ipadvanced.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvenia.ipadvanced.model.Album;
import com.garvenia.ipadvanced.model.Photo;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AlbumsAdapder extends ArrayAdapter<Album> {


    private LayoutInflater inflater;
    private final int itemWidthHeight;

    public AlbumsAdapder(Context activity, List<Album> albums) {
        super(activity, 0, albums);
        inflater = LayoutInflater.from(activity);
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.f, activity.getResources().getDisplayMetrics());
        // One sixth of the display width after removing 30 dp; e.g. width 1080 px at density 3
        // gives px 90 and (1080 - 90) / 6 = 165 px.
        itemWidthHeight = (int) ((width - px) / 6.f);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_albums, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
            holder.container = (LinearLayout) convertView.findViewById(R.id.photos);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            convertView.setTag(holder);
        }
        Album item = getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.name.setText(item.name);
        // Turn " | " separators, and bare ones at the ends, into line breaks
        while (item.text.contains("|")) {
            // Each pass replaces one "|" plus at most one space on each side, so the loop always
            // ends; the result is written back into the Album, so later binds of the same item
            // find no "|" and skip the loop.
            item.text = item.text.replaceFirst(" ?\\| ?", "<br>");
        }
        holder.text.setText(Html.fromHtml(item.text));
        holder.description.setText(item.description);
        // Drops strip images added for whatever album this recycled row showed last.
        holder.container.removeAllViews();
        if (item.photos.size() > 0) {
            // Thumbnail size is set through the existing layout params only here, so a row showing
            // an empty album keeps the size it had before.
            holder.thumb.getLayoutParams().height = 2 * itemWidthHeight;
            holder.thumb.getLayoutParams().width = 2 * itemWidthHeight;
            Picasso.with(getContext()).load(item.photos.get(0).getUrlForSize(Photo.SIZE_180)).into(holder.thumb);
            // The photo at index 0 is the thumbnail, so the loop starts at 1; with a single photo
            // the strip stays empty but still gets its height.
            holder.container.getLayoutParams().height = itemWidthHeight;
            for (int i = 1; i < item.photos.size(); i++) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.container.addView(image, itemWidthHeight, itemWidthHeight);
                Picasso.with(getContext()).load(item.photos.get(i).getUrlForSize(Photo.SIZE_180)).into(image);
            }
        } else {
            // an empty album keeps no thumbnail of the album the row showed before
            Picasso.with(getContext()).cancelRequest(holder.thumb);
            holder.thumb.setImageDrawable(null);
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView thumb;
        TextView description;
        TextView text;
        TextView name;
        LinearLayout container;
    }
}
