/*
 * Logs an uncaught exception under Constants.LOG_TAG, then passes it to the handler that was the
 * default when init ran.
 */
package com.cymeto.bus.utils;

import android.content.Context;
import android.util.Log;

/**
 * 崩溃日志：未捕获的异常记录在LOG_TAG下，再交给原先的处理器。
 */
public class LogUtil implements Thread.UncaughtExceptionHandler {

	private static LogUtil instance = new LogUtil();

	private Thread.UncaughtExceptionHandler defaultHandler;

	public static LogUtil getInstance() {
		return instance;
	}

	/**
	 * Only records the current default handler and returns this; the caller has to install the
	 * result with Thread.setDefaultUncaughtExceptionHandler before crashes reach
	 * uncaughtException.
	 */
	public Thread.UncaughtExceptionHandler init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// 重复初始化时不把自己当作原先的处理器
		if (current != this) {
			defaultHandler = current;
		}
		return this;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(Constants.LOG_TAG, "崩溃：" + thread.getName(), ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
