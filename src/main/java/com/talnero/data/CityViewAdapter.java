/*
 * Feeds a list of CityItem objects to a ListView, inflating one row per city and keeping its
 * TextView in a CityItemHolder stored as the row's tag. Callers must call setList before the list
 * is drawn, because setList is where the LayoutInflater is obtained and getView inflates through
 * it. The row layout defaults to lv_city_item and can be replaced through the two-argument
 * constructor. Selected cities get a highlighted background and a disabled label, others the
 * normal background and an enabled label.
 */
package com.talnero.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnero.driver.R;

import java.util.List;

/**
 * 城市选择界面，选择城市用的Adapter
 *
 */
public class CityViewAdapter extends BaseAdapter {
    private List<CityItem> list;
    /**
     * Default row layout, kept unless the constructor receives a positive layout id.
     */
    private int itemLayout = R.layout.lv_city_item;
    private Context context;
    private LayoutInflater mInflater;

    public List<CityItem> getList() {
        return this.list;
    }

    /**
     * Replaces the backing list and fetches the inflater from the stored context; it does not call
     * notifyDataSetChanged, so the caller triggers the redraw.
     */
    public void setList(List<CityItem> list) {
        this.list = list;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public CityViewAdapter(Context context) {
        this(context, 0);
    }

    public CityViewAdapter(Context context, int rowLayout) {
        this.context = context;
        // Zero or a negative id, as passed by the one-argument constructor, keeps lv_city_item.
        if (rowLayout > 0) {
            itemLayout = rowLayout;
        }
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so no row is requested before setList.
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
        // The row position doubles as its id.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CityItemHolder holder;
        // A fresh view is inflated and its TextView looked up once; a recycled view already
        // carries its holder in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(itemLayout, null);
            TextView txtCityLabel = (TextView) convertView
                    .findViewById(R.id.cityName);
            holder = new CityItemHolder();
            holder.setTextName(txtCityLabel);
            // 将设置好的属性保存到缓存中
            convertView.setTag(holder);
        } else {
            // 将存储在convertView中的布局文件对象拿出来给holder
            holder = (CityItemHolder) convertView.getTag();
        }
        CityItem info = list.get(position);
        if (info != null) {
            holder.getTextName().setText(info.getName());
            // Each path sets both the background and the enabled state on every bind, so a
            // recycled row never keeps the previous city's highlight.
            if (itemLayout == R.layout.lv_city_item) {
                if (info.isSelected()) {
                    convertView
                            .setBackgroundResource(R.drawable.clr_lv_selected);
                    holder.getTextName().setEnabled(false);
                } else {
                    convertView.setBackgroundResource(R.drawable.city_item_bg);
                    holder.getTextName().setEnabled(true);
                }
            } else {
                if (info.isSelected()) {
                    convertView
                            .setBackgroundResource(R.drawable.clr_lv_selected);
                    holder.getTextName().setEnabled(false);
                } else {
                    convertView.setBackgroundResource(R.drawable.city_item_bg);
                    holder.getTextName().setEnabled(true);
                }
            }
        }
        return convertView;
    }
}
