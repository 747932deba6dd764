/*
 * Drives the order list screen against the store reached through the App harness. Each test starts
 * from a fresh process and a new user with a known password, and logs in before launching the
 * list. The first test creates an address and eleven orders through direct store calls. It then
 * checks that the first page of ten rows comes newest first, that scrolling to the end brings the
 * eleventh, and that tapping a row opens the details screen. The second test checks the empty view
 * for a user without orders. The rows helper polls the adapter count, because rows arrive from
 * background loads.
 */
package com.raltelin.view.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.host.App;
import com.raltelin.view.shoppingcart.OrderDetailsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My orders: the user's orders newest first, a page more on scrolling to the end, a row opens its details. */
@RunWith(RobolectricTestRunner.class)
public class MyOrderTest {

	/**
	 * Id returned by App.newUser in setUp; it is both the userid in every store call and the login
	 * name.
	 */
	private String user;

	@Before
	public void setUp() throws Exception {
		App.freshProcess();
		user = App.newUser("123456");
	}

	@Test
	public void ordersShowNewestFirstLoadTheNextPageAtTheEndAndOpenTheirDetails() throws Exception {
		App.post("/appHome/addressAdd", "userid", user, "consignee", "张三", "region_id", "1", "region_name", "北京市 北京市",
				"region_address", "东长安街1号", "phone_mob", user, "phone_tel", "", "zipcode", "");
		List<String> made = new ArrayList<String>();
		// Each pass adds one cart line and confirms only that line, so made holds order ids oldest
		// first: made.get(0) is the first order and made.get(10) the newest.
		for (int i = 0; i < 11; i++) {
			String line = App.post("/appOrder/cartAdd", "userid", user, "product_sku", "100002", "spec_id", "10000201", "qty", "1")
					.getString("cart_id");
			made.add(App.post("/appOrder/confirm", "userid", user, "buy_products", line, "consignee", "张三", "region_name",
					"北京市 北京市", "region_address", "东长安街1号").getString("result"));
		}
		App.logIn(user, "123456");

		MyOrderActivity orders = App.launch(MyOrderActivity.class);
		final ListView list = (ListView) orders.findViewById(R.id.lv_my_order_list);
		// The first page holds ten rows, made.get(10) at row 0 down to made.get(1) at row 9, and
		// the oldest order waits for the next page.
		rows(list, 10);
		assertEquals(made.get(10), App.rowText(list, 0, R.id.order_id));
		assertEquals(made.get(1), App.rowText(list, 9, R.id.order_id));

		// Scrolling to the last row requests the next page, which adds the one remaining order as
		// row 10.
		list.smoothScrollToPosition(9);
		rows(list, 11);
		assertEquals(made.get(0), App.rowText(list, 10, R.id.order_id));

		// The click passes the first visible child together with its adapter position, so the
		// expected id is read from that same position.
		list.performItemClick(list.getChildAt(0), list.getFirstVisiblePosition(), 0);
		Intent open = App.nextStarted();
		String shown = App.rowText(list, list.getFirstVisiblePosition(), R.id.order_id);
		assertEquals(shown, open.getStringExtra("order_id"));
		final OrderDetailsActivity details = App.follow(open);
		// The details screen fills its fields after its own load, so the id text is polled until
		// it is non-empty before comparing.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) details.findViewById(R.id.order_id)).getText().length() > 0;
			}
		});
		assertEquals(shown, ((TextView) details.findViewById(R.id.order_id)).getText().toString());
		assertEquals("张三", ((TextView) details.findViewById(R.id.consignee)).getText().toString());
	}

	@Test
	public void aUserWithoutOrdersSeesTheEmptyView() throws Exception {
		App.logIn(user, "123456");
		final MyOrderActivity orders = App.launch(MyOrderActivity.class);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return orders.findViewById(R.id.activity_empty_img).getVisibility() == View.VISIBLE;
			}
		});
		// The adapter is present but holds zero rows.
		assertEquals(0, ((ListView) orders.findViewById(R.id.lv_my_order_list)).getAdapter().getCount());
	}

	// ---- helpers ----

	private static void rows(final ListView list, final int n) throws Exception {
		// Waits for an exact count, so a count that overshoots n never satisfies the condition.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == n;
			}
		});
	}
}
