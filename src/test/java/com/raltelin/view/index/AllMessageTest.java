/*
 * Each test starts from a fresh process, seeds the board through App.post, launches
 * IndexAllMessageActivity and waits on the list's adapter until the expected rows appear. One new
 * user writes twelve posts that share a token built from their mobile number, then one newer post
 * without it. Because of that token, a keyword search matches only this test's posts, so the
 * asserted order and page sizes do not depend on anything else on the board. The last test checks
 * that the add button refuses a guest and opens AddMessageActivity once someone is logged in.
 */
package com.raltelin.view.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.host.App;
import com.raltelin.view.more.AddMessageActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Everyone's messages (IndexAllMessageActivity): paged, filtered by the keyword box, and the way to a new message. */
@RunWith(RobolectricTestRunner.class)
public class AllMessageTest {

	/**
	 * Set by boardWithTwelvePostsAndOneMore, so a test must call it before reading mobile or
	 * token.
	 */
	private String mobile;
	private String token;

	@Before
	public void setUp() {
		App.freshProcess();
	}

	/** A new user who writes twelve posts carrying a word of their own, then one without it. */
	private void boardWithTwelvePostsAndOneMore() throws Exception {
		mobile = App.newUser("123456");
		// Prefixing the user's own mobile gives a keyword that no other post on the board carries,
		// so only posts 1 to 12 of this user match it.
		token = "K" + mobile;
		for (int i = 1; i <= 12; i++) {
			App.post("/appHome/boardWrite", "userid", mobile, "thread_contents", token + " 第" + i + "条", "phone_mob", mobile);
		}
		// This post is written last, so it is the newest and heads the unfiltered list, which
		// keywordIsSentOnlyWhenTheBoxHoldsOne relies on; it lacks the token, so searches never
		// return it.
		App.post("/appHome/boardWrite", "userid", mobile, "thread_contents", "其他 " + mobile, "phone_mob", mobile);
	}

	private static void waitForRows(final ListView list, final int count) throws Exception {
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getCount alone counts adapter rows; also requiring getChildCount above zero
				// waits until at least one row view is laid out before rows are read.
				return list.getCount() == count && list.getChildCount() > 0;
			}
		});
	}

	private static void search(IndexAllMessageActivity board, String keyword) {
		((TextView) board.findViewById(R.id.search_et)).setText(keyword);
		board.findViewById(R.id.search_btn).performClick();
	}

	@Test
	public void keywordListsMatchingPostsNewestFirstAndScrollingToTheEndLoadsTheNextPage() throws Exception {
		boardWithTwelvePostsAndOneMore();
		// Called first with its result ignored, so the assertion after launch sees only the
		// requests made by the launch itself.
		App.requests("");
		IndexAllMessageActivity board = App.launch(IndexAllMessageActivity.class);
		ListView list = (ListView) board.findViewById(R.id.index_all_message_list);
		waitForRows(list, 10);
		// Exactly one board request is expected while the first page loads, so a duplicate load
		// would fail here.
		assertEquals("[https://m.shopping.example/appHome/board]", App.requests("/appHome/")); // it carries the user id

		search(board, token);
		App.dragUp(list, 300); // the user scrolls while the search is under way
		waitForRows(list, 10);
		// Results come newest first, ten to a page: row 0 is post 12 and row 9 is post 12 - 9 = 3.
		assertEquals(token + " 第12条", App.rowText(list, 0, R.id.message_list_item_ask));
		assertEquals(token + " 第3条", App.rowText(list, 9, R.id.message_list_item_ask));
		TextView answer = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.message_list_item_answer);
		assertEquals("暂无回复", answer.getText().toString());

		// A long drag reaches the list's end, which loads page two with posts 2 and 1, giving 12
		// rows rather than 13 because the thirteenth post lacks the token.
		App.dragUp(list, 3000);
		waitForRows(list, 12);
		assertEquals(token + " 第1条", App.rowText(list, 11, R.id.message_list_item_ask));
	}

	@Test
	public void aSearchShowsOnlyItsOwnRowsWhenAnEarlierSearchAnswersAfterIt() throws Exception {
		boardWithTwelvePostsAndOneMore();
		IndexAllMessageActivity board = App.launch(IndexAllMessageActivity.class);
		ListView list = (ListView) board.findViewById(R.id.index_all_message_list);
		waitForRows(list, 10);

		search(board, ""); // its answer is handled only after the next search has emptied the list
		search(board, token);
		// Waits for at least ten rather than exactly ten, because a stale page appended late would
		// push the count above ten and must be caught by the exact check below.
		App.waitFor(() -> list.getCount() >= 10);
		// until no thread runs the board's requests, so every page asked for has been handed over
		App.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().startsWith(IndexAllMessageActivity.class.getName() + "$")));
		// Runs whatever is still queued on the main looper, so a late answer from the earlier
		// search is applied before the count is checked.
		App.idle(0);
		// Exactly ten rows, headed by the token's newest post, shows that the empty search's
		// answer was not added to the keyword search's list.
		assertEquals(10, list.getCount());
		assertEquals(token + " 第12条", App.rowText(list, 0, R.id.message_list_item_ask));
		assertEquals(token + " 第3条", App.rowText(list, 9, R.id.message_list_item_ask));
	}

	@Test
	public void keywordIsSentOnlyWhenTheBoxHoldsOne() throws Exception {
		boardWithTwelvePostsAndOneMore();
		IndexAllMessageActivity board = App.launch(IndexAllMessageActivity.class);
		ListView list = (ListView) board.findViewById(R.id.index_all_message_list);
		waitForRows(list, 10);
		// Without a keyword the newest post, the one without the token, comes first.
		assertEquals("其他 " + mobile, App.rowText(list, 0, R.id.message_list_item_ask));

		search(board, token);
		waitForRows(list, 10);
		assertEquals(token + " 第12条", App.rowText(list, 0, R.id.message_list_item_ask));

		search(board, "");
		// The count is ten both before and after clearing the box, so the wait also checks the
		// first row's text to know that the unfiltered answer has arrived.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 10 && App.rowText(list, 0, R.id.message_list_item_ask).startsWith("其他");
			}
		});
	}

	@Test
	public void addButtonOpensTheMessageFormOnlyForALoggedInUser() throws Exception {
		IndexAllMessageActivity board = App.launch(IndexAllMessageActivity.class);
		// After freshProcess nobody is logged in, so the button only shows a toast and starts no
		// screen.
		board.findViewById(R.id.btn_add_message).performClick();
		assertEquals("请您先登陆！", App.lastToast());
		assertNull(App.nextStarted());

		App.logIn("13800138000", "123456");
		// Drains every intent started during login, so the nextStarted call after the tap returns
		// only the one the button starts.
		while (App.nextStarted() != null) {
		}
		board = App.launch(IndexAllMessageActivity.class);
		board.findViewById(R.id.btn_add_message).performClick();
		assertEquals(AddMessageActivity.class.getName(), App.nextStarted().getComponent().getClassName());
	}
}
