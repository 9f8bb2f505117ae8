/*
 * Binds ChatMsgEntity rows to list items and uses two view types, so recycled views never mix the
 * left and right layouts. Each row shows the time and the head image; when no resource id is set,
 * a server head image loads asynchronously. A six-character prefix in the message text decides
 * between plain text and a clickable media placeholder.
 */
package com.talnero.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnero.driver.R;
import com.talnero.util.AsyncImageLoader;

import java.util.List;

/**
 * 聊天记录列表适配器: 收到的消息在左, 本人发出的在右; 图片、语音、视频消息的内容可点击
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	private List<ChatMsgEntity> list;
	private LayoutInflater mInflater;
	private View.OnClickListener onContentClick;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> list, ListView listView,
			View.OnClickListener onContentClick) {
		this.list = list;
		this.onContentClick = onContentClick;
		mInflater = LayoutInflater.from(context);
	}

	public List<ChatMsgEntity> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is received and 1 is sent. This must match the layout choice in getView, because
		// the list only hands back a recycled view of the same type.
		return list.get(position).getMsgType() ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsgEntity entity = list.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(entity.getMsgType() ? R.layout.chatting_item_msg_text_left
					: R.layout.chatting_item_msg_text_right, null);
		}
		((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(entity.getDate());
		// Stores the entity as the tag of rl_content, so code holding that view can get back to
		// the message.
		convertView.findViewById(R.id.rl_content).setTag(entity);
		final ImageView head = (ImageView) convertView.findViewById(R.id.iv_userhead);
		// The launcher icon is set first, so a recycled row does not keep the previous head image
		// while a download runs.
		head.setImageResource(entity.getHeadImg() != 0 ? entity.getHeadImg() : R.drawable.ic_launcher);
		if (entity.getHeadImg() == 0 && entity.getHeadImageFile() != null) {
			Drawable d = asyncImageLoader.loadDrawable(Config.WEB_HOST + "//" + entity.getHeadImageFile(),
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							head.setImageDrawable(imageDrawable);
						}
					});
			// A cached image comes back at once. Otherwise null is returned here and the callback
			// sets the image later.
			if (d != null)
				head.setImageDrawable(d);
		}
		TextView content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
		ProgressBar pbar = (ProgressBar) convertView.findViewById(R.id.pb_download);
		String text = entity.getText() == null ? "" : entity.getText();
		// Texts shorter than six characters get no type and are shown whole. For example,
		// "CHTTXThello" shows "hello" and "CHTVOC..." shows the voice placeholder.
		String type = text.length() >= 6 ? text.substring(0, 6) : "";
		if (type.equals("CHTPIC") || type.equals("CHTVOC") || type.equals("CHTVDO")) {
			content.setText(type.equals("CHTPIC") ? "[图片]" : type.equals("CHTVOC") ? "[语音]" : "[视频]");
			content.setOnClickListener(onContentClick);
			// Media rows keep the progress bar's space (INVISIBLE); text rows drop it (GONE).
			pbar.setVisibility(View.INVISIBLE);
		} else {
			content.setText(type.equals("CHTTXT") ? text.substring(6) : text);
			// Clearing the listener and clickability undoes a media row's setup when its view is
			// recycled for a text row.
			content.setOnClickListener(null);
			content.setClickable(false);
			pbar.setVisibility(View.GONE);
		}
		return convertView;
	}
}
