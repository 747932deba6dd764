package com.raltelin.view.more;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.host.App;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.Utility;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Writing a message (AddMessageActivity) and the user's own messages with their replies (MyMessageActivity). */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	private String mobile;

	@Before
	public void setUp() {
		App.freshProcess();
	}

	private static JSONObject post(String path, String... keysAndValues) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new JSONObject(HttpUtil.doPost("http://m.shop.example" + path, params, "utf-8"));
	}

	/** A new user, logged in, with no messages. */
	private void freshUserLoggedIn() throws Exception {
		mobile = "135" + String.format("%08d", System.nanoTime() % 100000000L);
		post("/sms/registerActive", "mobile", mobile);
		String pw = Utility.MD5("123456");
		post("/appUser/MobileRegister", "mobile", mobile, "vcode", App.smsCode(mobile), "pw", pw, "pw2", pw);
		App.logIn(mobile, "123456");
		while (App.nextStarted() != null) {
		}
	}

	private static ListView shownRows(MyMessageActivity page, final int count) throws Exception {
		final ListView list = (ListView) page.findViewById(R.id.lv_my_message_list);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == count && list.getChildCount() > 0;
			}
		});
		return list;
	}

	/** What the row at position shows: question, answer and answer time. */
	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.message_list_item_ask)).getText() + " / "
				+ ((TextView) row.findViewById(R.id.message_list_item_answer)).getText() + " / "
				+ ((TextView) row.findViewById(R.id.message_list_item_answertime)).getText();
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

	@Test
	public void messageIsPostedToTheBoardAndAnEmptyOneIsRefused() throws Exception {
		freshUserLoggedIn();
		AddMessageActivity form = App.launch(AddMessageActivity.class);
		TextView content = (TextView) form.findViewById(R.id.content);
		TextView phone = (TextView) form.findViewById(R.id.phone);

		phone.setText(mobile);
		form.findViewById(R.id.message_btn).performClick();
		assertEquals("内容和手机没有全部填写!", App.lastToast());

		content.setText("请问什么时候有货？");
		form.findViewById(R.id.message_btn).performClick();
		assertEquals("提交成功，请等待客服回复", App.lastToast());
		assertEquals("", content.getText().toString());
		assertEquals("", phone.getText().toString());

		JSONArray mine = post("/appHome/myBoard", "userid", mobile, "page", "1").getJSONObject("result").getJSONArray("board_arr");
		assertEquals(1, mine.length());
		assertEquals("请问什么时候有货？", mine.getJSONObject(0).getString("thread_contents"));
	}

	@Test
	public void myMessagesListTheUsersPostsNewestFirstAndScrollingToTheEndLoadsTheNextPage() throws Exception {
		freshUserLoggedIn();
		for (int i = 1; i <= 11; i++) {
			post("/appHome/boardWrite", "userid", mobile, "thread_contents", "留言" + i, "phone_mob", mobile);
		}
		MyMessageActivity page = App.launch(MyMessageActivity.class);
		ListView list = shownRows(page, 10);
		assertEquals("留言11 / 暂无回复 / 客服", row(list, 0));
		assertEquals("留言2 / 暂无回复 / 客服", row(list, 9));

		drag(list, 3000);
		shownRows(page, 11);
		assertEquals("留言1 / 暂无回复 / 客服", row(list, 10));
	}

	@Test
	public void aRepliedMessageShowsTheReplyAndItsTime() throws Exception {
		App.logIn("13800138000", "123456");
		JSONArray mine = post("/appHome/myBoard", "userid", "13800138000", "page", "1").getJSONObject("result").getJSONArray("board_arr");
		ListView list = shownRows(App.launch(MyMessageActivity.class), mine.length());
		for (int i = 0; i < mine.length(); i++) {
			JSONObject m = mine.getJSONObject(i);
			if (!m.isNull("thread_reply_contents")) {
				assertEquals(m.getString("thread_contents") + " / " + m.getString("thread_reply_contents") + " / "
						+ m.getString("when_replied"), row(list, i));
				return;
			}
		}
		throw new AssertionError("no replied message of 13800138000");
	}
}
