/*
 * Holds the six views of one lv_contact_item row, so ContactViewAdapter looks them up once per
 * inflated view and reuses them when the row is recycled.
 */
package com.talnero.data;

import android.widget.ImageView;
import android.widget.TextView;

public class ContactItemHolder {
    private ImageView photo;
    private TextView title;
    private TextView lastMsg;
    private TextView pubtime;
    /**
     * Message-count badge; ContactViewAdapter shows it only when the count is above zero.
     */
    private TextView txtCount;
    /**
     * Status indicator, hidden by ContactViewAdapter when the contact's status is 0 and shown
     * otherwise.
     */
    private ImageView statusImg;

    public ImageView getPhoto() {
        return photo;
    }

    public void setPhoto(ImageView photo) {
        this.photo = photo;
    }

    public TextView getTitle() {
        return title;
    }

    public void setTitle(TextView title) {
        this.title = title;
    }

    public TextView getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(TextView lastMsg) {
        this.lastMsg = lastMsg;
    }

    public TextView getPubtime() {
        return pubtime;
    }

    public void setPubtime(TextView pubtime) {
        this.pubtime = pubtime;
    }

    public ImageView getStatusImg() {
        return statusImg;
    }

    public void setStatusImg(ImageView statusImg) {
        this.statusImg = statusImg;
    }

    public TextView getTxtCount() {
        return txtCount;
    }

    public void setTxtCount(TextView txtCount) {
        this.txtCount = txtCount;
    }

}
