/*
 * Backs the "more" screen: it shows the stored app version, and its three buttons open a feedback
 * dialog, open the introduction screen, or run a version check. Feedback is mailed on a plain
 * background thread. The thread's outcome code goes to this fragment's handler, which turns it
 * into text on the application-wide handler. The version check is an AsyncTask that fetches an XML
 * reply, parses the server version and compares it with the installed versionName, then either
 * offers the download service or shows a toast. onCreate must run first, since it caches the
 * activity, application and service area that all of these read.
 */
package com.cymeto.bus.activity.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymeto.bus.BusplayApplication;
import com.cymeto.bus.R;
import com.cymeto.bus.activity.BusplayActivity;
import com.cymeto.bus.activity.IntroductionActivity;
import com.cymeto.bus.activity.utils.BusplayAuthenticator;
import com.cymeto.bus.activity.utils.DownloadAppService;
import com.cymeto.bus.bean.ServiceADD;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.SuggestEditDialog;
import com.cymeto.bus.utils.WebServiceUtil;
import com.cymeto.bus.utils.XmlParse;

import java.io.ByteArrayInputStream;

public class MoreFragment extends Fragment implements View.OnClickListener {


	private BusplayApplication application;
	private BusplayActivity activity;
	private TextView date;
	private TextView day;
	private TextView temp;
	private ImageView weather;
	private TextView appversion;
	private Button suggest;
	private Button introduce;
	private Button check_update;
	private ServiceADD serviceADD;
	private boolean HasHigheVersion;

	public static MoreFragment newInstance() {
		MoreFragment fragment = new MoreFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity must be a BusplayActivity and its application context a BusplayApplication,
		// or these casts throw; both, plus serviceADD, are cached for the click handlers and the
		// task.
		activity = (BusplayActivity) getActivity();
		application = (BusplayApplication) activity.getApplicationContext();
		serviceADD = application.getServiceADD();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more, container, false);
		
		appversion = (TextView) view.findViewById(R.id.fm_tv_appversion);
		// Reads "app_version" from the CONFIG preferences; if the key was never written, the label
		// shows only its prefix.
		appversion.setText("当前版本: "
				+ activity.getSharedPreferences(Constants.CONFIG, Context.MODE_PRIVATE).getString(
						"app_version", ""));

		suggest = (Button) view.findViewById(R.id.fm_bt_suggest);
		suggest.setOnClickListener(this);

		introduce = (Button) view.findViewById(R.id.fm_bt_intro);
		introduce.setOnClickListener(this);

		check_update = (Button) view.findViewById(R.id.fm_bt_checkupdate);
		check_update.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fm_bt_suggest:
			final SuggestEditDialog.Builder builder = new SuggestEditDialog.Builder(
					activity);
			builder.setTitle("您的建议或意见").setMessage("")
					.setPositiveButton("发送", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final String content = builder.getMessage();
							// Blank or whitespace-only input sends nothing, but the dialog is
							// still dismissed below.
							if (null != content && !content.trim().equals("")) {
								final BusplayAuthenticator.MailStruct mailStruct = new BusplayAuthenticator.MailStruct();
								mailStruct.str_to_mail = getResources().getString(R.string.email);
								mailStruct.str_from_mail = getResources().getString(R.string.email);
								mailStruct.str_smtp = getResources().getString(R.string.service);
								mailStruct.str_user = getResources().getString(R.string.email);
								mailStruct.str_pass = getResources().getString(R.string.pass);
								mailStruct.str_content = content;
								// The subject is the current service area's name, taken from the
								// serviceADD cached in onCreate.
								mailStruct.str_subject = serviceADD.getName();

								// Mailing is network work, so it runs off the main thread; the
								// outcome is reported only as handler code 1 (sent) or 2 (any
								// exception).
								new Thread(new Runnable() {

									@Override
									public void run() {
										try {
											BusplayAuthenticator
													.send_mail_file(mailStruct);
											handler.sendEmptyMessage(1);
										} catch (Exception e) {
											Log.i(Constants.LOG_TAG,
													"发送邮件出错：" + e.getMessage());
											handler.sendEmptyMessage(2);
										}
									}
								}).start();
							}
							dialog.dismiss();
						}
					}).create().show();

			break;
		case R.id.fm_bt_checkupdate:
			new GetVersionTask().execute();
			break;
		case R.id.fm_bt_intro:
			Intent intent = new Intent(activity,
					IntroductionActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Created when the fragment is constructed, so it binds to that thread's looper. Because
	 * dispatchMessage is overridden, every message is translated whatever its what value: 1 gives
	 * the thank-you text and anything else the retry text, which is passed as obj to
	 * application.msgHandler.
	 */
	public Handler handler = new Handler() {
		public void dispatchMessage(Message msg) {
			Message message = application.msgHandler.obtainMessage();
			if (msg.what == 1) {
				message.obj = "发送成功,谢谢您的支持,我们会尽快改进";
			} else {
				message.obj = "发送失败,请重试";
			}
			application.msgHandler.sendMessage(message);
			super.dispatchMessage(msg);
		}
	};

	
	/**
	 * 获取版本信息
	 */
	private class GetVersionTask extends AsyncTask<String, Integer, String> {
		String response = null;

		protected String doInBackground(String... params) {
			try {
				// Only the raw reply is stored in response here; parsing waits for onPostExecute
				// on the main thread. Any exception becomes FAIL, and onPostExecute then does
				// nothing.
				response = WebServiceUtil.requestService(activity,
						Constants.SERVICE_WS, Constants.REQUEST_SERVICE,
						null, true);
			} catch (Exception e) {
				Log.i(Constants.LOG_TAG, "城市请求出错：" + e.getMessage());
				return Constants.FAIL;
			}
			return Constants.SUCCEED;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals(Constants.SUCCEED)) {
				try {
					String ver = null;
					// A SUCCEED result can still carry a null reply, and then nothing is shown.
					if (null != response) {
						ByteArrayInputStream instream = new ByteArrayInputStream(
								response.getBytes());
						String serviceVersion = XmlParse.parseVersion(instream);
						try {
							ver = activity.getPackageManager().getPackageInfo(
									activity.getPackageName(), 0).versionName;
							// The installed version is stored on the application before any
							// comparison, even when the server version turns out empty.
							application.setVersion(ver);
							// A missing or empty server version shows nothing. The check is plain
							// string equality, so installed "1.2" against server "1.3" prompts a
							// download, as does any other difference in either direction, while
							// "1.2" against "1.2" shows the up-to-date toast.
							if (null != serviceVersion && !"".equals(serviceVersion)) {
								if (!ver.equals(serviceVersion)) {

									AlertDialog.Builder builder = new AlertDialog.Builder(
											activity);
									builder.setTitle("检测到新版本!是否下载安装?")
											.setCancelable(true)
											.setNegativeButton("暂时不", null)
											.setPositiveButton("去下载",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent downIntent = new Intent(
																	activity,
																	DownloadAppService.class);
															// The download itself is left to DownloadAppService;
															// the negative button has a null listener, so it
															// only closes the dialog.
															activity.startService(downIntent);
														}
													}).show();
								} else {
									application.popToast(activity, "已经是最新版本!");
								}
							}
						} catch (PackageManager.NameNotFoundException e) {
							Log.i(Constants.LOG_TAG, "获取版本失败！");
						}
					}
				} catch (Exception e) {
					Log.i(Constants.LOG_TAG, "城市请求解析出错：" + e.getMessage());
				}
			}
		}
	}
}
