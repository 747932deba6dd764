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

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
