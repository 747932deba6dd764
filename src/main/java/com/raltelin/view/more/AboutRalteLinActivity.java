/*
 * Shows the about screen with the cart badge and bottom tab bar. Every control routes back to
 * HomeTabHostActivity, telling it which tab to select through a "selTabIndex" entry in one map
 * that all listeners reuse.
 */
package com.raltelin.view.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.view.HomeTabHostActivity;

import java.util.HashMap;
import java.util.Map;

public class AboutRalteLinActivity extends Activity {
	private TextView pop_textview;
	private ImageButton ib_point_cur;
	private Map<String, String> map = new HashMap<String, String>();
	private RadioGroup bottom_btn_bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		pop_textview = (TextView) this.findViewById(R.id.pop_textview);
		// The badge shows Constans.cart_count as read at creation; this screen sets it only here,
		// so it does not change while the screen stays open.
		pop_textview.setText(String.valueOf(Constans.cart_count));// 初始化
				// 购物车数量
		pop_textview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Badge and cart icon both open tab 3, the index the tab bar below gives to its
				// cart label.
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(AboutRalteLinActivity.this, HomeTabHostActivity.class, map);
			}
		});
		ib_point_cur = (ImageButton) this.findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(AboutRalteLinActivity.this,
						HomeTabHostActivity.class, map);
			}
		});
		bottom_btn_bar = (RadioGroup) this.findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The tab is chosen by the checked button's label text, mapped to indexes
						// 0 to 4; a label with no match leaves the map holding whatever
						// selTabIndex an earlier click stored, or none on the first click.
						int radioButtonId = group.getCheckedRadioButtonId();
						RadioButton rb = (RadioButton) AboutRalteLinActivity.this
								.findViewById(radioButtonId);
						if (rb.getText().equals("首页")) {
							map.put("selTabIndex", "0");
						} else if (rb.getText().equals("商品分类")) {
							map.put("selTabIndex", "1");
						} else if (rb.getText().equals("TV购物")) {
							map.put("selTabIndex", "2");
						} else if (rb.getText().equals("购物车")) {
							map.put("selTabIndex", "3");
						} else if (rb.getText().equals("我的家有")) {
							map.put("selTabIndex", "4");
						}
						BaseIntentUtil.intentSysDefault(AboutRalteLinActivity.this,
								HomeTabHostActivity.class, map);
					}
				});
	}

}
