/*
 * Exercises the checkout screen from cart lines through to a placed order, mostly with lines and
 * addresses created by direct store calls. setUp gives each test a fresh process, a new user and
 * one saved address with phone and zipcode filled in. settle launches checkout with a buy_products
 * extra, and loaded, details and addressRows block until each screen's background load has shown.
 * orderCount pages through the store's order list so that refused confirms can be shown to have
 * added nothing.
 */
package com.raltelin.view.shoppingcart;

import static com.raltelin.host.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.host.App;
import com.raltelin.view.HomeShoppingCartActivity;
import com.raltelin.view.catalog.GoodsProductActivity;
import com.raltelin.view.more.AddressListActivity;
import com.raltelin.view.more.MyOrderActivity;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Checkout: the chosen lines, address, balances and payment box, confirm, and the order it makes. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

	/**
	 * New user from setUp; it owns the address added there and every cart line added by the tests.
	 */
	private String user;

	@Before
	public void setUp() throws Exception {
		App.freshProcess();
		user = App.newUser("123456");
		address("张三", "北京市 北京市 东城区", "东长安街1号", "010-65001234", "100010");
	}

	@Test
	public void checkingOutTheChosenLinesMakesAnOrderShownInItsDetailsAndTheListAndLeavesTheRest() throws Exception {
		App.logIn(user, "123456");
		// Two products are added through their pages, and the second add's cart intent is followed
		// so the cart opens holding both.
		addThroughProductPage("100006");
		HomeShoppingCartActivity cart = App.follow(addThroughProductPage("100002"));
		final ListView lines = (ListView) cart.findViewById(R.id.shopping_cart_listview);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lines.getChildCount() == 2;
			}
		});
		// Only one of the two lines is ticked; checkout must show just that line, and the other
		// must stay in the cart.
		lines.getChildAt(0).findViewById(R.id.cb_goods).performClick();
		cart.findViewById(R.id.btn_settlement).performClick();

		ShoppingCartSettleActivity settle = loaded(App.<ShoppingCartSettleActivity>follow(App.nextStarted()));
		// The single ticked line costs 199.00 with no freight.
		assertEquals("￥199.00", text(settle, R.id.settlement_money));
		assertEquals("￥0.00", text(settle, R.id.settlement_freight));
		assertEquals("收  货  人: 张三", text(settle, R.id.settlement_username));
		assertEquals("收货地址: 北京市 北京市 东城区东长安街1号", text(settle, R.id.settlement_address));
		assertEquals("会员账户支付", text(settle, R.id.Payment_member));
		String shown = App.texts(settle.findViewById(R.id.shopping_cart_listview));
		assertTrue(shown, shown.contains("不粘炒锅 32cm | 家有价: ￥199.00 | 积分: 199 | 款式/颜色: 32cm | 数量: 1"));
		assertTrue(shown, !shown.contains("陶瓷刀具六件套"));

		((CheckBox) settle.findViewById(R.id.cb_member)).setChecked(true);
		// Both request records are read once before the click, so the checks after it cover only
		// what confirm sends.
		App.mainThreadRequests();
		App.requests("");
		assertEquals("订单提交成功", App.clickForToast(settle.findViewById(R.id.bt_settle)));
		assertEquals("[]", App.mainThreadRequests()); // the order goes out from a worker, not the UI thread
		// the address, phone and amounts go out over TLS
		assertEquals("[https://m.shop.example/appOrder/confirm, https://m.shop.example/appOrder/cartSize]", App.requests("/appOrder/"));
		// The cart size fetched after confirm leaves just the unticked line.
		assertEquals(1, Constans.cart_count);
		Intent next = App.nextStarted();
		String orderId = next.getStringExtra("order_id");
		// A successful confirm opens the order details with the new order id.
		OrderDetailsActivity details = details(App.<OrderDetailsActivity>follow(next));
		assertEquals(orderId, text(details, R.id.order_id));
		assertEquals("待付款", text(details, R.id.order_state));
		assertEquals("张三", text(details, R.id.consignee));
		assertEquals("北京市 北京市 东城区 东长安街1号", text(details, R.id.address));
		assertEquals("100010", text(details, R.id.zipcode));
		assertEquals("010-65001234", text(details, R.id.tel));
		assertEquals("199.00", text(details, R.id.order_amount));
		assertEquals("产品名:不粘炒锅 32cm | 价格: ￥199.00 | 款式/颜色: 32cm | 数量: 1 |",
				App.texts(details.findViewById(R.id.order_list)));

		final MyOrderActivity orders = App.launch(MyOrderActivity.class);
		final ListView list = (ListView) orders.findViewById(R.id.lv_my_order_list);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 1;
			}
		});
		String row = App.texts(list);
		// The new order leads the list row, with its id and the pending-payment state, and the row
		// ends with the product name.
		assertTrue(row, row.startsWith("订单号： | " + orderId + " | 订单状态： | 待付款 | ") && row.endsWith("商品： | 不粘炒锅 32cm |"));

		// A fresh cart screen shows only the line that was not ticked.
		final HomeShoppingCartActivity after = App.launch(HomeShoppingCartActivity.class);
		final ListView left = (ListView) after.findViewById(R.id.shopping_cart_listview);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return after.findViewById(R.id.ll_full_cart).getVisibility() == View.VISIBLE && left.getChildCount() > 0;
			}
		});
		assertEquals(1, left.getChildCount());
		assertTrue(App.texts(left).contains("陶瓷刀具六件套"));
	}

	@Test
	public void confirmIsRefusedWithoutThePaymentBoxAndBeyondEachBalance() throws Exception {
		App.logIn(user, "123456");
		// buy_products holds each cart id preceded by a comma; here there is one id.
		ShoppingCartSettleActivity settle = settle("," + add(user, "100002", "10000201"));
		// A new user has no points, stored value or deposit, shown as 0, 0.00 and 0.00.
		assertEquals("0", text(settle, R.id.ed_jifen));
		assertEquals("0.00", text(settle, R.id.ed_chuzhijin));
		assertEquals("0.00", text(settle, R.id.ed_zancunkuan));

		// Confirm is refused before any payment box is ticked.
		settle.findViewById(R.id.bt_settle).performClick();
		assertEquals("请选择支付方式!", App.lastToast());
		((CheckBox) settle.findViewById(R.id.cb_member)).setChecked(true);
		int[][] boxes = { { R.id.cb_jifen, R.id.ed_jifen }, { R.id.cb_chuzhijin, R.id.ed_chuzhijin },
				{ R.id.cb_zancunkuan, R.id.ed_zancunkuan } };
		String[] refusals = { "超出可用积分范围!", "超出可用储值金范围!", "超出可用暂存款范围!" };
		// For each balance in turn, asking for 0.01 against a zero balance gives that balance's
		// own toast and resets the field to the amount available. The box is then cleared so the
		// next case tests a single balance.
		for (int i = 0; i < boxes.length; i++) {
			CheckBox box = (CheckBox) settle.findViewById(boxes[i][0]);
			TextView amount = (TextView) settle.findViewById(boxes[i][1]);
			String available = amount.getText().toString();
			box.setChecked(true);
			amount.setText("0.01");
			settle.onClick_SettleConfirm(null);
			assertEquals(refusals[i], App.lastToast());
			assertEquals(available, amount.getText().toString());
			box.setChecked(false);
		}
		CheckBox points = (CheckBox) settle.findViewById(R.id.cb_jifen);
		points.setChecked(true);
		// A lone dot is not a number and gets the wrong-amount toast.
		App.set(settle, R.id.ed_jifen, ".");
		settle.onClick_SettleConfirm(null);
		assertEquals("请输入正确的金额!", App.lastToast());
		points.setChecked(false);
		assertNull(App.nextStarted());
		// After all these refusals no screen has started and the user has no orders.
		assertEquals(0, orderCount(user));
	}

	@Test
	public void aResumedCheckoutReloadsItsLinesWhileItsListLooksAtNoneOfThem() throws Exception {
		App.logIn(user, "123456");
		Intent intent = new Intent(App.context(), ShoppingCartSettleActivity.class);
		intent.putExtra("buy_products", "," + add(user, "100002", "10000201"));
		// The controller is kept so that the same screen can be paused and resumed.
		ActivityController<ShoppingCartSettleActivity> screen = Robolectric.buildActivity(ShoppingCartSettleActivity.class, intent).setup();
		ListView list = (ListView) loaded(screen.get()).findViewById(R.id.shopping_cart_listview);
		assertEquals(1, list.getCount());

		screen.pause().resume();
		// while the worker fills the new lines, the list must not hold an adapter whose count it was not told of
		assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == list.getCount());
		// Waits for the reload to finish; the list then shows the one line again.
		loaded(screen.get());
		assertEquals(1, list.getCount());
		assertTrue(App.texts(list).contains("不粘炒锅 32cm"));
	}

	@Test
	public void anAddressChosenInTheListComesBackWithItsEmptyFieldsAsNullAndIsOrderedTo() throws Exception {
		// A second address with empty phone and zipcode; it becomes row 1 in the list.
		address("王五", "上海市 上海市 浦东新区", "世纪大道100号", "", "");
		App.logIn(user, "123456");
		String line = add(user, "100002", "10000201");
		ShoppingCartSettleActivity settle = settle("," + line);
		settle.findViewById(R.id.rl_putong_address).performClick();
		Intent open = App.nextStarted();
		// The list is told it was opened from checkout, and that makes a row tap return to
		// checkout.
		assertEquals("ShoppingCartSettleActivity", open.getStringExtra("from"));

		AddressListActivity addresses = App.follow(open);
		ListView list = addressRows(addresses);
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent back = App.nextStarted();
		assertEquals(line, back.getStringExtra("buy_products"));
		// address_info joins the chosen address with #: a leading 1, the consignee, the user's
		// mobile, the region, the street, then phone and zipcode, whose empty values come back as
		// the text null.
		assertEquals("1#王五#" + user + "#上海市 上海市 浦东新区#世纪大道100号#null#null", back.getStringExtra("address_info"));

		settle = loaded(App.<ShoppingCartSettleActivity>follow(back));
		assertEquals("收  货  人: 王五", text(settle, R.id.settlement_username));
		assertEquals("收货地址: 上海市 上海市 浦东新区世纪大道100号", text(settle, R.id.settlement_address));
		assertTrue(App.texts(settle.findViewById(R.id.shopping_cart_listview)).contains("不粘炒锅 32cm"));
		((CheckBox) settle.findViewById(R.id.cb_member)).setChecked(true);
		// The toast is not checked here; the details opened next show the address chosen from the
		// list.
		App.clickForToast(settle.findViewById(R.id.bt_settle));
		OrderDetailsActivity details = details(App.<OrderDetailsActivity>follow(App.nextStarted()));
		assertEquals("王五", text(details, R.id.consignee));
		assertEquals("上海市 上海市 浦东新区 世纪大道100号", text(details, R.id.address));
	}

	@Test
	public void aTapInTheAddressListOpenedFromTheMemberCentreReturnsNothing() throws Exception {
		App.logIn(user, "123456");
		Intent edit = new Intent(App.context(), AddressListActivity.class);
		// isEdit is passed as the string "true"; with it, tapping a row starts nothing.
		edit.putExtra("isEdit", "true");
		AddressListActivity addresses = App.launch(AddressListActivity.class, edit);
		ListView list = addressRows(addresses);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertNull(App.nextStarted());
	}

	@Test
	public void internalPurchaseShowsItsAddressSpinnerAndIsRefusedWithoutEnoughFunds() throws Exception {
		// This user already exists on the store and keeps its cart between runs, so its earlier
		// quantity for the product and spec is read and restored in finally.
		String insider = "13900139000";
		int before = orderCount(insider);
		// Stays "0" when the user had no such line before.
		String qtyBefore = "0";
		JSONArray had = App.post("/appOrder/cart", "userid", insider).getJSONObject("result").getJSONArray("products");
		for (int i = 0; i < had.length(); i++) {
			if (had.getJSONObject(i).getString("product_id").equals("100001") && had.getJSONObject(i).getString("product_spec").equals("白色")) {
				qtyBefore = had.getJSONObject(i).getString("quantity");
			}
		}
		String line = add(insider, "100001", "10000101");
		try {
			App.logIn(insider, "123456");
			ShoppingCartSettleActivity settle = settle("," + line);
			// This user gets a pickup spinner in place of the normal address block.
			assertEquals(View.VISIBLE, settle.findViewById(R.id.rl_neigou_address).getVisibility());
			assertEquals(View.GONE, settle.findViewById(R.id.rl_putong_address).getVisibility());
			Spinner pickup = (Spinner) settle.findViewById(R.id.spinner_neigou_address);
			assertEquals(2, pickup.getAdapter().getCount());
			assertTrue(App.texts(pickup).contains("内购提货点"));

			((CheckBox) settle.findViewById(R.id.cb_member)).setChecked(true);
			settle.onClick_SettleConfirm(null);
			// With member payment ticked and no balance to cover the sum, confirm is refused and
			// no order is added.
			assertEquals("储值金+暂存款的金额不够, 请去网站支付!", App.lastToast());
			assertNull(App.nextStarted());
			assertEquals(before, orderCount(insider));
		} finally {
			// Puts the line back to the quantity read before the add.
			App.post("/appOrder/cartChange", "userid", insider, "cart_id", line, "qty", qtyBefore);
		}
	}

	// ---- helpers ----

	/** Adds one of a product through its page's cart button; returns what that button opened. */
	private static Intent addThroughProductPage(String code) throws Exception {
		Intent intent = new Intent(App.context(), GoodsProductActivity.class);
		intent.putExtra("code", code);
		final GoodsProductActivity page = App.launch(GoodsProductActivity.class, intent);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The price text gains a decimal point once the product has loaded; the cart
				// button is pressed only after that.
				return text(page, R.id.goods_price_textview).contains(".");
			}
		});
		assertEquals("已加入购物车", App.clickForToast(page.findViewById(R.id.btn_add_shoppingcart)));
		Intent cart = App.nextStarted();
		assertEquals(HomeShoppingCartActivity.class.getName(), cart.getComponent().getClassName());
		return cart;
	}

	private static ShoppingCartSettleActivity settle(String buyProducts) throws Exception {
		Intent intent = new Intent(App.context(), ShoppingCartSettleActivity.class);
		intent.putExtra("buy_products", buyProducts);
		return loaded(App.launch(ShoppingCartSettleActivity.class, intent));
	}

	/** The checkout once its sum is shown. */
	private static ShoppingCartSettleActivity loaded(final ShoppingCartSettleActivity settle) throws Exception {
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for both the shown sum and the hidden progress bar, then calls App.idle(0)
				// before handing the screen back.
				return text(settle, R.id.settlement_money).startsWith("￥")
						&& settle.findViewById(R.id.myprogressBar1).getVisibility() == View.GONE;
			}
		});
		App.idle(0);
		return settle;
	}

	private static OrderDetailsActivity details(final OrderDetailsActivity details) throws Exception {
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(details, R.id.order_id).length() > 0;
			}
		});
		App.idle(0);
		return details;
	}

	private static ListView addressRows(AddressListActivity addresses) throws Exception {
		final ListView list = (ListView) addresses.findViewById(R.id.lv_tv_hot_recent_list);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until every adapter row has a child view and there is at least one, so
				// getChildAt with a row position finds that row.
				return list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount()
						&& list.getChildCount() > 0;
			}
		});
		return list;
	}

	private static int orderCount(String userid) throws Exception {
		int count = 0;
		// Pages from 1 until one comes back empty; pages of 10, then 1, then 0 give a count of 11.
		for (int page = 1;; page++) {
			int n = App.post("/appHome/order", "userid", userid, "page", String.valueOf(page)).getJSONObject("result")
					.getJSONArray("orders").length();
			if (n == 0) {
				return count;
			}
			count += n;
		}
	}

	private static String add(String userid, String product, String spec) throws Exception {
		return App.post("/appOrder/cartAdd", "userid", userid, "product_sku", product, "spec_id", spec, "qty", "1").getString("cart_id");
	}

	private void address(String consignee, String region, String street, String tel, String zipcode) throws Exception {
		// The store reports success as the string "true".
		assertEquals("true", App.post("/appHome/addressAdd", "userid", user, "consignee", consignee, "region_id", "1",
				"region_name", region, "region_address", street, "phone_mob", user, "phone_tel", tel, "zipcode", zipcode)
				.getString("success"));
	}
}
