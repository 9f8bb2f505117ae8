/*
 * Holds the title button, count text and remove button of one lv_line_item row; LineViewAdapter
 * also stores the row's LineItem in both buttons' tags.
 */
package com.talnero.data;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class LineItemHolder {
    private Button txtTitle;
    private TextView txtCount;
    /**
     * Its click listener is attached once, when the row is inflated.
     */
    private ImageButton btnRemove;

    public Button getTxtTitle() {
        return txtTitle;
    }

    public void setTxtTitle(Button txtTitle) {
        this.txtTitle = txtTitle;
    }

    public TextView getTxtCount() {
        return txtCount;
    }

    public void setTxtCount(TextView txtCount) {
        this.txtCount = txtCount;
    }

    public ImageButton getBtnRemove() {
        return btnRemove;
    }

    public void setBtnRemove(ImageButton btnRemove) {
        this.btnRemove = btnRemove;
    }

}
