/*
 * One-method callback interface; toggle() takes no arguments and returns nothing.
 */
package com.garvenia.ipadvanced.controller.parsers;

public interface HeaderToggle {
    public void toggle();
}
