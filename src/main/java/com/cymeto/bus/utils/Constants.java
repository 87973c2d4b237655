/*
 * Shared string names for the app: the SQLite file and the table and column names used by
 * SQLHelper and DBManager, the SOAP endpoint, namespace and method names that
 * WebServiceUtil.requestService sends, the keys of service replies, and intent and broadcast
 * action and extra names. The fields are static but not final, so any code can reassign them at
 * run time, and every reader sees the new value from then on.
 */
package com.cymeto.bus.utils;

public class Constants {

	/**
	 * 配置name. Also the SQLite file name that DBManager passes to SQLHelper.getInstance.
	 */
	public static String CONFIG = "busplay";
	
	public static String LOG_TAG = "busplay-tag:";
	
	/**
	 * WebService地址
	 */
	public static String SERVICE_WS = "http://www.transit-host.example/gpsapp/page/webservices/MobileWebService.asmx";
	
	/**
	 * requestService uses this both as the request namespace and as the prefix of the SOAP action,
	 * which is this text followed directly by the method name, so the trailing slash is what
	 * separates the two.
	 */
	public static String NAMESPACE = "http://www.transit-host.example/";
	
	/**
	 * 通用服务返回字段
	 */
	public static String FAIL = "fail";

	public static String SUCCEED = "succeed";

	public static String FLAG = "flag";

	/**
	 * Besides naming the data field of a service reply, DBManager.queryTransfer uses this as the
	 * map key for the combined "start -- end" label.
	 */
	public static String DATA = "data";

	public static String ACTION_INTERRUPT = "interrupt";

	public static String ACTION_UPDATE = "update";

	public static String ACTION_CLEAR = "clear";

	/**
	 * 数据库字段
	 */
	public static String CID = "cid";

	/**
	 * DBManager's literal SELECT statements spell table names in capitals. SQLite compares
	 * identifiers without regard to case, so they reach these tables, but renaming a table here
	 * also means changing those literals.
	 */
	public static String STATION_TABLE = "station_table";

	public static String LINE_TABLE = "line_table";

	public static String TRANSFER_TABLE = "transfer_table";

	public static String FAVORITE_TABLE = "favorite_table";

	public static String STATION_ID = "station_id";

	public static String STATION_NAME = "station_name";

	public static String CURRENT_NAME = "current_name";

	public static String LINE_ID = "line_id";

	public static String LINE_NAME = "line_name";

	public static String LINE_TOSTATION = "line_tostation";

	public static String START_ID = "start_id";

	public static String START_NAME = "start_name";

	public static String END_ID = "end_id";

	public static String END_NAME = "end_name";

	/**
	 * 服务接口名称
	 */
	
	/**
	 * 1.获取服务地址
	 */
	public static String REQUEST_SERVICE = "get_service_address";
	/**
	 * 2.根据站点名称搜索站点
	 */
	public static String REQUEST_STATION= "mb_get_station_by_name";
	/**
	 * 3.根据站点ID搜索途经线路
	 */
	public static String REQUEST_LINE_BY_STATIONID = "mb_get_line_by_stationid";
	
	/**
	 * 4.根据线路名称搜索线路信息
	 */
	public static String REQUEST_LINE = "mb_get_line_by_name";
	
	/**
	 * 5.根据经纬度搜索站点
	 */
	public static String REQUEST_STATION_BY_LATLNG = "mb_get_station_by_latlng";
	
	/**
	 * 6.根据线路搜索站点
	 */
	public static String REQUEST_STATION_BY_LINEID = "mb_getstation_by_line";
	
	/**
	 * 7.根据线路搜索车辆实时信息
	 */
	public static String REQUEST_REALTIME = "mb_get_line_vehicle_pos";
	
	/**
	 * 
	 * 8.根据线路搜索运行车辆
	 * 
	 * */
	public static String REQUEST_VEHICLES = "mb_get_line_vehicles";
	
	/**
	 * 9.根据线路，起始站点，终点站点搜索车辆位置
	 */
	public static String REQUEST_LAST_VEHICLE = "mb_get_station_distance";

	/**
	 * 10.根据起点名称 终点名称搜索换乘建议
	 */
	public static String REQUEST_TRANSFER = "mb_get_change_line";
	
	/**
	 * 11.根据线路名称 查询线路运行时间
	 */
	public static String REQUEST_ANCHOR = "mb_get_line_anchor";
	
	/**
	 * 12.根据城市名称 查询广告信息
	 */
	public static String REQUEST_ADINFO = "mb_get_AdInfo";
	
	/**
	 * 自定义Intent Action
	 */
	
	public static String ACTIVITY_INIT = "init";
	public static String ACTIVITY_BUSPLAY = "busplay";
	
	/**
	 * BroadCast Intent Action
	 */
	public static String BOROADCAST_SPEED = "speed";//速度 
	/**
	 * Extra keys of the update broadcast; senders and receivers must use the same text.
	 */
	public static String BOROADCAST_COUNT = "count";//语音提醒
	public static String BOROADCAST_DISTANCE = "distance";//距离
	
}
