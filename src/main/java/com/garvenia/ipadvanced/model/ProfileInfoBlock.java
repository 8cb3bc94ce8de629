/*
 * Pairs a block title with the views built to show its content.
 */
package com.garvenia.ipadvanced.model;

import android.view.View;

import java.util.List;

public class ProfileInfoBlock {
    public String title;
    public List<View> profileInfo;
}
