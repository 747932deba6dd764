package com.raltelin.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	public static Date parse(String date, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(date);
	}

	public static String toString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 开始时间(yyyy-MM-dd HH:mm:ss)转为 MM-dd HH:mm
	 */
	public static String convertDate2BeginDate(String date) throws ParseException {
		return toString(parse(date, "yyyy-MM-dd HH:mm:ss"), "MM-dd HH:mm");
	}

}
