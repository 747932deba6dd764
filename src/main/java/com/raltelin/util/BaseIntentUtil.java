package com.raltelin.util;

import java.util.Map;

import android.app.Activity;
import android.content.Intent;

/**
 * 页面跳转
 */
public class BaseIntentUtil {

	/**
	 * 启动目标Activity, paramMap中的值作为String extra传入(可为null)
	 */
	public static void intentSysDefault(Activity activity, Class<?> classes, Map<String, String> paramMap) {
		Intent intent = new Intent(activity, classes);
		if (paramMap != null) {
			for (Map.Entry<String, String> entry : paramMap.entrySet()) {
				intent.putExtra(entry.getKey(), entry.getValue());
			}
		}
		activity.startActivity(intent);
	}

}
