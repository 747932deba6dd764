package com.raltelin.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 字符串工具
 */
public class StrUtil {

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * 去掉价格的小数部分: "199.0" -> "199"
	 */
	public static String dropFloatPrice(String price) {
		int index = price.indexOf('.');
		return index < 0 ? price : price.substring(0, index);
	}

	/**
	 * 今天, yyyy-MM-dd
	 */
	public static String getToday() {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}

	/**
	 * 最近7天(6天前至今天), yyyy-MM-dd
	 */
	public static String[] dateToWeek() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -6);
		String[] days = new String[7];
		for (int i = 0; i < 7; i++) {
			days[i] = format.format(calendar.getTime());
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		return days;
	}

}
