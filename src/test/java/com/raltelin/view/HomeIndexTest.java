/*
 * Tests the home screen against the store. server() fetches the same JSON the screen will load,
 * then each test launches HomeIndexActivity and compares what it shows. Loading is asynchronous,
 * so checks poll with App.waitFor. App.mainThreadRequests is read before launch to clear the
 * record and read again afterwards to prove no request ran on the main thread. The tests cover the
 * banner gallery and its dots, the text ticker, the live TV channels, the limit-buy countdown, hot
 * products, an unreachable store, shutting down timers and threads, and the buttons.
 */
package com.raltelin.view;

import static com.raltelin.host.App.opened;
import static com.raltelin.host.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.raltelin.R;
import com.raltelin.host.App;
import com.raltelin.util.HttpUtil;
import com.raltelin.view.account.LoginActivity;
import com.raltelin.view.catalog.GoodsDetailTabActivity;
import com.raltelin.view.catalog.GoodsSearchActivity;
import com.raltelin.view.index.IndexAllMessageActivity;
import com.raltelin.view.index.IndexPollingWebActivity;
import com.raltelin.view.more.MyRalteLinActivity;
import com.raltelin.view.scan.CaptureActivity;
import com.raltelin.view.tv.TVGuideActivity;
import com.raltelin.view.tv.TVWonderfulShowActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The home tab: banners, ticker, live TV, limit buy, hot products and its buttons, filled from the store. */
@RunWith(RobolectricTestRunner.class)
public class HomeIndexTest {

	@Before
	public void setUp() {
		App.freshProcess();
	}

	private static JSONObject server(String url) throws Exception {
		// Posts with no parameters in UTF-8 and parses the reply, so the test holds the same data
		// the screen shows.
		return new JSONObject(HttpUtil.doPost(url, new HashMap<String, String>(), "utf-8"));
	}

	/** The one dot marked current. */
	private static int currentDot(LinearLayout dots) {
		// Exactly one dot may use the current drawable. A second match fails the inner assert, and
		// -1 is returned when there is none.
		int current = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.feature_point_cur) {
				assertEquals(-1, current);
				current = i;
			}
		}
		return current;
	}

	@Test
	public void bannersAdvanceByThemselvesWrapAroundAndOpenTheirEventPage() throws Exception {
		JSONArray banners = server("http://m.tvshop.example/app/dalunbo").getJSONArray("result");
		// Read before launch to clear earlier requests, so the check after loading sees only the
		// screen's own requests.
		App.mainThreadRequests();
		HomeIndexActivity home = App.launch(HomeIndexActivity.class);
		Gallery gallery = (Gallery) home.findViewById(R.id.image_wall_gallery);
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.gallery_point_linear);
		App.waitFor(() -> gallery.getCount() == banners.length());
		assertEquals("[]", App.mainThreadRequests());
		assertEquals(banners.length(), dots.getChildCount());
		assertEquals(0, currentDot(dots));

		// The gallery advances by itself. The idle afterwards lets the dot update run before the
		// dots are read.
		App.waitFor(() -> gallery.getSelectedItemPosition() == 1);
		App.idle(100);
		assertEquals(1, currentDot(dots));

		// From the last banner, the next automatic step must wrap to 0 rather than run past the
		// end.
		gallery.setSelection(banners.length() - 1);
		App.waitFor(() -> gallery.getSelectedItemPosition() == 0);
		App.idle(100);
		assertEquals(0, currentDot(dots));

		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		// The page opened is the banner's event_url with ?app_type=android appended.
		assertEquals(banners.getJSONObject(0).getString("event_url") + "?app_type=android",
				opened(IndexPollingWebActivity.class).getStringExtra("event_url"));
	}

	@Test
	public void tickerNumbersTheTextAds() throws Exception {
		JSONArray ads = server("http://m.tvshop.example/app/textAd").getJSONArray("result");
		StringBuilder ticker = new StringBuilder();
		for (int i = 0; i < ads.length(); i++) {
			// For example, ads "a" and "b" give "1.a     2.b     ": each is numbered from 1 and
			// followed by five spaces.
			ticker.append(i + 1).append('.').append(ads.getJSONObject(i).getString("content")).append("     ");
		}
		App.mainThreadRequests();
		HomeIndexActivity home = App.launch(HomeIndexActivity.class);
		// At least two ads are needed for the numbering to be checked.
		assertTrue(ads.length() > 1);
		App.waitFor(() -> text(home, R.id.tv_home_index_textad).length() > 0);
		assertEquals(ticker.toString(), text(home, R.id.tv_home_index_textad));
		assertEquals("[]", App.mainThreadRequests());
	}

	@Test
	public void liveTvShowsChannelOneSwitchesChannelsAndOpensTheProduct() throws Exception {
		JSONObject one = server("http://m.tvshop.example/app/tvNowProduct/1").getJSONObject("product_info");
		JSONObject two = server("http://m.tvshop.example/app/tvNowProduct/2").getJSONObject("product_info");
		HomeIndexActivity home = App.launch(HomeIndexActivity.class);
		App.waitFor(() -> text(home, R.id.tv_activity_home_index_product_code).equals(one.getString("code")));
		assertEquals(one.getString("name"), text(home, R.id.tv_activity_home_index_live_product_name));
		assertEquals(one.getString("time"), text(home, R.id.tv_activity_home_index_time));
		// The price is shown without its fraction: replaceFirst drops everything from the first
		// dot, so "399.00" becomes "399".
		assertEquals(one.getString("price").replaceFirst("\\..*", ""), text(home, R.id.tv_activity_home_index_live_product_price));
		assertEquals(one.getString("jifen"), text(home, R.id.tv_activity_home_index_live_jifen));

		// Switches to channel 2 and then back, and the live product fields must follow each
		// switch.
		home.onClick_Xinhangxiantai(null);
		App.waitFor(() -> text(home, R.id.tv_activity_home_index_product_code).equals(two.getString("code")));
		assertEquals(two.getString("name"), text(home, R.id.tv_activity_home_index_live_product_name));
		home.onClick_Jiayouyitai(null);
		App.waitFor(() -> text(home, R.id.tv_activity_home_index_product_code).equals(one.getString("code")));

		// Tapping the live block opens the channel shown, which is channel 1 again by now.
		home.findViewById(R.id.rl_activity_home_index_live_tv).performClick();
		Intent product = opened(GoodsDetailTabActivity.class);
		assertEquals(one.getString("code"), product.getStringExtra("code"));
		assertEquals(one.getString("name"), product.getStringExtra("name"));
	}

	@Test
	public void limitBuyCountsDownFromTheServerClockAndOpensOnlyStartedItems() throws Exception {
		JSONArray items = server("http://www.tvshop.example/client-indexLimitBuyProduct.html").getJSONArray("product_info");
		HomeIndexActivity home = App.launch(HomeIndexActivity.class);
		Gallery gallery = (Gallery) home.findViewById(R.id.gallery_activity_home_index_qianggou);
		// The gallery repeats the items 100 times. Selecting items.length × 50 + i lands in the
		// middle copy, where position i shows item i.
		App.waitFor(() -> gallery.getCount() == items.length() * 100);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int started = 0, upcoming = 0, mostHours = 0;
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			int position = items.length() * 50 + i;
			gallery.setSelection(position);
			App.idle(100);
			View card = gallery.getSelectedView();
			assertEquals(item.getString("name"), text(card, R.id.tv_activity_home_index_qianggou_name));
			assertEquals(String.valueOf((long) item.getDouble("price")), text(card, R.id.tv_activity_home_index_qianggou_price));
			gallery.performItemClick(card, position, position);
			Intent product = App.nextStarted();
			// Each item's time field is the server clock. The countdown is measured from it, not
			// from the host clock.
			long now = format.parse(item.getString("time")).getTime();
			if (format.parse(item.getString("start_time")).getTime() < now) {
				started++;
				// Seconds left until endtime; for example, an end 26 hours after now gives 93600.
				long left = (format.parse(item.getString("endtime")).getTime() - now) / 1000;
				int hours = Integer.parseInt(text(card, R.id.tv_activity_home_index_qianggou_time_hour));
				int minutes = Integer.parseInt(text(card, R.id.tv_activity_home_index_qianggou_time_minute));
				int seconds = Integer.parseInt(text(card, R.id.tv_activity_home_index_qianggou_time_second));
				long shown = hours * 3600L + minutes * 60 + seconds;
				assertTrue(minutes < 60 && seconds < 60);
				// The shown hours, minutes and seconds may not exceed the seconds left. They may
				// fall at most 120 seconds short, which allows the countdown to tick between the
				// fetch and this check.
				assertTrue(shown + "s shown, " + left + "s left", shown <= left && shown > left - 120);
				mostHours = Math.max(mostHours, hours);
				assertEquals(item.getString("code"), product.getStringExtra("code"));
				assertEquals(item.getString("name"), product.getStringExtra("name"));
			} else {
				upcoming++;
				// An upcoming item shows start_time's characters 5 to 16 (month-day hour:minute of
				// "yyyy-MM-dd HH:mm:ss") followed by 开始.
				assertEquals(item.getString("start_time").substring(5, 16) + "开始",
						text(card, R.id.activity_home_index_qianggou_time_last));
				assertEquals(View.VISIBLE, card.findViewById(R.id.rl_activity_home_index_shadow).getVisibility());
				assertEquals(View.GONE, card.findViewById(R.id.tv_activity_home_index_qianggou_time_hour).getVisibility());
				// Items that have not started must open nothing when tapped.
				assertNull(product);
			}
		}
		// The data must hold both started and upcoming items, or one branch would go unchecked.
		assertTrue(started > 0 && upcoming > 0);
		assertTrue("hours are not wrapped at a day", mostHours > 24);
	}

	@Test
	public void tenHotProductsShowAndEachOpensItsProduct() throws Exception {
		JSONArray hot = server("http://www.tvshop.example/client-indexHotProduct.html").getJSONArray("product_info");
		HomeIndexActivity home = App.launch(HomeIndexActivity.class);
		App.waitFor(() -> text(home, R.id.tv_hot_sale_name10).length() > 0);
		// More than ten products come back, but only the first ten fill the numbered slots.
		assertTrue(hot.length() > 10);
		for (int n = 1; n <= 10; n++) {
			JSONObject p = hot.getJSONObject(n - 1);
			// Slot views are found by reflection on R.id fields named with the slot number 1 to
			// 10.
			assertEquals(p.getString("name"), text(home, R.id.class.getField("tv_hot_sale_name" + n).getInt(null)));
			assertEquals(String.valueOf((long) p.getDouble("product_price")),
					text(home, R.id.class.getField("tv_hot_sale_price" + n).getInt(null)));
			((View) home.findViewById(R.id.class.getField("iv_hot_sale" + n).getInt(null)).getParent()).performClick();
			Intent product = opened(GoodsDetailTabActivity.class);
			assertEquals(p.getString("code"), product.getStringExtra("code"));
			assertEquals(p.getString("name"), product.getStringExtra("name"));
		}
	}

	@Test
	public void hotSaleSlotsOpenNothingWhileTheStoreCannotBeReached() throws Exception {
		// With the store unreachable, no slot gets a product, so none of the ten clicks may start
		// anything. storeBack runs in finally so the store returns even if an assert fails.
		App.storeOut();
		try {
			HomeIndexActivity home = App.launch(HomeIndexActivity.class);
			for (int n = 1; n <= 10; n++) {
				((View) home.findViewById(R.id.class.getField("iv_hot_sale" + n).getInt(null)).getParent()).performClick();
			}
			assertNull(App.nextStarted());
		} finally {
			App.storeBack();
		}
	}

	@Test
	public void closingTheHomeEndsItsBannerTimerAndItsThreads() throws Exception {
		// Threads that were alive before the screen existed, so only those the screen starts are
		// counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<HomeIndexActivity> home = Robolectric.buildActivity(HomeIndexActivity.class).setup();
		Gallery limitBuy = (Gallery) home.get().findViewById(R.id.gallery_activity_home_index_qianggou);
		App.waitFor(() -> limitBuy.getCount() > 0); // the server clock thread runs from here
		List<Thread> started = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Counts java.util.Timer threads, which are named "Timer-" by default, and threads
			// whose class is nested in HomeIndexActivity.
			if (!before.contains(t) && (t.getName().startsWith("Timer-") || t.getClass().getName().startsWith(HomeIndexActivity.class.getName()))) {
				started.add(t);
			}
		}
		assertTrue(started.size() >= 3);
		home.pause().stop().destroy();
		App.waitFor(() -> started.stream().noneMatch(Thread::isAlive));
		App.idle(1000);
		// Duration.ZERO means the main looper has nothing queued, so no countdown keeps
		// rescheduling itself after destroy.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()); // no countdown ticks on
	}

	@Test
	public void buttonsOpenTheirScreensAndTheMemberCentreNeedsALogin() throws Exception {
		HomeIndexActivity home = App.launch(HomeIndexActivity.class);
		home.onClick_TvGuide(null);
		opened(TVGuideActivity.class);
		home.onClick_AllMessage(null);
		opened(IndexAllMessageActivity.class);
		home.onClick_TvShow(null);
		opened(TVWonderfulShowActivity.class);
		home.onClick_Login(null);
		opened(LoginActivity.class);
		home.findViewById(R.id.search_tv).performClick();
		assertFalse(opened(GoodsSearchActivity.class).getBooleanExtra("isVoice", false));
		home.findViewById(R.id.ib_activity_home_index_voice_search).performClick();
		assertTrue(opened(GoodsSearchActivity.class).getBooleanExtra("isVoice", false));
		home.findViewById(R.id.title_scan).performClick();
		opened(CaptureActivity.class);

		home.onClick_Myjiayou(null);
		// Without a login the member centre starts nothing and shows a toast instead.
		assertNull(App.nextStarted());
		assertEquals("请您先登录!", App.lastToast());
		App.logIn("13800138000", "123456");
		// Logging in can start activities of its own. The empty loop drains them so the next check
		// sees only the member centre.
		while (App.nextStarted() != null) {
		}
		home.onClick_Myjiayou(null);
		opened(MyRalteLinActivity.class);
	}
}
