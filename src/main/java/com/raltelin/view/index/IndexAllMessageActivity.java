/*
 * Shows a paged, searchable list of inquiry threads with their replies, fetched from a server off
 * the main thread. setListData starts a worker thread that runs getList for the current nPage,
 * search_key and search_category, then posts the rows to the handler. The handler appends them to
 * lv1_data on the main thread and refreshes MyAdapter1, which reads that same list. Scrolling to
 * the end while idle and with no load pending advances nPage and loads again, while a search
 * resets lv1_data and nPage. nSearch tags every request, so pages from a replaced search are
 * thrown away.
 */
package com.raltelin.view.index;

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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.raltelin.view.more.AddMessageActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndexAllMessageActivity extends Activity {
	/**
	 * One map is shared by the cart and tab handlers, so a selTabIndex put earlier stays in it;
	 * the add button swaps in a fresh empty map, which later handlers then reuse.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	private Context mContext;
	/**
	 * Written only by the scroll listener; setListData checks connectivity into a local of the
	 * same name, so this field never affects it.
	 */
	private Boolean isNetConnectioned;
	
	private RadioGroup  bottom_btn_bar;
	private ImageButton ib_point_cur;
    private TextView pop_textview;
	
	private ProgressBar pb;
	private ListView lv1;
	private MyAdapter1 lv1_adapter = null;
	private ImageButton search_btn;
	private EditText search_et;
	
	private ImageButton btn_add_message;
	
	/**
	 * An empty string leaves the matching request parameter out in getList.
	 */
	private String search_key = "";
	private String search_category = "";
	private boolean isLastRow = false; // 标记是否滑到ListView的最底部
	/**
	 * Read by getList on the worker thread when it builds the request, so it must be set before
	 * setListData is called.
	 */
	private int nPage = 1; // 当前要显示第几页，初始值为1
	private int nSearch = 0; // 第几次搜索: a page asked for before the latest search is dropped
	private TextView activity_empty_img;
	/**
	 * Holds the success field of the most recently parsed response, kept as text.
	 */
	private String success;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_all_message_list);
		mContext = this;
		isNetConnectioned = false;

		pb = (ProgressBar) findViewById(R.id.weview_progressbar_loading);
		activity_empty_img =(TextView) findViewById(R.id.activity_empty_img);
		
		//添加咨询
		btn_add_message =  (ImageButton) findViewById(R.id.btn_add_message);
		btn_add_message.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a login only a toast is shown and the map is left untouched.
				if(Constans.isLogin){
					map = new HashMap<String, String>();
					BaseIntentUtil.intentSysDefault(IndexAllMessageActivity.this, AddMessageActivity.class, map);
				}else{
					Utility.showToast(mContext, "请您先登陆！", Toast.LENGTH_SHORT);
				}
			}
		});
		
        //购物车数量
        pop_textview = (TextView) findViewById(R.id.pop_textview);
        // The count is read once at creation and is not refreshed by anything in this activity.
        pop_textview.setText(String.valueOf(Constans.cart_count));
        pop_textview.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                map.put("selTabIndex", "3");
                BaseIntentUtil.intentSysDefault(IndexAllMessageActivity.this, HomeTabHostActivity.class, map);
            }
        });
		
		ib_point_cur = (ImageButton) findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(
						IndexAllMessageActivity.this,
						HomeTabHostActivity.class, map);
			}
		});
		
		bottom_btn_bar =(RadioGroup) findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each of the five labels maps in order to tab index 0 to 4; a label that matches
				// none leaves selTabIndex as it was, so the earlier value is passed on.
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
				BaseIntentUtil.intentSysDefault(IndexAllMessageActivity.this, HomeTabHostActivity.class, map);
			}
		});

		lv1 = (ListView)findViewById(R.id.index_all_message_list);
		lv1.setOnScrollListener(scrollListener);
		lv1_adapter = new MyAdapter1(this);
		lv1.setAdapter(lv1_adapter);

		search_et = (EditText)findViewById(R.id.search_et);
		search_btn = (ImageButton)findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new search drops the loaded rows and restarts at page 1. Rows from the new
				// query are then appended to an empty list, and pages still coming for an earlier
				// query are dropped. If the network is down, the list stays empty.
				search_key = search_et.getText().toString();
				nSearch++;
				pb.setVisibility(View.VISIBLE);
				// The adapter reads the lv1_data field on every call; the list is told of the reset at
				// once, or a scroll before the new rows arrive asks the adapter for rows it no longer has.
				lv1_data = new ArrayList<HashMap<String, String>>();
				lv1_adapter.notifyDataSetChanged();
				nPage = 1;
				setListData();
			}
		});

		// First load: page 1 with no keyword, with the bar shown so the scroll listener does not
		// ask for page 2 meanwhile.
		pb.setVisibility(View.VISIBLE);
		nPage = 1;
		setListData();
	}

	public void setListData() {
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if (isNetConnectioned) {
			activity_empty_img.setVisibility(View.GONE);
			// Captured before the thread starts, so the reply carries the search number current at
			// request time: with nSearch 2 the message has arg1 2, and if a search raises nSearch
			// to 3 before it arrives, the handler drops it.
			final int search = nSearch;
			new Thread(new Runnable() {
				@Override
				public void run() {
	                Message msg = new Message();
	                msg.what = 0;
	                msg.arg1 = search;
	                // getList returns a list even on failure, possibly empty, so a message always
	                // follows and the handler still hides the bar.
	                msg.obj = getList();
	                handler.sendMessage(msg);
				}
			}).start();
		} else {
			// Hiding the bar matters, because onScrollStateChanged asks for another page only
			// while the bar is hidden.
			pb.setVisibility(View.GONE);
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Built as a field during construction on the main thread, so handleMessage runs there, where
	 * lv1_data and the views may be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					// A stale page leaves the bar visible; the newer search has its own request in
					// flight, and that reply hides it.
					if (msg.arg1 != nSearch) {
						break; // a page of an earlier search
					}
					ArrayList<HashMap<String, String>> itemsList = (ArrayList<HashMap<String, String>>) msg.obj;
					// Appending keeps the order: page 2 rows land after page 1 rows.
					lv1_data.addAll(itemsList);
					lv1_adapter.notifyDataSetChanged();

					pb.setVisibility(View.GONE);
					lv1.setOnItemClickListener(new ListViewItemOnClickListener());
					break;
				}
				default:
					break;
			}
		}
	};
	
	@SuppressWarnings("unchecked")
	private ArrayList<HashMap<String, String>> getList() {
		// Any exception below is swallowed and the rows parsed before it are returned, so a failed
		// request shows as an empty page.
		ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
		try {
			// Raw map because it mixes an Integer page with String values.
			HashMap theParams = new HashMap();
			theParams.put("userid", Constans.userId);
			theParams.put("page", nPage); // 查询全部咨询列表
			if (!search_key.equals("")) {
				theParams.put("keyword", search_key);
			}
			if (!search_category.equals("")) {
				theParams.put("search_category", search_category);
			}
			Log.i("search_key==========", search_key + "");

			String theUrl = "https://m.shopping.example/appHome/board";
			String response = HttpUtil.doPost(theUrl, theParams, "utf-8");
			
			JSONObject resultObj = new JSONObject(response);
			success = resultObj.getString("success");
			if (success != null && success.equals("true")) {
				JSONObject result = resultObj.getJSONObject("result");
				JSONArray board_arr = result.getJSONArray("board_arr");
				for (int i = 0; i < board_arr.length(); i++) {
					JSONObject board = (JSONObject) board_arr.opt(i);
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("message_list_item_id", board.getString("id"));
					item.put("message_list_item_ask", board.getString("thread_contents"));
					item.put("message_list_item_asktime", board.getString("when_created"));
					// A JSON null reply comes back from getString as the text null, so that text
					// marks an unanswered thread, which gets placeholder reply text and label
					// instead.
					String temp = board.getString("thread_reply_contents");
					if(temp!=null&&!temp.equals("null")){
						item.put("message_list_item_answer", board.getString("thread_reply_contents"));
						item.put("message_list_item_answertime", board.getString("when_replied"));
					}else{
						item.put("message_list_item_answer", "暂无回复");
						item.put("message_list_item_answertime", "客服");
					}
					
					itemsList.add(item);
				}
			}
		} catch (Exception e) {
		}
		return itemsList;
	}
	
	/**
	 * Touched only on the main thread: appended by the handler, replaced by the search button,
	 * read by MyAdapter1.
	 */
	private ArrayList<HashMap<String, String>> lv1_data = new ArrayList<HashMap<String, String>>();

	private OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// 判断是否滚到最后一行
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0) {
				isLastRow = true;
			} else {
				isLastRow = false;
			}
		}

		public void onScrollStateChanged(AbsListView arg0, int arg1) {
			try {
				// 判断滚动到底部
				// While a page is loading (its bar shown), the next one is not asked for.
				if (isLastRow && arg1 == OnScrollListener.SCROLL_STATE_IDLE && pb.getVisibility() != View.VISIBLE) {
					isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
					if (isNetConnectioned) {
						pb.setVisibility(View.VISIBLE);
						// Advanced before setListData because getList reads nPage when it builds
						// the request.
						nPage += 1;
						setListData();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	class ListViewItemOnClickListener implements AdapterView.OnItemClickListener {
		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			HashMap map = lv1_data.get(position);
		}
	}

	/**
	 * Caches a row's five text views in its tag so recycled rows skip findViewById.
	 */
	static class ViewHolder1 {
		TextView message_list_item_id;
		TextView message_list_item_ask;
		TextView message_list_item_asktime;
		TextView message_list_item_answer;
		TextView message_list_item_answertime;
	}

	/**
	 * Serves lv1_data as is, with each row's position used as its id.
	 */
	public class MyAdapter1 extends BaseAdapter {
		private Activity activity;
		private LayoutInflater mInflater;
		private int selectItem = -1;

		public MyAdapter1(Activity act) {
			this.activity = act;
			mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		 * Every field is set on each bind, so a recycled row never keeps text from the row it
		 * showed before.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder;
			if (convertView == null) {
				holder = new ViewHolder1();
				convertView = mInflater.inflate(R.layout.all_message_list_item, null);
				holder.message_list_item_id = (TextView)convertView.findViewById(R.id.message_list_item_id);
				holder.message_list_item_ask = (TextView)convertView.findViewById(R.id.message_list_item_ask);
				holder.message_list_item_asktime = (TextView)convertView.findViewById(R.id.message_list_item_asktime);
				holder.message_list_item_answer = (TextView)convertView.findViewById(R.id.message_list_item_answer);
				holder.message_list_item_answertime = (TextView)convertView.findViewById(R.id.message_list_item_answertime);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder1)convertView.getTag();
			}
			
			holder.message_list_item_id.setText(lv1_data.get(position).get("message_list_item_id"));
			holder.message_list_item_ask.setText(lv1_data.get(position).get("message_list_item_ask"));
			holder.message_list_item_asktime.setText(lv1_data.get(position).get("message_list_item_asktime"));
			holder.message_list_item_answer.setText(lv1_data.get(position).get("message_list_item_answer"));
			holder.message_list_item_answertime.setText(lv1_data.get(position).get("message_list_item_answertime"));
			
			return convertView;
		}
	}

}
