/*
 * Runs a sign-up screen with two background requests. The send-code button checks the network and
 * the typed mobile number, then posts the number on a worker thread. onClick_Register validates
 * the whole form and posts the registration on another worker thread. Both threads report only by
 * sending a message to mHandler, whose what code decides the toast or navigation on the main
 * thread, so no worker touches a view. The shared map field carries the selTabIndex extra for
 * every navigation. onClick_Register and onClick_Back have no listener registered here; their
 * public void (View) signature is the one Android requires for click handlers named in a layout.
 */
package com.raltelin.view.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.raltelin.util.MobileUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.HomeTabHostActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends Activity {
	protected static final String TAG = "RegisterActivity";
	/**
	 * Shown only while a registration request is in flight; mHandler dismisses it on any incoming
	 * message.
	 */
	private ProgressDialog pd;
	private EditText et_mobile, et_pwd, et_repeat_pwd, et_vcode;
	private CheckBox ckSelect;
	private Button btnAccActivate,btnSendVcode;
	private TextView pop_textview;
	private Context mContext;
	
	/**
	 * Values for msg.what: SUCCESS and FAIL come from the registration request, SEND_SUCCESS and
	 * SEND_FAIL from the code request, and SEND_ERROR from either one when the request or the JSON
	 * parsing throws.
	 */
	private static final int FAIL = 0;
	private static final int SUCCESS = 1;
	private static final int SEND_SUCCESS = 2;
	private static final int SEND_FAIL = 3;
	private static final int SEND_ERROR = 4;

	private RadioGroup bottom_btn_bar;
	private ImageButton ib_point_cur;
	/**
	 * Extras handed to BaseIntentUtil, reused across clicks, so a selTabIndex put by one click
	 * stays until it is overwritten; the activate button passes whatever it currently holds.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 标题栏消失
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Comes after requestWindowFeature because window features must be requested before
		// content is added.
		setContentView(R.layout.activity_register);

		mContext = this;

		et_mobile = (EditText) findViewById(R.id.et_activity_register_moblie);
		et_vcode = (EditText) findViewById(R.id.et_activity_register_vcode);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_repeat_pwd = (EditText) findViewById(R.id.et_repeat_pwd);
		ckSelect = (CheckBox) findViewById(R.id.ckSelect);
		btnAccActivate = (Button) findViewById(R.id.btn_acc_activate);
		btnSendVcode = (Button) findViewById(R.id.btn_activity_register_send_vcode);
		
		pd = new ProgressDialog(this);
		pd.setTitle("家有购物");
		// The user cannot dismiss the dialog; it goes away only when mHandler handles a reply.
		pd.setCancelable(false);
		pd.setIcon(R.drawable.ic_launcher);
		pd.setMessage("注册中...");
		
		//激活按钮点击事件
		btnAccActivate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					BaseIntentUtil.intentSysDefault(RegisterActivity.this, ActivateActivity.class, map);				
			}
		});
		
		btnSendVcode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The network check comes first, so a malformed number is reported only when a
				// connection exists.
				if(MobileUtil.haveNetworkConnection(mContext))
				{	
					//文本框中输入的手机号码
					final String moblie = et_mobile.getText().toString();	
					//判断输入的手机号码是否合法
					if(Utility.isMoblie(moblie)){
					// The request runs off the main thread, and its outcome returns through
					// mHandler so the toast appears on the UI thread.
					new Thread()
					{
						
						@Override
						public void run() {
							super.run();
							// Obtained before the try so the catch block can reuse the same
							// message for SEND_ERROR.
							Message msg = mHandler.obtainMessage();							
							try {
								Map<String, String> map = new HashMap<String, String>();
								//传送手机号码
								map.put("mobile", moblie);								
								String jsonStr = HttpUtil.doPost("https://m.shop.example/sms/registerActive", map, "utf-8");
								JSONObject obj1 = new JSONObject(jsonStr);
								final String success = obj1.getString("success");
								final String message = obj1.getString("message");								
								// The flag is compared as a string, so only the exact text "true"
								// counts as sent.
								if (success != null && ("true").equals(success)) {									
									msg.what = SEND_SUCCESS;									
								} else {									
									msg.what = SEND_FAIL;
									// On failure the server's message is carried to the handler;
									// success uses fixed text instead.
									msg.obj = message;
								}
								//将消息发送到handler
								mHandler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
								msg.what = SEND_ERROR;
								mHandler.sendMessage(msg);
							}							
						}
					}.start();
					
					}else{
						Utility.showToast(mContext, "请输入正确的手机号", Toast.LENGTH_SHORT);
					}
				
				}else{
					Utility.showToast(mContext, "请检查网络连接", Toast.LENGTH_SHORT);
				}
			}
		});

		// 弹出式购物车
		pop_textview = (TextView) findViewById(R.id.pop_textview);
		// Shows the cart count as it stands at creation; nothing here refreshes it later.
		pop_textview.setText(String.valueOf(Constans.cart_count));
		pop_textview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Index 3 is the cart tab, matching the mapping used by the bottom bar.
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(RegisterActivity.this,
						HomeTabHostActivity.class, map);
			}
		});

		// 每页中购物车按钮
		ib_point_cur = (ImageButton) findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(RegisterActivity.this,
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
						// Home maps to 0, categories to 1, TV shopping to 2, cart to 3 and the
						// member page to 4; if no label matches, the previous selTabIndex stays in
						// map.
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
						BaseIntentUtil.intentSysDefault(RegisterActivity.this,
								HomeTabHostActivity.class, map);
					}
				});
		
		
	}

	/**
	 * The checks run in a fixed order: agreement box, all four fields non-empty, mobile via
	 * isUserIdLegal, code, password via isPwdLegal, then match. The first failure shows a toast
	 * and returns before any request is made.
	 */
	public void onClick_Register(View v) {
		final String mobile = et_mobile.getText().toString();
		final String vcode = et_vcode.getText().toString();
		final String pwd = et_pwd.getText().toString();
		String repeat_pwd = et_repeat_pwd.getText().toString();
		boolean isSelect = ckSelect.isChecked();
		if (!isSelect) {
			Utility.showToast(mContext, "只有当您同意《家有购物网络服务使用条款》后，才能注册成为家有会员！",	Toast.LENGTH_SHORT);
			return;
		}
		if (mobile.equals("") || pwd.equals("") || repeat_pwd.equals("")||"".equals(vcode) ) {
			Utility.showToast(mContext, "请填写所有项目再提交!", Toast.LENGTH_SHORT);
			return;
		}
		
		if (!Utility.isUserIdLegal(mobile)) {
			Utility.showToast(mContext, "手机号为11位数字,且以13,15,18开头",	Toast.LENGTH_SHORT);
			et_mobile.setFocusable(true);
			return;
		}
		// matches needs the whole string to fit, so "1234" passes while "12345" or "12a4" fail.
		if (!vcode.matches("\\d{4}")) {
			Utility.showToast(mContext, "验证码为4位数字", Toast.LENGTH_SHORT);
			et_vcode.setFocusable(true);
			return;
		}
		if (!(Utility.isPwdLegal(pwd))) {
			Utility.showToast(mContext, "密码为6-20位字符, 可使用字母、数字和字符的组合!",Toast.LENGTH_SHORT);
			et_pwd.setFocusable(true);
			return;
		}
		if (!pwd.equals(repeat_pwd)) {
			Utility.showToast(mContext, "两次密码填写不一致!", Toast.LENGTH_SHORT);
			et_pwd.setFocusable(true);
			return;
		}

		// Both passwords go out hashed with Utility.MD5; the typed text itself is not put in this
		// map.
		final HashMap theParams = new HashMap();
		theParams.put("mobile", mobile);
		theParams.put("vcode", vcode);
		theParams.put("pw", Utility.MD5(pwd));
		theParams.put("pw2", Utility.MD5(repeat_pwd));
		// Shown before the thread starts so that it is on screen when the handler's dismiss runs.
		pd.show();
		new Thread() {
			public void run() {
				try {
					String theUrl = "https://m.shop.example/appUser/MobileRegister";
					String json = HttpUtil.doPost(theUrl, theParams, "utf-8");
					JSONObject obj1 = new JSONObject(json);
					String success = obj1.getString("success");
					final String message = obj1.getString("message");
					Message msg = mHandler.obtainMessage();
					if (success != null && success.equals("true")) {
						msg.what = SUCCESS;
					} else {
						msg.what = FAIL;
					}
					// The server message is attached for both SUCCESS and FAIL, since the handler
					// toasts it in both cases.
					msg.obj = message;
					mHandler.sendMessage(msg);
				} catch (Exception ex) {
					ex.printStackTrace();
					// An empty SEND_ERROR still reaches the handler, which dismisses the dialog
					// and shows the generic error.
					mHandler.sendEmptyMessage(SEND_ERROR);
				}
			}
		}.start();
	}

	public void onClick_Back(View v) {
		this.finish();
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Dismissed before the switch for every code, including send-code replies when the
			// dialog is not showing.
			if (pd.isShowing())
				pd.dismiss();
			switch (msg.what) {
			
			//注册成功
			case SUCCESS:
				Utility.showToast(mContext, msg.obj.toString(), Toast.LENGTH_SHORT);
				// A fresh map keeps any earlier selTabIndex from being passed to LoginActivity.
				map = new HashMap<String, String>();
				//调转到登陆页面
				BaseIntentUtil.intentSysDefault(RegisterActivity.this, LoginActivity.class, map);
				break;
			case FAIL:	
				Utility.showToast(mContext, msg.obj.toString(), Toast.LENGTH_SHORT);
				break;
			case SEND_SUCCESS:	
				Utility.showToast(mContext, "发送成功!", Toast.LENGTH_SHORT);
				break;
			case SEND_FAIL:	
				Utility.showToast(mContext, msg.obj.toString(), Toast.LENGTH_SHORT);
				break;
			case SEND_ERROR:	
				Utility.showToast(mContext, "发生未知错误!请稍候再试", Toast.LENGTH_SHORT);
				break;
			}
		}
		
	};
}
