/*
 * Presents a three-column province, city and county picker in a popup that drops below a given
 * button. The region tree is parsed once from an asset into a static JSONArray. Each level is a
 * list of objects with id, name and an optional child array, and CityItem keeps index0 and index1
 * to find its node again. A province click fills the city list and, unless cityOnly is set,
 * auto-clicks the first city, which fills the county list. The final pick, or a city pick in
 * cityOnly mode, goes to the listener as a "selected" event carrying a CityItem with a
 * comma-joined address. Up to three recent addresses from the tb_city table appear as shortcut
 * buttons.
 */
package com.talnero.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talnero.data.CityItem;
import com.talnero.data.CityViewAdapter;
import com.talnero.data.Config;
import com.talnero.driver.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class DialogAddressPicker {
	private Context context;
	private View view;
	private PopupWindow popupWindow;
	private LayoutInflater inflater;
	private int width;
	private int height;
	
	private ListView provinceView;
	private ListView cityView;
	private ListView countyView;
	private Drawable headerArrowDown;
	private Drawable headerArrowUp;
	private CityViewAdapter provinceAdapter;
	private ArrayList<CityItem> provincelist = new ArrayList<CityItem>();
	private ArrayList<CityItem> citieslist = new ArrayList<CityItem>();
	private ArrayList<CityItem> countieslist = new ArrayList<CityItem>();
	
	private CityViewAdapter  cityAdapter;
	private CityViewAdapter countyAdapter;
	/**
	 * This is a static cache: the first instance loads it and every later instance in the process
	 * reuses it.
	 */
	private static JSONArray cities = null;
	
	/**
	 * These are indices into provincelist, citieslist and countieslist, and -1 means nothing is
	 * selected at that level. Each is checked before clearing the old item's selected flag.
	 */
	private int selectedProvince = -1;
	private int selectedCity = -1;
	private int selectedCounty = -1;
	
	/**
	 * This flag is read at click time, so changing it after construction affects later clicks.
	 * When true, the county column is never filled and a city click completes the pick.
	 */
	private boolean cityOnly = false;
	private OnDialogEventListener onDialogEventListener = null;
	
	private LinearLayout bottomBlank;
	private Button relativeButton;
	private LinearLayout panelRecent;
	
	public DialogAddressPicker(Context _context,OnDialogEventListener listener) {
		context = _context;
		onDialogEventListener = listener;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// If parsing throws, cities stays null and the next instance tries again. The
		// list-building loop below then throws inside its try block, and the province list stays
		// empty.
		if(cities == null){	
			String strRaw = Helper.loadAssets(context, "cities_ok.data");
			try {
				cities = new JSONArray(strRaw);		
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		headerArrowDown = context.getResources().getDrawable(R.drawable.img_gray_arrow_down);
		headerArrowUp = context.getResources().getDrawable(R.drawable.img_gray_arrow_up);
		
        view = inflater.inflate(R.layout.dialog_address_layout, null);
        bottomBlank = (LinearLayout) view.findViewById(R.id.bottomBlank);
        panelRecent = (LinearLayout) view.findViewById(R.id.panelRecent);
        
        //创建  PopupWindow
        width = Helper.screenWidth;
        height = (int)(Helper.screenHeight * 0.6);
        popupWindow = new PopupWindow(view, width, height);
        //设置 PopupWindow是否能响应外部点击事件
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        
        // Touching the blank area below the lists closes the popup. Returning false leaves the
        // event unconsumed.
        bottomBlank.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				XLog.log("TOUCHED!!");
				popupWindow.dismiss();
				return false;
			}
		});
		
		provinceView = (ListView) view.findViewById(R.id.listProvince);
		provinceAdapter = new CityViewAdapter(context);
		provinceAdapter.setList(provincelist);
		provinceView.setAdapter(provinceAdapter);
		provinceView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clears the highlight on the previous province before marking the new one,
				// keeping at most one province highlighted.
				if(selectedProvince >= 0){
					provincelist.get(selectedProvince).setSelected(false);
				}
				provincelist.get(position).setSelected(true);
				selectedProvince = position;
				provinceAdapter.notifyDataSetChanged();
				
				// index0 is the province's position in the static array, set when provincelist was
				// built, so showCityList can fetch its child array directly.
				showCityList(provincelist.get(position).getIndex0());
				// These resets run before the first-city click that showCityList posts. That click
				// therefore finds no stale city index to unhighlight in the freshly rebuilt list.
				selectedCity = -1;
				selectedCounty = -1;
			}
		});
		
		cityView = (ListView) view.findViewById(R.id.listCity);
		cityAdapter = new CityViewAdapter(context);
		cityAdapter.setList(citieslist);
		cityView.setAdapter(cityAdapter);
		cityView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(selectedCity >= 0){
					citieslist.get(selectedCity).setSelected(false);
				}
				citieslist.get(position).setSelected(true);
				selectedCity = position;
				cityAdapter.notifyDataSetChanged();
				if(!cityOnly){
					showCountyList(citieslist.get(position));
				}
				selectedCounty = -1;
				// In cityOnly mode the address is "province,city", for example "A,B", and the city
				// item itself is sent. This needs selectedProvince to have been set by an earlier
				// province click.
				if(cityOnly){
					String province = provincelist.get(selectedProvince).getName();
					String city = citieslist.get(selectedCity).getName();
					CityItem item = citieslist.get(position);
					item.setAddress(province +  "," + city);
					onDialogEventListener.onDialogEvent("selected",item);
					hideDialog();
				}
			}
		});
		
		countyView = (ListView) view.findViewById(R.id.listCounty);
		countyAdapter = new CityViewAdapter(context);
		countyAdapter.setList(countieslist);
		countyView.setAdapter(countyAdapter);
		countyView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(selectedCounty >= 0){
					countieslist.get(selectedCounty).setSelected(false);
				}
				selectedCounty = position;
				countieslist.get(selectedCounty).setSelected(true);
				
				String province = provincelist.get(selectedProvince).getName();
				String city = citieslist.get(selectedCity).getName();
				CityItem item = countieslist.get(position);
				// The county item's address becomes "province,city,county", and that same object
				// is passed to the listener.
				item.setAddress(province +  "," + city + "," + countieslist.get(position).getName());
				onDialogEventListener.onDialogEvent("selected",countieslist.get(position));
				hideDialog();
			}
		});
		
		try {
			// Each province item gets index0 equal to its position in the static array.
			for(int i=0;i<cities.length();i++){
				JSONObject city = cities.getJSONObject(i);
				String id = city.getString("id");
				String name = city.getString("name");
				CityItem item = new CityItem(id,name);
				item.setIndex0(i);
				provincelist.add(item);
			}
			
			panelRecent.removeAllViews();
			// At most three rows are used, newest add_time first, and only the first column of
			// each.
			ArrayList<ArrayList<String>> datas = DBUtil.retriveDataWithSql(DBUtil.getDb(), "select * from tb_city order by add_time desc");
			for(int j=0;j<datas.size() && j < 3;j++){
				ArrayList<String> row = datas.get(j);
				// The stored value is split on commas, and its third part becomes the button
				// label: "A,B,C" shows "C".
				String[] names = row.get(0).split(",");
				
				Button btn = new Button(context);
				btn.setText(names[2]);
				btn.setBackgroundResource(R.drawable.recent_item_bg);
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.height = Helper.Dp2Px(_context, 35);
				ll.setMargins(5, 3, 5, 3);
				btn.setLayoutParams(ll);
				// The full stored string is kept in the tag, so the click handler rebuilds the
				// address without going back to the database.
				btn.setTag(row.get(0));
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String destAddress = v.getTag().toString();
						String[] names = destAddress.split(",");
						// Shortcut picks carry id "0" and no tree indices, since they come from
						// stored text rather than the region tree.
						CityItem item = new CityItem("0",names[2]);
						item.setAddress(destAddress);
						onDialogEventListener.onDialogEvent("selected",item);
						hideDialog();
					}
				});
				panelRecent.addView(btn);
			}
			
			
			
			// selectedProvince is still -1 in a fresh instance, so a province is preselected on
			// every construction.
			if(selectedProvince < 0){
				if(Config.myLocation != null){
					String prov = Config.myLocation.getProvince();
					currentCity = Config.myLocation.getCity();
					currentCounty = Config.myLocation.getDistrict();
					int idx = -1;
					int selProv;
					for(int i=0;i<provincelist.size();i++){
						// Provinces are matched by prefix: the first list name that starts with
						// the first two characters of the located province wins. A located name
						// shorter than two characters throws here and is caught below.
						if(provincelist.get(i).getName().startsWith(prov.substring(0, 2))){
							idx = i;
							break;
						}
					}
					selProv = idx;
					if(idx >= 0){
						// Posting defers the selection and click until the list has processed its
						// pending work. performItemClick runs the province listener above, which
						// starts the province, city and county chain.
						provinceView.post(new Runnable() {
							@Override
							public void run() {
								provinceView.setSelection(selProv);
								provinceView.performItemClick(provinceView, selProv, 0);
							}
						});
					}
				}else if(provincelist.size() > 0){
					provinceView.post(new Runnable() {
						@Override
						public void run() {
							provinceView.performItemClick(provinceView, 0, 0);
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void showCityList(int idx){
		try {
			// Counties are cleared too, because the previous city's counties no longer belong to
			// the new province.
			countieslist.clear();
			citieslist.clear();
			JSONObject dest = cities.getJSONObject(idx);
			if(dest.has("child")){
				JSONArray children =  dest.getJSONArray("child");
				for(int j=0;j<children.length();j++){
					JSONObject city = children.getJSONObject(j);
					String id = city.getString("id");
					String name = city.getString("name");
					CityItem item = new CityItem(id,name);
					item.setIndex1(j);
					item.setIndex0(idx);
					citieslist.add(item);
				}
			}
			cityAdapter.notifyDataSetChanged();
			countyAdapter.notifyDataSetChanged();
			// The first-city click is also posted, so it happens after the adapter refresh. It is
			// skipped in cityOnly mode, where the user must choose the city.
			if(!cityOnly && citieslist.size() > 0){
				cityView.post(new Runnable() {
					@Override
					public void run() {
						cityView.performItemClick(cityView, 0, 0);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void showCountyList(CityItem cityItem){
		countieslist.clear();
		try{
			// Walks the tree by stored indices: the province at index0, then its city at index1.
			JSONObject city = cities.getJSONObject(cityItem.getIndex0()).getJSONArray("child").getJSONObject(cityItem.getIndex1());
			if(city.has("child")){
				JSONArray children =  city.getJSONArray("child");
				for(int j=0;j<children.length();j++){
					JSONObject c = children.getJSONObject(j);
					String id = c.getString("id");
					String name = c.getString("name");
					CityItem item = new CityItem(id,name);
					// County items keep their parent city's two indices; their own position is not
					// stored.
					item.setIndex1(cityItem.getIndex1());
					item.setIndex0(cityItem.getIndex0());
					countieslist.add(item);
				}
			}
			countyAdapter.notifyDataSetChanged();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	private String currentCity;
	private String currentCounty;
	
	public void showDialog(Button _relativeButton){
		showDialog(_relativeButton,true);
	}
	public void showDialog(final Button _relativeButton,final boolean changeIcon) {
		relativeButton = _relativeButton;
		if(changeIcon){
			relativeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, headerArrowUp, null);
		}
		int[]location=new int[2];
		relativeButton.getLocationOnScreen(location);
		int x=location[0];
		int y=location[1];
		
		System.out.println("==>x:"+x+"y:"+y);
		
		// top is the popup's y: the button's screen top plus the Dp2Px value for 45 plus 5 pixels,
		// for example 200 + 135 + 5 = 340 when Dp2Px returns 135.
		int top = Helper.Dp2Px(context, 45) + y+5;
		
		// The height is recomputed on each show so the popup runs from top to the screen bottom,
		// for example 1920 - 340 = 1580. This replaces the 0.6 height set in the constructor.
		popupWindow.setHeight(Helper.screenHeight - top);
		popupWindow.setAnimationStyle(R.style.animation);
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,(Helper.screenWidth - width)/2,top);
		// This listener is set after showing and replaced on every call. It reports "dismissed"
		// for every close, including right after a "selected" event. It restores the down arrow
		// only when this call switched the button to the up arrow.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				onDialogEventListener.onDialogEvent("dismissed",null);
				if(changeIcon){
					_relativeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, headerArrowDown, null);
				}
			}
		});
	}
	protected LayoutAnimationController getAnimationController(){
		return Helper.getAnimationController();
	}
	public void hideDialog() {
		popupWindow.dismiss();
	}
	public boolean isCityOnly() {
		return cityOnly;
	}
	public void setCityOnly(boolean cityOnly) {
		this.cityOnly = cityOnly;
	}
}
