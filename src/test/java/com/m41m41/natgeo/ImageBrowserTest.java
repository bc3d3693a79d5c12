/*
 * Runs the image browser end to end under Robolectric against a loopback picture-search server,
 * which PictureSearchServer.start reaches by setting the http proxy properties. Every AsyncTask
 * goes to a paused executor, so nothing runs until a test calls runAll. browse opens the main
 * screen, starts a search from it and builds the browser from the intent that search produced.
 * load then runs the queued tasks and drains the main looper so their results reach the views.
 * Calling answer or stopping the server between browse and load changes what the first request
 * meets.
 */
package com.m41m41.natgeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import picturesearch.PictureSearchServer;

@RunWith(RobolectricTestRunner.class)
public class ImageBrowserTest {
	/**
	 * The description the catalogue gives the first hit of both the "photo" and the "lion"
	 * searches, as the tests below expect.
	 */
	private static final String LION = "Animal photo: a lion resting on the savanna, from the Africa travel issue";
	/**
	 * Holds each AsyncTask until runAll, so the tests can check views before a download finishes
	 * and count queued tasks.
	 */
	private final PausedExecutorService tasks = new PausedExecutorService();
	private HttpServer server;
	private ActivityController<ImageBrowserActivity> controller;
	private ImageBrowserActivity browser;

	@Before
	public void startPictureSearch() throws IOException {
		// A fresh server for each test takes a new free port and points the proxy setting at that
		// port.
		server = PictureSearchServer.start();
		// Must be set before any activity starts a task, or the task would go to the real executor
		// and finish on its own.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	@After
	public void stopPictureSearch() {
		server.stop(0);
	}

	/** Searches from the main screen, as its rows and search dialog do, and opens the browser. */
	private void browse(String keyword, boolean sequence) {
		activity main = Robolectric.setupActivity(activity.class);
		// Finishes the main screen's own list task first, so the only task left queued afterwards
		// is the browser's search.
		tasks.runAll();
		main.startSearch(keyword, sequence);
		// Building from the started intent gives the browser exactly the keyword and sequence
		// extras that startSearch put there.
		controller = Robolectric.buildActivity(ImageBrowserActivity.class, shadowOf(main).getNextStartedActivity());
		browser = controller.setup().get();
	}

	/** Answers every search with this page instead of the catalogue's. */
	private void answer(String page) {
		// HttpServer refuses a second context on the same path, so the old one has to be removed
		// before the new one is added.
		server.removeContext("/images");
		server.createContext("/images", exchange -> PictureSearchServer.send(exchange, page.getBytes("GB2312")));
	}

	private void load() {
		// runAll does the background half of each task, and idling the looper then runs the
		// results that were posted back to the main thread.
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id) {
		return browser.findViewById(id);
	}

	private String extra(String key) {
		return browser.getIntent().getStringExtra(key);
	}

	@Test
	public void showsTheKeywordThenTheFirstHitWithItsDescriptionAndSourcePage() {
		browse("coral reef", true);
		// Before load, the text shows the keyword with an ellipsis, the progress layout is visible
		// and the next button stays hidden.
		assertEquals("coral reef ...", ((TextView) view(R.id.TextView01)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.RelativeLayout01).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.ImageButtonNext).getVisibility());
		load();
		assertEquals(View.INVISIBLE, view(R.id.RelativeLayout01).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.ImageButtonNext).getVisibility());
		assertNotNull(((ImageView) view(R.id.img_View)).getDrawable());
		assertEquals("Environment photo: a coral reef of Australia, discovery and adventure under water",
				((TextView) view(R.id.TextView02)).getText().toString());
		assertEquals("http://www.example.org/photos/reef.html", extra(GoogleImageSearchParser.KEY_SOURCE_PAGE));
		// after a hit the start number moves on by one
		assertEquals("1", extra(GoogleImageSearchParser.KEY_STARTNUMBER));
	}

	@Test
	public void randomModeFindsAPictureForAPresetRow() {
		browse("kids", false);
		load();
		assertEquals("Kids photo: children at a culture festival with games and puzzles",
				((TextView) view(R.id.TextView02)).getText().toString());
	}

	@Test
	public void withNoHitOrNoServerItToastsRetryLaterAfterThreeTries() {
		browse("zebra", true);
		load();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("retry later"));
		assertNull(view(R.id.img_View).getTag());
		// three tries at 0, 1 and 2, then the next round's number
		assertEquals("4", extra(GoogleImageSearchParser.KEY_STARTNUMBER));

		browse("photo", true);
		// Stopping the server after browse but before load makes the queued request hit a closed
		// port, and the toast carries that error.
		server.stop(0);
		load();
		assertEquals("retry later\nerror:Connection refused", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cutsTheFirstHitOutOfAnyPageOrCountsItAsNoHit() {
		String picture = "http://pictures.example.org/pictures/lion.png";
		// Builds the first field in the escaped form that PictureSearchServer writes, with \x3d
		// for "=" and \x26 for "&" between imgurl and imgrefurl.
		String hit = "\"/imgres?imgurl\\x3d" + picture + "\\x26imgrefurl\\x3dhttp://www.example.org/photos/lion.html";
		// Closes the first field, then puts the picture URL in the fourth field and "a lion" in
		// the seventh, which is what the browser shows.
		String fields = "\",\"\",\"\",\"" + picture + "\",\"64\",\"48\",\"a lion\",\"\"],[]]";
		// an end marker before the first hit
		answer("[[\"1\"],[" + hit + "\\x26h\\x3d48" + fields);
		browse("lion", true);
		load();
		assertEquals("a lion", ((TextView) view(R.id.TextView02)).getText().toString());
		assertEquals("http://www.example.org/photos/lion.html", extra(GoogleImageSearchParser.KEY_SOURCE_PAGE));
		// no escaped ampersand after the source page
		answer("[[" + hit + fields);
		browse("lion", true);
		load();
		assertEquals("a lion", ((TextView) view(R.id.TextView02)).getText().toString());
		// With nothing after imgrefurl that ends it, the source page extra comes out as an empty
		// string rather than missing.
		assertEquals("", extra(GoogleImageSearchParser.KEY_SOURCE_PAGE));
		// fewer than seven fields
		answer("[[" + hit + "\",\"" + picture + "\"],[]]");
		browse("lion", true);
		load();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("retry later"));
	}

	@Test
	public void nextShowsTheNextMatchAndIsIgnoredWhileALoadRuns() {
		browse("photo", true);
		load();
		assertEquals(LION, ((TextView) view(R.id.TextView02)).getText().toString());
		view(R.id.ImageButtonNext).performClick();
		view(R.id.ImageButtonNext).performClick();
		// The second click queues nothing while the first load waits, so exactly one task runs and
		// the start number only moves from 1 to 2.
		assertEquals(1, tasks.runAll());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((TextView) view(R.id.TextView02)).getText().toString().startsWith("Environment photo"));
		assertEquals("2", extra(GoogleImageSearchParser.KEY_STARTNUMBER));
	}

	@Test
	public void saveWritesTheShownPictureAsJpegOrToastsWithNone() {
		browse("photo", true);
		// Before load no bitmap is tagged on img_View, so savePicture only shows its toast.
		view(R.id.ImageButtonSave).performClick();
		assertEquals("no picture to save yet", ShadowToast.getTextOfLatestToast());
		load();
		view(R.id.ImageButtonSave).performClick();
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"photo_1.jpg");
		assertEquals("saved to " + saved, ShadowToast.getTextOfLatestToast());
		assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
	}

	@Test
	public void descriptionOpensItsSourcePageInTheBrowser() {
		browse("lion", true);
		load();
		view(R.id.TextView02).performClick();
		Intent started = shadowOf(browser).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
		BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
		assertEquals(LION, page.getTitle());
		// BrowserActivity's content view is its WebView alone, so it is the first child of the
		// content frame.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://www.example.org/photos/lion.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void leavingCancelsTheDownload() {
		browse("photo", true);
		// onDestroy cancels the parser, so the later load shows no picture and no toast and leaves
		// the start number at 0.
		controller.pause().stop().destroy();
		load();
		assertNull(view(R.id.img_View).getTag());
		assertNull(ShadowToast.getLatestToast());
		assertEquals("0", extra(GoogleImageSearchParser.KEY_STARTNUMBER));
	}
}
