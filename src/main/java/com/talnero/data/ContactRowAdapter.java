/*
 * Binds ContactRow objects to lv_contact_row rows in a ListView, showing each contact's username,
 * contact type and avatar. setList must be called before rows are drawn because it is where the
 * LayoutInflater is obtained. Avatars come from AsyncImageLoader. Each head ImageView is tagged
 * with its image address, and the load callback finds the target view in the ListView by that tag,
 * so an image arriving after a row was recycled for another contact does not land in the wrong
 * row.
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
 * 聊天联系人列表
 */
public class ContactRowAdapter  extends BaseAdapter {
    private List<ContactRow> list;
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Searched by tag in the image callback to locate the row that still wants a given image.
     */
    private ListView listView;

    /**
     * One loader per adapter, shared by every row.
     */
    private AsyncImageLoader asyncImageLoader;

    public List<ContactRow> getList() {
        return list;
    }

    /**
     * Replaces the list and obtains the inflater; it does not call notifyDataSetChanged.
     */
    public void setList(List<ContactRow> list) {
        this.list = list;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ContactRowAdapter(Context context, ListView listView) {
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
        ContactRowHolder holder;
        // Views are looked up only when a row is inflated; recycled rows reuse the holder stored
        // in their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lv_contact_row, null);
            // 获取布局文件中相应id的控件
            ImageView imgHead = (ImageView) convertView
                    .findViewById(R.id.contact_head);
            TextView txtTitle = (TextView) convertView
                    .findViewById(R.id.contact_title);
            TextView txtContactType = (TextView) convertView
                    .findViewById(R.id.contact_msg);
            TextView txtTime = (TextView) convertView
                    .findViewById(R.id.pub_time);

            // 获取holder对应的某个属性
            holder = new ContactRowHolder();
            // 将获取到的布局资源对象交给holder管理
            holder.setHeadImage(imgHead);
            holder.setContactName(txtTitle);
            holder.setContactType(txtContactType);

            // 将设置好的属性保存到缓存中
            convertView.setTag(holder);
        } else {
            // 将存储在convertView中的布局文件对象拿出来给holder
            holder = (ContactRowHolder) convertView.getTag();
        }
        ContactRow info = list.get(position);
        if (info != null) {
            holder.getContactName().setText(info.getUsername());
            holder.getContactType().setText(info.getContactType());
            if (info.getHead() != null) {
                // For a head "a.png" the address is WEB_HOST followed by "//a.png".
                String url = Config.WEB_HOST + "/" + "/" + info.getHead();
                // The tag is set before loading so the callback can find this view by its address.
                holder.getHeadImage().setTag(url);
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
                // A null return shows the launcher icon; a non-null drawable is shown at once.
                if (drawable == null) {
                    holder.getHeadImage().setImageResource(
                            R.drawable.ic_launcher);
                } else {
                    holder.getHeadImage().setImageDrawable(drawable);
                }
            } else {
                // Clearing the tag keeps a recycled view from matching a pending load started for
                // its earlier contact.
                holder.getHeadImage().setTag(null);
                holder.getHeadImage().setImageResource(R.drawable.ic_launcher);
            }
        }
        return convertView;
    }
}
