/*
 * Holds the views of one lv_contact_row row so ContactRowAdapter finds them once per inflated
 * view.
 */
package com.talnero.data;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 聊天联系人列表适配器的内部实体类
 */
public class ContactRowHolder {
    /**
     * While a head image loads, the referenced ImageView carries the image address as its tag,
     * which the adapter uses to match late images to rows.
     */
    private ImageView headImage;
    private ImageButton buttonAdd;
    private TextView contactName;
    /**
     * Shows the contact type string of a ContactRow.
     */
    private TextView contactType;

    public ImageView getHeadImage() {
        return headImage;
    }

    public void setHeadImage(ImageView headImage) {
        this.headImage = headImage;
    }

    public ImageButton getButtonAdd() {
        return buttonAdd;
    }

    public void setButtonAdd(ImageButton buttonAdd) {
        this.buttonAdd = buttonAdd;
    }

    public TextView getContactName() {
        return contactName;
    }

    public void setContactName(TextView contactName) {
        this.contactName = contactName;
    }

    public TextView getContactType() {
        return contactType;
    }

    public void setContactType(TextView contactType) {
        this.contactType = contactType;
    }
}
