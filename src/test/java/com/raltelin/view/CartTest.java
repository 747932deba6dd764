/*
 * Tests the cart screen against the store. Each test creates a new user and adds cart lines
 * through the store's cartAdd call, then logs in and opens the cart. The cart is opened either as
 * tab 3 of HomeTabHostActivity, reached through the local activity manager, or launched on its
 * own. rows() waits until the list shows the expected number of lines before any row is touched.
 * The tests cover line text, total, tab badge, check boxes, quantity and edit, deletion through a
 * confirm dialog that restarts the tab host, and an empty cart.
 */
package com.raltelin.view;

import static com.raltelin.host.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.host.App;
import com.raltelin.view.shoppingcart.ShoppingCartSettleActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cart tab: its lines, total and badge, the check boxes, quantity, delete and settle. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

	private String user;

	@Before
	public void setUp() throws Exception {
		App.freshProcess();
		// A fresh account per test, with password 123456, so no cart ever holds lines left by
		// another test.
		user = App.newUser("123456");
	}

	@Test
	public void cartTabShowsTheLinesTotalAndBadgeAndSettlesTheCheckedOnes() throws Exception {
		String rice = add("100001", "10000101");
		add("100002", "10000201");
		// Lines are added on the store before login, so the cart loads them from the server when
		// it is shown.
		App.logIn(user, "123456");

		HomeTabHostActivity home = openCartTab();
		HomeShoppingCartActivity cart = (HomeShoppingCartActivity) home.getLocalActivityManager().getCurrentActivity();
		ListView list = rows(cart, 2);

		String first = App.texts(list.getChildAt(0));
		assertTrue(first, first.contains("多功能电饭煲 5L | 家有价: ￥399.00 | 积分: 399 | 款式/颜色: 白色"));
		assertTrue(first, first.contains(" | 1 | "));
		assertTrue(App.texts(list.getChildAt(1)).contains("不粘炒锅 32cm"));
		// Lines start checked, so the total is both lines: 399.00 + 199.00 = 598.00.
		assertEquals("￥598.00", text(cart, R.id.tv_total_price));
		// The badge on tab 3 counts the cart's lines, here 2.
		assertEquals("2", text(home.getTabHost().getTabWidget().getChildTabViewAt(3), R.id.pop_textview1));

		list.getChildAt(1).findViewById(R.id.cb_goods).performClick();
		// With the second line unchecked only 399 remains, shown without the currency sign or
		// decimals.
		assertEquals("399", text(cart, R.id.tv_total_price));

		cart.findViewById(R.id.btn_settlement).performClick();
		Intent settle = App.nextStarted();
		assertEquals(ShoppingCartSettleActivity.class.getName(), settle.getComponent().getClassName());
		// buy_products holds each checked line's cart_id preceded by a comma, so a single line
		// gives "," followed by its id.
		assertEquals("," + rice, settle.getStringExtra("buy_products"));
	}

	@Test
	public void plusEditAndDeleteChangeTheLinesAndDeleteLowersTheBadge() throws Exception {
		add("100001", "10000101");
		add("100002", "10000201");
		App.logIn(user, "123456");
		HomeShoppingCartActivity cart = (HomeShoppingCartActivity) openCartTab().getLocalActivityManager().getCurrentActivity();
		ListView list = rows(cart, 2);

		View line = list.getChildAt(0);
		line.findViewById(R.id.btn_add).performClick();
		line.findViewById(R.id.btn_sub).performClick();
		line.findViewById(R.id.btn_sub).performClick();
		// Add, subtract, subtract goes 1 → 2 → 1 → 1, because the count never drops below 1.
		assertEquals("1", text(line, R.id.count_et));
		line.findViewById(R.id.btn_add).performClick();
		// Reads the record of requests made on the main thread, so the check after the edit sees
		// only what the edit sent.
		App.mainThreadRequests();
		assertEquals("修改成功", App.clickForToast(line.findViewById(R.id.btn_edit)));
		assertEquals("[]", App.mainThreadRequests()); // the change goes out from a worker
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "￥997.00".equals(text(cart, R.id.tv_total_price));
			}
		});
		App.idle(0);
		// The line's count field must match the quantity saved.
		assertEquals("2", text(list.getChildAt(0), R.id.count_et));
		list.getChildAt(1).findViewById(R.id.cb_goods).performClick();
		// Unchecking the second line leaves 2 × 399 = 798.
		assertEquals("798", text(cart, R.id.tv_total_price));

		list.getChildAt(1).findViewById(R.id.btn_del).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除成功", App.clickForToast(ask.getButton(DialogInterface.BUTTON_POSITIVE)));
		assertEquals("[]", App.mainThreadRequests()); // and so does the deletion
		// One line is left, so the shared cart count goes from 2 to 1.
		assertEquals(1, Constans.cart_count);
		Intent again = App.nextStarted();
		// Deleting restarts the tab host with the cart tab chosen. follow launches it so the new
		// badge and the reloaded list can be checked.
		assertEquals("3", again.getStringExtra("selTabIndex"));
		HomeTabHostActivity home = App.follow(again);
		assertEquals("1", text(home.getTabHost().getTabWidget().getChildTabViewAt(3), R.id.pop_textview1));
		HomeShoppingCartActivity shown = (HomeShoppingCartActivity) home.getLocalActivityManager().getCurrentActivity();
		assertTrue(App.texts(rows(shown, 1)).contains("款式/颜色: 白色"));
	}

	@Test
	public void emptyCartShowsItsEmptyViewAndSettlingNoChosenLineIsRefused() throws Exception {
		App.logIn(user, "123456");
		// Launched on its own rather than as a tab, the cart shows its empty view once loading
		// finishes, and the full-cart view stays gone.
		final HomeShoppingCartActivity empty = App.launch(HomeShoppingCartActivity.class);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return empty.findViewById(R.id.rl_empty_cart).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, empty.findViewById(R.id.ll_full_cart).getVisibility());

		add("100002", "10000201");
		HomeShoppingCartActivity cart = App.launch(HomeShoppingCartActivity.class);
		// The only line starts checked, so this click unchecks it and leaves settle with nothing
		// chosen.
		rows(cart, 1).getChildAt(0).findViewById(R.id.cb_goods).performClick();
		cart.findViewById(R.id.btn_settlement).performClick();
		assertEquals("购物车为空, 请添加商品!", App.lastToast());
		assertNull(App.nextStarted());

		// Continue buying always returns to the tab host.
		cart.findViewById(R.id.btn_continuebuy).performClick();
		assertEquals(HomeTabHostActivity.class.getName(), App.nextStarted().getComponent().getClassName());
	}

	// ---- helpers ----

	private static HomeTabHostActivity openCartTab() {
		Intent intent = new Intent(App.context(), HomeTabHostActivity.class);
		// The tab index is passed as a string extra. The assert below proves the host selected tab
		// 3.
		intent.putExtra("selTabIndex", "3");
		HomeTabHostActivity home = App.launch(HomeTabHostActivity.class, intent);
		assertEquals(3, home.getTabHost().getCurrentTab());
		return home;
	}

	/** The cart's list once it shows n lines. */
	private static ListView rows(final HomeShoppingCartActivity cart, final int n) throws Exception {
		final ListView list = (ListView) cart.findViewById(R.id.shopping_cart_listview);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// All three must hold together: the data is loaded, the rows are laid out, and the
				// full-cart view is shown.
				return list.getAdapter().getCount() == n && list.getChildCount() == n
						&& cart.findViewById(R.id.ll_full_cart).getVisibility() == View.VISIBLE;
			}
		});
		return list;
	}

	/** Puts one of a product's specs into the user's cart on the store; returns the line's cart_id. */
	private String add(String product, String spec) throws Exception {
		// The quantity is always 1. The returned cart_id is what settle later lists in
		// buy_products.
		return App.post("/appOrder/cartAdd", "userid", user, "product_sku", product, "spec_id", spec, "qty", "1").getString("cart_id");
	}
}
