/*
 * The first test asks the banner endpoint for its first banner, adds the app_type parameter to the
 * banner's event URL and fetches the page itself. From that page it takes a product's data
 * attributes and a download link with regular expressions. It then checks three things: the
 * activity loads exactly that URL, the WebView's "android" bridge starts the product screen with
 * those values, and the download listener hands the link to an ACTION_VIEW intent. The second test
 * checks that once the page finishes, no progress step is left scheduled on the main looper.
 */
package com.raltelin.view.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.raltelin.R;
import com.raltelin.host.App;
import com.raltelin.util.HttpUtil;
import com.raltelin.view.catalog.GoodsDetailTabActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The event page a home banner opens: a web page whose script can open products. */
@RunWith(RobolectricTestRunner.class)
public class IndexPollingWebTest {

	@Before
	public void setUp() {
		App.freshProcess();
	}

	@Test
	public void eventPageLoadsItsUrlOpensProductsFromItsScriptAndHandsDownloadsToTheSystem() throws Exception {
		JSONObject banner = new JSONObject(HttpUtil.doPost("http://m.tvshop.example/app/dalunbo", new HashMap<String, String>(),
				"utf-8")).getJSONArray("result").getJSONObject(0);
		// The activity is given the full URL including the added parameter, and the last loaded
		// URL must equal it unchanged.
		String url = banner.getString("event_url") + "?app_type=android";
		String page = HttpUtil.doPost(url, new HashMap<String, String>(), "utf-8");
		// Groups 1 to 3 are code, name and price; they match only when the three attributes appear
		// in that order, one after another.
		Matcher product = Pattern.compile("data-code=\"([^\"]+)\" data-name=\"([^\"]+)\" data-price=\"([^\"]+)\"").matcher(page);
		Matcher download = Pattern.compile("<a href=\"(http[^\"]+)\"").matcher(page);
		// Both find calls must succeed before group can be read; because of &&, the download link
		// is searched only after a product was found.
		assertTrue(product.find() && download.find());

		IndexPollingWebActivity screen = App.launch(IndexPollingWebActivity.class,
				new Intent(App.context(), IndexPollingWebActivity.class).putExtra("event_url", url));
		WebView web = (WebView) screen.findViewById(R.id.index_polling_webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// a page sees only the bridge's methods that carry the annotation
		assertTrue(IndexPollingWebActivity.WebInterface.class.getMethod("callAndroid", String.class, String.class, String.class)
				.isAnnotationPresent(JavascriptInterface.class));
		// what the page's go(e) does: window.android.callAndroid(code, name, price)
		((IndexPollingWebActivity.WebInterface) shadowOf(web).getJavascriptInterface("android"))
				.callAndroid(product.group(1), product.group(2), product.group(3));
		// Runs pending main-looper work before the started intent is read, so the check holds
		// whether the bridge starts the screen at once or through a queued task.
		App.idle(0);
		Intent opened = App.nextStarted();
		assertEquals(GoodsDetailTabActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(product.group(1), opened.getStringExtra("code"));
		assertEquals(product.group(2), opened.getStringExtra("name"));
		// The price reaches the product screen under the extra product_price, as a string taken
		// unchanged from the page.
		assertEquals(product.group(3), opened.getStringExtra("product_price"));

		shadowOf(web).getDownloadListener().onDownloadStart(download.group(1), "Mozilla/5.0", "",
				"application/vnd.android.package-archive", -1);
		Intent handed = App.nextStarted();
		assertEquals(Intent.ACTION_VIEW, handed.getAction());
		assertEquals(download.group(1), handed.getDataString());
	}

	@Test
	public void progressStopsWhenThePageFinishesBehindAQueuedStep() throws Exception {
		IndexPollingWebActivity screen = App.launch(IndexPollingWebActivity.class,
				new Intent(App.context(), IndexPollingWebActivity.class).putExtra("event_url", "http://m.shop.example/event/7"));
		WebView web = (WebView) screen.findViewById(R.id.index_polling_webview);
		// Advancing the clock makes the next progress step due, so it is queued before the
		// page-finished call below.
		ShadowSystemClock.advanceBy(Duration.ofMillis(50)); // the next progress step falls due
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://m.shop.example/event/7"); // its message queued after that step
		App.idle(1000);
		// Duration.ZERO means nothing is scheduled on the main looper any more, so the progress
		// step that ran after the page finished did not schedule another one.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
