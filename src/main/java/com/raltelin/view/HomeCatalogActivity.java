/*
 * Shows a two-pane catalog: a left list of top-level categories parsed from an XML feed and a
 * right list of subcategories fetched as JSON for a chosen top-level code. onCreate sets up the
 * shared image loader and starts both loads; the left list is fetched on a plain thread and handed
 * to the UI thread through a Handler message, the right list through an AsyncTask. Both adapters
 * read the activity's lv1_data and lv2_data fields directly, so replacing a field and notifying is
 * how a list changes. Tapping a left row reloads the right list; tapping a right row opens the
 * goods list.
 */
package com.raltelin.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.Utility;
import com.raltelin.util.XMLParser;
import com.raltelin.view.catalog.GoodsListActivity;
import com.raltelin.view.scan.CaptureActivity;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HomeCatalogActivity extends Activity {
	private Context mContext = null;
	private ListView lv1 = null;
	private ListView lv2 = null;
	/**
	 * Backing data for the left list; MyAdapter1's constructor replaces it when the XML result
	 * arrives, and the click listener indexes it by position.
	 */
	private List<Map<String, String>> lv1_data = null;
	/**
	 * Backing data for the right list; MyAdapter2 reads this field on every call, so onPostExecute
	 * swaps it before notifying.
	 */
	private List<Map<String, String>> lv2_data = null;
	private MyAdapter1 lv1_adapter = null;
	private MyAdapter2 lv2_adapter = null;
	private ProgressBar pb;
	/**
	 * Last "success" value from the subcategory JSON, written on the AsyncTask's background
	 * thread.
	 */
	private String success;
	/**
	 * These tag names double as map keys that later code reads by literal ("code", "name",
	 * "thumb_url"), so renaming one breaks those lookups.
	 */
	private static final String KEY_ITEM = "catalog_big_list_item"; // parent node
	private static final String KEY_CODE = "code";
	private static final String KEY_NAME = "name";
	private static final String KEY_THUMB_URL = "thumb_url";
	private Map<String, String> map;
	private ImageButton scan;
	private TextView tv_empty_img;
	private Boolean isNetConnectioned;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home_catalog);
		
		// Configures the process-wide ImageLoader singleton with one lower-priority worker,
		// last-queued-first order, a roughly 1 MB frequency-limited memory cache and MD5-hashed
		// disk file names; it must be initialised before MyAdapter1.getView calls displayImage.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2).threadPoolSize(1)
				.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator())
				.memoryCache(new UsingFreqLimitedMemoryCache(1000 * 1000))
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
		imageLoader = ImageLoader.getInstance();

		// Thumbnails show a stub while loading and separate drawables for an empty URL or a
		// failure, are cached in memory and on disk, and decode as RGB_565, two bytes per pixel
		// instead of four.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_xs).showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheOnDisc().cacheInMemory()
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		scan = (ImageButton) findViewById(R.id.title_scan);
		scan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeCatalogActivity.this, CaptureActivity.class);
				startActivity(intent);
			}
		});

		mContext = this;
		isNetConnectioned = false;
		pb = (ProgressBar) findViewById(R.id.myprogressBar1);

		lv1_data = new ArrayList<Map<String, String>>();
		lv2_data = new ArrayList<Map<String, String>>();
		
		tv_empty_img = (TextView)findViewById(R.id.tv_empty_img);

		lv1 = (ListView) findViewById(R.id.goods_catalog_list_1);
		lv2 = (ListView) findViewById(R.id.goods_catalog_list_2);

		// The left adapter stays null until the background XML load posts its result to the
		// handler; the right adapter is attached now over the empty list and refreshed when its
		// task finishes.
		lv1_adapter = null;
		lv2_adapter = new MyAdapter2(this);

		setLv1Data();
		// Loads the right list for a fixed initial code so it has content before any left row is
		// tapped.
		setLv2Data("12");
		lv2.setAdapter(lv2_adapter);

		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				for(int i = 0; i < lv1_data.size(); i++) {
					// 不在屏幕上的行没有对应的子视图
					View child = lv1.getChildAt(i);
					if (child != null) {
						child.setBackgroundDrawable(null);
					}
				}
				// The tapped row is highlighted only after every visible row is cleared, then the
				// right list reloads for that row's code; each tap starts a new task.
				view.setBackgroundResource(R.drawable.itembg0);
				String code = lv1_data.get(position).get("code");
				
				setLv2Data(code);
			}
		});
		
		lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				String code = lv2_data.get(position).get("code");
				String name = lv2_data.get(position).get("name");
				
				// Code and name of the tapped subcategory travel in a fresh map to
				// GoodsListActivity through BaseIntentUtil.
				map = new HashMap<String, String>();
				map.put("code", code);
				map.put("name", name);

				BaseIntentUtil.intentSysDefault(HomeCatalogActivity.this, GoodsListActivity.class, map);
				
			}
		});
	}

	/**
	 * Runs on setLv1Data's worker thread: downloads the category XML and builds one map per
	 * catalog_big_list_item element holding its code, name and thumbnail URL. Any exception is
	 * printed and the items parsed so far are returned, so a failed download yields an empty list
	 * rather than an error.
	 */
	private ArrayList<HashMap<String, String>> getList() {
		ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();

        try {
        // create XMLParser obj
        XMLParser parser = new XMLParser();		
		
		String xml = XMLParser.getXmlFromUrl("http://m.shop.example/app/product/categoryOne.xml");
		final Document doc = parser.getDomElement(xml); // getting DOM element

		// looping through all catalog item nodes
		NodeList nl = doc.getElementsByTagName(KEY_ITEM);
		for (int i = 0; i < nl.getLength(); i++) {
			// creating new HashMap
			HashMap<String, String> map = new HashMap<String, String>();
			Element e = (Element) nl.item(i);

			// adding each child node to HashMap key => value
			map.put(KEY_CODE, parser.getValue(e, KEY_CODE));
			Log.i("id====", parser.getValue(e, KEY_CODE) + "");
			map.put(KEY_NAME, parser.getValue(e, KEY_NAME));

			map.put(KEY_THUMB_URL, parser.getValue(e, KEY_THUMB_URL));

			// adding HashList to ArrayList
			itemsList.add(map);
		}
        }catch(Exception ex) {
        	ex.printStackTrace();
        }
		return itemsList;
	}

	public void setLv1Data() {
		// Only with a Wi-Fi or mobile connection does it hide the empty-state view and fetch on a
		// worker thread; otherwise it hides the progress bar and shows a toast, leaving the left
		// list without an adapter.
		isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if(isNetConnectioned) {
			tv_empty_img.setVisibility(View.GONE);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Message msg = new Message();
					// The result goes back as message 0 because the adapter may only be set on the
					// UI thread.
					msg.what = 0;
					msg.obj = getList();
					handler.sendMessage(msg);	
				}
				
			}).start();
		}else {
			pb.setVisibility(View.GONE);
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
		}
		
		
	}

	public void setLv2Data(String bigCode) {
		GetDataTask getDataTask = new GetDataTask();
		getDataTask.execute(bigCode);
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there;
	 * what 0 installs a new MyAdapter1 over the parsed list and other codes are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:

				List<Map<String, String>> itemsList = (List<Map<String, String>>) msg.obj;
				lv1_adapter = new MyAdapter1(HomeCatalogActivity.this, itemsList);
				lv1.setAdapter(lv1_adapter);
				break;
			}

		}
	};

	/**
	 * Loads subcategories for one top-level code: shows the progress bar, POSTs an empty form to a
	 * URL ending in that code, and keeps code and name from each entry of "result" when "success"
	 * is the string "true".
	 */
	class GetDataTask extends AsyncTask<String, Integer, List<Map<String, String>>> {

		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}

		protected List<Map<String, String>> doInBackground(String... params) {
			// params[0] is the big catalog code
			ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();

			String theUrl = "http://m.shop.example/app/categoryTwo/" + params[0];

			try {
				// 发送POST请求
				String json = HttpUtil.doPost(theUrl, new HashMap<>(), "utf-8");

				// 解析返回的JSON数据
				JSONObject obj1 = new JSONObject(json); // 真正有用的数据是下面的“result”
				success = obj1.getString("success");
				if (success != null && success.equals("true")) {
					JSONArray ary1 = obj1.getJSONArray("result");

					for (int i = 0; i < ary1.length(); i++) {
						JSONObject obj2 = (JSONObject) ary1.opt(i);

						Map<String, String> item = new HashMap<String, String>();
						item.put("code", obj2.getString("code"));
						item.put("name", obj2.getString("name"));
						data.add(item);
					}
				}
			} catch (Exception ex) {
			}
			// An empty list comes back when success is not "true" or when a network or JSON error
			// was swallowed above; if parsing failed partway, the entries added before the error
			// are kept.
			return data;
		}

		protected void onPostExecute(List<Map<String, String>> result) {
			// 此方法内修改UI: 右侧列表的数据在UI线程中替换并立即通知
			lv2_data = result;
			lv2_adapter.notifyDataSetChanged();
			// INVISIBLE keeps the bar's space in the layout, unlike the GONE used when offline.
			pb.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Left-list adapter; its constructor also overwrites the activity's lv1_data with the given
	 * list, which getView and the click listener then index by position.
	 */
	public class MyAdapter1 extends BaseAdapter {
        private int selectItem = -1;  
        private Activity activity;
		private LayoutInflater mInflater;
		
	public MyAdapter1(Activity a, List<Map<String, String>> d) {  
            activity = a;  
            lv1_data = d;  
            mInflater = (LayoutInflater) activity  
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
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
            
            final ViewHolder1 holder;
 
            // A row is inflated only when no recycled view is offered; the holder stored as its
            // tag spares the findViewById lookups on reuse.
            if (convertView == null) {  
                holder = new ViewHolder1();  
 
            	convertView = mInflater.inflate(R.layout.home_catalog_list_1_item,  
                        null);  
                holder.tv_catalog1 = (TextView) convertView.findViewById(R.id.tv_catalog1);
                holder.img_catalog1 = (ImageView)convertView.findViewById(R.id.img_catalog1);
 
                convertView.setTag(holder);  
                // 第一行初始化  
                if (position == 0) {  
                	// Only a freshly inflated view at position 0 gets the highlight, marking the
                	// first category on first display.
                	convertView.setBackgroundResource(R.drawable.itembg0);  
                }  
            } else {  
                holder = (ViewHolder1) convertView.getTag();  
            }  
            String imgUrl = lv1_data.get(position).get("thumb_url");
            // A fixed host in the thumbnail URL is rewritten to the shop's host name before
            // loading; a URL without it passes through unchanged.
            imgUrl = imgUrl.replace("203.0.113.16", "m.shop.example");
            
            holder.tv_catalog1.setText(lv1_data.get(position).get("name"));
            // Loads asynchronously with the shared options, showing the stub until the bitmap
            // arrives or the failure drawable if it cannot.
            imageLoader.displayImage(imgUrl, holder.img_catalog1, options);
            return convertView;  
        }  
 
}
	
	/**
	 * Caches a left row's text and image views in the row's tag.
	 */
	static class ViewHolder1  
    {  
        TextView tv_catalog1;
        ImageView img_catalog1;  
    } 
	
	/**
	 * Right-list adapter with no data of its own: count, items and rows all come from the current
	 * lv2_data, so it keeps working after that list is replaced.
	 */
	public class MyAdapter2 extends BaseAdapter {

		private int selectItem = -1;
		private LayoutInflater mInflater;

		public MyAdapter2(Context context) { // 定义构造函数
			// 用于将定义好的布局表示出来
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return lv2_data.size();
		}

		@Override
		public Object getItem(int position) {
			return lv2_data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}

		/**
		 * 重写getView()方法，定制ListView的每一项显示效果
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// 布局的转换，获取每一项的布局
			final ViewHolder2 holder;

			if (convertView == null) {
				holder = new ViewHolder2();

				convertView = mInflater.inflate(R.layout.home_catalog_list_2_item, null);
				holder.tv_catalog2 = (TextView) convertView.findViewById(R.id.tv_catalog2);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder2) convertView.getTag();
			}
			holder.tv_catalog2.setText(lv2_data.get(position).get("name"));

			return convertView;
		}

	}

	/**
	 * Caches a right row's text view in the row's tag.
	 */
	static class ViewHolder2 {
		TextView tv_catalog2;
	}
}
