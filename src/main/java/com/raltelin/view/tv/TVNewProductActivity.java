/*
 * Shows a list of products fetched from a server as JSON, with a cart badge and a bottom tab bar
 * that both jump to the home tab host. onCreate wires the views and calls setListData, which
 * checks connectivity and starts a worker thread. The thread runs getList and posts the rows as a
 * message with what 0 to the handler, which runs on the main thread because the activity creates
 * it there. The handler builds MyAdapter1, which stores the rows in lv1_data, and then installs
 * the item click listener that reads the same list by position. getList also sets the field
 * success, which the handler reads to decide whether to show the empty notice.
 */
package com.raltelin.view.tv;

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

public class TVNewProductActivity extends Activity {
    
    private ListView lv1;
    private Context mContext;
    private Boolean isNetConnectioned;
    private String theUrl;
    /**
     * Raw success flag from the last response. It stays null when the post or the top-level parse
     * fails before the flag is read, and the handler treats null as no answer.
     */
    private String success;
    private TextView pop_textview;
    private TextView activity_empty_img;
    /**
     * Shared by every tab jump below. Each click overwrites selTabIndex, the only key ever put in
     * it, before the intent is sent.
     */
    private Map<String, String> map = new HashMap<String, String>();
    private ProgressBar pb;
    private ImageButton ib_point_cur;
    private RadioGroup bottom_btn_bar;
    /**
     * Filled by the MyAdapter1 constructor, not here, and null until the handler has run.
     */
    private ArrayList<HashMap<String, String>> lv1_data = null;
    private MyAdapter1 lv1_adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tv_new);
        mContext = this; // 获取上下文
        isNetConnectioned = false;
        pb = (ProgressBar) findViewById(R.id.weview_progressbar_loading);
        activity_empty_img = (TextView) findViewById(R.id.activity_empty_img);
        pop_textview = (TextView) findViewById(R.id.pop_textview);
        // The badge shows the cart count read once at creation; nothing in this class updates it
        // afterwards.
        pop_textview.setText(String.valueOf(Constans.cart_count));
        pop_textview.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Index 3 is the same value the bottom bar sets for its cart label.
                map.put("selTabIndex", "3");
                BaseIntentUtil.intentSysDefault(TVNewProductActivity.this,
                        HomeTabHostActivity.class, map);
            }
        });
        ib_point_cur = (ImageButton) findViewById(R.id.ib_point_cur);
        ib_point_cur.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                map.put("selTabIndex", "3");
                BaseIntentUtil.intentSysDefault(TVNewProductActivity.this,
                        HomeTabHostActivity.class, map);
            }
        });
        bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
        bottom_btn_bar
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The checked button's text is matched exactly against five labels, mapped
                        // to indices 0 through 4. A label matching none still launches, either
                        // with the selTabIndex left from an earlier click or, on the first click,
                        // with an empty map.
                        int rId = group.getCheckedRadioButtonId();
                        RadioButton rb = (RadioButton) findViewById(rId);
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
                        BaseIntentUtil.intentSysDefault(
                                TVNewProductActivity.this,
                                HomeTabHostActivity.class, map);
                    }
                });
        // The spinner stays up until the handler installs the list or the no-network branch
        // hides it.
        pb.setVisibility(View.VISIBLE);
        // Read by getList on the worker thread, so it must be set before setListData starts that
        // thread.
        theUrl = "http://m.tvshop.example/app/tvNewProduct";
        lv1 = (ListView) this.findViewById(R.id.lv_tv_new_list);
        lv1_adapter = null;
        setListData();
    }

    public void setListData() {
        boolean isNetConnectioned = false;
        // Connectivity is checked once, on the calling thread. With no connection no thread starts
        // and the handler never runs, so the list gets no adapter and no click listener.
        isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
        if (isNetConnectioned) {
            activity_empty_img.setVisibility(View.GONE);
            new Thread(new Runnable() {
                public void run() {
                    // The rows travel as msg.obj with what 0, the only case the handler acts on.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = getList();
                    handler.sendMessage(msg);
                }
            }).start();
        } else {
            pb.setVisibility(View.GONE);
            Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！",
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Runs on the worker thread and never returns null. Rows are parsed only when "success" is
     * exactly the string "true". Any network or parse failure outside an entry returns whatever
     * was collected so far, which may be empty.
     */
    private ArrayList<HashMap<String, String>> getList() {
        ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
        try {
            String json = HttpUtil.doPost(theUrl,
                    new HashMap<String, String>(), "utf-8");
            Log.i("json==========", "" + json);
            JSONObject obj1 = new JSONObject(json);
            // getString throws if the key is absent, which leaves success null and returns the
            // empty list through the outer catch.
            success = obj1.getString("success");
            if (success != null && success.equals("true")) {
                JSONArray ary1 = obj1.getJSONArray("result");
                for (int i = 0; i < ary1.length(); i++) {
                    // An element that is not a JSON object fails this cast outside the inner try.
                    // The outer catch then ends the loop, keeping the rows gathered before it.
                    JSONObject obj2 = (JSONObject) ary1.opt(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    // An entry missing any of the five fields is skipped; the complete ones before
                    // and after it are kept. For example, 10 results with the 4th lacking
                    // thumb_url give 9 rows.
                    try {
                        item.put("code", obj2.getString("code"));
                        item.put("name", obj2.getString("name"));
                        item.put("product_price",
                                obj2.getString("product_price"));
                        item.put("product_jifen",
                                obj2.getString("product_jifen"));
                        item.put("thumb_url", obj2.getString("thumb_url"));
                        itemsList.add(item);
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return itemsList;
    }

    class ListViewItemOnClickListener implements
            android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Position indexes lv1_data, the list the current adapter was built from, so each
            // click reads the row that was displayed.
            HashMap<String, String> hMap = lv1_data.get(position);
            Map<String, String> map = new HashMap<String, String>();
            map.put("code", hMap.get("code"));
            map.put("name", hMap.get("name"));
            map.put("product_price", hMap.get("product_price"));
            // The extras carry code, name, price and a showtab value of video; points and image
            // URL are not passed on.
            map.put("showtab", "video");
            BaseIntentUtil.intentSysDefault(TVNewProductActivity.this,
                    GoodsDetailTabActivity.class, map);
        }
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The lookup returns the same view that onCreate already stored in lv1.
                    lv1 = (ListView) TVNewProductActivity.this
                            .findViewById(R.id.lv_tv_new_list);
                    @SuppressWarnings({ "unchecked" })
                    ArrayList<HashMap<String, String>> itemsList = (ArrayList<HashMap<String, String>>) msg.obj;
                    // Building the adapter replaces lv1_data with these rows, which the click
                    // listener then reads.
                    lv1_adapter = new MyAdapter1(TVNewProductActivity.this,
                            itemsList);
                    lv1.setAdapter(lv1_adapter);
                    pb.setVisibility(View.GONE);
                    // No answer was read: the empty view's network notice shows.
                    if (success == null)
                        activity_empty_img.setVisibility(View.VISIBLE);
                    // The listener is attached only after a fetch has returned. The no-network
                    // path never reaches here.
                    lv1.setOnItemClickListener(new ListViewItemOnClickListener());
                    break;
            }
        }
    };

    /**
     * Binds each row map to the tv_new_list_item layout. It reads rows from the outer lv1_data
     * rather than a field of its own, so the adapter and the item click listener index one list.
     */
    public class MyAdapter1 extends BaseAdapter {
        private Activity activity;
        private int selectItem = -1;
        private LayoutInflater mInflater;
        /**
         * Created with the application context; getView uses it to fill each row's thumbnail from
         * thumb_url.
         */
        public ImageLoader imageLoader;

        public MyAdapter1(Activity activity,
                ArrayList<HashMap<String, String>> data) {
            this.activity = activity;
            lv1_data = data;
            mInflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = new ImageLoader(
                    activity.getApplicationContext());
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
            // Ids are plain positions, so the same product gets a new id whenever its position
            // changes.
            return position;
        }

        public void setSelectItem(int selectItem) {
            this.selectItem = selectItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder1 holder;
            // A recycled row reuses the holder kept in its tag and skips the view lookups. A new
            // row inflates the layout and caches its five child views.
            if (convertView == null) {
                holder = new ViewHolder1();
                convertView = mInflater.inflate(R.layout.tv_new_list_item, null);
                holder.code = (TextView) convertView.findViewById(R.id.code);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.product_price = (TextView) convertView
                        .findViewById(R.id.product_price);
                holder.product_jifen = (TextView) convertView
                        .findViewById(R.id.product_jifen);
                holder.thumb_url = (ImageView) convertView
                        .findViewById(R.id.thumb_url);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder1) convertView.getTag();
            }

            // Setting all values in listview
            holder.code.setText(lv1_data.get(position).get("code"));
            holder.name.setText(lv1_data.get(position).get("name"));
            // Price and points follow fixed labels, the price label ending in a currency sign. For
            // example, a product_price of 99 displays as that label followed by 99.
            holder.product_price.setText("家有价: ￥"
                    + lv1_data.get(position).get("product_price"));
            holder.product_jifen.setText("积分: "
                    + lv1_data.get(position).get("product_jifen"));
            // 商品图片异步加载
            imageLoader.DisplayImage(lv1_data.get(position)
                    .get("thumb_url"), holder.thumb_url);
            return convertView;
        }
    }

    /**
     * Child views of one row, stored as the row's tag so getView can reach them without searching
     * the layout again.
     */
    static class ViewHolder1 {
        TextView code;
        TextView name;
        TextView product_price;
        TextView product_jifen;
        ImageView thumb_url;
    }
}
