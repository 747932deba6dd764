package com.raltelin.view;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.raltelin.R;
import com.raltelin.host.App;
import com.raltelin.view.catalog.GoodsListActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

		click(right, 1);
		Intent goods = App.nextStarted();
		assertEquals(GoodsListActivity.class.getName(), goods.getComponent().getClassName());
		assertEquals("1402", goods.getStringExtra("code"));
		assertEquals("鞋靴", goods.getStringExtra("name"));
	}

	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
