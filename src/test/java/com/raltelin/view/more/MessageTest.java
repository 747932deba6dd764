/*
 * The form test logs in a new user, checks that a message without content is refused, then checks
 * that a complete one is accepted, clears both fields and appears in the store's own board for
 * that user. The list tests launch MyMessageActivity, wait for an exact row count and read each
 * row as question, answer and answer time through row. Paging is ten posts a page, newest first,
 * and dragging to the end loads the next page. The reply test relies on the fixed account having
 * at least one replied message in the store.
 */
package com.raltelin.view.more;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.host.App;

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

	private static ListView shownRows(MyMessageActivity page, final int count) throws Exception {
		final ListView list = (ListView) page.findViewById(R.id.lv_my_message_list);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the exact count and at least one laid-out row, so the rows are read
				// only after that page has been shown.
				return list.getCount() == count && list.getChildCount() > 0;
			}
		});
		return list;
	}

	/** What the row at position shows: question, answer and answer time. */
	private static String row(ListView list, int position) {
		// Builds the row through the adapter, so rows not on screen can be read as well.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.message_list_item_ask)).getText() + " / "
				+ ((TextView) row.findViewById(R.id.message_list_item_answer)).getText() + " / "
				+ ((TextView) row.findViewById(R.id.message_list_item_answertime)).getText();
	}

	@Test
	public void messageIsPostedToTheBoardAndAnEmptyOneIsRefused() throws Exception {
		mobile = App.newUserLoggedIn("123456");
		AddMessageActivity form = App.launch(AddMessageActivity.class);
		TextView content = (TextView) form.findViewById(R.id.content);
		TextView phone = (TextView) form.findViewById(R.id.phone);

		phone.setText(mobile);
		// Only the phone is filled, so the empty content is refused with a toast.
		form.findViewById(R.id.message_btn).performClick();
		assertEquals("内容和手机没有全部填写!", App.lastToast());

		content.setText("请问什么时候有货？");
		// Clears the main-thread record, so the empty result after the click means posting made no
		// request there.
		App.mainThreadRequests();
		assertEquals("提交成功，请等待客服回复", App.clickForToast(form.findViewById(R.id.message_btn)));
		assertEquals("[]", App.mainThreadRequests());
		assertEquals("", content.getText().toString());
		assertEquals("", phone.getText().toString());

		// The user's first page must hold exactly the one message just posted.
		JSONArray mine = App.post("/appHome/myBoard", "userid", mobile, "page", "1").getJSONObject("result").getJSONArray("board_arr");
		assertEquals(1, mine.length());
		assertEquals("请问什么时候有货？", mine.getJSONObject(0).getString("thread_contents"));
	}

	@Test
	public void myMessagesListTheUsersPostsNewestFirstAndScrollingToTheEndLoadsTheNextPage() throws Exception {
		mobile = App.newUserLoggedIn("123456");
		for (int i = 1; i <= 11; i++) {
			App.post("/appHome/boardWrite", "userid", mobile, "thread_contents", "留言" + i, "phone_mob", mobile);
		}
		MyMessageActivity page = App.launch(MyMessageActivity.class);
		ListView list = shownRows(page, 10);
		// Eleven posts, newest first: row 0 is post 11 and row 9 is post 11 - 9 = 2; an unreplied
		// row shows the placeholder answer and a fixed label in the time field.
		assertEquals("留言11 / 暂无回复 / 客服", row(list, 0));
		assertEquals("留言2 / 暂无回复 / 客服", row(list, 9));

		// Dragging to the end loads page two, which holds only post 1, at row 10.
		App.dragUp(list, 3000);
		shownRows(page, 11);
		assertEquals("留言1 / 暂无回复 / 客服", row(list, 10));
	}

	@Test
	public void aRepliedMessageShowsTheReplyAndItsTime() throws Exception {
		App.logIn("13800138000", "123456");
		JSONArray mine = App.post("/appHome/myBoard", "userid", "13800138000", "page", "1").getJSONObject("result").getJSONArray("board_arr");
		// The list must show the whole first page that the store returned, in the same order.
		ListView list = shownRows(App.launch(MyMessageActivity.class), mine.length());
		for (int i = 0; i < mine.length(); i++) {
			JSONObject m = mine.getJSONObject(i);
			if (!m.isNull("thread_reply_contents")) {
				assertEquals(m.getString("thread_contents") + " / " + m.getString("thread_reply_contents") + " / "
						+ m.getString("when_replied"), row(list, i));
				// Checking the first replied message is enough; the test fails only if the first
				// page has no replied message.
				return;
			}
		}
		throw new AssertionError("no replied message of 13800138000");
	}
}
