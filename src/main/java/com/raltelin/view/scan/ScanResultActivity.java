/*
 * Shows the outcome of a barcode scan. It asks the server whether the scanned barcode matches a
 * product; on a match it opens that product's detail screen and finishes, otherwise it reveals a
 * not-found bar and a recommended-product list. Both requests run on background threads and report
 * back through the main-thread handler with message codes 0 (a page of recommendations) and 1 (no
 * product). The recommendation list is paged: lv_data accumulates rows, the adapter reads it
 * directly, and stopping a scroll at the last row fetches the next page. The tab bar and cart
 * controls open the home tab host with a tab index.
 */
package com.raltelin.view.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import com.raltelin.view.catalog.GoodsDetailTabActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanResultActivity extends Activity {

	private Context mContext;
	private RadioGroup bottom_btn_bar;
	private ImageButton scan;
	private TextView pop_textview;
	/**
	 * Shared parameter map, reassigned by getList on a worker thread and by the tab listener, and
	 * reused as navigation extras by the cart controls.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	private ImageButton ib_point_cur;
	private String message;
	private String success;
	private Boolean isNetConnectioned;
	private String barcode;
	private RelativeLayout notFindBar;
	private String orderBy = "";
	private RelativeLayout recommend;
	/**
	 * Page number sent with each recommendation request; starts at 1 and is raised only by the
	 * scroll listener, just before the next fetch.
	 */
	private int nPage = 1;
	private ListView lv;//商品列表
	private ProgressBar pb;
	private MyAdapter1 lv_adapter = null;
	/**
	 * Backing list for the adapter; rows are only ever appended, in handler case 0, and never
	 * removed.
	 */
	private ArrayList<HashMap<String, String>> lv_data = new ArrayList<HashMap<String, String>>();
	private static final String TAG = "****ScanResultActivity******";
	/**
	 * Set by onScroll when the last row is visible, then read by onScrollStateChanged to decide
	 * whether to load more.
	 */
	private boolean isLastRow = false;//是否已滑到最后一行
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scan_result);
		mContext = ScanResultActivity.this;
		isNetConnectioned = false;
		
		Intent intent = getIntent();
		barcode = intent.getStringExtra("SCAN_CONTENTS");
		
		Log.i(TAG, "barcode:" + barcode);
		
		//扫描实例按钮响应函数;
		scan = (ImageButton)findViewById(R.id.title_scan);
		scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScanResultActivity.this, CaptureActivity.class);
				startActivity(intent);
			}
		});
		
		notFindBar = (RelativeLayout)findViewById(R.id.not_find_bar);
		recommend = (RelativeLayout)findViewById(R.id.scan_result_recommend);
		
		pb = (ProgressBar) findViewById(R.id.weview_progressbar_loading);
		
		// With an empty barcode no request starts and the list, cart and tab bar get no listeners.
		if( ! barcode.equals("") ){
			pb.setVisibility(View.VISIBLE);
			
			// Both lookups start in parallel, so recommendations are fetched even when the product
			// will be found and the screen finished.
			isProductExist();
			
			lv_data = new ArrayList<HashMap<String, String>>();
			
			setListData();
			
			//弹出式购物车;
			pop_textview = (TextView)findViewById(R.id.pop_textview);
			// Cart count is read once here and is not refreshed while this screen stays open.
			pop_textview.setText(String.valueOf(Constans.cart_count));
			pop_textview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Index 3 selects the cart tab in the home tab host.
					map.put("selTabIndex", "3");
					BaseIntentUtil.intentSysDefault(ScanResultActivity.this, HomeTabHostActivity.class, map);
				}
			});
			
			ib_point_cur = (ImageButton)findViewById(R.id.ib_point_cur);
			ib_point_cur.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					map.put("selTabIndex", "3");
					BaseIntentUtil.intentSysDefault(ScanResultActivity.this, HomeTabHostActivity.class, map);
				}
			});
			
			// 底部导航响应函数;
			bottom_btn_bar = (RadioGroup)findViewById(R.id.bottom_btn_bar);
			bottom_btn_bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					int radioButtonId = group.getCheckedRadioButtonId(); 
					RadioButton rb = (RadioButton)findViewById(radioButtonId);
			      	// A fresh map per selection keeps keys from earlier clicks out of the extras.
			      	// Each of the five tab labels maps to indexes 0 to 4 in bar order.
			      	map = new HashMap<String, String>(); 
			      	if( rb.getText().equals("首页") ){
			      		map.put("selTabIndex", "0");
			      	} else if( rb.getText().equals("商品分类") ){
			      		map.put("selTabIndex", "1");
			      	} else if( rb.getText().equals("TV购物") ){
						map.put("selTabIndex", "2");
			      	} else if( rb.getText().equals("购物车") ){
						map.put("selTabIndex", "3");
					} else if( rb.getText().equals("我的家有") ){
						map.put("selTabIndex", "4");
					}
					BaseIntentUtil.intentSysDefault(ScanResultActivity.this, HomeTabHostActivity.class, map);
				}
			});
			
			lv = (ListView)findViewById(R.id.scan_result_recommend_list);
			lv.setOnScrollListener(scrollListener);
			// The adapter is created after setListData starts its thread. The handler's message is
			// handled on the main thread only after onCreate returns, so lv_adapter is assigned by
			// then.
			lv_adapter = new MyAdapter1(this);
			
	        //为ListView绑定适配器
	        lv.setAdapter(lv_adapter);  
		}
		
	}
	
	/**整理列表数据**/
	public void setListData(){
		// The local variable hides the field of the same name; only the scroll listener writes the
		// field.
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if( isNetConnectioned ){
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs getList on this worker thread and hands its list to the handler as
					// message 0, so the UI is touched only on the main thread.
					Message msg = new Message();   
					msg.what = 0;
					msg.obj = getList();   
					handler.sendMessage(msg);
				}
			}).start();
		}else{
			pb.setVisibility(View.GONE);
			Utility.showToast( ScanResultActivity.this,  "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
		}
	}
	
	/**拉取列表数据**/
	private ArrayList<HashMap<String,String>> getList() {
		//拉取推荐商品数据
		String theUrl = "";
		ArrayList<HashMap<String,String>> itemsList = new ArrayList<HashMap<String, String>>();
		try {
			theUrl = "http://m.shop.example/app/recommendProduct";
			// Only the current page number is posted; nPage must already hold the page wanted.
			map = new HashMap<String, String>(); 
			map.put("page", String.valueOf(nPage));
			String json = HttpUtil.doPost(theUrl, map, "utf-8");
			JSONObject result;
			result = new JSONObject(json);
			
			// Stored in fields, but only the success flag decides whether rows are read.
			success = result.getString("success");
			message = result.getString("message");
			if( success != null && success.equals("true") ){
				JSONArray ary1 = result.getJSONArray("result");
				JSONObject hotItem;
				// Any failure (network, parsing, or a missing success or message key) ends in the
				// outer catch and returns whatever was collected, often an empty list; an empty
				// page still clears the progress bar in the handler.
				for(int i=0; i < ary1.length(); i++){
					hotItem = (JSONObject)ary1.opt(i);
					HashMap<String,String> item = new HashMap<String, String>();
					try {
						item.put("code", hotItem.getString("code")); 
						item.put("name", hotItem.getString("name")); 
						item.put("product_price", hotItem.getString("product_price")); 
						item.put("product_market_price", hotItem.getString("product_market_price")); 
						item.put("product_jifen", hotItem.getString("product_jifen")); 
						item.put("thumb_url", hotItem.getString("thumb_url")); 
					} catch (Exception e) {
						// A missing field stops the loop and drops that item, keeping earlier
						// ones. If the third entry lacks thumb_url, only the first two are
						// returned.
						break;
					}
					itemsList.add(item);
				}
			}
		} catch (Exception e1) {
		
		}
		return itemsList;
	}
	
	/**商品是否存在**/
	private void isProductExist() {
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if( isNetConnectioned ){
			new Thread(new Runnable() {
				@Override
				public void run() {
					String theUrl = "";
					try {
						theUrl = "http://m.shop.example/app/productIsExist";
						HashMap<String, String> map = new HashMap<String, String>(); 
						map.put("barcode", barcode);
						
						String json = HttpUtil.doPost(theUrl, map, "utf-8");
						JSONObject result;
						result = new JSONObject(json);
						
						// Local copy; the success field is left to getList.
						String success = result.getString("success");
						
						if( success != null && success.equals("true") ){					
							Log.i(TAG, "result" + result.getString("result") + ";name:" + result.getString("name"));
							
							// The detail screen gets the matched code, name and price, the same
							// three keys used when a recommended row is tapped.
							map = new HashMap<String, String>(); 
							map.put("code", result.getString("result"));
							map.put("name", result.getString("name"));
							map.put("product_price", result.getString("product_price"));
							BaseIntentUtil.intentSysDefault(ScanResultActivity.this, GoodsDetailTabActivity.class, map);
							// Closing here means pressing back from the detail screen skips this
							// result screen.
							finish();
						} else {
							// Message 1 tells the handler to show the not-found bar and the
							// recommendation area.
							Message msg = new Message();   
							msg.what = 1;
							handler.sendMessage(msg);
						}
					} catch (Exception e1) {
						// Any exception becomes a network toast posted to the handler; the handler
						// was created on the main thread, so the toast runs there.
						handler.post(new Runnable() {
							@Override
							public void run() {
								Utility.showToast( ScanResultActivity.this,  "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
							}
						});
					}
				}
			}).start();
		}else{
			pb.setVisibility(View.GONE);
			Utility.showToast( ScanResultActivity.this,  "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Created in a field initializer during construction on the main thread, so its messages and
	 * posted runnables run on the UI thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				lv = (ListView)findViewById(R.id.scan_result_recommend_list);
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, String>> itemsList = (ArrayList<HashMap<String, String>>)msg.obj;  
				//追加列表数据
				lv_data.addAll(itemsList);
				lv_adapter.notifyDataSetChanged();
				
				pb.setVisibility(View.GONE);
				
				// Reattached after every page; it reads lv_data by position, so positions must
				// match the adapter's order.
				lv.setOnItemClickListener(new ListViewItemOnClickListener());
				break;
			case 1:
				notFindBar.setVisibility(View.VISIBLE);
				recommend.setVisibility(View.VISIBLE);
		        break;
			}
		}
	};
	
	class ListViewItemOnClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position indexes lv_data directly, the same list the adapter reads.
			HashMap<String, String> hMap = lv_data.get(position);
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("code", hMap.get("code"));
			map.put("name", hMap.get("name"));
			map.put("product_price", hMap.get("product_price"));

			BaseIntentUtil.intentSysDefault(ScanResultActivity.this, GoodsDetailTabActivity.class, map);
		}
	}
	
	/**滑到底部加载更多数据**/
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener(){
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if( ! barcode.equals("") ){
				// Example: firstVisibleItem 5, visibleItemCount 5, totalItemCount 10 gives 10, so
				// the last row counts as visible. The totalItemCount check keeps an empty list
				// from matching 0 == 0.
				if( (firstVisibleItem+visibleItemCount) == totalItemCount && totalItemCount > 0){
					isLastRow = true;
				}else{
					isLastRow = false;
				}
			}
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			try {
				if( ! barcode.equals("") ){
					// More data loads only when the user stops scrolling at the bottom, not on
					// every scroll event.
					if(  isLastRow && scrollState == SCROLL_STATE_IDLE ){
						isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
						if( isNetConnectioned ){
							pb.setVisibility(View.VISIBLE);
							// Raised before setListData, so getList posts the next page: page 1
							// becomes 2.
							nPage = nPage+1;
							setListData();
						}
				    }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public class MyAdapter1 extends BaseAdapter{
		public ImageLoader imageLoader;	
		private LayoutInflater mInflater;
		private Activity activity;
		private int selectItem = -1;
		public MyAdapter1(Activity activity){
			this.activity = activity;
	        // The inflater and image loader are built once per adapter and reused for every row.
	        this.mInflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
	        imageLoader=new ImageLoader(this.activity.getApplicationContext());	
		}
		
		@Override
		public int getCount() {
			return lv_data.size();
		}
		@Override
		public Object getItem(int position) {
			return lv_data.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void setSelectItem(int selectItem) {
	        this.selectItem = selectItem;
	    }
		
		public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder1 holder;
	        // A recycled row view already carries its ViewHolder in its tag, so the findViewById
	        // lookups run only when a row is first inflated.
	        if(convertView == null){
	        	holder = new ViewHolder1(); 
	            convertView = mInflater.inflate(R.layout.goods_search_list_item, null);   
	            holder.code = (TextView)convertView.findViewById(R.id.code);
	            holder.name = (TextView)convertView.findViewById(R.id.name);
	            holder.product_price = (TextView)convertView.findViewById(R.id.product_price);
	            holder.product_jifen = (TextView)convertView.findViewById(R.id.product_jifen);
	            holder.thumb_url = (ImageView)convertView.findViewById(R.id.thumb_url);
	            
	            convertView.setTag(holder);  
	        }else{
	            holder = (ViewHolder1)convertView.getTag();  
	        }
	        holder.code.setText( lv_data.get(position).get("code"));
	        holder.name.setText( lv_data.get(position).get("name"));
	        // Price and points are shown with fixed text prefixes before the server values.
	        holder.product_price.setText( "家有价: ￥"+lv_data.get(position).get("product_price"));
	        holder.product_jifen.setText( "积分: "+lv_data.get(position).get("product_jifen"));
	        // The thumbnail is filled from the row's thumb_url by the shared ImageLoader.
	        imageLoader.DisplayImage( lv_data.get(position).get("thumb_url"), holder.thumb_url);
	        return convertView;  
		}
	}
	
	/**
	 * Caches one row's child views so rebinding a recycled view needs no lookups.
	 */
	static class ViewHolder1{
		ImageView thumb_url;
        TextView code;
        TextView name;
        TextView product_jifen;
        TextView product_price;  
    }  
}
