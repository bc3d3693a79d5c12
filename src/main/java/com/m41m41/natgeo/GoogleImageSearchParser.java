/*
 * Fetches an image search result page for the keyword held in the Activity's intent, cuts the
 * first result's image link, description and source page out of the raw text, downloads that image
 * and shows it. startPreview builds the screen and launches a LoadimageTask, whose doInBackground
 * calls loadImg, which in turn calls HttpGetHelper, then read, then decodeURL, in that order,
 * because HttpGetHelper opens the stream and allocates the buffer that read fills. Results pass
 * from the background step to the UI step through intent extras and the ImageView's tag. The
 * cancel flag and downloadtask are shared by every task one parser starts.
 */
package com.m41m41.natgeo;

import android.app.Activity;
import android.content.Intent;
import android.database.CursorJoiner;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public class GoogleImageSearchParser {
	InputStream bis;
	public static final String LOG_TAG = "ImageSearchParser";
	/**
	 * Marker before each result's image link in the raw page text; loadImg treats its first
	 * occurrence as the start of the one record it parses.
	 */
	private static final String STR_AIM = "imgurl\\x3dhttp://";
	public static final String INTENT_STR_LIST_URL = "list_url";
	public static final String INTENT_STR_KEYWORD = "keyword";
	public static final String INTENT_STR_SEQUENCE = "SEQUENCE";
	public static final String INTENT_STR_GROUP_ID = "group_id";
	public static final String INTENT_STR_GROUP_NAME = "group_name";
	public static final String KEY_STARTNUMBER = "Key_start_number";
	public static final String KEY_DESCRIPTION = "Key_discription";
	public static final String KEY_error_message = "Key_error_message";
	public static final String KEY_SOURCE_URL = "Key_source_url";
	public static final String KEY_SEQUENCE = "Key_random";
	public static final String KEY_SOURCE_PAGE = "Key_source_page";

	/**
	 * Shared by every LoadimageTask of this parser. cancel() and onCancelled set it, read() polls it
	 * per byte, and loadImg resets it at its start.
	 */
	private volatile boolean cancel = false;
	/**
	 * Last LoadimageTask started by startPreview or by the next button; cancel() reaches only this
	 * one.
	 */
	private AsyncTask<Activity, Integer, CursorJoiner.Result> downloadtask;

	/**
	 * Maps 0 to 11 to a colour word; any other value yields an empty string.
	 */
	private String getColor(int color) {
		String color1;
		switch (color) {
		case 0:
			color1 = "red";
			break;
		case 1:
			color1 = "orange";
			break;
		case 2:
			color1 = "yellow";
			break;
		case 3:
			color1 = "green";
			break;
		case 4:
			color1 = "teal";
			break;
		case 5:
			color1 = "blue";
			break;
		case 6:
			color1 = "purple";
			break;
		case 7:
			color1 = "pink";
			break;
		case 8:
			color1 = "while";
			break;
		case 9:
			color1 = "gray";
			break;
		case 10:
			color1 = "black";
			break;
		case 11:
			color1 = "brown";
			break;
		default:
			color1 = "";
		}
		return color1;
	}

	URLConnection uconnection;
	URL uri;

	/**
	 * Opens a connection to url and keeps its stream in bis and a new buffer in baf; it must run
	 * before read, which uses both. estimated_size only sets the buffer's starting capacity, so a
	 * larger page still fits. Throws IOException when the connection or stream cannot be opened.
	 */
	public void HttpGetHelper(String url, int estimated_size)
			throws IOException {
		uri = new URL(url);
		uconnection = uri.openConnection();
		uconnection.setRequestProperty("User-agent", "Mozilla/4.0");
		uconnection.setUseCaches(true);
		Log.i(LOG_TAG, "step_0.02 ok");
		bis = uconnection.getInputStream();
		Log.i(LOG_TAG, "step_0.03 ok");
		baf = new ByteArrayBuffer(estimated_size);
	}

	ByteArrayBuffer baf;

	/**
	 * Drains bis one byte at a time into baf, then closes the stream. The flag is checked after
	 * each byte, so a cancel during a long download soon returns an empty buffer; a caller can
	 * tell that from an empty page only by checking cancel itself, as loadImg does.
	 */
	public ByteArrayBuffer read() throws IOException {
		baf.clear();
		Log.i(LOG_TAG, "step_0.1 ok");
		int current = 0;
		while ((current = bis.read()) != -1) {
			if (cancel) {
				// the task has been cancelled
				bis.close();
				baf.clear();
				return baf;
			}
			baf.append((byte) current);
		}
		bis.close();

		Log.i(LOG_TAG, "step_0.2 ok");
		return baf;
	}

	/**
	 * Decodes the raw bytes as gb2312, the charset the search page is read in.
	 */
	public String decodeURL(ByteArrayBuffer baf) {
		return EncodingUtils.getString(baf.toByteArray(), "gb2312");
	}

	/**
	 * Loads one search result per run: doInBackground retries loadImg on following start numbers,
	 * and onPostExecute shows the bitmap left in the ImageView's tag or a toast. The Activity
	 * passed to execute must contain the preview layout's views looked up here.
	 */
	public class LoadimageTask extends
			AsyncTask<Activity, Integer, CursorJoiner.Result> {
		ImageView img;
		Activity act;

		private static final int IO_BUFFER_SIZE = 4 * 1024;

		/**
		 * Copy the content of the input stream into the output stream, using a
		 * temporary byte array buffer whose size is defined by
		 * {@link #IO_BUFFER_SIZE}.
		 * 
		 * @param in
		 *            The input stream to copy from.
		 * @param out
		 *            The output stream to copy to.
		 * 
		 * @throws IOException
		 *             If any error occurs during the copy.
		 */
		private final void copy(InputStream in, OutputStream out)
				throws IOException {
			byte[] b = new byte[IO_BUFFER_SIZE];
			int read;
			while ((read = in.read(b)) != -1) {
				out.write(b, 0, read);
			}
		}

		/**
		 * Downloads url fully into memory with a two-second connect timeout and decodes it into a
		 * Bitmap. Returns null when the URL is malformed, the transfer fails or the bytes are not
		 * a decodable image, logging each case.
		 */
		private final Bitmap getRemotePic(final String url) {
			Bitmap bm = null;

			try {
				final URL _url = new URL(url);
				URLConnection conn = _url.openConnection();
				conn.setRequestProperty("User-agent", "Mozilla/4.0");
				conn.setUseCaches(true);
				conn.setConnectTimeout(2000);
				conn.connect();
				final BufferedInputStream in = new BufferedInputStream(
						conn.getInputStream(), IO_BUFFER_SIZE);

				final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				final BufferedOutputStream out = new BufferedOutputStream(
						dataStream, IO_BUFFER_SIZE);
				copy(in, out);
				// Pushes bytes still held in the buffered stream into dataStream; without it the
				// last partial block would be missing from data.
				out.flush();

				final byte[] data = dataStream.toByteArray();

				bm = BitmapFactory.decodeByteArray(data, 0, data.length);

				in.close();
				out.close();
			} catch (MalformedURLException e) {
				Log.e(LOG_TAG, "getRemotePic Error!" + url, e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "getRemotePic Error!" + url, e);
			}
			if (null == bm) {
				Log.e(LOG_TAG, "getRemotePic Error!" + url);
			} else {
				Log.d(LOG_TAG, "getRemotePic OK:" + url);
			}
			return bm;

		}

		// in: start number for search
		// return: load sucess or not
		private boolean loadImg(String number) {
			// Cleared here because the flag is shared by all tasks of this parser; otherwise a
			// cancel of an earlier task would stop this load at its first byte.
			cancel = false;
			int STR_START = -1;
			int STR_END = -1;
			int STR_SOURCE_PAGE_START = -1;
			boolean success = false;
			
			String keyword = act.getIntent().getStringExtra(
			INTENT_STR_KEYWORD);
			
			// The keyword extra arrives URL-encoded from activity.startSearch, so it is appended
			// as is; the query is limited to one site.
			String url = "http://images.google.com.hk/images?ijn&hl=zh-CN&q="+keyword+"+site:nationalgeographic.com";
			
			String jpgUrl = "";
						
			// Random mode holds whenever the intent lacks KEY_SEQUENCE: the passed start number is
			// replaced by a random value from 0 to 899 and medium-size photos are requested.
			// Example: Math.random() returning 0.5 gives start=450.
			boolean random_mode = act.getIntent().getStringExtra(KEY_SEQUENCE) == null;
			if (random_mode) {
				// randomize the number
				number = String.valueOf((int) (Math.random() * 900));
				url += "&imgtype=photo"; // Inline image
				url += "&imgsz=m"; // Medium image
			}
			Log.i(LOG_TAG, String.format("number=%s", number));
			url += "&start=" + number;

			boolean have_source_page = false;
			String source_page = "";

			try {
				Log.i(LOG_TAG, "step_0.01 ok");
				HttpGetHelper(url, 5 * 1000);
				// Network failures from either call go to the IOException handler, which records
				// the message for the toast.
				String url_result = decodeURL(read());
				if (cancel)
					return false; // cancel before parsing
				{
					STR_START = url_result.indexOf(STR_AIM) ;
					// The end marker is the first "],[" after STR_START.
					STR_END = url_result.indexOf("],[", STR_START);
					
					// Both markers must be found, with the start before the end; otherwise no
					// record can be cut and the attempt fails with an empty image link.
					if ((-1 != STR_START && STR_START < url_result.length())
							&& (-1 != STR_END && STR_END < url_result.length())
						    && (STR_START < STR_END)
						){
					
					String ret = url_result.substring(STR_START, STR_END);
					// Fields in the record are split on quote-comma-quote; the limit 8 keeps
					// anything after the seventh separator in the last piece. Index 3 holds the
					// image link and index 6 the description, so fewer than 7 pieces counts as a
					// failed parse.
					String retarray[] = ret.split("\",\"",8);
					if (retarray.length < 7) {
						act.getIntent().putExtra(KEY_SOURCE_URL, "");
						return false;
					}
					String fullInfo = retarray[6];
					 // Removes two escaped markup sequences from the description so they do not
					 // appear in the TextView.
					 fullInfo = fullInfo.replaceAll("\\\\x3cb\\\\x3e",
					 ""); fullInfo =
					 fullInfo.replaceAll("\\\\x3c/b\\\\x3e","");
					 
					act.getIntent().putExtra(KEY_DESCRIPTION,
							fullInfo);
					 jpgUrl = retarray[3];
					
					
					
					// parse sorse page
					STR_SOURCE_PAGE_START = url_result.indexOf(
							"imgrefurl\\x3dhttp://",
							STR_START + "imgrefurl\\x3dhttp://".length());
					// The link text runs from just after its 20-character marker to the next end
					// marker. Example: marker at 500 and end marker at 540 give substring(520,
					// 540), prefixed again with the scheme. The marker search starts 20 characters
					// past STR_START, and a missing marker or end marker leaves have_source_page
					// false.
					int STR_SOURCE_PAGE_END = url_result.indexOf("\\x26",
							"imgrefurl\\x3dhttp://".length() + STR_SOURCE_PAGE_START);
					if (-1 != STR_SOURCE_PAGE_START && -1 != STR_SOURCE_PAGE_END) {
						source_page = "http://"
								+ url_result
										.substring(
												"imgrefurl\\x3dhttp://"
														.length()
														+ STR_SOURCE_PAGE_START,
												STR_SOURCE_PAGE_END);
						have_source_page = true;
					}
					// Emptied when not found, so no earlier result's page stays in the intent.
					if (have_source_page) {
						act.getIntent().putExtra(
								GoogleImageSearchParser.KEY_SOURCE_PAGE,
								source_page);
					} else {
						act.getIntent().putExtra(KEY_SOURCE_PAGE, "");
					}
					// end parse sorce page
					} else {
						act.getIntent().putExtra(KEY_SOURCE_URL, "");
						success = false;
						return success;
					}
					
					Log.i(LOG_TAG, "step_1 ok");
					// The image is fetched whether or not a source page was found; only a decoded
					// bitmap counts as success.
					Bitmap bitmap_temp = getRemotePic(jpgUrl);
					success = bitmap_temp != null;
					if (success) {
						int width = bitmap_temp.getWidth();

						Log.i(LOG_TAG,
								String.format("width=%d,number=%s", width,
										number));
						// onPostExecute reads the bitmap from this tag; a failed attempt does not
						// touch the tag, so an earlier bitmap stays in it.
						img.setTag(bitmap_temp);
						act.getIntent().putExtra(KEY_SOURCE_URL, jpgUrl);
					} else {
						act.getIntent().putExtra(KEY_SOURCE_URL, "");
					}

				}
			} catch (IOException e) {

				// Read back by onPostExecute for the failure toast.
				act.getIntent().putExtra(KEY_error_message, e.getLocalizedMessage());
				act.getIntent().putExtra(KEY_SOURCE_URL, "");
				success = false;
			}

			return success;
		}

		@Override
		protected CursorJoiner.Result doInBackground(Activity... activities) {

			act = activities[0];
			img = activities[0].findViewById(R.id.img_View);

			// Up to three attempts, each on the next start number modulo 1000; success or cancel
			// ends the loop early. KEY_STARTNUMBER must hold a decimal integer, as startPreview's
			// "0" does. Example: starting at 998 with three failures tries 998, 999 and 0 and
			// stores 1; the step after the loop then stores 2.
			int retry = 3; // 3 times retry
			String start_number = act.getIntent().getStringExtra(
					KEY_STARTNUMBER);
			while (retry-- > 0) {
				if (loadImg(start_number)) {
					break;
				}
				if (cancel) {
					break;
				}
				Log.i(LOG_TAG, "retry");

				start_number = String
						.valueOf((Integer.parseInt(start_number) + 1) % 1000);
				act.getIntent().putExtra(KEY_STARTNUMBER, start_number);
			}

			// prepare the next round
			start_number = String
					.valueOf((Integer.parseInt(start_number) + 1) % 1000);
			// Advanced after success too, so the next run starts one past the last number tried.
			act.getIntent().putExtra(KEY_STARTNUMBER, start_number);

			return null;
		}

		@Override
		protected void onPostExecute(final CursorJoiner.Result result) {

			// Hiding the progress layout is what lets the next button start another load, since
			// its handler checks this visibility.
			act.findViewById(R.id.RelativeLayout01)
					.setVisibility(View.INVISIBLE);

			// A null tag means no attempt on this screen produced a bitmap; the toast then shows
			// the last recorded IOException message, which may be null.
			Bitmap bp = (Bitmap) img.getTag();
			if (null == bp) {
				String error_msg =  act.getIntent().getStringExtra(KEY_error_message);
				Toast.makeText(act,
						"retry later"+"\n"+"error:"+error_msg, Toast.LENGTH_LONG)
						.show();
			} else {
				TextView tv = act.findViewById(R.id.TextView02);
				if (tv != null) {
					final String discription = act.getIntent().getStringExtra(
							KEY_DESCRIPTION);
					if (discription != null) {

						tv.setText(discription);
						final String sourcepage = act.getIntent()
								.getStringExtra(KEY_SOURCE_PAGE);
						// The click listener opens the source page when one is known, else none.
						if ((sourcepage != null) && (sourcepage.length() != 0)) {
							tv.setOnClickListener(new View.OnClickListener() {
								public void onClick(android.view.View v) {
									Intent it = new Intent(act,
											BrowserActivity.class);
									it.putExtra(INTENT_STR_KEYWORD,
											discription);
									it.setData(Uri.parse(sourcepage));
									act.startActivity(it);
								};
							});
						} else {
							tv.setOnClickListener(null);
						}
					} else {
						tv.setOnClickListener(null);
						tv.setText("");
					}
				}
				img.setImageBitmap(bp);
			}

			ImageButton btn = act.findViewById(R.id.ImageButtonNext);
			// Shown on both paths so the user can ask for another result.
			btn.setVisibility(View.VISIBLE);
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			cancel = true;
		}
	}

	/**
	 * Sets the shared flag first so a running read stops at its next byte, then asks the framework
	 * to cancel the last task with interruption.
	 */
	public void cancel() {
		cancel = true;
		if (null != downloadtask) {
			downloadtask.cancel(true);
		}

	}
	
	/**
	 * act must be an ImageBrowserActivity whose intent holds the URL-encoded keyword, since the
	 * save button casts to that class.
	 */
	public void startPreview(final Activity act){
		act.setContentView(R.layout.img_preview);
		final RelativeLayout progressbar_layout = act
				.findViewById(R.id.RelativeLayout01);

		TextView tv = act.findViewById(R.id.TextView01);
		String title = act.getIntent().getStringExtra(
				GoogleImageSearchParser.INTENT_STR_KEYWORD);
		// The extra is URL-encoded, so it is decoded for the title.
		title = java.net.URLDecoder.decode(title);
		title = title + " ...";
		tv.setText(title);
		TextView tv2 = act.findViewById(R.id.TextView02);
		tv2.setTextSize(tv2.getTextSize() * 1.5f);
		tv2.setTextColor(Color.BLACK);
		progressbar_layout.setVisibility(View.VISIBLE);

		// start from the first result
				act
						.getIntent()
						.putExtra(
								GoogleImageSearchParser.KEY_STARTNUMBER,
								"0");
		
		// Started only after KEY_STARTNUMBER is set, because doInBackground parses that extra as
		// an integer.
		downloadtask = (new LoadimageTask()).execute(act);
		
		ImageView img = act.findViewById(R.id.img_View);
		img.setBackgroundColor(0xffeef3fa);
		
		img.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});
		
		ImageButton btn = act.findViewById(R.id.ImageButtonNext);
		btn.setVisibility(View.INVISIBLE);
		btn.setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final RelativeLayout progressbar_layout = act
						.findViewById(R.id.RelativeLayout01);
                 // A load starts only while the progress layout is hidden, so taps during a
                 // running task do not start a second one sharing the cancel flag and ImageView
                 // tag.
                 if(!progressbar_layout.isShown()){
					progressbar_layout.setVisibility(View.VISIBLE);
					ImageButton btn = act.findViewById(R.id.ImageButtonNext);
					btn.setVisibility(View.INVISIBLE);
					downloadtask= (new LoadimageTask()).execute(act);
				}
			}
		});
		
		ImageButton btn2 = act
				.findViewById(R.id.ImageButtonSave);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyword = act
						.getIntent()
						.getStringExtra(
								GoogleImageSearchParser.INTENT_STR_KEYWORD);
				keyword = java.net.URLDecoder.decode(keyword);
				// Reads the start number as it stands now, which doInBackground has already
				// advanced past the loaded result.
				String start_number = act.getIntent().getStringExtra(
						GoogleImageSearchParser.KEY_STARTNUMBER);
				((ImageBrowserActivity) act).savePicture(keyword, start_number);
			}
		});
	}
}
