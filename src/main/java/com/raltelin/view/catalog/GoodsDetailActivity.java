/*
 * Shows a product's detail page in a WebView and switches between a text and a picture version of
 * the same product code with two buttons, only one of them visible at a time. Each switch calls
 * loadWebViewData with "text" or "pic". That method resets and restarts the simulated progress
 * loop, then loads the matching page; with no network it hides the page and the bar and shows a
 * toast. The loop posts itself on mHandler every 50 ms and raises value by one per tick, and
 * onPageFinished sets value to MAX, which stops it.
 */
package com.raltelin.view.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.Utility;

/**
 * 商品详情页
 */
public class GoodsDetailActivity extends Activity{
	// 图文切换按钮
	private TextView tv_tupian,tv_wenzi;
	/**
	 * This reset is needed before every reload: after a finished load value equals MAX, and
	 * without it a new loop would stop after its first tick.
	 */
	private void resetProgressBar(){
		value = 0;
		pb.setProgress(0);
	}

	// 商品编号
	private String product_code;
	// 上下文
	private Context mContext;
	// 加载webview时显示进度条
	private ProgressBar pb;
	// 模拟加载动画
	private ProgressBarThread mProgressBarThread;
	private Message msg;
	private int value=0;
	/**
	 * This is the tick count for a full bar; at 50 ms per tick that is about 12 seconds.
	 */
	private int MAX=240;
	// 当webview加载页面错误时显示图标
	private TextView tv_empty_img;
	// 加载商品图文详情
	private WebView webview;
	/**
	 * The handler runs on the main thread, where the activity created it; what 0 adds one step and
	 * what 1 fills the bar.
	 */
	private Handler mHandler = new Handler() { 
        public void handleMessage(Message msg) { 
            // 接受消息，更新进度条
             if(msg.what == 0){
                 value++;
                 pb.setProgress(value); 
             }else if(msg.what == 1){
            	 value = MAX;
                 pb.setProgress(MAX); 
             }
        } 
     }; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_goods_detail);
		
		mContext = GoodsDetailActivity.this;
		
		// 获取产品编号
		Intent intent = getIntent();
		product_code = intent.getStringExtra("code");
		// 找到进度条
		pb = (ProgressBar) findViewById(R.id.progress_bar);
		pb.setMax(MAX);
		// 找到图文切换按钮
		tv_tupian = (TextView) findViewById(R.id.tv_tupian);
		tv_wenzi = (TextView) findViewById(R.id.tv_wenzi);
		// 找到错误提示图片
		tv_empty_img = (TextView)findViewById(R.id.tv_empty_img);
		// 找到webview
		webview = (WebView) findViewById(R.id.goods_detail_webview);
		webview.getSettings().setRenderPriority(RenderPriority.HIGH);
		// 激活webview中的java script
		webview.getSettings().setJavaScriptEnabled(true);  
		// 激活支持缩放
		webview.getSettings().setSupportZoom(true);
		// 滚动条覆盖在内容区域内
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// 显示编码
		webview.getSettings().setDefaultTextEncodingName("utf-8");  
		// 禁用缓存
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				msg = mHandler.obtainMessage(1);
				mHandler.sendMessage(msg);
			}
		});
		loadWebViewData("text");
		
		// 图文切换按钮点击事件
		tv_tupian.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_tupian.setVisibility(View.GONE);
				tv_wenzi.setVisibility(View.VISIBLE);
				// Hiding the pressed button and showing the other keeps one switch visible, and
				// the visible switch always loads the version not on screen.
				loadWebViewData("pic");
			}
		});
		tv_wenzi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_tupian.setVisibility(View.VISIBLE);
				tv_wenzi.setVisibility(View.GONE);
				loadWebViewData("text");
			}
		});

	}
	
	/**
	 * 更新webview数据
	 */
	private void loadWebViewData(String button_type){
		// 判断网络是否连接
		boolean isNetConnectioned = MobileUtil
				.haveNetworkConnection(mContext);
		//若网络不可用，给出提示
		if(isNetConnectioned){
			tv_empty_img.setVisibility(View.GONE);
			resetProgressBar();
			msg = mHandler.obtainMessage(0);
			mHandler.sendMessage(msg);
			// 启动模拟加载动画, 直到页面加载完成
			mHandler.removeCallbacks(mProgressBarThread);
			mProgressBarThread = new ProgressBarThread();
			mHandler.postDelayed(mProgressBarThread, 50);
			webview.setVisibility(View.VISIBLE);
			// For example, code 123 with the picture button ends the path in productInfo/123/pic.
			webview.loadUrl("http://m.shop.example/app/productInfo/"+product_code+"/" + button_type);
		}else{
			webview.setVisibility(View.GONE);
	        pb.setVisibility(View.GONE);
			// 给出网络错误提示
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！",
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 用于模拟加载动画
	 */
	private class ProgressBarThread extends Thread {
		/**
		 * This is posted to mHandler as a Runnable and never started as a thread, so it runs on
		 * the main thread; it queues one tick, then reposts itself unless value has reached MAX.
		 */
		public void run() { // 线程运行
			msg = mHandler.obtainMessage(0);
			mHandler.sendMessage(msg); 
			if(value!=MAX){
        		mHandler.postDelayed(mProgressBarThread, 50);
        	}
		}
	}
}
