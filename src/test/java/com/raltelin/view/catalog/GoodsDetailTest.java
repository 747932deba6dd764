/*
 * Drives the product detail shell, which hosts one page activity at a time in its container,
 * through its product, detail, comment and video pages. The static helpers launch the shell from
 * an intent carrying code, name, price and an optional showtab, then reach the visible page
 * through the shell's LocalActivityManager. shown and productPage poll until a page exists or its
 * data has settled, and GoodsVideoTest reuses shell and shown. The spinner helpers read adapter
 * items as space-joined names and select without an immediate callback, so the tests can follow
 * the stock areas as the page refreshes them.
 */
package com.raltelin.view.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.host.App;
import com.raltelin.view.HomeShoppingCartActivity;
import com.raltelin.view.HomeTabHostActivity;
import com.raltelin.view.account.LoginActivity;
import com.raltelin.view.more.MyListItem;
import com.raltelin.view.quickbuy.QuickBuyActivity;
import com.raltelin.view.vo.Product;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The product detail shell and its product, detail and comment pages, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoodsDetailTest {

	@Before
	public void setUp() {
		// Runs before each test, so every shell is launched from the state App.freshProcess sets
		// up and not from what an earlier test left behind.
		App.freshProcess();
	}

	/**
	 * The extras are the ones the shell reads. code selects the product. name is a fixed prefix
	 * plus the code, so 100001 gives a name ending in 100001. The price is always "1.00". showtab
	 * picks the opening tab: null keeps the product tab, while "video" first asks whether the
	 * product has a video.
	 */
	static GoodsDetailTabActivity shell(String code, String showtab) {
		Intent intent = new Intent(App.context(), GoodsDetailTabActivity.class).putExtra("code", code)
				.putExtra("name", "商品" + code).putExtra("product_price", "1.00").putExtra("showtab", showtab);
		return App.launch(GoodsDetailTabActivity.class, intent);
	}

	/**
	 * Pages are embedded activities, so the visible page is whatever the LocalActivityManager
	 * reports as current. This can be null right after launch with showtab "video", before the
	 * shell has chosen a page.
	 */
	static Activity page(GoodsDetailTabActivity shell) {
		return shell.getLocalActivityManager().getCurrentActivity();
	}

	/** The page the shell opens once it has asked whether the product has a video. */
	static Activity shown(final GoodsDetailTabActivity shell) throws Exception {
		// Polling is needed because, with showtab set, the shell only picks a page after an
		// asynchronous answer, and until then page(shell) is null.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page(shell) != null;
			}
		});
		return page(shell);
	}

	/** The shell's product page once its data and the first spec's stock areas have loaded. */
	static GoodsProductActivity productPage(GoodsDetailTabActivity shell) throws Exception {
		// The cast is unchecked, so call this only while the product tab is current: showtab null,
		// or a product without a video.
		final GoodsProductActivity p = (GoodsProductActivity) page(shell);
		// Both conditions matter. The name arrives with the product data, but the spinner area
		// only becomes visible once the stock areas are filled, which can happen later.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(p, R.id.goods_name_tv).length() > 0
						&& p.findViewById(R.id.layout_spinner_area).getVisibility() == View.VISIBLE;
			}
		});
		// This short idle lets the spinners' layout-time selection callbacks run before callers
		// read the adapters.
		App.idle(100);
		return p;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Each adapter item becomes getName() for a MyListItem and toString() otherwise. Items are
	 * joined by single spaces and the trailing space is trimmed, so two items 白色 and 红色 give "白色
	 * 红色", and an empty adapter gives "".
	 */
	static String names(Spinner s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.getAdapter().getCount(); i++) {
			Object item = s.getAdapter().getItem(i);
			sb.append(item instanceof MyListItem ? ((MyListItem) item).getName() : item).append(' ');
		}
		return sb.toString().trim();
	}

	/** Selects as a finger would: the listener hears it once, at layout (the host's setSelection(int) also calls it at once). */
	public static void choose(Spinner s, int position) {
		// The idle is what delivers the selection. Without it the listener has not run yet when
		// the caller checks the dependent spinners.
		s.setSelection(position, false);
		App.idle(100);
	}

	/** Waits until the spinner offers these names. */
	static void offers(final Spinner s, final String names) throws Exception {
		// The whole joined string is compared, so the order and the count must both match. A
		// spinner that still offers a province from the previous spec keeps the wait going.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return names.equals(names(s));
			}
		});
	}

	/**
	 * Each tab radio replaces the single hosted page. After every check, the container holds
	 * exactly one child, which is the new page's decor view, and that page got the shell's code.
	 * The arrays are parallel, so tabs[i] must bring up pages[i]. Ending on the product tab also
	 * shows that returning to it replaces the video page. The bottom-bar controls then start
	 * HomeTabHostActivity with selTabIndex "2" and "3".
	 */
	@Test
	public void shellOpensOnProductTabSwitchesPagesAndBottomBarReturnsToHomeTabs() throws Exception {
		GoodsDetailTabActivity shell = shell("100001", null);
		LinearLayout container = (LinearLayout) shell.findViewById(R.id.container);
		assertEquals(GoodsProductActivity.class, page(shell).getClass());
		int[] tabs = { R.id.goods_detail_tab_detail, R.id.goods_detail_tab_comment, R.id.goods_detail_tab_video,
				R.id.goods_detail_tab_product };
		Class<?>[] pages = { GoodsDetailActivity.class, GoodsCommentActivity.class, GoodsVideoActivity.class,
				GoodsProductActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			((RadioButton) shell.findViewById(tabs[i])).setChecked(true);
			assertEquals(pages[i], page(shell).getClass());
			assertEquals("100001", page(shell).getIntent().getStringExtra("code"));
			assertEquals(1, container.getChildCount());
			assertSame(page(shell).getWindow().getDecorView(), container.getChildAt(0));
		}

		((RadioButton) shell.findViewById(R.id.tab_btn_tv)).setChecked(true);
		// Each button's started intent is read right after its click, so the two intents are not
		// confused.
		Intent home = App.nextStarted();
		assertEquals(HomeTabHostActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("2", home.getStringExtra("selTabIndex"));
		shell.findViewById(R.id.ib_point_cur).performClick();
		assertEquals("3", App.nextStarted().getStringExtra("selTabIndex"));
	}

	@Test
	public void videoEntryOpensVideoTabOnlyForProductWithVideo() throws Exception {
		// This first call empties the record. The later "[]" therefore covers only the opening of
		// product 100002 and shows that it made no request on the main thread.
		App.mainThreadRequests();
		GoodsDetailTabActivity withVideo = shell("100001", "video");
		assertEquals(GoodsVideoActivity.class, shown(withVideo).getClass());
		assertTrue(((RadioButton) withVideo.findViewById(R.id.goods_detail_tab_video)).isChecked());
		assertEquals(1, ((LinearLayout) withVideo.findViewById(R.id.container)).getChildCount());

		// Product 100002 has no video, so the shell falls back to the product page despite showtab
		// "video". When the video tab is then opened by hand, it shows its no-video message.
		GoodsDetailTabActivity without = shell("100002", "video");
		shown(without);
		assertEquals("[]", App.mainThreadRequests());
		GoodsProductActivity product = productPage(without);
		assertEquals("无", text(product, R.id.goods_gift_textview)); // its gift is empty
		((RadioButton) without.findViewById(R.id.goods_detail_tab_video)).setChecked(true);
		final Activity video = page(without);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(video, R.id.tvcache).equals("暂无视频信息");
			}
		});
	}

	@Test
	public void productPageShowsFactsGalleryAndStockOfChosenSpec() throws Exception {
		GoodsProductActivity p = productPage(shell("100001", null));
		assertEquals("多功能电饭煲 5L", text(p, R.id.goods_name_tv));
		assertEquals("100001", text(p, R.id.goods_num_textview));
		assertEquals("美的", text(p, R.id.goods_brand_textview));
		assertEquals("￥399.00", text(p, R.id.goods_price_textview));
		assertEquals("399", text(p, R.id.goods_jifen_textview));
		assertEquals("蒸笼一个", text(p, R.id.goods_gift_textview));
		// The indicator strip has one child per gallery image, so three images give three dots.
		assertEquals(3, ((AdapterView<?>) p.findViewById(R.id.image_wall_gallery)).getAdapter().getCount());
		assertEquals(3, ((LinearLayout) p.findViewById(R.id.gallery_point_linear)).getChildCount());

		Spinner spec = (Spinner) p.findViewById(R.id.goods_spec_sp);
		Spinner province = (Spinner) p.findViewById(R.id.address_add_addressspinner_province);
		Spinner city = (Spinner) p.findViewById(R.id.address_add_addressspinner_city);
		assertEquals("白色 红色", names(spec));
		assertEquals("北京 上海 广东 江苏", names(province));
		// Emptying the record here makes the later "[]" cover only the spec change, which has to
		// refill the provinces without a main-thread request.
		App.mainThreadRequests();
		choose(spec, 1);
		// Choosing the second spec narrows the provinces from four to two, which shows that the
		// areas follow the chosen spec and not the product as a whole.
		offers(province, "北京 广东");
		assertEquals("[]", App.mainThreadRequests());
		// Index 1 of the narrowed list is 广东, and its cities then replace the city spinner's
		// items.
		choose(province, 1);
		assertEquals("广州市 深圳市", names(city));
	}

	@Test
	public void stockTextIsBuiltFromStockArrAndEmptyStockSaysSo() throws Exception {
		GoodsProductActivity p = productPage(shell("100003", null));
		Spinner province = (Spinner) p.findViewById(R.id.address_add_addressspinner_province);
		Spinner city = (Spinner) p.findViewById(R.id.address_add_addressspinner_city);
		// The spinners are derived from stock_arr. Entries are split on ';', and each entry is a
		// province followed by its cities in brackets. So 上海 offers one city, and choosing 江苏
		// offers two.
		assertEquals("上海 江苏", names(province)); // 上海[上海市];江苏[南京市,苏州市]
		assertEquals("上海市", names(city));
		choose(province, 1);
		assertEquals("南京市 苏州市", names(city));

		choose((Spinner) p.findViewById(R.id.goods_spec_sp), 1); // 豪华版: stock_arr ""
		final View area = p.findViewById(R.id.layout_spinner_area);
		// An empty stock_arr hides the whole spinner area and shows the placeholder in
		// goods_area_content instead. The wait is needed because this switch happens only after
		// the new spec's data is handled.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return area.getVisibility() == View.GONE;
			}
		});
		assertEquals(View.VISIBLE, p.findViewById(R.id.goods_area_content).getVisibility());
		assertEquals("无", text(p, R.id.goods_area_content));
	}

	@Test
	public void quantityNeverGoesBelowOne() throws Exception {
		GoodsProductActivity p = productPage(shell("100001", null));
		View sub = p.findViewById(R.id.btn_goods_count_sub), add = p.findViewById(R.id.btn_goods_count_add);
		// Subtracting at 1 leaves 1, and adding twice gives 3. Three subtractions from 3 then stop
		// at 1 instead of reaching 0, so the floor holds both from the start and after counting
		// down.
		sub.performClick();
		assertEquals("1", text(p, R.id.count_et));
		add.performClick();
		add.performClick();
		assertEquals("3", text(p, R.id.count_et));
		sub.performClick();
		sub.performClick();
		sub.performClick();
		assertEquals("1", text(p, R.id.count_et));
	}

	@Test
	public void addToCartAsksForLoginThenAddsAndOpensCart() throws Exception {
		// The account is registered with the password typed below so the login can succeed. The
		// first add is refused with a login toast and starts LoginActivity.
		String user = App.newUser("123456");
		GoodsProductActivity p = productPage(shell("100001", null));
		p.findViewById(R.id.btn_add_shoppingcart).performClick();
		assertEquals("请先登录", App.lastToast());
		final LoginActivity login = App.follow(App.nextStarted());
		((TextView) login.findViewById(R.id.login_edit_account)).setText(user);
		((TextView) login.findViewById(R.id.login_edit_pwd)).setText("123456");
		login.onClick_Login(null);
		// Login completes asynchronously, so the product page is used again only once the login
		// screen is finishing.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		// The count is raised to 2 and spec index 1 is chosen before adding. The cart line is
		// later checked for both values along with the product name.
		p.findViewById(R.id.btn_goods_count_add).performClick();
		choose((Spinner) p.findViewById(R.id.goods_spec_sp), 1);
		App.mainThreadRequests();
		// Adding to the cart must show the added toast and make no main-thread request, which is
		// why the record is emptied just before and checked just after.
		assertEquals("已加入购物车", App.clickForToast(p.findViewById(R.id.btn_add_shoppingcart)));
		assertEquals("[]", App.mainThreadRequests());
		Intent next = App.nextStarted();
		assertEquals(HomeShoppingCartActivity.class.getName(), next.getComponent().getClassName());
		final HomeShoppingCartActivity cart = App.follow(next);
		final ListView lines = (ListView) cart.findViewById(R.id.shopping_cart_listview);
		// The cart list loads on its own after opening, so the test waits for its single line
		// before reading it.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lines.getAdapter().getCount() == 1;
			}
		});
		String line = lines.getAdapter().getItem(0).toString();
		assertTrue(line, line.contains("多功能电饭煲 5L") && line.contains("红色") && line.contains("quantity=2"));
	}

	@Test
	public void callShareAndQuickBuyButtons() throws Exception {
		GoodsProductActivity p = productPage(shell("100001", null));
		p.findViewById(R.id.btn_tel).performClick();
		Intent call = App.nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000-000-000", call.getDataString());

		p.findViewById(R.id.btn_share).performClick();
		// The share button starts a chooser, so the ACTION_SEND intent is found in the chooser's
		// EXTRA_INTENT. Its text joins the name, brand, code and price.
		Intent send = App.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("商品:多功能电饭煲 5L, 品牌:美的, 编号:100001, 商城价:￥399.00 (商城App推荐)",
				send.getStringExtra(Intent.EXTRA_TEXT));

		// One add makes the count 2. The Product handed to QuickBuyActivity carries that count,
		// the default first spec 白色 with its spec id, and the price as a number, so "399.00"
		// arrives as 399.0.
		p.findViewById(R.id.btn_goods_count_add).performClick();
		p.findViewById(R.id.btn_quick_buy).performClick();
		Intent quick = App.nextStarted();
		assertEquals(QuickBuyActivity.class.getName(), quick.getComponent().getClassName());
		Product product = (Product) quick.getSerializableExtra("product");
		assertEquals("100001 多功能电饭煲 5L 399.0 2 白色 10000101", product.getCode() + " " + product.getName() + " "
				+ product.getPrice() + " " + product.getCount() + " " + product.getSpec() + " " + product.getSpec_id());
	}

	@Test
	public void offlineProductPageSaysSoAndShowsPlaceholders() throws Exception {
		// Every network the connectivity service lists is marked disconnected before launch, so
		// the page's first load already sees no connection.
		for (NetworkInfo network : ((ConnectivityManager) App.context().getSystemService(Context.CONNECTIVITY_SERVICE))
				.getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		final GoodsProductActivity p = (GoodsProductActivity) page(shell("100001", null));
		// Even offline the page fills the name with text, so waiting for a non-empty name works as
		// the signal that the failure has been handled.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(p, R.id.goods_name_tv).length() > 0;
			}
		});
		assertEquals("网络连接异常, 请检查网络设置!", App.lastToast());
		// The price text starts with a currency sign, so substring(1) leaves just the placeholder.
		assertEquals("无", text(p, R.id.goods_price_textview).substring(1));
		assertEquals(View.GONE, p.findViewById(R.id.myprogressBar1).getVisibility());
	}

	@Test
	public void quickBuyOfAProductThatFailedToLoadSaysSoAndOpensNothing() throws Exception {
		// Loading code 999999 fails, and the page then shows the placeholder name. Quick buy must
		// then refuse with the connection toast and start nothing, which is why nextStarted
		// returns null.
		final GoodsProductActivity p = (GoodsProductActivity) page(shell("999999", null));
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(p, R.id.goods_name_tv).equals("无");
			}
		});
		p.findViewById(R.id.btn_quick_buy).performClick();
		assertEquals("网络连接异常, 请检查网络设置!", App.lastToast());
		assertEquals(null, App.nextStarted());
	}

	@Test
	public void leavingTheProductPageStopsItsGalleryThread() throws Exception {
		Intent intent = new Intent(App.context(), GoodsProductActivity.class).putExtra("code", "100001");
		// The page is built on its own, outside the shell, so that the test drives its lifecycle
		// directly.
		ActivityController<GoodsProductActivity> page = Robolectric.buildActivity(GoodsProductActivity.class, intent).setup();
		final GoodsProductActivity p = page.get();
		// timeThread is private and read by reflection. It stays null until the page has started
		// the thread.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ReflectionHelpers.getField(p, "timeThread") != null;
			}
		});
		// The same Thread object is kept and awaited after destroy. If the thread outlived the
		// page, the wait would never be satisfied.
		page.pause().stop().destroy();
		final Thread gallery = ReflectionHelpers.getField(p, "timeThread");
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !gallery.isAlive();
			}
		});
	}

	@Test
	public void detailPageShowsTextPageAndSwitchesToPictures() throws Exception {
		GoodsDetailTabActivity shell = shell("100001", null);
		((RadioButton) shell.findViewById(R.id.goods_detail_tab_detail)).setChecked(true);
		Activity detail = page(shell);
		WebView web = (WebView) detail.findViewById(R.id.goods_detail_webview);
		// The web view first loads base plus "text". tv_tupian switches it to base plus "pic" and
		// hides itself, and tv_wenzi switches back and shows tv_tupian again.
		String base = "http://m.shop.example/app/productInfo/100001/";
		assertEquals(base + "text", shadowOf(web).getLastLoadedUrl());
		detail.findViewById(R.id.tv_tupian).performClick();
		assertEquals(base + "pic", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, detail.findViewById(R.id.tv_tupian).getVisibility());
		detail.findViewById(R.id.tv_wenzi).performClick();
		assertEquals(base + "text", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_tupian).getVisibility());
	}

	@Test
	public void commentPageShowsTheProductsComments() throws Exception {
		GoodsDetailTabActivity shell = shell("100001", null);
		((RadioButton) shell.findViewById(R.id.goods_detail_tab_comment)).setChecked(true);
		WebView web = (WebView) page(shell).findViewById(R.id.goods_detail_webview);
		// The comment page reuses the goods_detail_webview id and loads the comment address with
		// the product code appended.
		assertEquals("http://m.shop.example/app/productComment/100001", shadowOf(web).getLastLoadedUrl());
	}
}
