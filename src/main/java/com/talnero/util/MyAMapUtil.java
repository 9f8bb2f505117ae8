/*
 * Wraps an AMap GeocodeSearch that initUtil must create before getAddress is called; initUtil also
 * sends a first query for the point held in the latLonPoint field. Queries run asynchronously, and
 * their results come back to onRegeocodeSearched on this object, which logs every outcome.
 */
package com.talnero.util;

import android.content.Context;

import com.talnero.data.Config;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

/**
 * Reverse-geocodes a point through the AMap search service; a found address is kept in
 * Config.myLocation.
 */
public class MyAMapUtil implements OnGeocodeSearchListener {
	private LatLonPoint latLonPoint = new LatLonPoint(34.5367,113.37979);
	private GeocodeSearch geocoderSearch;
	public void initUtil(Context context){
		geocoderSearch = new GeocodeSearch(context);
		geocoderSearch.setOnGeocodeSearchListener(this);
		
		try{
			getAddress(latLonPoint);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void getAddress(LatLonPoint latLonPoint) {
		// Looks up addresses within 200 metres of the point, in the AMap coordinate system; the
		// call returns at once.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		geocoderSearch.getFromLocationAsyn(query);
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		// Forward geocoding results are only logged; nothing in this class issues such a query.
		XLog.info("onGeocodeSearched==>"+result+",code="+rCode);
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Config.myLocation changes only on a success code with a non-null formatted address;
		// every other outcome is just logged and the earlier value stays.
		if (rCode == AMapException.CODE_AMAP_SUCCESS) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				RegeocodeAddress address = result.getRegeocodeAddress();
				Config.myLocation = address;
				String addressName = address.getFormatAddress()
						+ "附近";
				XLog.info("result=="+addressName+"|"+address.getProvince()+","+address.getCity()+","+address.getDistrict());
			} else {
				XLog.info("result==未找到结果!");
			}
		} else {
			XLog.info("result错误=="+rCode);
		}
	}
}
