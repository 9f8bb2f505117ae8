/*
 * Holds the city-name TextView of one row so CityViewAdapter can reuse it when a row view is
 * recycled.
 */
package com.talnero.data;

import android.widget.TextView;

public class CityItemHolder {
    private TextView textName;

    public TextView getTextName() {
        return textName;
    }

    public void setTextName(TextView textName) {
        this.textName = textName;
    }
}
