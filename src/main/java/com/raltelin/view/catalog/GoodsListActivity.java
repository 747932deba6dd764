/*
 * Shows a paged list of goods for the category code passed in the launching intent, and lets the
 * user re-sort it by newness, price or sales. setListData builds a URL from the sort prefix
 * theMidUrl and the page number nPage, then fetches it on a new thread. The JSON is parsed into
 * maps in getList and posted to the main-thread handler, which appends them to lv1_data for
 * MyAdapter1 to render. The nSort counter is sent with each request so pages from an earlier sort
 * are dropped. Scrolling to the bottom loads the next page, and the bottom bar and cart views open
 * HomeTabHostActivity at a chosen tab.
 */
package com.raltelin.view.catalog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.raltelin.util.ImageLoader;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.HomeTabHostActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsListActivity extends Activity {
	
	private Context mContext;
	/**
	 * Set false in onCreate and refreshed by the scroll listener; setListData checks a local of
	 * the same name instead.
	 */
	private Boolean isNetConnectioned;
	/**
	 * Written by getList on the worker thread from the response's "success" field and only read
	 * there.
	 */
	private String success;
	/**
	 * Each flag flips on every tap of its own sort button and picks one of two path variants, one
	 * with and one without a trailing 0. Taps on the other buttons never reset it.
	 */
	private boolean tab_left_selected, tab_middle_selected,tab_right_selected;
	
	private RadioGroup bottom_btn_bar;	
	private TextView activity_empty_img,pop_textview;	
	private ImageButton ib_point_cur;
	private Button search_newgoods_btn, search_price_btn, search_sales_btn;

	private TextView title_textview;
	private String name;
	private String code;
	
	/**
	 * Shared by the three navigation listeners; only the selTabIndex key is written, and each
	 * write replaces the last value before the intent is sent.
	 */
	private Map<String,String> map=new HashMap<String,String>();
	/**
	 * theMidUrl is the sort prefix ending in "/", and setListData appends nPage to it to form
	 * theUrl.
	 */
	private String theUrl,theMidUrl;
	private ListView lv1;
	private MyAdapter1 lv1_adapter = null;
	/**
	 * Written by onScroll and read by onScrollStateChanged.
	 */
	private boolean isLastRow = false;
	private ProgressBar pb;
	/**
	 * Page numbers start at 1; reset by each sort and raised by one for each bottom-of-list load.
	 */
	private int nPage = 1;
	/** 第几次排序; 之前排序的请求结果不再追加 */
	private int nSort = 0;
	/**
	 * Backing list for MyAdapter1, touched only on the main thread: replaced on a sort, appended
	 * by the handler.
	 */
	private ArrayList<HashMap<String, String>> lv1_data = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_goods_list);

		mContext = this;
		isNetConnectioned = false;
		// Pairs with the initial "new0" path set below. So the first tap on the new-goods button
		// sets the flag false and requests "new0" again; the second tap requests "new".
		tab_left_selected=true;tab_middle_selected=false;tab_right_selected=false;
		
		pb = (ProgressBar) findViewById(R.id.weview_progressbar_loading);
		activity_empty_img = (TextView) findViewById(R.id.activity_empty_img);
		
		pop_textview = (TextView) findViewById(R.id.pop_textview); 
		// The cart count is read once at creation; nothing here updates the badge afterwards.
		pop_textview.setText(String.valueOf(Constans.cart_count));
		pop_textview.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The badge and the icon both open tab index 3, the same index the bottom bar
				// gives its fourth label.
				map.put("selTabIndex","3");
				BaseIntentUtil.intentSysDefault( GoodsListActivity.this, HomeTabHostActivity.class,  map);
			}
		});
		
		ib_point_cur = (ImageButton) findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				map.put("selTabIndex","3");
				BaseIntentUtil.intentSysDefault( GoodsListActivity.this, HomeTabHostActivity.class,  map);
			}
		});
		
		bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 获取当前选择了那个RadioButton
				int radioButtonId = group.getCheckedRadioButtonId();
				// 根据id获取按钮实体类
				RadioButton rb = (RadioButton) findViewById(radioButtonId);
				// Tabs are matched by label text. A label outside the five leaves selTabIndex as
				// an earlier listener set it, or unset.
				if (rb.getText().equals("首页")) {
					map.put("selTabIndex","0");
				} else if (rb.getText().equals("商品分类")) {
					map.put("selTabIndex","1");
				} else if (rb.getText().equals("TV购物")) {
					map.put("selTabIndex","2");
				} else if (rb.getText().equals("购物车")) {
					map.put("selTabIndex","3");
				} else if (rb.getText().equals("我的家有")) {
					map.put("selTabIndex","4");
				}
				BaseIntentUtil.intentSysDefault( GoodsListActivity.this, HomeTabHostActivity.class,  map);
			}
		});
		search_newgoods_btn = (Button) findViewById(R.id.search_newgoods_btn);
		search_price_btn=(Button) findViewById(R.id.search_price_btn);
		search_sales_btn = (Button) findViewById(R.id.search_sales_btn);
		title_textview=(TextView) findViewById(R.id.title_textview);
		
		// If the intent has no "code" extra, concatenation puts the text "null" into the request
		// path.
		name=getIntent().getStringExtra("name");
		code=getIntent().getStringExtra("code");
		title_textview.setText(name);
		Log.i("===========code===========",""+ code);
		
		lv1 = (ListView) findViewById(R.id.catalog_goods_list);
		lv1.setOnScrollListener(scrollListener);
		lv1_adapter = new MyAdapter1(GoodsListActivity.this);
		lv1.setAdapter(lv1_adapter);
		theMidUrl="http://m.shop.example/app/productList/"+code+"/new0/";
		pb.setVisibility(View.VISIBLE);nPage = 1;
		setListData();
	}

	 
	//商品排序选项---------------------------------------
	public void onClick_SortBtnHandler(View view) {
		
		// A new sort starts again from page 1 with a fresh list, so its results are not appended
		// after the old order. The adapter reads the lv1_data field on every call; the list is told
		// of the replacement at once.
		nPage = 1;
		// Each worker carries the value nSort had when it started, so a response from before this
		// tap no longer matches and is discarded.
		nSort++;
		lv1_data = new ArrayList<HashMap<String, String>>();
		lv1_adapter.notifyDataSetChanged();
		pb.setVisibility(View.VISIBLE);
		
		
		// Example: with price unselected, a tap sets it selected and requests "price0"; a second
		// tap requests "price". Flags of the other buttons keep their state, so going back to a
		// button continues its own toggle.
		switch (view.getId()) {
		case R.id.search_newgoods_btn:
			if(!tab_left_selected){
				tab_left_selected=true;
				search_newgoods_btn.setBackgroundResource(R.drawable.tab_left_selected_up);
				theMidUrl="http://m.shop.example/app/productList/"+code+"/new/";
			}else{
				tab_left_selected=false;
				search_newgoods_btn.setBackgroundResource(R.drawable.tab_left_selected_down);
				theMidUrl="http://m.shop.example/app/productList/"+code+"/new0/";
			}
			search_price_btn.setBackgroundResource(R.drawable.tab_middle_normal);
			search_sales_btn.setBackgroundResource(R.drawable.tab_right_normal);
			break;
		case R.id.search_price_btn:
			search_newgoods_btn.setBackgroundResource(R.drawable.tab_left_normal);
			if(!tab_middle_selected){
				tab_middle_selected=true;
				search_price_btn.setBackgroundResource(R.drawable.tab_middle_selected_down);
				theMidUrl="http://m.shop.example/app/productList/"+code+"/price0/";
			}else{
				tab_middle_selected=false;
				search_price_btn.setBackgroundResource(R.drawable.tab_middle_selected_up);
				theMidUrl="http://m.shop.example/app/productList/"+code+"/price/";
			}
			search_sales_btn.setBackgroundResource(R.drawable.tab_right_normal);
			break;
		case R.id.search_sales_btn:	
			search_newgoods_btn.setBackgroundResource(R.drawable.tab_left_normal);
			search_price_btn.setBackgroundResource(R.drawable.tab_middle_normal);
			if(!tab_right_selected){
				tab_right_selected=true;
				search_sales_btn.setBackgroundResource(R.drawable.tab_right_selected_down);
				theMidUrl="http://m.shop.example/app/productList/"+code+"/sales/";
			}else{
				tab_right_selected=false;
				search_sales_btn.setBackgroundResource(R.drawable.tab_right_selected_up);
				theMidUrl="http://m.shop.example/app/productList/"+code+"/sales0/";
			}
			
			break;
		default:
			break;
		}
		
		setListData();
	}
	
	/*--------------------------------------------------------------
	监听是否已滑到底部，准备翻分页
	---------------------------------------------------------------*/
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// 判断滚动到底部
			if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
				isLastRow = true;
			}else{
				isLastRow = false;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {	
			try {
				// The next page loads only once scrolling stops with the last row visible, not on
				// every scroll callback.
				if (isLastRow && scrollState == SCROLL_STATE_IDLE) {
					isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
					if (isNetConnectioned) {																// 判断网络连接是否可用
						pb.setVisibility(View.VISIBLE);
						// The page number is raised before the URL is built, so after page 1 the
						// request ends in "2".
						nPage++;
						setListData();
						Log.i("TVAllProductActivity=====nPage===========",""+ nPage);
					}
				}
			} catch (Exception e) {
				// Any exception from the network check or the load is printed and swallowed,
				// leaving the list as it was.
				e.printStackTrace();
			}
		}
	};
	
	public void setListData() {
		// This local hides the field, so the field keeps its last value.
		Boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);	   		
		if (isNetConnectioned) {			
			//列表商品数据显示-------------------------
			activity_empty_img.setVisibility(View.GONE);
			// Each worker gets its own copy of the URL and of the sort it was started for, so a
			// later load cannot change what it fetches.
			theUrl=theMidUrl+nPage;
			Log.i("theUrl=========",""+ theUrl);
			final String url = theUrl;
			final int sort = nSort;
			
			// The request runs off the main thread, and results reach the views only through the
			// handler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					//添加网络获取操作-------
					Message msg = new Message();
					// arg1 carries the sort generation, and obj carries the parsed page, which may
					// be empty.
					msg.what = 0;
					msg.arg1 = sort;
					msg.obj = getList(url);
					handler.sendMessage(msg);
				}
			}).start();
			
		} else{
			// Offline, the spinner is hidden and a toast is shown; the list and page number stay
			// unchanged.
			pb.setVisibility(View.GONE);
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
		}
	}


	/**
	 * POSTs an empty form with utf-8 and parses the reply. It returns an empty list unless
	 * "success" is the string "true". Because the catch sits outside the loop, a failure on, say,
	 * the fourth element returns the first three items.
	 */
	private ArrayList<HashMap<String, String>> getList(String theUrl){
		
		String json;
		JSONObject json_obj,obj1;
		JSONArray ary1;
		
		HashMap<String,String> item = null;
		ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
		
		try{
			json = HttpUtil.doPost(theUrl,new HashMap<String, String>(), "utf-8");
			json_obj = new JSONObject(json);	
			
			// getString throws when the key is absent, which ends in the empty-list return.
			success = json_obj.getString("success");
			if (success == null || !success.equals("true")) return itemsList;
			
			ary1 = json_obj.getJSONArray("result");
			for(int i=0;i<ary1.length();i++){			
				
				// An element that is not a JSON object fails the cast and stops the loop there.
				obj1= (JSONObject)ary1.opt(i);	
				
				item = new HashMap<String, String>();			 	
				item.put("code",obj1.getString("code"));
				item.put("name",obj1.getString("name"));
				item.put("product_price",obj1.getString("product_price"));				
				item.put("product_jifen",obj1.getString("product_jifen"));
				item.put("thumb_url",obj1.getString("thumb_url"));				
				itemsList.add(item);	
			}	 				
		}catch(Exception e){}		
		return itemsList;
	}
	
	
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the main
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 之前排序的结果: 列表已清空重来, 不再追加
				if (msg.arg1 != nSort) {
					break;
				}
				
				lv1 = (ListView) GoodsListActivity.this.findViewById(R.id.catalog_goods_list);	    
			    ArrayList<HashMap<String, String>> itemsList = (ArrayList<HashMap<String, String>>) msg.obj;
			   			 		    
	    		// An empty page adds nothing but still hides the spinner below.
	    		lv1_data.addAll(itemsList);
	    		lv1_adapter.notifyDataSetChanged();	    		
	    		
	    		pb.setVisibility(View.GONE);					//隐藏加载进度条
	    		
	    		// Set again on every delivered page, replacing the previous listener.
	    		lv1.setOnItemClickListener(new ListViewItemOnClickListener());				
				break;
			}
		}
	};
	
	
	/*----------------------------------------------------
	       点击列表项事件，用HashMap传递给下一个Activity
	-----------------------------------------------------*/
	class ListViewItemOnClickListener implements AdapterView.OnItemClickListener {
        @Override              
        public void onItemClick(AdapterView< ?> parent, View view, int position, long id) {
        	
        	// Only code, name and price are forwarded to the detail screen; points and thumbnail
        	// are not.
        	HashMap<String, String> hMap = lv1_data.get(position);
        	
        	Map<String,String> map=new HashMap<String,String>();
        	map.put("code",hMap.get("code"));
        	map.put("name", hMap.get("name"));
        	map.put("product_price",hMap.get("product_price"));
        	BaseIntentUtil.intentSysDefault( GoodsListActivity.this, GoodsDetailTabActivity.class,  map);        	
        }
	}
	
	
	/**
	 * Every method reads the outer lv1_data field, so the list swapped in by a sort is picked up
	 * on the next notifyDataSetChanged.
	 */
	public class MyAdapter1 extends BaseAdapter {
		private Activity activity;
		private LayoutInflater mInflater;
		private int selectItem = -1;
		public ImageLoader imageLoader;
		public MyAdapter1(Activity activity) {
			super();
			this.activity = activity;
			this.mInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Built with the application context rather than the activity.
			imageLoader = new ImageLoader(this.activity.getApplicationContext());
		}
		@Override
		public int getCount() {			
			return lv1_data.size();
		}

		@Override
		public Object getItem(int position) {
			return lv1_data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		    }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder;
			// A row is inflated only when no recycled view is offered; its child views are cached
			// in a ViewHolder1 stored as the tag.
			if (convertView == null) {
				holder = new ViewHolder1();
				convertView = mInflater.inflate(R.layout.goods_list_item, null);
				
				holder.code = (TextView) convertView.findViewById(R.id.code);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.product_price = (TextView) convertView.findViewById(R.id.product_price);
				holder.product_jifen = (TextView) convertView.findViewById(R.id.product_jifen);
				holder.thumb_url=(ImageView) convertView.findViewById(R.id.thumb_url);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder1) convertView.getTag();
			}			
			holder.code.setText(lv1_data.get(position).get("code"));
			holder.name.setText(lv1_data.get(position).get("name"));
			// The price and points values are shown after fixed label prefixes.
			holder.product_price.setText("家有价: ￥"+lv1_data.get(position).get("product_price"));
			holder.product_jifen.setText("积分: "+lv1_data.get(position).get("product_jifen"));
			
			// Recycled rows reuse the same ImageView, so each bind hands ImageLoader the current
			// row's URL.
			imageLoader.DisplayImage(lv1_data.get(position).get("thumb_url"),holder.thumb_url);
			
			return convertView;
		}
	}

	/**
	 * Holds the views of one row, one per key that getList stores.
	 */
	static class ViewHolder1 {
		TextView code;
		TextView name;
		TextView product_price;
		TextView product_jifen;		
		ImageView thumb_url;		
	}
	
}
