/*
 * Shows a list of new products fetched from one fixed server URL, with the same bottom tab bar and
 * cart shortcuts that open the home tab host at a chosen index. setListData starts a worker thread
 * that calls getList, which posts to the URL and turns the JSON reply into rows. The rows reach
 * the main-thread handler, which builds a MyAdapter1. That adapter's constructor makes the rows
 * the shared lv1_data, which the item click listener reads by position to open a product's detail
 * screen. Only onCreate starts a load.
 */
package com.raltelin.view.index;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.raltelin.view.catalog.GoodsDetailTabActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndexNewSaleActivity extends Activity {
	private Context mContext;
	private ProgressBar pb;
	private Boolean isNetConnectioned;
	private ImageButton ib_point_cur;
	private RadioGroup bottom_btn_bar;
	private TextView pop_textview;
	private TextView activity_empty_img;
	
	/**
	 * Intent extras shared by all navigation listeners. A value put by one tap is still present on
	 * the next.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	private String success;
	/**
	 * Fixed in onCreate and read by getList on the worker thread.
	 */
	private String theUrl;
	private ListView lv1;
	/**
	 * Stays null until the first reply builds an adapter. The click listener is attached in that
	 * same step, so clicks only come after the list exists.
	 */
	private ArrayList<HashMap<String, String>> lv1_data = null;
	private MyAdapter1 lv1_adapter = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_sale);
		
		mContext = this;
		isNetConnectioned = false;
		pb = (ProgressBar) findViewById(R.id.weview_progressbar_loading);
		activity_empty_img = (TextView) findViewById(R.id.activity_empty_img);
	
		pop_textview = (TextView) findViewById(R.id.pop_textview);
		// The cart count is copied once, when the screen is created.
		pop_textview.setText(String.valueOf(Constans.cart_count));
		pop_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same cart index the bottom bar uses for its cart label.
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(IndexNewSaleActivity.this, HomeTabHostActivity.class, map);
			}
		});
		
		ib_point_cur = (ImageButton) findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(IndexNewSaleActivity.this, HomeTabHostActivity.class, map);
			}
		});
		
		bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Maps the checked button's label to tab indexes 0 to 4, then opens the
						// tab host with that index.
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
						
						BaseIntentUtil.intentSysDefault(IndexNewSaleActivity.this, HomeTabHostActivity.class, map);
					}
				});
		
		pb.setVisibility(View.VISIBLE);

		theUrl = "http://m.shop.example/app/newProduct";

		lv1 = (ListView) findViewById(R.id.index_newsale_list);
		lv1_adapter = null;

		setListData();
	}
	
	public void setListData() {
		// Checked on every call. When offline, the spinner is hidden and no thread starts.
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if (isNetConnectioned) {
			activity_empty_img.setVisibility(View.GONE);
			
			// 后台加载列表数据
			new Thread(new Runnable() {
	            @Override
	            public void run() {
	                Message msg = new Message();
	                msg.what = 0;
                	// Blocks on the network on this worker thread. A failure posts message 1
                	// before this returns the rows read so far.
                	msg.obj = getList();

	                handler.sendMessage(msg); 
	            }
	        }).start();
			
		} else {
			pb.setVisibility(View.GONE);
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
		}

	}
	
	/**
	 * Constructed with the activity on the main thread, so it is bound to that looper; the list
	 * and spinner are only touched from here.
	 */
	private Handler handler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            case 0:
                lv1 = (ListView) findViewById(R.id.index_newsale_list);  
            	ArrayList<HashMap<String, String>> itemsList = (ArrayList<HashMap<String, String>>)msg.obj;
            	
            	// The constructor repoints lv1_data to these rows before the list is given the
            	// adapter.
            	lv1_adapter = new MyAdapter1(IndexNewSaleActivity.this, itemsList);		
            	lv1.setAdapter(lv1_adapter);
                
        		pb.setVisibility(View.GONE);
        		
            	// Attached only after the data exists, so a click always finds lv1_data set.
            	lv1.setOnItemClickListener(new ListViewItemOnClickListener());
                break; 
            // Queued ahead of the message 0 for the same load, because getList posts it before
            // returning.
            case 1:
            	// getList failed: the empty view and toast of the offline branch say so.
            	activity_empty_img.setVisibility(View.VISIBLE);
            	Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
                break; 
            }  
        }  
    };
    
    /**
     * Posts with empty parameters and the utf-8 charset, then parses the reply. Rows are built
     * only when success is exactly "true"; otherwise the list comes back empty.
     */
    private ArrayList<HashMap<String, String>> getList() {  
        ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
    	try {  
    		String json = HttpUtil.doPost(theUrl, new HashMap<String, String>(), "utf-8"); 
    		
			JSONObject obj1 = new JSONObject(json);	
    		success = obj1.getString("success");
    		JSONArray ary1;		
    		if (null != success && success.equals("true")){
    			ary1 = obj1.getJSONArray("result");
    			
    			// loop result items
    			for (int i=0; i< ary1.length(); i++) {
    				JSONObject obj2 = (JSONObject) ary1.opt(i);
    				HashMap<String, String> item = new HashMap<String, String>();
    				
    				// All five fields are required; a missing one throws and ends the loop through
    				// the catch.
    				item.put("code", obj2.getString("code"));
    				item.put("name", obj2.getString("name"));
    				item.put("product_price", obj2.getString("product_price"));
    				item.put("product_jifen", obj2.getString("product_jifen"));
    				item.put("thumb_url", obj2.getString("thumb_url"));
    				
    				itemsList.add(item);					
    			}
    		}
    		
    	} catch (Exception e) {  
    		handler.sendEmptyMessage(1); // the rows read so far are still shown
        } 		

        return itemsList;
    }  
	
	/**
	 * Looks up the clicked row in lv1_data by position and opens the detail screen with its code,
	 * name and price.
	 */
	class ListViewItemOnClickListener implements AdapterView.OnItemClickListener{
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position,
		    long id) {
		   HashMap<String, String> hMap = lv1_data.get(position);   
		   
		   Map<String, String> map = new HashMap<String, String>();
		   map.put("code", hMap.get("code"));
		   map.put("name", hMap.get("name"));
		   map.put("product_price", hMap.get("product_price"));
		   BaseIntentUtil.intentSysDefault(IndexNewSaleActivity.this, GoodsDetailTabActivity.class, map);
		  }
		  
	 	}
	
	/**
	 * Reads lv1_data from the activity for every call, so replacing that list changes what the
	 * adapter reports.
	 */
	public class MyAdapter1 extends BaseAdapter {
		private int selectItem = -1;
		private Activity activity;
		private LayoutInflater mInflater;
		public ImageLoader imageLoader;

		public MyAdapter1(Activity owner, ArrayList<HashMap<String, String>> items) {
			activity = owner;
			lv1_data = items;
			mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// An image loader per adapter, tied to the application context rather than the
			// activity.
			imageLoader = new ImageLoader(activity.getApplicationContext());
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
		public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder1 holder;
				// Inflates a row only when no recycled view is offered; otherwise it takes the
				// holder stored in the view's tag.
				if (convertView == null) {
					holder = new ViewHolder1();
					
					convertView = mInflater.inflate(R.layout.index_newsale_list_item, null);

					holder.code = (TextView) convertView.findViewById(R.id.code);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.product_price = (TextView) convertView.findViewById(R.id.product_price);
					holder.product_jifen = (TextView) convertView.findViewById(R.id.product_jifen);
					holder.thumb_url = (ImageView) convertView.findViewById(R.id.thumb_url);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder1) convertView.getTag();
				}

				holder.code.setText(lv1_data.get(position).get("code"));
				holder.name.setText(lv1_data.get(position).get("name"));
				// Price and points are shown after fixed label prefixes.
				holder.product_price.setText("家有价: ￥" + lv1_data.get(position).get("product_price"));
				holder.product_jifen.setText("积分: " + lv1_data.get(position).get("product_jifen"));
				imageLoader.DisplayImage(lv1_data.get(position).get("thumb_url"), holder.thumb_url);
			return convertView;
		}	
	}
	
	/**
	 * Caches a row's child views for reuse when the row is recycled.
	 */
	static class ViewHolder1 {
		TextView code;
		TextView name;
		TextView product_price;
		TextView product_jifen;
		ImageView thumb_url;
	}

}
