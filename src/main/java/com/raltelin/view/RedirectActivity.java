/*
 * Finishes itself as soon as it is created, so it never shows a screen of its own.
 */
package com.raltelin.view;

import android.app.Activity;
import android.os.Bundle;

/**
 * @Description: 重定向界面
 */
public class RedirectActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//进入直接关闭
		finish();
	}
}
