/*
 * Fills a horizontal gallery with square photo thumbnails, each one fifth of the display width.
 * The constructor sizes the gallery view itself from the photo count, and getView loads each
 * photo's 180 size URL through Picasso, scaling it to the same square side before display.
 */
package com.garvenia.ipadvanced.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.devsmart.android.ui.HorizontalListView;
import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

public class PhotoThumbAdapter extends ArrayAdapter<Photo> {
    private final MainActivity activity;
    private LayoutInflater inflater;
    private int itemWidthHeight;


    public PhotoThumbAdapter(MainActivity context, int textViewResourceId, List<Photo> objects, HorizontalListView listView) {
        super(context, textViewResourceId, objects);
        activity = context;
        inflater = LayoutInflater.from(context);
        //defining the screen width
        Display display = (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        int width = display.getWidth();
        //height width for one item of photo gallery
        itemWidthHeight = width / 5;
        //setting the specification for gallery
        if (objects.size() != 0) {
            listView.getLayoutParams().height = itemWidthHeight;
            // Five dp between items, in pixels, e.g. 15 at density 3. Up to four photos the
            // gallery is just wide enough: 3 photos at 216 give 3 × (216 + 15) = 693; five or more
            // fill the parent.
            float gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
            listView.getLayoutParams().width =
                    objects.size() > 4
                            ? FrameLayout.LayoutParams.MATCH_PARENT
                            : (int) (objects.size() * (itemWidthHeight + gap));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_photo_thumb, parent, false);
            // Done only when a row is inflated, so each row view is registered as ignored by the
            // activity's sliding menu once, not on every reuse.
            activity.getSlidingMenu().addIgnoredView(convertView);
        }
        // loading photo in gallery
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        // scaling photo to the gallery item size
        Picasso.with(getContext()).load(getItem(position).getUrlForSize(Photo.SIZE_180)).transform(new Transformation() {
            @Override
            public Bitmap transform(Bitmap bitmap) {
                Bitmap tmp = Bitmap.createScaledBitmap(bitmap, itemWidthHeight, itemWidthHeight, false);

                // createScaledBitmap can return the source when sizes already match; the source is
                // recycled only when a new bitmap replaced it.
                if (tmp != bitmap) {
                    bitmap.recycle();
                }

                return tmp;
            }


            @Override
            public String key() {
                return "";
            }
        }).into(imageView);
        // sizing gallery item
        imageView.getLayoutParams().height = itemWidthHeight;
        imageView.getLayoutParams().width = itemWidthHeight;
        return convertView;
    }
}
