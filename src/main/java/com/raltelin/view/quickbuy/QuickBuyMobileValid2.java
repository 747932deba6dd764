/*
 * Second step of phone verification: counts down before a resend is allowed, can resend the SMS
 * code, and submits the typed code together with the delivery details held in the product.
 * Background threads reach the UI only through the handler: what 0 is a countdown tick, 1 carries
 * the parsed server reply and 2 reports a failed request. On success the returned userid is stored
 * in Constans as the logged-in user, set on the product, and the product goes on to
 * QuickBuySubmitActivity.
 */
package com.raltelin.view.quickbuy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.vo.Product;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取短信验证码并验证 通过product中的userid提交到QuickBuySubmitActivity
 */
public class QuickBuyMobileValid2 extends Activity {
	protected static final String TAG = "QuickBuyMobileValid2";
	private Button btnResendMsg, btnSubmit;// 重新发送验证码
	private TextView tvResendMsg;// 时间提示
	private EditText etVcode;
	private Context mContext;
	private ProgressDialog pd;
	private Product product;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_quickbuy_mobile_valid2);
		mContext = this;
		product = (Product) getIntent().getSerializableExtra("product");
		btnResendMsg = (Button) this.findViewById(R.id.btn_activity_qb_mobil_num_valid2_resendmsg);
		tvResendMsg = (TextView) this.findViewById(R.id.tv_activity_qb_mobil_valid2_resendmsg);
		// The countdown starts at once because the previous screen has already requested a code;
		// only the handler's tick at 0 re-enables the resend button.
		rollbacknum();
		btnSubmit = (Button) this.findViewById(R.id.btn_activity_qb_moblie_valid2_sub);
		etVcode = (EditText) this.findViewById(R.id.et_activity_qb_moblie_valid2_vcode);

		pd = new ProgressDialog(this);
		pd.setIcon(R.drawable.ic_launcher);
		pd.setTitle("示例商城");
		pd.setMessage("正在验证,请稍候...");
		// The dialog cannot be cancelled with Back; only handler cases 1 and 2 dismiss it.
		pd.setCancelable(false);// 设置是否可以通过点击Back键取消

		btnResendMsg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Stays disabled until the new countdown started below reaches 0.
				btnResendMsg.setEnabled(false);
				// 重新发送短信
				final String validUrl = "https://m.shop.example/sms/appActive";
				// Reads the number that QuickBuyMobileValid1 stored on the product.
				String phone_mob = product.getPhone_mob();
				final Map<String, String> map = new HashMap<String, String>();
				map.put("mobile", phone_mob);
				new Thread() {
					@Override
					public void run() {
						try {
							HttpUtil.doPost(validUrl, map, "utf-8");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
				rollbacknum();
			}
		});

		btnSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String vcode = etVcode.getText().toString().trim();

				// Trimmed text is never null, so only empty input stops the submit.
				if (vcode == null || "".equals(vcode)) {
					Utility.showToast(mContext, "请输入短信校验码", Toast.LENGTH_SHORT);
				} else {
					pd.show();
					final Map<String, String> map = new HashMap<String, String>();
					map.put("consignee", product.getConsignee());// 收货人
					String region_name;
					// Without a city the region name is the province alone; otherwise both are
					// joined with no separator, so province "A" and city "B" give "AB".
					if (product.getCity() == null) {
						region_name = product.getProvince();
					} else {
						region_name = product.getProvince() + product.getCity();
					}
					map.put("region_name", region_name);// 地址
					map.put("region_address", product.getRegionAddress());// 详细地址
					// A fixed value is sent for every order, whatever address was entered.
					map.put("region_id", "110119");// 地址编号(默认值)
					map.put("phone_mob", product.getPhone_mob());// 手机号
					map.put("vcode", vcode);
					// 启动线程去提交验证手机号和验证码
					new Thread() {
						@Override
						public void run() {
							try {
								String addrURL = "https://m.shop.example/appUser/quickUser";
								String resJson = HttpUtil.doPost(addrURL, map, "utf-8");
								// Parsing happens on this thread, so a malformed reply lands in
								// the catch below along with I/O errors and is shown as a network
								// failure.
								Message msg = handler.obtainMessage();
								JSONObject object = new JSONObject(resJson);
								msg.what = 1;
								msg.obj = object;
								handler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(2);
							}
						}
					}.start();
				}
			}
		});
	}

	/**
	 * Posts 121 ticks, from 120 down to 0, one per second; the loop ends when i reaches -1. Each
	 * sleep comes before its post, so "120" appears about a second after the start, and an
	 * interrupted sleep still posts its tick.
	 */
	private void rollbacknum() {
		new Thread() {
			
			@Override
			public void run() {
				for (int i = 120; i != -1; i--) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						
						e.printStackTrace();
					}
					Message msg = handler.obtainMessage();
					msg.what = 0;
					msg.arg1 = i;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread and may update views.
	 */
	private Handler handler = new Handler() {
	
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String s = "您可以在" + msg.arg1 + "秒之后重新请求";
				tvResendMsg.setText(s);
				// At the last tick the fixed message replaces the countdown text just set.
				if (msg.arg1 == 0) {
					btnResendMsg.setEnabled(true);
					tvResendMsg.setText("现在可以重新发送验证信息");
				}
				break;
			case 1:
				// 处理返回的json
				try {
					JSONObject jsonObject = (JSONObject) msg.obj;
					System.out.println(jsonObject);
					// A missing key throws JSONException, which is caught so the dialog below is
					// still dismissed.
					String suc = jsonObject.getString("success");
					if ("true".equals(suc)) {
						Log.i(TAG, "验证成功");
						// 验证成功后，调页面
						String userid = jsonObject.getString("userid");
						// Global login state, so other screens treat the user as logged in from
						// here on.
						Constans.userId = userid;
						Constans.isLogin = true;
						product.setUserid(userid);
						Intent intent = new Intent(QuickBuyMobileValid2.this, QuickBuySubmitActivity.class);
						intent.putExtra("product", product);
						startActivity(intent);
						finish();
					} else {
						Utility.showToast(mContext, "验证失败", Toast.LENGTH_SHORT);
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				pd.dismiss();
				break;
			case 2:
				Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
				pd.dismiss();
				break;
			}
		}
	};
}
