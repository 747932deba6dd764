/*
 * Shows a list of hot-selling products fetched from a server, with two buttons that re-sort it by
 * sales count or sales amount, plus a bottom tab bar and cart shortcuts that open the home tab
 * host. Each load comes from onCreate or a sort button and runs getList on a new worker thread.
 * That thread posts rows parsed from the JSON reply to the handler on the main thread. The handler
 * builds a MyAdapter1 whose constructor makes those rows the shared lv1_data, which both the
 * adapter and the item click listener read. nLoad numbers each load, so a reply that arrives after
 * a newer load began is dropped.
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
import com.raltelin.view.catalog.GoodsDetailTabActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndexHotSaleActivity extends Activity {
	private Context mContext;
	private ProgressBar pb;
	private Boolean isNetConnectioned;
	private ImageButton ib_point_cur;
	private RadioGroup bottom_btn_bar;
	private TextView pop_textview;
	private TextView activity_empty_img;
	private Button btn_sale_count;
	private Button btn_sale_amount;
	
	/**
	 * Intent extras reused by every navigation listener. Entries persist between taps, so
	 * selTabIndex keeps its last value when the checked label matches none of the five compared.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	private String success;
	/**
	 * Read by getList on the worker thread. It is set in onCreate and rewritten by each sort
	 * button just before setListData starts a load.
	 */
	private String theUrl;
	private ListView lv1;
	private String event_id;
	/**
	 * Rows currently shown. MyAdapter1's constructor replaces this list, and
	 * ListViewItemOnClickListener indexes it by position, so a click maps to the row on screen.
	 */
	private ArrayList<HashMap<String, String>> lv1_data = new ArrayList<HashMap<String, String>>();
	/**
	 * One direction flag shared by both sort buttons. A tap on either flips it, so moving from one
	 * button to the other continues from the last direction rather than starting anew.
	 */
	private boolean sort_asc = false;
	/**
	 * Suffix appended to the hot-product URL in onCreate.
	 */
	private String type = "0";
	private MyAdapter1 lv1_adapter = null;
	/** Counts the loads started, so only the latest load's rows are shown. */
	private int nLoad = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_hot_sale);
		
		mContext = this;
		isNetConnectioned = false;
		pb = (ProgressBar) findViewById(R.id.weview_progressbar_loading);
		activity_empty_img = (TextView) findViewById(R.id.activity_empty_img);
		
		btn_sale_count = (Button) findViewById(R.id.btn_sale_count);
		btn_sale_amount = (Button) findViewById(R.id.btn_sale_amount);
	
		pop_textview = (TextView) findViewById(R.id.pop_textview);
		// Shows the cart count as it stands at creation; nothing in this class updates the text
		// later.
		pop_textview.setText(String.valueOf(Constans.cart_count));
		pop_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index 3 is the same index the bottom bar gives the cart label.
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(IndexHotSaleActivity.this, HomeTabHostActivity.class, map);
			}
		});
		
		ib_point_cur = (ImageButton) findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(IndexHotSaleActivity.this, HomeTabHostActivity.class, map);
			}
		});
		
		bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The checked button is found by id, and its label is compared with five
						// fixed labels that map to tab indexes 0 to 4; the tab host then opens
						// with that index.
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
						BaseIntentUtil.intentSysDefault(IndexHotSaleActivity.this, HomeTabHostActivity.class, map);
					}
				});
		
		// Hidden again by the handler once rows arrive, or by setListData at once when offline.
		pb.setVisibility(View.VISIBLE);

		theUrl = "http://www.shop.example/client-indexHotProduct.html" + type;

		lv1 = (ListView) findViewById(R.id.index_hotsale_list);
		lv1_adapter = null;

		setListData();
	}
	
	public void onClick_sale_count(View v) {
		pb.setVisibility(View.VISIBLE);

		btn_sale_amount.setBackgroundResource(R.drawable.tab_right_normal);
		// Flip the direction: from false this tap picks the up icon and the URL with no suffix;
		// from true it picks the down icon and the URL ending in 0.
		if (sort_asc) {
			sort_asc = false;
			btn_sale_count.setBackgroundResource(R.drawable.tab_left_selected_down);
			theUrl = "http://www.shop.example/client-indexHotProduct.html" + "0";
		} else {
			sort_asc = true;
			btn_sale_count.setBackgroundResource(R.drawable.tab_left_selected_up);
			theUrl = "http://www.shop.example/client-indexHotProduct.html";
		}

		setListData();
	}

	public void onClick_sale_amount(View v) {
		pb.setVisibility(View.VISIBLE);

		// Reset the other button's background, so only the tapped button looks selected.
		btn_sale_count.setBackgroundResource(R.drawable.tab_left_normal);
		if (sort_asc) {
			sort_asc = false;
			btn_sale_amount.setBackgroundResource(R.drawable.tab_right_selected_down);
			theUrl = "http://m.shop.example/app/hotProduct/0/sales_amount"+ "0";
		} else {
			sort_asc = true;
			btn_sale_amount.setBackgroundResource(R.drawable.tab_right_selected_up);
			theUrl = "http://m.shop.example/app/hotProduct/0/sales_amount"+ "";
		}

		setListData();
	}
	
	public void setListData() {
		// Network state is checked on every call. When offline, no thread starts and no load
		// number is taken.
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if (isNetConnectioned) {
			activity_empty_img.setVisibility(View.GONE);
			// Numbered on the main thread before the thread starts. For example, onCreate takes 1
			// and a sort tap takes 2; if the reply for 1 arrives last, it is dropped.
			final int load = ++nLoad;
			
			// 后台加载列表数据
			new Thread(new Runnable() {
	            @Override
	            public void run() {
	                Message msg = new Message();
	                msg.what = 0;
	                msg.arg1 = load;
                	// getList blocks on the network here, off the main thread. It may post message
                	// 1 and still return a list.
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
	 * Built during activity construction with the no-argument constructor, so it is bound to the
	 * main thread's looper and its view updates run there.
	 */
	private Handler handler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            case 0:
            	// Compared with the newest number, so every reply except the latest load's is
            	// ignored and the spinner is left for that load to hide.
            	if (msg.arg1 != nLoad) {
            		break; // an earlier sort's answer
            	}
                lv1 = (ListView) findViewById(R.id.index_hotsale_list);  
            	ArrayList<HashMap<String, String>> itemsList = (ArrayList<HashMap<String, String>>)msg.obj;
            	
            	// A new adapter for each accepted reply. Its constructor swaps lv1_data to these
            	// rows before setAdapter makes the list read them.
            	lv1_adapter = new MyAdapter1(IndexHotSaleActivity.this, itemsList);		
            	lv1.setAdapter(lv1_adapter);
                
        		pb.setVisibility(View.GONE);
        		
            	// A fresh listener each time, replacing the one set by the previous reply.
            	lv1.setOnItemClickListener(new ListViewItemOnClickListener());
                break; 
            // Posted from the catch in getList before that call returns, so it is queued ahead of
            // the message 0 for the same load.
            case 1:
            	// getList failed: the offline branch's toast says so. The empty view stays hidden, as
            	// this may be an earlier sort's load.
            	Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
                break; 
            }  
        }  
    };
    
    /**
     * Posts with no parameters to theUrl and turns the JSON reply into rows of five string fields.
     * The result is empty when success is not the string true, and partial when parsing throws
     * midway.
     */
    private ArrayList<HashMap<String, String>> getList() {  
        ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
    	try {  
    		String json = HttpUtil.doPost(theUrl, new HashMap<String, String>(), "utf-8"); 
    		
			JSONObject obj1 = new JSONObject(json);	
    		success = obj1.getString("success");
    		JSONArray ary1;		
    		// Any value other than exactly "true" leaves the list empty without posting message 1.
    		if (null != success && success.equals("true")){
    			ary1 = obj1.getJSONArray("result");
    			
    			// loop result items
    			for (int i=0; i< ary1.length(); i++) {
    				JSONObject obj2 = (JSONObject) ary1.opt(i);
    				HashMap<String, String> item = new HashMap<String, String>();
    				
    				// getString throws when a field is missing, which ends the loop through the
    				// catch.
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
	 * Opens the product detail screen with the clicked row's code, name and price, passed as
	 * extras.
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
		   BaseIntentUtil.intentSysDefault(IndexHotSaleActivity.this, GoodsDetailTabActivity.class, map);
		  }
		  
	 	}
	
	/**
	 * Keeps no list of its own: getCount, getItem and getView all read whatever the activity's
	 * lv1_data holds.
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
			// One image loader per adapter, built on the application context.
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
			// The row position doubles as its id.
			return position;
		}

		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder1 holder;
				// A row is inflated only when no recycled view is offered. Recycled views carry
				// their holder as the tag, which saves the child lookups.
				if (convertView == null) {
					holder = new ViewHolder1();
					
					convertView = mInflater.inflate(R.layout.index_hotsale_list_item, null);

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
				// Price and points get fixed label prefixes; code and name are shown as received.
				holder.product_price.setText("家有价: ￥" + lv1_data.get(position).get("product_price"));
				holder.product_jifen.setText("积分: " + lv1_data.get(position).get("product_jifen"));
				imageLoader.DisplayImage(lv1_data.get(position).get("thumb_url"), holder.thumb_url);
			return convertView;
		}	
	}
	
	/**
	 * Holds one row's child views so getView can rebind them without searching.
	 */
	static class ViewHolder1 {
		TextView code;
		TextView name;
		TextView product_price;
		TextView product_jifen;
		ImageView thumb_url;
	}

}
