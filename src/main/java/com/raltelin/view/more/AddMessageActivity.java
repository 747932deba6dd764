/*
 * Lets the user send a text message with a mobile number to the server, and links the cart badge,
 * the cart button and the bottom tab bar to HomeTabHostActivity. onCreate binds the views and sets
 * the listeners. onClick_AddMessage checks both fields, then posts them with Constans.userId on a
 * background thread. It returns to the UI thread to show the server's message and clears the form
 * on success. One map is shared by all navigation listeners, and each writes selTabIndex before
 * handing it to BaseIntentUtil.
 */
package com.raltelin.view.more;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class AddMessageActivity extends Activity {
	/**
	 * Reused by every navigation listener, so each click overwrites selTabIndex and the map holds
	 * only the latest choice.
	 */
	private final Map<String,String> map = new HashMap<String,String>(); 
	private ImageButton ib_point_cur;
	private TextView pop_textview;
	private RadioGroup bottom_btn_bar;
	private Button message_btn;
	private EditText content;
	private EditText phone;
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //自定义标题栏
		setContentView(R.layout.activity_add_message);
		mContext = this;
		
		//输入内容、输入手机
		content = (EditText) findViewById(R.id.content);
		phone = (EditText) findViewById(R.id.phone);
		
		//获取车的数量
		pop_textview = (TextView)findViewById(R.id.pop_textview);
		// The badge shows Constans.cart_count as it was read when the screen was created.
		pop_textview.setText(String.valueOf(Constans.cart_count));
		pop_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(AddMessageActivity.this, HomeTabHostActivity.class,map);
			}
		});
		ib_point_cur = (ImageButton)findViewById(R.id.ib_point_cur);
        ib_point_cur.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(AddMessageActivity.this, HomeTabHostActivity.class,map);
			}
		});
        
		//初始化RadioGroup
		bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioButtonId = group.getCheckedRadioButtonId();
				
				RadioButton rb =(RadioButton)findViewById(radioButtonId);
				// Tabs are matched by their label text. A label that matches none leaves the
				// selTabIndex the map already held (for example 3 after a cart click), and the
				// code still navigates.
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
				BaseIntentUtil.intentSysDefault(AddMessageActivity.this, HomeTabHostActivity.class,map);
			}
		});
	}

	// 保存线路留言
	public void onClick_AddMessage(View v) {
		final String str_content = content.getText().toString();
		final String str_phone = phone.getText().toString();
		
		// Only empty fields are rejected; a value made only of spaces passes and is sent.
		if(str_content.equals("") ||str_phone.equals("")){
			Utility.showToast(mContext, "内容和手机没有全部填写!", Toast.LENGTH_SHORT);
			return;
		}
		final String theUrl = "https://m.shop.example/appHome/boardWrite";
	    final HashMap<String, String> theParams = new HashMap<String, String>();
	    theParams.put("userid", Constans.userId);
	    theParams.put("thread_contents", str_content);
	    theParams.put("phone_mob", str_phone);
		// The request runs on a worker thread, so any change to the views has to go back through
		// runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
				    String jsonString = HttpUtil.doPost(theUrl, theParams, "utf-8");
					
					JSONObject obj1 = new JSONObject(jsonString);
					// getString throws if either key is missing. That lands in the catch below,
					// which only prints the trace, so the user sees no toast.
					final String success = obj1.getString("success");
					final String message = obj1.getString("message");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utility.showToast(mContext, message, Toast.LENGTH_SHORT);
							// The server's message is shown in every case, but the inputs are
							// cleared only when success is exactly the string "true".
							if (success != null && success.equals("true") ) {
								content.setText("");
								phone.setText("");
							}
						}
					});
				} 
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}
}
