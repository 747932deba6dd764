/*
 * Shows the user's saved delivery addresses and lets them delete an address or pick one for
 * checkout, depending on the "from" and "isEdit" extras. onCreate starts setListData, which
 * fetches the list on a worker thread through getList. The list goes to the main-thread handler as
 * message 0, and the handler builds MyAdapter1 and shows the list. MyAdapter1 stores the rows in
 * the outer lv1_data. The delete dialog and ListViewItemOnClickListener both read rows from
 * lv1_data by position, so they depend on the adapter having been built first. The map field is
 * shared by all navigation actions and is replaced before some of them.
 */
package com.raltelin.view.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.raltelin.view.shoppingcart.ShoppingCartSettleActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressListActivity extends Activity {
	/**
	 * Shared navigation parameters. The tab listeners write selTabIndex into it, while
	 * onClick_AddAddress and a successful delete replace it with an empty map.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	/**
	 * Assigned only in the MyAdapter1 constructor. Until the first load finishes it is null, so
	 * row clicks and deletes rely on the handler having run.
	 */
	private ArrayList<HashMap<String,String>> lv1_data = null;
	private MyAdapter1 lv1_adapter = null;
	private ListView lv1;
	private Boolean isNetConnectioned;
	private Context mContext;
	
	private String success;
	private String address_info;
	private String theUrl;
	private ProgressBar pb;
	private TextView activity_empty_img;
	private TextView pop_textview;
	private RadioGroup bottom_btn_bar;
	private ImageButton ib_point_cur;
	private LinearLayout ll_add_address;
	
	/**
	 * Both extras may be absent. from selects the checkout return path, and isEdit controls the
	 * add row, the delete buttons and whether rows respond to clicks.
	 */
	private String from;
	private String isEdit;
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //自定义标题栏
		setContentView(R.layout.activity_address_list);
		mContext = this;
		isNetConnectioned = false;
		intent = getIntent();
		from = intent.getStringExtra("from");
		isEdit = intent.getStringExtra("isEdit");
		ll_add_address = (LinearLayout) findViewById(R.id.ll_add_address);

		//加载进度条
		pb = (ProgressBar)findViewById(R.id.weview_progressbar_loading);
        activity_empty_img = (TextView) findViewById(R.id.activity_empty_img);

		//获取车的数量
		pop_textview = (TextView)findViewById(R.id.pop_textview);
		pop_textview.setText(String.valueOf(Constans.cart_count));
		pop_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(AddressListActivity.this, HomeTabHostActivity.class,map);
			}
		});
		ib_point_cur = (ImageButton)findViewById(R.id.ib_point_cur);
        ib_point_cur.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(AddressListActivity.this, HomeTabHostActivity.class,map);
			}
		});
        
		//初始化RadioGroup
		bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioButtonId = group.getCheckedRadioButtonId();
				
				RadioButton rb =(RadioButton)findViewById(radioButtonId);
				// Same label-text matching as the other screens. An unmatched label keeps the
				// previous selTabIndex.
				if(rb.getText().equals("首页")){
					map.put("selTabIndex", "0");
				}else if(rb.getText().equals("商品分类")){
					map.put("selTabIndex", "1");
				}else if(rb.getText().equals("TV购物")){
					map.put("selTabIndex", "2");
				}else if(rb.getText().equals("购物车")){
					map.put("selTabIndex", "3");
				}else if(rb.getText().equals("我的家有")){
					map.put("selTabIndex", "4");
				}
				BaseIntentUtil.intentSysDefault(AddressListActivity.this, HomeTabHostActivity.class,map);
			}
		});
		
        pb.setVisibility(View.VISIBLE);
		lv1 = (ListView)this.findViewById(R.id.lv_tv_hot_recent_list);
		lv1_adapter = null;
		// The spinner stays visible until the handler receives the list, or until setListData
		// finds no network.
		setListData();
		
		// Editing is on only when isEdit is present and not "false". Otherwise the add-address row
		// is hidden but still takes up its space.
		if(isEdit == null || isEdit.equals("false")){
			ll_add_address.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The handler is created when the activity is constructed, so it runs its work on the main
	 * thread. That is why the worker thread hands results to it instead of touching views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					lv1 = (ListView)AddressListActivity.this.findViewById(R.id.lv_tv_hot_recent_list);
					ArrayList<HashMap<String, String>> itemsList = (ArrayList<HashMap<String, String>>) msg.obj;
					lv1_adapter = new MyAdapter1(AddressListActivity.this, itemsList);
					lv1.setAdapter(lv1_adapter);

					pb.setVisibility(View.GONE);
					
					// getList returns an empty list rather than null on failure, so a network or
					// parse error also ends up showing the empty placeholder.
					if(itemsList == null || itemsList.size() == 0){
						activity_empty_img.setVisibility(View.VISIBLE);
					}
					
					// Row clicks are enabled whenever isEdit is present, even when it is "false".
					// The listener then acts only if from names the checkout screen.
					if(isEdit != null){
						lv1.setOnItemClickListener(new ListViewItemOnClickListener());
					}
					break;
				default:
					break;
			}
		}
	};

	public void setListData() {
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if(isNetConnectioned == true){
			activity_empty_img.setVisibility(View.GONE);
			// The network check runs first. Only when there is a connection is the empty
			// placeholder hidden and the fetch started off the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = getList();
					handler.sendMessage(msg);
				}
			}).start();
		}
		else{
			pb.setVisibility(View.GONE);
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Posts Constans.userId and turns each element of the result array into a map of strings keyed
	 * by the field names that getView and the click listener read.
	 */
	private ArrayList<HashMap<String,String>> getList() {
		ArrayList<HashMap<String,String>> itemsList=new ArrayList<HashMap<String,String>>();
		try {
	        //得到数组 从服务器接收到的JSON格式字符串转成JSON对象
			theUrl = "https://m.shop.example/appHome/address";
		    HashMap<String, String> theParams = new HashMap<String, String>();
		    theParams.put("userid", Constans.userId);
		    String json = HttpUtil.doPost(theUrl, theParams, "utf-8");
			Log.i("json==========", ""+json);
			JSONObject obj1 = new JSONObject(json);
			success = obj1.getString("success");
			// Rows are read only when success is the string "true". Any other value gives an empty
			// list without an error.
			if(success != null && success.equals("true") ) {
				//获取JSON数组  obj1是JSON对象，result是数组的名字
				JSONArray shopMsgArray = obj1.getJSONArray("result");
				for(int i=0;i<shopMsgArray.length();i++){
					JSONObject obj2 = (JSONObject)shopMsgArray.opt(i); //得到数组中的第i段JSON内容
					HashMap<String, String> map = new HashMap<String, String>();
					// 将每一段的JSON内容(即第i段)放入到MAP中
					map.put("address_id", obj2.getString("address_id"));
					map.put("region_id", obj2.getString("region_id"));
					map.put("consignee", obj2.getString("consignee"));
					map.put("phone_mob", obj2.getString("phone_mob"));
					map.put("region_id", obj2.getString("region_id"));
					map.put("region_name", obj2.getString("region_name"));
					map.put("region_address", obj2.getString("region_address"));
					// Combined display address: region_name "R" and region_address "12 Road"
					// become "R 12 Road".
					map.put("address", obj2.getString("region_name") + " " +obj2.getString("region_address"));
					map.put("phone_tel", obj2.getString("phone_tel"));
					map.put("zipcode", obj2.getString("zipcode"));
					itemsList.add(map); //得到的最终结果 通过ADADPE传入到LISTVIEW就可以得到想要的ITEM了
				}
			}
		}
		catch (Exception ex) { //出错时返回已解析的部分
		}
		return itemsList;
	}
	
	//新增地址
	public void onClick_AddAddress(View v) {
		try {
			// Replaced with an empty map so that no selTabIndex left from an earlier tab click is
			// passed to AddAddressActivity.
			map = new HashMap<String, String>();
			BaseIntentUtil.intentSysDefault(this, AddAddressActivity.class, map);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	//定义适配器
	public class MyAdapter1 extends BaseAdapter {
		private LayoutInflater mInflater;
		private int selectItem = -1;
		private Activity activity;

		/**
		 * Besides building the inflater, the constructor publishes data into the activity-wide
		 * lv1_data, which the item and delete listeners use later.
		 */
		public MyAdapter1(Activity activity,ArrayList<HashMap<String,String>> data) {
			this.activity = activity;
			lv1_data=data;
			mInflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {return lv1_data.size();}
		
		@Override
		public Object getItem(int position) {return lv1_data.get(position);}
		
		@Override
		public long getItemId(int position) {return position;}
		
		
		public void setSelectItem(int selectItem) {this.selectItem = selectItem;}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Captured for the dialog callback, which reads the row's address_id when the user
			// confirms, not when the view is bound.
			final int thePosition = position;
			ViewHolder1 holder = null;
			// Row views are recycled. Their child views are looked up once and cached in the tag,
			// and every field is set again on each bind so old text is not left behind.
			if (convertView == null) {
				holder = new ViewHolder1();
				convertView = mInflater.inflate(R.layout.address_list_item, null);
				
				holder.addressNum = (TextView) convertView.findViewById(R.id.addressNum);
				holder.address_id = (TextView) convertView.findViewById(R.id.address_id);
				holder.region_id = (TextView) convertView.findViewById(R.id.region_id);
				holder.consignee = (TextView) convertView.findViewById(R.id.consignee);
				holder.phone_mob = (TextView) convertView.findViewById(R.id.phone_mob);
				holder.region_name = (TextView) convertView.findViewById(R.id.region_name);
				holder.region_address = (TextView) convertView.findViewById(R.id.region_address);
				holder.address = (TextView) convertView.findViewById(R.id.address);
				holder.phone_tel = (TextView) convertView.findViewById(R.id.phone_tel);
				holder.zipcode = (TextView) convertView.findViewById(R.id.zipcode);
				holder.address_item_delete_btn = (Button)convertView.findViewById(R.id.address_item_delete_btn);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder1) convertView.getTag();
			}

			// Rows are numbered from 1, so position 0 shows as 地址1.
			holder.addressNum.setText("地址" + (position+1));
			holder.address_id.setText(lv1_data.get(position).get("address_id"));
			holder.region_id.setText(lv1_data.get(position).get("region_id"));
			holder.consignee.setText("收货人 : " + lv1_data.get(position).get("consignee"));
			holder.phone_mob.setText("手机 : " + lv1_data.get(position).get("phone_mob"));
			holder.region_name.setText("配送地区 : " + lv1_data.get(position).get("region_name"));
			holder.region_address.setText("详细地址 : " + lv1_data.get(position).get("region_address"));
			holder.address.setText("地址 : " + lv1_data.get(position).get("address"));
			holder.phone_tel.setText("固话 : " + lv1_data.get(position).get("phone_tel"));
			holder.zipcode.setText("邮编 : " + lv1_data.get(position).get("zipcode"));

			holder.address_item_delete_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AddressListActivity.this);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle("删除地址");
					builder.setMessage("您确定要删除此地址吗？");
					
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final String theUrl = "https://m.shop.example/appHome/addressDel";
						    final HashMap<String, String> theParams = new HashMap<String, String>();
						    theParams.put("userid", Constans.userId);
						    // The address_id is read at confirm time from lv1_data at the captured
						    // position.
						    theParams.put("address_id", lv1_data.get(thePosition).get("address_id"));
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
									    String json = HttpUtil.doPost(theUrl, theParams, "utf-8");
										JSONObject obj1 = new JSONObject(json);
										final String success = obj1.getString("success");
										final String message = obj1.getString("message");
										// The result is posted through the main-thread handler
										// because the toast and navigation must run on the UI
										// thread.
										handler.post(new Runnable() {
											@Override
											public void run() {
												Utility.showToast(mContext, message, Toast.LENGTH_SHORT);
												// After a successful delete the screen moves to
												// MyRalteLinActivity instead of reloading this list.
												if (success != null && success.equals("true") ) {
													map = new HashMap<String, String>();
													BaseIntentUtil.intentSysDefault(AddressListActivity.this, MyRalteLinActivity.class, map);
												}
											}
										});
									}
									catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}).start();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
				}
			});
			
			// The delete button is hidden under the same rule as the add-address row in onCreate.
			if(isEdit == null || isEdit.equals("false")){
				holder.address_item_delete_btn.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
	}

	// 定义item的处理方法
	class ListViewItemOnClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, // The AdapterView where the click happened
				View view, // The view within the AdapterView that was clicked
				int position, // The position of the view in the adapter.
				long id) {  // The row id of the item that was clicked
			HashMap<String, String> map  = lv1_data.get(position);
			Map<String, String> params = new HashMap<String, String>();
			
			// Only the checkout caller gets a response; for any other value of from a row click
			// does nothing.
			if("ShoppingCartSettleActivity".equals(from)){
				String the_region_id = map.get("region_id");
				String the_consignee = map.get("consignee");
				String the_phone_mob = map.get("phone_mob");
				String the_region_name = map.get("region_name");
				
				String the_region_address = map.get("region_address");
				// Empty optional fields are replaced by the literal text "null". This keeps all
				// seven '#'-separated slots filled so the receiver can split them by position.
				if(the_region_address == null || the_region_address.equals("")){
					the_region_address = "null";
				}
				
				String the_phone_tel = map.get("phone_tel");
				if(the_phone_tel ==null || the_phone_tel.equals("")){
					the_phone_tel = "null";
				}
				
				String the_zipcode = map.get("zipcode");
				if(the_zipcode ==null || the_zipcode.equals("")){
					the_zipcode = "null";
				}
				
				// 将所有的数据合并成一个返回到上个界面!
				StringBuffer sb = new StringBuffer("");
				// Field order is region_id, consignee, phone_mob, region_name, region_address,
				// phone_tel, zipcode. For example 5, A, 1, R, "", missing and "" give
				// "5#A#1#R#null#null#null".
				sb.append(the_region_id);
				sb.append("#");
				sb.append(the_consignee);
				sb.append("#");
				sb.append(the_phone_mob);
				sb.append("#");
				sb.append(the_region_name);
				sb.append("#");
				sb.append(the_region_address);
				sb.append("#");
				sb.append(the_phone_tel);
				sb.append("#");
				sb.append(the_zipcode);
				
				// The products passed in by the checkout screen are sent back unchanged, along
				// with the chosen address.
				String buy_products = intent.getStringExtra("buy_products");
				params.put("get_address_method", "activity");
				params.put("buy_products", buy_products);
				params.put("address_info", sb.toString());
				params.put("hasUserAddr", "true");
				BaseIntentUtil.intentSysDefault(AddressListActivity.this, ShoppingCartSettleActivity.class, params);
			}
		}
	}
	
	// ViewHolder静态类
	static class ViewHolder1 {
		TextView addressNum;
		TextView address_id;
		TextView region_id;
		TextView consignee;
		TextView phone_mob;
		TextView region_name;
		TextView region_address;
		TextView address;
		TextView phone_tel;
		TextView zipcode;
		Button address_item_delete_btn;
	}
}
