/*
 * Shows one removable country picker: a spinner of English country names built from a code array,
 * with a placeholder first entry, and a button that removes the whole view from its parent.
 * Callers read or set the choice as a country code, found by shifting the spinner position by one.
 */
package com.garvenia.ipadvanced.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lopei_soft.advancedip.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class CountryView extends LinearLayout {
    private ArrayList<String> countryNames;
    private String[] countryCodes;
    private Spinner country;
    private View remove;

    public CountryView(Context context) {
        super(context);
        init();
    }
    public CountryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    private void init(){
        inflate(getContext(), R.layout.view_country, this);
        countryNames = new ArrayList<String>();
        countryCodes = getContext().getResources().getStringArray(R.array.countries);
        // Names are added in the same order as the codes, so after the placeholder is inserted,
        // spinner position p maps to countryCodes[p - 1].
        for(String iso : countryCodes){
            Locale l = new Locale("", iso);
            countryNames.add(l.getDisplayCountry(Locale.US));
        }
        country = (Spinner) findViewById(R.id.country);
        countryNames.add(0, "Choose Country");
        country.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.list_item_spinner, R.id.textView, countryNames));

        remove = findViewById(R.id.imageButton);

        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) getParent();
                // The view must still be attached to a ViewGroup here, since getParent is cast and
                // used directly.
                parent.removeView(CountryView.this);
            }
        });

    }
    public String getSelectedCountryCode(){
        // Position 0 yields "---"; position 3 yields countryCodes[2].
        return country.getSelectedItemPosition() == 0 ? "---" : countryCodes[country.getSelectedItemPosition() - 1];
    }
    public void setSelection(String code){
        // An unknown code makes indexOf return -1, so the spinner goes to position 0.
        country.setSelection(Arrays.asList(countryCodes).indexOf(code)+1);
    }
}
