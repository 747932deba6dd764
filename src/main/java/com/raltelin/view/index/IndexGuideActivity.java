/*
 * Shows the products of one event, named by the event_id intent extra, as a list with price,
 * points and thumbnail, and opens a product's details on tap. onCreate calls setListData, whose
 * worker thread runs getList and posts the rows to the handler. The handler builds a new
 * MyAdapter1 over those rows, and its constructor stores them in lv1_data, which the item click
 * listener then reads. A request or parse failure also posts a second message kind that shows the
 * empty view and a toast.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class IndexGuideActivity extends Activity {
	private Map<String, String> map = new HashMap<String, String>();
	private Context mContext;
	private Boolean isNetConnectioned;
	
	private RadioGroup  bottom_btn_bar;
	private ImageButton ib_point_cur;
    private TextView pop_textview;
	
	private ProgressBar pb;
	private ListView lv1;
	private MyAdapter1 lv1_adapter = null;
	
	/**
	 * Appended to the request path as it is; if the extra is absent, string concatenation turns
	 * null into the text null.
	 */
	private String event_id;
	private TextView activity_empty_img;
	private String success;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_index_guide);
		mContext = this;
		isNetConnectioned = false;

		//传入参数
		event_id = getIntent().getStringExtra("event_id");
		Log.i("event_id===", event_id+"");
		
		pb = (ProgressBar) findViewById(R.id.weview_progressbar_loading);
		activity_empty_img =(TextView) findViewById(R.id.activity_empty_img);
		
        //购物车数量
        pop_textview = (TextView) findViewById(R.id.pop_textview);
        // Read once at creation; nothing here refreshes it.
        pop_textview.setText(String.valueOf(Constans.cart_count));
        pop_textview.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                map.put("selTabIndex", "3");
                BaseIntentUtil.intentSysDefault(IndexGuideActivity.this, HomeTabHostActivity.class, map);
            }
        });
		
		ib_point_cur = (ImageButton) findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(
						IndexGuideActivity.this,
						HomeTabHostActivity.class, map);
			}
		});
		
		bottom_btn_bar =(RadioGroup) findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioButtonId = group.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) findViewById(radioButtonId);
				// The five labels map in order to tab index 0 to 4; an unmatched label leaves the
				// previous selTabIndex in the shared map.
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
				BaseIntentUtil.intentSysDefault(IndexGuideActivity.this, HomeTabHostActivity.class, map);
			}
		});

		// No adapter exists until the first reply, so the list stays empty while the bar is shown.
		pb.setVisibility(View.VISIBLE);
		lv1 = (ListView)findViewById(R.id.index_guide_list);
		lv1_adapter = null;
		
		setListData();
	}

	public void setListData() {
		// A local that shadows the field; only this local decides whether to load.
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if (isNetConnectioned) {
			activity_empty_img.setVisibility(View.GONE);
			new Thread(new Runnable() {
				@Override
				public void run() {
	                Message msg = new Message();
	                msg.what = 0;
	                // Both messages come from this thread to one handler, so a failure message
	                // sent inside getList is handled before this one.
	                msg.obj = getList();
	                handler.sendMessage(msg);
				}
			}).start();
		} else {
			pb.setVisibility(View.GONE);
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					// Looks up the same list view again; the handler does not depend on lv1 from
					// onCreate.
					lv1 = (ListView)findViewById(R.id.index_guide_list);

					ArrayList<HashMap<String, String>> itemsList = (ArrayList<HashMap<String, String>>) msg.obj;
					// A new adapter per reply; its constructor is what points lv1_data at these
					// rows.
					lv1_adapter = new MyAdapter1(IndexGuideActivity.this, itemsList);
					lv1.setAdapter(lv1_adapter);

					// Case 1 does not hide the bar; it is hidden here when the message with the
					// rows follows.
					pb.setVisibility(View.GONE);
					// Set only once lv1_data is filled, so a click always finds the row list.
					lv1.setOnItemClickListener(new ListViewItemOnClickListener());
					break;
				}
				case 1:
					// getList failed: the empty view and toast of the offline branch say so.
					activity_empty_img.setVisibility(View.VISIBLE);
					Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
					break;
				default:
					break;
			}
		}
	};
	
	@SuppressWarnings("unchecked")
	private ArrayList<HashMap<String, String>> getList() {
		ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
		try {
			// No body parameters; the event is chosen by the id in the path.
			HashMap theParams = new HashMap();
			
			String theUrl = "http://m.shopping.example/app/eventProduct/" + event_id;
			String response = HttpUtil.doPost(theUrl, theParams, "utf-8");
			
			JSONObject resultObj = new JSONObject(response);
			success = resultObj.getString("success");
			if (success != null && success.equals("true")) {
				// Here the result is the product array itself, not an object that wraps it.
				JSONArray result = resultObj.getJSONArray("result");
				for (int i = 0; i < result.length(); i++) {
					JSONObject board = (JSONObject) result.opt(i);
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("code", board.getString("code"));
					item.put("name", board.getString("name"));
					item.put("product_price", board.getString("product_price"));
					item.put("product_jifen", board.getString("product_jifen"));
					// getString throws if any of these keys is missing. The catch below then ends
					// the loop and says so, and only the products before that entry are shown.
					item.put("thumb_url", board.getString("thumb_url"));
					
					
					itemsList.add(item);
				}
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(1); // the rows read so far are still shown
		}
		return itemsList;
	}
	
	/**
	 * Stays null until the first MyAdapter1 is built, which also sets it.
	 */
	private ArrayList<HashMap<String, String>> lv1_data = null;

	class ListViewItemOnClickListener implements AdapterView.OnItemClickListener {
		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			@SuppressWarnings("unchecked")
			HashMap<String,String> hMap = lv1_data.get(position);
			Map<String, String> map = new HashMap<String, String>();
			map.put("code", hMap.get("code"));
			map.put("name", hMap.get("name"));
			map.put("product_price", hMap.get("product_price"));
			BaseIntentUtil.intentSysDefault(IndexGuideActivity.this, GoodsDetailTabActivity.class, map);
		}
	}

	static class ViewHolder1 {
		TextView code;
		TextView name;
		TextView product_price;
		TextView product_jifen;
		ImageView thumb_url;
	}

	/**
	 * Each adapter owns its ImageLoader, created from the application context rather than the
	 * activity.
	 */
	public class MyAdapter1 extends BaseAdapter {
		private Activity activity;
		private LayoutInflater mInflater;
		private int selectItem = -1;
		public ImageLoader imageLoader; 

		public MyAdapter1(Activity act, ArrayList<HashMap<String, String>> items) {
			this.activity = act;
			lv1_data = items;
			mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			imageLoader = new ImageLoader(activity.getApplicationContext());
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

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder;
			if (convertView == null) {
				holder = new ViewHolder1();
				convertView = mInflater.inflate(R.layout.index_guide_list_item, null);
				holder.code = (TextView)convertView.findViewById(R.id.code);
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.product_price = (TextView)convertView.findViewById(R.id.product_price);
				holder.product_jifen = (TextView)convertView.findViewById(R.id.product_jifen);
				holder.thumb_url = (ImageView)convertView.findViewById(R.id.thumb_url);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder1)convertView.getTag();
			}
			
			holder.code.setText(lv1_data.get(position).get("code"));
			holder.name.setText(lv1_data.get(position).get("name"));
			// Price and points get fixed label prefixes; the raw values are stored without them.
			holder.product_price.setText("家有价: ￥" + lv1_data.get(position).get("product_price"));
			holder.product_jifen.setText("积分: " + lv1_data.get(position).get("product_jifen"));
			// Called on every bind so a recycled row's image view is pointed at this row's
			// thumbnail.
			imageLoader.DisplayImage(lv1_data.get(position).get("thumb_url"), holder.thumb_url);

			return convertView;
		}
	}
}
