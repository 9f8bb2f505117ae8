/*
 * Binds ContactItem chat-contact entries to lv_contact_item rows, each showing a photo, label,
 * last message, publish time, a status icon and an unread-count badge. setList must run before
 * rows are drawn because it obtains the LayoutInflater. Each row's views are looked up once and
 * kept in a ContactItemHolder tag. For contacts of type "user" that have a head file, the photo is
 * fetched through AsyncImageLoader. The ImageView is tagged with the image address so the callback
 * writes only to a view still showing that contact.
 */
package com.talnero.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnero.driver.R;
import com.talnero.util.AsyncImageLoader;

import java.util.List;

/**
 * 聊天联系人列表适配器
 */
public class ContactViewAdapter extends BaseAdapter {
    private List<ContactItem> list;
    private Context context;
    /**
     * Searched by tag when an image arrives, to find the row still waiting for it.
     */
    private ListView listView;
    private LayoutInflater mInflater;

    /**
     * A single loader shared by all rows of this adapter.
     */
    private AsyncImageLoader asyncImageLoader;

    public List<ContactItem> getList() {
        return list;
    }

    /**
     * Replaces the list and obtains the inflater; no redraw is triggered here.
     */
    public void setList(List<ContactItem> list) {
        this.list = list;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ContactViewAdapter(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;

        asyncImageLoader = new AsyncImageLoader();
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        if (list == null)
            return 0;
        else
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

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactItemHolder holder;
        // Inflation and view lookups happen only for a new view; recycled views bring their holder
        // in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lv_contact_item, null);
            // 获取布局文件中相应id的控件
            ImageView imgHead = (ImageView) convertView
                    .findViewById(R.id.contact_head);
            TextView txtTitle = (TextView) convertView
                    .findViewById(R.id.contact_title);
            TextView txtMsg = (TextView) convertView
                    .findViewById(R.id.contact_msg);
            TextView txtTime = (TextView) convertView
                    .findViewById(R.id.pub_time);
            ImageView imgBtnStatus = (ImageView) convertView
                    .findViewById(R.id.btn_contact);
            TextView txtCount = (TextView) convertView
                    .findViewById(R.id.msg_count);

            // 获取holder对应的某个属性
            holder = new ContactItemHolder();
            // 将获取到的布局资源对象交给holder管理
            holder.setPhoto(imgHead);
            holder.setStatusImg(imgBtnStatus);
            holder.setLastMsg(txtMsg);
            holder.setPubtime(txtTime);
            holder.setTitle(txtTitle);
            holder.setTxtCount(txtCount);

            // 将设置好的属性保存到缓存中
            convertView.setTag(holder);
        } else {
            // 将存储在convertView中的布局文件对象拿出来给holder
            holder = (ContactItemHolder) convertView.getTag();
        }
        ContactItem info = list.get(position);
        if (info != null) {
            // A photo resource id of 0 or less shows the placeholder unless a head loads below.
            if (info.getPhoto() > 0)
                holder.getPhoto().setImageResource(info.getPhoto());
            else
                holder.getPhoto().setImageResource(R.drawable.ic_launcher);
            holder.getTitle().setText(info.getLabel());
            holder.getLastMsg().setText(info.getLastMsg());
            holder.getPubtime().setText(info.getPubtime());
            // Any nonzero status shows the status icon; 0 hides it.
            if (info.getStatus() == 0) {
                holder.getStatusImg().setVisibility(View.GONE);
            } else {
                holder.getStatusImg().setVisibility(View.VISIBLE);
            }
            // For a count of 3 the badge reads "3"; 0 or a negative count hides it.
            if (info.getMsgCount() > 0) {
                holder.getTxtCount().setText("" + info.getMsgCount());
                holder.getTxtCount().setVisibility(View.VISIBLE);
            } else {
                holder.getTxtCount().setVisibility(View.GONE);
            }
            // Only contacts whose type is exactly "user" and that have a head file get a network
            // image; others keep the resource photo set above.
            if (info.getContactType().equals("user")
                    && info.getHeadFile() != null) {
                // The address is WEB_HOST, two slashes, then the head file.
                String url = Config.WEB_HOST + "/" + "/" + info.getHeadFile();
                // Tagging comes before the load so the callback can locate this view.
                holder.getPhoto().setTag(url);
                Drawable drawable = asyncImageLoader.loadDrawable(url,
                        new AsyncImageLoader.ImageCallback() {
                            @Override
                            public void imageLoaded(Drawable imageDrawable,
                                                    String imageUrl) {
                                ImageView v = (ImageView) listView
                                        .findViewWithTag(imageUrl);
                                if (v != null) {
                                    v.setImageDrawable(imageDrawable);
                                }
                            }
                        });
                // A null return puts the launcher icon in place, replacing the resource photo; a
                // non-null drawable is shown immediately.
                if (drawable == null) {
                    holder.getPhoto().setImageResource(R.drawable.ic_launcher);
                } else {
                    holder.getPhoto().setImageDrawable(drawable);
                }
            } else {
                // Clearing the tag stops a load started for this view's previous contact from
                // finding it after recycling.
                holder.getPhoto().setTag(null);
            }
        }
        return convertView;
    }
}
