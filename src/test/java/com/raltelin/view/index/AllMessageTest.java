package com.raltelin.view.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.host.App;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.more.AddMessageActivity;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Everyone's messages (IndexAllMessageActivity): paged, filtered by the keyword box, and the way to a new message. */
@RunWith(RobolectricTestRunner.class)
public class AllMessageTest {

	private String mobile;
	private String token;

	@Before
	public void setUp() {
		App.freshProcess();
	}

	private static String post(String path, String... keysAndValues) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return HttpUtil.doPost("http://m.shop.example" + path, params, "utf-8");
	}

	/** A new user who writes twelve posts carrying a word of their own, then one without it. */
	private void boardWithTwelvePostsAndOneMore() throws Exception {
		mobile = "139" + String.format("%08d", System.nanoTime() % 100000000L);
		post("/sms/registerActive", "mobile", mobile);
		String pw = Utility.MD5("123456");
		post("/appUser/MobileRegister", "mobile", mobile, "vcode", App.smsCode(mobile), "pw", pw, "pw2", pw);
		token = "K" + mobile;
		for (int i = 1; i <= 12; i++) {
			post("/appHome/boardWrite", "userid", mobile, "thread_contents", token + " 第" + i + "条", "phone_mob", mobile);
		}
		post("/appHome/boardWrite", "userid", mobile, "thread_contents", "其他 " + mobile, "phone_mob", mobile);
	}

	private static String ask(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.message_list_item_ask)).getText().toString();
	}

	private static void waitForRows(final ListView list, final int count) throws Exception {
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == count && list.getChildCount() > 0;
			}
		});
	}

	/** A finger drawn up the list by dy pixels, slowly enough to stop where it is let go. */
	private static void drag(ListView list, int dy) {
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		float y = list.getHeight() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - dy * i / 10f, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - dy, 0));
	}

	private static void search(IndexAllMessageActivity board, String keyword) {
		((TextView) board.findViewById(R.id.search_et)).setText(keyword);
		board.findViewById(R.id.search_btn).performClick();
	}

	@Test
	public void keywordListsMatchingPostsNewestFirstAndScrollingToTheEndLoadsTheNextPage() throws Exception {
		boardWithTwelvePostsAndOneMore();
		IndexAllMessageActivity board = App.launch(IndexAllMessageActivity.class);
		ListView list = (ListView) board.findViewById(R.id.index_all_message_list);
		waitForRows(list, 10);

		search(board, token);
		drag(list, 300); // the user scrolls while the search is under way
		waitForRows(list, 10);
		assertEquals(token + " 第12条", ask(list, 0));
		assertEquals(token + " 第3条", ask(list, 9));
		TextView answer = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.message_list_item_answer);
		assertEquals("暂无回复", answer.getText().toString());

		drag(list, 3000);
		waitForRows(list, 12);
		assertEquals(token + " 第1条", ask(list, 11));
	}

	@Test
	public void keywordIsSentOnlyWhenTheBoxHoldsOne() throws Exception {
		boardWithTwelvePostsAndOneMore();
		IndexAllMessageActivity board = App.launch(IndexAllMessageActivity.class);
		ListView list = (ListView) board.findViewById(R.id.index_all_message_list);
		waitForRows(list, 10);
		assertEquals("其他 " + mobile, ask(list, 0));

		search(board, token);
		waitForRows(list, 10);
		assertEquals(token + " 第12条", ask(list, 0));

		search(board, "");
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 10 && ask(list, 0).startsWith("其他");
			}
		});
	}

	@Test
	public void addButtonOpensTheMessageFormOnlyForALoggedInUser() throws Exception {
		IndexAllMessageActivity board = App.launch(IndexAllMessageActivity.class);
		board.findViewById(R.id.btn_add_message).performClick();
		assertEquals("请您先登陆！", App.lastToast());
		assertNull(App.nextStarted());

		App.logIn("13800138000", "123456");
		while (App.nextStarted() != null) {
		}
		board = App.launch(IndexAllMessageActivity.class);
		board.findViewById(R.id.btn_add_message).performClick();
		assertEquals(AddMessageActivity.class.getName(), App.nextStarted().getComponent().getClassName());
	}
}
