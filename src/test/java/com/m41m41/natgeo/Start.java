package com.m41m41.natgeo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import picturesearch.PictureSearchServer;

/**
 * The app's start, not a test: the README's start command runs it. It starts the picture-search
 * stand-in and points the proxy setting at it, launches `activity`, lets its task finish and
 * prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		HttpServer server = PictureSearchServer.start();
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		activity main = Robolectric.setupActivity(activity.class);
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = main.findViewById(R.id.ListView01);
		System.out.println("title: " + main.getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		server.stop(0);
	}
}
