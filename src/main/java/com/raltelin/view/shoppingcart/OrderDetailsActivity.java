/*
 * Loads and shows one order. onCreate takes the order id from the launching intent and starts
 * GetDataTask, whose background step calls getOrderData to post the user id and order id, parse
 * the reply, and fill the order string fields and the product rows in lv1_data. onPostExecute then
 * runs on the UI thread: it copies those fields into the text views, attaches MyAdapter1, hides
 * the spinner and shows a toast on failure. The UI reads the shared fields only after the worker
 * has written them, because onPostExecute runs after doInBackground returns.
 */
package com.raltelin.view.shoppingcart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.HomeTabHostActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailsActivity  extends Activity {
	private Context mContext;
	private TextView tv_order_id;
	private TextView tv_order_date;
	private TextView tv_order_state;
	private TextView tv_consignee;
	private TextView tv_address;
	private TextView tv_zipcode;
	private TextView tv_mob;
	private TextView tv_tel;
	private TextView tv_order_amount;
	private TextView tv_order_shipping_fee;
	private ProgressBar pb;
	/**
	 * Rebuilt empty on each back press and passed as the extras for the home screen.
	 */
	private Map<String, String> map;
	/**
	 * Order id from the intent extra, which is sent to the server; order_id below is the id the
	 * server returns.
	 */
	private String str_order_id;
	private String order_id;
	private String order_date;
	private String order_state;
	private String consignee;
	private String address;
	private String zipcode;
	private String mob;
	private String tel;
	private String order_amount;
	private String order_shipping_fee;
	private Intent intent;
	
	  /**
	   * Back launches HomeTabHostActivity with an empty extras map and still passes the key to the
	   * default handling, so the usual back behaviour also runs; every other key goes straight to
	   * the default.
	   */
	  @Override       
	    public boolean onKeyDown(int keyCode, KeyEvent event) {        
		    if (keyCode == KeyEvent.KEYCODE_BACK) {      
		    	map = new HashMap<String, String>();
		    	BaseIntentUtil.intentSysDefault(this, HomeTabHostActivity.class, map);
		    	return super.onKeyDown(keyCode, event);
		    }
		    return super.onKeyDown(keyCode, event);
	    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		setContentView(R.layout.activity_order_detail);
		 lv1 = (ListView) findViewById(R.id.order_list);
		 tv_order_id=(TextView) findViewById(R.id.order_id);
		 tv_order_date=(TextView) findViewById(R.id.order_date);
		 tv_order_state=(TextView) findViewById(R.id.order_state);
		 tv_consignee=(TextView) findViewById(R.id.consignee);
		 tv_address=(TextView) findViewById(R.id.address);
		 tv_zipcode=(TextView) findViewById(R.id.zipcode);
		 tv_mob=(TextView) findViewById(R.id.mob);
		 tv_tel=(TextView) findViewById(R.id.tel);
		 tv_order_amount=(TextView) findViewById(R.id.order_amount);
		 tv_order_shipping_fee=(TextView) findViewById(R.id.order_shipping_fee);
		 pb =(ProgressBar) findViewById(R.id.myprogressBar1);
		  mContext=this;
		  intent=getIntent();
		  // getStringExtra gives null when the caller set no order_id, and that null is then
		  // posted as the id.
		  str_order_id=intent.getStringExtra("order_id");
		  
		  // The list starts empty before the task starts, so the worker appends to the same list
		  // the adapter reads.
		  lv1_data = new ArrayList<HashMap<String, String>>();
		  lv1_adapter = new MyAdapter1(this);
		  GetDataTask getDataTask=new GetDataTask();
		  getDataTask.execute(str_order_id);
		
		 	
	}
	/**
	 * One map per product with keys product_name, product_spec, product_price and quantity; it is
	 * filled on the worker thread and read by MyAdapter1 only once onPostExecute has attached it.
	 */
	private ArrayList<HashMap<String, String>> lv1_data = new ArrayList<HashMap<String, String>>();
	private ListView lv1;
	/**
	 * Reads lv1_data through the outer field on each call rather than holding its own copy, so its
	 * row count is the list's current size.
	 */
	public class MyAdapter1 extends BaseAdapter {     
	    private LayoutInflater mInflater;    
	    private int selectItem = -1;    
	    private Activity activity;    
	       
	    public MyAdapter1(Activity activity) {            
	      this.activity = activity;     
	      this.mInflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);     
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
	    	// A recycled row already carries its ViewHolder1 as its tag, so findViewById runs only
	    	// when a row is first inflated.
	    	ViewHolder1 holder = null;             
	        if (convertView == null) {                  
	             holder = new ViewHolder1();                  
	             convertView = mInflater.inflate(R.layout.order_details_list_item, null);                  
	             holder.product_name=(TextView) convertView.findViewById(R.id.product_name);                
	             holder.product_price=(TextView) convertView.findViewById(R.id.product_price);
	             holder.product_spec=(TextView) convertView.findViewById(R.id.product_spec);
	             holder.product_num=(TextView) convertView.findViewById(R.id.product_num);
	             convertView.setTag(holder);            
	             
	        } else {                 
	                    holder = (ViewHolder1) convertView.getTag();             
	        }             
	        holder.product_name.setText("产品名:"+lv1_data.get(position).get("product_name"));
	        holder.product_price.setText("价格: ￥"+lv1_data.get(position).get("product_price"));
	        holder.product_spec.setText("款式/颜色: "+lv1_data.get(position).get("product_spec"));
	        holder.product_num.setText("数量: "+lv1_data.get(position).get("quantity"));      
	            
	       return convertView;     
	    }      
	} 
	static class ViewHolder1 {        
		
	    TextView product_name;        
	    TextView product_price;
	    TextView product_spec;
	    TextView product_num;
	} 
	private MyAdapter1 lv1_adapter = null;

	/**
	 * Passes getOrderData's 1 or 0 on as text; onPostExecute shows a toast on "0".
	 */
	class GetDataTask extends AsyncTask<String, Integer, String> { 
		@Override
		protected void onPreExecute() {  
			pb.setVisibility(View.VISIBLE);
		}  
		@Override
		protected String doInBackground(String... params) { 
			int nResult=0;
			nResult=getOrderData(params[0]);
			return String.valueOf(nResult);
		}  
		@Override
		protected void onPostExecute(String result) {  
			 // On failure, fields that were not reached keep their earlier values (null on the
			 // first load). A reply that broke midway leaves set the fields parsed before the
			 // break, so partial data can show.
			 tv_order_id.setText(order_id);
			 tv_order_date.setText(order_date);
			 tv_order_state.setText(order_state);
			 tv_consignee.setText(consignee);
			 tv_address.setText(address);
			 tv_zipcode.setText(zipcode);
			 tv_mob.setText(mob);
			 tv_tel.setText(tel);
			 tv_order_amount.setText(order_amount);
			 tv_order_shipping_fee.setText(order_shipping_fee); 
			 
			// The adapter is attached only now, after the worker has filled lv1_data, and the
			// list's height is set from its rows afterward.
			lv1.setAdapter(lv1_adapter);
			Utility util=new Utility();
			util.setListViewHeightBasedOnChildren(lv1);
			lv1_adapter.notifyDataSetChanged();
			pb.setVisibility(View.GONE);
			// The message reads: failed to get order details, please try again later.
			if (result.equals("0")) {
				Utility.showToast(mContext, "获取订单详情失败, 请稍候再试！", Toast.LENGTH_SHORT);
			}
		} 
	 }
	/**
	 * Runs on the worker thread and writes the order fields and lv1_data. Returns 0 when the
	 * server's success flag is anything other than "true", or the request or its parsing fails.
	 */
	public int getOrderData(String theOrderId){
		// Stays 1 only when the whole reply parses; each failure path sets 0.
		int nResult=1;
		try {
			String theUrl="https://m.shop.example/appHome/order_view";
		    Map<String, String> theParams = new HashMap<String, String>();
		    theParams.put("userid", Constans.userId);
		    theParams.put("order_id", theOrderId);
		    Log.i("theOrderId====", "==="+theOrderId);
		    String json=HttpUtil.doPost(theUrl,theParams, "utf-8");
		    Log.i("json====", "==="+json);
		    JSONObject response=new JSONObject(json);
		    String strSuccess=response.getString("success");
			// The message value is discarded, but getString throws when the key is missing, so a
			// reply without message counts as a failure.
			response.getString("message");
			if(strSuccess!=null && strSuccess.equals("true")){
				
				// Each getString throws JSONException on a missing key, and the catch turns that
				// into 0.
				JSONObject orderInfo=response.getJSONObject("order_info");
				order_id=orderInfo.getString("order_id");
				order_date=orderInfo.getString("order_date");
				order_state=orderInfo.getString("order_state");
				consignee=orderInfo.getString("consignee");
				address=orderInfo.getString("address");
				zipcode=orderInfo.getString("zipcode");
				mob=orderInfo.getString("phone_mob");
				tel=orderInfo.getString("phone_tel");
				order_amount=orderInfo.getString("order_amount");
				order_shipping_fee=orderInfo.getString("shipping_fee");
				
				
				JSONArray curArray=orderInfo.getJSONArray("order_product");
				
			    // Rows are appended one by one, so if item 3 of 5 lacks a key, items 1 and 2 stay
			    // in lv1_data while the result is 0. opt(j) is cast to JSONObject, so a non-object
			    // entry throws and is caught the same way.
			    for(int j=0;j<curArray.length();j++)
				{
			    	JSONObject attData=(JSONObject) curArray.opt(j);
			    	HashMap<String, String> hMap=new HashMap<String, String>();
			    	hMap.put("product_name", attData.getString("product_name"));
					hMap.put("product_spec", attData.getString("product_spec"));
					hMap.put("product_price", attData.getString("product_price"));
					hMap.put("quantity", attData.getString("quantity"));
					lv1_data.add(hMap);
				}
			    
			}else{
				nResult=0;
			}
		
		} catch (Exception e) {
			nResult=0;
			e.printStackTrace();
		} 
		return nResult;
}

}
