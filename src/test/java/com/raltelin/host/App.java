package com.raltelin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltelin.application.Constans;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.raltelin.R;
import com.raltelin.view.account.LoginActivity;

/** Starts activities as Android would, and reads what they show, for the tests and StartApp. */
public final class App {

	private App() {
	}

	public static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return context().getSharedPreferences(Constans.sharedPreferenceName, Context.MODE_PRIVATE);
	}

	/** A new process: logged out, nothing counted. */
	public static void freshProcess() {
		Constans.isLogin = false;
		Constans.userId = "";
		Constans.userMd5Pwd = "";
		Constans.userGrade = "";
		Constans.cart_count = 0;
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(context(), cls));
	}

	/** The next activity some screen started, or null. */
	public static Intent nextStarted() {
		return shadowOf(context()).getNextStartedActivity();
	}

	/** Runs the main looper's tasks that fall due within the given time. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets worker threads and the main looper run until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(20);
			idle(100);
		}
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
		TextView custom = toast.getView() == null ? null : (TextView) toast.getView().findViewById(R.id.toast_message);
		return custom != null ? custom.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** The code the store stand-in sent to a mobile: it prints each one, as no SMS goes out. */
	public static String smsCode(String mobile) throws Exception {
		String code = null;
		List<String> lines = Files.readAllLines(Paths.get("target/store-server.log"), StandardCharsets.UTF_8);
		for (String line : lines) {
			if (line.startsWith("SMS code for " + mobile + ": ")) {
				code = line.substring(line.lastIndexOf(' ') + 1);
			}
		}
		return code;
	}

	/** Logs in through the login screen, as a user would. */
	public static void logIn(String userId, String password) throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		((TextView) login.findViewById(R.id.login_edit_account)).setText(userId);
		((TextView) login.findViewById(R.id.login_edit_pwd)).setText(password);
		login.onClick_Login(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Constans.isLogin;
			}
		});
	}

	/** Follows the started intent into its activity. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Intent intent) throws ClassNotFoundException {
		return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** The texts of the shown TextViews (buttons included) under a view, in layout order. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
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
