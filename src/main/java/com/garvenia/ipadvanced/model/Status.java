/*
 * Joins a status text and its update time on a newline, stripping "- "; a null update time yields
 * "".
 */
package com.garvenia.ipadvanced.model;

public class Status {
    public String statusText;
    public String updated;

    public String toString() {
        String text = "";
        try {
            text = statusText + "\n" + updated.replace("- ", "");
        } catch (Exception ex) {

        }
        return text;
    }
}
