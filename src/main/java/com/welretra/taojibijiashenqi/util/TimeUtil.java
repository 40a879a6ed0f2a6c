/*
 * Formats and parses date-time strings with SimpleDateFormat in the device's default time zone.
 * Each method builds its own formatter, so no formatter is shared between calls. Locale.US keeps
 * the digits and separators fixed whatever the device language.
 */
package com.welretra.taojibijiashenqi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间的转换，获取
 */
public class TimeUtil {

	/**
	 * 返回当前的时间，格式：yyyy-MM-dd HH:mm:ss
	 * @return 当前时间
	 */
	public static String getCurrentTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
		return format.format(new Date());
	}

	/**
	 * 得到当前时间，格式：yyyyMMdd-HHmmss（可做为文件名）
	 * @return 当前时间
	 */
	public static String getCurrentTime4File() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
		return format.format(new Date());
	}

	/**
	 * 返回当天的结束时间 23:59:59
	 * @param timeMillis 时间戳
	 * @return 当天的结束时间 
	 */
	public static String getDayEndTime(long timeMillis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// The long is boxed to a Long, which SimpleDateFormat reads as epoch milliseconds. Only
		// the date part is kept, and a fixed end-of-day clock is then appended.
		String date = format.format(timeMillis);
		StringBuilder endTime = new StringBuilder(date);
		endTime.append(" 23:59:59");
		return endTime.toString();
	}
	
	/**
	 * 返回当天的开始时间
	 * @return 当天的开始 例如2015-04-01 00:00:00
	 */
	public static String getDayBeginTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String date = format.format(new Date());
		StringBuilder beginTime = new StringBuilder(date);
		beginTime.append(" 00:00:00");
		return beginTime.toString();
	}

	/**
	 * 根据毫秒值，返回指定格式的的时间
	 * @param timeMillis 毫秒值
	 * @return 指定格式的的时间
	 */
	public static String getDateTime(long timeMillis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return format.format(timeMillis);
	}

	/**
	 * 按指定格式返回当前时间
	 * @param pattern :“yyyy-MM-dd”
	 * @return 指定格式的时间
	 */
	public static String getCurrentDate(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		return format.format(new Date());
	}

	/**
	 * 去掉时间字符串中最后一个“.”及之后的部分
	 * @param time 完整时间:"2015-04-01 10:33:52.090"
	 * @return 返回“2015-04-01 10:33:52”
	 */
	public static String getDateTime(String time) {
		// Cuts at the last dot. With two dots, only the text after the last one is removed. With
		// no dot, lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException.
		return time.substring(0, time.lastIndexOf("."));
	}

	/**
	 * 获取date类型的时间
	 * @param date 时间字符串
	 * @return 毫秒值
	 */
	public static long getTime(String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		long time  = 0;
		try {
			// A string that does not match the pattern leaves time at 0, so a parse failure looks
			// the same as the epoch itself.
			time = format.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;

	}

}
