/*
 * Shows the splash layout for SPLASH_DISPLAY_LENGTH milliseconds, then always opens
 * HomeTabHostActivity and finishes itself. Before it moves on, it may log the user in
 * automatically. That happens only when there is a network connection and a stored userId and
 * userPwd. It posts them with the password passed through Utility.MD5. On success it writes the
 * returned profile back to shared preferences and fills the static login fields of Constans,
 * including the cart count from getUserCartCount. onStart and onStop open and close a FlurryAgent
 * session around the visible period and initialise JPushInterface.
 */
package com.raltelin.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import cn.jpush.android.api.JPushInterface;

import com.flurry.android.FlurryAgent;
import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.Utility;

import java.util.HashMap;

import org.json.JSONObject;

public class SplashActivity extends Activity {
	
	private Context mContext;
	
	/**
	 * Delay in milliseconds before the Runnable posted in onCreate runs; 1500 keeps the splash up
	 * for 1.5 seconds.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 1500; //延迟1.5秒
	
	/**
	 * Filled from preferences inside the delayed Runnable; getUserCartCount reads userId, so it
	 * must only be called after that assignment.
	 */
	private String userId;
	private String userPwd;
	
    public void onStart() {
        super.onStart();
        //调用flurry
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("RalteLinShopping");
        
        JPushInterface.setDebugMode(true); //设置开启日志,发布时请关闭日志
		JPushInterface.init(getApplicationContext());
    }

    public void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);  
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//不显示系统的标题(在setContentView之前)
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		mContext = this;
		
		// The Runnable runs on the thread that created this Handler, and the login attempt
		// finishes before HomeTabHostActivity is started.
		new Handler().postDelayed(new Runnable() {

            public void run() {
            	if(MobileUtil.haveNetworkConnection(mContext)){
            		//有网络
            		SharedPreferences sharedPreferences = SplashActivity.this.getSharedPreferences(Constans.sharedPreferenceName, Context.MODE_PRIVATE);
            		SharedPreferences.Editor editor = sharedPreferences.edit();
            		
            		userId = sharedPreferences.getString("userId", "");
            		userPwd = sharedPreferences.getString("userPwd", "");
            		// The empty-string defaults mean a missing key skips auto-login entirely and
            		// leaves Constans.isLogin untouched.
            		if(!userId.equals("") && !userPwd.equals("")){
            			try{
            				// The stored password is kept as typed; only its MD5 form is sent and
            				// kept in Constans.userMd5Pwd.
            				String Md5Pwd = Utility.MD5(userPwd);
                			//自动登录
                			String theUrl = "https://m.shop.example/appUser/login/";
                			HashMap<String, String> theParams = new HashMap<String, String>();
                			theParams.put("userid", userId);
                			theParams.put("pw", Md5Pwd);
                			String json = HttpUtil.doPost(theUrl, theParams, "utf-8");
                			JSONObject obj1  = new JSONObject(json);
                			// getString throws when a key is absent, and the catch below then
                			// marks the user as logged out.
                			String success = obj1.getString("success");
                			String message = obj1.getString("message");
                			// Only the exact string "true" counts as success; any other value
                			// clears Constans.isLogin.
                			if(success != null && success.equals("true")){
                				JSONObject obj2  = obj1.getJSONObject("userInfo");
                				
                				// If any userInfo field is missing, getString throws before
                				// commit, so none of these edits are saved.
                				editor.putString("userId", userId);
                				editor.putString("userPwd", userPwd);								
								editor.putString("userRealName", obj2.getString("username"));
								editor.putString("userEmail", obj2.getString("email"));
								editor.putString("userMobile", obj2.getString("mobile"));
								editor.putString("userSex", obj2.getString("sex"));
								editor.putString("userBirthday", obj2.getString("birthday"));
								
                				editor.putBoolean("remberMe", true);
                				editor.putString("grade", obj2.getString("grade"));
                				editor.commit();
                				
                				Constans.isLogin = true;
                				Constans.userId = userId;
                				Constans.userMd5Pwd = Md5Pwd;
                				Constans.userGrade = obj2.getString("grade");
                				// Called after userId is set; any failure yields a count of 0.
                				Constans.cart_count = getUserCartCount();
                			}else{
                				Constans.isLogin = false;
                			}
            			}catch (Exception e) {
            				e.printStackTrace();
            				
            				Constans.isLogin = false;
						}
            		}
            	}
            	
            	// Reached with or without network or a successful login; finish removes the splash
            	// from the back stack.
            	Intent i = new Intent(SplashActivity.this, HomeTabHostActivity.class);
                startActivity(i);//跳转到首页
                finish();
            }
 
        }, SPLASH_DISPLAY_LENGTH);
	}
	
	/**
	 * Posts userId and returns the result field only when success is "true"; an unsuccessful
	 * reply, a missing field or any exception all give 0.
	 */
	public int getUserCartCount(){
		int countResult = 0;
		try{
			String theUrl = "https://m.shop.example/appOrder/cartSize";
			HashMap<String, String> theParams = new HashMap<String, String>();
			theParams.put("userid", userId);
			String json = HttpUtil.doPost(theUrl, theParams, "utf-8");
			JSONObject obj1  = new JSONObject(json);
			String success = obj1.getString("success");
			String message = obj1.getString("message");
			if(success != null && success.equals("true")){
				countResult = obj1.getInt("result");
				return countResult;
			}else{
				return countResult;
			}
		}catch(Exception ex){
			return countResult;
		}
	}

}
