/*
 * Shows short toasts through the application context. Calls from other threads are reposted to the
 * main looper, and resource ids are resolved to strings first.
 */
package com.jalsalin.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jalsalin.DaqubaoApplication;

/**
 * 用应用的 Context 弹出短提示；在非主线程调用时转到主线程显示。
 */
public class ToastUtils {

	public static void showToast(final String msg) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Runs again on the main thread, where the looper check now passes and the
					// toast is shown.
					showToast(msg);
				}
			});
			return;
		}
		Context ctx = DaqubaoApplication.getInstance().getApplicationContext();
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(int resId) {
		showToast(DaqubaoApplication.getInstance().getString(resId));
	}
}
