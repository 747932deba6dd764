/*
 * Builds a "more" screen of three grouped tables of clickable rows, where each row's label text
 * decides what a click does. onCreate sets up the progress dialog, the scan button and the update
 * manager, and appends the installed version to the check-update label. onResume picks the first
 * group's labels from the shared login flag in Constans and calls showTable, which rebuilds all
 * three tables from the paired label and icon arrays. Logging out posts to the server on a
 * background thread and clears the shared session fields on success. It then sends SUCCESS, FAIL
 * or ERROR to mHandler, which closes the dialog and redraws the screen or shows a toast on the
 * main thread.
 */
package com.raltelin.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.UpdateManager;
import com.raltelin.util.Utility;
import com.raltelin.view.account.LoginActivity;
import com.raltelin.view.more.AboutRalteLinActivity;
import com.raltelin.view.more.BusiCooperationActivity;
import com.raltelin.view.more.ContactRalteLinActivity;
import com.raltelin.view.more.MyRalteLinActivity;
import com.raltelin.view.scan.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HomeMoreActivity extends Activity {
	
	private LinearLayout ll_main;
	private TableLayout tableLayout;
	private LinearLayout.LayoutParams layoutParams;
	private Context mContext;
	private Map<String, String> map;
	private ImageButton scan;
	private UpdateManager manager ;
	
	/**
	 * Paired by index with MSG_1, so it must be at least as long as any label array MSG_1 is set
	 * to, because getTable reads arrImg[i] for each label.
	 */
	private int[] IMG_1 = {R.drawable.circle,R.drawable.circle, R.drawable.circle};
	/**
	 * Stays null until onResume fills it, so showTable cannot run before the first onResume.
	 */
	private String[] MSG_1;
	/**
	 * Click dispatch compares each row's label against these exact entries, trailing spaces
	 * included, so a row and its branch match only while both read the same element.
	 */
	private String[] MSG_2 = {"关于易选商城 "
							  , "联系我们 "
							  , "商务合作 " };
	private int[] IMG_2 = {R.drawable.circle,R.drawable.circle, R.drawable.circle };
	
	/**
	 * Entry 0 gets the version name appended in onCreate, e.g. version 1.2 yields the label
	 * followed by "1.2". The click branch compares against the extended value, so it still
	 * matches.
	 */
	private String[] MSG_3 = {"检查更新  ", "拨打客服热线  4000-000-000 "};
	
	
	private int[] IMG_3 = {R.drawable.circle,R.drawable.circle };
	
	/**
	 * Values of Message.what that the logout thread sends to mHandler.
	 */
	private  static final int SUCCESS = 1;
	private  static final int FAIL = 0;
	private  static final int ERROR = 10;
	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home_more);
		mContext = this;
		
		pd = new ProgressDialog(this);
		pd.setTitle("易选商城");
		pd.setMessage("正在安全退出...");
		pd.setCancelable(false);// 设置按back键不能关闭
		pd.setIcon(R.drawable.ic_launcher);
		scan = (ImageButton)this.findViewById(R.id.title_scan);
		scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeMoreActivity.this,
						CaptureActivity.class);
				startActivity(intent);
			}
		});
		ll_main = (LinearLayout) findViewById(R.id.ll_main);
		manager = new UpdateManager(mContext);
		// 获取当前软件版本
		String versionName = manager.getSoftwareVersion(mContext);
		MSG_3[0] = MSG_3[0] + versionName;
	}

	public void showTable() {
		// Stored in the field because getTable also applies it to each new table, so it must be
		// set before the tables are built.
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.bottomMargin = 15;// 每个table底部的间隔
			layoutParams.topMargin = 10;// 每个table顶部的间隔
		// Clearing first makes repeated calls, on each resume and after logout, replace the tables
		// instead of stacking copies.
		ll_main.removeAllViews();
		ll_main.addView(getTable(MSG_1, IMG_1),layoutParams);
		ll_main.addView(getTable(MSG_2, IMG_2),layoutParams);
		ll_main.addView(getTable(MSG_3, IMG_3),layoutParams);
	}

	/**
	 * 具体table类 需要参数 文字 图标
	 */
	public TableLayout getTable(String[] arrMsg, final int[] arrImg) {
		tableLayout = new TableLayout(this);
		tableLayout.setLayoutParams(layoutParams);
		tableLayout.setStretchAllColumns(true);
		tableLayout.setBackgroundResource(R.drawable.list_table_shape);
		for (int i = 0; i < arrMsg.length; i++) {
			TableRow tableRow = new TableRow(this);
			// Passes the row index and row count so getView can pick a top, middle or bottom
			// background.
			View view = getView(arrMsg[i], arrImg[i], i, arrMsg.length);
			tableRow.addView(view);
			tableLayout.addView(tableRow);
		}
		return tableLayout;
	}

	/**
	 * Returns the bare item view for a one-row table, otherwise a vertical LinearLayout holding
	 * the item and a 1-pixel divider. For three rows, index 0 gets the top style, 1 the centre
	 * style, and 2 the bottom style with its divider hidden.
	 */
	public View getView(final String msg,int img, int current_Id,int total_Num) {
		//添加直线
		LinearLayout linearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.height = 1;
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		View line = new View(this);
		line.setLayoutParams(layoutParams);
		line.setBackgroundColor(getResources().getColor(R.color.divider));
		//添加直线结束
		
		View view = LayoutInflater.from(mContext).inflate(R.layout.home_more_list_item,null);
		view.setBackgroundDrawable(new BitmapDrawable());
		view.setFocusable(true);
		view.setClickable(true);
		TextView textView = (TextView) view.findViewById(R.id.tv_list_item);
		textView.setText(msg);
		textView.setTextSize(16);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The literal labels here must match the strings that onResume and the logout
				// thread put into MSG_1.
				if (msg.equals("用户中心")) {
					map = new HashMap<String, String>();
					BaseIntentUtil.intentSysDefault(HomeMoreActivity.this,
							MyRalteLinActivity.class, map);
				} else if (msg.equals("退出登录")) {
						pd.show();
						// The network call runs off the main thread, and every outcome reaches the
						// UI only through mHandler.
						new Thread() {
							public void run() {
								// Obtained before the try block so the catch branch can still send
								// it, tagged as ERROR.
								Message msg = mHandler.obtainMessage();
								try {
									String theUrl = "https://m.shop.example/appUser/loginOut";
									Map<String, String> theParams = new HashMap<String, String>();
									theParams.put("userid", Constans.userId);
									String json = HttpUtil.doPost(theUrl,theParams, "utf-8");
									JSONObject obj1 = new JSONObject(json);
									// getString throws when a key is missing, which lands in the
									// catch and reports ERROR.
									String success = obj1.getString("success");
									String message = obj1.getString("message");
									if (success != null && success.equals("true")) {
										// Clears the shared session state so that other screens
										// read the user as logged out. MSG_1 is then rebuilt so
										// the SUCCESS redraw shows the new first group.
										Constans.userId = "";
										Constans.isLogin = false;
										Constans.userMd5Pwd = "";
										Constans.cart_count = 0;
										if (Constans.isLogin) {
											MSG_1 = new String[] {"用户中心", "退出登录" };
										} else {
											MSG_1 = new String[] {"登录" };
										}
										msg.what = SUCCESS;
									} else {
										msg.obj = message;
										msg.what = FAIL;
									}
									mHandler.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
									msg.what = ERROR;
									mHandler.sendMessage(msg);
								}
							}
						}.start();
					
				} else if(msg.equals("登录")){
					map = new HashMap<String, String>();
					BaseIntentUtil.intentSysDefault(HomeMoreActivity.this,
							LoginActivity.class, map);
				}else if (msg.equals(MSG_2[0])) {
					map = new HashMap<String, String>();
					BaseIntentUtil.intentSysDefault(HomeMoreActivity.this,
							AboutRalteLinActivity.class, map);
				} else if (msg.equals(MSG_2[1])) {
					map = new HashMap<String, String>();
					BaseIntentUtil.intentSysDefault(HomeMoreActivity.this,
							ContactRalteLinActivity.class, map);
				} else if (msg.equals(MSG_2[2])) {
					map = new HashMap<String, String>();
					BaseIntentUtil.intentSysDefault(HomeMoreActivity.this,
							BusiCooperationActivity.class, map);
				} else if(msg.equals(MSG_3[0])){
					// An update check starts only when a network connection exists; otherwise a
					// toast is shown.
					boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
				    if (isNetConnectioned) {
					   manager.checkUpdate(false);
				    }else{
					   Utility.showToast(mContext, "网络连接不可用！",  Toast.LENGTH_SHORT);
				    }
				} else  if(msg.equals(MSG_3[1])){
					Uri uri = Uri.parse("tel:4000-000-000");
					// ACTION_CALL dials immediately, which Android permits only when the app holds
					// the call-phone permission.
					Intent it = new Intent(Intent.ACTION_CALL, uri);
					startActivity(it);
				}
			}
		});
			// A lone row takes the default selector and is returned without a divider wrapper.
			if (total_Num == 1) {//只有一个item
				view.setBackgroundResource(R.drawable.default_selector);
			}else{
				if (current_Id == 0) {
					view.setBackgroundResource(R.drawable.list_top_selector);
				} else if(current_Id == total_Num - 1){
					view.setBackgroundResource(R.drawable.list_bottom_selector);
					line.setVisibility(View.GONE);// 添加最底部时,隐藏分割线
				}else{
					view.setBackgroundResource(R.drawable.list_center_selector);
				}
					// The wrapper replaces the item as the return value, so the table row receives
					// both the item and its divider.
					linearLayout.addView(view);
					linearLayout.addView(line);
					view = linearLayout;
		   }
		return view;
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Read again on every resume, so coming back from the login screen shows the matching
		// first group.
		if (Constans.isLogin) {
			MSG_1 = new String[] {"用户中心", "退出登录" };
		} else {
			MSG_1 = new String[] {"登录" };
		}
		
		showTable();
	};
	/**
	 * Created during field initialization on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed before the switch, so the dialog closes for every result code.
			pd.dismiss();
			switch (msg.what) {
			case SUCCESS:
				showTable();
				Utility.showToast(mContext, "您已安全登出", Toast.LENGTH_SHORT);
				break;
			case FAIL:
				// For FAIL, obj holds the server's message string set by the logout thread.
				Utility.showToast(mContext, msg.obj.toString(), Toast.LENGTH_SHORT);
				break;
			case ERROR:
				Utility.showToast(mContext, "网络异常", Toast.LENGTH_SHORT);
				break;
			}
		}
	};
	
}
