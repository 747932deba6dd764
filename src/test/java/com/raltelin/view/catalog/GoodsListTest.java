/*
 * Opens GoodsListActivity for category 12 and checks its paging, sorting and row taps. setUp
 * launches the list and waits for the first page, which every test starts from. scrollToEnd calls
 * the list's own scroll listener the way a real scroll would, and sort clicks a sort button, waits
 * for the reload and checks both the first two codes and the button's background. codes and
 * firstTwo read each row's code field, so page contents are compared as space-joined strings.
 */
package com.raltelin.view.catalog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.host.App;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The goods of a category: pages appended on scrolling, three sort toggles, rows open the product. */
@RunWith(RobolectricTestRunner.class)
public class GoodsListTest {

	private GoodsListActivity screen;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		App.freshProcess();
		Intent intent = new Intent(App.context(), GoodsListActivity.class);
		intent.putExtra("code", "12");
		intent.putExtra("name", "家用电器");
		screen = App.launch(GoodsListActivity.class, intent);
		list = (ListView) screen.findViewById(R.id.catalog_goods_list);
		// Tests start only after the first page is in, so they can rely on its ten rows.
		App.waitUntilLoaded(screen);
	}

	@Test
	public void showsTheCategorysNewestGoodsAndARowOpensTheProduct() throws Exception {
		assertEquals("家用电器", ((TextView) screen.findViewById(R.id.title_textview)).getText().toString());
		// A page holds ten rows and the category has thirteen, so the second page adds three.
		assertEquals(10, list.getCount());
		assertEquals("100010 100007", firstTwo());
		assertEquals("家有价: ￥1599.00", App.rowText(list, 0, R.id.product_price));

		// Clicking position 1 starts the shell with that row's code, name and price. The price is
		// passed without the currency text the row displays.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent detail = App.nextStarted();
		assertEquals(GoodsDetailTabActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("100007", detail.getStringExtra("code"));
		assertEquals("便携榨汁杯", detail.getStringExtra("name"));
		assertEquals("129.00", detail.getStringExtra("product_price"));
	}

	@Test
	public void scrollingToTheEndAppendsTheNextPageThenNothingPastTheLast() throws Exception {
		// After the first scroll, the first page must be a prefix of the longer list. A second
		// scroll past the last page must add nothing, and the code set still has 13 entries, so no
		// row is repeated.
		String firstPage = codes();
		scrollToEnd();
		assertEquals(13, list.getCount());
		assertEquals(firstPage, codes().substring(0, firstPage.length()));
		scrollToEnd();
		assertEquals(13, list.getCount());
		assertEquals(13, new HashSet<String>(Arrays.asList(codes().split(" "))).size());
	}

	@Test
	public void eachSortButtonTogglesItsOrderAndArrowAndRestartsFromTheFirstPage() throws Exception {
		scrollToEnd();
		// Each button toggles between two orders. A press after scrolling restarts from page 1
		// with ten rows. Choosing another button returns the previous button's background to
		// normal.
		sort(R.id.search_newgoods_btn, "100010 100007", R.drawable.tab_left_selected_down); // new0: newest first
		assertEquals(10, list.getCount());
		sort(R.id.search_newgoods_btn, "100013 100006", R.drawable.tab_left_selected_up); // new
		sort(R.id.search_price_btn, "100010 100008", R.drawable.tab_middle_selected_down); // price0: dearest first
		assertBackground(R.id.search_newgoods_btn, R.drawable.tab_left_normal);
		sort(R.id.search_price_btn, "100007 100006", R.drawable.tab_middle_selected_up); // price
		sort(R.id.search_sales_btn, "100001 100006", R.drawable.tab_right_selected_down); // sales: best-selling first
		assertBackground(R.id.search_price_btn, R.drawable.tab_middle_normal);
		sort(R.id.search_sales_btn, "100010 100008", R.drawable.tab_right_selected_up); // sales0
	}

	@Test
	public void aSortWithoutNetworkEmptiesTheListAndATapWhereARowWasDoesNotThrow() throws Exception {
		// The row's centre is measured while rows still exist, so the later touch lands where row
		// 1 used to be.
		View row = list.getChildAt(1);
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		for (NetworkInfo network : ((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		// The sort fails for lack of network, shows the toast and empties the list. The tap at the
		// old position must then start nothing and must not throw on the empty list.
		screen.onClick_SortBtnHandler(screen.findViewById(R.id.search_price_btn));
		App.idle(0);
		assertEquals("网络连接不可用, 请检查网络设置！", App.lastToast());

		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		App.idle(1000);
		assertEquals(0, list.getCount());
		assertEquals(0, list.getChildCount());
		assertEquals(null, App.nextStarted());
	}

	@Test
	public void aPageStillLoadingWhenTheSortChangesIsNotAppendedToTheNewOrder() throws Exception {
		// Page 2 is requested without waiting, so that load is still in flight when the sort
		// restarts from page 1. The list must end with exactly ten rows in the new order, not ten
		// plus the late page.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScroll(list, list.getCount() - 1, 1, list.getCount());
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // page 2 of new0 asked for
		sort(R.id.search_newgoods_btn, "100010 100007", R.drawable.tab_left_selected_down); // new0 again, from page 1
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() >= 10;
			}
		});
		assertEquals(10, list.getCount());
		assertEquals("100010 100007", firstTwo());
	}

	private void sort(int button, String firstTwo, int drawable) throws Exception {
		screen.onClick_SortBtnHandler(screen.findViewById(button));
		App.waitUntilLoaded(screen);
		assertEquals(firstTwo, firstTwo());
		assertBackground(button, drawable);
	}

	private void assertBackground(int view, int drawable) {
		// The resource id the background was created from is compared, because each press may
		// install a new drawable object.
		assertEquals(drawable, shadowOf(screen.findViewById(view).getBackground()).getCreatedFromResId());
	}

	/** What the list view reports when the user stops scrolling with the last row in sight. */
	private void scrollToEnd() throws Exception {
		// mOnScrollListener is AbsListView's private field, so the screen's listener is called
		// directly. The calls pass the last row as first visible, one visible row and the total
		// count, then the idle state that makes the screen load the next page.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScroll(list, list.getCount() - 1, 1, list.getCount());
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		App.waitUntilLoaded(screen);
	}

	private String firstTwo() {
		return App.rowText(list, 0, R.id.code) + " " + App.rowText(list, 1, R.id.code);
	}

	private String codes() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			sb.append(i == 0 ? "" : " ").append(App.rowText(list, i, R.id.code));
		}
		return sb.toString();
	}
}
