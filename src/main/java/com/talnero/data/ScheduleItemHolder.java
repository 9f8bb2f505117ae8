/*
 * Holds the title TextView of one schedule row so an adapter can reuse it.
 */
package com.talnero.data;

import android.widget.TextView;

public class ScheduleItemHolder {
    private TextView txtTitle;

    public TextView getTxtTitle() {
        return txtTitle;
    }

    public void setTxtTitle(TextView txtTitle) {
        this.txtTitle = txtTitle;
    }

}
