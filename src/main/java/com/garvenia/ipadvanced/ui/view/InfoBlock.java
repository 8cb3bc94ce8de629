/*
 * Renders one profile section: an HTML title over a vertical list of the views carried by a
 * ProfileInfoBlock, which the constructor inflates and fills in one pass.
 */
package com.garvenia.ipadvanced.ui.view;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvenia.ipadvanced.model.ProfileInfoBlock;
import com.lopei_soft.advancedip.R;

public class InfoBlock extends LinearLayout {

    public InfoBlock(Context context, ProfileInfoBlock block) {
        super(context);
        init();
        setBlock(block);
    }

    private TextView title;
    private LinearLayout data;
    private ProfileInfoBlock block;
    private void init(){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_info_block, this);

        title = (TextView) findViewById(R.id.title);
        data = (LinearLayout) findViewById(R.id.data);
    }
    /**
     * Appends the block's views to data without removing earlier ones, so each call adds more
     * rows; each view must not already have a parent, because addView throws otherwise.
     */
    public void setBlock(ProfileInfoBlock block){
        this.block = block;
        title.setText(Html.fromHtml(block.title));
        for(int i = 0; i < block.profileInfo.size();i++){
            // WebViews keep default layout params, and both they and this block get a 500 minimum
            // height; other views fill the width and wrap their height.
            if(block.profileInfo.get(i) instanceof WebView){
                data.addView(block.profileInfo.get(i));
                block.profileInfo.get(i).setMinimumHeight(500);
                this.setMinimumHeight(500);
            }
            else data.addView(block.profileInfo.get(i), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        }
    }
}
