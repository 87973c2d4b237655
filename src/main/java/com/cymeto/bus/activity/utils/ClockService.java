/*
 * Polls a web service for the bus nearest the user's chosen waiting stop and raises one boarding
 * alert. A Timer runs a task 1 s after start and then every 5 s; each run reads the clock site
 * from the application, builds an XML request and starts ForRecentVehicle, whose onPostExecute
 * parses the reply, decides whether to alert, and broadcasts progress. The first alert stores the
 * vehicle id in carId and sets isNotify; after that, a reply whose first vehicle has another id,
 * or has no vehicle, ends the service through stopClockService.
 */
package com.cymeto.bus.activity.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cymeto.bus.BusplayApplication;
import com.cymeto.bus.R;
import com.cymeto.bus.bean.ClockSite;
import com.cymeto.bus.bean.ServiceADD;
import com.cymeto.bus.bean.Vehicle;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.WebServiceUtil;
import com.cymeto.bus.utils.XmlParse;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ClockService extends Service {

    /**
     * Id passed to NotificationManager.notify, so a new alert replaces an earlier one instead of
     * adding a second entry.
     */
    private static int NOTIFICATION_FLAG = 2001;
    private static int REQUEST_NOTIFY = 2002;
    private BusplayApplication application;
    private NotificationManager manger;

    /**
     * Reloaded from the application on every timer tick, then read by the async callback and by
     * stopClockService.
     */
    private ClockSite clockSite;//闹钟提醒实体对象
    private ServiceADD serviceADD;
    /**
     * Turns true once an alert has been shown and stays true for the life of this service
     * instance; carId holds the id of the vehicle that alert was for.
     */
    private boolean isNotify;
    private int carId;

    private TimerTask vehicleTask;//定时器任务
    private Timer vehicleTime;//定时器

    @Override
    public IBinder onBind(Intent intent) {
        throw null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = (BusplayApplication) getApplicationContext();
        serviceADD = application.getServiceADD();
        manger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A start that finds the timer running builds it afresh, as a scheduled task can't be
        // scheduled again.
        stopRemindTimer();
        startRemindTimer();
        // With START_NOT_STICKY the system does not recreate the service after killing it unless a
        // new start arrives.
        return START_NOT_STICKY;
    }

    /**
     * 停止服务调用
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRemindTimer();
    }

    //启动定时器
    public void startRemindTimer() {
        //开始计时器
        if (vehicleTime == null)
            vehicleTime = new Timer();

        if (vehicleTask == null) {
            vehicleTask = new TimerTask() {
                @Override
                public void run() {
                    //判断设置的站点是否存在
                    clockSite = application.getClockSite();
                    // The stop was removed from the application, so the service clears the screen,
                    // marks itself closed and stops; onDestroy then cancels the timer.
                    if (clockSite == null) {
                        Intent intent = new Intent(Constants.ACTION_CLEAR);
                        application.sendBroadcast(intent);
                        application.setClose(true);
                        stopSelf();
                    } else {
                        //判断网络是否有效
                        if (!WebServiceUtil.isNetworkConnected(ClockService.this)) {
                            application.msgHandler.obtainMessage(0, "请连接网络").sendToTarget();
                        } else {
                            //拼取数据缓冲区
                            String inputXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<root>";
                            inputXml += "\r\n<strsvr>" + serviceADD.getStrsvr() + "</strsvr>";
                            inputXml += "\r\n<uid>" + serviceADD.getId() + "</uid>\r\n<pwd>00</pwd>";
                            inputXml += "\r\n<cid>" + clockSite.getClockLineId() + "</cid>";
                            inputXml += "\r\n<from_stationid>" + clockSite.getFirstStationId() + "</from_stationid>";
                            inputXml += "\r\n<wait_stationid>" + clockSite.getWaitId() + "</wait_stationid>";
                            inputXml += "\r\n</root>";
                            //异步请求
                            new ForRecentVehicle().execute(inputXml);
                        }
                    }//end else
                }
            };
        }
        if (vehicleTime != null && vehicleTask != null) {
            // Timer.schedule with a period runs at fixed delay: each run starts 5000 ms after the
            // previous run began, first run after 1000 ms.
            vehicleTime.schedule(vehicleTask, 1000, 5000);
        }
    }

    public void stopRemindTimer() {
        if (vehicleTime != null) {
            // Cancelling drops every pending run; nulling both fields lets startRemindTimer build
            // new objects.
            vehicleTime.cancel();
            vehicleTime = null;
        }
        if (vehicleTask != null) {
            vehicleTask.cancel();
            vehicleTask = null;
        }
    }

    //停止关闭服务
    public void stopClockService() {
        //设置服务停止
        application.setClose(true);
        //停止服务
        stopSelf();
        // The broadcast reads the wait station id from the field before the application's clock
        // site is cleared, so receivers learn which stop was dropped.
        Intent intent = new Intent(Constants.ACTION_CLEAR);
        intent.putExtra(Constants.STATION_ID, clockSite.getWaitId());
        application.sendBroadcast(intent);
        application.setClockSite(null);
    }

    public void setNotifyBody(Vehicle vehicle) {
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this);
        //设置弹出的通知栏消息
        notifyBuilder.setTicker("公交看看——上车提醒");
        String content = "";
        // Count 0 means no stops remain, so the text gives only the distance; with count 3 and 800
        // m it reads "...3站，800米！".
        if (vehicle.getCount() == 0) {
            notifyBuilder.setContentTitle(clockSite.getWaitName() + "即将进站");
            content = clockSite.getClockLineName() + "公交距离" + clockSite.getWaitName() + "站点" + vehicle.getDistance() + "米！";
        } else {
            notifyBuilder.setContentTitle(clockSite.getWaitName() + "候车提醒");
            content = clockSite.getClockLineName() + "公交距离" + clockSite.getWaitName() + "站点" + vehicle.getCount() + "站，" + vehicle.getDistance() + "米！";
        }
        notifyBuilder.setContentText(content);
        //设置通知栏消息是否可清除
        notifyBuilder.setAutoCancel(true);
        //设置震动
        long[] vibrates = new long[10];
        // Fills the pattern as 1000, 3000, 1000, 3000, and so on; Android reads it as a 1 s wait,
        // then five 3 s buzzes with 1 s pauses between them, about 20 s in all.
        for (int i = 1; i <= vibrates.length; i++) {
            if (i % 2 == 0)
                vibrates[i - 1] = 3000;
            else
                vibrates[i - 1] = 1000;
        }
        notifyBuilder.setVibrate(vibrates);
        notifyBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notify));
        //设置小图标
        notifyBuilder.setSmallIcon(R.drawable.s_logo);
        //设置通知栏图标
        notifyBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.m_logo));
        //获得notify的build实例
        Notification notify = notifyBuilder.build();
        //根据NOTIFICATION_FLAG值来通知管理器来区分消息
        manger.notify(NOTIFICATION_FLAG, notify);

        //通知地图闹钟进站
        Intent interruptIntent = new Intent(Constants.ACTION_INTERRUPT);
        // State 4 marks the stop as alerted; onPostExecute sets 3 only while no alert has been
        // shown.
        application.sendBroadcast(interruptIntent);
        //设置站点提醒为进站
        application.getClockSite().setState(4);

        // Recording the vehicle keeps later polls from alerting again and lets them tell when this
        // bus has passed.
        carId = vehicle.getId();
        isNotify = true;
    }


    /**
     * 获得最近车辆信息
     */
    class ForRecentVehicle extends AsyncTask<String, Integer, String> {

        /**
         * Written on the background thread and read in onPostExecute after doInBackground returns.
         */
        String response;

        @Override
        protected String doInBackground(String... params) {
            try {
                response = WebServiceUtil.requestService(ClockService.this, serviceADD.getWs(),
                        Constants.REQUEST_LAST_VEHICLE, params[0], false);
            } catch (Exception e) {
                Log.i(Constants.CONFIG, "请求最近车辆信息出错：" + e.getMessage());
                // A failed request makes onPostExecute do nothing, so the next tick simply tries
                // again.
                return Constants.FAIL;
            }

            return Constants.SUCCEED;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s.equals(Constants.SUCCEED) && response != null) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes());
                try {
                    //解析XML集合，获取第一条最近车辆信息
                    List<Vehicle> vehicles = XmlParse.parseVehicle(inputStream);
                    //请求的车辆信息
                    if (null != vehicles && vehicles.size() != 0) {
                        // Only the first vehicle in the reply drives every decision below.
                        Vehicle vehicle = vehicles.get(0);
                        //小于1000米提醒上车
                        if (vehicle.getDistance() < 1000) {
                            //如果已经提示过且提示的车辆与现在的车辆不一致，则停止服务
                            if (isNotify) {
                                if (vehicle.getId() != carId) {
                                    stopClockService();
                                    return;
                                }
                            } else {
                                setNotifyBody(vehicle);
                            }
                        } else if (vehicle.getCount() == 0) {
                            if (isNotify) {
                                if (vehicle.getId() != carId) {
                                    stopClockService();
                                    return;
                                }
                            } else {
                                setNotifyBody(vehicle);
                            }
                        } else {//其他情况
                            // A bus that is still far away and has stops left only matters once an
                            // alert exists and the vehicle has changed.
                            if (isNotify && vehicle.getId() != carId) {
                                stopClockService();
                                return;
                            }
                        }
                        Log.i(Constants.LOG_TAG, carId + "上次 " + vehicle.getId() + "车辆 " + clockSite.getWaitName() + "相距 " + vehicle.getDistance() + " 米");
                        if (!isNotify)
                            application.getClockSite().setState(3);
                        // FLAG tells receivers whether the alert has already been raised; speed,
                        // count and distance come from the same first vehicle.
                        Intent intent = new Intent(Constants.ACTION_UPDATE);
                        intent.putExtra(Constants.STATION_NAME, clockSite.getWaitName());
                        intent.putExtra(Constants.LINE_NAME, clockSite.getClockLineName());
                        intent.putExtra(Constants.BOROADCAST_SPEED, vehicle.getSpeed());
                        intent.putExtra(Constants.BOROADCAST_COUNT, vehicle.getCount());
                        intent.putExtra(Constants.FLAG, isNotify);
                        intent.putExtra(Constants.BOROADCAST_DISTANCE, vehicle.getDistance());
                        application.sendBroadcast(intent);
                    } else {
                        //闹钟提醒已完成
                        if (isNotify)
                            stopClockService();
                    }
                } catch (Exception e) {
                    // Parse errors are only logged, and polling continues on the next tick.
                    Log.i(Constants.CONFIG, "请求最近车辆信息解析：" + e.getMessage());
                }
            }
        }
    }

}
