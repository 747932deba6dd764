/*
 * Application subclass whose creation only runs the base setup and writes one log line.
 */
package com.raltelin.application;

import android.app.Application;
import android.util.Log;

public class MyApplication extends Application{
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("MyApplication=============", "===========");
	}

}
