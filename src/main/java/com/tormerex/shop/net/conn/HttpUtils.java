/*
 * Runs NetConn.get on a new thread, then on the activity's UI thread calls the subclass's onError
 * when the result equals "error" and onSuccess otherwise.
 */
package com.tormerex.shop.net.conn;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.android.phone.mrpc.core.HttpException;

public abstract class HttpUtils {
	/**
	 * GET 请求
	 * 
	 * @param activity
	 * @param url
	 */
	public void doGet(Activity activity, String url) {
		new Thread(() -> {
			final String result = NetConn.get(url);
			activity.runOnUiThread(() -> {
				if (TextUtils.equals(result, "error"))
					onError(new HttpException("error"));
				else
					onSuccess(result);
			});
		}).start();
	}

	public abstract void onSuccess(String result);

	public abstract void onError(Exception e);
}
