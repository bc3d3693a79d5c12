/*
 * Checks the main screen of activity under Robolectric, with AsyncTasks held in a paused executor
 * until finishTask runs them. Before the list task runs, the screen shows placeholder rows and a
 * wait dialog. After the task runs, the dialog is gone and the preset searches fill the list.
 * Other tests cancel that task, click rows and menu items and check the intents and dialogs that
 * result. The last test drives LoadHotSearchListTask's read and decodeURL against a loopback
 * server that counts its fetches.
 */
package com.m41m41.natgeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import picturesearch.PictureSearchServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final PausedExecutorService tasks = new PausedExecutorService();
	private activity main;

	@Before
	public void launch() {
		// This must come before setupActivity, because the activity starts its list task while it
		// is being set up.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		main = Robolectric.setupActivity(activity.class);
	}

	private ListView list() {
		return main.findViewById(R.id.ListView01);
	}

	private void finishTask() {
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void placeholdersAndWaitDialogGiveWayToThePresetSearches() {
		assertEquals("National Geography Photos", main.getTitle());
		// Until the task finishes, the list holds eight "..." placeholders and the wait dialog is
		// open.
		assertEquals(8, list().getCount());
		assertEquals("...", list().getItemAtPosition(7));
		assertTrue(shadowOf(main).getDialogById(main.DIALOG_WAIT_LIST_READY).isShowing());
		finishTask();
		// A null dialog here means the finished task removed the wait dialog rather than only
		// hiding it.
		assertNull(shadowOf(main).getDialogById(main.DIALOG_WAIT_LIST_READY));
		assertEquals(15, list().getCount());
		assertEquals("Look around", list().getItemAtPosition(0));
		assertEquals("Photography", list().getItemAtPosition(1));
		assertEquals("Cover", list().getItemAtPosition(14));
		assertTrue(list().getHeight() > 0);
	}

	@Test
	public void cancellingTheWaitDialogCancelsTheTaskAndKeepsThePlaceholders() {
		// Cancelling the dialog before the task runs cancels the task, so its result never
		// replaces the placeholders.
		shadowOf(main).getDialogById(main.DIALOG_WAIT_LIST_READY).cancel();
		finishTask();
		assertTrue(activity.taskHandle.isCancelled());
		assertEquals(8, list().getCount());
		assertEquals("...", list().getItemAtPosition(0));
	}

	@Test
	public void presetRowOpensTheImageBrowserInRandomMode() {
		finishTask();
		// Row 1 reads "Photography" but searches for "photo", and it sets no sequence extra, which
		// the browser treats as random mode.
		shadowOf(list()).performItemClick(1);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageBrowserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("photo", started.getStringExtra(GoogleImageSearchParser.INTENT_STR_KEYWORD));
		assertFalse(started.hasExtra(GoogleImageSearchParser.KEY_SEQUENCE));
	}

	@Test
	public void shareSendsTheAppThroughAChooser() {
		shadowOf(main).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Share--National Geography Photos", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("android app:National Geography Photos\nmarket://search?q=pname:com.m41m41.natgeo",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutOpensTheChangelogAndCloses() {
		shadowOf(main).clickMenuItem(R.id.about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("About", shadowOf(about).getTitle());
		assertEquals(main.getString(R.string.app_intro), shadowOf(about).getMessage());
		// The positive button of About leads on to the Changelog dialog.
		about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog changelog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(changelog.isShowing());
		assertEquals("Changelog", shadowOf(changelog).getTitle());
		assertEquals(main.getString(R.string.changelog), shadowOf(changelog).getMessage());

		shadowOf(main).clickMenuItem(R.id.about);
		// The same About instance shows again, so the activity reuses its dialog instead of
		// building a new one.
		assertTrue(about.isShowing());
		about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(about.isShowing());
	}

	@Test
	public void customSearchOpensTheImageBrowserInSequenceMode() {
		shadowOf(main).clickMenuItem(R.id.search);
		AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) search.findViewById(R.id.keyword_edit)).setText("sea lion");
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageBrowserActivity.class.getName(), started.getComponent().getClassName());
		// The typed keyword reaches the intent form-encoded, with its space turned into "+".
		assertEquals("sea+lion", started.getStringExtra(GoogleImageSearchParser.INTENT_STR_KEYWORD));
		assertEquals(GoogleImageSearchParser.INTENT_STR_SEQUENCE,
				started.getStringExtra(GoogleImageSearchParser.KEY_SEQUENCE));
	}

	@Test
	public void readKeepsTheLastAddressWhateverItsCaseAndDecodesUtf8() throws Exception {
		// Each request the server answers increments this counter, so the page text shows whether
		// read fetched again or reused an earlier page.
		AtomicInteger fetches = new AtomicInteger();
		// Port 0 lets the system choose a free loopback port, and the address below reads that
		// port back.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> PictureSearchServer.send(exchange,
				("page " + fetches.incrementAndGet() + " \u00e9t\u00e9").getBytes("UTF-8")));
		server.start();
		String address = "http://localhost:" + server.getAddress().getPort() + "/list";
		LoadHotSearchListTask task = new LoadHotSearchListTask(main);
		try {
			assertEquals("page 1 \u00e9t\u00e9", task.decodeURL(task.read(address, 4)));
			// The upper-cased address still returns page 1, so no second fetch happens; the query
			// string in the next call does force one, and it returns page 2.
			assertEquals("page 1 \u00e9t\u00e9", task.decodeURL(task.read(address.toUpperCase(), 4)));
			assertEquals("page 2 \u00e9t\u00e9", task.decodeURL(task.read(address + "?again", 4)));
		} finally {
			server.stop(0);
		}
	}
}
