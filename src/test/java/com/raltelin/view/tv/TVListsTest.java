/*
 * Robolectric tests for the five TV product list screens. Each screen is launched and polled until
 * its worker has put rows in the list, then a row is tapped and the started intent is checked. The
 * all-products screen is also driven through paging: the first page gives 10 rows and reaching the
 * end adds page 2 for 15. Two of those tests follow its edge cases: a repeated stop at the end
 * while page 2 is loading, and a page that failed and must load at the next stop.
 */
package com.raltelin.view.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.host.App;
import com.raltelin.view.catalog.GoodsDetailTabActivity;
import com.raltelin.view.catalog.GoodsVideoActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The TV product lists, each filled from the store and opening its product. */
@RunWith(RobolectricTestRunner.class)
public class TVListsTest {

	@Before
	public void setUp() {
		App.freshProcess();
	}

	/** Opens a list screen and lets its worker fill the list. */
	private static ListView filled(Class<? extends Activity> screen, int listId) throws Exception {
		Activity activity = App.launch(screen);
		// It is final because the anonymous Callable reads it.
		final ListView list = (ListView) activity.findViewById(listId);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() > 0;
			}
		});
		return list;
	}

	private static String code(View row) {
		return ((TextView) row.findViewById(R.id.code)).getText().toString();
	}

	/** Taps the second row and checks the product it opens. */
	private static void opensItsProduct(ListView list) {
		// Child index 1 is list position 1 only while the list sits at the top, which holds right
		// after filling. That is why the position passed below is also 1.
		View row = list.getChildAt(1);
		list.performItemClick(row, 1, 1);
		Intent detail = App.nextStarted();
		assertEquals(GoodsDetailTabActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(code(row), detail.getStringExtra("code"));
		assertEquals(((TextView) row.findViewById(R.id.name)).getText().toString(), detail.getStringExtra("name"));
		assertEquals("video", detail.getStringExtra("showtab"));
	}

	@Test
	public void listsOpenTheirProductsOnTheVideoTab() throws Exception {
		// Pairs of screen class and the id of its list, cast back to their types at the call.
		Object[][] screens = { { TVHotProductRecentActivity.class, R.id.lv_tv_hot_recent_list },
				{ TVHotProductYesterdayActivity.class, R.id.lv_tv_hot_yesterday_list },
				{ TVNewProductActivity.class, R.id.lv_tv_new_list }, { TVAllProductActivity.class, R.id.lv_tv_all_list },
				{ TVWonderfulShowActivity.class, R.id.lv_tv_worderful_show_list } };
		for (Object[] screen : screens) {
			@SuppressWarnings("unchecked")
			ListView list = filled((Class<? extends Activity>) screen[0], (Integer) screen[1]);
			// At least two rows are needed, since the second one is tapped.
			assertTrue(screen[0] + " rows", list.getCount() > 1);
			opensItsProduct(list);
		}
	}

	@Test
	public void showVideoButtonOpensTheVideo() throws Exception {
		ListView shows = filled(TVWonderfulShowActivity.class, R.id.lv_tv_worderful_show_list);
		View row = shows.getChildAt(1);
		// The row's video button opens the video screen for the row's code, not the detail screen.
		row.findViewById(R.id.vedio_btn).performClick();
		Intent video = App.nextStarted();
		assertEquals(GoodsVideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(code(row), video.getStringExtra("code"));
	}

	@Test
	public void allTVProductsLoadTheNextPageWhenScrolledToTheEnd() throws Exception {
		final ListView all = filled(TVAllProductActivity.class, R.id.lv_tv_all_list);
		// The first page holds 10 rows. Reaching the last row loads page 2, which adds five more.
		assertEquals(10, all.getCount());
		all.smoothScrollToPosition(all.getCount() - 1);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return all.getCount() > 10;
			}
		});
		assertEquals(15, all.getCount());
	}

	@Test
	public void allTVProductsAskOnceForAPageStillLoadingWhenStoppedAtTheEndAgain() throws Exception {
		final ListView all = filled(TVAllProductActivity.class, R.id.lv_tv_all_list);
		App.requests("");
		OnScrollListener scrolls = shadowOf(all).getOnScrollListener();
		// Reports the last of 10 rows as visible (first 5, five shown), then two stops at the end
		// with a touch between them. The second stop comes while page 2 may still be loading, and
		// the request log must then hold a single request for page 2.
		scrolls.onScroll(all, 5, 5, 10);
		scrolls.onScrollStateChanged(all, OnScrollListener.SCROLL_STATE_IDLE);
		scrolls.onScrollStateChanged(all, OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		scrolls.onScrollStateChanged(all, OnScrollListener.SCROLL_STATE_IDLE);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return all.getCount() > 10;
			}
		});
		assertEquals(15, all.getCount());
		assertEquals("[https://m.shop.example/app/tvAllProduct/2]", App.requests("/app/tvAllProduct/"));
	}

	@Test
	public void allTVProductsPageThatFailedIsToldAndLoadedAtTheNextStopAtTheEnd() throws Exception {
		final ListView all = filled(TVAllProductActivity.class, R.id.lv_tv_all_list);
		// Count of toasts so far; waiting for it to grow catches the failure message of the page-2
		// load.
		final int toasts = ShadowToast.shownToastCount();
		App.storeOut(); // the store is unreachable for page 2
		try {
			all.smoothScrollToPosition(all.getCount() - 1);
			App.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.shownToastCount() > toasts;
				}
			});
		} finally {
			App.storeBack();
		}
		assertEquals("网络连接不可用, 请检查网络设置！", App.lastToast());
		// The list is scrolled back to the top and then to the end again. The page that failed
		// must be requested at this next stop at the end, giving 15 rows.
		all.smoothScrollToPosition(0);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return all.getFirstVisiblePosition() == 0;
			}
		});
		all.smoothScrollToPosition(all.getCount() - 1);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return all.getCount() > 10;
			}
		});
		assertEquals(15, all.getCount());
	}
}
