/*
 * Lists TV products page by page and loads the next page when scrolling stops at the bottom.
 * setListData puts nPage into theUrl and starts a thread whose getList posts the request and
 * parses the items. The result goes by message to handler, which on the UI thread appends it to
 * lv1_data, refreshes MyAdapter1 and hides the spinner. The scroll listener tracks whether the
 * last row is visible; when the list goes idle there, it bumps nPage and calls setListData again,
 * treating a visible spinner as a load still running.
 */
package com.raltelin.view.tv;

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
import android.widget.AbsListView.OnScrollListener;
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

public class TVAllProductActivity extends Activity {

	private Context mContext;
	private ListView lv1;
	private ProgressBar pb;
	private RadioGroup bottom_btn_bar;
	private TextView activity_empty_img;
	private ImageButton ib_point_cur;
	private TextView pop_textview;
	/**
	 * Shared by all three click listeners and never cleared, so each one writes its selTabIndex
	 * over the last.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	private Boolean isNetConnectioned;
	/**
	 * Success flag of the latest reply. getList resets it to null at its start so its catch can
	 * tell whether a reply was read.
	 */
	private String success;
	/**
	 * Set on the UI thread just before the worker starts, and read by getList on the worker.
	 */
	private String theUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		setContentView(R.layout.activity_tv_all);
		mContext = this;
		isNetConnectioned=false;
		pb =(ProgressBar) findViewById(R.id.weview_progressbar_loading);
		activity_empty_img=(TextView) findViewById(R.id.activity_empty_img);
		pop_textview=(TextView) findViewById(R.id.pop_textview);
		// The cart count is written only here, at creation.
		pop_textview.setText(String.valueOf(Constans.cart_count));
		pop_textview.setOnClickListener(new View.OnClickListener()
		{				
			@Override
			public void onClick(View v) {
				// Index 3 is the cart tab, matching the 购物车 (shopping cart) button in the bottom
				// bar.
				map.put("selTabIndex","3");
				BaseIntentUtil.intentSysDefault(TVAllProductActivity.this, HomeTabHostActivity.class, map);
			}				
		});
		ib_point_cur=(ImageButton) findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new View.OnClickListener()
		{				
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(TVAllProductActivity.this, HomeTabHostActivity.class, map);
			}				
		});
		
		bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {				
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {				
				 // Labels map to tab indexes: home 0, categories 1, TV shopping 2, cart 3 and 我的家有
				 // 4. A label that matches none leaves the previous selTabIndex in map.
				 int radioButtonId = group.getCheckedRadioButtonId();
				 RadioButton rb = (RadioButton) findViewById(radioButtonId);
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
				 BaseIntentUtil.intentSysDefault(TVAllProductActivity.this, HomeTabHostActivity.class, map);
			}				
		});		
		lv1 = (ListView) findViewById(R.id.lv_tv_all_list);
		lv1.setOnScrollListener(scrollListener);
		
		// The adapter is attached while lv1_data is still empty; rows appear as the handler
		// appends pages.
		lv1_adapter = new MyAdapter1(this);
		lv1.setAdapter(lv1_adapter);
		setListData();
	}
    /**
     * 下滚事件
     */
    private OnScrollListener scrollListener = new OnScrollListener() {		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// True only when the last item is on screen: with item 10 first and 5 items visible,
			// 10 plus 5 equals 15 total. The totalItemCount check keeps an empty list from
			// counting as being at the bottom.
			if((firstVisibleItem + visibleItemCount)==totalItemCount && totalItemCount>0) {
		    	isLastRow=true;
		    }else{
		    	isLastRow=false;
		    }
		}		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		        try {
		            // Waiting for SCROLL_STATE_IDLE loads once per stop at the bottom, rather than
		            // on every onScroll callback; none while a page is still loading (spinner shown).
		            if(isLastRow && scrollState==SCROLL_STATE_IDLE && pb.getVisibility()!=View.VISIBLE){
		            	// With no network nothing is loaded and nPage stays unchanged.
		            	isNetConnectioned=MobileUtil.haveNetworkConnection(mContext);
		        		if(isNetConnectioned){
		        			// Shown before the load starts, so further idle stops at the bottom
		        			// are ignored until the handler hides it again.
		        			pb.setVisibility(View.VISIBLE);
			            	// Incremented before the request so that setListData builds the next
			            	// page's URL.
			            	nPage++;
			            	setListData();
		        		}
		            }
		        } catch (Exception ex) {
		            ex.printStackTrace();
		        }
		}
    };
    private ArrayList<HashMap<String, String>> lv1_data = new ArrayList<HashMap<String, String>>();
	private boolean isLastRow=false;
	/**
	 * Page number placed in the request path; it starts at 1.
	 */
	private int nPage=1;
    private MyAdapter1 lv1_adapter = null;
    
    
    public void setListData(){
    	isNetConnectioned=MobileUtil.haveNetworkConnection(mContext);
    	// Offline, the spinner is hidden and a toast reads: network connection unavailable, please
    	// check the network settings.
    	if(isNetConnectioned){
    		activity_empty_img.setVisibility(View.GONE);
    		theUrl="https://m.shop.example/app/tvAllProduct/"+nPage;
    		 new Thread(new Runnable() {
    	            @Override
    	            public void run() {
    	                Message msg = new Message();
    	                msg.what=0;
    	                // Null from getList marks a failed page; an empty list marks a page with
    	                // no items.
    	                msg.obj = getList();
    	                // handler was created on the main thread when the activity was built, so
    	                // handleMessage runs there and may touch views.
    	                handler.sendMessage(msg);
    	            }
    	        }).start();
    	}else{
    		pb.setVisibility(View.GONE);
    		Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
    	     
    	}		
    }
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case 0:
	            	lv1=(ListView)findViewById(R.id.lv_tv_all_list);
	            	ArrayList<HashMap<String, String>> itemsList=(ArrayList<HashMap<String, String>>) msg.obj;
	            	// Appends, so pages accumulate in order. An empty page adds nothing; a failed one
	            	// is told and asked for again at the next stop at the bottom.
	            	if(itemsList==null){
	            		// For example, a failed page 3 sets nPage back to 2, so the next load asks
	            		// for page 3 again; a failed page 1 stays at 1.
	            		if(nPage>1)
	            			nPage--;
	            		Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
	            	}else
	            		lv1_data.addAll(itemsList);
	            	lv1_adapter.notifyDataSetChanged();
	            	pb.setVisibility(View.GONE);
	            	// A new listener replaces the old one after each page.
	            	lv1.setOnItemClickListener(new ListViewItemOnClickListener());
	            	break;
            }
        }
    };
    /**
     * 从API获取数据
     */
    private ArrayList<HashMap<String, String>> getList() {
        ArrayList<HashMap<String, String>> itemsList =new ArrayList<HashMap<String, String>>();  
        success=null;
        try {
        	String json=HttpUtil.doPost(theUrl,new HashMap<String, String>(), "utf-8");
            JSONObject response=new JSONObject(json);
            success=response.getString("success");
            // A reply whose success is not "true" yields an empty list, which the handler appends
            // as an empty page without stepping nPage back.
            if(success!=null && success.equals("true")){
	            JSONArray curArray=response.getJSONArray("result");
	            for(int i=0;i<curArray.length();i++)
	            {
	            	// getString throws on a missing key. Because success has already been read,
	            	// the catch falls through and returns the items parsed so far, for example 4
	            	// of 10 when the fifth item is bad.
	            	JSONObject attData=(JSONObject) curArray.opt(i);
	            	HashMap<String, String> hMap=new HashMap<String, String>();
	            	
	            	hMap.put("code", attData.getString("code"));
	            	hMap.put("name",attData.getString("name"));
	            	hMap.put("product_price",attData.getString("product_price"));
	            	hMap.put("product_jifen", attData.getString("product_jifen"));
	            	hMap.put("thumb_url",attData.getString("thumb_url"));
	            	itemsList.add(hMap);
	            }
            }
        } catch (Exception ex) {
        	// No answer was read (the request failed or its reply is not JSON): null tells the
        	// handler the page failed.
        	if(success==null)
        		return null;
        }
        return itemsList;
    }
    static class ViewHolder1 {        
        TextView code;        
        TextView name;
        TextView product_price;
        TextView product_jifen;
        ImageView thumb_url;
    } 
    
	public class MyAdapter1 extends BaseAdapter {     
	    private LayoutInflater mInflater;    
	    private int selectItem = -1;    
	    private Activity activity;   
	    /**
	     * Built with the application context; each row hands its thumb URL and image view to it.
	     */
	    public ImageLoader imageLoader;
	       
	    public MyAdapter1(Activity activity) {            
	      this.activity = activity;     
	      this.mInflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      imageLoader=new ImageLoader(this.activity.getApplicationContext());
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
	    	ViewHolder1 holder = null;             
	        // Recycled rows reuse the ViewHolder1 stored as their tag, so the view lookups run
	        // once per inflated row.
	        if (convertView == null) {                  
	             holder = new ViewHolder1();                  
	             convertView = mInflater.inflate(R.layout.tv_all_list_item, null);                  
	             holder.code=(TextView) convertView.findViewById(R.id.code);                
	             holder.name=(TextView) convertView.findViewById(R.id.name);
	             holder.product_price=(TextView) convertView.findViewById(R.id.product_price);
	             holder.product_jifen=(TextView) convertView.findViewById(R.id.product_jifen);
	             holder.thumb_url=(ImageView) convertView.findViewById(R.id.thumb_url);
	             convertView.setTag(holder);            
	             
	        } else {                 
	                    holder = (ViewHolder1) convertView.getTag();             
	        }             
	        holder.code.setText(lv1_data.get(position).get("code"));
	        holder.name.setText(lv1_data.get(position).get("name"));
	        holder.product_price.setText("家有价: ￥"+lv1_data.get(position).get("product_price"));
	        holder.product_jifen.setText("积分: "+lv1_data.get(position).get("product_jifen"));
	        imageLoader.DisplayImage(lv1_data.get(position).get("thumb_url"), holder.thumb_url);
	        return convertView;     
	    }      
	} 
	class ListViewItemOnClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
			// position indexes lv1_data directly, in the same order as the adapter's getItem.
			HashMap<String,String> hMap=lv1_data.get(position);
			Map<String, String> map = new HashMap<String, String>();				
			// The detail page gets the item's code, name and price as extras.
			map.put("code", hMap.get("code"));
			map.put("name", hMap.get("name"));
			map.put("product_price",hMap.get("product_price"));
			map.put("showtab","video");//open the detail page on the video tab
			BaseIntentUtil.intentSysDefault(TVAllProductActivity.this, GoodsDetailTabActivity.class, map); 
		}  
	}
}
