/*
 * Lets the user pick a city from a list fetched from the server, in one of two modes set by the
 * FLAG intent extra. In ACTIVITY_INIT mode the choice is stored in the application and returned as
 * RESULT_OK, and the back button stays hidden unless the fetch fails. In any other mode, picking a
 * different city clears the stored clock site, stores the new city and starts InitActivity, while
 * picking the same city just closes the screen. A background task swaps a status hint for the list
 * once parsing succeeds.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymeto.bus.BusplayApplication;
import com.cymeto.bus.R;
import com.cymeto.bus.bean.ServiceADD;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.WebServiceUtil;
import com.cymeto.bus.utils.XmlParse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

public class CityActivity extends Activity {

    public BusplayApplication application;

    /**
     * Mode flag read from the intent; null or any value other than ACTIVITY_INIT means a normal
     * visit.
     */
    public String activityTag;

    public ImageButton back;

    public TextView hint;

    public ListView cityList;

    /**
     * 此Activity的初始化工作包括：<br/>
     * ①创建城市列表所在的ListView还有列表的Adapter<br/>
     * ②请求服务端城市列表，填充列表内容<br/>
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);
        application = (BusplayApplication) getApplicationContext();
        activityTag = getIntent().getStringExtra(Constants.FLAG);
        back = (ImageButton) findViewById(R.id.city_back);
        // In init mode back starts hidden and only becomes usable after a failed fetch; it then
        // opens the main screen with CLEAR_TOP, which drops any activities above an existing main
        // screen, rather than finishing.
        if (activityTag != null && activityTag.equals(Constants.ACTIVITY_INIT)) {
            back.setVisibility(View.GONE);
            back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent =new Intent(CityActivity.this,BusplayActivity.class);
                    // 清除任务栈中位于主界面之上的Activity
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        } else {
            back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CityActivity.this.finish();
                }
            });
        }
        hint = (TextView) findViewById(R.id.hint);
        cityList = (ListView) findViewById(R.id.list_city);
        // With no network, no request is made and the hint and list keep their layout defaults.
        if (!WebServiceUtil.isNetworkConnected(this)) {
            application.popToast(this, "请连接网络……");
        } else {
            new GetServiceTask().execute();
        }
    }

    private class CityAdapter extends BaseAdapter {

        List<ServiceADD> serviceADDs;

        /**
         * 构造器
         */
        public CityAdapter(List<ServiceADD> serviceADDs) {
            this.serviceADDs = serviceADDs;
        }

        @Override
        public int getCount() {
            return serviceADDs.size();
        }

        @Override
        public ServiceADD getItem(int position) {
            return serviceADDs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; the click listener looks rows up by position.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard view recycling: a new row is inflated once and caches its child views in
            // its tag, and recycled rows reuse them.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(CityActivity.this).inflate(R.layout.city_or_station_item, null);
                holder.city = (TextView) convertView.findViewById(R.id.name);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.city.setText(serviceADDs.get(position).getName());
            holder.icon.setImageResource(R.drawable.search);
            return convertView;
        }

        private class ViewHolder {
            public TextView city;
            public ImageView icon;
        }
    }

    /**
     * 获取城市列表
     *
     */
    private class GetServiceTask extends AsyncTask<String, Integer, String> {

        /**
         * Set on the worker thread and read in onPostExecute; null if the request threw.
         */
        String response = null;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request: the hint is shown and the list stays
            // hidden until parsing succeeds.
            hint.setVisibility(View.VISIBLE);
            hint.setText("正在查询……");
            cityList.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                response = WebServiceUtil.requestService(CityActivity.this, Constants.SERVICE_WS, Constants.REQUEST_SERVICE, null, true);
            } catch (Exception e) {
                Log.i(Constants.CONFIG, "城市请求出错：" + e.getMessage());
                return Constants.FAIL;
            }
            return Constants.SUCCEED;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The message is obtained up front but sent only on the failure path.
            Message msg = application.msgHandler.obtainMessage();
            // Both a SUCCEED result and a non-null body are required; anything else goes to the
            // failure branch.
            if (result.equals(Constants.SUCCEED) && response!=null) {
                InputStream stream = new ByteArrayInputStream(response.getBytes());
                try {
                    final List<ServiceADD> serviceADDs = XmlParse.parseServiceADD(stream);
                    final CityAdapter adapter = new CityAdapter(serviceADDs);
                    cityList.setAdapter(adapter);
                    cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            final ServiceADD serviceADD = adapter.getItem(position);
                            //判断是初始化启动还是正常启动
                            if (activityTag != null && activityTag.equals(Constants.ACTIVITY_INIT)) {
                                //将用户选择的城市信息保存带全局属性
                                application.setServiceADD(serviceADD);
                                //设置返回结果
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                // In normal mode, choosing the city already in use only closes
                                // this screen and leaves application state untouched.
                                if (serviceADD.getId() != application.getServiceADD().getId()) {
                                    //更新application属性，更换站牌信息
                                    application.setClockSite(null);
                                    application.setServiceADD(serviceADD);
                                    //重新初始化
                                    Intent intent = new Intent(CityActivity.this, InitActivity.class);
                                    startActivity(intent);
                                }
                                // Finishes in both cases; when InitActivity was started it takes
                                // this screen's place.
                                finish();
                            }
                        }
                    });
                    // The list is shown only after the adapter and click listener are attached.
                    hint.setVisibility(View.GONE);
                    cityList.setVisibility(View.VISIBLE);
                } catch (final Exception e) {
                    // A parse error keeps the list hidden and shows an error hint.
                    hint.setText("查询出错……");
                    Log.i(Constants.CONFIG, "城市请求解析出错：" + e.getMessage());
                }
            } else {
                // On failure back is made visible so the user can leave even in init mode, and a
                // failure text is sent to the application's handler.
                back.setVisibility(View.VISIBLE);
                hint.setText("没有查询结果……");
                msg.obj = "城市列表请求失败";
                application.msgHandler.sendMessage(msg);
            }
        }

    }
}
