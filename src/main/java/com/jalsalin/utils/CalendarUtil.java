/*
 * Computes midnight at the start of the current day in the default time zone, as whole seconds
 * since the Unix epoch.
 */
package com.jalsalin.utils;

import java.util.Calendar;

/**
 * 日期工具
 */
public class CalendarUtil {

	/**
	 * @return 今天零点的 Unix 时间（秒）
	 */
	public static int getStartOfToday() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return (int) (today.getTimeInMillis() / 1000);
	}
}
