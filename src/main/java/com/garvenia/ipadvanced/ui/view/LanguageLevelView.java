/*
 * Builds a row for one language: a flag image, the language name, and a level bar image whose
 * address is formed from the language's level value; both images load through Picasso.
 */
package com.garvenia.ipadvanced.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvenia.ipadvanced.model.Language;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;

public class LanguageLevelView extends LinearLayout {
    private final Language language;

    public LanguageLevelView(Context context, Language language) {
        super(context);
        this.language = language;
        init();
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_language, this);

        ImageView flag = (ImageView) findViewById(R.id.flag);
        // Picasso loads asynchronously, so the flag appears after init returns.
        Picasso.with(getContext()).load(language.flagUrl).into(flag);

        TextView name = (TextView) findViewById(R.id.name);
        name.setText(language.name);

        ImageView level = (ImageView) findViewById(R.id.level);

        // The level's string form is substituted for %s to name the image file.
        Picasso.with(getContext())
                .load(String.format("http://eu.ipstatic.net/images/lang_bars/%s.png", language.level))
                .into(level);
    }
}
