/*
 * Shows a Baidu map centred on the device's position, marks bus stations near a chosen point, and
 * opens the search screen for a tapped station. onCreate sets up the views and the map, then
 * starts a LocationClient that reports a fix every 5000 ms to MyLocationListener. The first fix
 * moves the camera there and calls searchNearStation; the nearby-station button calls it again for
 * the current map centre. searchNearStation builds an XML request for GetstationByLatLngTask,
 * which calls the web service off the UI thread and, back on it, turns the parsed reply into
 * markers whose extra Bundle carries the station name that the marker click listener reads.
 */
package com.cymeto.bus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.cymeto.bus.BusplayApplication;
import com.cymeto.bus.R;
import com.cymeto.bus.bean.ServiceADD;
import com.cymeto.bus.bean.Station;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.WebServiceUtil;
import com.cymeto.bus.utils.XmlParse;

import java.io.ByteArrayInputStream;
import java.util.List;

public class SelectInBaiduMapActivity extends Activity {

    private BusplayApplication application;
    private ImageButton back;
    private View near;
    private MapView mMapView;

    private BaiduMap mBaiduMap;
    private BDLocationListener myListener;

    /**
     * Taken from the application object: strsvr and id go into each request body, and ws is the
     * endpoint the task calls.
     */
    private ServiceADD serviceADD;

    private LocationClient mLocationClient = null;

    /**
     * Cleared on the first fix, so the camera move, the icon setup and the automatic station
     * search happen once per activity instance, while later fixes only move the location dot.
     */
    boolean isFirstLoc = true; // 是否首次定位

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The map SDK is initialised before setContentView inflates the layout that holds the
        // MapView.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_select_in_baidu_map);

        application = (BusplayApplication) getApplicationContext();
        serviceADD = application.getServiceADD();

        myListener = new MyLocationListener();

        back = (ImageButton) findViewById(R.id.map_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        near = findViewById(R.id.near_station);
        near.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Old markers are removed first, so each press shows only the stations around the
                // new point.
                mBaiduMap.clear();
                // The query point is the camera target, meaning the centre of the visible map
                // rather than the device's position, so the user can pan to an area and search
                // there.
                LatLng latLng = mBaiduMap.getMapStatus().target;
                searchNearStation(latLng);
            }
        });

        mMapView = (MapView) findViewById(R.id.bmapView); // 获取地图控件引用
        mBaiduMap = mMapView.getMap(); // 获取地图控制器
        // Zoom is limited to levels 12 to 21; the first fix animates to 17, which is inside this
        // range.
        mBaiduMap.setMaxAndMinZoomLevel(21, 12); // 设置最大、最小缩放级别
        mBaiduMap.setMyLocationEnabled(true); // 开启定位图层

        // The client is built on the application context and keeps running until onDestroy stops
        // it.
        mLocationClient = new LocationClient(application); // 声明LocationClient类
        mLocationClient.registerLocationListener(myListener); // 注册监听函数


        // Every marker this activity adds carries the Bundle built in GetstationByLatLngTask, so
        // the name is read from there and passed to SearchActivity under Constants.DATA; returning
        // true consumes the click.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Bundle bundle = marker.getExtraInfo(); // 获取标记绑定的信息

                Intent intent = new Intent(SelectInBaiduMapActivity.this, SearchActivity.class);
                intent.putExtra(Constants.DATA, bundle.getString("stationName"));
                startActivity(intent);
                return true;
            }
        });

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开GPS
        // Fixes arrive as bd09ll latitude and longitude, the coordinate type the map draws in, so
        // MyLocationListener passes them to the map unchanged.
        option.setCoorType("bd09ll"); // 设置坐标类型
        // A fix is requested every 5000 ms until onDestroy stops the client.
        option.setScanSpan(5000); // 设置扫描间隔
        mLocationClient.setLocOption(option); // 配置定位SDK各配置参数，比如定位模式、定位时间间隔、坐标系类型等

        mLocationClient.start(); // 开始定位
    }

    /**
     * 根据经纬度查询站点信息并显示在地图上
     *
     * @param ll
     */
    public void searchNearStation(LatLng ll) {
        // The body is built by concatenation: strsvr, then the service id used as both uid and
        // cid, a fixed pwd, the point and cood_type 1; for example, ll (31.23, 121.47) yields
        // <lat>31.23</lat> and <lng>121.47</lng>.
        String sendText = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<root>";
        sendText += "\r\n<strsvr>" + serviceADD.getStrsvr() + "</strsvr>";
        sendText += "\r\n<uid>" + serviceADD.getId() + "</uid>\r\n<pwd>00</pwd>";
        sendText += "\r\n<cid>" + serviceADD.getId() + "</cid>";
        sendText += "\r\n<lat>" + ll.latitude + "</lat>";
        sendText += "\r\n<lng>" + ll.longitude + "</lng>";
        sendText += "\r\n<cood_type>1</cood_type>";
        sendText += "\r\n</root>";
        // The task runs asynchronously, so this returns before any marker is drawn.
        new GetstationByLatLngTask().execute(sendText);
    }

    @Override
    public void onPause() {
        // MapView的生命周期与Activity同步，当activity暂停时应同时暂停地图的绘制
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // MapView的生命周期与Activity同步，当activity恢复时需同时恢复地图的绘制
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // 取消监听函数
        mLocationClient.stop();
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        // MapView的生命周期与Activity同步，当activity销毁时需同时销毁地图的绘制
        mMapView.onDestroy();
        // Setting this to null makes MyLocationListener and GetstationByLatLngTask drop any fix or
        // reply that arrives after the map is destroyed.
        mMapView = null;
        super.onDestroy();
    }

    /**
     * 类名：GetstationByLatLngTask.java
     * 描述：根据经纬度查询附近站点
     */
    class GetstationByLatLngTask extends AsyncTask<String, Integer, String> {

        private String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The button is disabled while the request runs so a second press cannot start an
            // overlapping query; once past the mMapView check, onPostExecute re-enables it on
            // every path.
            near.setClickable(false);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The raw reply is kept in the field for onPostExecute; the returned string only
                // records whether the call threw.
                response = WebServiceUtil.requestService(
                        SelectInBaiduMapActivity.this, serviceADD.getWs(),
                        Constants.REQUEST_STATION_BY_LATLNG, params[0], true);
            } catch (Exception e) {
                Log.i(Constants.LOG_TAG, "根据经纬度请求附近站点出错：" + e.getMessage());
                return Constants.FAIL;
            }
            return Constants.SUCCEED;
        }

        @Override
        protected void onPostExecute(String result) {
            if (mMapView == null)
                return;
            // The message is obtained up front but is only sent on the two failure paths, carrying
            // the error text to the application's handler.
            Message msg = application.msgHandler.obtainMessage();
            if (result.equals(Constants.SUCCEED) && response != null) {
                ByteArrayInputStream ins = new ByteArrayInputStream(response
                        .getBytes());
                try {
                    List<Station> stations = XmlParse.parseStation(ins);
                    // One flag view is inflated and reused: each pass sets the name and fromView
                    // turns the view into a bitmap, so each marker keeps its own label even though
                    // the view changes afterwards.
                    View view = LayoutInflater.from(application).inflate(
                            R.layout.map_flag, null);
                    for (Station station : stations) {
                        TextView stationName = (TextView) view
                                .findViewById(R.id.station_name);
                        stationName.setText(station.getName());
                        BitmapDescriptor bitmap = BitmapDescriptorFactory
                                .fromView(view);
                        LatLng ll = new LatLng(station.getLat_true(),
                                station.getLon_true());
                        // anchor(0.5, 0) places the top centre of the icon on the station point,
                        // so the flag hangs below it.
                        MarkerOptions option = new MarkerOptions()
                                .position(ll).icon(bitmap).anchor(0.5f, 0)
                                .zIndex(9).draggable(true);
                        // The Bundle holds the id, name and coordinates; of these, the marker
                        // click listener reads only stationName.
                        Bundle bundle = new Bundle();
                        bundle.putInt("stationId", station.getId());
                        bundle.putString("stationName", station.getName());
                        bundle.putDouble("lat", station.getLat_true());
                        bundle.putDouble("lng", station.getLon_true());
                        option.extraInfo(bundle); // 绑定标记对象
                        option.animateType(MarkerOptions.MarkerAnimateType.grow); // *添加动画，生长

                        mBaiduMap.addOverlay(option);
                    }
                } catch (Exception e) {
                    // Markers added before the failing step stay on the map alongside the error
                    // message.
                    Log.i(Constants.LOG_TAG, "站点解析出错：" + e.getMessage());
                    msg.obj = "对不起！查询附近站点出错";
                    application.msgHandler.sendMessage(msg);
                } finally {
                    near.setClickable(true);
                }
            } else {
                near.setClickable(true);
                msg.obj = "对不起！查询附近站点出错";
                application.msgHandler.sendMessage(msg);
            }
        }
    }

    /**
     * *
     * 类名：MyLocationListener.java
     * 描述：定位监听器
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // 非空判断
            if (location == null || mMapView == null)
                return;
            Log.i(Constants.LOG_TAG, location.getLocType() + "");
            // 构建定位数据
            MyLocationData locData = new MyLocationData.Builder().accuracy(200)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            // 设置定位数据
            mBaiduMap.setMyLocationData(locData);
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude()); // 获取当前经纬度信息
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(ll).zoom(17.0f); // 缩放级别
                // Only the first fix moves the camera; later fixes leave the user's panning alone.
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory
                        .newMapStatus(builder.build()));

                BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory
                        .fromResource(R.drawable.geo);
                // NORMAL mode does not make the camera follow the dot; the two colours are the
                // accuracy circle's translucent fill and its primary-colour stroke.
                MyLocationConfiguration mLocConfig = new MyLocationConfiguration(
                        MyLocationConfiguration.LocationMode.NORMAL, true,
                        mCurrentMarker, 0x2F000000, getResources().getColor(R.color.color_primary)); // 设置我的位置图标样式
                mBaiduMap.setMyLocationConfigeration(mLocConfig);

                // This first search uses the device's position; after that, searches use the map
                // centre through the nearby-station button.
                searchNearStation(ll); // 查询附近站点
            }
        }

    }
}
