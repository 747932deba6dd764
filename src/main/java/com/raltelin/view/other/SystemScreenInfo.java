/*
 * Records the default display's height in pixels, read through an activity, in a static field.
 */
package com.raltelin.view.other;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸
 */
public class SystemScreenInfo {

	/**
	 * Stays 0 until getSystemInfo has run once.
	 */
	public static int SYS_SCREEN_HEIGHT;

	public static void getSystemInfo(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		SYS_SCREEN_HEIGHT = dm.heightPixels;
	}

}
