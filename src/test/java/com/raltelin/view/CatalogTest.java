/*
 * Launches the catalog screen and waits until the left list shows four top-level categories, with
 * the first chosen so the right list shows its two sub-categories. click() builds a row from the
 * adapter and performs the item click. The second test makes an AsyncTask's background work run on
 * the calling thread, leaving its result queued for the main thread. It checks that a tap on the
 * right list before that result arrives opens the row actually shown.
 */
package com.raltelin.view;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.raltelin.R;
import com.raltelin.host.App;
import com.raltelin.view.catalog.GoodsListActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The catalog tab: top-level categories on the left, the chosen one's sub-categories on the right. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	@Before
	public void setUp() {
		App.freshProcess();
	}

	@Test
	public void leftRowsFromXmlPickTheRightListAndARightRowOpensItsGoods() throws Exception {
		HomeCatalogActivity catalog = App.launch(HomeCatalogActivity.class);
		final ListView left = (ListView) catalog.findViewById(R.id.goods_catalog_list_1);
		final ListView right = (ListView) catalog.findViewById(R.id.goods_catalog_list_2);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The loaded state: four top-level rows, and the first one's two sub-categories on
				// the right.
				return left.getAdapter() != null && left.getCount() == 4 && right.getCount() == 2;
			}
		});
		assertEquals("家用电器", App.rowText(left, 0, R.id.tv_catalog1));
		assertEquals("厨房电器", App.rowText(right, 0, R.id.tv_catalog2));

		click(left, 2); // 服饰鞋包
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "女装".equals(App.rowText(right, 0, R.id.tv_catalog2));
			}
		});
		assertEquals("鞋靴", App.rowText(right, 1, R.id.tv_catalog2));

		// Row 1 of the new right list opens the goods list with that sub-category's code and name.
		click(right, 1);
		Intent goods = App.nextStarted();
		assertEquals(GoodsListActivity.class.getName(), goods.getComponent().getClassName());
		assertEquals("1402", goods.getStringExtra("code"));
		assertEquals("鞋靴", goods.getStringExtra("name"));
	}

	@Test
	public void aRightRowTappedBeforeTheNewSubCategoriesAreShownOpensTheRowShown() throws Exception {
		HomeCatalogActivity catalog = App.launch(HomeCatalogActivity.class);
		final ListView left = (ListView) catalog.findViewById(R.id.goods_catalog_list_1);
		final ListView right = (ListView) catalog.findViewById(R.id.goods_catalog_list_2);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return left.getAdapter() != null && left.getCount() == 4 && right.getCount() == 2;
			}
		});
		// the request is answered at once; its result waits for the main thread
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				task.run();
			}
		});
		click(left, 2); // 服饰鞋包
		// The right list still shows the first category's rows because the new result has not been
		// delivered. Tapping row 1 must open that row's code, not one from the new category.
		assertEquals("生活电器", App.text(right.getChildAt(1), R.id.tv_catalog2));
		right.performItemClick(right.getChildAt(1), 1, 1);
		assertEquals("1202", App.nextStarted().getStringExtra("code"));
	}

	private static void click(ListView list, int position) {
		// The row view comes from the adapter rather than from the list's laid-out children, so
		// any position can be clicked. The position is passed as both the position and the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
