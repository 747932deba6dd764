/*
 * Builds the account screen for the signed-in user. It fills the account name, grade label, grade
 * image and cart count from static fields in Constans, and routes each tap to another screen
 * through BaseIntentUtil.intentSysDefault with a map of string extras. The balance buttons and
 * both logout paths post the user id to the server on a new thread, read a JSON reply with
 * success, message and sometimes result keys, and pass the outcome back to the UI thread through
 * runOnUiThread or mHandler. Logout clears the shared login fields in Constans, so other screens
 * see the user as signed out. The map field is shared by all handlers: most replace it before use,
 * but the cart and tab handlers add to whatever it already holds.
 */
package com.raltelin.view.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.raltelin.view.account.LoginActivity;
import com.raltelin.view.account.MyInfoActivity;
import com.raltelin.view.account.ResetMailActivity;
import com.raltelin.view.account.ResetPwdActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyRalteLinActivity extends Activity {
	private Context mContext;

	private TextView MyAccount_txt;
	private TextView tvGrade;
	private ImageView ivGradeImage;

	private TextView pop_textview;
	private ImageButton ib_point_cur;
	private RadioGroup bottom_btn_bar;

	private ImageButton btn_exit;

	/**
	 * Holds the extras for the next screen. Handlers that create a new map start empty. The cart
	 * icon, cart count and tab bar only put selTabIndex into the current map, so any keys left
	 * from earlier still go along with it.
	 */
	private Map<String, String> map = new HashMap<String, String>();

	/**
	 * Shown only by onClick_LogoutAccount and dismissed by mHandler for both outcomes. It is not
	 * cancelable, so the user must wait for the reply.
	 */
	private ProgressDialog pd;

	/**
	 * Values of Message.what passed from the logout thread to mHandler.
	 */
	private static final int FAIL = 0;
	private static final int SUCCESS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_myjiayou);

		mContext = this;
		pd = new ProgressDialog(this);
		pd.setTitle("家有购物");
		pd.setMessage("正在登出,请稍候...");
		pd.setCancelable(false);
		pd.setIcon(R.drawable.ic_launcher);

		MyAccount_txt = (TextView) findViewById(R.id.MyAccount_txt);
		// The session fields are read once, at creation. Later changes to Constans show up only
		// when the activity is created again.
		MyAccount_txt.setText(Constans.userId);
		tvGrade = (TextView) findViewById(R.id.MyAccount_grade);
		tvGrade.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvGrade.setText(Constans.userGrade);

		// 显示等级图片
		ivGradeImage = (ImageView) findViewById(R.id.iv_activity_majiayou_grade_image);
		// An exact string match picks the grade image. A label outside this list keeps the view's
		// layout background. userGrade must be non-null here, because equals is called on it.
		if (Constans.userGrade.equals("顾客"))
			ivGradeImage.setBackgroundResource(R.drawable.grade_guke);
		else if (Constans.userGrade.equals("家有员工"))
			ivGradeImage.setBackgroundResource(R.drawable.grade_raltelin);
		else if (Constans.userGrade.equals("一星会员"))
			ivGradeImage.setBackgroundResource(R.drawable.grade_1);
		else if (Constans.userGrade.equals("二星会员"))
			ivGradeImage.setBackgroundResource(R.drawable.grade_2);
		else if (Constans.userGrade.equals("三星会员"))
			ivGradeImage.setBackgroundResource(R.drawable.grade_3);
		else if (Constans.userGrade.equals("四星会员"))
			ivGradeImage.setBackgroundResource(R.drawable.grade_4);
		else if (Constans.userGrade.equals("五星会员"))
			ivGradeImage.setBackgroundResource(R.drawable.grade_5);

		btn_exit = (ImageButton) findViewById(R.id.btn_exit);
		btn_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This exit button logs out without the progress dialog. On success it clears the
				// session and opens the login screen. If the reply has success other than "true",
				// it only shows the message. Any exception still clears the local session and
				// opens the home tabs.
				final String theUrl = "https://m.shop.example/appUser/loginOut";

				final HashMap<String, String> theParams = new HashMap<String, String>();
				theParams.put("userid", Constans.userId);

				// Network work runs off the main thread, which Android does not allow to do
				// network I/O.
				new Thread(new Runnable() {
					public void run() {
						try {
							String json = HttpUtil.doPost(theUrl, theParams, "utf-8");
							JSONObject obj1 = new JSONObject(json);
							// getString throws when a key is missing. That sends a reply without
							// success or message into the catch, which logs the user out locally.
							final String success = obj1.getString("success");
							final String message = obj1.getString("message");

							// The toast and the navigation touch the UI, so they are posted to the
							// main thread.
							runOnUiThread(new Runnable() {
								public void run() {
									Utility.showToast(mContext, message, Toast.LENGTH_SHORT);

									if (success != null && success.equals("true")) {
										Constans.userId = "";
										Constans.userMd5Pwd = "";
										Constans.isLogin = false;
										// A fresh empty map makes sure no stale selTabIndex is
										// carried to the login screen.
										map = new HashMap<String, String>();
										BaseIntentUtil.intentSysDefault(
												MyRalteLinActivity.this, LoginActivity.class, map);
									}
								}
							});
						} catch (Exception ex) {
							ex.printStackTrace();

							// 请求失败时仍在本机登出并回到首页
							runOnUiThread(new Runnable() {
								public void run() {
									Constans.userId = "";
									Constans.userMd5Pwd = "";
									Constans.isLogin = false;
									map = new HashMap<String, String>();
									BaseIntentUtil.intentSysDefault(MyRalteLinActivity.this,
											HomeTabHostActivity.class, map);
								}
							});
						}
					}
				}).start();
			}
		});

		pop_textview = (TextView) findViewById(R.id.pop_textview);
		pop_textview.setText(String.valueOf(Constans.cart_count));
		pop_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Index 3 is the same value the tab bar below assigns to the cart label.
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(MyRalteLinActivity.this,
						HomeTabHostActivity.class, map);
			}
		});

		ib_point_cur = (ImageButton) findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(MyRalteLinActivity.this,
						HomeTabHostActivity.class, map);
			}
		});

		bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The tab is matched by the checked button's label text, not by its id.
						// For example, tapping the button labelled as the cart puts "3" and opens
						// HomeTabHostActivity.
						int radioButtonId = group.getCheckedRadioButtonId();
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

						// This runs for every change. A label outside the five known ones still
						// navigates, using whatever selTabIndex the map already holds.
						BaseIntentUtil.intentSysDefault(MyRalteLinActivity.this,
								HomeTabHostActivity.class, map);
					}
				});
	}

	/**
	 * The public void name(View) shape is what the platform needs for a click handler named by a
	 * layout's onClick attribute. Exceptions from starting the screen are only logged.
	 */
	public void onClick_MyOrder(View v) {
		try {
			map = new HashMap<String, String>();
			BaseIntentUtil.intentSysDefault(this, MyOrderActivity.class, map);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onClick_MyCoupon(View v) {
		try {
			map = new HashMap<String, String>();
			BaseIntentUtil.intentSysDefault(this, MyCouponActivity.class, map);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onClick_MyCredit(View v) {
		// Connectivity is checked first. When the device is offline, a toast is shown and no
		// thread is started.
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);

		if (isNetConnectioned) {
			final String theUrl = "https://m.shop.example/appHome/jifen";

			final HashMap<String, String> theParams = new HashMap<String, String>();
			theParams.put("userid", Constans.userId);

			new Thread(new Runnable() {
				public void run() {
					try {
						String json = HttpUtil.doPost(theUrl, theParams, "utf-8");
						JSONObject obj1 = new JSONObject(json);
						final String success = obj1.getString("success");
						final String message = obj1.getString("message");
						// The org.json library used on Android returns the text "null" when result
						// is JSON null.
						String result = obj1.getString("result");

						// A null result is shown as zero. For example, a reply with success "true"
						// and result null gives a points toast ending in 0.
						if ("null".equals(result)) {
							result = "0";
						}

						// A final copy is needed because the UI runnable can only capture
						// effectively final locals.
						final String shown = result;
						runOnUiThread(new Runnable() {
							public void run() {
								if (success != null && success.equals("true")) {
									Utility.showToast(mContext, "您的积分为" + shown, Toast.LENGTH_SHORT);
								} else {
									Utility.showToast(mContext, message, Toast.LENGTH_SHORT);
								}
							}
						});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}).start();
		} else {
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！",
					Toast.LENGTH_SHORT);
		}
	}

	public void onClick_MyAddress(View v) {
		try {
			map = new HashMap<String, String>();
			// Unlike onClick_EditAddress, this sends a from key and isEdit "false" to the same
			// address list screen.
			map.put("from", "MyRalteLinActivity");
			map.put("isEdit", "false");
			BaseIntentUtil.intentSysDefault(this, AddressListActivity.class,
					map);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onClick_MyMessage(View v) {
		try {
			map = new HashMap<String, String>();
			BaseIntentUtil
					.intentSysDefault(this, MyMessageActivity.class, map);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onClick_MyInfo(View v) {
		// No try/catch here, so an exception while starting the screen reaches the click
		// dispatcher.
		map = new HashMap<String, String>();
		BaseIntentUtil.intentSysDefault(this, MyInfoActivity.class, map);
	}

	public void onClick_EditAddress(View v) {
		try {
			map = new HashMap<String, String>();
			map.put("isEdit", "true");
			BaseIntentUtil.intentSysDefault(this, AddressListActivity.class,
					map);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onClick_ResetPwd(View v) {
		map = new HashMap<String, String>();
		BaseIntentUtil.intentSysDefault(this, ResetPwdActivity.class, map);
	}

	public void onClick_EditEmail(View v) {
		map = new HashMap<String, String>();
		BaseIntentUtil.intentSysDefault(this, ResetMailActivity.class, map);
	}

	public void onClick_AddMessage(View v) {
		try {
			map = new HashMap<String, String>();
			BaseIntentUtil.intentSysDefault(this, AddMessageActivity.class, map);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same flow as onClick_MyCredit against another endpoint. A null result again becomes "0",
	 * with a different toast prefix.
	 */
	public void onClick_MyTempDepposit(View v) {
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);

		if (isNetConnectioned) {
			final String theUrl = "https://m.shop.example/appHome/zancunkuan";

			final HashMap<String, String> theParams = new HashMap<String, String>();
			theParams.put("userid", Constans.userId);

			new Thread(new Runnable() {
				public void run() {
					try {
						String json = HttpUtil.doPost(theUrl, theParams, "utf-8");
						JSONObject obj1 = new JSONObject(json);
						final String success = obj1.getString("success");
						final String message = obj1.getString("message");
						String result = obj1.getString("result");

						if ("null".equals(result)) {
							result = "0";
						}

						final String shown = result;
						runOnUiThread(new Runnable() {
							public void run() {
								if (success != null && success.equals("true")) {
									Utility.showToast(mContext, "您的暂存款为" + shown, Toast.LENGTH_SHORT);
								} else {
									Utility.showToast(mContext, message, Toast.LENGTH_SHORT);
								}
							}
						});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}).start();
		} else {
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！",
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Same flow as onClick_MyCredit against a third endpoint. A null or missing-key failure
	 * behaves the same way.
	 */
	public void onClick_MyStoreMoney(View v) {
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);

		if (isNetConnectioned) {
			final String theUrl = "https://m.shop.example/appHome/chuzhijin";

			final HashMap<String, String> theParams = new HashMap<String, String>();
			theParams.put("userid", Constans.userId);

			new Thread(new Runnable() {
				public void run() {
					try {
						String json = HttpUtil.doPost(theUrl, theParams, "utf-8");
						JSONObject obj1 = new JSONObject(json);
						final String success = obj1.getString("success");
						final String message = obj1.getString("message");
						String result = obj1.getString("result");

						if ("null".equals(result)) {
							result = "0";
						}

						final String shown = result;
						runOnUiThread(new Runnable() {
							public void run() {
								if (success != null && success.equals("true")) {
									Utility.showToast(mContext, "您的储值金为" + shown, Toast.LENGTH_SHORT);
								} else {
									Utility.showToast(mContext, message, Toast.LENGTH_SHORT);
								}
							}
						});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}).start();
		} else {
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！",
					Toast.LENGTH_SHORT);
		}
	}

	public void onClick_LogoutAccount(View v) {
		// The dialog is shown before the thread starts. mHandler dismisses it, and every path
		// below sends exactly one message.
		pd.show();

		final String logoutUrl = "https://m.shop.example/appUser/loginOut";
		final Map<String, String> logoutParam = new HashMap<String, String>();
		logoutParam.put("userid", Constans.userId);

		new Thread(new Runnable() {
			public void run() {
				// obtainMessage binds the message to mHandler, so sendMessage delivers it on the
				// thread that handler belongs to.
				Message msg = mHandler.obtainMessage();
				try {
					String json = HttpUtil.doPost(logoutUrl, logoutParam, "utf-8");
					JSONObject obj1 = new JSONObject(json);
					String success = obj1.getString("success");
					String message = obj1.getString("message");

					// A missing or empty success gives a fixed error text. Otherwise the server's
					// message travels in msg.obj for either outcome.
					if (success == null || "".equals(success)) {
						msg.what = FAIL;
						msg.obj = "发生异常";
					} else {
						if ("true".equals(success)) {
							msg.what = SUCCESS;
							// The session is cleared on the worker thread before the handler runs.
							// On failure, Constans is left as it was.
							Constans.isLogin = false;
							Constans.userId = "";
							Constans.userMd5Pwd = "";
						} else {
							msg.what = FAIL;
						}

						// For SUCCESS the handler ignores this text and shows its own fixed
						// message.
						msg.obj = message;
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Exceptions from the network or the JSON parse become FAIL with a fixed text,
					// so msg.obj is never null when the handler calls toString.
					msg.what = FAIL;
					msg.obj = "发生异常";
				}

				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Created during field setup on the main thread, so it is bound to the main looper and
	 * handleMessage runs where UI calls are allowed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			pd.dismiss();

			switch (msg.what) {
			case FAIL:
				Utility.showToast(mContext, msg.obj.toString(), Toast.LENGTH_SHORT);
				break;

			case SUCCESS:
				Utility.showToast(mContext, "您已经安全退出", Toast.LENGTH_SHORT);
				// This call passes null extras, unlike the empty maps used elsewhere.
				BaseIntentUtil.intentSysDefault(MyRalteLinActivity.this,
						HomeTabHostActivity.class, null);
				break;
			}
		};
	};

	public void onClick_TEL(View v) {
		// ACTION_CALL places the call directly without a dialer step. It needs the CALL_PHONE
		// permission, or startActivity throws a SecurityException.
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:4000000000"));
		startActivity(callIntent);
	}

	// 弹出确认对话框，用户选择确定或取消，点取消不做任何事，点确定退出系统
	private void exitApp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("退出系统");
		builder.setMessage("您确定要退出系统吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The launcher is brought forward before the process is killed, so the user lands
				// on the home screen instead of a blank task.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// Killing the process also drops the static session fields in Constans.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.show();
	}
}
