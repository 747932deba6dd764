/*
 * Lets a user activate an account with name, phone and a password typed twice. onCreate binds the
 * input fields and wires the cart badge, cart button and bottom tab bar. Each of these opens
 * HomeTabHostActivity with a selTabIndex extra taken from the shared map. onClick_Activate
 * validates the input on the UI thread and posts the MD5 hashes of both passwords from a
 * background thread. It then returns to the UI thread to show the server message and, on success,
 * open LoginActivity.
 */
package com.raltelin.view.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.HomeTabHostActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActivateActivity extends Activity {
	private Context mContext;
	private RadioGroup bottom_btn_bar;	
	private ImageButton ib_point_cur;
	
	private TextView pop_textview;
	
	private EditText et_name;
	private EditText et_phone;
	private EditText et_pwd;
	private EditText et_repeat_pwd;
	
	/**
	 * Extras passed to BaseIntentUtil.intentSysDefault. The listeners overwrite selTabIndex in it,
	 * and a successful activation replaces it with an empty map so LoginActivity gets no tab
	 * index.
	 */
	private Map<String, String> map = new HashMap<String, String>();
				
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//不显示系统的标题(在setContentView之前)
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_activate);	
		mContext = this;	
		
		pop_textview = (TextView)findViewById(R.id.pop_textview);
		// Shows Constans.cart_count as it stood when the screen was created, for example as set by
		// SplashActivity's auto-login; it is not refreshed afterwards.
		pop_textview.setText(String.valueOf(Constans.cart_count));
		pop_textview.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(ActivateActivity.this, HomeTabHostActivity.class, map);			
			}		
		});
		ib_point_cur = (ImageButton)findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				map.put("selTabIndex", "3");				
				BaseIntentUtil.intentSysDefault(ActivateActivity.this, HomeTabHostActivity.class, map);
			}			
		});
		
		bottom_btn_bar = (RadioGroup)findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				// Tabs are matched by their visible label. A label that matches none of these
				// strings keeps whatever selTabIndex was last put, such as "3" after a cart click,
				// or none at all.
				int radioButtonId = arg0.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton)findViewById(radioButtonId);
				if(rb.getText().equals("首页")){
					map.put("selTabIndex", "0");
		        }else if(rb.getText().equals("商品分类")){
		        	map.put("selTabIndex", "1");
		        }else if(rb.getText().equals("TV购物")){
		        	map.put("selTabIndex", "2");
		        }else if(rb.getText().equals("购物车")){
		        	map.put("selTabIndex", "3");
		        }else if(rb.getText().equals("我的家有")){
		        	map.put("selTabIndex", "4");
		        }
				BaseIntentUtil.intentSysDefault(ActivateActivity.this, HomeTabHostActivity.class, map);
			}			
		});
		
		et_name = (EditText)findViewById(R.id.et_name);
		et_phone = (EditText)findViewById(R.id.et_phone);
		et_pwd = (EditText)findViewById(R.id.et_pwd);
		et_repeat_pwd = (EditText)findViewById(R.id.et_repeat_pwd);
	}
	
	public void onClick_Activate(View v){
		
		String name = et_name.getText().toString();
		String phone = et_phone.getText().toString();
		// Only the phone is required; name may be blank and is sent as entered.
		if(phone.equals("")){
			Utility.showToast(mContext, "电话号码不能为空!", Toast.LENGTH_SHORT);
			et_phone.setFocusable(true);
			return;
		}
		
		String pwd = et_pwd.getText().toString();
		String repeat_pwd = et_repeat_pwd.getText().toString();
		// Utility.isPwdLegal decides the allowed form; the toast describes it as 6 to 20
		// characters.
		if(!Utility.isPwdLegal(pwd)){
			Utility.showToast(mContext, "密码为6-20位字符, 可使用字母、数字和字符的组合!", Toast.LENGTH_SHORT);
			et_pwd.setFocusable(true);
			return;
		}
		
		// The match is checked here, and both hashed values are still sent as pw and pw2.
		if(!pwd.equals(repeat_pwd)){
			Utility.showToast(mContext, "两次密码填写不一致!", Toast.LENGTH_SHORT);
			et_pwd.setFocusable(true);
			return;
		}
		
		final String theUrl = "https://m.shop.example/appUser/activate_new";
		final HashMap<String, String> theParams = new HashMap<String, String>();
		theParams.put("username", name);
		theParams.put("tel", phone);
		theParams.put("pw", Utility.MD5(pwd));
		theParams.put("pw2", Utility.MD5(repeat_pwd));
		// The request runs off the UI thread and reads only the final locals built above, not the
		// views.
		new Thread(new Runnable() {
			public void run() {
				try{
					String json = HttpUtil.doPost(theUrl, theParams, "utf-8");
					Log.i("Activate json============", "" + json);
					JSONObject obj1  = new JSONObject(json);
					final String success = obj1.getString("success");
					final String message = obj1.getString("message");
					// The result is handed back to the main thread for the toast and activity
					// start. The server's message is shown whether or not activation succeeded.
					runOnUiThread(new Runnable() {
						public void run() {
							if(success != null && success.equals("true")){
								map = new HashMap<String, String>();
								BaseIntentUtil.intentSysDefault(ActivateActivity.this, LoginActivity.class, map);
							}
							Utility.showToast(mContext, message, Toast.LENGTH_SHORT);
						}
					});
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
