/*
 * Shows a web page whose address arrives in the "event_url" extra inside a WebView, with a
 * simulated progress bar while it loads. When the network is up, loadWebViewData posts a Runnable
 * that mHandler re-posts every 50 ms, each run sending message 0 to advance the bar by one tick.
 * onPageFinished sends message 1, which jumps the bar to MAX and so ends the re-posting. Page
 * JavaScript can call callAndroid through the "android" bridge to open the goods detail screen,
 * and downloads are handed to another app through a view intent.
 */
package com.raltelin.view.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.catalog.GoodsDetailTabActivity;

import java.util.HashMap;
import java.util.Map;

public class IndexPollingWebActivity extends Activity {
	private ProgressBar pb;
	private WebView webview;
	private String event_url;
	private int value = 0;
	/**
	 * Bar length in ticks; at one tick per 50 ms, a page that never finishes fills the bar in
	 * about 240 × 50 ms = 12 seconds.
	 */
	private int MAX = 240;
	private TextView tv_empty_img;
	/**
	 * Shared by the page-finished callback and ProgressBarThread, each of which overwrites it just
	 * before sending.
	 */
	private Message msg;
	private Context mContext;
	private ProgressBarThread mProgressBarThread;
	/**
	 * Created when the activity is constructed, so it posts to the main thread; callAndroid uses
	 * it to leave the JavaScript bridge thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_index_polling_web);
		mContext = this;
		event_url = this.getIntent().getStringExtra("event_url");
		pb = (ProgressBar) this.findViewById(R.id.progress_bar);
		pb.setMax(MAX);
		tv_empty_img = (TextView) this.findViewById(R.id.tv_empty_img);
		webview = (WebView) this.findViewById(R.id.index_polling_webview);
		// 设置优先级提升
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// 设置编码
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		// 设置起用缓存模式，允许缓存，读取缓存
		webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// 不使用缓存
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webview.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			// Runs for every finished load, including later navigations inside the page; setting
			// value to MAX through message 1 is what stops ProgressBarThread from re-posting
			// itself.
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// 获得得到消息的对象
				msg = mHandler.obtainMessage(1);
				// 向Handler发送消息,更新UI
				mHandler.sendMessage(msg);
				pb.setVisibility(View.GONE);
			}
		});
		webview.setDownloadListener(new MyWebViewDownLoadListener());

		// Exposes WebInterface to page scripts as window.android, so a page calls
		// android.callAndroid(code, name, product_price).
		webview.addJavascriptInterface(new WebInterface(), "android");
		webview.setWebChromeClient(new WebChromeClient() {
			// Defers to the default handling, so alerts behave as if no chrome client override
			// existed.
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		loadWebViewData();
	}

	private class MyWebViewDownLoadListener implements DownloadListener {
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The download is not fetched here; whatever app handles ACTION_VIEW for this URL
			// receives it.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 0 is one tick from ProgressBarThread; what 1 means the page finished and pins
			// the bar full.
			if (msg.what == 0) {
				value++;
				pb.setProgress(value);
			} else if (msg.what == 1) {
				value = MAX;
				pb.setProgress(MAX);
			}
		}
	};

	/**
	 * Never started as a thread; it is posted as a Runnable to mHandler, so run executes on the
	 * main thread.
	 */
	private class ProgressBarThread extends Thread {
		public void run() {
			// 获得Message对象，设置参数
			msg = mHandler.obtainMessage(0);
			mHandler.sendMessage(msg);
			// value is read before the queued message 0 is handled, so the loop keeps re-posting
			// until an increment or the page-finished message brings value to MAX.
			if (value < MAX) {
				mHandler.postDelayed(mProgressBarThread, 50);
			}
		}
	}

	private void loadWebViewData() {
		// 判断是否有网络
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		// 如果有网络，则显示WebView
		if (isNetConnectioned) {
			tv_empty_img.setVisibility(View.GONE);
			// 开启一个线程，设置进度条走动
			mProgressBarThread = new ProgressBarThread();
			// First tick after 50 ms; each tick then schedules the next one itself.
			mHandler.postDelayed(mProgressBarThread, 50);
			webview.setVisibility(View.VISIBLE);
			webview.loadUrl(event_url);
		}
		// 如果没有网络,显示提示内容
		else {
			pb.setVisibility(View.GONE);
			webview.setVisibility(View.GONE);
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
		}
	}

	// js通信接口
	class WebInterface {
		@JavascriptInterface
		public void callAndroid(final String code, final String name, final String product_price) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("event_url", event_url);
					map.put("code", code);
					map.put("name", name);
					map.put("product_price", product_price);
					BaseIntentUtil.intentSysDefault(IndexPollingWebActivity.this, GoodsDetailTabActivity.class, map);
				}
			});
		}
	}
}
