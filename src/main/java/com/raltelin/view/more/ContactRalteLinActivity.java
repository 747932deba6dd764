/*
 * Shows the contact screen without a title bar, offers a direct phone call, and wires the floating
 * cart badge, cart icon and bottom tab bar to open HomeTabHostActivity through
 * BaseIntentUtil.intentSysDefault. Every navigation handler first stores the target tab under
 * selTabIndex in the shared map, and that map is what gets passed along.
 */
package com.raltelin.view.more;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.view.HomeTabHostActivity;

import java.util.HashMap;
import java.util.Map;

public class ContactRalteLinActivity extends Activity {
	
	private ImageButton ib_point_cur;			// 购物车图标按钮
	private TextView pop_textview;				// 显示购物车数量
	private RadioGroup bottom_btn_bar;			// 底部导航栏		

	private Map<String, String> map = new HashMap<String, String>();

	/**
	 * Its public, void, single View parameter form is what a layout onClick attribute needs.
	 * ACTION_CALL places the call at once rather than opening the dialer, so the app must hold the
	 * CALL_PHONE permission or startActivity throws a SecurityException.
	 */
	public void onClick_Dial(View v) {   
		Uri uri = Uri.parse("tel:4000-000-000"); 
		Intent it = new Intent(Intent.ACTION_CALL, uri); 
		startActivity(it); 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This is requested before setContentView because window features cannot be added once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_contact_us);


		// 请配置以下必须参数(浮动购物车)
		pop_textview = (TextView) findViewById(R.id.pop_textview);

		// 显示购物车数量
		pop_textview.setText(String.valueOf(Constans.cart_count));

		// 购物车事件响应
		pop_textview.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(ContactRalteLinActivity.this, HomeTabHostActivity.class, map);
			}
		});
		
		// 购物车图标事件响应
		ib_point_cur = (ImageButton) findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(ContactRalteLinActivity.this, HomeTabHostActivity.class, map);
			}
		});

		/**
		 * 响应底部导航栏切换子页面事件.
		 */
		bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
		// Compares the checked RadioButton's text against five fixed labels to pick an index from
		// 0 to 4. Unmatched text skips every branch, so whatever selTabIndex was last stored still
		// goes out.
		bottom_btn_bar.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioButtonId = group.getCheckedRadioButtonId();

				RadioButton rb = (RadioButton) findViewById(radioButtonId);

				if(rb.getText().equals("首页")) {	

					map.put("selTabIndex", "0");
				} else if(rb.getText().equals("商品分类")) { 

					map.put("selTabIndex", "1");

				} else if(rb.getText().equals("TV购物")) {

					map.put("selTabIndex", "2");

				} else if(rb.getText().equals("购物车")) {

					map.put("selTabIndex", "3");

				} else if(rb.getText().equals("我的家有")) {

					map.put("selTabIndex", "4");

				}

				BaseIntentUtil.intentSysDefault(ContactRalteLinActivity.this, HomeTabHostActivity.class, map);

			}
		});
	}
}
