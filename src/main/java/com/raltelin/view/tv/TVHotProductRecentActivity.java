/*
 * Shows a list of hot TV products fetched from a server, with a cart badge and a bottom tab bar
 * that both jump into the home tab host. onCreate wires the views and calls setListData, which
 * checks the network and starts a worker thread. That thread runs getList to POST to theUrl and
 * turn the JSON answer into row maps, then posts them as message 0 to handler. On the main thread,
 * the handler builds MyAdapter1, which stores the rows in lv1_data, and attaches
 * ListViewItemOnClickListener, which reads lv1_data to open the product detail screen. The success
 * field is written by the worker and read by the handler afterwards.
 */
package com.raltelin.view.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class TVHotProductRecentActivity extends Activity {

	private String theUrl;	
	private Context mContext;
	/**
	 * Extras for the next screen. One map is reused by all three navigation listeners, so each
	 * click overwrites "selTabIndex" and any earlier keys are kept.
	 */
	private Map<String,String> map = new HashMap<String, String>(); 
	private Boolean isNetConnectioned;

	private ListView lv1;
	/**
	 * Row data shared by the adapter and the click listener; it is null until the MyAdapter1
	 * constructor assigns it.
	 */
	private ArrayList<HashMap<String,String>> lv1_data = null;
	private MyAdapter1 lv1_adapter = null;
	
	private ProgressBar pb;
	private TextView activity_empty_img;
	private TextView pop_textview;
	private ImageButton ib_point_cur;
	private RadioGroup bottom_btn_bar;
	/**
	 * The raw "success" text of the last answer. It stays null when the request or parse fails
	 * before that key is read, and the handler uses this to show the empty view.
	 */
	private String success;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.activity_tv_hot_recent);
			
		mContext = this;
		
		isNetConnectioned = false;
		
		pb = (ProgressBar)findViewById(R.id.weview_progressbar_loading);
		activity_empty_img=(TextView)findViewById(R.id.activity_empty_img);
		pop_textview=(TextView)findViewById(R.id.pop_textview);
		// The badge shows the cart count as it stands when the screen is created.
		pop_textview.setText(String.valueOf(Constans.cart_count));
		pop_textview.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The bottom bar gives the cart tab the same index 3, so the badge and the button
				// both open the cart.
				map.put("selTabIndex", "3");
	        	BaseIntentUtil.intentSysDefault(TVHotProductRecentActivity.this, HomeTabHostActivity.class, map);
			}
		});
		ib_point_cur = (ImageButton)findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
	        	BaseIntentUtil.intentSysDefault(TVHotProductRecentActivity.this, HomeTabHostActivity.class, map);
			}
		});
		bottom_btn_bar = (RadioGroup)findViewById(R.id.bottom_btn_bar);
		
		bottom_btn_bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
			    // 获得按钮id对象
			    int radioButtonId = group.getCheckedRadioButtonId();
			    // 根据ID获得RadioButton的实例
			    RadioButton rb = (RadioButton)findViewById(radioButtonId);
				// The tab is chosen by the button's visible label. A label matching none of the
				// five leaves the map's earlier "selTabIndex" in place (none on first use), and
				// the home tab host is still started.
				if (rb.getText().equals("首页")) { map.put("selTabIndex", "0"); }
				else if (rb.getText().equals("商品分类")) { map.put("selTabIndex", "1"); }
				else if (rb.getText().equals("TV购物")) { map.put("selTabIndex", "2"); }
				else if (rb.getText().equals("购物车")) { map.put("selTabIndex", "3"); }
				else if (rb.getText().equals("我的家有")) { map.put("selTabIndex", "4"); }
				BaseIntentUtil.intentSysDefault(TVHotProductRecentActivity.this, HomeTabHostActivity.class, map);	
			}
		});
		
		// The spinner stays visible until the handler gets the list or setListData finds no
		// network.
		pb.setVisibility(View.VISIBLE);
		// Posted to with no parameters.
		theUrl = "http://m.tvshop.example/app/tvHotProduct";
		lv1 = (ListView) findViewById(R.id.lv_tv_hot_recent_list);
		lv1_adapter = null;
		setListData();
	}

	@SuppressLint("HandlerLeak")
	public void setListData() {
		// Checked on each call. Without a connection no request is made and the list keeps no
		// adapter.
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if(isNetConnectioned){
			activity_empty_img.setVisibility(View.GONE);
			new Thread(
					new Runnable() {
                        public void run() {
                            // The list travels in msg.obj with what 0, the only code handleMessage
                            // acts on.
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = getList();
                            handler.sendMessage(msg);
                        }
				   }
			).start();			
		}else {
			pb.setVisibility(View.GONE);
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);					
		}     
	}
	
	private ArrayList<HashMap<String,String>> getList() {
		ArrayList<HashMap<String,String>> itemsList = new ArrayList<HashMap<String,String>>(); 
		try {
			// Runs on the worker thread. Any exception from the request or the JSON parse falls to
			// the outer catch, which returns the rows gathered so far, or an empty list if it
			// failed before the loop.
			String ret = HttpUtil.doPost(theUrl, new HashMap<String, String>(), "utf-8");
			
			JSONObject jsonObj = new JSONObject(ret);
		
			success = jsonObj.getString("success");
			// Only the exact text "true" makes the code read the "result" array. An answer with
			// "false" gives an empty list yet leaves success non-null, so the empty view stays
			// hidden.
			if(success != null && success.equals("true")) {
				JSONArray resultArray = jsonObj.getJSONArray("result");
				for( int i = 0 ; i < resultArray.length() ; i++ ) {
					// A non-object element fails this cast outside the inner try, so the outer
					// catch ends the loop and keeps the earlier rows. With 5 elements where
					// element 3 is a number, rows 1 and 2 are shown.
					JSONObject childObj = (JSONObject)resultArray.opt(i);
					HashMap<String,String> tmpItem = new HashMap<String,String>();
					// An item missing a field is skipped; the items before and after it stay. If
					// item 3 of 5 lacks "thumb_url", items 1, 2, 4 and 5 are shown.
					try{
						tmpItem.put("code", childObj.getString("code"));
						tmpItem.put("name", childObj.getString("name"));
						tmpItem.put("product_price", childObj.getString("product_price"));
						tmpItem.put("product_jifen", childObj.getString("product_jifen"));
						tmpItem.put("thumb_url", childObj.getString("thumb_url"));
						itemsList.add(tmpItem);
					}catch(Exception e) {
						// skip the malformed item
						continue;
					}
				}
			}
			
		}catch(Exception e) {  }
		
		return itemsList;
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			switch (msg.what) {				
				case 0:
						lv1 = (ListView) findViewById(R.id.lv_tv_hot_recent_list);
						
						@SuppressWarnings("unchecked")
						ArrayList<HashMap<String,String>> itemsList = (ArrayList<HashMap<String,String>>)msg.obj;
						
						// This must come before the listener below, because the constructor sets
						// the lv1_data that the listener indexes.
						lv1_adapter = new MyAdapter1(TVHotProductRecentActivity.this, itemsList);
						lv1.setAdapter(lv1_adapter);
						pb.setVisibility(View.GONE);
						// No answer was read: the empty view's network notice shows.
						if(success == null)
							activity_empty_img.setVisibility(View.VISIBLE);
	
						lv1.setOnItemClickListener(new ListViewItemOnClickListener());
			            break;
			    default:
			    	    break;
			}           
        }
	};

	class ListViewItemOnClickListener implements OnItemClickListener {  
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
        	// The position indexes the list the current adapter holds, so the tapped row and the
        	// click data stay in step.
        	HashMap<String, String> hMap = lv1_data.get(position);
    		Map<String, String> map = new HashMap<String, String>();
    		map.put("code", hMap.get("code"));
    		map.put("name", hMap.get("name"));
    		map.put("product_price", hMap.get("product_price"));
    		// thumb_url and product_jifen are not passed on, and "showtab" is always "video".
    		map.put("showtab", "video");
    		//跳转到商品详情页
    		BaseIntentUtil.intentSysDefault(TVHotProductRecentActivity.this, GoodsDetailTabActivity.class, map);
        }         
	}

	/**
	 * Adapter over lv1_data. Its constructor rebinds the activity's row list, so creating a new
	 * adapter replaces what the click listener reads.
	 */
	public class MyAdapter1 extends BaseAdapter {
		
		private int selectItem = -1;
		private Activity activity;
		private LayoutInflater mInflater;
		public ImageLoader imageLoader;

		public MyAdapter1(Activity act, ArrayList<HashMap<String, String>> data) {
			activity = act;
			lv1_data = data;
			mInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Built per adapter, so each reload gets a new loader.
			imageLoader = new ImageLoader(activity.getApplicationContext());
		}
		
		public int getCount() {
			return lv1_data.size();
		}

		public Object getItem(int position) {
			return lv1_data.get(position);
		}

		public long getItemId(int position) {
			// The item id is the row position.
			return position;
		}
		
		public void setSelectItem(int selectItem) {
	        this.selectItem = selectItem;
	    }
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;

			ViewHolder1 holder;
			// Child views are looked up once per inflated row; recycled rows reuse them through
			// the tag.
			if (convertView == null) {// 当第一次加载行时，将执行该操作
				holder = new ViewHolder1();
				vi = mInflater.inflate(R.layout.tv_hot_recent_list_item, null);
				holder.code = (TextView) vi.findViewById(R.id.code);
				holder.name = (TextView) vi.findViewById(R.id.name);
				holder.product_price = (TextView) vi.findViewById(R.id.product_price);
				holder.product_jifen = (TextView) vi.findViewById(R.id.product_jifen);
				holder.thumb_url = (ImageView) vi.findViewById(R.id.thumb_url);
				
				vi.setTag(holder);
			} else {// 当又一次加载时直接从ViewHolder的值获取

				holder = (ViewHolder1) vi.getTag();
			}
			
			holder.code.setText(lv1_data.get(position).get("code"));
			holder.name.setText(lv1_data.get(position).get("name"));
			// A price of "199" shows as "家有价: ￥199", and points get their own label prefix in the
			// same way.
			holder.product_price.setText("家有价: ￥"+lv1_data.get(position).get("product_price"));
			holder.product_jifen.setText("积分: "+lv1_data.get(position).get("product_jifen"));
			// Hands this row's thumbnail URL and target view to the image loader.
			imageLoader.DisplayImage(lv1_data.get(position).get("thumb_url"), holder.thumb_url);

			return vi;
		}
	}

	/*********** 用来缓存listview中的id、name、ImageView组件的值 **********/
	static class ViewHolder1 {
		//display the goods item
		TextView code;
		TextView name;
		TextView product_price;
		TextView product_jifen;
		ImageView thumb_url;
	}
}
