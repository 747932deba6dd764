/*
 * Shows the user's board messages and their replies as a list that loads one page at a time from a
 * server. onCreate sets up the navigation buttons, which reopen HomeTabHostActivity at a chosen
 * tab, attaches a scroll listener and requests page 1. setListData runs getList on a worker thread
 * and posts the parsed rows to handler, which appends them to lv1_data on the main thread and
 * refreshes MyAdapter1. nPage, isLastRow, isLastPage and the progress bar's visibility together
 * decide whether reaching the bottom may request another page. The visible progress bar works as
 * an in-flight flag, so only one page request runs at a time.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMessageActivity extends Activity {
	/**
	 * Extras passed to every navigation intent; each listener overwrites only "selTabIndex", so
	 * this one instance is reused across clicks.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	private Context mContext;
	/**
	 * Written by the scroll listener; setListData declares a local of the same name that shadows
	 * this field.
	 */
	private Boolean isNetConnectioned;

	/**
	 * Set by getList on the worker thread; only the exact string "true" leads to parsing the rows.
	 */
	private String success;// 返回结果: true / false
	/**
	 * 1-based page number sent as "page"; advanced before each scroll-triggered request and
	 * stepped back by handler when a page brings nothing, never below 1.
	 */
	private int nPage = 1;
	/**
	 * Set by onScroll whenever the final adapter row is on screen, and read when scrolling comes
	 * to rest.
	 */
	private boolean isLastRow = false;
	/**
	 * Once an empty page arrives this stays true for the rest of the activity's life, because
	 * nothing resets it, and it blocks all further page requests.
	 */
	private boolean isLastPage = false;// 已无更多
	private ProgressBar pb;
	private TextView activity_empty_img;

	/**
	 * Backing list for MyAdapter1; it is appended to only in handler on the main thread, so rows
	 * build up across pages in load order.
	 */
	private ArrayList<HashMap<String, String>> lv1_data = new ArrayList<HashMap<String, String>>();
	private MyAdapter1 lv1_adapter = null;
	private AbsListView.OnScrollListener scrollListener;
	private ListView lv1;

	private TextView pop_textview;
	private ImageButton ib_point_cur;
	private RadioGroup bottom_btn_bar;

	// ViewHolder静态类
	static class ViewHolder1 {
		TextView message_list_item_id;
		TextView message_list_item_ask;
		TextView message_list_item_asktime;

		TextView message_list_item_answer;
		TextView message_list_item_answertime;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, otherwise Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_message);

		// 初始化相关变量
		this.mContext = this;
		isNetConnectioned = false;

		pb = (ProgressBar) findViewById(R.id.progressBar1);
		activity_empty_img = (TextView) findViewById(R.id.activity_empty_img);

		// 小购物车
		pop_textview = (TextView) findViewById(R.id.pop_textview);
		// Cart badge shows Constans.cart_count as read once at creation; nothing here refreshes it
		// later.
		pop_textview.setText(String.valueOf(Constans.cart_count));

		// 跳转到购物车
		pop_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 购物车
				map.put("selTabIndex", "3");
				// Opens the tab host at index "3", the same index the bottom bar assigns to the
				// cart label.
				BaseIntentUtil.intentSysDefault(MyMessageActivity.this,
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
				BaseIntentUtil.intentSysDefault(MyMessageActivity.this,
						HomeTabHostActivity.class, map);

			}
		});

		// 底部菜单
		bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked button's label to a tab index from 0 to 4. If no label matches,
				// map keeps whatever selTabIndex an earlier click left in it.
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
				BaseIntentUtil.intentSysDefault(MyMessageActivity.this,
						HomeTabHostActivity.class, map);
			}
		});

		// LISTVIEW滚动事件
		this.scrollListener = new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Example: first visible row 8, 5 rows visible, 13 in total, so 8 + 5 = 13 and the
				// last row is showing. The totalItemCount > 0 check keeps an empty list from
				// counting as being at the bottom.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& totalItemCount > 0) {
					isLastRow = true;
				} else {
					isLastRow = false;
				}

			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				try {
					// 进度条显示时上一页尚未加载完; 已无更多时不再请求
					if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							&& pb.getVisibility() != View.VISIBLE && !isLastPage) {
						isNetConnectioned = MobileUtil
								.haveNetworkConnection(mContext);
						if (isNetConnectioned) {
							pb.setVisibility(View.VISIBLE);
							// The page number is advanced before the request because getList reads
							// nPage on the worker thread. handler steps it back if that page
							// brings nothing.
							nPage = nPage + 1;
							setListData();
						}
					}
				} catch (Exception e) {
					// Any failure here is only printed, so a failed scroll check never reaches the
					// user.
					e.printStackTrace();
				}
			}
		};

		lv1 = (ListView) findViewById(R.id.lv_my_message_list);
		lv1.setOnScrollListener(scrollListener);

		// Adapter
		lv1_adapter = new MyAdapter1(this);
		lv1.setAdapter(lv1_adapter);

		// The bar is shown before page 1 is requested so the scroll listener cannot start a second
		// request while the first is loading.
		pb.setVisibility(View.VISIBLE);
		nPage = 1;
		setListData();
	}

	/**
	 * Checks connectivity again, then fetches on a new thread because getList makes a blocking
	 * HTTP post. Results come back only through handler, so lv1_data is changed only on the main
	 * thread. With no network it hides the progress bar, which lets a later scroll try again.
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
					// what 0 is the only case handler processes.
					msg.what = 0;

					// 我的消息列表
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

	// 消息列表
	private ArrayList<HashMap<String, String>> getList() {
		// Posts userid and page, and turns each board_arr entry into a row map keyed like
		// ViewHolder1's fields. It returns an empty list when success is not "true". Any
		// exception, even midway through the array, makes it return null, so rows already parsed
		// are dropped.
		ArrayList<HashMap<String, String>> lv_data = null;
		try {
			lv_data = new ArrayList<HashMap<String, String>>();

			// 请求参数
			Map<String, Object> rparams = new HashMap<String, Object>();
			rparams.put("userid", Constans.userId);
			rparams.put("page", nPage);

			// 我的留言
			String theUrl = "https://m.shop.example/appHome/myBoard";

			String result = HttpUtil.doPost(theUrl, rparams, "utf-8");
			JSONObject resultObject = new JSONObject(result);

			// 返回结果
			success = resultObject.getString("success");
			if (success != null && success.equals("true")) {
				JSONArray board_arr = resultObject.getJSONObject("result")
						.getJSONArray("board_arr");
				// 某条解析出错时停止解析，返回null
				for (int i = 0; i < board_arr.length(); i++) {
					JSONObject curobj = (JSONObject) board_arr.opt(i);
					HashMap<String, String> itemMap = new HashMap<String, String>();

					itemMap.put("message_list_item_id",
							curobj.getString("id"));
					itemMap.put("message_list_item_ask",
							curobj.getString("thread_contents"));
					itemMap.put("message_list_item_asktime",
							curobj.getString("when_created"));

					String temp = curobj
							.getString("thread_reply_contents");
					// A reply counts as absent when getString yields the text "null", as it does
					// for a JSON null. In that case placeholder texts fill the reply and
					// reply-time columns.
					if (temp == null || temp.equals("null")) {
						itemMap.put("message_list_item_answer", "暂无回复");
						itemMap.put("message_list_item_answertime", "客服");
					} else {
						itemMap.put("message_list_item_answer",
								curobj.getString("thread_reply_contents"));
						itemMap.put("message_list_item_answertime",
								curobj.getString("when_replied"));
					}

					lv_data.add(itemMap);
				}
			}

		} catch (Exception e) {
			lv_data = null;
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
			// Reads lv1_data directly and holds no copy, so notifyDataSetChanged after each append
			// is what makes new rows show.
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
				convertView = mInflater.inflate(R.layout.my_message_list_item,
						null);

				listItemView.message_list_item_id = (TextView) convertView
						.findViewById(R.id.message_list_item_id);
				listItemView.message_list_item_ask = (TextView) convertView
						.findViewById(R.id.message_list_item_ask);
				listItemView.message_list_item_asktime = (TextView) convertView
						.findViewById(R.id.message_list_item_asktime);
				listItemView.message_list_item_answer = (TextView) convertView
						.findViewById(R.id.message_list_item_answer);
				listItemView.message_list_item_answertime = (TextView) convertView
						.findViewById(R.id.message_list_item_answertime);

				// 设置控件集合到convertView
				convertView.setTag(listItemView);
			} else {
				listItemView = (ViewHolder1) convertView.getTag();
			}

			// 设置文字
			listItemView.message_list_item_id.setText(lv1_data.get(position)
					.get("message_list_item_id"));
			listItemView.message_list_item_ask.setText(lv1_data.get(position)
					.get("message_list_item_ask"));
			listItemView.message_list_item_asktime.setText(lv1_data.get(
					position).get("message_list_item_asktime"));
			listItemView.message_list_item_answer.setText(lv1_data.get(position)
					.get("message_list_item_answer"));
			listItemView.message_list_item_answertime.setText(lv1_data.get(
					position).get("message_list_item_answertime"));

			return convertView;
		}
	}

	/**
	 * Created without a Looper argument, so it binds to the thread that builds the activity, the
	 * main thread, and handleMessage can touch views.
	 */
	private Handler handler = new Handler() {
		// 获取到消息后主线程自动调用此方法
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 0:消息列表
			case (0): {
				lv1 = (ListView) findViewById(R.id.lv_my_message_list);
				ArrayList<HashMap<String, String>> itemsList = (ArrayList<HashMap<String, String>>) msg.obj;
				if (itemsList == null) {
					Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
				}
				// 出错或已无更多时页码退回; 出错时下次仍加载这一页
				if (itemsList == null || itemsList.size() == 0) {
					// Example: on page 3 an error gives null, so isLastPage stays false and nPage
					// goes to 2, and the next scroll asks for page 3 again. An empty list instead
					// sets isLastPage true. If page 1 fails, nPage stays at 1.
					isLastPage = itemsList != null;
					nPage = Math.max(1, nPage - 1);
				} else {
					lv1_data.addAll(itemsList);
				}
				lv1_adapter.notifyDataSetChanged();
				// Hiding the bar after every response is what lets the scroll listener request
				// again.
				pb.setVisibility(View.GONE);
			}
				break;
			}
		}
	};
}
