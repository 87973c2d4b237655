/*
 * Shows transfer plans between two stations. onCreate reads the start and end Station from the
 * intent and calls getTransferPlan, which sends an XML request through TransferTask. When the
 * reply parses to at least one Transfer, PlanAdapter lists the plans, setCurrentPlan lays out the
 * first plan in detail, and DBManager stores the station pair unless a row for it already exists.
 * Tapping a list row selects that plan, the swap button exchanges start and end and queries again,
 * and the back button returns the pair as a result only when the intent's flag is 1 and the
 * current pair was newly stored. transfers is shared by the task, the adapter and the item click
 * handler, and each parse replaces it.
 */
package com.cymeto.bus.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cymeto.bus.BusplayApplication;
import com.cymeto.bus.R;
import com.cymeto.bus.bean.Line;
import com.cymeto.bus.bean.ServiceADD;
import com.cymeto.bus.bean.Station;
import com.cymeto.bus.bean.Transfer;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.DBManager;
import com.cymeto.bus.utils.WebServiceUtil;
import com.cymeto.bus.utils.XmlParse;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class TransferDetialActivity extends Activity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private BusplayApplication application;

    private ImageButton back; // 后退按钮
    private TextView title; // 顶部站点信息
    private ImageButton turn; // 交换按钮
    private TextView hint; // 提示信息
    private LinearLayout contentView; // 整个内容的父布局
    private LinearLayout detail; // 行程内容
    private PlanAdapter planAdapter; // 规划方案适配器
    private ListView itemList; // 规划方案列表
    private DBManager dbManager;

    /**
     * Read under Constants.FLAG with a default of 0; only the value 1 lets the back button return
     * the pair with RESULT_OK.
     */
    private int flag;
    private Station start; // 起点
    private Station end; // 终点
    /**
     * The plan whose legs the detail rows show; addSiteView and addLineView read it.
     */
    private Transfer currentPlan;
    /**
     * The number of rows in detail for currentPlan: one per leg plus one before, between and after
     * the legs; addSiteView compares against it to find the last row.
     */
    private int subViewCount;
    /**
     * Shared full-width, wrap-height parameters set on every detail row, because those rows are
     * inflated without a parent.
     */
    private LinearLayout.LayoutParams layoutParams;

    /**
     * Starts empty so the adapter reports zero rows before the first reply; TransferTask later
     * assigns the parser's list to this field.
     */
    private List<Transfer> transfers = new ArrayList<Transfer>(); // 规划的所有换乘方案

    private ServiceADD serviceADD;

    /**
     * True only when the query of the pair shown now stored it as a new start and end pair.
     */
    private boolean succeed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_detial);

        application = (BusplayApplication) getApplicationContext();
        serviceADD = application.getServiceADD();
        // Opened here and closed in onDestroy; TransferTask uses it to look up and store station
        // pairs.
        dbManager = new DBManager(this);

        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        back = (ImageButton) findViewById(R.id.atd_back);
        back.setOnClickListener(this);

        title = (TextView) findViewById(R.id.atd_from_to);

        turn = (ImageButton) findViewById(R.id.atd_change);
        turn.setOnClickListener(this);

        hint = (TextView) findViewById(R.id.hint);

        contentView = (LinearLayout) findViewById(R.id.atd_view);

        planAdapter = new PlanAdapter();
        itemList = (ListView) findViewById(R.id.atd_item);
        itemList.setAdapter(planAdapter);
        itemList.setOnItemClickListener(this);

        detail = (LinearLayout) findViewById(R.id.atd_content);

        flag = getIntent().getIntExtra(Constants.FLAG, 0);
        // The intent must carry Station parcelables under "start" and "end"; the title reads both
        // right away.
        start = getIntent().getParcelableExtra("start");
        end = getIntent().getParcelableExtra("end");

        title.setText(start.getName() + " -- " + end.getName());

        // The first query runs at once, and the searching hint covers the content until the reply
        // is handled.
        getTransferPlan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbManager != null)
            dbManager.closeDB();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.atd_back:
                // The launch intent is reused as the result, with ids and names under the
                // Constants keys; on any other path the activity finishes without setting a
                // result, so the caller gets RESULT_CANCELED.
                if (flag == 1 && succeed) {
                    Intent intent = getIntent();
                    intent.putExtra(Constants.START_ID, start.getId());
                    intent.putExtra(Constants.START_NAME, start.getName());
                    intent.putExtra(Constants.END_ID, end.getId());
                    intent.putExtra(Constants.END_NAME, end.getName());
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
                break;
            case R.id.atd_change:
                // A swap drops the saved state until the new response stores the swapped pair.
                succeed = false;
                // A temporary variable swaps the two stations before the title and query use the
                // new order.
                Station station = start;
                start = end;
                end = station;
                title.setText(start.getName() + " -- " + end.getName());
                getTransferPlan(); // 交换后重新请求

                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The highlight is moved and the list redrawn before the detail pane is rebuilt; position
        // indexes transfers directly because the adapter rows follow its order.
        planAdapter.setSelectItem(position);
        planAdapter.notifyDataSetChanged();

        setCurrentPlan(transfers.get(position)); // 设置为当前方案
    }

    /**
     * 设置当前的换乘方案
     *
     * @param plan
     */
    private void setCurrentPlan(Transfer plan) {
        currentPlan = plan;
        detail.removeAllViews();
        // Legs sit at odd rows and station rows at the even rows around them; a plan with 2 legs
        // gives 5 rows: start (0), leg 0 (1), walk (2), leg 1 (3), end (4).
        subViewCount = currentPlan.getItems().size() * 2 + 1; // 子布局数量

        for (int i = 0; i < subViewCount; i++) {
            if (i % 2 == 0) { // 偶数位置是起点、终点或步行换乘
                detail.addView(addSiteView(i));
            } else { // 奇数位置是乘车线路
                detail.addView(addLineView(i));
            }
        }
    }

    /**
     * 添加换乘信息item布局
     */
    private View addSiteView(int i) {
        View view = LayoutInflater.from(application).inflate(
                R.layout.transfer_detail1_item, null);
        view.setLayoutParams(layoutParams);
        ImageView icon = (ImageView) view.findViewById(R.id.tdi_tv_icon);
        TextView info = (TextView) view.findViewById(R.id.tdi_tv_label);
        // The start row takes the boarding station of the first leg.
        if (i == 0) { // 起点
            icon.setImageResource(R.drawable.start_site);
            info.setTextColor(Color.parseColor("#57B84F"));
            info.setText("起点："
                    + currentPlan.getItems().get(0)
                    .getFromstation());
        } else if (i == (subViewCount - 1)) { // 终点
            icon.setImageResource(R.drawable.end_site);
            info.setTextColor(Color.parseColor("#fa2517"));
            // For the last row, i = subViewCount - 1 = 2n, so i / 2 - 1 = n - 1 picks the final
            // leg; with 2 legs, i = 4 and the destination comes from leg 1.
            info.setText("终点："
                    + currentPlan.getItems().get(i / 2 - 1).getTostation());
        } else { // 步行
            // Every even row between the ends is labelled as a walking transfer without naming a
            // station.
            icon.setImageResource(R.drawable.walk);
            info.setTextColor(Color.parseColor("#3598dc"));
            info.setText("步行换乘");
        }
        return view;
    }

    /**
     * 添加路线信息item布局
     */
    private View addLineView(int i) {
        View view = LayoutInflater.from(application).inflate(
                R.layout.transfer_detail2_item, null);
        view.setLayoutParams(layoutParams);

        // Row i = 2k + 1 shows leg k, so i / 2 gives k; for example, row 3 maps to leg 1.
        final Line leg = currentPlan.getItems().get(i / 2);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a leg opens TrackDiagramActivity with a Bundle under Constants.DATA
                // holding flag 3, the line name, the boarding station name, and the leg's end_id
                // as stationId.
                Intent intent = new Intent(TransferDetialActivity.this, TrackDiagramActivity.class);
                Bundle b = new Bundle();
                b.putInt(Constants.FLAG, 3);
                b.putString("lineName", leg.getName());
                b.putString("stationName", leg.getFromstation());
                b.putInt("stationId", leg.getEnd_id());
                intent.putExtra(Constants.DATA, b);
                startActivity(intent);
            }
        });

        // Within this method, the local start and end views hide the Station fields of the same
        // name.
        TextView start = (TextView) view.findViewById(R.id.tdi_tv_start);
        TextView info = (TextView) view.findViewById(R.id.tdi_tv_num);
        TextView end = (TextView) view.findViewById(R.id.tdi_tv_end);
        TextView routeName = (TextView) view.findViewById(R.id.tdi_tv_name);

        start.setText(leg.getFromstation() + " 上车");
        info.setText("经过 " + leg.getStationCount() + " 站");
        end.setText(leg.getTostation() + " 下车");
        routeName.setText(leg.getName());

        return view;
    }

    /**
     * 查询换乘方案
     */
    public void getTransferPlan() {
        // Stations are sent by name inside from_stationid and to_stationid; the coordinate and
        // cood_type elements are sent empty, and the service id fills both uid and cid.
        String sendText = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<root>";
        sendText += "\r\n<strsvr>" + serviceADD.getStrsvr() + "</strsvr>";
        sendText += "\r\n<uid>" + serviceADD.getId() + "</uid>\r\n<pwd>00</pwd>";
        sendText += "\r\n<cid>" + serviceADD.getId() + "</cid>";
        sendText += "\r\n<from_stationid>" + start.getName() + "</from_stationid>";
        sendText += "\r\n<to_stationid>" + end.getName() + "</to_stationid>";
        sendText += "\r\n<from_lat></from_lat>";
        sendText += "\r\n<from_lng></from_lng>";
        sendText += "\r\n<to_lat></to_lat>";
        sendText += "\r\n<to_lng></to_lng>";
        sendText += "\r\n<cood_type></cood_type>";
        sendText += "\r\n</root>";

        new TransferTask().execute(sendText);
    }

    /**
     * 类名：TransferTask.java
     * 描述：获得换乘方案信息并解析
     */
    class TransferTask extends AsyncTask<String, Integer, String> {
        String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The hint replaces the whole content while the query runs; it is hidden again only
            // after a reply that is handled without an exception.
            hint.setVisibility(View.VISIBLE); // 显示提示信息
            hint.setText("正在查询……");
            contentView.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The raw reply is kept in the field; the return value only records whether the
                // call threw.
                response = WebServiceUtil.requestService(
                        TransferDetialActivity.this, serviceADD.getWs(),
                        Constants.REQUEST_TRANSFER, params[0], true);
            } catch (Exception e) {
                Log.i(Constants.CONFIG, "换乘方案请求：" + e.getMessage());
                return Constants.FAIL;
            }
            return Constants.SUCCEED;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The message is sent only when no plan is found or when the request fails; an
            // exception while handling the reply changes only the hint text.
            Message msg = application.msgHandler.obtainMessage();
            if (result.equals(Constants.SUCCEED) && response != null) {
                ByteArrayInputStream ins = new ByteArrayInputStream(response
                        .getBytes());
                try {
                    // The list is cleared before the parser's result replaces it, so if parsing
                    // throws, transfers is left empty.
                    transfers.clear(); // 每次解析前清空
                    transfers = XmlParse.parserTransfer(ins); // 解析
                    if (transfers == null || transfers.size() == 0) {
                        // With no plan, no pair is stored and succeed keeps its value.
                        detail.removeAllViews(); // 上一方案的行程不再显示
                        msg.obj = "未规划换乘方案";
                        application.msgHandler.sendMessage(msg);
                    } else {
                        // The first plan is selected by default; the list is redrawn below.
                        planAdapter.setSelectItem(0); // 默认选择第一项
                        setCurrentPlan(transfers.get(0)); // 默认选择第一项

                        // The pair is looked up by start and end name, and only an unseen pair is
                        // inserted; for example, querying A to B twice stores it on the first
                        // reply (succeed true) and finds it on the second (succeed false).
                        String sql = "SELECT * FROM TRANSFER_TABLE"
                                + " WHERE START_NAME = ? AND END_NAME = ?";
                        String[] selectionArgs = new String[]{start.getName(),
                                end.getName()};
                        if (dbManager.isHave(sql, selectionArgs)) { // 数据库是否存在
                            succeed = false;
                        } else { // 数据库不存在则保存
                            dbManager.addTransfer(serviceADD.getId(), start,
                                    end);
                            succeed = true;
                        }
                    }
                    // Runs for both the empty and the non-empty result, so the list always
                    // reflects the latest parse and the selected row.
                    planAdapter.notifyDataSetChanged();

                    hint.setVisibility(View.GONE); // 隐藏提示信息
                    contentView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // Parse and database errors both end here; the hint stays visible with this
                    // text and the content stays hidden.
                    hint.setText("查询出错……");
                    Log.i(Constants.CONFIG, "根据线路名请求解析：" + e.getMessage());
                }
            } else {
                // When the request fails, the earlier plans and rows stay in place but stay hidden
                // behind the hint.
                hint.setText("没有查询结果……");
                msg.obj = "对不起！查询出错";
                application.msgHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 类名：PlanAdapter.java
     * 描述：规划方案显示
     */
    class PlanAdapter extends BaseAdapter {

        /**
         * -1 means no row is highlighted until a reply with plans selects row 0.
         */
        private int selectItem = -1;

        @Override
        public int getCount() {
            return transfers.size();
        }

        @Override
        public Transfer getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled: only a new row is inflated and given a holder, and a reused row
            // returns its holder from the tag.
            if (view == null) {
                view = LayoutInflater.from(application).inflate(
                        R.layout.transfer_item, viewGroup, false);
                holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(R.id.name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            String plan = transfers.get(i).getPlan();
            holder.label.setText(plan);
            // Recycled rows keep their old background, so both branches set a colour on every
            // call.
            if (i == selectItem) { // 选中行改变背景色
                view.setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                view.setBackgroundColor(getResources().getColor(
                        R.color.background_primary));
            }
            return view;
        }

        /**
         * 描述：传入选中行
         *
         * @param selectItem 选中行
         */
        public void setSelectItem(int selectItem) {
            // The highlight moves only after notifyDataSetChanged, which onItemClick and
            // onPostExecute call after this.
            this.selectItem = selectItem;
        }

        private class ViewHolder {
            TextView label;
        }
    }
}
