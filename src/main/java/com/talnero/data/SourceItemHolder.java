/*
 * Holds seven view references for one list row (title, detail, head image, user, transport, time
 * and a contact button), so an adapter can fill a recycled row without looking the views up again.
 */
package com.talnero.data;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class SourceItemHolder {
	private TextView txtTitle;
	private TextView txtDetail;
	private ImageView imgHead;
	private TextView txtUser;
	private TextView txtTrans;
	private TextView txtTime;
	private ImageButton btnContact;

	public TextView getTxtTitle() {
		return txtTitle;
	}

	public void setTxtTitle(TextView txtTitle) {
		this.txtTitle = txtTitle;
	}

	public TextView getTxtDetail() {
		return txtDetail;
	}

	public void setTxtDetail(TextView txtDetail) {
		this.txtDetail = txtDetail;
	}

	public ImageView getImgHead() {
		return imgHead;
	}

	public void setImgHead(ImageView imgHead) {
		this.imgHead = imgHead;
	}

	public TextView getTxtUser() {
		return txtUser;
	}

	public void setTxtUser(TextView txtUser) {
		this.txtUser = txtUser;
	}

	public TextView getTxtTrans() {
		return txtTrans;
	}

	public void setTxtTrans(TextView txtTrans) {
		this.txtTrans = txtTrans;
	}

	public TextView getTxtTime() {
		return txtTime;
	}

	public void setTxtTime(TextView txtTime) {
		this.txtTime = txtTime;
	}

	public ImageButton getBtnContact() {
		return btnContact;
	}

	public void setBtnContact(ImageButton btnContact) {
		this.btnContact = btnContact;
	}

}
