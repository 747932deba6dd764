/*
 * Launches the TV tab and checks its three banners and their dots. A banner tap must open the
 * product detail on its video tab, and the gallery must advance by itself and move the current
 * dot. It then builds each of the six list rows from the adapter, checks the row's title, and
 * checks the screen that row opens.
 */
package com.raltelin.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.raltelin.R;
import com.raltelin.host.App;
import com.raltelin.view.catalog.GoodsDetailTabActivity;
import com.raltelin.view.tv.TVAllProductActivity;
import com.raltelin.view.tv.TVGuideActivity;
import com.raltelin.view.tv.TVHotProductRecentActivity;
import com.raltelin.view.tv.TVHotProductYesterdayActivity;
import com.raltelin.view.tv.TVNewProductActivity;
import com.raltelin.view.tv.TVWonderfulShowActivity;
import com.raltelin.view.ui.TVGuideGallery;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The TV tab: the banners from the store, and the list of TV screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTVTest {

	@Before
	public void setUp() {
		App.freshProcess();
	}

	private static int dot(HomeTVActivity tv, int i) {
		View dot = ((LinearLayout) tv.findViewById(R.id.gallery_point_linear)).getChildAt(i);
		// Returns the drawable resource the dot's background was made from, so the current dot is
		// told apart by R.drawable.feature_point_cur.
		return shadowOf(dot.getBackground()).getCreatedFromResId();
	}

	@Test
	public void bannersOpenTheirProductOnTheVideoTabAndAdvanceOnTheirOwn() throws Exception {
		final HomeTVActivity tv = App.launch(HomeTVActivity.class);
		final TVGuideGallery banners = (TVGuideGallery) tv.findViewById(R.id.image_wall_gallery);
		// Checked with no wait, so the three banners and their dots must be in place as soon as
		// launch returns.
		assertEquals(3, banners.getCount());
		assertEquals(3, ((LinearLayout) tv.findViewById(R.id.gallery_point_linear)).getChildCount());
		assertEquals(R.drawable.feature_point_cur, dot(tv, 0));

		banners.performItemClick(banners.getSelectedView(), 0, 0);
		Intent detail = App.nextStarted();
		assertEquals(GoodsDetailTabActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("100001", detail.getStringExtra("code"));
		// showtab "video" asks the detail screen to open on its video tab.
		assertEquals("video", detail.getStringExtra("showtab"));

		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return banners.getSelectedItemPosition() == 1;
			}
		});
		// After the automatic step, the first dot goes back to the plain drawable and the second
		// becomes current.
		assertEquals(R.drawable.feature_point, dot(tv, 0));
		assertEquals(R.drawable.feature_point_cur, dot(tv, 1));
	}

	@Test
	public void listOpensTheTVScreens() {
		HomeTVActivity tv = App.launch(HomeTVActivity.class);
		ListView screens = (ListView) tv.findViewById(R.id.hometvlist);
		Class<?>[] opens = { TVWonderfulShowActivity.class, TVGuideActivity.class, TVHotProductYesterdayActivity.class,
				TVHotProductRecentActivity.class, TVNewProductActivity.class, TVAllProductActivity.class };
		String[] titles = { "精彩视频秀", "电视节目表", "昨日热播商品", "近期热播商品", "新上架电视商品", "全部电视商品" };
		assertEquals(opens.length, screens.getCount());
		for (int i = 0; i < opens.length; i++) {
			// Each row is built from the adapter, so every row can be checked whether or not it is
			// laid out. A row's texts end with " |" after its title.
			View row = screens.getAdapter().getView(i, null, screens);
			assertEquals(titles[i] + " |", App.texts(row));
			screens.performItemClick(row, i, i);
			assertEquals(opens[i].getName(), App.nextStarted().getComponent().getClassName());
		}
	}
}
