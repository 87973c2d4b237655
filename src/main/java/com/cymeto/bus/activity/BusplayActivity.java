/*
 * Hosts the main screen: three fragment pages in a swipeable pager, kept in step with a row of
 * three radio tabs, under the current city name. Selecting a page checks the tab at the same
 * index, and checking a tab moves the pager. Each side skips the move when it is already in the
 * target state, so the two listeners settle instead of bouncing. When the application holds no
 * version yet and the network is up, a background task fetches the server version, stores the
 * installed version name, and shows a download popup if the two differ. Two back presses within
 * 2000 ms end the process.
 */
package com.cymeto.bus.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeto.bus.BusplayApplication;
import com.cymeto.bus.R;
import com.cymeto.bus.activity.fragment.HomeFragment;
import com.cymeto.bus.activity.fragment.MoreFragment;
import com.cymeto.bus.activity.fragment.TransferFragment;
import com.cymeto.bus.activity.utils.DownloadAppService;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.WebServiceUtil;
import com.cymeto.bus.utils.XmlParse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BusplayActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

    private BusplayApplication application;//全局对象

    /**
     * Private config preferences; they hold the saved app version and, under the
     * R.string.DOWNLOAD_ID key, a marker that is treated as a download already in progress.
     */
    private SharedPreferences sharedPreferences;

    private CustomViewPager viewPager;//WiewPager控件对象

    private RadioGroup control;//RadioGroup控件对象

    private FragmentAdapter pageAdapter;//ViewPager适配器对象

    private FragmentManager fragmentManager;//应用于ViewPager适配器对象，管理多个Fragment

    private TextView cityname;


    private HomeFragment homeFragment;    //首页Fragment

    private TransferFragment transferFragment;//换乘Fragment

    private MoreFragment moreFragment;    //更多Fragment

    private static final int BACK_PRESSED_INTERVAL = 2000; // 两次按返回键的间隔
    /**
     * Time of the last back press that showed the hint; starting at 0 makes the very first press
     * always fall outside the window.
     */
    private long currentBackPressedTime = 0; // 当前按返回键的时间

     /*
    * 主界面的初始化工作包括:
    * ①显示当前城市名称；
    * ②创建页面并设置标签切换；
    * ③若尚未获取版本，在网络可用时请求服务端版本信息，版本不同时提示下载。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busplay);
        application = (BusplayApplication) getApplicationContext();
        sharedPreferences = getSharedPreferences(Constants.CONFIG, MODE_PRIVATE);
        cityname = (TextView) findViewById(R.id.city_name);
        // A city with no name is treated as none chosen yet, so a prompt is shown instead.
        if (application.getServiceADD().getName() == null) {
            cityname.setText("请选择城市");
        } else {
            cityname.setText(application.getServiceADD().getName());
        }
        List<Fragment> fragments = initFragments(); //创建并添加Fragment
        fragmentManager = getSupportFragmentManager(); //获取FragmentManager
        pageAdapter = new FragmentAdapter(fragments, fragmentManager);

        /*
		 * 对ViewPager页面的操作设置，以及页面切换的监听
		 */
        viewPager = (CustomViewPager) findViewById(R.id.view_pager); //初始化ViewPager控件
        viewPager.setOffscreenPageLimit(2); //设置页面缓存数，三个页面全加载
        viewPager.setAdapter(pageAdapter); //设置Adapter，加载页面
        // Page-to-tab sync relies on the pager's page order matching the RadioGroup's child order;
        // checking the button fires onCheckedChanged, which finds the pager already on that page
        // and does not move it again.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) control.getChildAt(position)).setChecked(true); //选中所示页面的标签
            }
        });

        /*
		 * 对RadioGroup中单选事件的监听，使其与viewPager页面的交叉关系
		 */
        control = (RadioGroup) findViewById(R.id.ab_rg_tab); //初始化RadioGroup控件
        // Tab-to-page sync is handled by this activity's onCheckedChanged.
        control.setOnCheckedChangeListener(this);

        //判断当前版本是否已经获取
        if (application.getVersion() == null || "".equals(application.getVersion())) {
            // After a successful response the version is stored in the application, so later
            // onCreate calls skip this request.
            if (!WebServiceUtil.isNetworkConnected(this)) {
                application.popToast(this, "请连接网络……");
            } else {
                new GetVersionTask().execute();
            }
        }
    }




    /**
     * 获取版本信息任务
     *
     */
    private class GetVersionTask extends AsyncTask<String, Integer, String> {

        /**
         * Written by doInBackground on the worker thread and read by onPostExecute on the UI
         * thread; it stays null when the request throws.
         */
        String response = null;

        @Override
        protected String doInBackground(String... params) {
            try {
                // The version is parsed out of the same service response that the city list uses.
                response = WebServiceUtil.requestService(BusplayActivity.this, Constants.SERVICE_WS, Constants.REQUEST_SERVICE, null, true);
            } catch (Exception e) {
                Log.i(Constants.LOG_TAG, "城市请求出错：" + e.getMessage());
                // Any exception becomes FAIL, which onPostExecute ignores apart from this log, so
                // the version stays unset and the next onCreate tries again.
                return Constants.FAIL;
            }
            return Constants.SUCCEED;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            if (result.equals(Constants.SUCCEED)) {
                String serviceVersion = null;
                String localVersion = null;
                try {
                    if (response != null) {
                        // getBytes uses the platform default charset to turn the XML text back
                        // into a stream for the parser.
                        InputStream inputStream = new ByteArrayInputStream(response.getBytes());
                        serviceVersion = XmlParse.parseVersion(inputStream);
                        try {
                            // The installed versionName is recorded in the application and in
                            // preferences before the comparison, whatever its outcome.
                            localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            application.setVersion(localVersion);
                            sharedPreferences.edit().putString("app_version", localVersion).commit();
                            // An update is offered only when the server returns a non-empty
                            // version that differs as a string; e.g. local "1.2" against server
                            // "1.3" shows the popup, while a null or empty server value counts as
                            // no update.
                            if (serviceVersion != null && !"".equals(serviceVersion) && !localVersion.equals(serviceVersion)) {
                                //弹出提示框
                                View versionView = LayoutInflater.from(BusplayActivity.this).inflate(R.layout.version_popu, null);
                                // A focusable popup; with the empty BitmapDrawable background set
                                // below, touches outside it dismiss it.
                                final PopupWindow versionPopu = new PopupWindow(versionView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                                versionPopu.setOutsideTouchable(true);
                                versionPopu.setBackgroundDrawable(new BitmapDrawable());
                                // The pager serves only as the window anchor; the popup is
                                // centered on screen.
                                versionPopu.showAtLocation(viewPager, Gravity.CENTER, 0, 0);
                                Button download = (Button) versionView.findViewById(R.id.vp_bt_download);
                                download.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The download service is started only when external
                                        // storage is mounted.
                                        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                            application.popToast(BusplayActivity.this, "没有检测到SD卡!");
                                        } else {
                                            // A non-empty stored download id counts as a running
                                            // download, so the popup stays open and no second
                                            // service start is made.
                                            if (!TextUtils.isEmpty(sharedPreferences.getString(getString(R.string.DOWNLOAD_ID), ""))) {
                                                application.popToast(BusplayActivity.this, "已经在下载中...");
                                            } else {
                                                Intent downloadIntent = new Intent(BusplayActivity.this, DownloadAppService.class);
                                                startService(downloadIntent);
                                                versionPopu.dismiss();
                                            }
                                        }
                                    }
                                });
                            } else {
                                // The versions match or the server gave none, so any stored
                                // download marker is cleared and a later update can start a fresh
                                // download.
                                sharedPreferences.edit().remove(getString(R.string.DOWNLOAD_ID)).commit();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            // A failed lookup of this app's own package leaves the version unset.
                            Log.i(Constants.LOG_TAG, "获取版本失败！");
                        }
                    }
                } catch (Exception e) {
                    Log.i(Constants.LOG_TAG, "城市请求解析出错：" + e.getMessage());
                }
            }
        }
    }

    /**
     * 触屏2次back退出系统。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first press, or one more than 2000 ms after the last hinted press, only records
            // the time and shows the hint; e.g. presses at t and t+1500 exit, while presses at t
            // and t+2500 show the hint twice.
            if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
                currentBackPressedTime = System.currentTimeMillis();
                Toast.makeText(this, "再按一次返回键退出程序", Toast.LENGTH_SHORT).show();
            } else {
                // System.exit ends the whole process, not just this activity.
                System.exit(0);
            }
            // Back is consumed in both branches, so the default finish never runs.
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;

    }

    /**
     * 创建Fragment并添加至List,
     *
     * @return 页面列表
     */
    private List<Fragment> initFragments() {
        List<Fragment> fragments = new ArrayList<Fragment>();//页面列表
        // The order here fixes page indices 0, 1 and 2, which both onCheckedChanged and the page
        // listener assume.
        fragments.add(homeFragment = HomeFragment.newInstance()); //添加页面1
        fragments.add(transferFragment = TransferFragment.newInstance()); //添加页面2
        fragments.add(moreFragment = MoreFragment.newInstance()); //添加页面3
        return fragments;
    }

    /**
     * RadioButton选中状态监听，选中并展示对应页面。
     *
     * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup,
     * int)
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each tab id maps to a fixed page index; the index check avoids scrolling again when the
        // pager itself caused the tab change.
        switch (checkedId) {
            case R.id.ab_rb_home: //标签1选中状态处理
                ((RadioButton) group.getChildAt(0)).setChecked(true); //设置该标签按钮为选中状态
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(0, true); //滑动到界面1
                }
                break;
            case R.id.ab_rb_route: //标签2选中状态处理
                ((RadioButton) group.getChildAt(1)).setChecked(true); //设置该标签按钮为选中状态
                if (viewPager.getCurrentItem() != 1) {
                    viewPager.setCurrentItem(1, true); //滑动到界面2
                }
                break;
            case R.id.ab_rb_more: //标签3选中状态处理
                ((RadioButton) group.getChildAt(2)).setChecked(true); //设置该标签按钮为选中状态
                if (viewPager.getCurrentItem() != 2) {
                    viewPager.setCurrentItem(2, true); //滑动到界面3
                }
                break;
            // Unknown ids, including the -1 that RadioGroup reports when it is cleared, are
            // ignored.
            default:
                break;
        }
    }

    /**
     * FragmentAdapter类，使主界面中的Fragment与界面切换交替显示
     *
     */
    class FragmentAdapter extends FragmentPagerAdapter {

        /*
		 * mFragments存放Fragment对象用于ViewPager的数据源
		 */
        private List<Fragment> mFragments;

        /**
         * 构造器
         */
        public FragmentAdapter(List<Fragment> fragments, FragmentManager fm) {
            // FragmentPagerAdapter calls getItem only when its FragmentManager has no fragment yet
            // for that position.
            super(fm);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {

            // The count equals the list size, three as built by initFragments.
            return mFragments.size();
        }

    }

}
