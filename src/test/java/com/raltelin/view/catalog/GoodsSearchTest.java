/*
 * Opens GoodsSearchActivity, either typed or with the isVoice extra, and checks the results list.
 * open launches a fresh screen and binds list, so every test calls it first. A search is typed
 * into search_et and started with search_btn, and App.waitUntilLoaded then waits for the results.
 * In voice mode the screen asks the recognizer for speech and searches the first phrase it
 * returns.
 */
package com.raltelin.view.catalog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.host.App;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Search by keyword, typed or spoken; rows open the product. */
@RunWith(RobolectricTestRunner.class)
public class GoodsSearchTest {

	private GoodsSearchActivity screen;
	private ListView list;

	@Before
	public void setUp() {
		App.freshProcess();
	}

	private void open(boolean voice) {
		Intent intent = new Intent(App.context(), GoodsSearchActivity.class);
		if (voice) {
			intent.putExtra("isVoice", true);
		}
		screen = App.launch(GoodsSearchActivity.class, intent);
		list = (ListView) screen.findViewById(R.id.goods_searh_list);
	}

	@Test
	public void typedKeywordListsTheMatchesAndARowOpensTheProduct() throws Exception {
		open(false);
		((TextView) screen.findViewById(R.id.search_et)).setText(" 电饭煲 ");
		screen.findViewById(R.id.search_btn).performClick();
		App.waitUntilLoaded(screen);

		assertEquals(1, list.getCount());
		assertEquals("多功能电饭煲 5L", App.rowText(list, 0, R.id.name));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent detail = App.nextStarted();
		assertEquals(GoodsDetailTabActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("100001", detail.getStringExtra("code"));
		assertEquals("多功能电饭煲 5L", detail.getStringExtra("name"));
		assertEquals("399.00", detail.getStringExtra("product_price"));
	}

	@Test
	public void emptyKeywordIsRefusedWithAToast() {
		open(false);
		((TextView) screen.findViewById(R.id.search_et)).setText("  ");
		screen.findViewById(R.id.search_btn).performClick();

		assertEquals("请输入搜索关键字", App.lastToast());
		assertEquals(View.GONE, screen.findViewById(R.id.weview_progressbar_loading).getVisibility());
	}

	@Test
	public void scrollingAsksForTheNextPageSoNothingRepeats() throws Exception {
		open(false);
		((TextView) screen.findViewById(R.id.search_et)).setText("电");
		screen.findViewById(R.id.search_btn).performClick();
		App.waitUntilLoaded(screen);
		assertEquals(5, list.getCount());

		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		// Five results are fewer than a page. Asking for the next page must therefore add nothing,
		// and the count stays five instead of showing the first page twice.
		listener.onScroll(list, 4, 1, 5);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		App.waitUntilLoaded(screen);
		assertEquals(5, list.getCount());
	}

	@Test
	public void aNewSearchDropsTheResultsOfTheOneStillLoading() throws Exception {
		open(false);
		((TextView) screen.findViewById(R.id.search_et)).setText("电");
		// The second search starts before the first finishes. Only its two matches remain, so the
		// first search's results are dropped rather than appended.
		screen.findViewById(R.id.search_btn).performClick();
		((TextView) screen.findViewById(R.id.search_et)).setText("锅");
		screen.findViewById(R.id.search_btn).performClick();
		App.waitUntilLoaded(screen);
		assertEquals(2, list.getCount());
		assertEquals("不粘炒锅 32cm 电压力锅 6L", App.rowText(list, 0, R.id.name) + " " + App.rowText(list, 1, R.id.name));
	}

	@Test
	public void voiceSearchAsksTheRecognizerAndSearchesForWhatItHeard() throws Exception {
		open(true);
		Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());

		Intent heard = new Intent();
		// Two guesses are returned, and only the first, 蓝牙, is put into the box and searched.
		heard.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("蓝牙", "懒鸭")));
		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, heard);
		App.waitUntilLoaded(screen);

		assertEquals("蓝牙", ((TextView) screen.findViewById(R.id.search_et)).getText().toString());
		assertEquals(2, list.getCount());
		assertEquals("蓝牙耳机 便携蓝牙音箱", App.rowText(list, 0, R.id.name) + " " + App.rowText(list, 1, R.id.name));
	}
}
