/*
 * Main screen: shows the topic list loaded by LoadHotSearchListTask behind a wait dialog, offers
 * share, about and custom-search menu actions, and opens ImageBrowserActivity for a chosen
 * keyword. taskHandle is static so the dialog's cancel listener can reach the running list task.
 * startSearch serves both the list's click handler and the custom-search dialog, and its sequence
 * flag decides whether the browser loads results in order or at random.
 */
package com.m41m41.natgeo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.CursorJoiner;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import java.net.URLEncoder;
import java.util.ArrayList;

public class activity extends Activity {

	public static final int DIALOG_ABOUT_APP = 2;
	public static final int DIALOG_CHANGE_LOG = 4;
	public final int DIALOG_WAIT_LIST_READY = 5;
	/**
	 * Set in each onCreate; being static, a later onCreate replaces it, and the wait dialog
	 * cancels whichever task it holds.
	 */
	public static AsyncTask<Activity, Integer, CursorJoiner.Result> taskHandle;
	public final String KEY_NET_STATUS = "KEY_NET_status";
	public final String STR_FAIL = "fail";
	public final String STR_SUCESS = "sucess";
	public static final String url_search_list = "http://images.google.com.hk/imgcat/imghp?hl=zh-CN";
	
	public String STR_SHARE_SUBJECT = "";
	public String STR_SHARE_INTRODUCION = "";

	public String list_hot_search[];
	public ArrayList<String> list_hot_search_keyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		STR_SHARE_SUBJECT = "Share--"+this.getString(R.string.app_name);
		STR_SHARE_INTRODUCION = "android app:"+this.getString(R.string.app_name) + "\n" +LoadHotSearchListTask.app_url;
		
		setTitle(this.getString(R.string.app_name));
		setContentView(R.layout.hot_picture_keyword);
		final ListView listview1 = findViewById(R.id.ListView01);

		// Eight placeholder rows fill the list until onPostExecute replaces the adapter.
		final String[] stmp = new String[8];
		for (int i = 0; i < stmp.length; i++) {
			stmp[i] = "...";
		}
		listview1.setAdapter(new ArrayAdapter(this,
				android.R.layout.simple_list_item_1, stmp));

		// Shown before the task starts, so the task's removeDialog has a dialog to dismiss.
		showDialog(DIALOG_WAIT_LIST_READY);
		taskHandle = (new LoadHotSearchListTask(this)).execute(this);

		super.onCreate(savedInstanceState);

		AdView ad = findViewById(R.id.ad);
		
		ad.requestFreshAd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent it = null;
		switch (item.getItemId()) {
		case R.id.share:
			it = new Intent(Intent.ACTION_SEND);
			it.putExtra(Intent.EXTRA_TEXT, STR_SHARE_INTRODUCION);
			it.putExtra(Intent.EXTRA_SUBJECT, STR_SHARE_SUBJECT);
			it.setType("text/plain");
			startActivity(Intent.createChooser(it, "Choose share format"));
		    break;
		    
		case R.id.about:
			this.showDialog(DIALOG_ABOUT_APP);
			break;
		case R.id.search:
			LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.search_dialog, null);
			
			new AlertDialog.Builder(this)
			    .setTitle(R.string.custom_search)
			    .setView(textEntryView)
			    .setPositiveButton(R.string.custom_search_start, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	TextView keywords = textEntryView.findViewById(R.id.keyword_edit);
			        	// Typed text is searched in sequence mode, while list taps use random
			        	// mode.
			        	startSearch(keywords.getText().toString(),true);
			        }
			    })
			.create().show();
			
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * URL-encodes the keyword because GoogleImageSearchParser appends it directly to the query and
	 * decodes it for display; for example "sea turtle" is stored as "sea+turtle". KEY_SEQUENCE is
	 * only checked for presence, so any value turns random mode off in loadImg.
	 */
	void startSearch(String Keyword,boolean sequence){
		Intent intent = new Intent(this, ImageBrowserActivity.class);
		 String keyword = URLEncoder.encode(Keyword);		 
		 intent.putExtra(GoogleImageSearchParser.INTENT_STR_KEYWORD, keyword);
		 if(sequence)
		     intent.putExtra(GoogleImageSearchParser.KEY_SEQUENCE,GoogleImageSearchParser.INTENT_STR_SEQUENCE);
		 startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

		case DIALOG_CHANGE_LOG:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.about_changelog)
			.setMessage(R.string.changelog)
			.create();

		case DIALOG_ABOUT_APP:
			return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.about)
					.setMessage(R.string.app_intro)
					.setPositiveButton(R.string.about_changelog,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									showDialog(DIALOG_CHANGE_LOG);
								}
							})
					.setNegativeButton(R.string.about_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
		case DIALOG_WAIT_LIST_READY:
			final ProgressDialog pswait = new ProgressDialog(this);
			pswait.setMessage("start...");
			pswait.setIndeterminate(true);
			pswait.setCancelable(true);

			// Backing out of the dialog cancels the list task through taskHandle; a task cancelled
			// while running skips onPostExecute, so the placeholder rows stay.
			pswait.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					activity.taskHandle.cancel(true);
				}
			});
			return pswait;
		}
		// Unknown ids yield no dialog.
		return null;
	}
}
