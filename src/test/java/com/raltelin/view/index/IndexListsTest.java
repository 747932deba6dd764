/*
 * Each test launches one of the home's product list screens and compares what its adapter shows
 * with what the store returns when the test queries the same address itself through
 * HttpUtil.doPost. The expected order therefore comes from the server at run time and is not
 * written into the test. shows waits until the adapter's product codes equal the server's codes in
 * the same order, then checks the first row's name and price text. tapOpensItsProduct clicks a row
 * and checks that GoodsDetailTabActivity starts with that row's code and name. The new-products
 * test with the store unreachable checks the toast and the empty image.
 */
package com.raltelin.view.index;

import static com.raltelin.host.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.raltelin.R;
import com.raltelin.host.App;
import com.raltelin.util.HttpUtil;
import com.raltelin.view.catalog.GoodsDetailTabActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home's product lists (hot sales, new products, an event's products), reached by an intent to them. */
@RunWith(RobolectricTestRunner.class)
public class IndexListsTest {

	@Before
	public void setUp() {
		App.freshProcess();
	}

	/**
	 * Builds each row through the adapter rather than reading child views, so every row counts,
	 * not only the rows on screen; a missing adapter gives an empty list, which never equals the
	 * server's codes.
	 */
	private static List<String> shownCodes(ListView list) {
		List<String> codes = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			codes.add(text(adapter.getView(i, null, list), R.id.code));
		}
		return codes;
	}

	/** Waits until the list shows the server's answer at url, in its order; returns the codes. */
	private static List<String> shows(ListView list, String url) throws Exception {
		JSONArray result = new JSONObject(HttpUtil.doPost(url, new HashMap<String, String>(), "utf-8")).getJSONArray("result");
		List<String> codes = new ArrayList<String>();
		for (int i = 0; i < result.length(); i++) {
			codes.add(result.getJSONObject(i).getString("code"));
		}
		// At least two codes are required, so an equal order is a real ordering check and position
		// 1 exists for tapOpensItsProduct.
		assertTrue(codes.size() > 1);
		// List.equals compares element by element, so the list must show the same products in the
		// same order.
		App.waitFor(() -> codes.equals(shownCodes(list)));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(result.getJSONObject(0).getString("name"), text(row, R.id.name));
		// The price row is a fixed label followed by the server's product_price exactly as sent.
		assertEquals("家有价: ￥" + result.getJSONObject(0).getString("product_price"), text(row, R.id.product_price));
		return codes;
	}

	private static void tapOpensItsProduct(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// The row's position is passed as both position and id.
		list.performItemClick(row, position, position);
		Intent product = App.nextStarted();
		assertEquals(GoodsDetailTabActivity.class.getName(), product.getComponent().getClassName());
		assertEquals(text(row, R.id.code), product.getStringExtra("code"));
		assertEquals(text(row, R.id.name), product.getStringExtra("name"));
	}

	@Test
	public void hotSaleListsBySalesCountThenAmountEachTapTogglingTheOrder() throws Exception {
		String count = "http://www.shop.example/client-indexHotProduct.html";
		String amount = "http://m.shop.example/app/hotProduct/0/sales_amount";
		IndexHotSaleActivity screen = App.launch(IndexHotSaleActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.index_hotsale_list);
		// The screen first shows the sales-count list at the address with the "0" suffix.
		List<String> countDown = shows(list, count + "0");
		// Tapping the count button again switches to the address without the suffix, and
		// assertNotEquals checks that the order really changes.
		screen.findViewById(R.id.btn_sale_count).performClick();
		assertNotEquals(countDown, shows(list, count));
		screen.findViewById(R.id.btn_sale_count).performClick();
		shows(list, count + "0");
		// Switching to the amount button first shows the address without the suffix; a second tap
		// switches to the "0" suffix, whose order must differ.
		screen.findViewById(R.id.btn_sale_amount).performClick();
		List<String> amountUp = shows(list, amount);
		screen.findViewById(R.id.btn_sale_amount).performClick();
		assertNotEquals(amountUp, shows(list, amount + "0"));
		tapOpensItsProduct(list, 1);
	}

	@Test
	public void newSaleListsNewProducts() throws Exception {
		IndexNewSaleActivity screen = App.launch(IndexNewSaleActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.index_newsale_list);
		shows(list, "http://m.shop.example/app/newProduct");
		tapOpensItsProduct(list, 1);
	}

	@Test
	public void newSaleSaysSoWhenTheStoreCannotBeReached() throws Exception {
		// storeBack is called in finally, so the store is reachable again even if launching or
		// waiting fails.
		App.storeOut();
		IndexNewSaleActivity screen;
		try {
			screen = App.launch(IndexNewSaleActivity.class);
			// Waits until the screen has finished loading before the toast and the empty image are
			// read.
			App.waitUntilLoaded(screen);
		} finally {
			App.storeBack();
		}
		assertEquals("网络连接不可用, 请检查网络设置！", App.lastToast());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_empty_img).getVisibility());
	}

	@Test
	public void guideListsTheProductsOfItsEvent() throws Exception {
		// The event_id extra chooses the event; the expected list is read from the address ending
		// in that same id.
		Intent intent = new Intent(App.context(), IndexGuideActivity.class).putExtra("event_id", "2");
		IndexGuideActivity screen = App.launch(IndexGuideActivity.class, intent);
		ListView list = (ListView) screen.findViewById(R.id.index_guide_list);
		shows(list, "http://m.shopping.example/app/eventProduct/2");
		tapOpensItsProduct(list, 1);
	}
}
