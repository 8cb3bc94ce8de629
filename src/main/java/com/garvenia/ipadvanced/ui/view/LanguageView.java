/*
 * Shows one removable language picker built on the country picker layout, reusing its spinner and
 * remove button ids. Spinner entries come from a names array with a placeholder first, while codes
 * come from a separate codes array matched by index.
 */
package com.garvenia.ipadvanced.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lopei_soft.advancedip.R;

import java.util.ArrayList;
import java.util.Arrays;

public class LanguageView extends LinearLayout {
    private ArrayList<String> languageNames;
    private String[] languageCodes;
    private Spinner language;
    private View remove;

    public LanguageView(Context context) {
        super(context);
        init();
    }

    private void init(){
        inflate(getContext(), R.layout.view_country, this);
        languageCodes = getContext().getResources().getStringArray(R.array.languages);
        // Copied into an ArrayList because Arrays.asList is fixed-size, and the placeholder insert
        // below would throw on it.
        languageNames = new ArrayList<String>(Arrays.asList(getContext().getResources().getStringArray(R.array.languageNames)));

        language = (Spinner) findViewById(R.id.country);
        languageNames.add(0, "Choose Language");
        language.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.list_item_spinner, R.id.textView, languageNames));

        remove = findViewById(R.id.imageButton);

        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) getParent();
                parent.removeView(LanguageView.this);
            }
        });

    }
    public String getSelectedLanguageCode(){
        // Position 0 returns "---"; position 2 returns languageCodes[1].
        return language.getSelectedItemPosition() == 0 ? "---" : languageCodes[language.getSelectedItemPosition() - 1];
    }
    public void setSelection(String code){
        // Position 0 holds the "Choose Language" placeholder
        language.setSelection(Arrays.asList(languageCodes).indexOf(code)+1);
    }

    /**
     * Hands out the spinner itself, so callers can work on it directly.
     */
    public Spinner getLanguage() {
        return language;
    }
}
