/*
 * Test helpers that launch and follow activities under Robolectric, run the main looper and worker
 * threads until a condition holds, and read texts, toasts and list rows off the screen. A
 * ProxySelector installed at class load logs every URL the app connects to, for all threads and
 * for the main thread, and the two lists are drained by mainThreadRequests and requests. The
 * helpers also register accounts on the store directly, reading SMS codes from its log, and change
 * the system proxy ports and the default time zone for tests that need a failing network or a set
 * time of day.
 */
package com.raltelin.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltelin.application.Constans;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.Utility;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.raltelin.R;
import com.raltelin.view.account.LoginActivity;
import com.raltelin.view.more.MyListItem;

/** Starts activities as Android would, and reads what they show, for the tests and StartApp. */
public final class App {

	/** The clock reading behind the last mobile freshMobile gave out. */
	private static long lastMobile;

	/** The URLs the app asked for on the main thread; a worker's requests are not listed. */
	private static final List<String> mainThreadRequests = Collections.synchronizedList(new ArrayList<String>());

	/** The URLs the app asked for, on any thread. */
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	static {
		// Every HttpURLConnection asks the default ProxySelector on the thread that connects.
		final ProxySelector proxies = ProxySelector.getDefault();
		// Wraps the previous default selector: it only records the URI and returns the same
		// proxies, so connections behave as before.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				requests.add(uri.toString());
				// A URL lands in both lists only when the connecting thread is the one the main
				// Looper runs on.
				if (Looper.getMainLooper().isCurrentThread()) {
					mainThreadRequests.add(uri.toString());
				}
				return proxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				proxies.connectFailed(uri, address, e);
			}
		});
	}

	private App() {
	}

	/** Moves the app's HTTP and HTTPS proxies to a closed port, so that every request fails until storeBack. */
	public static void storeOut() {
		// The current ports are saved in store.http and store.https first, so they must be set; a
		// second storeOut in a row would save 1 over them, and storeBack would then restore 1.
		System.setProperty("store.http", System.getProperty("http.proxyPort"));
		System.setProperty("store.https", System.getProperty("https.proxyPort"));
		System.setProperty("http.proxyPort", "1");
		System.setProperty("https.proxyPort", "1");
	}

	/** Points the app's proxies at the store again after storeOut. */
	public static void storeBack() {
		System.setProperty("http.proxyPort", System.getProperty("store.http"));
		System.setProperty("https.proxyPort", System.getProperty("store.https"));
	}

	/** The URLs requested on the main thread since the last call, which forgets them. */
	public static String mainThreadRequests() {
		return takeAll(mainThreadRequests).toString();
	}

	/** The URLs with the given part requested on any thread since the last call, which forgets them all. */
	public static String requests(String part) {
		List<String> urls = new ArrayList<String>();
		// Everything recorded is cleared, including URLs without the part, so a later call sees
		// only newer requests.
		for (String url : takeAll(requests)) {
			if (url.contains(part)) {
				urls.add(url);
			}
		}
		return urls.toString();
	}

	private static List<String> takeAll(List<String> urls) {
		// Copy and clear happen under the list's own lock, which add also takes, so a URL added
		// meanwhile lands either in this copy or in the list and is never lost.
		synchronized (urls) {
			List<String> all = new ArrayList<String>(urls);
			urls.clear();
			return all;
		}
	}

	public static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return context().getSharedPreferences(Constans.sharedPreferenceName, Context.MODE_PRIVATE);
	}

	/** A new process: logged out, nothing counted. */
	public static void freshProcess() {
		// Only the static login and cart fields are reset; the preferences file keeps whatever was
		// stored.
		Constans.isLogin = false;
		Constans.userId = "";
		Constans.userMd5Pwd = "";
		Constans.userGrade = "";
		Constans.cart_count = 0;
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start, post-create, resume and becoming visible
		// before it is returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(context(), cls));
	}

	/** The next activity some screen started, or null. */
	public static Intent nextStarted() {
		// Each call removes the intent it returns, so the next call yields the one started after
		// it.
		return shadowOf(context()).getNextStartedActivity();
	}

	/** The next activity some screen started, which must be the given screen. */
	public static Intent opened(Class<?> screen) {
		Intent intent = nextStarted();
		// Throws NullPointerException rather than failing the assertion when nothing was started.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs the main looper's tasks that fall due within the given time. */
	public static void idle(long millis) {
		// Moves the looper's clock forward by the given time and runs the tasks that fall due; 0
		// runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets worker threads and the main looper run until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Each of up to 500 rounds sleeps 20 ms of real time for worker threads and then runs 100
		// ms of looper time, so the wait gives up after about 10 s real and 50 s of looper time.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(20);
			idle(100);
		}
		// One last check after the loop, so a condition that turns true in the final round still
		// passes.
		if (!condition.call()) {
			throw new AssertionError("timed out waiting");
		}
	}

	/** The text of the latest toast: Utility.showToast's custom view, or a plain one. */
	public static String lastToast() {
		android.widget.Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		// Utility.showToast puts its text in a view with id toast_message; a toast without one
		// falls back to Robolectric's recorded text.
		TextView custom = toast.getView() == null ? null : (TextView) toast.getView().findViewById(R.id.toast_message);
		return custom != null ? custom.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** The code the store stand-in sent to a mobile: it prints each one, as no SMS goes out. */
	public static String smsCode(String mobile) throws Exception {
		String code = null;
		// The log is read in full on every call and must already exist, or readAllLines throws.
		List<String> lines = Files.readAllLines(Paths.get("target/store-server.log"), StandardCharsets.UTF_8);
		for (String line : lines) {
			if (line.startsWith("SMS code for " + mobile + ": ")) {
				// The last matching line wins, so a mobile sent two codes gets the newer one; the
				// code is whatever follows the line's last space.
				code = line.substring(line.lastIndexOf(' ') + 1);
			}
		}
		return code;
	}

	/** Posts a form to the store (http://m.shop.example + path) through HttpUtil.doPost; returns its JSON answer. */
	public static JSONObject post(String path, String... keysAndValues) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		// Arguments are taken as key, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException at the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new JSONObject(HttpUtil.doPost("http://m.shop.example" + path, params, "utf-8"));
	}

	/** A mobile number no other call gave out, of the form the app accepts (^1[358][0-9]{9}$): 135 and the clock. */
	public static synchronized String freshMobile() {
		// Each call takes the clock or one past the last value, whichever is larger, so two calls
		// in the same millisecond still differ.
		lastMobile = Math.max(lastMobile + 1, System.currentTimeMillis());
		// Only the last eight digits are used: a reading ending in 67890123 gives 13567890123, and
		// a number can come back only after the reading has moved on by 100000000.
		return "135" + String.format("%08d", lastMobile % 100000000L);
	}

	/** A new account on a fresh mobile, registered on the store as RegisterActivity does it; returns the mobile. */
	public static String newUser(String password) throws Exception {
		String mobile = freshMobile();
		post("/sms/registerActive", "mobile", mobile);
		// The password goes out as its MD5 hash in both pw and pw2, so the two always match.
		String pw = Utility.MD5(password);
		// smsCode runs only after registerActive has asked the store to send a code to this
		// mobile.
		assertEquals("true", post("/appUser/MobileRegister", "mobile", mobile, "vcode", smsCode(mobile), "pw", pw, "pw2", pw)
				.getString("success"));
		return mobile;
	}

	/** A new account (newUser), logged in, with the screens the login opened dropped; returns its mobile. */
	public static String newUserLoggedIn(String password) throws Exception {
		String mobile = newUser(password);
		logIn(mobile, password);
		// Drains every intent the login started, so a test's first nextStarted sees only what it
		// opened itself.
		while (nextStarted() != null) {
		}
		return mobile;
	}

	/** Logs in through the login screen, as a user would, and waits until the screen has shown its toast and closed. */
	public static void logIn(String userId, String password) throws Exception {
		final LoginActivity login = launch(LoginActivity.class);
		((TextView) login.findViewById(R.id.login_edit_account)).setText(userId);
		((TextView) login.findViewById(R.id.login_edit_pwd)).setText(password);
		login.onClick_Login(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
	}

	/** Clicks and lets the screen's threads run until it shows a toast; returns the toast's text. */
	public static String clickForToast(View v) throws Exception {
		// Counted before the click, so a toast shown earlier cannot end the wait.
		final int toasts = ShadowToast.shownToastCount();
		v.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts;
			}
		});
		return lastToast();
	}

	/** Lets the screen's worker run until its loading bar (weview_progressbar_loading) is gone. */
	public static void waitUntilLoaded(Activity screen) throws Exception {
		final View bar = screen.findViewById(R.id.weview_progressbar_loading);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bar.getVisibility() == View.GONE;
			}
		});
	}

	/** The text of a TextView under a view. */
	public static String text(View under, int id) {
		return ((TextView) under.findViewById(id)).getText().toString();
	}

	/** The text of a TextView on a screen. */
	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Types into a text box on a screen. */
	public static void set(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** The region names a spinner offers, in order, space-separated. */
	public static String names(Spinner spinner) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			// Every adapter item must be a MyListItem, or the cast throws ClassCastException.
			sb.append(((MyListItem) spinner.getAdapter().getItem(i)).getName()).append(' ');
		}
		return sb.toString().trim();
	}

	/** The text of a TextView in the row the list's adapter makes for a position. */
	public static String rowText(ListView list, int position, int id) {
		// A null convertView makes the adapter build a new row, so this works even for rows not on
		// screen.
		return text(list.getAdapter().getView(position, null, list), id);
	}

	/** A finger drawn up the list by dy pixels, slowly enough to stop where it is let go. */
	public static void dragUp(ListView list, int dy) {
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		float y = list.getHeight() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 100 ms apart spread the drag over a second; with dy 300 the finger climbs
			// 30 px per step from 10 px above the bottom edge.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - dy * i / 10f, 0));
		}
		// The lift comes a second after the last move and at the same spot, so the list sees no
		// speed left to fling with.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - dy, 0));
	}

	/** Makes the local clock read the given time of day now, through the default time zone; tests restore the zone. */
	public static void clockAt(int hour, int minute, int second, int milli) {
		long day = 24 * 3600 * 1000L;
		// The offset is the target time of day minus now, folded into one day: for 01:00:00.000
		// when UTC reads 23:00, 3600000 - 82800000 folds to 7200000, which is +2 h.
		long offset = Math.floorMod(((hour * 60L + minute) * 60 + second) * 1000 + milli - System.currentTimeMillis(), day);
		// Offsets over half a day are made negative, giving a zone between -12 h and +12 h; the
		// setting is global and outlasts the test.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Test"));
	}

	/** Follows the started intent into its activity. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Intent intent) throws ClassNotFoundException {
		// The intent must name its component; one resolved only by action throws
		// NullPointerException here.
		return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** The texts of the shown TextViews (buttons included) under a view, in layout order. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		// trim removes only the final space, so the output ends with a bar: texts "A" and "B" give
		// "A | B |".
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		// An INVISIBLE or GONE view hides its whole subtree, so none of its children are read.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
