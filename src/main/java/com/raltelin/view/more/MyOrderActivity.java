/*
 * Shows the user's orders as a list that loads one page at a time, and opens OrderDetailsActivity
 * for a tapped order. onCreate sets up the tab navigation buttons, the scroll listener and the row
 * click handler, then loads page 1. setListData runs getList on a worker thread, and handler
 * appends the rows to lv1_data on the main thread for MyAdapter1. A load is triggered only when
 * scrolling stops at the last row; no flag tracks a request in flight or the end of the list. If
 * the first page comes back empty, the empty-state view is shown.
 */
package com.raltelin.view.more;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.raltelin.view.shoppingcart.OrderDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOrderActivity extends Activity {
	/**
	 * Extras for navigation intents. A row click replaces it with a new map, so later tab clicks
	 * add selTabIndex next to the stored order_id.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	private Context mContext;
	private Boolean isNetConnectioned;

	/**
	 * Set in onCreate before the first request and read by getList on the worker thread.
	 */
	private String theUrl;
	private String success;// 返回结果: true / false
	/**
	 * Advanced for each scroll-triggered load and never decremented here, so every load asks for a
	 * page one higher than the last.
	 */
	private int nPage = 1;
	private boolean isLastRow = false;
	private ProgressBar pb;
	private TextView activity_empty_img;

	private ArrayList<HashMap<String, String>> lv1_data = new ArrayList<HashMap<String, String>>();
	private MyAdapter1 lv1_adapter = null;
	private AbsListView.OnScrollListener scrollListener;
	private ListView lv1;

	private TextView pop_textview;
	private ImageButton ib_point_cur;
	private RadioGroup bottom_btn_bar;

	// ViewHolder静态类
	static class ViewHolder1 {
		TextView order_id;
		TextView order_state;
		TextView order_date;
		TextView order_title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_order);

		// 初始化相关变量
		this.mContext = this;
		isNetConnectioned = false;

		pb = (ProgressBar) findViewById(R.id.progressBar1);
		activity_empty_img = (TextView) findViewById(R.id.activity_empty_img);

		// 小购物车
		pop_textview = (TextView) findViewById(R.id.pop_textview);
		pop_textview.setText(String.valueOf(Constans.cart_count));

		// 跳转到购物车
		pop_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 购物车
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(MyOrderActivity.this,
						HomeTabHostActivity.class, map);

			}
		});

		// 跳转到购物车
		this.ib_point_cur = (ImageButton) findViewById(R.id.ib_point_cur);
		this.ib_point_cur.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 购物车
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(MyOrderActivity.this,
						HomeTabHostActivity.class, map);

			}
		});

		// 底部菜单
		bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioButtonId = group.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) findViewById(radioButtonId);

				// 首页
				if (rb.getText().equals("首页")) {
					map.put("selTabIndex", "0");
				}
				// 商品分类
				else if (rb.getText().equals("商品分类")) {
					map.put("selTabIndex", "1");
				}
				// TV购物
				else if (rb.getText().equals("TV购物")) {
					map.put("selTabIndex", "2");
				}
				// 购物车
				else if (rb.getText().equals("购物车")) {
					map.put("selTabIndex", "3");
				}
				// 我的家有
				else if (rb.getText().equals("我的家有")) {
					map.put("selTabIndex", "4");
				}

				// 回首页
				BaseIntentUtil.intentSysDefault(MyOrderActivity.this,
						HomeTabHostActivity.class, map);
			}
		});

		// 接口地址
		theUrl = "https://m.shop.example/appHome/order";

		// LISTVIEW滚动事件
		this.scrollListener = new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Example: rows 10 to 14 visible out of 15, so 10 + 5 = 15 and this is the bottom.
				// An empty list never counts as the bottom.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& totalItemCount > 0) {
					isLastRow = true;
				} else {
					isLastRow = false;
				}

			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				try {
					// Only the last-row and idle checks gate a load here, so each qualifying stop
					// advances nPage and starts a new worker thread.
					if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						isNetConnectioned = MobileUtil
								.haveNetworkConnection(mContext);
						if (isNetConnectioned) {
							pb.setVisibility(View.VISIBLE);
							nPage = nPage + 1;
							setListData();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		lv1 = (ListView) findViewById(R.id.lv_my_order_list);
		lv1.setOnScrollListener(scrollListener);

		// Adapter
		lv1_adapter = new MyAdapter1(this);
		lv1.setAdapter(lv1_adapter);

		// 行事件
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击行，跳转到订单详情
				HashMap<String, String> item1 = lv1_data.get(position);
				map = new HashMap<String, String>();
				map.put("order_id", item1.get("order_id"));
				BaseIntentUtil.intentSysDefault(MyOrderActivity.this,
						OrderDetailsActivity.class, map);
			}
		});

		// First load; setListData itself shows the progress bar.
		setListData();
	}

	/**
	 * Checks the network, then runs getList on a new thread because it makes a blocking HTTP post;
	 * the rows reach the UI only through handler. With no network it hides the bar and shows a
	 * toast, but nPage keeps any increment the scroll listener made.
	 */
	public void setListData() {
		// 网络可用化检测
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if (isNetConnectioned) {
			pb.setVisibility(View.VISIBLE);
			activity_empty_img.setVisibility(View.GONE);

			// 使用handler异步加载列表
			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.what = 0;

					// 我的订单列表
					msg.obj = getList();

					handler.sendMessage(msg);
				}
			}).start();

		} else {
			pb.setVisibility(View.GONE);
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！",
					Toast.LENGTH_SHORT);
		}
	}

	// 订单列表
	private ArrayList<HashMap<String, String>> getList() {
		// Posts userid and page to theUrl and maps each orders entry to a row keyed like
		// ViewHolder1's fields. Example: if entry 3 of 10 fails to parse, the rows for entries 0
		// to 2 are returned; a failure before the first row gives null.
		ArrayList<HashMap<String, String>> lv_data = null;
		try {
			lv_data = new ArrayList<HashMap<String, String>>();

			// 请求参数
			Map<String, Object> rparams = new HashMap<String, Object>();
			rparams.put("userid", Constans.userId);
			rparams.put("page", nPage);

			String result = HttpUtil.doPost(theUrl, rparams, "utf-8");
			JSONObject resultObject = new JSONObject(result);

			// 返回结果
			success = resultObject.getString("success");
			// Any other value returns an empty list, which handler treats as a page with no rows.
			if (success != null && success.equals("true")) {
				JSONArray orders = resultObject.getJSONObject("result")
						.getJSONArray("orders");
				// 某条解析出错时停止解析，返回已取得的数据
				for (int i = 0; i < orders.length(); i++) {
					JSONObject curobj = (JSONObject) orders.opt(i);
					HashMap<String, String> itemMap = new HashMap<String, String>();

					itemMap.put("order_id", curobj.getString("order_id"));
					itemMap.put("order_state",
							curobj.getString("order_state"));
					itemMap.put("order_date",
							curobj.getString("order_date"));
					itemMap.put("order_title",
							curobj.getString("order_title"));

					lv_data.add(itemMap);
				}
			}

		} catch (Exception e) {
			// 请求或解析失败且未取得数据时返回null
			if (lv_data.size() == 0) {
				lv_data = null;
			}
		}

		return lv_data;
	}

	// 自定义Adapter
	public class MyAdapter1 extends BaseAdapter {
		private LayoutInflater mInflater;
		private int selectItem = -1;
		@SuppressWarnings("unused")
		private Activity activity;

		public MyAdapter1(Activity context) {
			activity = context;

			// 根据context上下文加载布局
			this.mInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reads lv1_data directly, so rows appear only after handler appends them and calls
			// notifyDataSetChanged.
			return lv1_data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return lv1_data.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The row position serves as the id.
			return arg0;
		}

		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}

		// 绘制Item的函数
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 自定义视图
			ViewHolder1 listItemView = null;
			if (convertView == null) {
				listItemView = new ViewHolder1();
				// 获取list_item布局文件的视图
				convertView = mInflater
						.inflate(R.layout.my_order_list_item, null);

				listItemView.order_id = (TextView) convertView
						.findViewById(R.id.order_id);
				listItemView.order_state = (TextView) convertView
						.findViewById(R.id.order_state);
				listItemView.order_date = (TextView) convertView
						.findViewById(R.id.order_date);
				listItemView.order_title = (TextView) convertView
						.findViewById(R.id.order_title);

				// 设置控件集合到convertView
				convertView.setTag(listItemView);
			} else {
				listItemView = (ViewHolder1) convertView.getTag();
			}

			// 设置文字
			listItemView.order_id.setText(lv1_data.get(position)
					.get("order_id"));
			listItemView.order_state.setText(lv1_data.get(position).get(
					"order_state"));
			listItemView.order_date.setText(lv1_data.get(position).get(
					"order_date"));
			listItemView.order_title.setText(lv1_data.get(position).get(
					"order_title"));

			return convertView;
		}
	}

	/**
	 * Bound to the main thread's Looper, so the rows are appended and the views updated on the UI
	 * thread.
	 */
	private Handler handler = new Handler() {
		// 获取到消息后主线程自动调用此方法
		public void handleMessage(Message msg) {
			// The bar is hidden for every response before dispatch, including failed ones.
			pb.setVisibility(View.GONE);

			switch (msg.what) {
			// 0:订单列表
			case (0):
				// 订单列表
				lv1 = (ListView) findViewById(R.id.lv_tv_hot_recent_list);
				ArrayList<HashMap<String, String>> itemsList = (ArrayList<HashMap<String, String>>) msg.obj;
				if (itemsList == null) {
					Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！",
							Toast.LENGTH_SHORT);
				} else if (itemsList.size() > 0) {
					lv1_data.addAll(itemsList);
					lv1_adapter.notifyDataSetChanged();
				} else if (lv1_data.size() == 0) {
					activity_empty_img.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};
}
