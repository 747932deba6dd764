/*
 * Checks GoodsVideoActivity, reached through the shell with showtab "video" for product 100001.
 * The page downloads the product's video into fileCache/RalteLinShopping/<code>.mp4 on external
 * storage and plays it. videoSize is the length of the demo file on disk, and waitForDownload
 * counts the download as done only when the status shows full progress and the cache file has
 * exactly that length. setUp fixes the cache path so tests can pre-fill it, block it or compare
 * its modification time.
 */
package com.raltelin.view.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.host.App;
import com.raltelin.view.ui.MyVideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** The product's video page: download into the cache, playing, full screen. */
@RunWith(RobolectricTestRunner.class)
public class GoodsVideoTest {

	/**
	 * This relative path is resolved against the test's working directory and read once for each
	 * test instance.
	 */
	private final long videoSize = new File("stubs/store-server/data/video/demo.mp4").length();
	private File cache;

	@Before
	public void setUp() {
		App.freshProcess();
		cache = new File(Environment.getExternalStorageDirectory(), "fileCache/RalteLinShopping/100001.mp4");
	}

	private static GoodsVideoActivity videoTab() throws Exception {
		return (GoodsVideoActivity) GoodsDetailTest.shown(GoodsDetailTest.shell("100001", "video"));
	}

	private static String status(GoodsVideoActivity v) {
		return ((TextView) v.findViewById(R.id.tvcache)).getText().toString();
	}

	private static ShadowVideoView player(GoodsVideoActivity v) {
		return shadowOf((MyVideoView) v.findViewById(R.id.videoView));
	}

	private static boolean playing(GoodsVideoActivity v) {
		return ((MyVideoView) v.findViewById(R.id.videoView)).isPlaying();
	}

	private void waitForDownload(final GoodsVideoActivity v) throws Exception {
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Requiring both the status text and the exact size means that neither the status
				// alone nor a partly written file ends the wait.
				return status(v).startsWith("已缓存: [100.00%]") && cache.length() == videoSize;
			}
		});
	}

	@Test
	public void videoPageDownloadsIntoCacheAndPlaysPausesGoesFullScreenAndDials() throws Exception {
		GoodsVideoActivity v = videoTab();
		waitForDownload(v);
		// A fresh download is played through setVideoPath, while a replay from the cache sets a
		// URI, so the two tests read different shadow fields.
		assertEquals(cache.getAbsolutePath(), player(v).getVideoPath());
		assertTrue(playing(v));
		// The playback button toggles: one click pauses and the next resumes.
		v.findViewById(R.id.video_imgbtn_playback).performClick();
		assertFalse(playing(v));
		v.findViewById(R.id.video_imgbtn_playback).performClick();
		assertTrue(playing(v));

		v.onClick_Dial(null);
		Intent call = App.nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertTrue(call.getDataString().startsWith("tel:"));

		// Full screen starts the same activity again with LANDSCAPE "true". That copy requests
		// landscape and hides its title and bottom bars, and its own full-screen button returns to
		// the shell on the video tab.
		v.findViewById(R.id.video_imgbtn_fullscreen).performClick();
		Intent full = App.nextStarted();
		assertEquals("true", full.getStringExtra("LANDSCAPE"));
		GoodsVideoActivity landscape = App.follow(full);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, landscape.getRequestedOrientation());
		assertEquals(View.GONE, landscape.findViewById(R.id.title_bar).getVisibility());
		assertEquals(View.GONE, landscape.findViewById(R.id.l_tab_bottom_bar_common).getVisibility());
		landscape.findViewById(R.id.video_imgbtn_fullscreen).performClick();
		Intent back = App.nextStarted();
		assertEquals(GoodsDetailTabActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("video", back.getStringExtra("showtab"));
	}

	@Test
	public void secondOpenPlaysTheCachedFileWithoutDownloadingAgain() throws Exception {
		waitForDownload(videoTab());
		// The modification time recorded after the first download must be unchanged after the
		// second open, which shows the file was not rewritten.
		long written = cache.lastModified();

		final GoodsVideoActivity again = videoTab();
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return player(again).getVideoURIString() != null;
			}
		});
		assertEquals(cache.getAbsolutePath(), player(again).getVideoURIString());
		assertTrue(playing(again));
		App.idle(1500);
		// An empty status shows that no download progress was reported for the cached file.
		assertEquals("", status(again)); // no download progress
		assertEquals(written, cache.lastModified());
	}

	@Test
	public void aPartlyDownloadedCacheIsDownloadedAgainInFull() throws Exception {
		cache.getParentFile().mkdirs();
		// Only the first 3 * 1024 * 1024 bytes are written, so the cache file exists but is
		// shorter than videoSize. The page must then fetch it again until the length matches.
		Files.write(cache.toPath(), Arrays.copyOf(Files.readAllBytes(Paths.get("stubs/store-server/data/video/demo.mp4")),
				3 * 1024 * 1024));
		waitForDownload(videoTab());
	}

	@Test
	public void aFailedDownloadHidesTheProgressAndSaysSo() throws Exception {
		// A directory at the cache path leaves the file unwritable, so the download fails. The
		// progress indicator is hidden and the connection toast is shown.
		cache.mkdirs(); // the cache file cannot be written
		final GoodsVideoActivity v = videoTab();
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return v.findViewById(R.id.progress_indicator).getVisibility() == View.GONE
						&& "网络无法连通, 请检查网络设置!".equals(App.lastToast());
			}
		});
	}

	@Test
	public void leavingThePageStopsItsStatusUpdates() throws Exception {
		Intent intent = new Intent(App.context(), GoodsVideoActivity.class).putExtra("code", "100001");
		// The page is built outside the shell so its lifecycle can be driven. After destroy and
		// two seconds of idle, mHandler must hold no messages with what 0, meaning the status
		// updates were not rescheduled.
		ActivityController<GoodsVideoActivity> page = Robolectric.buildActivity(GoodsVideoActivity.class, intent).setup();
		final GoodsVideoActivity v = page.get();
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return status(v).startsWith("已缓存");
			}
		});
		page.pause().stop().destroy();
		App.idle(2000);
		assertFalse(((Handler) ReflectionHelpers.getField(v, "mHandler")).hasMessages(0));
	}
}
