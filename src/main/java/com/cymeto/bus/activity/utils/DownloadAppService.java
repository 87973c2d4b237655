/*
 * Downloads an APK with the system DownloadManager and, when the download completes, checks it and
 * opens it for installation. onStartCommand prepares a directory, enqueues the request and keeps
 * its id in download_id and in shared preferences; the receiver registered in onCreate compares
 * each completion broadcast's id with download_id and calls installApk. installApk finds the
 * downloaded file, requires its package name and signatures to match the running app, opens the
 * installer, and stops the service on every path.
 */
package com.cymeto.bus.activity.utils;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import com.cymeto.bus.R;
import com.cymeto.bus.utils.Constants;

import java.io.File;
import java.util.Arrays;

public class DownloadAppService extends Service {
	public String mSavePath;
	public String appName;
	public DownloadManager downloadManager;
	/**
	 * Stays 0 until enqueue sets it; the completion receiver compares broadcast ids against it.
	 */
	public long download_id;

	public DownloadAppService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public IntentFilter filter;
	public BroadcastReceiver receiver;

	@Override
	public void onCreate() {
		super.onCreate();
		filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		receiver = new BroadcastReceiver() {
			// 接收下载完成后的广播
			@Override
			public void onReceive(Context context, Intent intent) {
				// -1 is used when the broadcast carries no download id.
				long downloadId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (download_id == downloadId) {
					installApk();
				}

			}
		};
		registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; a service destroyed without it would leak the
		// receiver.
		unregisterReceiver(receiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//初始化下载路径
		File file = new File(Environment.getExternalStorageDirectory(),
				"cymeto");
		// File.delete only removes a file or an empty directory, so a non-empty directory stays
		// and mkdirs leaves it as it is.
		if (file.exists()) {
			file.delete();
		}
		file.mkdirs();
		mSavePath = file.getPath();
		appName = "公交看看.apk";
		//初始化DownloadManager
		downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
		//初始化url
		Uri uri = Uri.parse("http://www.bus-app.example/download/Bus.apk");
		DownloadManager.Request request = new DownloadManager.Request(uri);
		//设置保存路径
		request.setDestinationInExternalFilesDir(getBaseContext(),
				mSavePath, appName);
		//设置下载时通知栏显示的相关内容
		request.setTitle(appName);
		//在系统下载界面中可见
		request.setVisibleInDownloadsUi(true);
		//设置允许使用的网络类型，可以多选
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);
		//设置通知栏的可视类型：下载运行中和下载完成后可见
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		//下载将其enqueue到download队列，返回一个long型的id，实现通过id来查找下载的task
		download_id = downloadManager.enqueue(request);
		//保存到配置文件中
		getSharedPreferences(Constants.CONFIG, MODE_PRIVATE).edit().putString(getString(R.string.DOWNLOAD_ID), String.valueOf(download_id)).apply();
		return super.onStartCommand(intent, flags, startId);
	}

	private void installApk() {
		// DownloadManager returns null here when the download did not finish successfully.
		Uri downloadedUri = downloadManager.getUriForDownloadedFile(download_id);
		// 下载失败时没有文件
		if (downloadedUri == null) {
			stopSelf();
			return;
		}
		// downloadedUri is a content:// uri; the archive's file is the download's local uri
		Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(download_id));
		// The query filters on the single id, so the first row is this download; its local-uri
		// column holds the file path.
		cursor.moveToFirst();
		File apkfile = new File(Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
		cursor.close();
		if (!apkfile.exists()) {
			stopSelf();
			return;
		}
		// 安装包须与当前应用包名和签名一致
		if (!isSameAppAndSigner(apkfile)) {
			apkfile.delete();
			stopSelf();
			return;
		}
		Intent install = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is required because the installer is started from a service, not
		// from an activity.
		install.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getBaseContext().startActivity(install);
		stopSelf();
	}

	private boolean isSameAppAndSigner(File apkfile) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getPath(),
					PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// The archive must parse, carry at least one signature, have the running app's package
			// name, and have a signature array equal element by element and in the same order to
			// the installed one.
			return archive != null && archive.signatures != null
					&& archive.signatures.length > 0
					&& getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			// A package name the package manager cannot find counts as no match.
			return false;
		}
	}
}
