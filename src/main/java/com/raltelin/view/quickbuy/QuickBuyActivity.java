/*
 * Shows the quick-buy screen for the product passed in the "product" extra and sends the user on
 * from there. The quick-buy button forwards that same product to QuickBuySubmitActivity and closes
 * this screen. The bottom radio bar turns the checked button's label into a tab index, stores it
 * in the shared map and opens HomeTabHostActivity with that map. The login button opens
 * LoginActivity with the same map, so it carries whatever tab index the bar last stored. The
 * activate button opens ActivateActivity and closes this screen.
 */
package com.raltelin.view.quickbuy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.raltelin.R;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.view.HomeTabHostActivity;
import com.raltelin.view.account.ActivateActivity;
import com.raltelin.view.account.LoginActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 快速购买 
 *
 */
public class QuickBuyActivity extends  Activity{
        private ImageButton btnQb;
        private Button login,active;
		/**
		 * Kept as a plain Serializable because it is only passed on in the next intent and never
		 * read here.
		 */
		private Serializable product;
		private RadioGroup bottom_btn_bar;
		/**
		 * Shared by the bottom bar and the login button; entries persist between clicks, so each
		 * launch sends the most recently stored tab index, or an empty map if none was stored yet.
		 */
		private Map<String, String> map=new HashMap<String,String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_quick_buy);
		product=getIntent().getSerializableExtra("product");
		
		btnQb=(ImageButton) findViewById(R.id.btn_activity_qb_quick_buy);
		btnQb.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			    Intent intent=new Intent(QuickBuyActivity.this,QuickBuySubmitActivity.class);
				intent.putExtra("product", product);
				startActivity(intent);
				finish();
			}
		});
		bottom_btn_bar=(RadioGroup) findViewById(R.id.bottom_btn_bar);//获取RadioGroup id
		bottom_btn_bar.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				// Looks up the checked button so its visible label can pick the tab.
				int radioButtonId = arg0.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) QuickBuyActivity.this.findViewById(radioButtonId);
				// Labels are matched exactly, for example tapping "购物车" stores "3"; a label
				// outside these five leaves the map as it was, so the previous index is sent
				// again.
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
				BaseIntentUtil.intentSysDefault(QuickBuyActivity.this, HomeTabHostActivity.class, map);
			}
		});
		
		login=(Button) findViewById(R.id.btn_activity_qb_login);
		login.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseIntentUtil.intentSysDefault(QuickBuyActivity.this, LoginActivity.class,map);
			}
		});
		active=(Button) findViewById(R.id.btn_activity_qb_active);
		active.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(QuickBuyActivity.this,ActivateActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

}
