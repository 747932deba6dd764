/*
 * Changes the signed-in user's email address. onCreate wires the cart and the bottom bar to the
 * tab host. onClick_Activate validates the typed address, then posts it together with
 * Constans.userId on a worker thread, and hands the reply back with runOnUiThread. When the
 * success flag is "true", the new address is saved under userEmail in shared preferences and the
 * user goes to MyRalteLinActivity. Any other reply only shows the server message.
 */
package com.raltelin.view.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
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
import com.raltelin.view.more.MyRalteLinActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 重置新邮箱
 * 
 * */
public class ResetMailActivity extends Activity {

	private Context mContext;

	private EditText et_new_mail;

	private RadioGroup bottom_btn_bar;
	private ImageButton ib_point_cur;
	private TextView pop_textview;
	/**
	 * Reused for every navigation click, so the last selTabIndex stays in it until it is
	 * overwritten.
	 */
	private Map<String, String> map = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 标题栏消失
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_reset_mail);

		mContext = this;

		pop_textview = (TextView) findViewById(R.id.pop_textview);
		// The cart count is read once at creation.
		pop_textview.setText(String.valueOf(Constans.cart_count));
		pop_textview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(ResetMailActivity.this,
						HomeTabHostActivity.class, map);
			}
		});

		// 每页中购物车按钮
		ib_point_cur = (ImageButton) findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(ResetMailActivity.this,
						HomeTabHostActivity.class, map);
			}
		});

		// 底部导航栏
		bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup arg0, int arg1) {
						// 获取选中的Button按钮
						int radioButtonId = arg0.getCheckedRadioButtonId();
						// Labels map to tab indexes 0 to 4; an unmatched label leaves the previous
						// index in map.
						RadioButton rb = (RadioButton) findViewById(radioButtonId);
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
						BaseIntentUtil.intentSysDefault(ResetMailActivity.this,
								HomeTabHostActivity.class, map);
					}
				});

		// Bound in onCreate, which runs before any click can reach onClick_Activate.
		et_new_mail = (EditText) findViewById(R.id.et_new_mail);
	}

	/**
	 * An empty field is reported before the format check, and either failure returns before any
	 * request is sent.
	 */
	public void onClick_Activate(View v) {
		final String new_mail = et_new_mail.getText().toString();
		if(new_mail.equals("")){
			Utility.showToast(mContext,"新邮箱没有填写!", Toast.LENGTH_SHORT);
			return;
		}
		if(!Utility.isEmailLegal(new_mail)){
			Utility.showToast(mContext,"邮箱地址格式不正确!", Toast.LENGTH_SHORT);
			return;
		}
		final String theUrl = "https://m.shop.example//appUser/change_email";
		// userid comes from Constans.userId as it stands when the click happens.
		final HashMap theParams = new HashMap();
		theParams.put("userid", Constans.userId);
		theParams.put("email", new_mail);
		new Thread(new Runnable() {
			public void run() {
				try {
					String json = HttpUtil.doPost(theUrl, theParams, "utf-8");
					JSONObject obj1 = new JSONObject(json);
					final String success = obj1.getString("success");
					final String message = obj1.getString("message");
					// The toast, the preference write and the navigation must run on the UI
					// thread, so the reply is posted there.
					runOnUiThread(new Runnable() {
						public void run() {
							Utility.showToast(mContext, message, Toast.LENGTH_SHORT);
							if (success != null && success.equals("true")) {
								// 写入配置文件
								try {
									// Wrapped in its own try so that a failed preference write
									// still lets navigation go ahead.
									SharedPreferences sp = getSharedPreferences(
											Constans.sharedPreferenceName, Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sp.edit();
									editor.putString("userEmail", new_mail);
									editor.commit();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								// 返回帐户管理页面
								BaseIntentUtil.intentSysDefault(ResetMailActivity.this, MyRalteLinActivity.class,
										new HashMap<String, String>());
							}
						}
					});
				} catch (Exception ex) {
					// A network or JSON failure is only printed, so the screen shows no message in
					// that case.
					ex.printStackTrace();
				}
			}
		}).start();
	}
}
