/*
 * Exercises the update check against the version document at Constans.url_version. The document is
 * parsed here with a regular expression, so the expectations follow whatever is actually
 * published. Setting the installed versionCode to 0 makes the published version newer, so the
 * shell's start check offers the update, downloads it with a progress dialog and starts the
 * installer. With the real versionCode, the start check must stay silent while the More tab's row
 * toasts soft_update_no. Toasts are counted by the text in their toast_message view.
 */
package com.raltelin.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.host.App;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The update check: quietly at start (the tab shell), and from the More tab's "检查更新" row. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	@Before
	public void setUp() {
		App.freshProcess();
	}

	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static String published(String tag) throws Exception {
		// Takes the first tag pair whose content holds no '<'. The assertion fails the test if the
		// document lacks that tag.
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">")
				.matcher(new String(get(Constans.url_version), StandardCharsets.UTF_8));
		assertTrue(m.find());
		return m.group(1);
	}

	private static int toastsSaying(String text) {
		int n = 0;
		for (Toast toast : shadowOf(App.context()).getShownToasts()) {
			TextView message = (TextView) toast.getView().findViewById(R.id.toast_message);
			// contentEquals compares against the CharSequence directly, so a styled text is
			// compared by its characters alone.
			if (text.contentEquals(message.getText())) {
				n++;
			}
		}
		return n;
	}

	/** The More tab inside the shell, as the user reaches it. */
	private static HomeMoreActivity moreTab(HomeTabHostActivity shell) {
		// Tab 4 is the More tab. Reaching it through the shell makes the More screen a child of
		// the shell's local activity manager, as it is for a user.
		shell.getTabHost().setCurrentTab(4);
		return (HomeMoreActivity) shell.getLocalActivityManager().getCurrentActivity();
	}

	private static View rowStartingWith(View v, String label) {
		// Matches on a prefix because the update row's label goes on past "检查更新". From the matched
		// text it climbs to the first clickable ancestor, which is the view that takes the click.
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(label)) {
			while (!v.isClickable()) {
				v = (View) v.getParent();
			}
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View row = rowStartingWith(((ViewGroup) v).getChildAt(i), label);
			if (row != null) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void newerVersionIsOfferedDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
		// Lowering the installed versionCode to 0 before launch makes the published version count
		// as newer.
		shadowOf(App.context().getPackageManager()).getInternalMutablePackageInfo(App.context().getPackageName()).versionCode = 0;
		HomeTabHostActivity shell = App.launch(HomeTabHostActivity.class);
		// Waits for the offer dialog, recognised by its positiveButton, because the start check
		// answers asynchronously.
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton) != null);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		assertEquals("软件更新", ((TextView) offer.findViewById(R.id.title)).getText().toString());
		assertTrue(((TextView) offer.findViewById(R.id.message)).getText().toString()
				.contains("版本: " + published("publish_version")));

		offer.findViewById(R.id.positiveButton).performClick();
		assertFalse(offer.isShowing());
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		ProgressBar progress = (ProgressBar) download.findViewById(R.id.update_progress);
		Intent[] install = new Intent[1];
		// Each poll drains every started intent and keeps the last ACTION_VIEW one, which is the
		// installer hand-off. The one-element array lets the lambda store it.
		App.waitFor(() -> {
			for (Intent i = App.nextStarted(); i != null; i = App.nextStarted()) {
				install[0] = Intent.ACTION_VIEW.equals(i.getAction()) ? i : install[0];
			}
			return install[0] != null;
		});
		// The download dialog must have reached full progress and closed before the installer was
		// started.
		assertEquals(100, progress.getProgress());
		assertFalse(download.isShowing());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The file handed to the installer must match, byte for byte, the package at the published
		// publish_apk address.
		assertArrayEquals(get(published("publish_apk")), Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
	}

	@Test
	public void withNoNewerVersionTheStartCheckStaysQuietAndTheMoreTabsCheckSaysSo() throws Exception {
		String none = App.context().getString(R.string.soft_update_no);
		HomeTabHostActivity shell = App.launch(HomeTabHostActivity.class);
		// Twenty rounds of a 50 ms sleep plus 100 ms of idling give the start check about three
		// seconds to answer before the test asserts that it showed nothing.
		for (int i = 0; i < 20; i++) { // lets the start check's answer arrive
			Thread.sleep(50);
			App.idle(100);
		}
		assertEquals(0, toastsSaying(none));

		rowStartingWith(moreTab(shell).getWindow().getDecorView(), "检查更新").performClick();
		App.waitFor(() -> toastsSaying(none) > 0);
		// Exactly one toast is expected: the manual check adds one and the start check adds none.
		assertEquals(1, toastsSaying(none));
		// No dialog of any kind appeared, so neither check offered an update.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}
}
