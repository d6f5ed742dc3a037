/*
 * Static helpers for the device and app state: convert dp to pixels, read the screen width, pick
 * and create the audio directory, ask ActivityManager whether the app is in the foreground and
 * which activity is on top, and show the soft keyboard once a view can take focus. Each call
 * stands alone and keeps no state.
 */
package com.jalsalin.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jalsalin.DaqubaoApplication;

import java.io.File;
import java.util.List;

/**
 * 屏幕尺寸、存储目录、前后台状态和软键盘等系统相关的工具方法。
 */
public class SystemUtils {

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 10dp at density 1.5 gives
		// 15.0 + 0.5, so 15, and 11dp gives 16.5 + 0.5 = 17.0, so 17.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 屏幕宽度（像素）。
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 录音文件目录（应用的外部文件目录下的 audio，没有外部存储时用内部目录），保证已创建。
	 */
	public static File getAudioStorageDir(Context context) {
		File dir = context.getExternalFilesDir("audio");
		// getExternalFilesDir returns null when shared storage is not available, so the internal
		// files directory is used instead.
		if (dir == null) {
			dir = new File(context.getFilesDir(), "audio");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 应用进程是否在前台。
	 */
	public static boolean isRunningForeground() {
		Context context = DaqubaoApplication.getInstance();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (context.getPackageName().equals(process.processName)) {
				// Only the first process whose name equals the package name decides the result,
				// and any importance other than foreground, including visible, gives false.
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	/**
	 * 当前任务栈顶 Activity 的完整类名，取不到时为 ""。
	 */
	public static String getTopActivityName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for a single task, the most recent one, and its top activity is the answer.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return "";
		}
		return tasks.get(0).topActivity.getClassName();
	}

	/**
	 * 为 view 弹出软键盘；等 view 挂到窗口上之后再弹，因此可在 onCreate 中调用。
	 */
	public static void showSoftKeyboard(final View view, Context context) {
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// post defers the focus request and the keyboard until the view's queue runs the runnable,
		// by which time the view is attached and can take focus.
		view.post(new Runnable() {
			@Override
			public void run() {
				view.requestFocus();
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}
}
