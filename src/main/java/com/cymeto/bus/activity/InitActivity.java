/*
 * Startup screen that either sends the user to city selection or loads line, station and advert
 * data before moving on. When onResume finds no stored date in serviceADD, it opens CityActivity
 * for a result. Otherwise it builds three XML request strings from serviceADD and runs three
 * AsyncTasks. Each task sets its own flag in onPostExecute and sends one message to
 * controlHandler, which opens BusplayActivity only once all three flags are true. The advert task
 * also starts one DownLoadTask per advert, and each of these writes to the shared cache file that
 * setImage shows.
 */
package com.cymeto.bus.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.cymeto.bus.BusplayApplication;
import com.cymeto.bus.R;
import com.cymeto.bus.bean.Line;
import com.cymeto.bus.bean.ServiceADD;
import com.cymeto.bus.bean.Station;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.WebServiceUtil;
import com.cymeto.bus.utils.XmlParse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 初始界面
 */
public class InitActivity extends Activity {

    // 定义请求码常量
    private static int REQUEST_CODE = 200;

    // 记录用户首次点击返回键的时间
    private long currentBackPressedTime = 0;

    // 两次返回按钮
    private static final int BACK_PRESSED_INTERVAL = 2000;

    // 定义全局引用
    private BusplayApplication application;

    // 定义是否获取线路标志
    private boolean getLineSucceed;

    // 定义是否获取站点标志
    private boolean getStationSucceed;

    // 定义是否获取广告标志
    private boolean getAdinfoSucceed;

    // 定义服务数据
    private ServiceADD serviceADD;

    // 定义广告图片地址
    private String imagePath;

    // 定义广告集合
    private List<Map<String, String>> adinfos;

    // 广告图片路径
    private String path;

    // 定义文件
    private File file;

    // 定义界面元素
    private ImageView adIv;

    // 定义消息处理器，线路、站点和广告任务都完成后进入主界面
    private Handler controlHandler = new Handler() {
        // Runs on the main thread, the same thread as every onPostExecute, so the flags are never
        // read while being written. Each message is only a signal, and its content is ignored.
        @Override
        public void handleMessage(Message msg) {
            // Example: the lines task finishes first (true, false, false) and nothing happens.
            // Then stations finish (true, true, false). When the advert task finishes, all three
            // are true and navigation starts.
            if (getLineSucceed && getStationSucceed && getAdinfoSucceed) {
                Intent toBusPlayActivity = new Intent(InitActivity.this, BusplayActivity.class);
                toBusPlayActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // 关闭InitActivity
                startActivity(toBusPlayActivity);
                // Finishing after startActivity takes this screen off the back stack, so Back from
                // BusplayActivity does not return here.
                finish();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        // The cast works only while the manifest declares BusplayApplication as the application
        // class.
        application = (BusplayApplication) getApplicationContext();
        serviceADD = application.getServiceADD();

        adIv = (ImageView) findViewById(R.id.ai_iv_ad);
        // This is the same file DownLoadTask overwrites, so an image cached by an earlier run is
        // shown at once.
        path = Environment.getExternalStorageDirectory() + "/cache.jpg";
        file = new File(path);
        if (file.exists()) {
            setImage();
        }
    }

    @Override
    protected void onResume() {
        // Android delivers onActivityResult before onResume, so after a city is picked, the
        // serviceADD rebuilt there is the one checked and used for the requests below.
        super.onResume();
        // 尚未选择城市时先进入城市选择界面，否则加载数据
        if (serviceADD.getDate() == null || "".equals(serviceADD.getDate())) {
            // 进入CityActivity选择需要查询的城市
            Intent intent = new Intent(InitActivity.this, CityActivity.class);
            // Tags the launch with Constants.ACTIVITY_INIT under the Constants.FLAG key.
            intent.putExtra(Constants.FLAG, Constants.ACTIVITY_INIT);
            // If the user returns without a result, the date is still empty and the next onResume
            // opens CityActivity again.
            startActivityForResult(intent, REQUEST_CODE);

        } else {
            // The three requests run concurrently, and any of them may finish first.
            getAllLines();
            getAllStations();
            getAllAdvertisement();
        }
    }

    /**
     * 连按两次返回键退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: the first press at t=10000 with a stored time of 0 gives 10000 > 2000, so
            // the time is stored and the toast shown. A press at 11500 gives 1500 ≤ 2000 and
            // exits. A press at 12500 instead gives 2500 and restarts the window.
            if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
                currentBackPressedTime = System.currentTimeMillis();
                Toast.makeText(this, "再按一次返回键退出程序", Toast.LENGTH_SHORT).show();
            } else {
                System.exit(0);
            }
            // Returning true consumes Back, so the default finish never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other results leave serviceADD untouched, which makes onResume reopen the city picker
        // while the date is still empty.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {

            //获取SharedPreferences对象
            SharedPreferences config = getSharedPreferences(Constants.CONFIG, MODE_PRIVATE);

            //把城市信息封装在对象中
            serviceADD = new ServiceADD();
            // The fields are rebuilt from the Constants.CONFIG preferences. Missing keys fall back
            // to null or 0, except distance, which defaults to 1000.
            serviceADD.setName(config.getString("city_name", null));
            serviceADD.setWs(config.getString("ws", null));
            serviceADD.setStrsvr(config.getString("strsvr", null));
            serviceADD.setId(config.getInt("cid", 0));
            serviceADD.setArea(config.getString("city", null));
            serviceADD.setBusplay_addr(config.getString("busplay_addr", null));
            serviceADD.setCode(config.getInt("city_code", 0));
            serviceADD.setCity_lat(config.getFloat("city_lat", 0));
            serviceADD.setCity_lng(config.getFloat("city_lng", 0));
            serviceADD.setDate(config.getString("date", null));
            serviceADD.setDistance(config.getInt("distance", 1000));

            // 保存到全局Application
            application.setServiceADD(serviceADD);
            // 重置设置经纬度
            application.setClockSite(null);
        }
    }

    /**
     * 获取所有线路
     */
    public void getAllLines() {
        // uid and cid both take serviceADD.getId(), and pwd is always 00. The elements are joined
        // with \r\n by plain string concatenation.
        String inputXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<root>";
        inputXML += "\r\n<strsvr>" + serviceADD.getStrsvr() + "</strsvr>";
        inputXML += "\r\n<uid>" + serviceADD.getId() + "</uid>";
        inputXML += "\r\n<pwd>00</pwd>";
        inputXML += "\r\n<cid>" + serviceADD.getId() + "</cid>";
        inputXML += "\r\n<road_name></road_name>";
        inputXML += "\r\n</root>";

        // The finished XML is handed to the task as params[0].
        new GetAllLinesTask().execute(inputXML);
    }

    /**
     * 获取所有站点数据
     */
    public void getAllStations() {
        String inputXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<root>";
        inputXML += "\r\n<strsvr>" + serviceADD.getStrsvr() + "</strsvr>";
        inputXML += "\r\n<uid>" + serviceADD.getId() + "</uid>";
        inputXML += "\r\n<pwd>00</pwd>";
        inputXML += "\r\n<cid>" + serviceADD.getId() + "</cid>";
        // The element names must match what the station service expects, spelling included.
        inputXML += "\r\n<statioin_name></statioin_name>";
        inputXML += "\r\n<poi></poi>";
        inputXML += "\r\n<city></city>";
        inputXML += "\r\n</root>";

        new GetAllStationsTask().execute(inputXML);
    }

    /**
     * 获取广告数据
     */
    public void getAllAdvertisement() {
        String inputXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<root>";
        inputXML += "\r\n<uid>" + serviceADD.getId() + "</uid>";
        inputXML += "\r\n<pwd>00</pwd>";
        // The advert request sends the area as city. GetADTask sends it to busplay_addr rather
        // than the ws address the other two requests use.
        inputXML += "\r\n<city>" + serviceADD.getArea() + "</city>";
        inputXML += "\r\n</root>";

        new GetADTask().execute(inputXML);
    }

    /**
     * 获取所有线路的异步任务
     */
    private class GetAllLinesTask extends AsyncTask<String, Integer, String> {

        // 定义接收WEB Service响应数据
        private String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Runs off the main thread. The reply is kept in a field for onPostExecute, and
                // any exception turns the result into Constants.FAIL.
                response = WebServiceUtil.requestService(
                        InitActivity.this, serviceADD.getWs(),
                        Constants.REQUEST_LINE,
                        params[0], true);
            } catch (Exception e) {
                return Constants.FAIL;
            }
            return Constants.SUCCEED;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The message is taken from the application's handler, but controlHandler.sendMessage
            // retargets it, so controlHandler is the one that handles it.
            Message msg = application.msgHandler.obtainMessage();
            if (result.equals(Constants.SUCCEED)) {
                if (response != null) {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes());
                    try {
                        // If parsing throws, the exception is only logged and the application's
                        // existing lines stay as they were.
                        List<Line> lines = XmlParse.parseLine(inputStream);
                        application.setAllLines(lines);

                    } catch (Exception e) {
                        Log.i(Constants.LOG_TAG, "所有线路：" + e.getMessage());
                    }
                }
            }
            // Set whether the request or parse succeeded or not, so a failed line load never
            // blocks startup.
            getLineSucceed = true;
            controlHandler.sendMessage(msg);
        }
    }

    /**
     * 获取所有站点的异步任务
     */
    private class GetAllStationsTask extends AsyncTask<String, Integer, String> {
        private String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Same request path as GetAllLinesTask, but with the REQUEST_STATION operation.
                response = WebServiceUtil.requestService(
                        InitActivity.this, serviceADD.getWs(), Constants.REQUEST_STATION,
                        params[0], true);
            } catch (Exception e) {
                return Constants.FAIL;
            }
            return Constants.SUCCEED;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Message msg = application.msgHandler.obtainMessage();

            if (result.equals(Constants.SUCCEED)) {
                if (response != null) {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes());
                    try {
                        List<Station> stations = XmlParse.parseStation(inputStream);
                        // 保存获取到的站点数据
                        application.setAllStations(stations);

                    } catch (Exception e) {
                        Log.i(Constants.LOG_TAG, "所有站点：" + e.getMessage());
                    }
                }
            }
            // As with lines, this is marked done even after a failure, keeping the three-way gate
            // in step.
            getStationSucceed = true;
            controlHandler.sendMessage(msg);
        }
    }

    /**
     * 获取广告的异步任务
     */
    private class GetADTask extends AsyncTask<String, Integer, String> {
        String response;

        @Override
        protected String doInBackground(String... params) {

            try {
                response = WebServiceUtil.requestService(
                        InitActivity.this, serviceADD.getBusplay_addr(), Constants.REQUEST_ADINFO,
                        params[0], true);
            } catch (Exception e) {
                Log.i(Constants.LOG_TAG, "广告请求出错：" + e.getMessage());
                return Constants.FAIL;
            }
            return Constants.SUCCEED;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Message msg = application.msgHandler.obtainMessage();
            // A null response counts as failure here and goes to the fallback branch, unlike in
            // the line and station tasks.
            if (result.equals(Constants.SUCCEED) && response != null) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes());
                try {
                    adinfos = XmlParse.parseAdinfo(inputStream);
                    // Each loop pass overwrites imagePath but passes the current value to its own
                    // task. All tasks write the same cache file, so the image shown is whichever
                    // download finishes last.
                    for (Map<String, String> map : adinfos) {
                        imagePath = map.get("imagepath");
                        DownLoadTask downloadTask = new DownLoadTask();
                        downloadTask.execute(imagePath);
                    }
                    // The list is published immediately and does not wait for the image downloads.
                    application.setAllAdinfos(adinfos);
                } catch (Exception e) {
                    Log.i(Constants.LOG_TAG, "根据城市请求广告解析出错：" + e.getMessage());
                }
            } else {
                // Fallback: a single advert whose imagepath is the local cache file, so later code
                // still has one entry to show.
                Map<String, String> m = new HashMap<String, String>();
                adinfos = new ArrayList<Map<String, String>>();
                m.put("imagepath", path);
                adinfos.add(m);
                application.setAllAdinfos(adinfos);
                // controlHandler does not read obj, so this text is not displayed by this class.
                msg.obj = "对不起！" + "查询出错";
            }
            // Set in every branch, including parse exceptions caught above.
            getAdinfoSucceed = true;
            controlHandler.sendMessage(msg);
        }
    }

    /**
     * 下载图片的异步任务
     */
    private class DownLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection connection = null;
            try {
                // Each download fetches the address passed to its own execute.
                URL url = new URL(strings[0]);
                connection = (HttpURLConnection) url.openConnection();
                // Each of the connect and read phases gives up after 5 seconds with an
                // IOException, which is caught below.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();

                // Only an HTTP 200 rewrites the cache, so other codes keep the previous image.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    casheToDisk(connection.getInputStream());
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Always returns the cache path, even after a failure, so onPostExecute re-displays
            // whatever the file currently holds.
            return file.getAbsolutePath();
        }

        /**
         * Copies the stream in 1024-byte chunks. FileOutputStream truncates the file first, so a
         * download that fails partway leaves a partial image.
         */
        private void casheToDisk(InputStream inputStream) {

            FileOutputStream fileOut = null;
            try {
                fileOut = new FileOutputStream(file);
                byte[] b = new byte[1024];
                int len;

                // read returns -1 only at end of stream, and len limits each write to the bytes
                // actually read.
                while ((len = inputStream.read(b)) != -1) {
                    fileOut.write(b, 0, len);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileOut != null) {
                    try {
                        fileOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // The returned path is file's absolute path, so setImage decodes the just-written
            // cache on the main thread.
            path = s;
            setImage();
        }
    }

    private void setImage() {
        // decodeFile returns null for a missing or undecodable file, so the view then receives a
        // null bitmap.
        Bitmap b = BitmapFactory.decodeFile(path);
        adIv.setImageBitmap(b);
    }
}
