/*
 * Shows a driver's transport lines in lv_line_item rows, each with a "start-dest" title button, an
 * optional count and a remove button. The two click listeners come from the constructor and are
 * attached once when a row is inflated. The clicked line is identified by the LineItem stored in
 * each button's tag, which is refreshed on every bind, so recycled rows report the line they now
 * show. setList must be called before drawing because it obtains the LayoutInflater.
 */
package com.talnero.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talnero.driver.R;

import java.util.List;

/**
 * 司机服务线路列表适配器
 */
public class LineViewAdapter extends BaseAdapter {
    private List<LineItem> list;
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Shared by every title button; the clicked view's tag holds its LineItem.
     */
    private View.OnClickListener onSelectListener;
    /**
     * Shared by every remove button, which is likewise identified through the view tag.
     */
    private View.OnClickListener onRemoveListener;

    public List<LineItem> getList() {
        return list;
    }

    public void setList(List<LineItem> list) {
        this.list = list;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public LineViewAdapter(Context context,
                           View.OnClickListener onRemoveListener,
                           View.OnClickListener onSelectListener) {
        this.context = context;
        this.onRemoveListener = onRemoveListener;
        this.onSelectListener = onSelectListener;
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
        LineItemHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lv_line_item, null);
            // 获取布局文件中相应id的控件
            Button txtTitle = (Button) convertView
                    .findViewById(R.id.line_title);
            TextView txtCount = (TextView) convertView
                    .findViewById(R.id.line_count);
            ImageButton btnRemove = (ImageButton) convertView
                    .findViewById(R.id.btn_remove);

            // 获取holder对应的某个属性
            holder = new LineItemHolder();
            // 将获取到的布局资源对象交给holder管理
            holder.setTxtTitle(txtTitle);
            holder.setTxtCount(txtCount);
            holder.setBtnRemove(btnRemove);

            // Listeners are set only here, for a new view; a recycled view keeps them.
            btnRemove.setOnClickListener(onRemoveListener);
            txtTitle.setOnClickListener(onSelectListener);

            // 将设置好的属性保存到缓存中
            convertView.setTag(holder);
        } else {
            // 将存储在convertView中的布局文件对象拿出来给holder
            holder = (LineItemHolder) convertView.getTag();
        }
        LineItem info = list.get(position);
        if (info != null) {
            // Start "A" and dest "B" give the title "A-B".
            holder.getTxtTitle()
                    .setText(info.getStart() + "-" + info.getDest());
            // A count of 0 or less hides the count view.
            if (info.getCount() > 0) {
                holder.getTxtCount().setText(info.getCount() + "");
                holder.getTxtCount().setVisibility(View.VISIBLE);
            } else {
                holder.getTxtCount().setVisibility(View.GONE);
            }
            // Re-tagged on every bind so a reused row's buttons point at the line now shown.
            holder.getBtnRemove().setTag(info);
            holder.getTxtTitle().setTag(info);
        }
        return convertView;
    }
}
