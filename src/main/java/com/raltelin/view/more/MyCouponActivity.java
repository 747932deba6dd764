/*
 * Lists the signed-in user's coupons fetched from the server, under the same floating cart and
 * bottom tab bar as the other screens here. onCreate wires navigation, attaches an adapter over
 * lv1_data and calls setListData, which checks connectivity and runs getList on a background
 * thread. The result comes back to handler as a Message with what set to 0. On the UI thread,
 * handler appends the result to lv1_data and notifies the adapter, or shows the empty-state view
 * when nothing came back.
 */
package com.raltelin.view.more;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.HomeTabHostActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCouponActivity extends Activity {
	
	private Context mContext;
	private RadioGroup bottom_btn_bar;
	private ImageButton ib_point_cur;			// 购物车图标按钮
	private TextView pop_textview;				// 显示购物车数量
	private ProgressBar pb;
	private Boolean isNetConnectioned;
	private TextView activity_empty_img;
	private String theUrl, success;
	/**
	 * All navigation handlers share this map; only selTabIndex is written, and each write replaces
	 * the previous value.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	/**
	 * Holds the backing rows for MyAdapter1, one map per coupon with start_date, end_date, title
	 * and size. Only handler adds to it, and it does so on the UI thread.
	 */
	private ArrayList<HashMap<String, String>> lv1_data = new ArrayList<HashMap<String, String>>();
	private ListView lv1;
	private MyAdapter1 lv1_adapter = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_coupon);
		mContext = this;
		isNetConnectioned = false;
		
		pb = (ProgressBar) findViewById(R.id.progressBar1);
		activity_empty_img = (TextView) findViewById(R.id.activity_empty_img);
		
		// 请配置以下必须参数 (浮动购物车)
		pop_textview = (TextView) findViewById(R.id.pop_textview);
		 
		// 显示购物车数量
		pop_textview.setText(String.valueOf(Constans.cart_count));
		 
		// 购物车事件响应
		pop_textview.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(MyCouponActivity.this, HomeTabHostActivity.class, map);
			}
		});
		
		// 购物车图标事件响应
		ib_point_cur = (ImageButton) findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(MyCouponActivity.this, HomeTabHostActivity.class, map);
			}
		});
		
		// 响应底部导航栏切换子页面事件
		bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
		// Turns the checked button's label into a tab index, for example "首页" to "0". An unmatched
		// label changes nothing, so the last stored index is sent.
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
				
				BaseIntentUtil.intentSysDefault(MyCouponActivity.this, HomeTabHostActivity.class, map);
				
			}
		});
		
		theUrl = "https://m.shop.example/appHome/order";

		// lv1 - set list view, data & initialize
		lv1 = (ListView) findViewById(R.id.lv_my_coupon_list);
		// The adapter must be attached before setListData runs, because handler later only calls
		// notifyDataSetChanged on it.
		lv1_adapter = new MyAdapter1(MyCouponActivity.this);
		lv1.setAdapter(lv1_adapter);
		
		setListData();

	}
	
	// ListView data initialization handler
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Hidden for every message before the what check, so the spinner goes away even when
			// the fetch yielded nothing.
			pb.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				lv1 = (ListView)findViewById(R.id.lv_tv_hot_recent_list);
				ArrayList<HashMap<String, String>> itemsList = (ArrayList<HashMap<String, String>>)msg.obj;
				// getList swallows errors and returns an empty list, so a network or parse failure
				// and a user with no coupons both end up showing the empty-state view.
				if(itemsList.size()>0) {
					lv1_data.addAll(itemsList);
					lv1_adapter.notifyDataSetChanged();
				} else {
					activity_empty_img.setVisibility(View.VISIBLE);
				}
			default:
				break;
			}
		}
	};
	
	/**
	 * Checks connectivity first. Offline, it hides the spinner and shows a toast. Online, it shows
	 * the spinner, hides the empty view and fetches on a new thread, since a network call on the
	 * main thread is not allowed.
	 */
	public void setListData() {
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if(isNetConnectioned) {
			pb.setVisibility(View.VISIBLE);
			activity_empty_img.setVisibility(View.GONE);
			new Thread(new Runnable(){
                @Override
                public void run() {
                	Message msg = new Message();
                	msg.what = 0;
                	// getList blocks on the HTTP call here, off the UI thread; only the finished
                	// list crosses back to the UI thread inside the message.
                	msg.obj = getList();
                	handler.sendMessage(msg);
                }
            }).start();
		} else {
			pb.setVisibility(View.GONE);
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
		}
	}	
	
	// 通过server协议获取该用户的优惠券信息
		private ArrayList<HashMap<String, String>> getList() {
			ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
			try {
				String theUrl = "https://m.shop.example/appHome/lijin";
				HashMap<String, String> theParams = new HashMap<String, String>();
				theParams.put("userid", Constans.userId);
	            String json = HttpUtil.doPost(theUrl, theParams, "utf-8");
	            JSONObject root = new JSONObject(json);
	            String success = root.getString("success");
	            String message = root.getString("message");
	            Log.i("onClick_MyCoupon json=====", json+"");
	            if(success!=null && success.equals("true")) {
	            	JSONArray resultArray = root.getJSONArray("result"); 
	    			for(int i=0; i<resultArray.length(); i++) {
						// A non-object entry fails this cast, which ends the loop through the
						// catch with the earlier coupons kept.
						JSONObject obj = (JSONObject) resultArray.opt(i);
						HashMap<String, String> item = new HashMap<String, String>();
						item.put("start_date", obj.getString("start_date")); 
						item.put("end_date", obj.getString("end_date")); 
						item.put("title", obj.getString("title"));
						item.put("size", obj.getString("size"));
						itemsList.add(item);
	    			}
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
			return itemsList;
		}
		
		
	// This is a dynamic ListView adapter
	// The former is the adapter, used to read data and pass the View display
	// The latter is the holder, hold the View control in the list item , to speed up the display work effect , especially large data cases
	public class MyAdapter1 extends BaseAdapter {						
		private LayoutInflater mInflater; 
		private Activity activity;
		private int selectItem = -1;   

		public MyAdapter1(Activity activity) {
			this.activity = activity;
			mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return lv1_data.size();
		}

		public Object getItem(int position) {
			return lv1_data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}

		/**
		 * Inflates my_coupon_list_item only when no recycled row is offered. It stores the row's
		 * three TextViews in a ViewHolder1 tag, so recycled rows skip the findViewById lookups.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder;

			if (convertView == null) {
				holder = new ViewHolder1();
				convertView = mInflater.inflate(R.layout.my_coupon_list_item, null);
				holder.date_scope = (TextView) convertView.findViewById(R.id.date_scope);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.coupon = (TextView) convertView.findViewById(R.id.coupon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder1) convertView.getTag();
			}
			
			// Keeps only the first 10 characters of each date string and joins the two with ~, so
			// both values must have at least 10 characters.
			holder.date_scope.setText("日期: " + lv1_data.get(position).get("start_date").substring(0, 10) + "~" + lv1_data.get(position).get("end_date").substring(0, 10));
			holder.title.setText("内容: " + lv1_data.get(position).get("title"));
			holder.coupon.setText("礼金:￥ " + lv1_data.get(position).get("size"));
			

			return convertView;
		}

	}

	// View items holder, in order to speed up the ListView display, response to speed up the interface .
	static class ViewHolder1 {
		TextView date_scope;
		TextView title;
		TextView coupon;
	}	
	

}
