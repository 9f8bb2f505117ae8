/*
 * Feeds a ListView with found source items. Each row shows the title, detail, time, publisher name
 * and transport detail, plus a head image fetched through AsyncImageLoader. setList must run
 * before any row is drawn, because it also creates the inflater that getView uses. The constructor
 * keeps the ListView so a late image callback can find its target view by tag. Rows are recycled
 * through a holder stored in each view's tag.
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

public class SourceViewAdapter extends BaseAdapter {
	/**
	 * 查找到的货源列表。
	 */
	private List<SourceItem> list;

	public List<SourceItem> getList() {
		return list;
	}

	/**
	 * Also fetches the LayoutInflater from the context given to the constructor, so this must be
	 * called after construction and before getView is first used.
	 */
	public void setList(List<SourceItem> list) {
		this.list = list;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 填充的布局。
	 */
	private LayoutInflater mInflater;
	/**
	 * 应用程序的上下文。
	 */
	private Context context;
	
	/**
	 * Searched by tag when an image finishes loading, because the row that asked for it may since
	 * have been recycled for another item.
	 */
	private ListView listView;
	
	private AsyncImageLoader asyncImageLoader;
	
	public SourceViewAdapter(Context context,final ListView listview) {
		this.context = context;
		this.listView = listview;
		this.asyncImageLoader = new AsyncImageLoader();
	}

	@Override
	public int getCount() {
		return (list == null ? 0 : list.size());
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow the list order rather than the items.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SourceItemHolder holder;
		// A new view is inflated with no parent, which is why the lint warning is suppressed, and
		// its child views are looked up once into a holder. A recycled view brings its holder back
		// through getTag, so findViewById is skipped.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lv_source_item, null);
			TextView txtTitle = (TextView) convertView
					.findViewById(R.id.source_title);
			TextView txtDetail = (TextView) convertView
					.findViewById(R.id.source_detail);
			ImageView imgHead = (ImageView) convertView
					.findViewById(R.id.pub_user_head);
			TextView txtUser = (TextView) convertView
					.findViewById(R.id.pub_user_name);
			TextView txtTrans = (TextView) convertView
					.findViewById(R.id.pub_user_trans);
			TextView txtTime = (TextView) convertView
					.findViewById(R.id.pub_time);
			holder = new SourceItemHolder();

			holder.setTxtTitle(txtTitle);
			holder.setTxtDetail(txtDetail);
			holder.setImgHead(imgHead);
			holder.setTxtUser(txtUser);
			holder.setTxtTrans(txtTrans);
			holder.setTxtTime(txtTime);
			convertView.setTag(holder);
		} else {
			holder = (SourceItemHolder) convertView.getTag();
		}

		SourceItem info = list.get(position);
		// For a null item the row's views are left as they were, so a recycled row keeps its
		// earlier content.
		if (info != null) {
			holder.getTxtTitle().setText(info.getTitle());
			holder.getTxtDetail().setText(info.getDetail());
			holder.getTxtTime().setText(info.getTime());
			holder.getTxtUser().setText(info.getUserName());
			holder.getTxtTrans().setText(info.getTransDetail());
			// The URL is a fixed server prefix plus the item's head path. Tagging the ImageView
			// with it lets the callback below match only a view that still shows this item.
			String imageUrl = "https://app.example//" + info.getHead();
			holder.getImgHead().setTag(imageUrl);

			Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl,
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) listView
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
			// A non-null return is shown at once; otherwise the launcher icon stands in until the
			// callback sets the loaded image.
			if (cachedImage == null)
				holder.getImgHead().setImageResource(R.drawable.ic_launcher);
			else
				holder.getImgHead().setImageDrawable(cachedImage);
			
		}

		return convertView;
	}

}
