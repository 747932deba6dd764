/*
 * Chooses the first screen at launch: GuideViewPaper when no version code is stored or the
 * installed one is higher, otherwise SplashActivity, then finishes itself.
 */
package com.raltelin.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.raltelin.application.Constans;
import com.raltelin.util.Utility;

public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences sharedPreferences = StartActivity.this.getSharedPreferences(Constans.sharedPreferenceName, Context.MODE_PRIVATE);
    	int spVersionCode = sharedPreferences.getInt(Constans.SP_KEY_VERSION_CODE, 0);
    	Intent intent = new Intent();
		// A missing key reads as 0, so a first install always shows the guide. For example, stored
		// 3 with installed 4 shows it again, while stored 4 with installed 4 goes to the splash.
		if(spVersionCode == 0){
			intent.setClass(StartActivity.this, GuideViewPaper.class);
		}else{
			int nowVersionCode = Utility.getVersionCode(StartActivity.this);
			if(nowVersionCode > spVersionCode){
				intent.setClass(StartActivity.this, GuideViewPaper.class);
			}else{
				intent.setClass(StartActivity.this, SplashActivity.class);
			}
		}
		this.startActivity(intent);
		StartActivity.this.finish();
		
	}

}
